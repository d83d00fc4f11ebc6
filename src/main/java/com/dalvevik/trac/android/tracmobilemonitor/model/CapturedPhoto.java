/*
 * Holds one captured image as raw bytes, with its capture time, blink state and sequence index.
 * The bitmap is decoded only when asked for and is turned upright. isBetterCapture compares this
 * capture with the current best candidate, using closeness to a bound time and then blink state,
 * to decide whether this one should replace it.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.util.Date;

public class CapturedPhoto {

    public enum BlinkState { UNKNOWN, BLINKING, NOT_BLINKING };

    private final byte[] photoData;
    private final int index;
    private final Date createdAt;
    private final BlinkState blinkState;

    public CapturedPhoto(byte[] photoData, Date createdAt, BlinkState blinkState, int index) {
        this.photoData = photoData;
        this.index = index;
        this.createdAt = createdAt;
        this.blinkState = blinkState;
    }

    /**
     * Decodes the bytes again on every call; nothing is cached. A landscape image (wider than
     * tall) is rotated by -90 degrees, so the result is always portrait or square.
     */
    private Bitmap decodeAndRotate(byte[] data) {
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (photo.getWidth() > photo.getHeight()) {
            Log.d("CapturedPhoto", "Rotating photo bitmap");
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);

            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix,
                    true);
        }
        return photo;
    }

    /**
     * Cases: NOT_BLINKING, or the same state as the other photo, gives true. UNKNOWN against
     * BLINKING gives true. BLINKING against any other state gives false, and so does UNKNOWN
     * against NOT_BLINKING.
     */
    private boolean isBetterBlink(CapturedPhoto otherPhoto) {
        // Returns true if this photo's blink state is at least as good as the other photo's
        if (this.blinkState != BlinkState.NOT_BLINKING && this.blinkState != otherPhoto.getBlinkState()) {
            if (this.blinkState == BlinkState.UNKNOWN && otherPhoto.getBlinkState() == BlinkState.BLINKING) {
                return true;
            } else {
                Log.d("CapturedPhoto", "isBetterBlink is false");
                return false;
            }
        } else {
            return true;
        }
    }

    public BlinkState getBlinkState() {
        return blinkState;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Bitmap getBitmap() {
        return decodeAndRotate(photoData);
    }

    public int getIndex() {
        return index;
    }

    /**
     * A null competitor is checked first, so even a photo with empty data beats "no photo". Data
     * under 100 bytes never wins against a real competitor. A photo newer than the other and not
     * later than the bound wins on blink alone. Otherwise the smaller absolute distance to the
     * bound must win as well. Example: bound 10:00, this 10:01, other 9:55. This is newer but past
     * the bound, so the deltas are compared: 1 min beats 5 min, and blink then decides.
     */
    public boolean isBetterCapture(Date boundAtDate, CapturedPhoto otherPhoto) {
        if (otherPhoto == null) {
            return true;
        }

        if (photoData == null || photoData.length < 100) {
            return false;
        }

        Log.d("CapturedPhoto", "createdAt: " + createdAt + " other: " + otherPhoto.getCreatedAt());
        long thisDelta;
        long otherDelta;
        if (createdAt.after(otherPhoto.getCreatedAt()) && createdAt.getTime() <= boundAtDate.getTime()) {
            Log.d("CapturedPhoto", "Returning created after");
            return isBetterBlink(otherPhoto);
        } else {
            thisDelta = Math.abs(createdAt.getTime() - boundAtDate.getTime());
            otherDelta = Math.abs(otherPhoto.getCreatedAt().getTime() - boundAtDate.getTime());
            Log.d("CapturedPhoto", "Returning delta");
            return thisDelta < otherDelta && isBetterBlink(otherPhoto);
        }
    }

    public void release() {

    }

}
