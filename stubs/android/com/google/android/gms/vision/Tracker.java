/*
 * Stand-in for Google Vision's Tracker (play-services-vision is not served): the callbacks a
 * MultiProcessor makes for one tracked item.
 */
package com.google.android.gms.vision;

public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
