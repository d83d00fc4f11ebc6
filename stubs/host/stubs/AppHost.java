/*
 * The host's part (Robolectric stands in for the phone): what a participant's phone gives the
 * app before it starts - the permissions a user grants, free storage, Bluetooth switched on, the
 * front camera (FrontCamera, with the participant's face in view) - and the stand-ins it talks
 * to: the monitoring server and the paired breathalyzer.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

public final class AppHost {

    private AppHost() {
    }

    /**
     * Grants what a user grants, gives the data partition 1 GiB free, switches Bluetooth on, reports
     * the battery, describes the front camera.
     */
    public static Application preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        int blocks = (int) ((1L << 30) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        FrontCamera.setEyesOpen(true);
        return app;
    }

    /** The phone as the participant has it: prepared, the server reachable, the breathalyzer paired. */
    public static MonitoringServer startWith(Breathalyzer breathalyzer) throws Exception {
        preparePhone();
        MonitoringServer server = MonitoringServer.start();
        if (breathalyzer != null) {
            breathalyzer.pair();
        }
        return server;
    }
}
