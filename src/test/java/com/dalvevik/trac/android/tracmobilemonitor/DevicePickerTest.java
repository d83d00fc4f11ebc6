/*
 * Robolectric tests that drive the two device-picking screens and MainActivity against shadowed
 * Bluetooth state. Each test first seeds the default adapter's bonded set, or feeds scan results
 * straight into the callback that the discovery screen registered with the LE scanner. The
 * assertions check which device names reach each screen's ListView adapter. They also check that a
 * click returns the picked name and address as extras in a RESULT_OK intent, which MainActivity
 * then keeps in AppSettings.
 */
package com.dalvevik.trac.android.tracmobilemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.dalvevik.trac.android.tracmobilemonitor.activities.DiscoverNewDevicesActivity;
import com.dalvevik.trac.android.tracmobilemonitor.activities.DisplayPairedDevicesActivity;
import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.environment.AppSettings;
import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {
    /**
     * Extra keys read from the pickers' result intents. They must match the keys the screens
     * write, or getStringExtra returns null and the assertions fail.
     */
    private static final String NAME = "com.dalvevik.trac.android.tracmobilemonitor.DEVICE_NAME";
    private static final String ADDRESS = "com.dalvevik.trac.android.tracmobilemonitor.DEVICE_ADDRESS";

    /**
     * Runs before every test, so the settings or app state left by one test do not carry into the
     * next.
     */
    @Before
    public void setUp() throws Exception {
        TestPhone.resetApp();
        AppHost.startWith(null);
    }

    /**
     * Builds a device through the shadowed default adapter and gives it a display name through its
     * shadow. BluetoothDevice equality goes by address, so calling this twice with one address
     * gives two equal devices, which the scan test relies on to send a duplicate.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void pairedBreathalyzersAreListedAndThePickIsSavedByMainActivity() throws Exception {
        // Three bonded devices, of which the count assertion below expects only two to reach the
        // list.
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device("00:11:22:33:44:55", "TRAC_1234"));
        bonded.add(device("00:11:22:33:44:56", "A1B2"));
        bonded.add(device("00:11:22:33:44:57", "Headphones"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);

        DisplayPairedDevicesActivity picker = Robolectric.buildActivity(DisplayPairedDevicesActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.lvPairedDevices);
        assertEquals(2, list.getAdapter().getCount());
        // A HashSet has no fixed order, so the position of "TRAC_1234" is looked up rather than
        // assumed. With exactly two items listed, it is item 1 whenever it is not item 0.
        int position = "TRAC_1234".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        list.performItemClick(null, position, 0);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("00:11:22:33:44:55", result.getStringExtra(ADDRESS));

        // MainActivity asked for the device with request code 4 and keeps the choice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's first start-for-result must target the paired-device picker. Handing the
        // picker's own result intent back to MainActivity acts out the user returning from that
        // screen.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DisplayPairedDevicesActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, result);
        // After the reset, loadPairedDevice reads the pair back through MainActivity's context,
        // and it must give the name and address from the picker's result.
        TestPhone.resetApp();
        AppSettings.getInstance().loadPairedDevice(main);
        assertEquals("TRAC_1234", AppSettings.getInstance().getDeviceName());
        assertEquals("00:11:22:33:44:55", AppSettings.getInstance().getAddress());
    }

    @Test
    public void bluetoothOffIsAskedOnAndAPartialGrantListsNothing() {
        // One bonded breathalyzer is present. With the adapter disabled and BLUETOOTH_SCAN denied
        // for the application, an empty list can only come from the Bluetooth and permission
        // state.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device("00:11:22:33:44:55", "TRAC_1234"))));
        shadowOf(adapter).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        DisplayPairedDevicesActivity picker = Robolectric.buildActivity(DisplayPairedDevicesActivity.class).setup().get();
        Set<String> asked = new HashSet<>();
        // Drains every activity the picker started for a result and keeps only their actions, so
        // neither the number nor the order of those requests matters.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(picker).getNextStartedActivityForResult()) != null; ) {
            asked.add(next.intent.getAction());
        }
        assertTrue(asked.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));

        // The user allows connecting but not scanning: the screen is not ready.
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        // Answers the picker's last permission request as a user would. Every requested permission
        // is granted except BLUETOOTH_SCAN, whatever count or order of permissions the picker
        // asked for.
        int[] answers = new int[request.requestedPermissions.length];
        for (int i = 0; i < answers.length; i++) {
            answers[i] = request.requestedPermissions[i].equals(Manifest.permission.BLUETOOTH_SCAN)
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers);
        // A null adapter means the list was never filled, even though a matching bonded device
        // exists.
        assertNull(((ListView) picker.findViewById(R.id.lvPairedDevices)).getAdapter());
    }

    @Test
    public void scanAddsOnlyBreathalyzerNamesAndReturnsThePick() {
        // setup() runs create, start and resume, so a scan is already registered. The test takes
        // the first callback the shadowed LE scanner holds.
        ActivityController<DiscoverNewDevicesActivity> controller = Robolectric.buildActivity(DiscoverNewDevicesActivity.class).setup();
        DiscoverNewDevicesActivity scan = controller.get();
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The search-again button must be disabled right after the scan starts.
        assertTrue(!scan.findViewById(R.id.bSearchAgain).isEnabled());
        // Three results: a matching name, a non-matching name, and the first device again. A list
        // count of 1 shows that both the name filter and the duplicate check work. Callback type 1
        // is CALLBACK_TYPE_ALL_MATCHES.
        callback.onScanResult(1, new ScanResult(device("00:11:22:33:44:58", "TRAC_C5678"), null, -50, 0));
        callback.onScanResult(1, new ScanResult(device("00:11:22:33:44:59", "Speaker"), null, -50, 0));
        callback.onScanResult(1, new ScanResult(device("00:11:22:33:44:58", "TRAC_C5678"), null, -50, 0));
        ListView list = scan.findViewById(R.id.lvDiscoveredDevices);
        assertEquals(1, list.getAdapter().getCount());

        // Restarting must empty the list. The scan callback is then fetched again from the scanner
        // instead of reusing the earlier one.
        scan.restartDiscovery(null);
        assertEquals(0, list.getAdapter().getCount());
        callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // "C777" has no "TRAC_" prefix, yet it is listed and returned as the pick at position 0.
        // So the name filter accepts more than that one prefix.
        callback.onScanResult(1, new ScanResult(device("00:11:22:33:44:60", "C777"), null, -50, 0));
        list.performItemClick(null, 0, 0);
        assertEquals("C777", shadowOf(scan).getResultIntent().getStringExtra(NAME));
        assertEquals("00:11:22:33:44:60", shadowOf(scan).getResultIntent().getStringExtra(ADDRESS));
    }
}
