/*
 * The start command (README): Robolectric, as the phone, launches the app's launcher activity and
 * plays the participant - chooses the paired breathalyzer, acknowledges the scheduled-test notice,
 * lets the breath test run to the result screen - showing each screen the app starts over
 * MainActivity and printing the screen's text whenever it changes. The monitoring server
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private String shown = "";

    @Test
    public void run() throws Exception {
        Breathalyzer breathalyzer = Breathalyzer.standard(10000, 4000);
        MonitoringServer server = AppHost.startWith(breathalyzer);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> main = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (true) {
            // Each screen the app starts covers MainActivity, as Android shows it.
            Intent[] started = new Intent[1];
            waitFor(main.get(), () -> (started[0] = shadowOf(main.get()).getNextStartedActivity()) != null
                    && started[0].getComponent() != null, 120000);
            if (started[0] == null || started[0].getComponent() == null) {
                System.out.println("No screen came within two minutes.");
                return;
            }
            main.pause().stop();
            ActivityController<? extends Activity> screen = open(started[0]);
            String name = screen.get().getClass().getSimpleName();
            if (name.equals("FinishedActivity") || name.equals("InvalidActivity")) {
                waitFor(screen.get(), () -> !server.results().isEmpty() || name.equals("InvalidActivity"), 30000);
                waitFor(screen.get(), () -> false, 1000);
                System.out.println("Results the server holds: " + server.results().size());
                return;
            }
            // The participant chooses the first breathalyzer listed, or acknowledges the notice.
            ListView devices = find(screen.get().getWindow().getDecorView(), ListView.class);
            if (devices != null) {
                devices.performItemClick(devices.getChildAt(0), 0, 0);
            } else {
                find(screen.get().getWindow().getDecorView(), Button.class).performClick();
            }
            idle();
            show(screen.get());
            shadowOf(main.get()).receiveResult(started[0], shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
            screen.pause().stop().destroy();
            // Activation needs the breathalyzer's AUTH answer: the network here is slower than Bluetooth.
            server.hold();
            main.restart().resume();
            waitFor(main.get(), breathalyzer::connected, 20000);
            server.release();
        }
    }

    private ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idle();
        show(controller.get());
        return controller;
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

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
