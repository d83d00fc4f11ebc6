package com.dalvevik.trac.android.tracmobilemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dalvevik.trac.android.tracmobilemonitor.activities.FinishedActivity;
import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import app.environment.AppSettings;
import stubs.AppHost;
import stubs.Breathalyzer;
import stubs.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class BreathTestTest {
    private Breathalyzer breathalyzer;
    private MonitoringServer server;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        TestPhone.resetApp();
    }

    private ActivityController<MainActivity> startWith(Breathalyzer device) throws Exception {
        breathalyzer = device;
        server = AppHost.startWith(device);
        AppSettings.getInstance().storePairedDevice(AppHost.preparePhone(), device.name, device.address);
        // The first activation needs the breathalyzer's AUTH answer, so the network is slower than
        // the Bluetooth connection here.
        server.hold();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestPhone.waitFor("the breathalyzer connection", device::connected, 10000);
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        server.release();
        return controller;
    }

    /**
     * Waits for the result screen MainActivity opens and returns its intent; MainActivity is paused
     * and stopped then, as Android does when another activity covers it.
     */
    private Intent resultScreen(ActivityController<MainActivity> controller, long timeoutMillis) throws InterruptedException {
        ShadowActivity shadow = shadowOf(controller.get());
        Intent[] started = new Intent[1];
        TestPhone.waitFor("a result screen", () -> {
            Intent next;
            while ((next = shadow.getNextStartedActivity()) != null) {
                String name = next.getComponent().getClassName();
                if (name.endsWith("FinishedActivity") || name.endsWith("InvalidActivity")) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        }, timeoutMillis);
        controller.pause().stop();
        return started[0];
    }

    @Test
    public void trac21TestEndsOnFinishedScreenWithResultUploaded() throws Exception {
        Intent result = resultScreen(startWith(Breathalyzer.standard(1500, 3000)), 60000);
        assertEquals(FinishedActivity.class.getName(), result.getComponent().getClassName());
        TestPhone.waitFor("the upload", () -> !server.results().isEmpty(), 30000);
        Map<String, String> uploaded = server.results().get(0);
        assertEquals("true", uploaded.get("digestValid"));
        assertEquals("1234", uploaded.get("deviceName"));
        assertTrue(breathalyzer.commands().contains("SHUTDOWN"));

        FinishedActivity finished = Robolectric.buildActivity(FinishedActivity.class, result).setup().get();
        TestPhone.waitFor("the next test time", () -> finished.findViewById(R.id.tvNextTest) != null
                && ((TextView) finished.findViewById(R.id.tvNextTest)).getText().toString().contains(finished.getString(R.string.finished_next_test)), 30000);
    }
}
