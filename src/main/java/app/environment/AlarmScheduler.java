/*
 * Schedules wake-up broadcasts to AlarmReceiver for upcoming tests. scheduleNextAlarm picks a test
 * result and the device schedule's offsets from a Profile, then hands them to scheduleAlarms.
 * scheduleAlarms works out a delay from now and registers a primary alarm, a backup five minutes
 * later and, when configured, a check-in alarm; with no test it registers two fallback alarms
 * instead. Every alarm goes through setAlarm, which wraps the intent in a PendingIntent with a
 * fixed request code per alarm kind, so scheduling a kind again replaces its earlier alarm. The
 * static lastStartDate anchors check-in timing across calls until resetStartDate moves it.
 */
package app.environment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.R;
import com.dalvevik.trac.android.tracmobilemonitor.activities.AlarmReceiver;
import com.dalvevik.trac.android.tracmobilemonitor.model.AssignedDevice;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestResult;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestSchedule;

import java.util.Date;
import java.util.List;

public abstract class AlarmScheduler {
    /**
     * The action strings let AlarmReceiver tell the alarm kinds apart, and setAlarm checks for
     * NOTIFICATION_ACTION to choose exact timing.
     */
    public static final String BACKUP_ACTION = "tracmobilemonitor.alarm.BACKUP_ACTION";
    public static final String CHECK_IN_ACTION = "tracmobilemonitor.alarm.CHECK_IN_ACTION";
    public static final String NOTIFICATION_ACTION = "tracmobilemonitor.alarm.NOTIFICATION_ACTION";
    public static final String NO_SCHEDULE_ACTION = "tracmobilemonitor.alarm.NO_SCHEDULE_ACTION";
    public static final String NO_SCHEDULE_BACKUP_ACTION = "tracmobilemonitor.alarm.NO_SCHEDULE_BACKUP_ACTION";
    public static final String TAG = "AlarmScheduler";
    /**
     * Start of the current check-in period, shared by all calls; it is set lazily by getStartDate
     * or moved to now by resetStartDate.
     */
    private static Date lastStartDate = null;

