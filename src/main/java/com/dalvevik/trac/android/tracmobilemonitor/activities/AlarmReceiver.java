/*
 * Handles every alarm broadcast by its action. The notification and backup actions post a reminder
 * built from the title extra. The time is added only when the TestResult extra has a testedAt. The
 * receiver then reloads the profile if the process lost it and schedules the next alarm, so the
 * alarm chain continues only through this branch. Every other action is passed to
 * BackgroundService.checkProfile.
 */
package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.model.TestResult;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.environment.AlarmScheduler;
import app.environment.BackgroundService;
import app.environment.ProfileManager;

/**
 * Receives the alarms AlarmScheduler sets. A test alarm (and its backup) shows the reminder
 * notification and schedules the next alarm; every other alarm checks the profile in the
 * background.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Locale.US keeps the AM/PM marker in English whatever the device language.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();
        Log.d("AlarmReceiver", "Received " + action);
        if (AlarmScheduler.NOTIFICATION_ACTION.equals(action) || AlarmScheduler.BACKUP_ACTION.equals(action)) {
            TestResult test = (TestResult) intent.getSerializableExtra("testResult");
            String title = intent.getStringExtra("alarmTitle");
            // With no TestResult or no testedAt the text is the bare title; otherwise the title
            // gets the time appended in brackets, such as " (9:30 AM)".
            String text = test == null || test.getTestedAt() == null ? title : title + " (" + timeFormat.format(test.getTestedAt()) + ")";
            BackgroundService.createReminderChannel(appContext);
            // Always uses id 0, so each new reminder replaces the one still showing.
            appContext.getSystemService(NotificationManager.class).notify(0,
                    BackgroundService.buildReminderNotification(appContext, title, text, "reminder", null));
            // Resolved first because loadProfile below needs the serial number.
            String serialNumber = BackgroundService.getInstance().resolveSerialNumber(appContext);
            ProfileManager profileManager = ProfileManager.getInstance(appContext);
            // The app's process may have ended since the alarm was set.
            if (profileManager.getProfile() == null) {
                profileManager.loadProfile(serialNumber);
            }
            AlarmScheduler.scheduleNextAlarm(appContext, profileManager.getProfile(), serialNumber);
        } else {
            BackgroundService.getInstance().checkProfile(appContext);
        }
    }
}
