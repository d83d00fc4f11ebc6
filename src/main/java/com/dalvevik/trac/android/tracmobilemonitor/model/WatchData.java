/*
 * Holds one watch reading together with the phone's own state at the moment the object is built.
 * The constructors store identity and timing, read the phone's uptime and a Firebase device token,
 * and take the phone battery level through the superclass. Sensor values and alarm flags start at
 * zero or false and are filled in afterwards through the setters. getBatteryPercentage turns the
 * watch battery voltage into a percentage on a piecewise scale.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import android.content.Context;
import android.os.SystemClock;

import com.dalvevik.trac.android.tracmobilemonitor.services.MyFirebaseReceiver;

import java.util.Date;

/**
 * Trac watch data item.
 */
public class WatchData extends AbstractPhoneData {

  /**
   * Possible values for type; the constructors store type as given without checking it against
   * these.
   */
  public static final String WATCH_TYPE_ALCOHOL = "Alcohol";

  public static final String WATCH_TYPE_HEARTBEAT = "Heartbeat";

  public static final String WATCH_TYPE_SENSOR = "Sensor";

  private final Long participantId;

  private final TestDevice device;

  private final Date recordedAt;

  private final Date receivedAt;

  private final String type;

  private final String firebaseToken;

  private final String firmwareVersion;

  /**
   * Milliseconds since phone boot, taken at construction rather than when the watch recorded the
   * reading; unlike recordedAt it does not move when the wall clock is changed.
   */
  private final Long elapsedRealtime;

  /**
   * Every alarm flag starts false and changes only through its setter.
   */
  private boolean alarmBlocked;

  private boolean alarmLowBattery;

  private boolean alarmLowTouch;

  private boolean alarmPressure;

  private boolean alarmStrap;

  private boolean alarmTamper;

  private boolean alarmTouch;

  /** Alcohol concentration. */
  private float alcoholConcentration;

  /** Battery voltage. */
  private int batteryVoltage;

  /** Calibration timer. */
  private int calibrationTimer;

  /** Relative humidity. */
  private int humidity;

  private float pressure;

  /** Raw alcohol sensor value. */
  private int rawAlcohol;

  /** Raw battery value. */
  private int rawBattery;

  /** Raw strap value. */
  private int rawStrap;

  /** Temperature. */
  private float temperature;

  /** Touch voltage. */
  private int touchVoltage;

  /** Second touch voltage. */
  private int touchVoltage2;

  /**
   * Used when the receive time differs from the record time. The context must be non-null here,
   * because setBatteryLevel asks it for the battery service.
   */
  public WatchData(String firmwareVersion, Long participantId, TestDevice device,
                   Date recordedAt, Date receivedAt, String type, Context context) {
    super(context);
    this.firmwareVersion = firmwareVersion;
    this.participantId = participantId;
    this.device = device;
    this.recordedAt = recordedAt;
    this.receivedAt = receivedAt;
    this.type = type;
    this.elapsedRealtime = SystemClock.elapsedRealtime();
    this.firebaseToken = MyFirebaseReceiver.getDeviceToken(context);
    // Stores the phone's battery percent; the watch's level comes from batteryVoltage instead.
    setBatteryLevel(context);
  }

  /**
   * For readings with a single timestamp: receivedAt is set to the very same Date object as
   * recordedAt.
   */
  public WatchData(String firmwareVersion, Long participantId, TestDevice device,
                   Date recordedAt, String type, Context context) {
    super(context);
    this.firmwareVersion = firmwareVersion;
    this.participantId = participantId;
    this.device = device;
    this.recordedAt = recordedAt;
    this.receivedAt = recordedAt;
    this.type = type;
    this.elapsedRealtime = SystemClock.elapsedRealtime();
    this.firebaseToken = MyFirebaseReceiver.getDeviceToken(context);
    setBatteryLevel(context);
  }

  public boolean getAlarmBlocked() {
    return alarmBlocked;
  }

  public boolean getAlarmLowBattery() {
    return alarmLowBattery;
  }

  public boolean getAlarmLowTouch() {
    return alarmLowTouch;
  }

  public boolean getAlarmPressure() {
    return alarmPressure;
  }

  public boolean getAlarmStrap() {
    return alarmStrap;
  }

  public boolean getAlarmTamper() {
    return alarmTamper;
  }

  public boolean getAlarmTouch() {
    return alarmTouch;
  }

  public float getAlcoholConcentration() {
    return alcoholConcentration;
  }

