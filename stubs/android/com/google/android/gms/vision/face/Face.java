/*
 * Stand-in for Google Vision's Face (play-services-vision is not served): one detected face with
 * its head angles and eye-open probabilities.
 */
package com.google.android.gms.vision.face;

public class Face {
    private final int id;
    private final float eulerY;
    private final float eulerZ;
    private final float leftEyeOpenProbability;
    private final float rightEyeOpenProbability;

    public Face(int id, float eulerY, float eulerZ, float leftEyeOpenProbability, float rightEyeOpenProbability) {
        this.id = id;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
    }

    public int getId() {
        return id;
    }

    public float getEulerY() {
        return eulerY;
    }

    public float getEulerZ() {
        return eulerZ;
    }

    public float getIsLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public float getIsRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }
}
