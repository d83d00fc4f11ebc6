/*
 * Stand-in for the phone's front camera (a device, not to be had here): a Robolectric shadow of
 * android.hardware.Camera, named in robolectric.properties. What it sees is a plain scene, a face
 * in front of a grey wall with its eyes open or closed (a test can close them). While the preview
 * runs it fills the buffers the app added with that scene in NV21 at the preview size and rate,
 * and takePicture calls the shutter callback and hands the jpeg callback a JPEG of the scene at the
 * picture size; callbacks arrive on the main looper, as on a phone.
 */
package stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(Camera.class)
public class FrontCamera extends ShadowCamera {
    private static final int WALL = 0xFF607080;
    private static final int SKIN = 0xFFE0B090;
    private static final int EYE = 0xFF202020;
    private static volatile boolean eyesOpen = true;

    @RealObject
    private Camera camera;
    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<>();
    private volatile Thread frames;

    /** What the participant does in front of the camera. */
    public static void setEyesOpen(boolean open) {
        eyesOpen = open;
    }

    /** The scene as ARGB pixels: a face in the middle, the eyes dark discs, or thin lids when closed. */
    static int[] scene(int width, int height) {
        int[] pixels = new int[width * height];
        float faceX = width / 2f, faceY = height / 2f, radiusX = width * 0.18f, radiusY = height * 0.32f;
        float eyeY = faceY - radiusY * 0.25f, eyeRadius = radiusX * 0.15f, lid = Math.max(1.5f, eyeRadius / 8);
        boolean open = eyesOpen;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = (x - faceX) / radiusX, dy = (y - faceY) / radiusY;
                int color = dx * dx + dy * dy <= 1 ? SKIN : WALL;
                float fromEye = Math.abs(Math.abs(x - faceX) - radiusX * 0.4f);
                if (open ? fromEye * fromEye + (y - eyeY) * (y - eyeY) <= eyeRadius * eyeRadius
                        : fromEye <= eyeRadius && Math.abs(y - eyeY) <= lid) {
                    color = EYE;
                }
                pixels[y * width + x] = color;
            }
        }
        return pixels;
    }

    /** The scene in NV21: luma for every pixel, then V and U for every 2x2 block. */
    private static void fillNv21(byte[] data, int width, int height) {
        int[] pixels = scene(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x], r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                data[y * width + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                if (((x | y) & 1) == 0) {
                    int chroma = width * height + (y / 2) * width + x;
                    data[chroma] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    data[chroma + 1] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                }
            }
        }
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = getParameters().getPreviewSize();
        int[] fps = new int[2];
        getParameters().getPreviewFpsRange(fps);
        long interval = 1000000L / Math.max(1000, fps[1]);
        Thread thread = new Thread(() -> {
            while (frames == Thread.currentThread()) {
                byte[] buffer = buffers.poll();
                // With no buffer free the frame is dropped, as a camera does.
                if (buffer != null && buffer.length >= size.width * size.height * 3 / 2) {
                    fillNv21(buffer, size.width, size.height);
                    mainLooper.post(() -> invokePreviewCallback(buffer));
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "FrontCamera");
        thread.setDaemon(true);
        frames = thread;
        thread.start();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        frames = null;
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        frames = null;
        buffers.clear();
        super.release();
    }

    /** The four-callback form CameraSource uses; the preview stops for the picture, as on a phone. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(scene(size.width, size.height), size.width, size.height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        stopPreview();
        mainLooper.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(out.toByteArray(), camera);
            }
        });
    }
}
