/*
 * Keeps process-wide flags for whether foreground and background tracking are on, read elsewhere
 * to decide whether warnings apply. Each start or stop method changes its flag only on a real
 * transition and logs it. Stopping background tracking also stops TrackingService through the
 * supplied context.
 */
package app.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;

abstract public class LocationTrackingReceiver extends BroadcastReceiver {
    private final static String LOGTAG = "LocationReceiver";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean backgroundPending = false;
    private static boolean foregroundTracking = false;
    /**
     * PermissionsReceiver reads this flag to decide whether connectivity and airplane-mode changes
     * deserve a warning.
     */
    private static boolean backgroundTracking = false;

    public static boolean isBackgroundTracking() {
        return backgroundTracking;
    }

    public static boolean isForegroundTracking() {
        return foregroundTracking;
    }

    public static void startForegroundTracking(Profile profile) {
        // A null profile leaves foreground tracking off without logging.
        if (!isForegroundTracking() && profile != null) {
            foregroundTracking = true;
            Log.d(LOGTAG, "Started foreground tracking.");
        }
    }

    /**
     * Returns at once when already stopped, so repeated calls never issue extra stopService
     * requests.
     */
    public static void stopBackgroundTracking(Context context) {
        if (!isBackgroundTracking()) return;
        Intent trackingIntent = new Intent(context, TrackingService.class);
        context.stopService(trackingIntent);
        // The flag is cleared only after stopService has been asked.
        backgroundTracking = false;
        Log.d(LOGTAG, "Stopped continuous background tracking.");
    }

    public static void stopForegroundTracking() {
        if (!isForegroundTracking()) return;
        foregroundTracking = false;
        Log.d(LOGTAG, "Stopped foreground tracking.");
    }

}
