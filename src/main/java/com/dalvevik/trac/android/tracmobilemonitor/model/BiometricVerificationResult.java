package com.dalvevik.trac.android.tracmobilemonitor.model;

import android.util.Log;

import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BiometricVerificationResult {
  /**
   * Unbounded lock-free queue with the oldest photo at the head. removeExpired relies on that
   * order.
   */
  private final Queue photoQueue = new ConcurrentLinkedQueue<CapturedPhoto>();
  private Date occurredAt;

  public Queue getPhotoQueue() {
    return photoQueue;
  }

  /**
   * Drains the whole queue. Photos with index 1 and 2 compete in separate pools, losers are
   * released, and any other index is removed and discarded.
   */
  public CapturedPhoto takeBestPhoto(Date when) {
    CapturedPhoto best = null;
    CapturedPhoto bestBlur = null;
    CapturedPhoto photoCandidate;

    while (!getPhotoQueue().isEmpty()) {
      photoCandidate = (CapturedPhoto) getPhotoQueue().poll();
      final int index = photoCandidate.getIndex();
      if (index == 1) {
        if (photoCandidate.isBetterCapture(when, best)) {
          // Only the best candidate is kept, release the previous item
          if (best != null) {
            best.release();
          }
          best = photoCandidate;
        }
      }
      else if (index == 2) {
        if (photoCandidate.isBetterCapture(when, bestBlur)) {
          // Best blurry candidate
          if (bestBlur != null) {
            bestBlur.release();
          }
          bestBlur = photoCandidate;
        }
      }
    }

    // It is possible to have a valid blurry candidate and no candidate in perfect focus.
    if (best == null) {
      return bestBlur;
    }
    // The chosen image should be within a 5 second window around the targeted date and time.
    long min = when.getTime() - 2500;
    long max = when.getTime() + 2500;
    // if we have a best candidate taken near the targeted time use it
    long candidateAt = best.getCreatedAt().getTime();
    if (candidateAt >= min && candidateAt <= max) {
      return best;
    }
    else if (bestBlur != null) {
      candidateAt = bestBlur.getCreatedAt().getTime();
      if (candidateAt >= min && candidateAt <= max) {
        return bestBlur;
      }
    }
    // If neither photo is in the window, the sharp one is still returned.
    return best;
  }

  public void removeExpired() {
    final long now = new Date().getTime();
    CapturedPhoto oldest = (CapturedPhoto) getPhotoQueue().peek();
    // For example, now = 20000 removes photos created at or before 13000. The loop stops at the
    // first newer photo.
    long yetToExpire = (now - 7000);
    while (oldest != null && oldest.getCreatedAt().getTime() <= yetToExpire) {
      getPhotoQueue().poll();
      oldest.release();
      oldest = (CapturedPhoto) getPhotoQueue().peek();
    }
  }

  public void removeOldest() {
    // poll returns null on an empty queue, so call this only when a photo is queued.
    final CapturedPhoto photo = (CapturedPhoto) getPhotoQueue().poll();
    photo.release();
    Log.d("FacialRecognition", "Removed oldest photo.  Remaining " + getPhotoQueue().size());
  }

  @Override
  public String toString() {
    return "BiometricVerificationResult{" + "occurredAt=" + occurredAt +
            ", capturedPhotoQueueSize=" + photoQueue.size() +
            '}';
  }
}
