/*
 * Value object for one device, with string prefix constants alongside. Equality and hashing use
 * the serial number and type name together. Id and MAC address are carried but ignored, so two
 * records that differ only in those compare equal.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Test device.
 */
public class TestDevice implements Serializable {

  /** Trac watch serial number prefix. */
  public static final String WATCH_SERIAL_NUMBER_PREFIX = "C";

  /** Trac device prefix. */
  public static final String TRAC_PREFIX = "TRAC_";
  public static final String TRAC_WATCH_PREFIX = TRAC_PREFIX;

  private final String deviceTypeName;
  private final long id;
  private final String macAddress;
  private final String serialNumber;

  /**
   * Fixed so that serialized instances still load after compatible changes to the class.
   */
  private static final long serialVersionUID = -7140147529293504122L;

  public TestDevice(long id, String serialNumber, String macAddress, String deviceTypeName) {
    this.id = id;
    this.serialNumber = serialNumber;
    this.macAddress = macAddress;
    this.deviceTypeName = deviceTypeName;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    TestDevice that = (TestDevice) obj;
    // serialNumber is dereferenced and must be non-null; deviceTypeName may be null because it
    // goes through Objects.equals.
    return serialNumber.equals(that.serialNumber) &&
            Objects.equals(deviceTypeName, that.deviceTypeName);
  }

  public String getDeviceTypeName() {
    return deviceTypeName;
  }

  public long getId() {
    return id;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal devices get equal hashes.
    return Objects.hash(serialNumber, deviceTypeName);
  }

  @Override
  public String toString() {
    return deviceTypeName + "(" + serialNumber + ")";
  }

}
