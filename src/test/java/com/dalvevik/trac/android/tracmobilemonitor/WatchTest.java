package com.dalvevik.trac.android.tracmobilemonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvevik.trac.android.tracmobilemonitor.activities.WatchService;
import com.dalvevik.trac.android.tracmobilemonitor.activities.WatchStatusActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import app.environment.AppSettings;
import app.environment.BackgroundService;
import app.environment.ProfileManager;
import app.environment.WatchDataManager;
import app.tracking.LocationTrackingReceiver;
import app.tracking.PermissionsReceiver;
import stubs.AppHost;
import stubs.MonitoringServer;
import stubs.Watch;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private MonitoringServer server;
    private Application app;
    /**
     * Set only by startWatchService. requested reads from it, so a test may call requested only
     * after starting the service.
     */
    private Watch watch;

    @Before
    public void setUp() throws Exception {
        // Runs first, so objects and flags from an earlier test cannot leak into this one.
        TestPhone.resetApp();
        server = AppHost.startWith(null);
        app = AppHost.preparePhone();
        // Enrols the phone with device TRAC_1234 and serial 1234, using a token issued by this
        // server.
        TestPhone.activated(server, "TRAC_1234", "00:11:22:33:44:55", "1234");
    }

    /** Loads the profile, which has a watch, and runs the WatchService it starts. */
    private ServiceController<WatchService> startWatchService(Watch watch) throws Exception {
        // Keeps the watch that advertise returns, so later calls like requested and notifyRaw go
        // to the advertising instance.
        this.watch = watch.advertise();
        BackgroundService.getInstance().checkProfile(app);
        TestPhone.waitFor("the profile", () -> ProfileManager.getInstance(app).getProfile() != null, 20000);
        // The profile check is expected to have started WatchService. Robolectric only records
        // that start, so the test takes the recorded intent and checks its class.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WatchService.class.getName(), started.getComponent().getClassName());
        // Drives the service's lifecycle by hand with the recorded intent: create, then
        // startCommand with flags 0 and start id 1.
        ServiceController<WatchService> service = Robolectric.buildService(WatchService.class, started).create().startCommand(0, 1);
        // Waits until the watch has received 0x0B, the request the code labels as switching
        // notifications on. This request marks the service as ready.
        TestPhone.waitFor("notifications switched on", () -> requested(0x0B), 20000);
        return service;
    }

    private boolean requested(int command) {
        // Byte 4 of each request holds the command. Masking with 0xff makes it unsigned, so a byte
        // of 0x80 compares as 128 rather than -128.
        return watch.requests().stream().anyMatch(request -> (request[4] & 0xff) == command);
    }

    private List<JsonObject> uploaded(String type) {
        // Keeps only the uploads whose "type" field equals the given type, such as "Alcohol" or
        // "Heartbeat".
        return server.watchData().stream().map(element -> element.getAsJsonObject())
                .filter(data -> data.get("type").getAsString().equals(type)).collect(Collectors.toList());
    }

    @Test
    public void historyAndAlcoholFramesBecomeUploadedWatchData() throws Exception {
        Calendar recorded = Calendar.getInstance();
        // Dates the watch's stored record two hours back.
        recorded.add(Calendar.HOUR, -2);
        startWatchService(Watch.standard().recordedAt(recorded));
        // Waits for exactly one Alcohol upload. The values asserted next are those of the standard
        // watch, including device serial C5678.
        TestPhone.waitFor("the history record uploaded", () -> uploaded("Alcohol").size() == 1, 20000);
        JsonObject record = uploaded("Alcohol").get(0);
        assertEquals(0.021f, record.get("alcoholConcentration").getAsFloat(), 0.0001f);
        assertEquals(1013.2f, record.get("pressure").getAsFloat(), 0.01f);
        assertEquals(3830, record.get("batteryVoltage").getAsInt());
        assertEquals("C5678", record.getAsJsonObject("device").get("serialNumber").getAsString());

        // The watch is then asked for its firmware, clock and battery.
        TestPhone.waitFor("the firmware and clock requests", () -> requested(0x17) && requested(0x02), 20000);

        watch.measureAlcohol();
        // The same check as requested(0x80), written out inline.
        TestPhone.waitFor("the alcohol reply", () -> watch.requests().stream().anyMatch(r -> (r[4] & 0xff) == 0x80), 10000);
        // Later records wait for the next background sync.
        BackgroundService.getInstance().checkProfile(app);
        // The later reading is only uploaded once the second checkProfile runs, bringing the
        // Alcohol count to 2.
        TestPhone.waitFor("the alcohol reading uploaded", () -> uploaded("Alcohol").size() == 2, 20000);
    }

    @Test
    public void framesWithABadHeaderOrCrcAreDroppedAndSplitFramesJoined() throws Exception {
        startWatchService(Watch.standard());
        // A hand-built heartbeat frame. The bad variants below are copies of it, each changed in a
        // single byte.
        byte[] heartbeat = Watch.frame(0x7F, 0x0E, 0xF6, 0x07, 0x7B, 1, 0x09, 0, 0, 90);
        byte[] badHeader = heartbeat.clone();
        // Only byte 0 changes, so this copy differs from the good frame in its header alone.
        badHeader[0] = (byte) 0xFB;
        byte[] badCrc = heartbeat.clone();
        // Flips the low bit of byte 15, so the frame no longer matches its CRC.
        badCrc[15] ^= 1;

        watch.notifyRaw(badHeader);
        // Sends the good frame in two notifications, bytes 0–5 and then the rest. Exactly one
        // upload is expected, so the pieces must be joined and the bad-header frame must not
        // count.
        watch.notifyRaw(Arrays.copyOfRange(heartbeat, 0, 6));
        watch.notifyRaw(Arrays.copyOfRange(heartbeat, 6, heartbeat.length));
        TestPhone.waitFor("the joined heartbeat uploaded", () -> uploaded("Heartbeat").size() == 1, 20000);
        // A frame with a bad CRC is dropped, a sync-time reply is taken; the heartbeat after them is taken.
        watch.notifyRaw(badCrc);
        // A frame built with 0x19, which the code calls a sync-time reply. It must be taken
        // without disturbing the heartbeat that follows.
        watch.notifyRaw(Watch.frame(0x19, 1));
        watch.heartbeat(0x09);
        Thread.sleep(1000);
        // Pushes the upload directly after the one-second pause, instead of waiting for a
        // background sync.
        WatchDataManager.getInstance().uploadWatchData(app);
        TestPhone.waitFor("the heartbeat after the bad frame uploaded", () -> uploaded("Heartbeat").size() >= 2, 20000);
        // Gives any further upload time to arrive before the heartbeats are counted.
        Thread.sleep(500);
        List<JsonObject> heartbeats = uploaded("Heartbeat");
        // The bad-CRC copy carries the same voltage bytes, 0x0E and 0xF6, as the hand-built frame.
        // If that copy were accepted, this count would change.
        assertEquals(2, heartbeats.stream().filter(data -> data.get("batteryVoltage").getAsInt() == 0x0EF6).count());
        // The first heartbeat uploaded is the joined frame. Its alarm flags must both be set.
        assertTrue(heartbeats.get(0).get("alarmLowBattery").getAsBoolean());
        assertTrue(heartbeats.get(0).get("alarmStrap").getAsBoolean());
    }

    @Test
    public void olderFirmwareIsPolledForItsBatteryAndPollingEndsWithTheService() throws Exception {
        // A watch whose constructor values the test names older firmware.
        ServiceController<WatchService> service = startWatchService(new Watch("66:77:88:99:AA:BB", 4, 3, 0));
        // The watch must receive battery request 0x1A, and 0x0D must not be sent to it.
        TestPhone.waitFor("the battery request", () -> requested(0x1A), 20000);
        assertTrue(!requested(0x0D));
        service.destroy();
        // After destroy the service's commandTimer must be null, showing the polling stopped with
        // it.
        assertNull(ReflectionHelpers.getField(service.get(), "commandTimer"));
    }

    @Test
    public void failingGattCommandDoesNotStallTheQueue() throws Exception {
        // A GATT object with an empty callback. The test only needs something to pass to
        // writeValue; no WatchService is started.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB")
                .connectGatt(app, false, new BluetoothGattCallback() {
                });
        // Any write through setValue throws, standing in for a write that fails in the radio.
        BluetoothGattCharacteristic failing = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                throw new IllegalStateException("radio error");
            }
        };
        BluetoothGattCharacteristic next = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Queues two writes. The second must still go through after the first one throws.
        AppSettings.getInstance().writeValue(gatt, failing, new byte[]{1}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        AppSettings.getInstance().writeValue(gatt, next, new byte[]{2}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // Runs whatever the queue posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // next holds {2} only if the queue moved on past the failed write.
        assertArrayEquals(new byte[]{2}, next.getValue());
    }

    @Test
    public void statusScreenShowsConnectionAndBatteryPercentage() throws Exception {
        startWatchService(Watch.standard().battery(3830));
        WatchStatusActivity screen = Robolectric.buildActivity(WatchStatusActivity.class).setup().get();
        TextView battery = screen.findViewById(R.id.tvBatteryStatus);
        // Waits for the screen to show 50% for a reported battery of 3830.
        TestPhone.waitFor("the battery percentage", () -> battery.getText().toString().equals("50%"), 20000);
        TextView status = screen.findViewById(R.id.tvBluetoothStatus);
        // The status line must start with the connected text followed by the watch serial C5678.
        assertTrue(status.getText().toString().startsWith(app.getString(R.string.fn_connected) + " C5678"));
    }

    @Test
    public void bluetoothOffWarnsAndBluetoothOnClearsTheWarning() throws Exception {
        startWatchService(Watch.standard());
        WatchStatusActivity screen = Robolectric.buildActivity(WatchStatusActivity.class).setup().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Bluetooth switched off must show the error layout with the Bluetooth warning text and
        // post notification 7.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestPhone.waitFor("the warning", () -> screen.findViewById(R.id.lError).getVisibility() == View.VISIBLE, 5000);
        assertEquals(app.getString(R.string.bluetoothWarningMessage), ((TextView) screen.findViewById(R.id.tvErrorMessage)).getText().toString());
        assertNotNull(shadowOf(notifications).getNotification(7));

        // Switching Bluetooth back on must hide the layout and cancel notification 7.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestPhone.waitFor("the warning cleared", () -> screen.findViewById(R.id.lError).getVisibility() != View.VISIBLE, 5000);
        assertNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void phoneWithoutBluetoothRegistersWithoutABluetoothWarning() {
        // The phone reports no Bluetooth support at all.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The WatchService is built but never created; it is only handed to register.
        PermissionsReceiver.getInstance().register(Robolectric.buildService(WatchService.class).get());
        // No Bluetooth warning (notification 7) may be posted when the phone has no Bluetooth.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7));
    }

    @Test
    public void lostNetworkWarnsWhileTrackingInTheBackground() throws Exception {
        startWatchService(Watch.standard());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Takes the first network callback registered once the service started. Setting the active
        // network to null makes the phone look offline.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        callback.onLost(null);
        // With background tracking off, losing the network posts no warning (notification 6).
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(6));
        // Sets the same flag resetApp clears. With it on, the second loss must post notification 6
        // with the network warning text.
        ReflectionHelpers.setStaticField(LocationTrackingReceiver.class, "backgroundTracking", true);
        callback.onLost(null);
        assertEquals(app.getString(R.string.networkWarningMessage),
                shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(6)).getContentText().toString());
    }
}
