/*
 * Runs as a sticky foreground Android service that opens a Bluetooth LE GATT connection to the
 * first watch assigned to the active profile, enables notifications on one characteristic and
 * writes framed byte commands to another. Notification chunks are gathered in frameBuffer and
 * checked for header, length and CRC. Byte 4 of each complete frame then picks a handler that
 * turns it into WatchData for WatchDataManager. Outgoing requests go through scheduleCommand,
 * which resends one command every two seconds until a matching response cancels the timer, so
 * setup runs as a chain: history, a version request, a sync request, and after a set-time response
 * either battery or status requests. Connection failures and disconnects close the GATT and
 * reconnect, while status text and battery level are broadcast locally and cached in static
 * fields.
 */
package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvevik.trac.android.tracmobilemonitor.R;
import com.dalvevik.trac.android.tracmobilemonitor.model.AssignedDevice;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestDevice;
import com.dalvevik.trac.android.tracmobilemonitor.model.WatchData;

import app.environment.AppSettings;
import app.environment.AuditEventType;
import app.environment.AuditLog;
import app.environment.EnvironmentService;
import app.environment.ProfileManager;
import app.environment.WatchDataManager;

import app.tracking.PermissionsReceiver;

import watchbytes.ByteAccumulator;
import watchbytes.WatchByteConverter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class WatchService extends Service {
    /**
     * Service and characteristic UUIDs matched in onServicesDiscovered; notifications are enabled
     * on the characteristic found under this pair, and its values feed onCharacteristicChanged.
     */
    private static final UUID NOTIFICATION_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFICATION_CHARACTERISTIC_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    /**
     * The characteristic found under this pair becomes writeCharacteristic, the target of every
     * command write in this class.
     */
    private static final UUID WRITE_SERVICE_UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

    /**
     * Static so getStatusMessage and getBatteryPercentage work without a bound instance.
     * buildStatusNotification and handleConnectionError set the message, and updateBatteryStatus
     * sets the battery level; both stay null until one of these runs.
     */
    private static String statusMessage;
    private static Integer batteryPercentage;

    private final IBinder binder = new LocalBinder();
    /**
     * Null whenever no connection is held. connectToPairedWatch only opens a connection while this
     * is null, so closeGatt must clear it before reconnecting.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Set by connectToPairedWatch together with profileId, and stamped with firmwareVersion on
     * every WatchData the handlers build; logWatchEvent records nothing while it is null.
     */
    private TestDevice watchDevice;
    /**
     * Null until a 10-byte firmware frame arrives; the set-time case only schedules its follow-up
     * request once this is known.
     */
    private String firmwareVersion;
    private long profileId;

    /**
     * Holds notification chunks across onCharacteristicChanged calls until they form a whole
     * frame; it is cleared after every handled or discarded frame but kept while the frame is
     * still short.
     */
    private final ByteAccumulator frameBuffer = new ByteAccumulator();

    /**
     * Stops PermissionsReceiver from being registered twice on repeated onStartCommand calls, and
     * lets onDestroy unregister only what was registered.
     */
    private boolean receiverRegistered = false;

    private static boolean isRunning = false;

    /**
     * At most one repeating command timer exists: scheduleCommand ignores new commands while this
     * is non-null, and the response cases clear it through cancelCommandTimer.
     */
    private Timer commandTimer = null;

    /**
     * Volatile because both the GATT callbacks and the service's own methods write it. It keeps
     * the previous state until onConnectionStateChange overwrites it, and the error and disconnect
     * handlers branch on that previous state.
     */
    private volatile int watchState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Null until service discovery finds the write characteristic; scheduled and immediate writes
     * pass it to AppSettings.writeValue as it stands.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;

    /**
     * Audit entries carry the watch serial number, so events raised before a watch is chosen, or
     * for a watch whose serial is empty, are not recorded.
     */
    private void logWatchEvent(AuditEventType eventType, int eventCode, String message, Context context) {
        if (watchDevice != null && !watchDevice.getSerialNumber().isEmpty()) {
            AuditLog.getInstance().logEvent(eventType, eventCode,
                    watchDevice.getSerialNumber(), message, context);
        }
    }

    /**
     * Only opens a new connection when bluetoothGatt is already null, because connectToPairedWatch
     * returns the existing object otherwise; closeGatt clears the field before calling this.
     */
    private void reconnectWatch() {
        Log.d("BluetoothWatchService", "Attempting watchReconnect");
        logWatchEvent(AuditEventType.APP_INFO, 9100, "Attempting watchReconnect", this);
        bluetoothGatt = connectToPairedWatch(this);
    }

    /**
     * Publishes the battery level twice: as a local STATUS_UPDATED broadcast and in the static
     * cache read by getBatteryPercentage. The value comes from WatchData after the caller has set
     * the battery voltage on it.
     */
    private void updateBatteryStatus(WatchData watchData) {
        Intent localIntent = new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.STATUS_UPDATED");
        localIntent.putExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.BATTERY_PERCENTAGE", watchData.getBatteryPercentage());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        batteryPercentage = watchData.getBatteryPercentage();
    }

    /**
     * Building the notification also broadcasts the status text and stores it in statusMessage, so
     * every call both updates listeners and changes the cached message. Callers post the result
     * under id 2, the id given to startForeground, which replaces the text of the foreground
     * notification.
     */
    private Notification buildStatusNotification(String status) {

        Intent localIntent = new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.STATUS_UPDATED");
        statusMessage = status;
        localIntent.putExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.STATUS_MESSAGE", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        /* Build pending intent for notification */
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        /* Build notification settings */
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(this, "channel_trac_watch_foreground_service")

                /* Set notification title */
                .setContentTitle(getString(R.string.app_name))

                /* Set notification content */
                .setContentText(status)

                /* Set Pending intent for when user clicks notifications */
                .setContentIntent(pendingIntent);

        // Android refuses to post a notification without a valid small icon, so this call is
        // required before build.
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setColor(getResources().getColor(R.color.ic_launcher_background));

        return builder.build();
    }

    /**
     * Shorthand for the error and disconnect paths, which always want a new connection after
     * closing.
     */
    private void closeGattAndReconnect() {
        closeGatt(true);
    }

    /**
     * AppSettings.closeWatch receives the current GATT, which may be null. The field is cleared
     * before reconnectWatch because connectToPairedWatch only connects while it is null. onDestroy
     * passes false so shutdown does not open a new connection.
     */
    private void closeGatt(boolean requestReconnect) {
        AppSettings.getInstance().closeWatch(bluetoothGatt);
        bluetoothGatt = null;
        if (requestReconnect) {
            reconnectWatch();
        }
    }

    /**
     * Creates the channel whose id buildStatusNotification uses; onStartCommand calls this before
     * startForeground so the notification has a channel to post to.
     */
    private void createServiceChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                "channel_trac_watch_foreground_service",
                getApplicationContext().getString(R.string.watch_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        String description = getApplicationContext().getString(R.string.watch_channel_description);
        serviceChannel.setDescription(description);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(serviceChannel);
    }

    /**
     * Starts a disconnect only from CONNECTED, CONNECTING or the state value 133, marking
     * DISCONNECTING first so the later state callback sees it as the previous state; that callback
     * then closes and reconnects. In any other state there is nothing to disconnect, so it closes
     * and reconnects at once and returns false.
     */
    private boolean requestDisconnect() {
        if (watchState == BluetoothProfile.STATE_CONNECTED
                || watchState == BluetoothProfile.STATE_CONNECTING
                || watchState == 133) {
            watchState = BluetoothProfile.STATE_DISCONNECTING;
            AppSettings.getInstance().disconnectIfState(bluetoothGatt, watchState);
            return true;
        }
        Log.d("BluetoothWatchService", "Skipping disconnect because watchState is: " + watchState);
        closeGattAndReconnect();
        return false;
    }

    /**
     * Returns false for every status, so onCharacteristicWrite never returns early and reaches
     * finishCommand after failed writes as well.
     */
    private boolean shouldRetryWrite(int status) {
        return false;
    }

    //region GATT Callback

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // connectionState is the new state, reportedState the state before the change
        private void handleConnectionError(int status, int connectionState, int reportedState) {
            // Queued commands are dropped first. Services are counted before any branch calls
            // closeGatt, because once the field is null getGattServices returns an empty list.
            AppSettings.getInstance().resetQueue();
            boolean discoveredServices = !getGattServices().isEmpty();
            String stateMessage;

            // requestDisconnect decides from watchState, which already holds the new state: a
            // DISCONNECTED state leads straight to close and reconnect, while a connected or
            // connecting state starts a disconnect.
            if (reportedState == BluetoothProfile.STATE_CONNECTING) {
                stateMessage = "connection failed with status " + status;
                Log.i("BluetoothWatchService", stateMessage);
                requestDisconnect();
            }
            else if (reportedState == BluetoothProfile.STATE_CONNECTED && connectionState == BluetoothProfile.STATE_DISCONNECTED && !discoveredServices) {
                stateMessage = "watch disconnected with status " + status + " before completing service discovery";
                Log.i("BluetoothWatchService", stateMessage);
                closeGattAndReconnect();
            } else {
                // With status 8 and a new state of DISCONNECTED, the message reads "watch
                // disconnected with status 8"; any other new state gets the unexpected-change
                // text.
                stateMessage = (connectionState == BluetoothProfile.STATE_DISCONNECTED) ? ("watch disconnected with status " + status) : ("unexpected connection state change for watch status " + status);
                Log.i("BluetoothWatchService", stateMessage);
                closeGattAndReconnect();
            }

            // Every branch ends here: the message is sent as STATUS_UPDATED and cached like in
            // buildStatusNotification, but the notification itself is left unchanged.
            Intent localIntent = new Intent("com.dalvevik.trac.android.tracmobilemonitor.activities.STATUS_UPDATED");
            statusMessage = stateMessage;
            localIntent.putExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.STATUS_MESSAGE", statusMessage);
            LocalBroadcastManager.getInstance(WatchService.this.getApplicationContext()).sendBroadcast(localIntent);
        }

        // Only logs, based on the state held before the disconnect. The reconnect is skipped when
        // no GATT is held.
        private void handleDisconnect(int reportedState) {
            switch (reportedState) {
                case BluetoothProfile.STATE_CONNECTING: {
                    String stateMessage = "cancelling connect attempt";
                    Log.i("BluetoothWatchService", stateMessage);
                    break;
                }

                case BluetoothProfile.STATE_CONNECTED:
                case BluetoothProfile.STATE_DISCONNECTING: {
                    String stateMessage = "disconnected watch on request";
                    Log.i("BluetoothWatchService", stateMessage);
                    break;
                }

                default:
                    break;
            }

            if (bluetoothGatt != null) {
                closeGattAndReconnect();
            }
        }

        // Reassembles and checks frames from the notification characteristic. A frame must be at
        // least 8 bytes, start with bytes 250 and 245, hold 0 in byte 2 and its total length in
        // byte 3, and pass WatchByteConverter.isCrcValid. The checks run in this order, so a short
        // buffer waits for more chunks before its header is judged. For example, a 20-byte chunk
        // declaring 47 bytes is kept, and a following 27-byte chunk completes it.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (NOTIFICATION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // A frame may span several notifications, so chunks are appended rather than
                // handled one by one.
                frameBuffer.append(characteristic.getValue());

                if (frameBuffer.getData() == null || frameBuffer.getLength() < 8) {
                    final String notDefinedMessage = "Invalid Record Length. Unable to process notification value: " + AppSettings.bytesToHex(frameBuffer.getData()) + " of length: " + frameBuffer.getLength();
                    Log.e("BluetoothWatchService", notDefinedMessage);
                    if (EnvironmentService.getInstance().isDebug()) {
                        logWatchEvent(AuditEventType.APP_INFO, 9100, notDefinedMessage, WatchService.this.getApplicationContext());
                    }
                    // the buffer is kept so that further data is appended to it
                }
                else if (((frameBuffer.getData()[0]) & 0xff) != 250 || ((frameBuffer.getData()[1]) & 0xff) != 245) {
                    final String badNotificationMessage = "Bad Header. Discarding invalid notification data: " + AppSettings.bytesToHex(frameBuffer.getData());
                    Log.e("BluetoothWatchService", badNotificationMessage);
                    if (EnvironmentService.getInstance().isDebug()) {
                        logWatchEvent(AuditEventType.APP_INFO, 9100, badNotificationMessage, WatchService.this.getApplicationContext());
                    }
                    frameBuffer.clear();
                }
                else if (((frameBuffer.getData()[2]) & 0xff) != 0 || ((frameBuffer.getData()[3]) & 0xff) != frameBuffer.getLength()) {
                    final String incompleteNotificationMessage;
                    if (((frameBuffer.getData()[3]) & 0xff) > frameBuffer.getLength()) {
                        incompleteNotificationMessage = "Data Buffer incomplete. Expected " + ((frameBuffer.getData()[3]) & 0xff) + " bytes but buffer contains " + frameBuffer.getLength() + ". Waiting for more data: " + AppSettings.bytesToHex(frameBuffer.getData());
                        Log.d("BluetoothWatchService", incompleteNotificationMessage);
                        if (!EnvironmentService.getInstance().isDebug()) {
                            return;
                        }
                    }
                    else {
                        incompleteNotificationMessage = "Expected " + ((frameBuffer.getData()[3]) & 0xff) + " bytes but buffer contains " + frameBuffer.getLength() + ". Discarding invalid notification data: " + AppSettings.bytesToHex(frameBuffer.getData());
                        Log.e("BluetoothWatchService", incompleteNotificationMessage);
                        frameBuffer.clear();
                        if (!EnvironmentService.getInstance().isDebug()) {
                            return;
                        }
                    }

                    logWatchEvent(AuditEventType.APP_INFO, 9100, incompleteNotificationMessage, WatchService.this.getApplicationContext());
                }
                else if (!WatchByteConverter.isCrcValid(frameBuffer.getData())) {
                    String crcMessage = "Invalid CRC. Unable to process notification value: " + AppSettings.bytesToHex(frameBuffer.getData()) + " of length: " + frameBuffer.getLength();
                    Log.e("BluetoothWatchService", crcMessage);
                    if (EnvironmentService.getInstance().isDebug()) {
                        logWatchEvent(AuditEventType.APP_INFO, 9100, crcMessage, WatchService.this.getApplicationContext());
                    }
                    frameBuffer.clear();
                }
                else {
                    // Byte 4 is the command code. Each case clears the buffer afterwards so the
                    // next notification starts a new frame. The cases that answer a scheduled
                    // request (history, status, firmware, set time and battery) cancel the
                    // repeating command timer first.
                    switch ((frameBuffer.getData()[4]) & 255) {
                        case 11: /* 0x0B - history */
                            Log.d("BluetoothWatchService", "Received History Data");

                            // The first history frame stops the repeated history request sent
                            // after the descriptor write.
                            cancelCommandTimer();

                            // An 8-byte history frame with 0 in byte 5 marks the end of the
                            // history; the chain moves on to a firmware version request.
                            if (frameBuffer.getLength() == 8 && (frameBuffer.getData()[5] & 0xff) == 0) {
                                Log.d("BluetoothWatchService", "End of history received - getting status");
                                if (EnvironmentService.getInstance().isDebug()) {
                                    logWatchEvent(AuditEventType.APP_INFO, 9100,
                                            "End of history received - getting status", WatchService.this.getApplicationContext());
                                }
                                scheduleCommand(WatchByteConverter.getVersionRequest());
                            } else if (((frameBuffer.getData()[2]) & 0xff) != 0 || ((frameBuffer.getData()[3]) & 0xff) != 47 || frameBuffer.getLength() != 47) {
                                String badHistoryMessage = "Bad frame length. Ignoring invalid history notification result data: " + AppSettings.bytesToHex(frameBuffer.getData());
                                Log.e("BluetoothWatchService", badHistoryMessage);
                                if (EnvironmentService.getInstance().isDebug()) {
                                    logWatchEvent(AuditEventType.APP_INFO, 9100, badHistoryMessage, WatchService.this.getApplicationContext());
                                }
                            } else {
                                // Each valid history record is answered with a battery request
                                // written at once, outside the timer, before the record is stored.
                                AppSettings.getInstance().writeValue(bluetoothGatt, writeCharacteristic, WatchByteConverter.getBatteryRequest(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                handleHistoryRecord(frameBuffer.getData());
                            }

                            // Cleared on every history path, rejected frames included.
                            frameBuffer.clear();
                            break;

                        case 128: /* 0x80 - alcohol */
                            // Byte 3 must declare 37 bytes. The outer check already matched byte 3
                            // to the buffered length, so handleAlcoholNotification can read up to
                            // byte 31.
                            if (((frameBuffer.getData()[2]) & 0xff) != 0 || ((frameBuffer.getData()[3]) & 0xff) != 37 || ((frameBuffer.getData()[4] & 0xff) != 0x80)) {
                                String badAlcoholMessage = "Bad frame length or command. Ignoring invalid alcohol notification result data: " + AppSettings.bytesToHex(frameBuffer.getData());
                                Log.e("BluetoothWatchService", badAlcoholMessage);
                                if (EnvironmentService.getInstance().isDebug()) {
                                    logWatchEvent(AuditEventType.APP_INFO, 9100, badAlcoholMessage, WatchService.this.getApplicationContext());
                                }
                            } else {
                                Log.d("BluetoothWatchService", "Received Alcohol Notification Data");
                                if (EnvironmentService.getInstance().isDebug()) {
                                    logWatchEvent(AuditEventType.APP_INFO, 9100, "Received Alcohol Notification Data", WatchService.this.getApplicationContext());
                                }

                                // The reply is written directly, not through scheduleCommand, so
                                // it goes out once, before parsing, and leaves the command timer
                                // alone.
                                AppSettings.getInstance().writeValue(bluetoothGatt, writeCharacteristic, WatchByteConverter.getAlcoholReply(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                                handleAlcoholNotification(frameBuffer.getData());
                            }
                            frameBuffer.clear();
                            break;

                        // Heartbeats leave the command timer running; handleHeartbeatNotification
                        // checks their length itself.
                        case 127: /* 0x7F - heartbeat */
                            Log.d("BluetoothWatchService", "Received Heartbeat Notification Data");
                            if (EnvironmentService.getInstance().isDebug()) {
                                logWatchEvent(AuditEventType.APP_INFO, 9100, "Received Heartbeat Notification Data", WatchService.this.getApplicationContext());
                            }

                            handleHeartbeatNotification(frameBuffer.getData());
                            frameBuffer.clear();
                            break;

                        case 13: /* 0x0D - status */
                            Log.d("BluetoothWatchService", "Received Status Notification Data");
                            if (EnvironmentService.getInstance().isDebug()) {
                                logWatchEvent(AuditEventType.APP_INFO, 9100, "Received Status Notification Data", WatchService.this.getApplicationContext());
                            }

                            cancelCommandTimer();

                            // An 8-byte status frame with 1 in byte 5 is logged as a successful
                            // update and is audited even outside debug mode; other frames go to
                            // handleStatusNotification for flag parsing.
                            if (frameBuffer.getLength() == 8 && (frameBuffer.getData()[5] & 0xff) == 1) {
                                Log.d("BluetoothWatchService", "Status Updated Successfully");
                                String successStatusMessage = "Status Updated Successfully";
                                logWatchEvent(AuditEventType.APP_INFO, 9100, successStatusMessage, WatchService.this.getApplicationContext());
                            } else {
                                handleStatusNotification(frameBuffer.getData());
                            }
                            frameBuffer.clear();
                            break;

                        // Sensor frames leave the command timer running; handleSensorNotification
                        // checks their length itself.
                        case 126: /* 0x7E - sensor */
                            Log.d("BluetoothWatchService", "Received Sensor Notification Data");
                            if (EnvironmentService.getInstance().isDebug()) {
                                logWatchEvent(AuditEventType.APP_INFO, 9100, "Received Sensor Notification Data", WatchService.this.getApplicationContext());
                            }

                            handleSensorNotification(frameBuffer.getData());
                            frameBuffer.clear();
                            break;

                        // Exactly 10 bytes are expected, with the version in bytes 5 to 7. The
                        // sync request is scheduled even when the frame is rejected, and
                        // firmwareVersion then keeps its earlier value.
                        case 23: /* 0x17 - firmware version */
                            Log.d("BluetoothWatchService", "Received Firmware Version Data");
                            cancelCommandTimer();

                            if (frameBuffer.getLength() != 10) {
                                Log.e("BluetoothWatchService", "Bad frame length. Ignoring invalid firmware notification result data: " + AppSettings.bytesToHex(frameBuffer.getData()));
                            } else {
                                int major = (frameBuffer.getData()[5]) & 0xff;
                                int minor = (frameBuffer.getData()[6] & 0xff);
                                int patch = (frameBuffer.getData()[7] & 0xff);

                                // Stored as text, for example bytes 5, 1, 0 give "5.1.0"; the
                                // set-time case splits it again.
                                firmwareVersion = major + "." + minor + "." + patch;
                                String firmwareVersionMessage = "Firmware Version Received Successfully: " + firmwareVersion;
                                Log.d("BluetoothWatchService", firmwareVersionMessage);
                                if (EnvironmentService.getInstance().isDebug()) {
                                    logWatchEvent(AuditEventType.APP_INFO, 9100, firmwareVersionMessage, WatchService.this.getApplicationContext());
                                }
                            }

                            scheduleCommand(WatchByteConverter.getSyncRequest());
                            frameBuffer.clear();
                            break;

                        // The follow-up depends on the firmware version. Without one, no command
                        // is scheduled and the timer stays cancelled.
                        case 2: /* 0x02 - set time */
                            String setTimeResponseMessage = "Set Time Command Completed received: " + AppSettings.bytesToHex(frameBuffer.getData());
                            Log.d("BluetoothWatchService", setTimeResponseMessage);
                            if (EnvironmentService.getInstance().isDebug()) {
                                logWatchEvent(AuditEventType.APP_INFO, 9100, setTimeResponseMessage, WatchService.this.getApplicationContext());
                            }
                            cancelCommandTimer();

                            if (firmwareVersion != null) {
                                // Parts are weighted by 1000000 and 1000: 5.0.21 gives 5000021 and
                                // still gets a battery request, while 5.1.0 gives 5001000 and gets
                                // a status request.
                                String[] firmwareParts = firmwareVersion.split("\\.");
                                Log.d("BluetoothWatchService", "firmwareParts: " + firmwareParts.length);
                                // Firmware up to 5.0.21 is asked for its battery, later firmware for its status (each part is a byte).
                                if (Integer.parseInt(firmwareParts[0]) * 1000000 + Integer.parseInt(firmwareParts[1]) * 1000 + Integer.parseInt(firmwareParts[2]) <= 5000021) {
                                    scheduleCommand(WatchByteConverter.getBatteryRequest());
                                } else {
                                    scheduleCommand(WatchByteConverter.getStatusRequest());
                                }
                            }
                            frameBuffer.clear();
                            break;

                        // Voltage is big-endian in bytes 5 and 6, for example 0x0F and 0xA0 give
                        // 15 * 256 + 160 = 4000; the 8-byte minimum already covers both bytes.
                        case 26: /* 0x1A - battery */
                            cancelCommandTimer();
                            int voltage = (frameBuffer.getData()[5] & 0xff) * 256 + (frameBuffer.getData()[6] & 0xff);
                            Log.d("BluetoothWatchService", "battery received: " + AppSettings.bytesToHex(frameBuffer.getData()));
                            Log.e("BluetoothWatchService", "received voltage: " + voltage);

                            if (EnvironmentService.getInstance().isDebug()) {
                                logWatchEvent(AuditEventType.APP_INFO, 9100, "received voltage: " + voltage, WatchService.this.getApplicationContext());
                            }
                            // This Heartbeat-typed WatchData only carries the voltage into
                            // updateBatteryStatus and is not passed to WatchDataManager.
                            WatchData watchData = new WatchData(firmwareVersion, profileId, watchDevice, new Date(),
                                    "Heartbeat", WatchService.this.getApplicationContext());
                            watchData.setBatteryVoltage(voltage);

                            updateBatteryStatus(watchData);

                            /* schedule battery request again */
                            scheduleCommand(WatchByteConverter.getBatteryRequest());
                            frameBuffer.clear();
                            break;

                        // The sync response is only logged and does not cancel the timer, so the
                        // pending request keeps repeating until a cancelling response arrives.
                        case 25: /* 0x19 - sync time */
                            String syncTimeResponseMessage = "Sync Time Command Completed received: " + AppSettings.bytesToHex(frameBuffer.getData());
                            Log.d("BluetoothWatchService", syncTimeResponseMessage);
                            if (EnvironmentService.getInstance().isDebug()) {
                                logWatchEvent(AuditEventType.APP_INFO, 9100, syncTimeResponseMessage, WatchService.this.getApplicationContext());
                            }
                            frameBuffer.clear();
                            break;

                        // Byte 5 names the completed command; it is only logged.
                        case 3: /* 0x03 - command completed */
                            int responseType = (frameBuffer.getData()[5]) & 0xff;

                            String commandCompletedMessage = "Command Completed received[" + responseType + "]: " + AppSettings.bytesToHex(frameBuffer.getData());
                            Log.d("BluetoothWatchService", commandCompletedMessage);
                            if (EnvironmentService.getInstance().isDebug()) {
                                logWatchEvent(AuditEventType.APP_INFO, 9100, commandCompletedMessage, WatchService.this.getApplicationContext());
                            }
                            frameBuffer.clear();
                            break;

                        // Unknown command codes are logged and cleared so the next notification
                        // starts fresh.
                        default:
                            String defaultResponseMessage = "default received: " + AppSettings.bytesToHex(frameBuffer.getData());
                            Log.d("BluetoothWatchService", defaultResponseMessage);
                            if (EnvironmentService.getInstance().isDebug()) {
                                logWatchEvent(AuditEventType.APP_INFO, 9100, defaultResponseMessage, WatchService.this.getApplicationContext());
                            }
                            frameBuffer.clear();
                            break;
                    }
                }

            }
            else {
                // Values from other characteristics bypass frameBuffer and are only logged.
                String responseMessage = "received value: " + AppSettings.bytesToHex(characteristic.getValue()) + " for characteristic: " + characteristic.getUuid();
                Log.d("BluetoothWatchService", responseMessage);
                if (EnvironmentService.getInstance().isDebug()) {
                    logWatchEvent(AuditEventType.APP_INFO, 9100, responseMessage, WatchService.this.getApplicationContext());
                }
            }
        }

        // Read results are only logged; finishCommand runs after success and failure alike.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(
                        "BluetoothWatchService",
                        String.format(
                                Locale.ENGLISH,
                                "ERROR: Read failed for characteristic: %s, status %d",
                                characteristic.getUuid(),
                                status));
            } else {
                Log.d("BluetoothWatchService", "characteristic: " + characteristic.getUuid() + " value: " + characteristic.getStringValue(0));
                byte[] readableData = characteristic.getValue();
                Log.d("BluetoothWatchService", "bytes: " + new String(readableData));
            }

            AppSettings.getInstance().finishCommand(bluetoothGatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Fetched before the status check so the failure log and the success log both show the
            // bytes that were written.
            byte[] data = AppSettings.getInstance().getLastValue();

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(
                        "BluetoothWatchService",
                        String.format(
                                "writing <%s> to characteristic <%s> failed, status '%s'",
                                AppSettings.bytesToHex(data),
                                characteristic.getUuid(),
                                status));

                if (shouldRetryWrite(status)) {
                    return;
                }
            }

            Log.d("BluetoothWatchService", "successfully wrote: " + AppSettings.bytesToHex(data));
            AppSettings.getInstance().finishCommand(bluetoothGatt);
        }

        // oldState is read before watchState is overwritten so the handlers know what the
        // connection was doing. Transitional states return early. CONNECTED goes to
        // AppSettings.onConnected and DISCONNECTED to handleDisconnect, while any non-success
        // status goes to handleConnectionError whatever the new state.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            int oldState = watchState;
            WatchService.this.watchState = newState;

            Log.d("BluetoothWatchService", "in onConnectionStateChange");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch(newState) {
                    case BluetoothProfile.STATE_CONNECTING:
                        Log.i("BluetoothWatchService", "peripheral is connecting");
                        return;

                    case BluetoothProfile.STATE_CONNECTED:
                        AppSettings.getInstance().onConnected(bluetoothGatt);
                        break;

                    case BluetoothProfile.STATE_DISCONNECTING:
                        Log.i("BluetoothWatchService", "peripheral is disconnecting");
                        return;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        handleDisconnect(oldState);
                        break;

                    default:
                        Log.e("BluetoothWatchService", "unknown state received");
                }
            } else {
                handleConnectionError(status, newState, oldState);
            }
        }

        // A failed read is logged, but the value is still logged and finishCommand still runs.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(
                        "BluetoothWatchService",
                        String.format(
                                Locale.ENGLISH,
                                "reading descriptor <%s> failed for watch, status '%s'",
                                descriptor.getUuid(),
                                status));
            }

            byte[] descriptorValue = descriptor.getValue();
            Log.d("BluetoothWatchService", "characteristic: " + descriptor.getCharacteristic().getUuid() + "descriptor: " + descriptor.getUuid() + " value: " + new String(descriptorValue));
            AppSettings.getInstance().finishCommand(bluetoothGatt);
        }

        // Only a successful write to the descriptor matching AppSettings.cccDescriptorUuid moves
        // setup forward: it marks the watch connected in the notification, requests a 203-byte MTU
        // and starts the command chain with a history request. finishCommand runs on every
        // outcome.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

            Log.d("BluetoothWatchService", "writing descriptor for characteristic " + characteristic.getUuid());
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(
                        "BluetoothWatchService",
                        String.format(
                                Locale.ENGLISH,
                                "failed to write <%s> to descriptor of characteristic <%s> for watch, status '%s' ",
                                Arrays.toString(AppSettings.getInstance().getLastValue()),
                                characteristic.getUuid(),
                                status));
            }

            if (descriptor.getUuid().equals(AppSettings.cccDescriptorUuid)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("BluetoothWatchService", "Notification descriptor write successful");
                    logWatchEvent(AuditEventType.APP_INFO, 9100, "Notification write successful", WatchService.this.getApplicationContext());

                    // The serial number comes from watchDevice, set in connectToPairedWatch before
                    // the connection was opened.
                    Notification notification = buildStatusNotification(getString(R.string.fn_connected) + " " + watchDevice.getSerialNumber());
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Id 2 replaces the foreground notification posted in onStartCommand.
                    manager.notify(2, notification);

                    Log.d("BluetoothWatchService", "Requesting MTU change");
                    gatt.requestMtu(203);

                    scheduleCommand(WatchByteConverter.getHistoryRequest());
                }
            } else {
                Log.d("BluetoothWatchService", "Descriptor write successful");
            }

            AppSettings.getInstance().finishCommand(bluetoothGatt);
        }

        // Only successful changes reach AppSettings.setMtu; unlike the other callbacks, this one
        // does not call finishCommand.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("BluetoothWatchService", "MTU changed to " + mtu);
                AppSettings.getInstance().setMtu(mtu);
            }
        }

        // On failure it disconnects through requestDisconnect. Otherwise it walks every service,
        // stores the write characteristic and calls setNotify on the notification characteristic.
        // If a characteristic is missing, writeCharacteristic keeps its earlier value or setNotify
        // is never called, and the setup chain in onDescriptorWrite does not start.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("BluetoothWatchService", "service discovery failed due to internal error " + status + ", disconnecting");
                requestDisconnect();
                return;
            }
            
            List discoveredServices = getGattServices();

            Log.i("BluetoothWatchService", "discovered " + discoveredServices.size() + " for watch");

            Iterator iterServices = discoveredServices.iterator();

            while (true) {
                // The outer loop only ends by returning here once every service has been visited.
                if (!iterServices.hasNext()) {
                    return;
                }

                BluetoothGattService nextService = (BluetoothGattService) iterServices.next();

                UUID nextUUID = nextService.getUuid();
                Log.d("BluetoothWatchService", "serviceUuid: " + nextUUID);
                List serviceCharacteristics = nextService.getCharacteristics();

                if (!nextUUID.equals(NOTIFICATION_SERVICE_UUID)) {

                    if (nextUUID.equals(WRITE_SERVICE_UUID)) {

                        Log.d("BluetoothWatchService", "matched write service uuid");
                        Iterator serviceCharacteristicsIterator = serviceCharacteristics.iterator();

                        while (true) {
                            if (serviceCharacteristicsIterator.hasNext()) {

                                BluetoothGattCharacteristic writeGATTCharacteristic = (BluetoothGattCharacteristic) serviceCharacteristicsIterator.next();

                                if (writeGATTCharacteristic.getUuid().equals(WRITE_CHARACTERISTIC_UUID)) {
                                    Log.d("BluetoothWatchService", "matched write characteristic");
                                    // If several characteristics match, the last one found is
                                    // kept.
                                    writeCharacteristic = writeGATTCharacteristic;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                } else {

                    Log.d("BluetoothWatchService", "matched notification service uuid");
                    Iterator serviceCharacteristicsIterator = serviceCharacteristics.iterator();

                    while (true) {
                        if (serviceCharacteristicsIterator.hasNext()) {
                            BluetoothGattCharacteristic notificationCharacteristic = (BluetoothGattCharacteristic) serviceCharacteristicsIterator.next();

                            if (notificationCharacteristic.getUuid().equals(NOTIFICATION_CHARACTERISTIC_UUID)) {
                                Log.d("BluetoothWatchService", "matched notification characteristic");
                                // Setup continues in onDescriptorWrite once the CCC descriptor
                                // write succeeds.
                                AppSettings.getInstance().setNotify(bluetoothGatt, notificationCharacteristic, true);
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }

    };
    //endregion

    private void handleAlcoholNotification(byte[] data) {
        // Parses a checked 37-byte alcohol frame. When bytes 5 to 8 are all 255 there is no
        // concentration, so only alarm flags and the calibration timer are stored. Otherwise every
        // field is read, mostly as big-endian 16-bit pairs, and the battery level is broadcast as
        // well.
        if ((data[5] & 0xff) == 255 && (data[6] & 0xff) == 255 && (data[7] & 0xff) == 255 && (data[8] & 0xff) == 255) {
            Log.d("BluetoothWatchService", "status update alcohol notification received: " + AppSettings.bytesToHex(data));
            WatchData watchDataStatus = new WatchData(firmwareVersion, profileId, watchDevice, new Date(),
                    "Alcohol", this);

            applyAlarmFlags(watchDataStatus, frameBuffer.getData()[19] & 0xff);

            // Big-endian in bytes 23 and 24, for example 0x01 and 0x2C give 300.
            watchDataStatus.setCalibrationTimer(((data[23] & 0xff) * 256 + (data[24] & 0xff)));
            Log.d("BluetoothWatchService", "calibrationTimer:" + watchDataStatus.getCalibrationTimer());

            // Status-only records are stored without concentration, voltages or sensor values.
            WatchDataManager.getInstance().addWatchData(watchDataStatus, this);
        } else {
            WatchData watchData = new WatchData(firmwareVersion, profileId, watchDevice, new Date(),
                    "Alcohol", this);
            // Bytes 8 down to 5 are passed to readFloat in that reversed order.
            float alcoholValue = WatchByteConverter.readFloat(new byte[]{data[8],data[7],data[6],data[5]});
            watchData.setAlcoholConcentration(alcoholValue);
            Log.d("BluetoothWatchService", "Alcohol concentration:" + watchData.getAlcoholConcentration());

            // The battery level is broadcast before the remaining fields are filled in.
            watchData.setBatteryVoltage((data[9] & 0xff) * 256 + (data[10] & 0xff));
            updateBatteryStatus(watchData);

            watchData.setTouchVoltage((data[11] & 0xff) * 256 + (data[12] & 0xff));
            watchData.setRawAlcohol((data[13] & 0xff) * 256 + (data[14] & 0xff));
            watchData.setRawBattery((data[15] & 0xff) * 256 + (data[16] & 0xff));
            watchData.setRawStrap((data[17] & 0xff) * 256 + (data[18] & 0xff));

            int alarmBitMask = (frameBuffer.getData()[19]) & 255;
            applyAlarmFlags(watchData, alarmBitMask);

            watchData.setCalibrationTimer(((data[23] & 0xff) * 256 + (data[24] & 0xff)));
            Log.d("BluetoothWatchService", "calibrationTimer:" + watchData.getCalibrationTimer());

            watchData.setTouchVoltage2((data[25] & 0xff) * 256 + (data[26] & 0xff));

            // Pressure and temperature arrive in tenths: bytes 0x27 and 0x10 give 10000 / 10.0 =
            // 1000.0.
            watchData.setPressure((((data[27] & 0xff) * 256 + (data[28] & 0xff)) / 10.0f));
            Log.d("BluetoothWatchService", "pressure:" + watchData.getPressure());

            watchData.setTemperature((((data[29] & 0xff) * 256 + (data[30] & 0xff)) / 10.f));
            // A single unsigned byte, so the range is 0 to 255.
            watchData.setHumidity(data[31] & 0xff);

            WatchDataManager.getInstance().addWatchData(watchData, this);
        }
    }

    /**
     * Accepts only a 16-byte frame with command 127; onCharacteristicChanged checked byte 4 for
     * the dispatch but not this length. It stores battery and raw battery voltages, the alarm
     * flags from byte 10 and the calibration timer from bytes 12 and 13.
     */
    private void handleHeartbeatNotification(byte[] data) {
        if (((data[2]) & 0xff) == 0 && ((data[3]) & 0xff) == 16 && ((data[4]) & 0xff) == 127) {
            Log.d("BluetoothWatchService", "status update heartbeat notification received: " + AppSettings.bytesToHex(data));
            WatchData watchDataStatus = new WatchData(firmwareVersion, profileId, watchDevice, new Date(),
                    "Heartbeat", this);

            watchDataStatus.setBatteryVoltage((data[5] & 0xff) * 256 + (data[6] & 0xff));
            updateBatteryStatus(watchDataStatus);

            watchDataStatus.setRawBattery((data[7] & 0xff) * 256 + (data[8] & 0xff));
            byte hApVersionId = frameBuffer.getData()[9];

            int alarmBitMask = (frameBuffer.getData()[10]) & 255;
            applyAlarmFlags(watchDataStatus, alarmBitMask);

            watchDataStatus.setCalibrationTimer(((data[12] & 0xff) * 256 + (data[13] & 0xff)));
            Log.d("BluetoothWatchService", "calibrationTimer:" + watchDataStatus.getCalibrationTimer());

            WatchDataManager.getInstance().addWatchData(watchDataStatus, this);
        } else {
            Log.e("BluetoothWatchService", "Bad frame length or command. Ignoring invalid heartbeat notification result data: " + AppSettings.bytesToHex(data));
        }
    }

    /**
     * Reads a 47-byte history frame. Bytes 5-6 hold the record count and 7-8 this record's number,
     * both big-endian, and bytes 9 to 14 hold the timestamp. The measurement fields follow the
     * alcohol layout shifted by 10 bytes, with a record type added in byte 32.
     */
    private void handleHistoryRecord(byte[] data) {
        int current = (data[7] & 0xff) * 256 + (data[8] & 0xff);

        int maxNumber = (data[5] & 0xff) * 256 + (data[6] & 0xff);

        Log.d("BluetoothWatchService", "Current record number--" + current + " of " + maxNumber);

        int year = (frameBuffer.getData()[9] & 0xff) + 2000;
        int month = (frameBuffer.getData()[10] & 0xff);
        int day = (frameBuffer.getData()[11] & 0xff);
        int hour = (frameBuffer.getData()[12] & 0xff);
        int minute = (frameBuffer.getData()[13] & 0xff);
        int second = (frameBuffer.getData()[14] & 0xff);

        Log.d("BluetoothWatchService", "History record recorded at: " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second);
        // A year byte of 0 gives 2000, which is treated as a missing timestamp, and the record is
        // dropped.
        if (year != 2000) {

            // The time is read in the device's default time zone, and set() leaves the
            // milliseconds of the current time in place.
            Calendar recordCalendar = Calendar.getInstance();
            // note that month is 0 based in Calendar but not the watch, so subtract one on set
            recordCalendar.set(year, month - 1, day, hour, minute, second);
            Log.d("BluetoothWatchService", "History record date: " + recordCalendar.getTime());

            // Type bytes outside 0 to 2 are stored with the type "Unknown".
            String recordType = "Unknown";
            int recordTypeId = frameBuffer.getData()[32] & 255;
            switch (recordTypeId) {
                case 0:
                    recordType = "Alcohol";
                    break;
                case 1:
                    recordType = "Heartbeat";
                    break;
                case 2:
                    recordType = "Sensor";
                    break;
                default:
                    Log.e("BluetoothWatchService", "Unknown record type: " + recordTypeId);
                    break;
            }

            // This constructor takes both the record's own time and the time it was received.
            WatchData watchDataStatus = new WatchData(firmwareVersion, profileId, watchDevice,
                    recordCalendar.getTime(), new Date(), recordType, this);

            byte[] floatBytes = {data[18], data[17], data[16], data[15]};
            watchDataStatus.setAlcoholConcentration(WatchByteConverter.readFloat(floatBytes));
            Log.d("BluetoothWatchService", "Alcohol concentration:" + watchDataStatus.getAlcoholConcentration());

            // Each stored history record also updates the broadcast battery level.
            watchDataStatus.setBatteryVoltage((data[19] & 0xff) * 256 + (data[20] & 0xff));
            updateBatteryStatus(watchDataStatus);

            watchDataStatus.setTouchVoltage((data[21] & 0xff) * 256 + (data[22] & 0xff));
            watchDataStatus.setRawAlcohol((data[23] & 0xff) * 256 + (data[24] & 0xff));
            watchDataStatus.setRawBattery((data[25] & 0xff) * 256 + (data[26] & 0xff));
            watchDataStatus.setRawStrap((data[27] & 0xff) * 256 + (data[28] & 0xff));

            int alarmBitMask = (frameBuffer.getData()[29]) & 255;
            applyAlarmFlags(watchDataStatus, alarmBitMask);

            watchDataStatus.setCalibrationTimer(((data[33] & 0xff) * 256 + (data[34] & 0xff)));
            Log.d("BluetoothWatchService", "calibrationTimer:" + watchDataStatus.getCalibrationTimer());

            watchDataStatus.setTouchVoltage2((data[35] & 0xff) * 256 + (data[36] & 0xff));

            watchDataStatus.setPressure((((data[37] & 0xff) * 256 + (data[38] & 0xff)) / 10.0f));
            Log.d("BluetoothWatchService", "pressure:" + watchDataStatus.getPressure());

            watchDataStatus.setTemperature((((data[39] & 0xff) * 256 + (data[40] & 0xff)) / 10.0f));
            watchDataStatus.setHumidity(data[41] & 0xff);

            // The record number is compared with the count: record 12 of 12 is flagged as the
            // last, and that flag is passed to addWatchDataMaybeUpload.
            boolean lastHistoryRecord = current == maxNumber;

            WatchDataManager.getInstance().addWatchDataMaybeUpload(watchDataStatus, this, lastHistoryRecord);
        } else {
            Log.e("BluetoothWatchService", "Bad timestamp. Ignoring invalid history notification result data: " + AppSettings.bytesToHex(data));
        }
    }

    /**
     * Accepts only a 19-byte frame with command 126. Here pressure is a float in bytes 9 to 12,
     * passed to readFloat in reverse order, unlike the tenths-scaled integer in alcohol and
     * history frames.
     */
    private void handleSensorNotification(byte[] data) {
        if (((data[2]) & 0xff) == 0 && ((data[3]) & 0xff) == 19 && ((data[4]) & 0xff) == 126) {
            Log.d("BluetoothWatchService", "status update sensor notification received: " + AppSettings.bytesToHex(data));
            WatchData watchDataStatus = new WatchData(firmwareVersion, profileId, watchDevice, new Date(),
                    "Sensor", this);

            watchDataStatus.setTouchVoltage((data[5] & 0xff) * 256 + (data[6] & 0xff));
            watchDataStatus.setRawStrap((data[7] & 0xff) * 256 + (data[8] & 0xff));

            byte[] floatBytes = {data[12], data[11], data[10], data[9]};

            watchDataStatus.setPressure(WatchByteConverter.readFloat(floatBytes));

            int alarmBitMask = (frameBuffer.getData()[13]) & 255;
            applyAlarmFlags(watchDataStatus, alarmBitMask);
            watchDataStatus.setCalibrationTimer(((data[15] & 0xff) * 256 + (data[16] & 0xff)));
            Log.d("BluetoothWatchService", "calibrationTimer:" + watchDataStatus.getCalibrationTimer());

            WatchDataManager.getInstance().addWatchData(watchDataStatus, this);
        } else {
            Log.e("BluetoothWatchService", "Bad frame length or command. Ignoring invalid sensor notification result data: " + AppSettings.bytesToHex(data));
        }
    }

    /**
     * Accepts a 16-byte frame with 0 in byte 5. Bytes 6 to 13 are eight on/off flags, each true
     * only when the byte is exactly 1.
     */
    private void handleStatusNotification(byte[] data) {

        if (((data[2]) & 0xff) == 0 && ((data[5]) & 0xff) == 0 && ((data[3]) & 0xff) == 16 && frameBuffer.getLength() == 16) {

            boolean strapOn = (data[6] & 0xff) == 1;
            boolean vibrationOn = (data[7] & 0xff) == 1;
            boolean proximityOn = (data[8] & 0xff) == 1;
            boolean batteryOn = (data[9] & 0xff) == 1;
            boolean flashOn = (data[10] & 0xff) == 1;
            boolean alcoholOn = (data[11] & 0xff) == 1;
            boolean pressureOn = (data[12] & 0xff) == 1;
            boolean touchOn = (data[13] & 0xff) == 1;
            String successStatusMessage = "received status - strap: " + strapOn + " vibration: " + vibrationOn + " proximity: " + proximityOn
                    + " battery: " + batteryOn + " flash:" + flashOn + " alcohol: " + alcoholOn + " pressure: " + pressureOn
                    + " touch: " + touchOn;

            Log.d("BluetoothWatchService", successStatusMessage);
            // Audited only when at least one flag is off; an all-on status is only logged.
            if (!strapOn || !vibrationOn || !proximityOn || !batteryOn || !flashOn || !alcoholOn || !pressureOn || !touchOn) {
                logWatchEvent(AuditEventType.APP_INFO, 9100,
                        successStatusMessage, WatchService.this.getApplicationContext());

                // The caller has just cancelled the timer, so this schedule always starts, and
                // buildFilledFrame's bytes are resent every two seconds until a cancelling
                // response arrives.
                scheduleCommand(WatchByteConverter.buildFilledFrame());
            }
        }
        else {
            String badStatusMessage = "Bad frame length. Ignoring invalid status notification result data: " + AppSettings.bytesToHex(data);
            Log.e("BluetoothWatchService", badStatusMessage);
        }
    }

    /**
     * Maps bits 0 to 6 of the mask to the seven alarm flags; bit 7 is ignored. A mask of 0x09 sets
     * low battery (bit 0) and strap (bit 3) and clears the rest.
     */
    private void applyAlarmFlags(WatchData watchData, int alarmBitMask) {
        watchData.setAlarmLowBattery((alarmBitMask & (1 << 0)) > 0);
        watchData.setAlarmTouch((alarmBitMask & (1 << 1)) > 0);
        watchData.setAlarmPressure((alarmBitMask & (1 << 2)) > 0);
        watchData.setAlarmStrap((alarmBitMask & (1 << 3)) > 0);
        watchData.setAlarmTamper((alarmBitMask & (1 << 4)) > 0);
        watchData.setAlarmBlocked((alarmBitMask & (1 << 5)) > 0);
        watchData.setAlarmLowTouch((alarmBitMask & (1 << 6)) > 0);

        Log.d("BluetoothWatchService", "lowBattery:" + watchData.getAlarmLowBattery() + " skinContact:" + watchData.getAlarmTouch() + "/" + watchData.getAlarmLowTouch()
            + " airPressure:"+ watchData.getAlarmPressure() + " wristbandDisconnected:" + watchData.getAlarmStrap() + " physicalTamper:" + watchData.getAlarmTamper());
    }

    /**
     * Sends the command every 2000 ms, first after 2000 ms, on the Timer's own thread, until
     * cancelCommandTimer stops it. A call made while a timer exists is ignored, so its command is
     * lost rather than queued; the response cases that schedule a next step cancel first.
     */
    private void scheduleCommand(byte[] command) {
        if (commandTimer != null) {
            return;
        }

        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // Reads bluetoothGatt and writeCharacteristic on every run, so a reconnect between
                // runs sends to the new connection.
                AppSettings.getInstance().writeValue(bluetoothGatt, writeCharacteristic, command, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                if (EnvironmentService.getInstance().isDebug()) {
                    String commandMessage = "Sent command: " + AppSettings.bytesToHex(command);
                    logWatchEvent(AuditEventType.APP_INFO, 9100, commandMessage, WatchService.this.getApplicationContext());
                }
            }
        };

        // Assigned before the first run so later calls see that a command is pending.
        commandTimer = timer;
        timer.schedule(timerTask, 2000, 2000);
    }

    /**
     * Timer.cancel stops future runs, while a run already in progress finishes; does nothing when
     * no timer exists.
     */
    private void cancelCommandTimer() {
        if (commandTimer != null) {
            commandTimer.cancel();
            commandTimer = null;
        }
    }


    /**
     * Returns an empty list instead of null when no GATT is held; handleConnectionError relies on
     * this when it checks for discovered services.
     */
    public List getGattServices() {
        if (bluetoothGatt != null) {
            return bluetoothGatt.getServices();
        }

        return Collections.emptyList();
    }

    public static String getStatusMessage() {
        return statusMessage;
    }

    public static Integer getBatteryPercentage() {
        return batteryPercentage;
    }

    /**
     * Only connects when no GATT is held, and otherwise returns the current one unchanged. Returns
     * null when there is no profile or it has no watch, and also when the first watch lacks a
     * valid address.
     */
    private BluetoothGatt connectToPairedWatch(Context context) {
        if (this.bluetoothGatt == null) {
            // load the previous profile if none is active
            ProfileManager profileManager = ProfileManager.getInstance(this.getApplicationContext());
            String previousProfileName = AppSettings.getInstance().getWatchName();

            if (profileManager.isProfileEmpty() &&
                    previousProfileName != null && !previousProfileName.isEmpty()) {
                profileManager.loadProfile(previousProfileName);
            }

            // Still null if no profile could be loaded.
            Profile activeProfile = profileManager.getProfile();
            if (activeProfile == null || !activeProfile.hasWatch()) {
                Log.d("BluetoothWatchService", "Cannot getPairedWatch. Profile is null or hasWatch is false");
                return null;
            }

            List watchDeviceIds = activeProfile.getWatches();
            Log.d("BluetoothWatchService", "Searching for watches " + watchDeviceIds);
            Iterator watchIterator = watchDeviceIds.iterator();
            // only the first assigned watch is considered
            if (watchIterator.hasNext()) {
                AssignedDevice watch = (AssignedDevice) watchIterator.next();

                TestDevice tmpWatch = watch.getDevice();

                /* returns false for a missing or invalid bluetooth address */
                if (tmpWatch.getMacAddress() != null && BluetoothAdapter.checkBluetoothAddress(tmpWatch.getMacAddress())) {
                    watchDevice = tmpWatch;
                    profileId = activeProfile.getProfileId();

                    // getRemoteDevice builds a device object from the address whether or not the
                    // device is in range.
                    BluetoothDevice watchBluetoothDevice = AppSettings.getInstance().getAdapter().getRemoteDevice(watchDevice.getMacAddress());
                    Log.d("BluetoothWatchService", "Is paired: " + watchBluetoothDevice.getType());

                    // Set before connectGatt so the first connection callback sees CONNECTING as
                    // the previous state; a failed attempt then takes the CONNECTING branch of
                    // handleConnectionError.
                    watchState = BluetoothProfile.STATE_CONNECTING;
                    // With autoConnect false this is a direct connection attempt; all events go to
                    // gattCallback.
                    bluetoothGatt = watchBluetoothDevice.connectGatt(context, false, gattCallback);

                    Notification notification = buildStatusNotification(getString(R.string.fn_connecting) + " " + tmpWatch.getSerialNumber());
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(2, notification);
                }
            }
        }
        return this.bluetoothGatt;
    }

    /**
     * Static, so it reads false until a service instance is created and again after onDestroy.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        isRunning = true;
        Log.d("BluetoothWatchService", "WatchService Created");
    }

    /**
     * Cancels the timer before closing so no further scheduled writes follow, then closes without
     * reconnecting and unregisters the receiver only if this instance registered it. The final
     * audit entry is dropped when no watch was set.
     */
    @Override
    public void onDestroy() {
        cancelCommandTimer();
        if (bluetoothGatt != null) {
            closeGatt(false);
        }

        if (receiverRegistered) {
            getApplicationContext().unregisterReceiver(PermissionsReceiver.getInstance());
            receiverRegistered = false;
        }

        isRunning = false;
        Log.d("BluetoothWatchService", "WatchService Destroyed");
        logWatchEvent(AuditEventType.APP_INFO, 9100, "WatchService Destroyed", this);
    }

    /**
     * Connects first, then creates the channel and moves the service to the foreground with
     * notification id 2, which later status notifications reuse. Repeated start commands keep the
     * existing GATT and skip receiver registration. START_STICKY asks the system to recreate the
     * service after it is killed, calling this again with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BluetoothWatchService", "Received start id " + startId + ": " + intent);

        bluetoothGatt = connectToPairedWatch(this);

        createServiceChannel();
        Notification notification = buildStatusNotification(getString(R.string.fn_starting));
        // Must come after createServiceChannel, since the notification names that channel.
        startForeground(2, notification);

        if (!receiverRegistered) {
            PermissionsReceiver.getInstance().register(this);
            receiverRegistered = true;
        }

        Log.d("BluetoothWatchService", "service started");
        logWatchEvent(AuditEventType.APP_INFO, 9100, "WatchService Started", this);

        return START_STICKY;
    }

    /**
     * Both outcomes end with the GATT closed and a new connection attempt: an accepted request is
     * followed by closeGattAndReconnect here, while a refused one has already closed and
     * reconnected inside requestDisconnect.
     */
    public void stopWatch() {
        if (requestDisconnect()) {
            closeGattAndReconnect();
        }
    }

    /**
     * Handed to clients by onBind; it declares no members.
     */
    public class LocalBinder extends Binder {

    }

}
