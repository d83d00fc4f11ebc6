/*
 * Robolectric tests of scheduled-test handling: change notices and their acknowledgement,
 * push-triggered profile reloads, tracking flags, and the alarms AlarmScheduler sets through
 * AlarmManager. Each test starts from a phone activated for breathalyzer serial "1234" against the
 * MonitoringServer stub. It then drives MainActivity, AlarmReceiver and the push service, or calls
 * scheduleNextAlarm directly. Alarms are found by the action saved in their PendingIntent and
 * measured in whole minutes from SystemClock.elapsedRealtime(). Asynchronous work is awaited with
 * TestPhone.waitFor and its timeout.
 */
package com.dalvevik.trac.android.tracmobilemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import com.dalvevik.trac.android.tracmobilemonitor.activities.AlarmReceiver;
import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;
import com.dalvevik.trac.android.tracmobilemonitor.activities.NotificationActivity;
import com.dalvevik.trac.android.tracmobilemonitor.model.AssignedDevice;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestResult;
import com.dalvevik.trac.android.tracmobilemonitor.services.MyFirebaseReceiver;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.Date;

import app.environment.AlarmScheduler;
import app.environment.ProfileManager;
import app.tracking.LocationTrackingReceiver;
import stubs.AppHost;
import stubs.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private MonitoringServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestPhone.resetApp();
        server = AppHost.startWith(null);
        app = AppHost.preparePhone();
        TestPhone.activated(server, "TRAC_1234", "00:11:22:33:44:55", "1234");
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the given action, or null when none
     * has it. The reminder test polls for that null to change.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The trigger time is compared with elapsedRealtime, so the measurement assumes the alarm uses
     * that clock. The difference is rounded to whole minutes; for example, 599,400 ms ahead rounds
     * to 10.
     */
    private static long minutesFromNow(ShadowAlarmManager.ScheduledAlarm alarm) {
        return Math.round((alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) / 60000.0);
    }

    @Test
    public void noticeIsShownAndItsAcknowledgementUploaded() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] notice = new Intent[1];
        // getNextStartedActivity removes each intent it returns. Intents with no component, or for
        // other screens, are used up and skipped until NotificationActivity appears.
        TestPhone.waitFor("the notice", () -> (notice[0] = shadowOf(main.get()).getNextStartedActivity()) != null
                && notice[0].getComponent() != null && notice[0].getComponent().getClassName().equals(NotificationActivity.class.getName()), 20000);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, notice[0]).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tvNotification)).getText().toString().startsWith("Your test schedule has changed."));
        // Acknowledging on the screen and then handing its result back to MainActivity must leave
        // the profile with no unacknowledged tests.
        screen.doAcknowledged(null);
        shadowOf(main.get()).receiveResult(notice[0], Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Profile profile = ProfileManager.getInstance(app).getProfile();
        assertTrue(profile.getUnacknowledgedTests().isEmpty());

        // The next background check sends it.
        TestPhone.loadProfile();
        // The server's acknowledged ids must become exactly the single id 901, and afterwards the
        // profile's scheduled tests must empty.
        TestPhone.waitFor("the acknowledgement", () -> server.acknowledged().equals(Collections.singletonList(901L)), 20000);
        TestPhone.waitFor("the notice removed", () -> profile.getScheduledTests().isEmpty(), 10000);
    }

    @Test
    public void pushTokenIsSentWithUploadsAndAPushReloadsTheProfileOnResume() throws Exception {
        // The service is created directly, so onNewToken runs before any activity exists. That
        // token must later appear as "deviceToken" in the first uploaded result.
        MyFirebaseReceiver push = Robolectric.buildService(MyFirebaseReceiver.class).create().get();
        push.onNewToken("push-token-1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestPhone.waitFor("the profile", () -> ProfileManager.getInstance(app).getProfile() != null, 20000);
        TestPhone.completedTest(ProfileManager.getInstance(app).getProfile());
        ServerTest.upload();
        assertEquals("push-token-1", server.results().get(0).get("deviceToken"));

        // A plain pause and resume with no push pending must not download the profile again;
        // runFor gives background work two seconds to show that.
        int downloads = server.profileDownloads();
        main.pause();
        main.resume();
        TestPhone.runFor(2000);
        assertEquals(downloads, server.profileDownloads());
        // A minimal FCM payload: a message id and type "schedule". After it, the next resume must
        // download the profile exactly once more and turn off the "Alarms" preference named by
        // hasPushNotification. The read defaults to true, so a missing key also fails the wait.
        Bundle message = new Bundle();
        message.putString("google.message_id", "m-1");
        message.putString("type", "schedule");
        push.onMessageReceived(new RemoteMessage(message));
        main.pause();
        main.resume();
        TestPhone.waitFor("the profile reloaded", () -> server.profileDownloads() == downloads + 1, 20000);
        TestPhone.waitFor("the push flag cleared", () -> !app.getSharedPreferences("Alarms", Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.hasPushNotification), true), 10000);
    }

    @Test
    public void advanceWarningThenTestNowAlarmsAndTheirReminder() throws Exception {
        Profile profile = TestPhone.loadProfile();
        TestResult next = profile.getTestResultList().findReadyForSerial("1234");
        AlarmScheduler.scheduleNextAlarm(app, profile, "1234");
        // The minutes until the next ready test, minus 15. For a test 60 minutes away, the
        // notification alarm is expected at 45 minutes and the backup alarm 5 minutes later, at
        // 50.
        long warningIn = Math.round((next.getTestedAt().getTime() - System.currentTimeMillis()) / 60000.0) - 15;
        assertEquals(warningIn, minutesFromNow(alarm(AlarmScheduler.NOTIFICATION_ACTION)));
        assertEquals(warningIn + 5, minutesFromNow(alarm(AlarmScheduler.BACKUP_ACTION)));

        // A test due in 10 minutes is inside its warning time: the alarm is for the test itself.
        AssignedDevice breathalyzer = profile.findDeviceBySerial("1234");
        // Test id 77, of the same type and for the same device, due in 10 minutes. Once added, it
        // is the one the notification alarm targets, exactly 10 minutes out, with no earlier
        // warning.
        TestResult soon = new TestResult(77, next.getResultType(), null, new Date(System.currentTimeMillis() + 10 * 60000), breathalyzer.getDevice());
        profile.getTestResultList().addTestResult(soon);
        AlarmScheduler.scheduleNextAlarm(app, profile, "1234");
        ShadowAlarmManager.ScheduledAlarm testNow = alarm(AlarmScheduler.NOTIFICATION_ACTION);
        assertEquals(10, minutesFromNow(testNow));

        // Firing the PendingIntent runs the receiver, after which notification 0 must carry the
        // test-now title.
        testNow.operation.send();
        TestPhone.waitFor("the reminder", () -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0) != null, 5000);
        assertEquals(app.getString(R.string.alarmTitleTestNow),
                shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0)).getContentTitle().toString());
    }

    @Test
    public void overdueTestWithItsWindowOpenGetsTheTestNowAlarm() throws Exception {
        Profile profile = TestPhone.loadProfile();
        TestResult next = profile.getTestResultList().findReadyForSerial("1234");
        // A test that was due 5 minutes ago. The expected alarm is 5 minutes from now and carries
        // the test-now title in its "alarmTitle" extra.
        TestResult overdue = new TestResult(78, next.getResultType(), null, new Date(System.currentTimeMillis() - 5 * 60000),
                profile.findDeviceBySerial("1234").getDevice());
        profile.getTestResultList().addTestResult(overdue);
        AlarmScheduler.scheduleNextAlarm(app, profile, "1234");
        ShadowAlarmManager.ScheduledAlarm testNow = alarm(AlarmScheduler.NOTIFICATION_ACTION);
        assertEquals(5, minutesFromNow(testNow));
        assertEquals(app.getString(R.string.alarmTitleTestNow), shadowOf(testNow.operation).getSavedIntent().getStringExtra("alarmTitle"));
    }

    @Test
    public void reminderAfterTheProcessEndedSetsTheNextAlarm() throws Exception {
        TestPhone.loadProfile();
        // The notification alarm set by loadProfile is cancelled and the app reset. Only the
        // backup broadcast can then set a new notification alarm, as when the process has ended
        // before the reminder fires.
        app.getSystemService(AlarmManager.class).cancel(alarm(AlarmScheduler.NOTIFICATION_ACTION).operation);
        TestPhone.resetApp();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(AlarmScheduler.BACKUP_ACTION)
                .putExtra("alarmTitle", app.getString(R.string.alarmTitleAdvanceWarning)));
        TestPhone.waitFor("the next alarm", () -> alarm(AlarmScheduler.NOTIFICATION_ACTION) != null, 10000);
    }

    @Test
    public void withoutScheduledTestsTheNoScheduleAlarmsAreSet() throws Exception {
        Profile profile = TestPhone.loadProfile();
        // With every pending result removed, the no-schedule alarm must be 480 minutes (8 h) ahead
        // and its backup 720 minutes (12 h) ahead.
        for (Object pending : profile.getTestResultList().getPendingResults()) {
            profile.getTestResultList().remove((TestResult) pending);
        }
        AlarmScheduler.scheduleNextAlarm(app, profile, "1234");
        assertEquals(8 * 60, minutesFromNow(alarm(AlarmScheduler.NO_SCHEDULE_ACTION)));
        assertEquals(12 * 60, minutesFromNow(alarm(AlarmScheduler.NO_SCHEDULE_BACKUP_ACTION)));
    }

    @Test
    public void checkInAlarmSyncsInTheBackground() throws Exception {
        // The check-in broadcast, with no activity running, must lead to exactly one profile
        // download and a profile held by ProfileManager.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(AlarmScheduler.CHECK_IN_ACTION));
        TestPhone.waitFor("the profile fetched", () -> server.profileDownloads() == 1
                && ProfileManager.getInstance(app).getProfile() != null, 20000);
    }

    @Test
    public void trackingFlagsFollowStartAndStop() throws Exception {
        // A null profile leaves the foreground flag off, a loaded profile turns it on, and
        // stopping turns it off.
        LocationTrackingReceiver.startForegroundTracking(null);
        assertFalse(LocationTrackingReceiver.isForegroundTracking());
        LocationTrackingReceiver.startForegroundTracking(TestPhone.loadProfile());
        assertTrue(LocationTrackingReceiver.isForegroundTracking());
        LocationTrackingReceiver.stopForegroundTracking();
        assertFalse(LocationTrackingReceiver.isForegroundTracking());

        // Stopping background tracking while it is off stops no service. Setting the private
        // static "backgroundTracking" flag through reflection makes the next stop clear the flag
        // and stop app.tracking.TrackingService.
        LocationTrackingReceiver.stopBackgroundTracking(app);
        assertNull(shadowOf(app).getNextStoppedService());
        org.robolectric.util.ReflectionHelpers.setStaticField(LocationTrackingReceiver.class, "backgroundTracking", true);
        LocationTrackingReceiver.stopBackgroundTracking(app);
        assertFalse(LocationTrackingReceiver.isBackgroundTracking());
        assertEquals("app.tracking.TrackingService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
