/*
 * Robolectric end-to-end tests of a breath test. Stub breathalyzer and monitoring-server objects
 * drive MainActivity through connecting, blowing and the result. Each test checks which result
 * screen opens, its error code, and what the server received. startActivated starts from an
 * already activated phone paired with a chosen address, while startWith runs the first activation
 * with the server held back until the Bluetooth link is up. resultScreen is the shared wait for
 * FinishedActivity or InvalidActivity.
 */
package com.dalvevik.trac.android.tracmobilemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.dalvevik.trac.android.tracmobilemonitor.activities.FinishedActivity;
import com.dalvevik.trac.android.tracmobilemonitor.activities.InvalidActivity;
import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Map;

import app.environment.AppSettings;
import stubs.AppHost;
import stubs.Breathalyzer;
import stubs.FrontCamera;
import stubs.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class BreathTestTest {
    /**
     * Set by the start helpers so resultScreen and the assertions use the same stubs; each test
     * sets these before waiting on a result.
     */
    private Breathalyzer breathalyzer;
    private MonitoringServer server;

    @Before
    public void setUp() throws Exception {
        // Sends Log output from the app to the test console.
        ShadowLog.stream = System.out;
        // Each test starts from a reset app state so nothing carries over between tests.
        TestPhone.resetApp();
    }

    /** A phone activated at enrolment, paired with the device at pairedAddress. */
    private ActivityController<MainActivity> startActivated(Breathalyzer device, String pairedAddress) throws Exception {
        breathalyzer = device;
        server = AppHost.startWith(device);
        TestPhone.activated(server, device.name, pairedAddress, "1234");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private ActivityController<MainActivity> startWith(Breathalyzer device) throws Exception {
        breathalyzer = device;
        server = AppHost.startWith(device);
        // Pairs the phone with the stub's real address without activating it, so MainActivity must
        // activate.
        AppSettings.getInstance().storePairedDevice(AppHost.preparePhone(), device.name, device.address);
        // The first activation needs the breathalyzer's AUTH answer, so the network is slower than
        // the Bluetooth connection here.
        server.hold();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 10 s for the stub to see the connection.
        TestPhone.waitFor("the breathalyzer connection", device::connected, 10000);
        // The short sleep and main-looper idle let messages already posted by the Bluetooth
        // threads run before the server answers.
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Released only now, so activation sees the breathalyzer's answer first.
        server.release();
        return controller;
    }

    private Intent resultScreen(ActivityController<MainActivity> controller, long timeoutMillis) throws InterruptedException {
        return resultScreen(controller, timeoutMillis, null);
    }

    /**
     * Waits for the result screen MainActivity opens and returns its intent; MainActivity is paused
     * and stopped then, as Android does when another activity covers it. A phone brings the new
     * screen up well after the command written in the background, so a given command is awaited first.
     */
    private Intent resultScreen(ActivityController<MainActivity> controller, long timeoutMillis, String sentCommand) throws InterruptedException {
        ShadowActivity shadow = shadowOf(controller.get());
        Intent[] started = new Intent[1];
        // Drains every started activity and keeps the last result screen found; other started
        // intents are skipped.
        TestPhone.waitFor("a result screen", () -> {
            Intent next;
            while ((next = shadow.getNextStartedActivity()) != null) {
                String name = String.valueOf(next.getComponent());
                // A component's string form ends in "ClassName}", hence the closing brace in the
                // match.
                if (name.endsWith("FinishedActivity}") || name.endsWith("InvalidActivity}")) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        }, timeoutMillis);
        if (sentCommand != null) {
            // For example "SHUTDOWN" in the finished-screen test, so the activity is not stopped
            // before that background write.
            TestPhone.waitFor("the " + sentCommand, () -> breathalyzer.commands().contains(sentCommand), 10000);
        }
        // Pause then stop, in that order, as Android does when the result screen covers
        // MainActivity.
        controller.pause().stop();
        return started[0];
    }

    @Test
    public void trac21TestEndsOnFinishedScreenWithResultUploaded() throws Exception {
        // Runs the first-activation path and waits up to 60 s for the result screen, then for the
        // SHUTDOWN command.
        Intent result = resultScreen(startWith(Breathalyzer.standard(1500, 3000)), 60000, "SHUTDOWN");
        assertEquals(FinishedActivity.class.getName(), result.getComponent().getClassName());
        TestPhone.waitFor("the upload", () -> !server.results().isEmpty(), 30000);
        Map<String, String> uploaded = server.results().get(0);
        assertEquals("true", uploaded.get("digestValid"));
        assertEquals("1234", uploaded.get("deviceName"));
        // The face was tracked through the test, with open eyes.
        assertTrue(uploaded.get("blinks"), uploaded.get("blinks").matches("Face@.* Blinks: 0/0/0/0"));

        ActivityController<FinishedActivity> screen = Robolectric.buildActivity(FinishedActivity.class, result).setup();
        TextView nextTest = screen.get().findViewById(R.id.tvNextTest);
        String shown = screen.get().getString(R.string.finished_next_test);
        // The next test time is filled in asynchronously, so it is awaited for up to 30 s.
        TestPhone.waitFor("the next test time", () -> nextTest.getText().toString().contains(shown), 30000);
        // Leaving the screen for a moment keeps the result past the 90 s fallback.
        screen.pause().resume();
        // Advances the main looper's clock 91 s, just past the 90 s fallback, after which the text
        // must still show the next test.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(nextTest.getText().toString().contains(shown));
    }

    /**
     * Checks the error code in the intent and in the rendered text, which ends with a space and
     * the code, such as " 2030". It also checks that nothing was uploaded by then.
     */
    private void assertInvalid(ActivityController<MainActivity> controller, int errorCode, long timeoutMillis) throws Exception {
        Intent result = resultScreen(controller, timeoutMillis);
        assertEquals(InvalidActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(errorCode, result.getIntExtra("EXTRA_ERROR_CODE", 0));
        InvalidActivity invalid = Robolectric.buildActivity(InvalidActivity.class, result).setup().get();
        assertTrue(((TextView) invalid.findViewById(R.id.tvErrorCode)).getText().toString().endsWith(" " + errorCode));
        assertTrue(server.results().isEmpty());
    }

    @Test
    public void eyesClosedWhileBlowingAreSeenAsABlink() throws Exception {
        Breathalyzer device = Breathalyzer.standard(1000, 3000);
        ActivityController<MainActivity> controller = startActivated(device, device.address);
        TextView banner = controller.get().findViewById(2);
        // Waits until the banner shows the blow string, then closes the eyes for 250 ms of the
        // test.
        TestPhone.waitFor("blowing", () -> controller.get().getString(R.string.blow).equals(banner.getText().toString()), 30000);
        FrontCamera.setEyesOpen(false);
        TestPhone.runFor(250);
        FrontCamera.setEyesOpen(true);
        resultScreen(controller, 60000);
        TestPhone.waitFor("the upload", () -> !server.results().isEmpty(), 30000);
        // Within the last 5 s before the result: counted as after the result.
        String blinks = server.results().get(0).get("blinks");
        assertTrue(blinks, blinks.endsWith(" Blinks: 0/0/0/1"));
    }

    @Test
    public void trac10TestIsCheckedByTheMacAddressAndUploaded() throws Exception {
        Breathalyzer device = new Breathalyzer("TRAC_1234", "00:11:22:33:44:55", "breath-key-1234", "1234", true, 1000, 3000);
        assertEquals(FinishedActivity.class.getName(), resultScreen(startActivated(device, device.address), 60000).getComponent().getClassName());
        TestPhone.waitFor("the upload", () -> !server.results().isEmpty(), 30000);
        // The upload carries the result as plain deviceData and no encryptedData.
        assertEquals("0.012", server.results().get(0).get("deviceData"));
        assertEquals(null, server.results().get(0).get("encryptedData"));
    }

    @Test
    public void trac10ResultFromAnotherAddressIsInvalid() throws Exception {
        Breathalyzer device = new Breathalyzer("TRAC_1234", "00:11:22:33:44:55", "breath-key-1234", "1234", true, 1000, 3000);
        // The phone is paired with an address that differs from the device's only in its last
        // byte; the result is rejected with 1020.
        assertInvalid(startActivated(device, "00:11:22:33:44:66"), 1020, 60000);
    }

    @Test
    public void resultWithAnotherDeviceKeyIsInvalid() throws Exception {
        // The fourth argument differs from the "1234" the phone is activated with; the result is
        // rejected with 2020.
        Breathalyzer device = new Breathalyzer("TRAC_1234", "00:11:22:33:44:55", "breath-key-1234", "9999", false, 1000, 3000);
        assertInvalid(startActivated(device, device.address), 2020, 60000);
    }

    @Test
    public void resultWithAnotherSessionCodeIsInvalid() throws Exception {
        Breathalyzer device = Breathalyzer.standard(1000, 3000);
        // The stub answers with session code "B"; the result is rejected with 2030.
        device.answerWithCode("B");
        assertInvalid(startActivated(device, device.address), 2030, 60000);
    }

    @Test
    public void testWithoutCameraHasNoPhotoAndIsInvalid() throws Exception {
        Breathalyzer device = Breathalyzer.standard(1000, 3000);
        server = AppHost.startWith(device);
        breathalyzer = device;
        TestPhone.activated(server, device.name, device.address, "1234");
        // Camera permission is denied before MainActivity is built, so no photo is taken and the
        // result is rejected with 3000.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertInvalid(Robolectric.buildActivity(MainActivity.class).setup(), 3000, 60000);
    }

    @Test
    public void completeWithoutResultTimesOutAsInvalid() throws Exception {
        Breathalyzer device = Breathalyzer.standard(1000, 2000);
        // The stub completes without ever sending a result; the app must give up with 4000 within
        // 60 s.
        device.withholdResult();
        assertInvalid(startActivated(device, device.address), 4000, 60000);
    }

    @Test
    public void lostLinkIsReconnectedAndPollingGoesOn() throws Exception {
        Breathalyzer device = Breathalyzer.standard(60000, 3000);
        ActivityController<MainActivity> controller = startActivated(device, device.address);
        TestPhone.waitFor("warm-up", () -> device.commands().contains("TEST "), 20000);
        device.dropLink();
        // Marks the end of the command log so only commands sent after the drop count.
        int before = device.commands().length();
        // Requires both a new connection and a STATUS poll sent on it.
        TestPhone.waitFor("polling on the new link", () -> device.connected() && device.commands().substring(before).contains("STATUS"), 20000);
        TextView banner = controller.get().findViewById(2);
        // After reconnecting, the banner is back to the connected instructions.
        assertEquals(controller.get().getString(R.string.connectedInstructions), banner.getText().toString());
    }
}
