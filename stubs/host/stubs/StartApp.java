/*
 * The start command (README): Robolectric, as the phone, launches the app's launcher activity and
 * plays the participant - chooses the paired breathalyzer, lets the breath test run and
 * acknowledges the result - printing the screen's text whenever it changes. The monitoring server
 * and the breathalyzer are the stand-ins in this folder. Run with: mvn -q test -Dtest=StartApp
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private String shown = "";

    @Test
    public void run() throws Exception {
        Breathalyzer breathalyzer = Breathalyzer.standard(10000, 4000);
        MonitoringServer server = AppHost.startWith(breathalyzer);
        Application app = AppHost.preparePhone();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        show(main.get());

        // No breathalyzer chosen yet: the app asks for one.
        Intent choose = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause().stop();
        ActivityController<? extends Activity> picker = Robolectric.buildActivity(
                Class.forName(choose.getComponent().getClassName()).asSubclass(Activity.class), choose).setup();
        idle();
        show(picker.get());
        ListView devices = findList(picker.get().getWindow().getDecorView());
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        shadowOf(main.get()).receiveResult(choose, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();

        // Activation needs the breathalyzer's AUTH answer: the network here is slower than Bluetooth.
        server.hold();
        main.restart().start().resume();
        waitFor(main.get(), breathalyzer::connected, 20000);
        server.release();

        Intent[] result = new Intent[1];
        waitFor(main.get(), () -> (result[0] = shadowOf(main.get()).getNextStartedActivity()) != null
                && result[0].getComponent().getClassName().matches(".*(Finished|Invalid)Activity"), 120000);
        main.pause().stop();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(result[0].getComponent().getClassName()).asSubclass(Activity.class), result[0]).setup();
        waitFor(screen.get(), () -> !server.results().isEmpty() || screen.get().getClass().getSimpleName().startsWith("Invalid"), 30000);
        waitFor(screen.get(), () -> false, 1000);
        System.out.println("Results the server holds: " + server.results().size());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the phone until the condition holds (or the time is up), printing the screen as it changes. */
    private void waitFor(Activity activity, BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            show(activity);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private void show(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        String screen = "[" + activity.getClass().getSimpleName() + "]" + text;
        if (!screen.equals(shown)) {
            shown = screen;
            System.out.println(screen);
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