    /**
     * Puts the test, the advance warning in minutes, the window in minutes and the title into the
     * intent; callers set the action afterwards. It is called once per alarm so the primary and
     * backup get separate Intent objects with different actions.
     */
    private  static Intent createAlarmIntent(TestResult breathalyzerTestSummary, int advanceWarning, int testWindow, Context context, String alarmTitle) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("testResult", breathalyzerTestSummary);
        intent.putExtra("advanceWarning", advanceWarning);
        intent.putExtra("testDuration", testWindow);
        intent.putExtra("alarmTitle", alarmTitle);
        return intent;
    }

    /**
     * Sets the anchor to now on the first call, so check-in delays count from the first scheduling
     * until resetStartDate.
     */
    private static Date getStartDate() {

        if (lastStartDate == null) {

            lastStartDate = new Date();
        }
        return lastStartDate;
    }

    /**
     * FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras. Any
     * exception or error is logged and yields null, which setAlarm answers with one retry.
     */
    private static synchronized PendingIntent getPendingIntent(Context context, Intent intent, int index) {
        PendingIntent sender = null;
        try {
            sender = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception | Error ex) {
            Log.e(TAG, "Unable to get sender: " + ex.getMessage(), ex);
        }
        return sender;
    }

    public static void resetStartDate() {
        lastStartDate = new Date();
    }

    /**
     * Looks up the best matching test for deviceID at the current time. If the serial is not
     * assigned, it falls back to the first assigned breathalyzer and takes the offsets from that
     * device's schedule. A null profile, a non-matching status string, a missing result list,
     * device or schedule each log and return, leaving existing alarms untouched.
     */
    public static void scheduleNextAlarm(Context context, Profile profile, String deviceID) {
        if (profile == null) {
            Log.e(TAG, "Cannot schedule next alarm. Profile is null.");
            return;
        }
        if (!"ACTIVE".equals(profile.getUsername())) {
            Log.e(TAG, "Cannot schedule next alarm. Profile status is " + profile.getUsername());
            return;
        }
        if (profile.getTestResultList() == null) {
            Log.e(TAG, "Cannot schedule next alarm. Unable to locate breathalyzerTestSummary.");
            return;
        }
        TestResult breathalyzerTestSummary = profile.getTestResultList().findBestMatch(deviceID, new Date());
        AssignedDevice assignedDevice = profile.findDeviceBySerial(deviceID);
        if (assignedDevice == null) {
            List<AssignedDevice> assignedDevices = profile.getBreathalyzers();
            if (!assignedDevices.isEmpty()) {
                assignedDevice = assignedDevices.get(0);
            }
        }
        if (assignedDevice == null) {
            Log.e(TAG, "Cannot schedule next alarm. Unable to locate assignedDevice.");
            return;
        }
        TestSchedule status = assignedDevice.getStatus();
        if (status == null) {
            Log.e(TAG, "Cannot schedule next alarm. Unable to locate testSchedule for " + assignedDevice);
            return;
        }
        // A test that is already ready is replaced by the ready test for the serial. If neither
        // exists, scheduleAlarms sets the no-schedule fallback alarms.
        if (breathalyzerTestSummary == null || breathalyzerTestSummary.isReady())  {
            breathalyzerTestSummary = profile.getTestResultList().findReadyForSerial(deviceID);
        }
        if (breathalyzerTestSummary == null) {
            Log.d(TAG, "Do not have next scheduled test from server.  Scheduling locally.");
        }
        // The start offset becomes the advance warning and the end offset the test window, both in
        // minutes.
        scheduleAlarms(context, breathalyzerTestSummary, status.getStartOffset(), status.getEndOffset());
    }

    /**
     * With no test, sets a fallback alarm in 8 hours (request code 3) and a backup in 12 hours
     * (code 4), then stops.
     */
    public static void scheduleAlarms(Context context, TestResult breathalyzerTestSummary, int advanceWarning, int testWindow) {
        long nextAlarmTime;
        if (breathalyzerTestSummary == null) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(NO_SCHEDULE_ACTION);
            setAlarm(context, 28800000, intent, 3);
            Intent backupIntent = new Intent(context, AlarmReceiver.class);
            backupIntent.setAction(NO_SCHEDULE_BACKUP_ACTION);
            setAlarm(context, 43200000, backupIntent, 4);
            return;
        }
        Log.d(TAG, "Scheduling alarms for " + breathalyzerTestSummary);
        long nextTestTime = breathalyzerTestSummary.getTestedAt().getTime();
        // Example: a test at 14:00 with an advance warning of 15 gives a warning time of 13:45.
        long warningTime = nextTestTime - (advanceWarning * 60000L);
        long now = new Date().getTime();
        // Now plus two minutes; a target earlier than this counts as too close to announce
        // separately.
        long threshold = now + 120000;
        // A ready test logs and returns before any alarm is set.
        if (breathalyzerTestSummary.isReady()) {
            Log.e(TAG, "Next scheduled test is in the past!");
            return;
        }
        String alarmTitle = context.getString(R.string.alarmTitleTestNow);

        // Three cases. If the warning is over two minutes away and the result type allows
        // warnings, the alarm goes at the warning time with the warning title. If the test is
        // under two minutes away or past, it goes about five minutes from now. Otherwise it goes
        // at the test time with the test-now title.
        if (threshold < warningTime && !breathalyzerTestSummary.getResultType().suppressesAdvanceWarning()) {
            alarmTitle = context.getString(R.string.alarmTitleAdvanceWarning);
            nextAlarmTime = warningTime;
        } else if (threshold > nextTestTime ) {
            // round five minutes from now to the nearest whole minute
            long testSoon = now + 300000;
            // Example: now 10:02:40 gives testSoon 10:07:40; the 40 s remainder rounds up to
            // 10:08:00. Now 10:02:10 gives 10:07:10, and the 10 s remainder rounds down to
            // 10:07:00.
            long modSeconds = testSoon % 60000;
            if (modSeconds < 30000) {
                nextAlarmTime = testSoon - modSeconds;
            } else {
                nextAlarmTime = testSoon + (60000 - modSeconds);
            }
        } else {
            nextAlarmTime = nextTestTime;
        }
        // setAlarm works on the elapsed-realtime clock, so the absolute time becomes a relative
        // delay; wall-clock changes after scheduling do not move the alarm.
        long delayTime = nextAlarmTime - now;
        Intent alarmIntent = createAlarmIntent(breathalyzerTestSummary,advanceWarning, testWindow,context, alarmTitle);
        alarmIntent.setAction(NOTIFICATION_ACTION);
        // Request code 0 for the primary alarm and 1 for its backup.
        setAlarm(context, delayTime, alarmIntent, 0);
        Intent backupIntent = createAlarmIntent(breathalyzerTestSummary,advanceWarning, testWindow,context, alarmTitle);
        backupIntent.setAction(BACKUP_ACTION);

        //5 minutes later than primary alarm
        setAlarm(context, delayTime + 300000, backupIntent, 1);

        // A check-in alarm is considered only when an EnvironmentService exists and its interval,
        // in hours, is positive.
        if (EnvironmentService.getInstance() != null && EnvironmentService.getInstance().getCheckinInterval() > 0) {
            long currTime = new Date().getTime();
            long checkInDelta = currTime - getStartDate().getTime();
            // Interval in milliseconds plus the time elapsed since the start date. Example: a
            // 2-hour interval with a start 30 minutes ago gives a delay of 150 minutes.
            long checkInDelay = (EnvironmentService.getInstance().getCheckinInterval() * 60 * 60000L) + checkInDelta;
            if (checkInDelay < delayTime-300000) {// only schedule if before scheduled notification alarm minus 5 minutes
                alarmIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent.setAction(CHECK_IN_ACTION);
                setAlarm(context, checkInDelay, alarmIntent, 5);
                Log.d(TAG, "Set check in alarm for "+(checkInDelay/60000)+" minutes from now.");
            }
        }
        Log.d(TAG, "Set alarm for " + (delayTime /60000) + " minutes from now.");
    }

    /**
     * Sets a retry alarm 30 minutes out with request code 2; calling again replaces the pending
     * one.
     */
    public static void scheduleServerFailureAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("tracmobilemonitor.alarm.SERVER_FAILURE_ACTION");
        setAlarm(context, 1800000, intent, 2);
    }

    /**
     * Adds the delay to elapsed realtime and uses the wakeup variant, so the device wakes from
     * sleep. If both PendingIntent attempts return null, no alarm is set. The intent must carry an
     * action, since getAction is dereferenced.
     */
    private static void setAlarm(Context context, long delayTime, Intent intent, int index) {
        PendingIntent pendingIntent = getPendingIntent(context, intent, index);
        if (pendingIntent == null) {
            pendingIntent = getPendingIntent(context, intent, index);
        }
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long elapsedRealtime = SystemClock.elapsedRealtime() + delayTime;
            if (intent.getAction().equals(NOTIFICATION_ACTION)) {
                // Notification alarms fire at the exact time even in Doze. The others may fire
                // anywhere in a 30-second window after the target, which lets the system batch
                // them.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime, pendingIntent);
            } else {
                alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime, 30000, pendingIntent);
            }
            Log.i(TAG, "Set alarm in " + delayTime + " millis for requestCode " + index);
        }
    }
}
