package com.dalvevik.trac.android.tracmobilemonitor.activities;

import com.google.android.gms.vision.face.Face;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Counts blinks from per-frame eye-open probabilities and tracks the range of face positions
 * within a session.
 */
public class BlinkTracker {
  private enum EyeState {
    BOTH_OPEN, BOTH_CLOSED, BOTH_PARTIAL, MIXED;
  }

  /**
   * Replaced on every sample. It is volatile so other threads see the latest reference.
   */
  private volatile Face lastSample;
  /**
   * Holds one timestamp per closed-eye run. An entry is removed when the run ends ambiguously or
   * lasts over 600 ms.
   */
  private List<Date> closedTimestamps;
  private int closedCount;
  private Date startedAt;
  private int sessionId = -1;
  private int previousSessionId = -1;

  /**
   * Start at the opposite infinities so the first sample sets both min and max. Before any sample,
   * getRangeX returns -Infinity.
   */
  private float minX = Float.POSITIVE_INFINITY;
  private float maxX = Float.NEGATIVE_INFINITY;
  private float minY = Float.POSITIVE_INFINITY;
  private float maxY = Float.NEGATIVE_INFINITY;

  BlinkTracker() {
    this.closedTimestamps = new ArrayList<>();
    this.closedCount = 0;
    this.startedAt = new Date();
  }

  private void trackEyeState(float leftEyeProbability, float rightEyeProbability) {
    EyeState state = classifyEyeState(leftEyeProbability, rightEyeProbability);
    switch (state) {
      case BOTH_CLOSED:
        this.closedCount++;
        // The timestamp is recorded only on the first closed frame, so a long run of closed frames
        // counts once.
        if (this.closedCount == 1) {
          // First frame in the closed sequence
          this.closedTimestamps.add(new Date());
        }
        break;
      case BOTH_OPEN:
        // If the eyes were closed for more than 0.6 seconds it is not counted as a blink,
        // so we remove it from our records.
        if (this.closedCount > 0) {
          // Measured from the first closed frame. For example, a run closed at t and open at t+700
          // ms is dropped, while 600 ms or less is kept.
          long delta = new Date().getTime() - lastClosedAt().getTime();
          if (delta > 600) {
            this.closedTimestamps.remove(this.closedTimestamps.size() - 1);
          }
        }
        this.closedCount = 0;
        break;
      case MIXED:
        // Every MIXED sequence following closed frames is ambiguous - so remove it from closedTimestamps
        if (this.closedCount > 0) {
          this.closedTimestamps.remove(this.closedTimestamps.size() - 1);
        }
        this.closedCount = 0;
        break;
      case BOTH_PARTIAL:
        // If the eyes show anything between 0.4 and 0.6 then its too ambiguous to use
        // Basically we want the probability of each eye opening to be above 0.6
        // or below 0.4 otherwise it will be classified as ambiguous and ignored
        break;
    }
  }

  private EyeState classifyEyeState(float leftEyeProbability, float rightEyeProbability) {
    EyeState state;
    // Strict bounds: exactly 0.4 or 0.6 is neither closed nor open, so it falls to BOTH_PARTIAL.
    if (leftEyeProbability < 0.4f && rightEyeProbability < 0.4f) {
      state = EyeState.BOTH_CLOSED;
    }
    else if (leftEyeProbability > 0.6f && rightEyeProbability > 0.6f) {
      state = EyeState.BOTH_OPEN;
    }
    else {
      // MIXED needs one eye below 0.4 and the other above 0.6. For example, 0.5 and 0.9 gives
      // BOTH_PARTIAL, not MIXED.
      if ((leftEyeProbability < 0.4f && rightEyeProbability > 0.6f) ||
              (leftEyeProbability > 0.6f && rightEyeProbability < 0.4f)) {
        state = EyeState.MIXED;
      }
      else {
        state = EyeState.BOTH_PARTIAL;
      }
    }
    return state;
  }

  /**
   * Returns the Date when the eye-closed was last known to have been seen on camera.
   * @return Date
   */
  private Date lastClosedAt() {
    // Throws if the list is empty. Callers reach it only with closedCount > 0, which implies a
    // timestamp was added.
    return this.closedTimestamps.get(this.closedTimestamps.size() - 1);
  }

  /**
   * Resets the internal counter for eye closures, the list of closure timestamps and the start time.
   */
  private void resetCounters() {
    // A new list rather than clear(), so lists already returned by getClosedTimestamps keep their
    // contents.
    this.closedTimestamps = new ArrayList<>();
    this.closedCount = 0;
    this.startedAt = new Date();
  }

  private void updateBounds(float x, float y) {
    this.minX = Math.min(x, this.minX);
    this.maxX = Math.max(x, this.maxX);
    this.minY = Math.min(y, this.minY);
    this.maxY = Math.max(y, this.maxY);
  }

  public List<Date> getClosedTimestamps() {
    // Returns the live list, which later samples keep modifying.
    return this.closedTimestamps;
  }

  public float getRangeX() {
    return this.maxX - this.minX;
  }

  public float getRangeY() {
    return this.maxY - this.minY;
  }

  public Date getStartedAt() {
    return this.startedAt;
  }

  int getSessionId() {
    return sessionId;
  }

  public boolean isBlinking() {
    return this.closedCount != 0;
  }

  void startSession(int sessionId) {
    // Counters reset only for a higher id. The -1 sent on a missing face never resets them, but a
    // new face after it does, since any id of 0 or more exceeds -1. Bounds always reset.
    if (sessionId > this.sessionId) {
      // Reset the blink counter
      resetCounters();
    }

    // Reset per-face session state.
    this.sessionId = sessionId;
    this.minX = Float.POSITIVE_INFINITY;
    this.maxX = Float.NEGATIVE_INFINITY;
    this.minY = Float.POSITIVE_INFINITY;
    this.maxY = Float.NEGATIVE_INFINITY;
  }

  void addSample(Face sample) {
    float leftEyeOpenProbability = sample.getIsLeftEyeOpenProbability();
    float rightEyeOpenProbability = sample.getIsRightEyeOpenProbability();
    lastSample = sample;
    trackEyeState(leftEyeOpenProbability, rightEyeOpenProbability);
    // The Euler Y and Z angles feed the x and y bounds.
    updateBounds(sample.getEulerY(), sample.getEulerZ());
  }

}
