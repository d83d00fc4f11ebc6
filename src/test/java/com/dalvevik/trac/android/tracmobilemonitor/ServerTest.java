/*
 * Robolectric tests of the app's exchanges with the MonitoringServer stub: profile download, token
 * refresh, activation refusal, parsing of partial JSON, offline use, result uploads with their
 * server answers, audit logging and crash reporting. Most tests activate the phone with a device
 * name, address and serial through TestPhone. They then start MainActivity or call ProfileManager
 * directly, with a Listener that records every callback in order. Assertions count what the server
 * received or inspect the listener's outcomes, after TestPhone.waitFor has seen the expected state
 * within its timeout.
 */
package com.dalvevik.trac.android.tracmobilemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.environment.AuditEventType;
import app.environment.AuditLog;
import app.environment.BackgroundService;
import app.environment.EnvironmentService;
import app.environment.ProfileManager;
import app.environment.RetrieveProfileThread;
import app.environment.TestUploadTask;
import crash.CrashReporter;
import stubs.AppHost;
import stubs.Breathalyzer;
import stubs.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private MonitoringServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestPhone.resetApp();
        server = AppHost.startWith(null);
        app = RuntimeEnvironment.getApplication();
    }

    private Profile loadProfile() throws InterruptedException {
        return TestPhone.loadProfile();
    }

    /**
     * One object serves as both upload listener and profile callback. It appends "finished", each
     * error and each loaded profile to one list in arrival order, so outcomes.get(0) is the first
     * answer. Both onError overloads, for Throwable and for Exception, record their argument the
     * same way.
     */
    static class Listener implements TestUploadTask.UploadListener, RetrieveProfileThread.ProfileCallback {
        final List<Object> outcomes = new ArrayList<>();

        @Override
        public Context getApplicationContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void onFinished(boolean refreshProfile) {
            outcomes.add("finished");
        }

        @Override
        public void onError(Throwable error) {
            outcomes.add(error);
        }

        @Override
        public void onError(Exception error) {
            outcomes.add(error);
        }

        @Override
        public void onProfileLoaded(Profile profile) {
            outcomes.add(profile);
        }
    }

    /**
     * Also used by ScheduleTest. It uploads the results queued for serial "1234" and waits up to
     * 30 s for any outcome. Callers check only the first outcome.
     */
    static Listener upload() throws Exception {
        Listener listener = new Listener();
        ProfileManager.getInstance(RuntimeEnvironment.getApplication()).uploadTestResult("1234", listener);
        TestPhone.waitFor("the upload", () -> !listener.outcomes.isEmpty(), 30000);
        return listener;
    }

    @Test
    public void storedEnvironmentAndTokenLoadTheProfileAndGreeting() throws Exception {
        TestPhone.activated(server, "TRAC_1234", "00:11:22:33:44:55", "1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView greeting = activity.findViewById(1);
        // The greeting must show the first name from the downloaded profile. Exactly one download
        // must have happened, and the profile must report a watch.
        TestPhone.waitFor("the greeting", () -> greeting.getText().toString().equals("Welcome Alex!"), 20000);
        assertEquals(1, server.profileDownloads());
        assertTrue(ProfileManager.getInstance(app).getProfile().hasWatch());
    }

    @Test
    public void watchIsActivatedByItsNameAndAStaleTokenIsRefreshed() throws Exception {
        // With tokens revoked before launch, the stored token is stale. Once the profile loads,
        // the environment's token must equal a freshly issued one for serial "C5678".
        TestPhone.activated(server, "TRAC_C5678", "66:77:88:99:AA:BB", "C5678");
        server.revokeTokens();
        // Only a watch is paired: the app shows the watch status and loads the watch's profile.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The package is stripped from the short class name, so the check holds wherever
        // WatchStatusActivity lives.
        assertEquals("WatchStatusActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        TestPhone.waitFor("the profile", () -> ProfileManager.getInstance(app).getProfile() != null, 30000);
        assertEquals(server.issueToken("C5678"), EnvironmentService.getInstance().getToken());
    }

    @Test
    public void staleBreathalyzerTokenIsRefreshedOnceTheLinkIsUp() throws Exception {
        Breathalyzer device = Breathalyzer.standard(60000, 3000).pair();
        device.switchOff();
        TestPhone.activated(server, device.name, device.address, "1234");
        server.revokeTokens();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The token is cleared while the breathalyzer cannot answer AUTH yet.
        TestPhone.waitFor("the stale token cleared", () -> "".equals(app.getSharedPreferences("Environment", Context.MODE_PRIVATE)
                .getString("token", null)), 10000);
        device.switchOn();
        TestPhone.waitFor("the profile", () -> ProfileManager.getInstance(app).getProfile() != null, 30000);
        assertEquals(server.issueToken("1234"), EnvironmentService.getInstance().getToken());
    }

    @Test
    public void unknownDeviceOrUnreachableServerLeavesNoEnvironment() throws Exception {
        Listener listener = new Listener();
        // Serial "9999" is unknown, so the first outcome must be an IllegalStateException and no
        // EnvironmentService instance may exist. The listener is reused, so the unreachable-server
        // answer lands at index 1, and the 40 s wait covers all its tries.
        ProfileManager.getInstance(app).retrieveProfile("9999", listener);
        TestPhone.waitFor("the answer", () -> !listener.outcomes.isEmpty(), 20000);
        assertTrue(listener.outcomes.get(0) instanceof IllegalStateException);
        assertNull(EnvironmentService.getInstance());

        // Five tries 5 s apart, then the fetch gives up.
        server.setReachable(false);
        ProfileManager.getInstance(app).retrieveProfile("1234", listener);
        TestPhone.waitFor("the answer", () -> listener.outcomes.size() == 2, 40000);
        assertTrue(listener.outcomes.get(1) instanceof IllegalStateException);
    }

    @Test
    public void refusedActivationOfAFourCharacterBreathalyzerEnds() throws Exception {
        TestPhone.activated(server, "1234", "00:11:22:33:44:55", "1234");
        // Removing the stored token makes the retrieval go through activation again. The assertion
        // message prints the outcome if it is not an IllegalStateException.
        app.getSharedPreferences("Environment", Context.MODE_PRIVATE).edit().remove("token").commit();
        Listener listener = new Listener();
        ProfileManager.getInstance(app).retrieveProfile("1234", listener);
        // The server refuses the TRAC 1.0 name bytes (403) five times; the device stays unactivated.
        TestPhone.waitFor("the answer", () -> !listener.outcomes.isEmpty(), 40000);
        assertTrue(String.valueOf(listener.outcomes.get(0)), listener.outcomes.get(0) instanceof IllegalStateException);
    }

    @Test
    public void nullAndMissingPartsOfServerAnswersAreReadAndMerged() throws Exception {
        // JsonModelParser is reached by reflection through its static getInstance. Its class name
        // and the method names parseTester and parseScheduledTest are therefore fixed by this
        // test.
        Object parser = ReflectionHelpers.callStaticMethod(Class.forName("app.environment.JsonModelParser"), "getInstance");
        // The tester JSON is left open. The stored copy is closed with "}", while the fresh copy
        // adds a testSummaryMap whose scheduledTests is null. After update(fresh, true),
        // resolveTestResult("1234") must still return a result.
        String tester = "{\"id\":4711,\"status\":\"ACTIVE\",\"firstName\":\"Alex\",\"assignedDevices\":[{\"id\":111,"
                + "\"device\":{\"id\":11,\"serialNumber\":\"1234\",\"deviceTypeName\":\"Breathalyzer\"},"
                + "\"testSchedule\":{\"id\":31,\"testDuration\":60,\"advanceWarning\":15},\"testThreshold\":\"0.020\"}]";
        // A profile without a test summary, updated with one whose scheduled tests are null.
        Profile stored = parse(parser, "parseTester", tester + "}");
        Profile fresh = parse(parser, "parseTester", tester + ",\"testSummaryMap\":{\"Breathalyzer\":{\"scheduledTests\":null}}}");
        stored.update(fresh, true);
        assertNotNull(stored.resolveTestResult("1234"));
        // A next test with a null device and test type is still read.
        TestResult next = parse(parser, "parseScheduledTest", "{\"id\":7,\"device\":null,\"testType\":null,\"scheduledAt\":\"2026-12-17T10:00+0000\"}");
        assertEquals(7, next.getTestId());
    }

    /**
     * Passes the JSON as a UTF-8 stream together with the application context, the two parameter
     * types these parser methods take. The unchecked cast to T fails at the caller if the parsed
     * type differs.
     */
    private <T> T parse(Object parser, String method, String json) {
        return ReflectionHelpers.callInstanceMethod(parser, method,
                ReflectionHelpers.ClassParameter.from(InputStream.class, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))),
                ReflectionHelpers.ClassParameter.from(Context.class, app));
    }

    @Test
    public void offlineTheStoredProfileIsUsed() throws Exception {
        TestPhone.activated(server, "TRAC_1234", "00:11:22:33:44:55", "1234");
        loadProfile();
        TestPhone.resetApp();
        // With no active network, the greeting must come from the stored profile. The download
        // count must stay at the 1 made by loadProfile before the reset.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestPhone.waitFor("the stored greeting", () -> ((TextView) activity.findViewById(1)).getText().toString().equals("Welcome Alex!"), 10000);
        assertEquals(1, server.profileDownloads());
    }

    @Test
    public void completedResultIsUploadedRemovedAndTheNextTestAdded() throws Exception {
        TestPhone.activated(server, "TRAC_1234", "00:11:22:33:44:55", "1234");
        Profile profile = loadProfile();
        // completedTest queues one result. The upload must finish with the server holding one
        // result whose "deviceData" is "0.012" and whose "imageFileSize" equals "imageBytes". The
        // queue must then be empty and a next ready test present.
        TestResult result = TestPhone.completedTest(profile);

        assertEquals("finished", upload().outcomes.get(0));
        assertEquals(1, server.results().size());
        assertEquals("0.012", server.results().get(0).get("deviceData"));
        assertEquals(server.results().get(0).get("imageFileSize"), server.results().get(0).get("imageBytes"));
        assertTrue(profile.getTestResultList().takeSubmittable().isEmpty());
        assertNotNull(profile.getTestResultList().findReadyForSerial("1234"));

        // The same result again is a duplicate (204): it leaves the queue, the server keeps one.
        profile.getTestResultList().addTestResult(result);
        assertEquals("finished", upload().outcomes.get(0));
        assertEquals(1, server.results().size());
        assertTrue(profile.getTestResultList().takeSubmittable().isEmpty());
    }

    @Test
    public void conflictIsRetriedUntilTheServerTakesTheResult() throws Exception {
        TestPhone.activated(server, "TRAC_1234", "00:11:22:33:44:55", "1234");
        TestPhone.completedTest(loadProfile());
        // The server is set to answer 409 twice, yet the upload reports "finished" and the server
        // ends with exactly one result.
        server.failUploads(409, 2);
        assertEquals("finished", upload().outcomes.get(0));
        assertEquals(1, server.results().size());
    }

    @Test
    public void serverErrorKeepsTheResultQueuedAndAStaleTokenInTheBackgroundIsAnError() throws Exception {
        TestPhone.activated(server, "TRAC_1234", "00:11:22:33:44:55", "1234");
        Profile profile = loadProfile();
        TestPhone.completedTest(profile);
        // After a single 500, the upload still reports "finished", but the server has no result
        // and the one result stays queued.
        server.failUploads(500, 1);
        assertEquals("finished", upload().outcomes.get(0));
        assertTrue(server.results().isEmpty());
        assertEquals(1, profile.getTestResultList().takeSubmittable().size());

        // A 401 while MainActivity is not in front is not refreshed: the upload reports it.
        server.revokeTokens();
        // This time the first outcome is an IllegalArgumentException, and the queued result is
        // still there.
        assertTrue(upload().outcomes.get(0) instanceof IllegalArgumentException);
        assertEquals(1, profile.getTestResultList().takeSubmittable().size());
    }

    /**
     * Matches an event by its description followed by " Offset:", the form the server's device log
     * holds for each audit event.
     */
    private boolean logged(String description) {
        return server.deviceLog().stream().anyMatch(event ->
                event.getAsJsonObject().get("eventDescription").getAsString().startsWith(description + " Offset:"));
    }

    @Test
    public void auditEventsAreSentAndKeptWhenSendingFails() throws Exception {
        TestPhone.activated(server, "TRAC_1234", "00:11:22:33:44:55", "1234");
        loadProfile();
        AuditLog.getInstance().logEvent(AuditEventType.APP_INFO, 9100, "1234", "first", app);
        TestPhone.waitFor("the event sent", () -> logged("first"), 10000);

        server.setReachable(false);
        AuditLog.getInstance().logEvent(AuditEventType.APP_INFO, 9100, "1234", "second", app);
        // One second without delivery stands for the unreachable case. Once the server is
        // reachable again, logging a third event must also send the kept second one.
        Thread.sleep(1000);
        assertTrue(!logged("second"));
        server.setReachable(true);
        AuditLog.getInstance().logEvent(AuditEventType.APP_INFO, 9100, "1234", "third", app);
        TestPhone.waitFor("the kept event sent with the new one", () -> logged("second") && logged("third"), 10000);
    }

    @Test
    public void crashIsReportedToTheServer() throws Exception {
        // The default handler is saved and restored in finally, and cleared before init, so the
        // handler read afterwards is the one CrashReporter set. The report count is asserted at
        // once, without waiting, so the handler must send the report before it returns.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashReporter.init(app, EnvironmentService.getBaseUrl() + "/rest/util/crashReport");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("camera failed"));
            assertEquals(1, server.crashReports().size());
            assertTrue(server.crashReports().get(0).contains("camera failed"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
