/*
 * Stand-in for Google Vision's CameraSource (play-services-vision is not served; there is no
 * camera here). Once started it feeds its detector a plain generated frame at the requested rate,
 * and takePicture answers with a plain generated JPEG (a quarter of the preview size).
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraSource {
    private final Detector<?> detector;
    private final int width;
    private final int height;
    private final float fps;
    private volatile Thread frameThread;

    private CameraSource(Detector<?> detector, int width, int height, float fps) {
        this.detector = detector;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (frameThread != null) {
            return this;
        }
        Bitmap image = Bitmap.createBitmap(width / 8, height / 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GRAY);
        Thread thread = new Thread(() -> {
            while (frameThread == Thread.currentThread()) {
                detector.receiveFrame(new Frame(image, System.currentTimeMillis()));
                try {
                    Thread.sleep((long) (1000 / fps));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "CameraSource");
        thread.setDaemon(true);
        frameThread = thread;
        thread.start();
        return this;
    }

    public void stop() {
        Thread thread = frameThread;
        frameThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    public void takePicture(ShutterCallback shutter, PictureCallback jpeg) {
        if (frameThread == null) {
            return;
        }
        if (shutter != null) {
            shutter.onShutter();
        }
        Bitmap picture = Bitmap.createBitmap(height / 4, width / 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.LTGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray());
        }
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 640;
        private int height = 480;
        private float fps = 30f;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height, fps);
        }
    }
}
