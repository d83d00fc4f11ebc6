/*
 * Pairs a device with its assignment id, threshold, schedule status and participant ids. All
 * fields are final and set only in the constructor, and only device, status and threshold have
 * getters.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

/**
 * Assigned device.
 */
public class AssignedDevice implements Serializable {

  private final TestDevice device;

  private final long assignmentId;

  /**
   * Raw Set stored as passed in, so later changes made by the caller show through here.
   */
  private final Set participantIds;

  private final TestSchedule status;

  private final BigDecimal threshold;

  public AssignedDevice(long assignmentId, TestDevice device, BigDecimal threshold, TestSchedule status, Set participantIds) {
    this.assignmentId = assignmentId;
    this.device = device;
    this.threshold = threshold;
    this.status = status;
    this.participantIds = participantIds;
  }

  public TestDevice getDevice() {
    return device;
  }

  public TestSchedule getStatus() {
    return status;
  }

  public BigDecimal getThreshold() {
    return threshold;
  }

  @Override
  public String toString() {
    // Shows only the device through TestDevice.toString, for example "AssignedDevice: T(S1)".
    return "AssignedDevice: " + device;
  }
}
