/*
 * Stand-in for Google Vision's Frame (play-services-vision is not served): one camera frame.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private final Bitmap bitmap;
    private final long timestampMillis;

    public Frame(Bitmap bitmap, long timestampMillis) {
        this.bitmap = bitmap;
        this.timestampMillis = timestampMillis;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }
}
