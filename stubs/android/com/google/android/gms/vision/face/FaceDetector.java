/*
 * Stand-in for Google Vision's FaceDetector (play-services-vision is not served). No face model
 * can be had here: every frame shows the one participant facing the camera with open eyes, as
 * face id 0, with a head angle that drifts slightly from frame to frame.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face> {
    private final boolean trackingEnabled;

    private FaceDetector(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        float drift = (frame.getTimestampMillis() % 1000) / 1000f;
        SparseArray<Face> faces = new SparseArray<>();
        faces.put(trackingEnabled ? 0 : -1, new Face(0, drift, -drift, 0.95f, 0.95f));
        return faces;
    }

    public static class Builder {
        private boolean trackingEnabled;

        public Builder(Context context) {
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(trackingEnabled);
        }
    }
}
