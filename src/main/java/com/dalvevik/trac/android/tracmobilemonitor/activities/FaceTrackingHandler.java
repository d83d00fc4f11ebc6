/*
 * Connects the face tracker's callbacks to a BlinkTracker and a ServiceMessageHandler. Each
 * instance creates one BlinkTracker and hands it out in a FACE_CREATED message so the receiver can
 * read it. A new or lost face restarts the tracker's session and posts FACE_CHANGED, and each
 * update feeds the face sample into it.
 */
package com.dalvevik.trac.android.tracmobilemonitor.activities;

import app.messaging.MessageType;
import app.tracking.ServiceMessageHandler;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

class FaceTrackingHandler extends Tracker {
  private final ServiceMessageHandler handler;
  private final BlinkTracker blinkTracker;

  FaceTrackingHandler(ServiceMessageHandler handler) {
    this.blinkTracker = new BlinkTracker();
    this.handler = handler;

    handler.obtainMessage(MessageType.FACE_CREATED.ordinal(), blinkTracker).sendToTarget();
  }

  @Override
  public void onDone() {

  }

  @Override
  public void onMissing(Detector.Detections face) {
    // With -1 the blink counters reset only if the held id is below -1, but the movement bounds
    // always reset; the null payload marks that no face is present.
    blinkTracker.startSession(-1);
    handler.obtainMessage(MessageType.FACE_CHANGED.ordinal(), null)
            .sendToTarget();
  }

  @Override
  public void onNewItem(int sessionId, Object o) {
    handleFaceChanged(sessionId, (Face) o);
  }

  @Override
  public void onUpdate(Detector.Detections face, Object o) {
    recordFace(face, (Face) o);
  }

  public void handleFaceChanged(int sessionId, Face firstSample) {
    // An id higher than the held one clears the blink counters and restarts startedAt; the id is
    // boxed as the message payload.
    blinkTracker.startSession(sessionId);
    handler.obtainMessage(MessageType.FACE_CHANGED.ordinal(), sessionId)
            .sendToTarget();
  }

  public void recordFace(Detector.Detections f, Face sample) {

    // Record the sample for blink tracking.
    this.blinkTracker.addSample(sample);
  }
}
