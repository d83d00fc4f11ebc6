/*
 * Watches airplane-mode, location-mode and Bluetooth broadcasts plus the default network, and
 * turns each problem into a warning notification on one shared channel. A warning stores its text
 * in message and sends a local PERMISSIONS_UPDATED broadcast carrying that text. A recovery
 * cancels the matching notification, sends the broadcast without text and clears message. Most of
 * these events also call stopWatch on the WatchService passed to register. register must run
 * first, since it installs both the broadcast filter and the network callback.
 */
package app.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.R;
import com.dalvevik.trac.android.tracmobilemonitor.activities.WatchService;

import app.environment.BackgroundService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PermissionsReceiver extends BroadcastReceiver {

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static PermissionsReceiver instance;

    private WatchService watchService;
    /**
     * Latest warning text, or null after a recovery. Notifications 5, 6 and 7 can be shown
     * together, but this field keeps only the text of whichever event ran last.
     */
    private String message;

    public static PermissionsReceiver getInstance() {
        if (instance == null) {
            instance = new PermissionsReceiver();
        }
        return instance;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stores the service so that later broadcasts in onReceive can call stopWatch on it.
     */
    public void register(WatchService service) {
        this.watchService = service;
        // The receiver is registered on the application context, so the registration is not bound
        // to the service component's own context.
        final Context context = service.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Callback on the default network. Notification id 6 is the network warning that onLost
        // posts and onAvailable cancels.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NotificationManager notificationManager =
                        (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(6);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_UPDATED"));
                message = null;
                // Uses the service passed to register, captured by the callback, rather than the
                // watchService field.
                if (service != null) {
                    service.stopWatch();
                }
            }

            @Override
            public void onLost(Network network) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // onLost for one network can come while another network takes over. A null active
                // network means nothing replaced it, so only then is a warning raised.
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean connected = networkInfo != null;
                // With background tracking off, a lost network changes nothing: no notification,
                // message or broadcast.
                if (!connected && LocationTrackingReceiver.isBackgroundTracking()) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    message = context.getString(R.string.networkWarningMessage);
                    notificationManager.notify(6, BackgroundService.buildNotification(
                            context.getApplicationContext(),
                            "channel_trac_watch_foreground_service",
                            6,
                            context.getString(R.string.networkWarning),
                            message,
                            "alarm",
                            null
                    ));
                    Intent notificationIntent = new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_UPDATED");
                    notificationIntent.putExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_MESSAGE", message);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);
                }
            }
        };
        // The platform calls onAvailable right away when a default network already exists, so
        // registering can itself cancel id 6 and call stopWatch.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        context.getApplicationContext().registerReceiver(this, filter);
        // The state-change broadcast reports only later changes, so Bluetooth already off at
        // registration is checked here. A device with no adapter gets null and is skipped. Unlike
        // the other warnings, this one does not depend on background tracking.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            message = context.getString(R.string.bluetoothWarningMessage);
            Notification notification = BackgroundService.buildNotification(
                    context.getApplicationContext(),
                    "channel_trac_watch_foreground_service",
                    7,
                    context.getString(R.string.bluetoothWarning),
                    message,
                    "alarm",
                    null
            );
            NotificationManager notificationManager =
                    (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(7, notification);
            Intent notificationIntent = new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_UPDATED");
            notificationIntent.putExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_MESSAGE", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the three actions added to the filter in register are handled; anything else falls
        // to the logging default.
        switch (intent.getAction()) {
            // Location-mode changes arrive here but trigger nothing, not even stopWatch.
            case LocationManager.MODE_CHANGED_ACTION:
                break;
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                // A non-zero setting means airplane mode is on; a missing setting reads as 0,
                // which counts as off.
                boolean isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                String airplaneMessage = isAirplaneModeOn ? context.getString(R.string.airplaneModeMessage) : null;
                // With background tracking off, this returns before touching notification 5 or
                // calling stopWatch.
                if (!LocationTrackingReceiver.isBackgroundTracking()) {
                    return;
                }
                if (airplaneMessage == null) {
                    notificationManager.cancel(5);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_UPDATED"));
                    message = null;
                } else {
                    message = airplaneMessage;
                    notificationManager.notify(5,
                            BackgroundService.buildNotification(
                                    context.getApplicationContext(),
                                    "channel_trac_watch_foreground_service",
                                    5,
                                    context.getString(R.string.airplaneModeWarning),
                                    airplaneMessage,
                                    "alarm",
                                    null));
                    Intent notificationIntent = new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_UPDATED");
                    notificationIntent.putExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_MESSAGE", airplaneMessage);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);
                }
                // Runs after both the on and off branches, so every airplane-mode change during
                // background tracking calls stopWatch.
                if (watchService != null) {
                    watchService.stopWatch();
                }
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra reads as ERROR. ERROR and the turning-on and turning-off states
                // match neither case and leave notification 7 alone, yet still reach stopWatch
                // below.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_ON:
                        notificationManager.cancel(7);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_UPDATED"));
                        message = null;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        message = context.getString(R.string.bluetoothWarningMessage);
                        notificationManager.notify(7,
                                BackgroundService.buildNotification(
                                        context.getApplicationContext(),
                                        "channel_trac_watch_foreground_service",
                                        7,
                                        context.getString(R.string.bluetoothWarning),
                                        message,
                                        "alarm",
                                        null));
                        Intent notificationIntent = new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_UPDATED");
                        notificationIntent.putExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_MESSAGE", message);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(notificationIntent);
                        break;
                }
                // Runs for every Bluetooth state change, whatever the tracking flags say.
                if (watchService != null) {
                    watchService.stopWatch();
                }
                break;
            default:
                Log.d("PermissionsChanged", "Received action = " + intent.getAction());
                break;
        }
    }
}
