/*
 * Robolectric tests of MainActivity's launch screen and its memory trimming, plus plain arithmetic
 * checks of the Interpolators helpers. setUp resets the app, starts the host and prepares the
 * phone, then keeps the Application for launch(). launch() resolves the package's launcher intent,
 * checks that it targets MainActivity, and builds the activity from that intent.
 */
package com.dalvevik.trac.android.tracmobilemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.widget.TextView;

import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;
import com.dalvevik.trac.android.tracmobilemonitor.model.BiometricVerificationResult;
import com.dalvevik.trac.android.tracmobilemonitor.model.CapturedPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import app.animation.Interpolators;
import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestPhone.resetApp();
        AppHost.startWith(null);
        app = AppHost.preparePhone();
    }

    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherStartsMainActivityWithGreetingAndBanner() {
        MainActivity activity = launch();
        // The greeting and instructions views are found by the plain ids 1 and 2, so those are the
        // ids the activity gives them.
        assertEquals(activity.getString(R.string.greeting), ((TextView) activity.findViewById(1)).getText().toString());
        assertEquals(activity.getString(R.string.instructions), ((TextView) activity.findViewById(2)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void memoryTrimmingDropsBufferedPhotos() {
        MainActivity activity = launch();
        // Eight photos stamped one millisecond apart, about four seconds in the past, each marked
        // as not blinking.
        for (int i = 0; i < 8; i++) {
            activity.onPhotoCaptured(new CapturedPhoto(new byte[200], new Date(System.currentTimeMillis() - 4000 + i), CapturedPhoto.BlinkState.NOT_BLINKING, 1));
        }
        // The buffer is read through reflection by its private field name "photoBuffer", so
        // renaming that field breaks this test.
        BiometricVerificationResult photos = ReflectionHelpers.getField(activity, "photoBuffer");
        // Trim levels run in this order: critical leaves 5 of the 8 photos, background then leaves
        // 4, and UI_HIDDEN leaves the count at 4.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(5, photos.getPhotoQueue().size());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals(4, photos.getPhotoQueue().size());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(4, photos.getPhotoQueue().size());
    }

    @Test
    public void interpolatorsInterpolate() {
        // lerp does not clamp: t 0.25 gives 10 + 0.25 × 10 = 12.5, and t 1.5 extrapolates to 25.
        // lerpRange maps 10..20 onto 100..200 and holds the ends, so 5 gives 100, 15 gives 150 and
        // 25 gives 200.
        assertEquals(12.5f, Interpolators.lerp(10, 20, 0.25f), 0.0001f);
        assertEquals(25f, Interpolators.lerp(10, 20, 1.5f), 0.0001f);
        assertEquals(100f, Interpolators.lerpRange(100, 200, 10, 20, 5), 0.0001f);
        assertEquals(150f, Interpolators.lerpRange(100, 200, 10, 20, 15), 0.0001f);
        assertEquals(200f, Interpolators.lerpRange(100, 200, 10, 20, 25), 0.0001f);
        // 0 + 0.5 × 3 is 1.5, and the expected 2 shows that lerpInt does not truncate.
        assertEquals(2, Interpolators.lerpInt(0, 3, 0.5f));
        assertEquals(1f, Interpolators.bounceInterpolator.getInterpolation(1f), 0.0001f);
    }
}
