/*
 * Takes a repeating series of photos through a CameraSource and hands each one to a Handler as a
 * PICTURE_TAKEN message. Each message carries the shutter time and whether the tracked face was
 * blinking. startCapture runs the capture runnable on a new thread, which waits a second, holds
 * off briefly during a blink, then asks the camera for a picture. onShutter records the time and
 * blink state in two queues and starts the next capture, so the chain goes on while cameraReady
 * stays true. onPictureTaken pops the oldest entry of each queue and pairs the two with the
 * picture data in arrival order.
 */
package app.environment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import app.messaging.MessageType;

import com.dalvevik.trac.android.tracmobilemonitor.activities.BlinkTracker;
import com.google.android.gms.vision.CameraSource;
import com.dalvevik.trac.android.tracmobilemonitor.model.CapturedPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PhotoHandler implements CameraSource.ShutterCallback, CameraSource.PictureCallback {
    private final Handler handler;
    private final CameraSource camera;
    /**
     * Both queues are filled together in onShutter and drained together in onPictureTaken. They
     * stay aligned only while each shutter callback is followed by exactly one picture callback.
     */
    private final Queue shutterTimes = new ConcurrentLinkedQueue();
    private final Queue blinkTypes = new ConcurrentLinkedQueue();
    private boolean cameraReady = false;
    private BlinkTracker faceGraphic;
    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(-1);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Wait briefly for a blink to end before taking the picture
            if(PhotoHandler.this.faceGraphic != null) {
                // This allows at most five 100 ms sleeps, so a blink delays the shot by up to 0.5
                // s on top of the first second. After that the picture is taken even if the blink
                // goes on.
                for(int i = 1; i < 6 && PhotoHandler.this.faceGraphic.isBlinking(); ++i) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            PhotoHandler.this.takePicture();
        }
    };

    public PhotoHandler(Handler handler, CameraSource camera) {
        this.handler = handler;
        this.camera = camera;
    }

    /**
     * An empty queue yields UNKNOWN rather than null, so onPictureTaken can call name() on the
     * result.
     */
    private CapturedPhoto.BlinkState pollBlinkType() {
        Object blinkObj = this.blinkTypes.poll();
        return blinkObj == null ? CapturedPhoto.BlinkState.UNKNOWN : (CapturedPhoto.BlinkState)blinkObj;
    }

    private static File getPhotoDir(Context context) {
        File directory = context.getDir("imageDir", Context.MODE_PRIVATE);
        return new File(directory, "BreathalyzerPhotos");
    }

    /**
     * Writes the bitmap as PNG under a subdirectory of the app-private imageDir, naming the file
     * from the event time, e.g. Picture_1000.png for 1000 ms. A second image with the same time
     * overwrites the first. Throws IOException when the directory is missing and cannot be
     * created.
     */
    public static File saveImage(Bitmap finalBitmap, Date occurred, Context context) throws IOException {
        File myDir = getPhotoDir(context);
        // mkdirs is only attempted when the directory does not already exist.
        if(myDir.exists() || myDir.mkdirs()) {
            String fname = "Picture_" + occurred.getTime() + ".png";
            File file = new File(myDir, fname);
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Log.d("PhotoHandler", "New Image saved:" + fname);
            return file;
        } else {
            Log.d("PhotoHandler", "Can\'t create directory to save image.");
            throw new IOException("Can\'t create directory to save image.");
        }
    }

    /**
     * When the camera is not ready, this only logs. No shutter callback follows, so the capture
     * chain stops here.
     */
    private void takePicture() {
        if(!this.cameraReady) {
            Log.d("PhotoHandler", "Cannot take picture");
        } else {
            try {
                Log.d("PhotoHandler", "Calling camera.takePicture");
                // This object serves as both the shutter and the picture callback, which is what
                // pairs onShutter with onPictureTaken.
                this.camera.takePicture(this, this);
            } catch (RuntimeException e) {
                Log.d("PhotoHandler", "Caught RuntimeException while trying to takePicture");
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onPictureTaken(final byte[] data) {
        // Returns null when no shutter time was recorded, and the worker below then sends nothing.
        final Date shutterTime = (Date)this.shutterTimes.poll();
        final CapturedPhoto.BlinkState blinkState = this.pollBlinkType();
        Log.d("PhotoHandler", "Captured Picture at " + shutterTime + " blinking: " + blinkState.name());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(-1);
                // A picture with no bytes or no shutter time is dropped without any message.
                if(data != null && data.length > 0 && shutterTime != null) {
                    try {
                        CapturedPhoto photo = new CapturedPhoto(data, shutterTime, blinkState, 1);
                        PhotoHandler.this.handler.obtainMessage(MessageType.PICTURE_TAKEN.ordinal(), photo).sendToTarget();
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        PhotoHandler.this.handler.obtainMessage(MessageType.OUT_OF_MEMORY.ordinal(), e).sendToTarget();
                    }

                }
            }
        };
        // CapturedPhoto is built on a separate thread, off the thread that delivered the camera
        // callback.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public void setFaceGraphic(BlinkTracker faceGraphic) {
        this.faceGraphic = faceGraphic;
        Log.d("PhotoHandler", "Set faceGraphic: " + faceGraphic);
    }

    public void setCameraReady(boolean cameraReady) {
        this.cameraReady = cameraReady;
    }

    public void startCapture() {
        new Thread(this.capture).start();
    }

    @Override
    public void onShutter() {
        // The time is stamped at the shutter, not when the picture bytes arrive later.
        this.shutterTimes.add(new Date());
        CapturedPhoto.BlinkState blinkState = CapturedPhoto.BlinkState.UNKNOWN;
        BlinkTracker faceGraphic = this.faceGraphic;
        if(faceGraphic != null) {
            if(faceGraphic.isBlinking()) {
                blinkState = CapturedPhoto.BlinkState.BLINKING;
            } else {
                blinkState = CapturedPhoto.BlinkState.NOT_BLINKING;
            }
        }

        this.blinkTypes.add(blinkState);
        Log.d("PhotoHandler", "Added blinkType: " + blinkState.name());
        // Each shutter starts the next capture cycle, which is what keeps the series running.
        this.startCapture();
    }
}
