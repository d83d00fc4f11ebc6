package com.dalvevik.trac.android.tracmobilemonitor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestResult;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import app.environment.BackgroundService;
import app.environment.ProfileManager;

import app.environment.AppSettings;
import stubs.AppHost;
import stubs.MonitoringServer;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the app keeps its state in singletons, which outlive one test in Robolectric's
 * shared class loader, so each test starts them afresh; and a wait that runs the main looper
 * while the app's threads and the stand-ins work.
 */
final class TestPhone {

    private TestPhone() {
    }

    /**
     * Call this before a test builds anything. Each field set here would otherwise keep the
     * previous test's object or flag, because the classes stay loaded between tests. The
     * ProfileManager map is emptied in place, so the class keeps the same map object.
     */
    static void resetApp() throws Exception {
        ReflectionHelpers.setStaticField(app.environment.AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(app.environment.EnvironmentService.class, "instance", null);
        ReflectionHelpers.setStaticField(app.environment.EnvironmentService.class, "activity", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(app.environment.ProfileManager.class, "instances")).clear();
        ReflectionHelpers.setStaticField(app.environment.AuditLog.class, "instance", null);
        ReflectionHelpers.setStaticField(app.environment.WatchDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(app.environment.AlarmScheduler.class, "lastStartDate", null);
        // BackgroundService is not cleared like the others. Only the profileManager field of the
        // object getInstance returns is dropped.
        ReflectionHelpers.setField(app.environment.BackgroundService.getInstance(), "profileManager", null);
        ReflectionHelpers.setStaticField(com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity.class, "activityResumed", false);
        ReflectionHelpers.setStaticField(com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity.class, "debugLog", "");
        ReflectionHelpers.setStaticField(app.tracking.LocationTrackingReceiver.class, "foregroundTracking", false);
        ReflectionHelpers.setStaticField(app.tracking.LocationTrackingReceiver.class, "backgroundTracking", false);
        ReflectionHelpers.setStaticField(app.tracking.PermissionsReceiver.class, "instance", null);
        ReflectionHelpers.setStaticField(com.dalvevik.trac.android.tracmobilemonitor.activities.WatchService.class, "isRunning", false);
        ReflectionHelpers.setStaticField(com.dalvevik.trac.android.tracmobilemonitor.activities.WatchService.class, "statusMessage", null);
        ReflectionHelpers.setStaticField(com.dalvevik.trac.android.tracmobilemonitor.activities.WatchService.class, "batteryPercentage", null);
        // JsonModelParser is reached by name through its static INSTANCE. Only that object's
        // pendingRefresh flag is reset, not the INSTANCE itself.
        Class<?> parser = Class.forName("app.environment.JsonModelParser");
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(parser, "INSTANCE"), "pendingRefresh", false);
    }

    /**
     * A phone activated at enrolment: the device chosen and the environment, with a token the
     * server issued, stored as the app stores them.
     */
    static void activated(MonitoringServer server, String deviceName, String address, String serial) {
        Application app = AppHost.preparePhone();
        AppSettings.getInstance().storePairedDevice(app, deviceName, address);
        // commit() writes synchronously, so all four values can be read as soon as this returns.
        // The token is issued by the server passed in, so that server must already be running.
        app.getSharedPreferences("Environment", Context.MODE_PRIVATE).edit()
                .putString("device_name", serial)
                .putString("data_uri", "https://mobile.monitoring.example")
                .putString("use_base64", "false")
                .putString("token", server.issueToken(serial))
                .commit();
    }

    /** The profile as the background check loads it. */
    static Profile loadProfile() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // checkProfile does not return the profile. The profile is polled from ProfileManager for
        // up to 20 seconds, and the calling test fails with "Timed out waiting for the profile" if
        // none appears.
        BackgroundService.getInstance().checkProfile(app);
        waitFor("the profile", () -> ProfileManager.getInstance(app).getProfile() != null, 20000);
        return ProfileManager.getInstance(app).getProfile();
    }

    /** A breath test completed TRAC 1.0 style, with its photo saved. */
    static TestResult completedTest(Profile profile) throws Exception {
        // Resolves a result for code 1234, the same value the tests enrol as the serial.
        TestResult result = profile.resolveTestResult("1234");
        Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        // try-with-resources closes the file before completeWithPhoto is handed it. PNG is
        // lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The calling test fails here if completion returns false, so callers only ever get a
        // completed result.
        assertTrue(result.completeWithPhoto(0.012f, "12345", null, null, 0.8f, new Date(), photo, file));
        return result;
    }

    /** Lets the app and the stand-ins run for a while, the main looper included. */
    static void runFor(long millis) throws InterruptedException {
        // The deadline is fixed once, before the wait starts.
        long end = System.currentTimeMillis() + millis;
        // The extra second keeps waitFor's own timeout from firing first. For runFor(500), the
        // condition turns true at about 500 ms, while waitFor only gives up after 1500 ms.
        waitFor("the time to pass", () -> System.currentTimeMillis() >= end, millis + 1000);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idles first, so messages posted to the main looper by other threads run before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so a condition that holds on the last
            // round still passes, and a timeout of 0 still gets one check.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and fails the calling test
                // with the description given.
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