  /**
   * Returns null when no voltage has been set, since 0 is the field's default. Otherwise it maps
   * the voltage onto four bands whose edges meet: at 3740 both lower bands give 6, and at 3920
   * both upper bands give 94.
   */
  public Integer getBatteryPercentage() {

    if (batteryVoltage == 0) {
      return null;
    }

    int percentage;

    // Above 3920 the scale rises 6 points per 180: 4010 gives 94 + 90/180*6 = 97 and 4100 gives
    // 100, and nothing caps higher input, so 4280 gives 106.
    if (batteryVoltage > 3920) {
      float v = ((batteryVoltage - 3920) / 180f) * 6 + 94;
      percentage = Math.round(v);
    } else if (batteryVoltage <= 3500) { // low voltage
      // Any value at or below 3500, negatives included, reports 1.
      final int lowBatteryValue = 1;
      percentage = lowBatteryValue;
    } else if (batteryVoltage <= 3740) {
      // From 3501 to 3740 the result grows linearly toward 6: 3620 gives 120/240*6 = 3.
      final int stepLowerPercentage = 6;
      float v = ((batteryVoltage - 3500) / 240f * stepLowerPercentage);
      percentage = Math.round(v);
    } else {
      /*
       * Linear scale between 3740 - 3920, from 6% to 94%
       */
      final int stepLowerPercentage = 6;
      // From 3741 to 3920 the 88-point span from 6 to 94 is spread over 180: 3830 gives 90/180*88
      // + 6 = 50.
      final int stepHigherPercentage = 94;
      final int percentageRange = stepHigherPercentage - stepLowerPercentage;
      // 3740
      final int batteryVoltageMin = 3500 + 240;
      // 3920 - 3740
      final int batteryVoltageRange = 180;
      // The float cast keeps the division fractional; in int arithmetic 90/180 would be 0, and
      // 3830 would report 6.
      float v = (((float) batteryVoltage - batteryVoltageMin) / batteryVoltageRange) * percentageRange + stepLowerPercentage;
      percentage = Math.round(v);
    }

    return percentage;
  }

  public int getBatteryVoltage() {
    return batteryVoltage;
  }

  public int getCalibrationTimer() {
    return calibrationTimer;
  }

  public TestDevice getDevice() {
    return device;
  }

  public Long getElapsedRealtime() {
    return elapsedRealtime;
  }

  public String getFirebaseToken() {
    return firebaseToken;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  public int getHumidity() {
    return humidity;
  }

  public Long getParticipantId() {
    return participantId;
  }

  public float getPressure() {
    return pressure;
  }

  public int getRawAlcohol() {
    return rawAlcohol;
  }

  public int getRawBattery() {
    return rawBattery;
  }

  public int getRawStrap() {
    return rawStrap;
  }

  public Date getReceivedAt() {
    return receivedAt;
  }

  public Date getRecordedAt() {
    return recordedAt;
  }

  public float getTemperature() {
    return temperature;
  }

  public int getTouchVoltage() {
    return touchVoltage;
  }

  public int getTouchVoltage2() {
    return touchVoltage2;
  }

  public String getType() {
    return type;
  }

  public void setAlarmBlocked(boolean alarmBlocked) {
    this.alarmBlocked = alarmBlocked;
  }

  public void setAlarmLowBattery(boolean alarmLowBattery) {
    this.alarmLowBattery = alarmLowBattery;
  }

  public void setAlarmLowTouch(boolean alarmLowTouch) {
    this.alarmLowTouch = alarmLowTouch;
  }

  public void setAlarmPressure(boolean alarmPressure) {
    this.alarmPressure = alarmPressure;
  }

  public void setAlarmStrap(boolean alarmStrap) {
    this.alarmStrap = alarmStrap;
  }

  public void setAlarmTamper(boolean alarmTamper) {
    this.alarmTamper = alarmTamper;
  }

  public void setAlarmTouch(boolean alarmTouch) {
    this.alarmTouch = alarmTouch;
  }

  public void setAlcoholConcentration(float alcoholConcentration) {
    this.alcoholConcentration = alcoholConcentration;
  }

  /**
   * Setting 0 makes getBatteryPercentage return null.
   */
  public void setBatteryVoltage(int batteryVoltage) {
    this.batteryVoltage = batteryVoltage;
  }

  public void setCalibrationTimer(int calibrationTimer) {
    this.calibrationTimer = calibrationTimer;
  }

  public void setHumidity(int humidity) {
    this.humidity = humidity;
  }

  public void setPressure(float pressure) {
    this.pressure = pressure;
  }

  public void setRawAlcohol(int rawAlcohol) {
    this.rawAlcohol = rawAlcohol;
  }

  public void setRawBattery(int rawBattery) {
    this.rawBattery = rawBattery;
  }

  public void setRawStrap(int rawStrap) {
    this.rawStrap = rawStrap;
  }

  public void setTemperature(float temperature) {
    this.temperature = temperature;
  }

  public void setTouchVoltage(int touchVoltage) {
    this.touchVoltage = touchVoltage;
  }

  public void setTouchVoltage2(int touchVoltage2) {
    this.touchVoltage2 = touchVoltage2;
  }

}
