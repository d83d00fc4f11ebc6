package com.dalvevik.trac.android.tracmobilemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithGreetingAndBanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        TextView greeting = activity.findViewById(1);
        TextView banner = activity.findViewById(2);
        assertEquals(activity.getString(R.string.greeting), greeting.getText().toString());
        assertEquals(activity.getString(R.string.instructions), banner.getText().toString());
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }
}
