/*
 * Captures the app version, OS release and phone model once at construction and keeps them fixed.
 * The battery level is filled in only when a subclass calls setBatteryLevel. The constructor
 * accepts a null context and then leaves the app build empty.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.io.Serializable;

/**
 * Base class for phone and watch data.
 */
public abstract class AbstractPhoneData implements Serializable {

  private final String appBuild;

  /**
   * Stays 0 until setBatteryLevel runs.
   */
  private int batteryLevel;

  private final String osVersion;

  private final String phoneModel;

  protected AbstractPhoneData(Context context) {
    PackageInfo packageInfo;
    // Stays empty when the context is null, the package lookup throws, or the version name is null
    // or empty.
    String appBuild = "";
    if (context != null) {
      try {
        // Get the app version name
        packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        if (packageInfo.versionName != null && !packageInfo.versionName.equals("")) {
          appBuild = packageInfo.versionName;
        }
      } catch (PackageManager.NameNotFoundException e) {
        Log.e("AbstractPhoneData", "Unable to get package info: " + e.getMessage());
        e.printStackTrace();
      }
    }
    this.appBuild = appBuild;

    // Joins brand, manufacturer, model and device with single spaces; repeated values are kept as
    // they are.
    this.phoneModel = Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE;

    this.osVersion = Build.VERSION.RELEASE;
  }

  public String getAppBuild() {
    return appBuild;
  }

  public int getBatteryLevel() {
    return batteryLevel;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public String getPhoneModel() {
    return phoneModel;
  }

  /**
   * Reads the charge as a percentage from BatteryManager; unlike the constructor, this
   * dereferences the context, so it must be non-null.
   */
  protected void setBatteryLevel(Context context) {
    BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    this.batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
  }
}
