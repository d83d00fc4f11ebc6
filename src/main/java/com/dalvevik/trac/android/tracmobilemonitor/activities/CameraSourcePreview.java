package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

import app.environment.PhotoHandler;

/**
 * The camera preview. While a test is blown it takes pictures through a PhotoHandler, which sends
 * each one to the handler given to startCapture.
 */
public class CameraSourcePreview extends SurfaceView {
    private CameraSource cameraSource;
    private PhotoHandler photoHandler;
    private BlinkTracker faceGraphic;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        cameraSource.start(getHolder());
    }

    public void startCapture(Handler handler) {
        stopPreview();
        photoHandler = new PhotoHandler(handler, cameraSource);
        photoHandler.setFaceGraphic(faceGraphic);
        photoHandler.setCameraReady(true);
        photoHandler.startCapture();
    }

    /**
     * Ends the picture loop; the camera itself keeps running.
     */
    public void stopPreview() {
        if (photoHandler != null) {
            photoHandler.setCameraReady(false);
            photoHandler = null;
        }
    }

    public void pause() {
        stopPreview();
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void setFaceGraphic(BlinkTracker faceGraphic) {
        this.faceGraphic = faceGraphic;
        if (photoHandler != null) {
            photoHandler.setFaceGraphic(faceGraphic);
        }
    }
}
