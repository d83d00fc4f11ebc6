/*
 * Runs a breath test with a paired Bluetooth breath sensor while the front camera records the
 * subject's face. Sensor messages arrive through messageHandler as status ("S:"), result ("T:") or
 * raw 16-byte replies. Status replies feed updateStatusAndInstructions, which sends the next
 * command, so the screen and the sensor move together through connection, warm-up, blowing and
 * completion. A result is checked against the stored device address, the watch name and a
 * one-character session code; a photo taken near the end of the test is chosen, and the result is
 * saved and uploaded on a background thread. stateLock guards connectionState and most test
 * fields, which the UI thread, AsyncTasks and worker threads share.
 */
package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.os.StatFs;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import com.dalvevik.trac.android.tracmobilemonitor.R;
import com.dalvevik.trac.android.tracmobilemonitor.model.BiometricVerificationResult;
import com.dalvevik.trac.android.tracmobilemonitor.model.CapturedPhoto;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;
import com.dalvevik.trac.android.tracmobilemonitor.model.ScheduledTest;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestResult;

import crash.CrashReporter;
import app.environment.AlarmScheduler;
import app.environment.AppSettings;
import app.environment.AuditEventType;
import app.environment.AuditLog;
import app.environment.BackgroundService;
import environment.BluetoothConnectionThread;
import com.google.android.gms.vision.CameraSource;
import app.environment.CountdownThread;
import app.environment.EnvironmentService;
import app.environment.PhotoHandler;
import app.environment.ProfileManager;
import app.environment.RetrieveProfileThread;
import app.environment.TestUploadTask;
import app.environment.WatchDataManager;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import app.messaging.MessageType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import app.tracking.LocationTrackingReceiver;
import app.tracking.ServiceMessageHandler;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.ConnectException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Screen that runs one test session at a time and also receives the profile-retrieval and upload
 * callbacks; onCreate calls onBluetoothReady directly when requestBluetoothPermissions reports the
 * permissions are already granted.
 */
public class MainActivity extends BaseBluetoothActivity implements RetrieveProfileThread.ProfileCallback, TestUploadTask.UploadListener {

    private static final String TAG = "MainActivity";
    /**
     * Request codes for the permission and activity-result APIs; onActivityResult also handles the
     * literal codes 4 (device list) and 1001.
     */
    private static final int REQUEST_CAMERA_PERMISSION_ID = 3;
    public static final int REQUEST_TEST_RESULT_ID = 5;
    private static final int REQUEST_NOTIFICATION_ID = 2;

    //used for timestamping the face notes
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss a z", Locale.US);

    /**
     * Static, so it follows the lifecycle of the most recent instance; startWarmup,
     * connectBluetooth, showPushNotification, updateStatusAndInstructions and the 30-second result
     * timeout all do nothing while it is false.
     */
    public static boolean activityResumed = false;
    /**
     * Grows with "\r\n"-separated entries appended from the UI thread, AsyncTasks and worker
     * threads; it is shown only when EnvironmentService reports debug mode, and onPause clears it.
     */
    public static String debugLog = "";

    //overlay views on top of the camera preview
    private TextView greetingView;
    /**
     * Also serves as the monitor in updateStatusAndInstructions, so banner updates coming from
     * different threads do not interleave.
     */
    private TextView instructionsView;
    /**
     * Visible only while the sensor reports "Warm" after warm-up has started; updateCountdown
     * hides it once its text reads "0".
     */
    private TextView countdownView;
    private TextView blinkReminderView;
    private TextView debugView;
    private ImageView crosshairView;
    private ImageView bluetoothIconView;
    private FrameLayout previewFrame;

    /**
     * At most one countdown runs at a time; startTimer reuses it when the message type matches and
     * time remains, and resetTestState and finishTest stop it and drop the reference.
     */
    private CountdownThread timerThread;

    /**
     * Sticky ACTION_BATTERY_CHANGED intent captured once in buildLayout; batteryLevel reads this
     * snapshot rather than a live value.
     */
    private Intent batteryStatus;

    //used to update main thread from socket I/O thread
    private ServiceMessageHandler messageHandler;

    /**
     * Null until connectBluetooth loads the paired device; while it is null the banner shows the
     * generic instructions and the disconnect receiver reacts to no device.
     */
    private BluetoothDevice selectedDevice;
    private BroadcastReceiver bluetoothReceiver;

    /**
     * Replaced on each onConnected and cleared by stopConnection; CommandTask writes to it only
     * while connectionState is 2.
     */
    private BluetoothConnectionThread socketThread;

    //statusInstructionsId is disconnectedInstructions, changeDeviceInstructions or connectedInstructions
    private int statusInstructionsId;
    /**
     * First field of the latest "S:" message, such as "Idle", "Warm", "Active", "Testing" or
     * "Complete"; reset to null when a connection starts, when shutdown is requested after a
     * result, and in onPause.
     */
    private String statusText;

    //used for encryption authentication
    private String sessionCode;

    private boolean awaitingActivityResult;

    /**
     * Built in initFaceDetector only after camera permission is granted, so without permission it
     * stays null and startCameraSource starts nothing; released on camera failure and in
     * onDestroy.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    /**
     * Set through setFaceTracker; collectNotes and onFaceIdChanged do nothing while it is null.
     */
    private BlinkTracker faceTracker;

    /**
     * pushShown holds back further notification screens until one is acknowledged; testFinished
     * keeps finishTest and startTimer from running twice per connection; uploadStarted keeps a
     * second valid result from starting another upload before onFinished.
     */
    private boolean pushShown = false;
    private boolean testFinished = false;
    private boolean uploadStarted = false;

    //timestamps of the test phases
    private Date warmupStartedAt = null;
    /**
     * startWarmup sets warmupStartedAt; blowStartedAt is set once blowing is seen with the camera
     * running; finishTest sets testCompletedAt; a "T:" message sets resultReceivedAt.
     * resetTestState clears all four.
     */
    private Date blowStartedAt = null;
    private Date testCompletedAt = null;
    private Date resultReceivedAt = null;

    /**
     * A fair SynchronousQueue has no capacity: a 16-byte sensor reply is handed over only while a
     * thread is polling, either requestAuthBytes (up to 20 s) or the V2 branch of
     * saveAndValidateResult (up to 5 s), so whichever thread is waiting receives it.
     */
    private final BlockingQueue responseQueue = new SynchronousQueue<>(true);

    //only change connectionState from somewhere that has stateLock (0 = not connected, 1 = connecting, 2 = connected)
    private int connectionState = 0;
    /**
     * Guards connectionState, statusText and socket writes; updateStatusAndInstructions takes it
     * while already holding the instructionsView monitor.
     */
    private final Object stateLock = new Object();

    /**
     * 19 characters; getRandomCode draws one of them as the session code, which the sensor must
     * return as the last character of the test code.
     */
    private final List<String> codeAlphabet = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "C", "E", "F", "G", "H", "J", "P", "U");

    /**
     * Set after the preview starts and cleared in onPause; blowStartedAt is stamped and photo
     * capture started only while it is true.
     */
    private boolean cameraRunning = false;

    //face tracker session id when blowing started
    private int blinkBaseline = -1;
    private boolean blinkDetected = false;

    //used for extracting photo from photoBuffer for upload
    private BiometricVerificationResult photoBuffer = new BiometricVerificationResult();

    //total number of pictures picked up during the test
    private int photosTaken = 0;

    //determines the reason shown in the banner - depending on state of the app
    private int instructionsResId = R.string.profilePendingInstructions;

    /**
     * returns whether at least the required number of bytes is available on the data partition
     */
    private boolean hasEnoughStorage(final long required) {
        // StatFs reads the free space on the data partition. onResume requires 5 * 1024 * 1024 =
        // 5,242,880 bytes and finishes the screen if fewer are free.
        final long actual = new StatFs(Environment.getDataDirectory().getAbsolutePath()).getAvailableBytes();
        Log.i(TAG, actual + "Bytes Available. Min " + required + " required.");
        return actual >= required;
    }

    /**
     * register a receiver with the Android OS to receive a disconnect signal.
     * if the selected device disconnects, CONNECTION_CLOSED is sent to the message handler
     */
    private void registerDisconnectReceiver() {
        // The receiver runs on the main thread. Disconnects from any device other than
        // selectedDevice are ignored, and a match is routed through messageHandler like the other
        // connection events. onPause unregisters it, so each onResume registers a fresh one.
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (selectedDevice != null && selectedDevice.equals(device)) {
                        messageHandler.obtainMessage(MessageType.CONNECTION_CLOSED.ordinal()).sendToTarget();
                    }
                }
            }
        };
        IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, disconnectFilter);
    }

    private boolean hasWarmupStarted() {
        // Reads warmupStartedAt under stateLock because status parsing runs on an AsyncTask thread
        // while screen refreshes run elsewhere.
        synchronized (stateLock) {
            return (warmupStartedAt != null);
        }
    }

    /**
     * processes status message received from breathalyzer device to determine whether state has changed
     *
     * @param parsed a list of data elements - parsed version of a message received from bluetooth device (status update messages only)
     */
    private void processStatusMessage(String[] parsed, TestResult testResult) {
        // Runs on a StatusParseTask background thread. Example: "S:Warm,85,12O4" arrives here as
        // ["Warm", "85", "12O4"], giving batteryLevel 0.85 and, after each letter O is replaced by
        // the digit 0, calibrationCounter 1204. A parse failure leaves that value null and is only
        // logged.
        if (parsed.length < 1) {
            return;
        }

        Float batteryLevel = null;
        Long calibrationCounter = null;
        synchronized (stateLock) {
            // Status messages that arrive before onConnected or after stopConnection are dropped,
            // so statusText changes only while fully connected.
            if (connectionState != 2) {
                return;
            }
            statusText = parsed[0];
            // Battery and counter are read only when there are at least three fields. Otherwise
            // both stay null when passed to setScaleAndTime.
            if (parsed.length >= 3){
                try {
                    batteryLevel = Float.parseFloat(parsed[1]) / 100;
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse batteryLevel from " + parsed[1] + ": " + e.getMessage());
                }
                try {
                    String calibrationCounterString = parsed[2].replace('O', '0');
                    calibrationCounter = Long.parseLong(calibrationCounterString);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse calibrationCounter from " + parsed[2] + ": " + e.getMessage());
                }
            }
            // The test result receives the sensor's battery and counter values only until the
            // sensor reports "Complete" or a result message arrives. While the result is not
            // ready, an "Idle" sensor triggers warm-up.
            if (!"Complete".equals(statusText) && (resultReceivedAt == null) && (testResult != null)) {
                //update batteryLevel and calibrationCounter
                testResult.setScaleAndTime(batteryLevel, calibrationCounter);
                if (!testResult.isReady()) {
                    switch (statusText) {
                        case "Idle":
                            // startWarmup changes views and starts the timer, so it is posted to
                            // the UI thread instead of running on this background thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startWarmup();
                                }
                            });
                            break;
                        default:
                            Log.d(TAG, "Received breathalyzer status " + statusText);
                    }
                }
            }
            // A "Complete" status ends the test only after blowing was seen and before finishTest
            // has stamped testCompletedAt, so repeated "Complete" messages do not finish the test
            // twice.
            if ("Complete".equals(statusText) && (testCompletedAt == null) && (blowStartedAt != null)) {
                finishTest();
                Log.d(TAG, "Set testCompletedAt in processStatusMessage");
            }
        }
    }

    /**
     * validates a test message (TRAC 1.0 or 2.1) and returns the intent for the result screen
     */
    private Intent processTestMessage(String[] parsed) {
        // Called from onBluetoothMessage with the fields of a "T:" message. Two fields are a test
        // code and a signature; three are a reading, a test code and the device MAC address; any
        // other count leaves testCode null. The checks run in order, and a later failure
        // overwrites an earlier error code. For example, a three-field message with a
        // four-character MAC and a three-character code ends with 2010, not 1010.
        Log.i(TAG, "Starting processTestMessage");
        // If no "Complete" status was seen first, the test is finished here, so the timer stops
        // and testCompletedAt exists for photo selection and the success intent.
        if (testCompletedAt == null) {
            finishTest();
        }

        Integer invalidResId = null;

        Float deviceData = null;
        final String macAddress;

        //identifies which check failed; every error code needs to be unique
        Integer tracErrorResId = null;
        String testCode = null;
        String signature = null;

        switch(parsed.length) {
            case 2:
                Log.d(TAG, "Processing TRAC 2.1 result");
                testCode = parsed[0];
                signature = parsed[1];
                break;
            case 3:
                Log.d(TAG, "Processing TRAC 1.0 result");
                try {
                    // An unparsable reading leaves deviceData null and does not by itself make the
                    // result invalid.
                    deviceData = Float.parseFloat(parsed[0]);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse deviceData from " + Arrays.toString(parsed) + ": " + e.getMessage());
                }
                testCode = parsed[1];
                macAddress = parsed[2];

                if (macAddress == null) {
                    tracErrorResId = 1000;
                    invalidResId = R.string.invalid_generic;
                } else if (macAddress.length() < 12) {
                    tracErrorResId = 1010;
                    invalidResId = R.string.invalid_generic;
                } else if( AppSettings.getInstance().getAddress() == null || !(AppSettings.getInstance().getAddress().replace(":","").equalsIgnoreCase(macAddress))) {
                    tracErrorResId = 1020;
                    invalidResId = R.string.invalid_generic;
                }
                Log.d(TAG, "deviceAddress=" + AppSettings.getInstance().getAddress() + " and macAddress=" + macAddress);
                break;
            default:
                tracErrorResId = null;
                invalidResId = null;
        }

        // The code must be exactly five characters, start with the watch name and end with this
        // session's code from getRandomCode. For example, with watch name "AB12" and session code
        // "C", only "AB12C" passes.
        if (testCode == null) {
            tracErrorResId = 2000;
            invalidResId = R.string.invalid_generic;
        } else if (testCode.length() != 5) {
            tracErrorResId = 2010;
            invalidResId = R.string.invalid_generic;
        } else if (!testCode.startsWith(AppSettings.getInstance().getWatchName())) {
            tracErrorResId = 2020;
            invalidResId = R.string.invalid_generic;
        } else if (!testCode.endsWith(getRandomCode())) {
            tracErrorResId = 2030;
            invalidResId = R.string.invalid_generic;
        }

        Bitmap testResultPhoto = null;
        // A photo is chosen only for a message that passed every check, and selectTestPhoto
        // empties the photo buffer. A missing, recycled or zero-sized bitmap fails with 3000.
        if (invalidResId == null) {
            testResultPhoto = selectTestPhoto();
            if (testResultPhoto == null || testResultPhoto.isRecycled() || testResultPhoto.getHeight() == 0 || testResultPhoto.getWidth() == 0) {
                tracErrorResId = 3000;
                invalidResId = R.string.invalid_generic;
            }
        }


        if (invalidResId != null) {
            // Each invalid outcome is written to the audit log under TEST_COMPLETE with its error
            // code before the invalid screen is built.
            AuditLog.getInstance().logEvent(AuditEventType.TEST_COMPLETE, tracErrorResId, AppSettings.getInstance().getWatchName(), getDataManager().getProfile() + "", getApplicationContext());
            return buildInvalidIntent(invalidResId, tracErrorResId);
        }
        // The test result comes from the loaded profile for the current watch name. Without a
        // profile it is null, and the result fails with 9000 even if every message check passed.
        final TestResult testResult = getTestResult();
        if (testResult != null) {
            Log.i(TAG, "got TestResult");
            //Test result is valid, so save testResult and photo, and upload test data

            saveAndValidateResult(testResultPhoto, testResult, deviceData, testCode, signature);
            // saveAndValidateResult works on its own thread, so the success intent is returned
            // before saving, validation and upload finish. A later validation failure opens
            // InvalidActivity on top.
            if (testResult.getSensorTime() != null) {
                final SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                // Device changes stay allowed only while the result's sensor time is below 20160;
                // canChangeDevice reads this flag.
                editor.putBoolean(getString(R.string.canChangeDevice), testResult.getSensorTime() < 20160L);
                editor.apply();
            }
            return buildSuccessIntent(testResult);
        } else {
            //no test result could be loaded from the profile
            tracErrorResId = 9000;
            invalidResId = R.string.invalid_generic;

            AuditLog.getInstance().logEvent(AuditEventType.TEST_COMPLETE, tracErrorResId, AppSettings.getInstance().getWatchName(), getDataManager().getProfile() + ": " + testResult, getApplicationContext());
            return buildInvalidIntent(invalidResId, tracErrorResId);
        }


    }

    /**
     * request the camera permission, showing the rationale first if the system asks for it
     */
    private void requestCameraPermission() {
        // When no rationale is needed, permission is requested at once. Otherwise an indefinite
        // Snackbar on the preview frame explains the need first and requests on OK. The answer
        // arrives in onRequestPermissionsResult with REQUEST_CAMERA_PERMISSION_ID.
        Log.w(TAG, "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA_PERMISSION_ID);
            return;
        }
        final View.OnClickListener listener = view -> ActivityCompat.requestPermissions(this, permissions,
                REQUEST_CAMERA_PERMISSION_ID);

        Snackbar.make(previewFrame, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener).show();
    }


    /**
     * stops the countdown timer, cameraPreview; sets objects to null; calls the garbage collector
     */
    private void resetTestState() {
        // Clearing sessionCode makes getRandomCode draw a new code for the next test, and the
        // fresh photo buffer drops every photo of the previous attempt. testFinished and
        // uploadStarted are not touched here; onConnected and onFinished clear them.
        if (timerThread != null) {
            timerThread.reset();
            timerThread = null;
        }

        if (cameraPreview != null) {
            cameraPreview.stopPreview();
        }

        warmupStartedAt = null;
        sessionCode = null;
        blowStartedAt = null;
        testCompletedAt = null;
        resultReceivedAt = null;
        photoBuffer = new BiometricVerificationResult();
        photosTaken = 0;
        blinkBaseline = -1;
        if (countdownView != null) {
            countdownView.setVisibility(View.INVISIBLE);
        }
        System.gc();
    }

    /**
     * request the profile for the current user
     */
    private void loadProfile() {
        // The request is asynchronous: onProfileLoaded or onError(Exception) answers later, while
        // a ConnectException thrown at once switches the banner reason to network unavailable.
        // updateGreeting runs either way with whatever profile is loaded now.
        instructionsResId = R.string.profilePendingInstructions;
        try {
            getDataManager().retrieveProfile(AppSettings.getInstance().getWatchName(), this);
        } catch (ConnectException e) {
            instructionsResId = R.string.networkUnavailableInstructions;
            Log.d(TAG, getString(R.string.networkUnavailableInstructions));
        }
        updateGreeting();
    }

    /**
     * stops the camera preview and countdown, schedules an invalid result if no test message arrives
     * within 30 seconds, and collects notes for the test result
     */
    private void finishTest() {
        // Called from processStatusMessage on a background thread or from processTestMessage.
        // testCompletedAt is stamped before the duplicate check, so a repeated call still moves it
        // forward. The synchronized block lets only the first call per connection stop the timer,
        // schedule the timeout and collect notes.
        cameraPreview.stopPreview();
        testCompletedAt = new Date();
        synchronized (this) {
            if (testFinished) {
                Log.d(TAG, "Ignoring duplicate test result message.");
                return;
            } else {
                testFinished = true;
            }
            if (timerThread != null) {
                timerThread.reset();
                timerThread = null;
            }
        }
        // If no result message has arrived yet, a single-thread scheduler gives the sensor 30
        // seconds. When it fires and there is still no result, the test is finished and the screen
        // is in front, error 4000 is logged, InvalidActivity opens and the connection is cleaned
        // up.
        if (resultReceivedAt == null) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(5);
                    if ((resultReceivedAt == null) && testFinished && activityResumed) {
                        AuditLog.getInstance().logEvent(AuditEventType.TEST_COMPLETE, 4000, AppSettings.getInstance().getWatchName(), getDataManager().getProfile().toString(), getApplicationContext());
                        int error = 4000;
                        Intent invalidIntent = buildInvalidIntent(R.string.invalid_generic, error);
                        startActivityForResult(invalidIntent, REQUEST_TEST_RESULT_ID);
                        Log.d(TAG, "Started invalidIntent");
                        cleanupConnection();
                    }
                }
            };
            final int TEST_TIMEOUT = 30;
            final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(action, TEST_TIMEOUT, TimeUnit.SECONDS);
            // The scheduled timeout still runs; the thread ends after it.
            executor.shutdown();
        }
        collectNotes();
    }

    /**
     * create and start the thread controlling the countdown timer
     */
    private void startTimer(int duration, final MessageType message, int interval) {
        // No countdown starts after the test has finished. A running timer with the same message
        // type and time left is reconfigured rather than replaced, so repeated warm-up triggers
        // keep one thread. Any other timer is reset, and a new CountdownThread reports to
        // messageHandler.
        if (testFinished) return;
        if (timerThread != null) {
            if (timerThread.isAlive() && message.equals(timerThread.getMessageType()) && (timerThread.getRemaining() > 0)) {
                timerThread.configure(duration, message, interval);
            } else {
                timerThread.reset();
                timerThread = null;
            }
        }
        if (timerThread == null) {
            timerThread = new CountdownThread(duration, message, interval, messageHandler);
            timerThread.start();
        }
    }

    /**
     * shows an error dialog if play services are unavailable, then starts the camera source
     */
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // A missing or outdated Play services install only shows the error dialog; starting the
        // camera is still attempted below.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            dlg.show();
        }

        // cameraSource is null until camera permission is granted, so nothing starts before then.
        // If starting fails, the source is released, a toast is shown and the activity finishes.
        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource);
                cameraRunning = true;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
                Toast.makeText(this, getString(R.string.unableToOpenCamera), Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    /**
     *  update text displayed on layout as the greeting message banner
     */
    private void updateGreeting() {
        // With a profile loaded, the banner greets the user by first name and foreground location
        // tracking starts if it is not already running. The method then calls
        // showPushNotification, which in turn refreshes the status banner.
        String greetingText = getString(R.string.greeting);
        final Profile profile = getDataManager().getProfile();
        if (profile != null) {
            greetingText = getString(R.string.welcome) + " " + profile.getFirstName() + "!";
            if (!LocationTrackingReceiver.isForegroundTracking()) {
                LocationTrackingReceiver.startForegroundTracking(profile);
                requestLocationUpdates();
            }
        }
        Log.i(TAG, "Greeting: " + greetingText);

        greetingView.setText(greetingText);

        showPushNotification();
    }

    /**
     * updates the overlays and the instruction banner from the current state and sends the next command to the breath sensor
     *
     * @param iTestResult the current test result, or null to load it from the profile
     */
    private void updateStatusAndInstructions(final TestResult iTestResult) {
        // This is one half of the polling loop. While connected and not complete, each refresh
        // ends by sending STATUS; StatusParseTask parses the "S:" reply, and its onPostExecute
        // calls this method again.
        if (!activityResumed) {
            return;
        }

        EnvironmentService service = EnvironmentService.getInstance();
        if ((service != null) && (service.isDebug())) {
            debugView.setVisibility(View.VISIBLE);
            debugView.setText(debugLog);
        } else {
            debugView.setVisibility(View.INVISIBLE);
        }

        // During warm-up the sensor reports "Warm". The countdown appears once warmupStartedAt is
        // set and its text is not "0"; any other status hides it.
        if ("Warm".equals(statusText)) {
            if ((countdownView.getVisibility() != View.VISIBLE) && (warmupStartedAt != null) && !"0".equals(countdownView.getText())) {
                countdownView.setVisibility(View.VISIBLE);
            }
        } else {
            if (countdownView.getVisibility() != View.INVISIBLE) {
                countdownView.setVisibility(View.INVISIBLE);
            }
        }

        // The blink reminder is shown only while the sensor reports that blowing is active or
        // being measured.
        if ("Active".equals(statusText) || "Testing".equals(statusText)) {
            if (blinkReminderView.getVisibility() != View.VISIBLE) {
                blinkReminderView.setVisibility(View.VISIBLE);
            }
        } else {
            if (blinkReminderView.getVisibility() != View.INVISIBLE) {
                blinkReminderView.setVisibility(View.INVISIBLE);
            }
        }


        synchronized (instructionsView) {
            String instructions;


            // The banner is chosen in this order: no selected device gives the generic
            // instructions; no profile gives the reason in instructionsResId; a completed test
            // gives the completion text; otherwise the connection status text appears, replaced by
            // the blow prompt during the test.
            if (selectedDevice == null) {
                instructions = getString(R.string.instructions);
            } else {
                final Profile profile = getDataManager().getProfile();
                if (profile == null) {
                    instructions = getString(instructionsResId);
                } else {
                    // The test counts as complete once finishTest has run, a result message has
                    // arrived, or the sensor reports "Complete" after blowing began. After a
                    // result has arrived, SHUTDOWN is sent and statusText cleared; that
                    // CommandTask then stops the connection.
                    if ((testCompletedAt != null) || (resultReceivedAt != null) || ((blowStartedAt != null) && ("Complete".equals(statusText)))) {
                        instructions = getString(R.string.testCompleteInstructions);
                        instructionsView.setText(instructions);
                        if (resultReceivedAt != null) {
                            synchronized (stateLock) {
                                Log.d(TAG, "Sending SHUTDOWN from updateStatusAndInstructions");
                                new CommandTask().execute("SHUTDOWN");
                                statusText = null;
                            }
                        }
                        return;
                    } else {
                        synchronized (stateLock) {
                            instructionsView.setClickable(false);
                            // The disconnected banner becomes the clickable change-device banner
                            // only when the saved preference allows a device change.
                            if ((statusInstructionsId == R.string.disconnectedInstructions) && canChangeDevice()) {
                                statusInstructionsId = R.string.changeDeviceInstructions;
                                instructionsView.setClickable(true);
                            }

                            instructions = getString(statusInstructionsId);
                            instructionsView.setText(instructions);
                        }
                        boolean executeOK = isTestReady();
                        TestResult testResult = iTestResult == null ? getTestResult() : iTestResult;

                        // Commands are sent only when there is a live socket thread and a test
                        // result from the profile.
                        if (executeOK && (socketThread != null) && socketThread.isAlive() && (testResult != null)) {
                            // Active or Testing without a warm-up means the sensor is ahead of
                            // this screen, so it gets RESET, which also drops the connection when
                            // the task completes. Once warm-up is done, the first refresh with the
                            // camera running stamps blowStartedAt, records the tracker's session
                            // id as blinkBaseline and starts photo capture; later refreshes only
                            // show the blow prompt.
                            if (("Active".equals(statusText)) || ("Testing".equals(statusText))) {
                                if (!hasWarmupStarted()) {
                                    new CommandTask().execute("RESET");
                                } else {
                                    instructionsView.setText(getString(R.string.blow));
                                    if ((blowStartedAt == null) && cameraRunning) {
                                        blowStartedAt = new Date();
                                        if (faceTracker != null) {
                                            blinkBaseline = faceTracker.getSessionId();
                                        }
                                        Log.d(TAG, "Test started at: " + blowStartedAt);
                                        //noinspection unchecked
                                        cameraPreview.startCapture(messageHandler);
                                    }
                                }
                            }

                            // STATUS is sent on every refresh that reaches this point, including
                            // the Idle and Warm states, which keeps status replies coming.
                            new CommandTask().execute("STATUS");
                        }
                        return;
                    }
                }
            }
            instructionsView.setText(instructions);
        }
    }

    /**
     * builds the overlay layout on top of the camera preview
     */
    private void buildLayout() {
        // Sizes scale with the display: a width of at least 1000 px gives 40 px margins, and a
        // height of at least 1000 px gives 50 px bars. For example, 1080 x 1920 gives margin 40
        // and height 50, while 720 x 960 gives 15 and 30.
        Display display = getWindowManager().getDefaultDisplay();
        int margin, size, height;
        Point screenSize = new Point();
        display.getSize(screenSize);

        size = screenSize.x;
        margin = size >= 1000 ? 40 : 15;
        height = screenSize.y >= 1000 ? 50 : 30;

        previewFrame = findViewById(R.id.flCameraPreview);
        cameraPreview = findViewById(R.id.preview);

        // The greeting, Bluetooth icon, instructions and countdown go into a RelativeLayout over
        // the preview, so the countdown can sit below view id 2. The crosshair, blink reminder and
        // debug view are added directly to the frame.
        final RelativeLayout wrapper = new RelativeLayout(this);
        wrapper.setLayoutParams(new RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        previewFrame.addView(wrapper);

        createGreetingView(size, margin, height);
        wrapper.addView(greetingView);
        wrapper.addView(bluetoothIconView);

        createInstructionsView(size, height);
        wrapper.addView(instructionsView);

        createCountdownView(margin, height);
        wrapper.addView(countdownView);

        createCrosshair(size, screenSize.y);
        previewFrame.addView(crosshairView);

        createBlinkReminder(margin, size, screenSize.y);
        previewFrame.addView(blinkReminderView);

        createDebugView(margin, size, screenSize.y);
        previewFrame.addView(debugView);

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver with a null receiver returns the current sticky battery intent without
        // registering anything; batteryLevel uses this single snapshot for every later test.
        batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

    }

    /*************************************************************************************
     ************************** Breath Sensor Interface Logic ****************************
     *************************************************************************************/

    /**
     * this is where warm-up for the breathalyzer workflow starts
     */
    private void startWarmup() {
        // Posted to the UI thread when an "Idle" status arrives. Repeated "Idle" messages within
        // 1000 ms of the last start are ignored. Otherwise a 10000 ms countdown with 1000 ms ticks
        // starts and the sensor is sent "TEST " plus the session code, e.g. "TEST C"; the final
        // test code must end with that code.
        if (!activityResumed) {
            return;
        }
        debugLog += "\r\nBeginning test";
        if ((warmupStartedAt == null) || (new Date().getTime() - warmupStartedAt.getTime() >= 1000)) {
            warmupStartedAt = new Date();

            startTimer(10000, MessageType.TIMER_WARMUP, 1000);
            countdownView.setText(String.valueOf(10000));
            String command = "TEST " + getRandomCode();
            new CommandTask().execute(command);
            Log.i(TAG, "Initiating breathalyzer test with command " + command);
        }
    }

    /**
     * runs after the "Complete" message is received from the bluetooth connection.
     */
    private void collectNotes() {
        // Sorts each closed-eye timestamp from the face tracker into four counts relative to
        // warm-up, blowing and the last five seconds before completion. Example: warm-up at
        // 10:00:00, blow at 10:00:12 and completion at 10:00:20 give a cut-off of 10:00:15. A
        // blink at 09:59:58 is ignored, 10:00:05 falls before the test, 10:00:14 during entry and
        // 10:00:17 after the result.
        final TestResult testResult = getTestResult();
        Log.d("Notes", "got testResult: " + testResult);
        blinkDetected = false;

        if ((warmupStartedAt == null) || (testCompletedAt == null) || (faceTracker == null)) {
            return;
        }

        final Date compareWith = new Date(testCompletedAt.getTime() - 5000);
        Date[] blinks = faceTracker.getClosedTimestamps().toArray(new Date[0]);
        int blinksBeforeTest = 0;
        int blinksDuringEntry = 0;
        int blinksAfterResult = 0;
        int ignoredBlinks = 0;

        for (Date blinkTime : blinks) {
            if (blinkTime.before(warmupStartedAt) || blinkTime.after(testCompletedAt)) {
                ignoredBlinks++;
            } else if (blinkTime.after(compareWith)) {
                blinksAfterResult++;
            } else if ((blowStartedAt != null) && (blinkTime.before(blowStartedAt))) {
                blinksBeforeTest++;
            } else {
                blinksDuringEntry++;
            }
        }

        // A tracker session id higher than the baseline taken when blowing started counts as no
        // blink, as does an empty timestamp list.
        if ((faceTracker.getSessionId() > blinkBaseline) || (faceTracker.getClosedTimestamps().size() <= 0)) {
            blinkDetected = false;
        } else {
            blinkDetected = true;
        }

        if (testResult != null) {
            // The summary, with the tracker start time and the four counts as
            // ignored/before/during/after (e.g. "Blinks: 0/1/2/1"), is stored through setTestCode,
            // and the Euler angle ranges go into the notes.
            String faceSummary = "Face@" + timeFormat.format(faceTracker.getStartedAt());
            faceSummary += " Blinks: " + ignoredBlinks + "/" + blinksBeforeTest + "/" + blinksDuringEntry + "/" + blinksAfterResult;
            testResult.setTestCode(faceSummary);
            testResult.appendNote("Euler Deltas = " + faceTracker.getRangeX()
                    + "," + faceTracker.getRangeY());
            Log.d("Notes", "notes: " + testResult.getNotes());
        }

    }

    /**
     * check if device can be changed
     */
    private boolean canChangeDevice() {
        // Reads the flag written after each valid result in processTestMessage; until one is
        // written it is false.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        return prefs.getBoolean(getString(R.string.canChangeDevice), false);
    }

    /**
     * shows the first unacknowledged scheduled test notification, then refreshes the status
     */
    private synchronized void showPushNotification() {
        // Synchronized so two callers cannot both see pushShown as false and open two notification
        // screens. Only the first test returned by the set's iterator is shown; the
        // acknowledgement in onActivityResult clears pushShown and calls back here for the next
        // one.
        if (!activityResumed) {
            return;
        }

        if (getDataManager().getProfile()==null) return;

        Set<?> tests = getDataManager().getProfile().getUnacknowledgedTests();
        if ((tests != null) && !tests.isEmpty() && !pushShown) {
            Intent notificationIntent = new Intent(this, NotificationActivity.class);
            notificationIntent.putExtra("com.dalvevik.trac.android.tracmobilemonitor.model.PushNotification",
                    (Serializable) tests.iterator().next());
            startActivityForResult(notificationIntent, REQUEST_NOTIFICATION_ID);
            pushShown = true;
        }

        // The status banner is refreshed even when no notification is shown.
        updateStatusAndInstructions(null);
    }

    /**
     * the test is always considered ready
     */
    private boolean isTestReady() {
        return true;
    }

    /**
     * sends SHUTDOWN to the breath sensor device if connected and resets the test state
     */
    private void cleanupConnection() {
        // SHUTDOWN is sent only over a live, fully connected socket, and its CommandTask then
        // stops the connection. The test state is reset at once, without waiting for the command
        // to go out.
        if (connectionState == 2) {
            synchronized (stateLock) {
                if ((socketThread != null) && socketThread.isAlive()) {
                    Log.d(TAG, "Sending SHUTDOWN from cleanup");
                    new CommandTask().execute("SHUTDOWN");
                }
            }
        }
        resetTestState();
    }

    /**
     * disconnect from breath sensor device and clean up threads used in handling the bluetooth connection
     */
    private void stopConnection(boolean whenConnected) {
        // With whenConnected true, only a full connection (state 2) is torn down and an attempt in
        // progress (state 1) keeps running; with false, both are torn down. Either way the state
        // returns to 0, the socket thread is cancelled and dropped, and AppSettings abandons any
        // pending connect.
        synchronized (stateLock) {
            if (connectionState == 0) {
                return;
            }
            if (whenConnected && (connectionState != 2)) {
                return;
            }
            if (socketThread != null) {
                if (socketThread.isAlive()) {
                    socketThread.cancel();
                }
            }
            connectionState = 0;
            socketThread = null;
            AppSettings.getInstance().cancelConnect();
        }
    }

    /**
     * on a background thread: saves the photo, completes the test result (V1 with the device data,
     * V2 with the encrypted data received from the device), then either shows the invalid result
     * or uploads the profile
     */
    private void saveAndValidateResult(final Bitmap photo, final TestResult result, final Float deviceData, final String testCode, final String signature) {
        // The test time, location and phone battery level are read on the calling thread before
        // the worker starts, so a later reset of testCompletedAt does not affect this result.
        final Date testTime = testCompletedAt;
        final Location location = getLocation();
        final float batteryLevel = batteryLevel();

        Runnable action = new Runnable() {
            @Override
            public void run() {
                // Runs at thread priority 1. A failed photo save is recorded as a note on the
                // result and does not by itself make the result invalid.
                Process.setThreadPriority(1);
                boolean isValid;

                File photoFile = null;
                try {
                    if (photo != null) {
                        photoFile = PhotoHandler.saveImage(photo, testTime, getApplicationContext());
                        Log.d(TAG, "Saved photo");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Unable to save photo: " + e.getMessage());
                    e.printStackTrace();
                    result.appendNote("Unable to save photo: " + e.getMessage());
                }

                // A result without a signature is TRAC 1.0, whose reading is deviceData from
                // processTestMessage.
                if ((signature == null) || signature.isEmpty()) {
                    isValid = result.completeWithPhoto(deviceData, testCode, signature, location, batteryLevel, testTime, photo, photoFile);
                    Log.i(TAG, "set V1 test data. isValid: " + isValid);
                } else {
                    try {
                        Log.d(TAG, "Polling Start");
                        // Waits up to 5 seconds for the 16-byte reply that onBluetoothMessage
                        // hands over through responseQueue. On timeout, poll returns null and that
                        // null is passed to completeWithDigest.
                        final byte[] encryptedData = (byte[]) responseQueue.poll(5, TimeUnit.SECONDS);
                        Log.i(TAG, "Polling End");
                        Log.i(TAG, "encryptedData: " + encryptedData);
                        isValid = result.completeWithDigest(encryptedData, testCode, signature, location, batteryLevel, testTime, photo, photoFile);
                        Log.i(TAG, "set V2 test data. isValid: " + isValid);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Interrupted polling for encryptedData");
                        e.printStackTrace();
                        isValid = false;
                    }
                }

                try {
                    // For an invalid result, when a profile is loaded, its callback is told false
                    // and the saved photo is deleted; error 5000 is then logged and
                    // InvalidActivity opened from this worker thread.
                    if (!isValid) {
                        int error = 5000;
                        Intent invalidIntent = buildInvalidIntent(R.string.invalid_generic, error);

                        if (getDataManager().getProfile() != null) {
                            getDataManager().getProfile().notifyCallback(false);
                            debugLog += "\r\nRemoving Invalid Test: " + result;
                            if ((photoFile != null) && (photoFile.exists())) {
                                photoFile.delete();
                            }
                        }

                        AuditLog.getInstance().logEvent(AuditEventType.TEST_COMPLETE, error, AppSettings.getInstance().getWatchName(), getDataManager().getProfile() + ": " + result, getApplicationContext());
                        startActivityForResult(invalidIntent, REQUEST_TEST_RESULT_ID);
                    } else if (!uploadStarted) {
                        // A valid result saves the profile and starts one upload. onFinished or
                        // onError(Throwable) reports back, and onFinished clears uploadStarted.
                        Log.d(TAG, "Starting upload");
                        getDataManager().getProfile();
                        getDataManager().saveProfile();
                        getDataManager().uploadTestResult(AppSettings.getInstance().getWatchName(), MainActivity.this);
                        uploadStarted = true;

                    }
                } catch (ConnectException e) {
                    Log.e(TAG, "Upload failed: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        //start the thread
        new Thread(action).start();
    }

    /**
     * createBlinkReminder - put the reminder to blink in the cameraPreview box
     */
    private void createBlinkReminder(int margin, int size, int height) {
        // Large semi-transparent green text (alpha 160 of 255), hidden until
        // updateStatusAndInstructions sees an Active or Testing status.
        blinkReminderView = new TextView(this);
        blinkReminderView.setPadding(15, 15, 15, 5);
        blinkReminderView.setText(getString(R.string.blink_reminder));
        blinkReminderView.setGravity(Gravity.CENTER);
        blinkReminderView.setTypeface(blinkReminderView.getTypeface(), Typeface.NORMAL);
        blinkReminderView.setTextColor(Color.argb(160, 34, 177, 76));
        blinkReminderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, height);
        lp.setMargins(margin, 40, margin, 0);
        lp.addRule(RelativeLayout.BELOW, 2);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        blinkReminderView.setLayoutParams(lp);
        blinkReminderView.setVisibility(View.INVISIBLE);
    }

    /**
     * build the face detector and the camera source which takes pictures while the camera preview is running
     */
    private void initFaceDetector() {
        // The detector works in accurate mode and tracks only the most prominent face;
        // DetectorTrackerFactory gives each tracked face a FaceTrackingHandler. If the detector
        // reports that it is not operational, it is still wired to the camera below.
        FaceDetector detector = new FaceDetector.Builder(getApplicationContext())
                .setMode(FaceDetector.ACCURATE_MODE)
                .setTrackingEnabled(true)
                .setProminentFaceOnly(true)
                .build();

        MultiProcessor.Factory factory = new DetectorTrackerFactory();
        detector.setProcessor(new MultiProcessor.Builder(factory).build());

        if (!detector.isOperational()) {
            Log.w(TAG, "Face detector dependencies are not yet available.");
        }

        // Frames come from the front camera at a requested 960 x 720 and 15 fps; startCameraSource
        // runs this source in the preview.
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setRequestedPreviewSize(960, 720)
                .setFacing(CameraSource.CAMERA_FACING_FRONT)
                .setRequestedFps(15.0f)
                .build();
    }

    /**
     * createCountdownView
     */
    private void createCountdownView(int margin, int height) {
        // The width is fixed at 200 px, and the height is the bar height plus the text size in
        // pixels; at a density of 2, 50 dp text is 100 px, so a 50 px bar gives 150 px. The view
        // sits below the instructions (id 2) and starts hidden.
        countdownView = new TextView(this);
        countdownView.setPadding(15, 15, 15, 5);
        countdownView.setText("5");
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setTypeface(countdownView.getTypeface(), Typeface.BOLD);
        countdownView.setTextColor(Color.GREEN);
        countdownView.setShadowLayer(7, 7, 7, Color.BLACK);
        countdownView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, height + (int) countdownView.getTextSize());
        lp.setMargins(margin, 40, margin, 0);
        lp.addRule(RelativeLayout.BELOW, 2);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        countdownView.setLayoutParams(lp);
        countdownView.setVisibility(View.INVISIBLE);
    }

    /**
     * initialize the crosshair
     */
    private void createCrosshair(int size, int height) {
        // Spans the full width and nine tenths of the screen height (1920 px tall gives 1728 px),
        // scaled to fit without cropping.
        crosshairView = new ImageView(this);
        crosshairView.setImageResource(R.drawable.test_crosshairs);
        crosshairView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, height * 9 / 10);
        lp.gravity = Gravity.START;
        lp.setMargins(0, 0, 0, 0);
        crosshairView.setLayoutParams(lp);
    }

    /**
     * create component for debug view
     */
    private void createDebugView(int margin, int size, int height) {
        // Red text at full width and screen height; every status refresh sets its visibility and
        // text from debugLog.
        debugView = new TextView(this);
        debugView.setPadding(15, 15, 15, 5);
        debugView.setText("debug");
        debugView.setGravity(Gravity.CENTER_VERTICAL);
        debugView.setTextColor(Color.RED);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, height);
        lp.setMargins(margin, 40, margin, 0);
        lp.addRule(RelativeLayout.BELOW, 2);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        debugView.setLayoutParams(lp);
        debugView.setVisibility(View.INVISIBLE);
    }

    /**
     * createGreetingView
     */
    private void createGreetingView(int size, int margin, int height) {
        // Gets view id 1 so the instructions banner can be placed below it; its height is the bar
        // height plus the text size in pixels.
        greetingView = new TextView(this);
        greetingView.setId(1);
        greetingView.setText(getString(R.string.greeting));
        greetingView.setPadding(15 + margin, 5, 15 + margin, 5);
        greetingView.setBackgroundColor(Color.BLACK);
        greetingView.setTextColor(Color.LTGRAY);
        greetingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        int textHeight = height + (int) greetingView.getTextSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, textHeight);
        lp.setMargins(0, 0, 0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        greetingView.setLayoutParams(lp);


        //create bluetooth icon using Greeting Layout dimensions (height*width)
        bluetoothIconView = new ImageView(this);
        bluetoothIconView.setImageResource(R.drawable.icon_nobluetooth);
        // The icon is a square as tall as the greeting, pushed toward the right edge by its left
        // margin. For example, width 1080, side 105 and margin 40 give a left margin of 935.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(textHeight, textHeight);
        iconParams.setMargins(size - textHeight - margin, 0, 0, 0);
        bluetoothIconView.setLayoutParams(iconParams);
    }

    /**
     * instruction banner; when the device can be changed, tapping it drops the connection and asks for a device
     */
    private void createInstructionsView(int size, int height) {
        // Gets view id 2, which the countdown, blink reminder and debug view refer to.
        instructionsView = new TextView(this);
        instructionsView.setId(2);
        instructionsView.setText(getString(R.string.instructions));
        instructionsView.setPadding(15, height / 5, 15, height / 5);
        instructionsView.setBackgroundColor(ContextCompat.getColor(this, R.color.TRAC_Background));
        instructionsView.setTextColor(ContextCompat.getColor(this, R.color.TRAC_Text));
        instructionsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        instructionsView.setGravity(Gravity.CENTER_HORIZONTAL);

        int textHeight = height + (int) instructionsView.getTextSize();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, textHeight);
        lp.setMargins(0, 0, 0, 0);
        lp.addRule(RelativeLayout.BELOW, 1);
        instructionsView.setLayoutParams(lp);
        // The tap listener is attached only if a device change was allowed when the layout was
        // built. A tap drops any connection, and connectBluetooth(false) opens the watch status or
        // device list screen.
        if (canChangeDevice()) {
            instructionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopConnection(false);
                    connectBluetooth(false);
                }
            });
        }
    }


    /*****************************************************************************************
     ******************************* Bluetooth Connection Logic ******************************
     *****************************************************************************************/

    /**
     * connects to the saved device when attemptPairing is true; otherwise, or when no device is available,
     * opens the watch status or the device selection screen
     */
    private void connectBluetooth(final boolean attemptPairing) {
        // Does nothing while the screen is not in front or after the sensor has reported
        // "Complete". With attemptPairing false it always takes the chooser path: with a known
        // watch name WatchStatusActivity opens, otherwise the device list opens for request 4.
        if (!activityResumed) {
            return;
        }
        if ("Complete".equals(statusText)) {
            return;
        }

        selectedDevice = attemptPairing ? AppSettings.getInstance().getPairedDevice(this) : null;
        if (selectedDevice == null) {
            if (AppSettings.getInstance().getWatchName() != null) {
                Intent intent = new Intent(this, WatchStatusActivity.class);
                startActivity(intent);
            } else {
                Intent serverIntent = new Intent(this, DisplayPairedDevicesActivity.class);
                startActivityForResult(serverIntent, 4);
            }
        } else {
            // A connection starts only from state 0, so repeated calls while connecting or
            // connected do nothing. The test state is reset and the banner shows the disconnected
            // text; state 1 lasts until onConnected moves it to 2.
            synchronized (stateLock) {
                if (connectionState == 0) {
                    resetTestState();
                    statusInstructionsId = R.string.disconnectedInstructions;
                    statusText = null;
                    updateStatusAndInstructions(null);
                    AppSettings.getInstance().connect(selectedDevice, messageHandler);
                    connectionState = 1;
                }
            }
        }
    }

    /**
     * requests for authentication byte array from the breath sensor device
     */
    private byte[] requestAuthBytes() {
        // AUTH goes through the thread pool rather than AsyncTask's default serial executor, so it
        // does not queue behind other command tasks while this thread blocks. The reply is the
        // next 16-byte message from the sensor, handed over through responseQueue; the result is
        // null if none arrives within 20 seconds.
        byte[] authenticationBytes = null;
        try {
            new CommandTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "AUTH");
            authenticationBytes = (byte[]) responseQueue.poll(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            debugLog += "\r\nInterrupted polling for authenticationBytes: " + e.getMessage();
            Log.e(TAG, "Interrupted polling for authenticationBytes: " + e.getMessage());
            e.printStackTrace();
        }
        return authenticationBytes;
    }

    /**** convenience methods for accessing shared variables ****/

    /**
     * @param start - not used
     */
    private BiometricVerificationResult getPhotoBuffer(Date start) {
        return photoBuffer;
    }


    /**
     * selectTestPhoto
     */
    private Bitmap selectTestPhoto() {
        // photos taken before start are not valid for the test
        Date start = new Date(testCompletedAt.getTime() - 5000);
        // optimal is the preferred time of the frame for visual verification
        Date optimal = new Date(testCompletedAt.getTime() - 3500);
        CapturedPhoto photo = null;
        Bitmap testResultPhoto = null;
        Date photoTakenAt = null;

        Log.d(TAG, "Using start=" + start);
        Log.d(TAG, "Using optimal=" + optimal);
        // The photo is whichever one takeBestPhoto picks for the time 3.5 seconds before
        // completion, and it must be newer than 5 seconds before completion. For example,
        // completion at 10:00:20 targets 10:00:16.5 and rejects photos from 10:00:15 or earlier.
        final BiometricVerificationResult buffer = getPhotoBuffer(start);
        if (buffer != null) {
            Log.d(TAG, "Captured Photos: " + buffer.getPhotoQueue().size());
            photo = buffer.takeBestPhoto(optimal);
        }
        // The buffer is replaced whether or not a photo was found, so a second call for the same
        // test finds nothing.
        this.photoBuffer = new BiometricVerificationResult();
        if ((photo != null) && photo.getCreatedAt().after(start)) {
            try {
                testResultPhoto = photo.getBitmap();
            } catch (OutOfMemoryError e) {
                // If decoding the bitmap runs out of memory, the screen shows the message and
                // finishes, and the null photo makes processTestMessage fail with 3000.
                System.gc();
                testResultPhoto = null;
                showOutOfMemory();
            }
            photoTakenAt = photo.getCreatedAt();
            Log.d(TAG, "Using testResultPhoto");
        }
        Log.d(TAG, "Using photo taken at " + photoTakenAt);

        return testResultPhoto;
    }

    /**
     * loads testResult from profile
     * this could return null (if profile were not loaded)
     */
    private TestResult getTestResult() {
        // Looks the result up on each call by the current watch name in whichever profile is
        // loaded.
        return getDataManager().getProfile() == null ? null : getDataManager().getProfile().resolveTestResult(AppSettings.getInstance().getWatchName());
    }

    /**
     * create intent for a successful test result
     */
    private Intent buildSuccessIntent(TestResult iTestResult) {
        Log.d(TAG, "Creating successIntent");
        Intent successIntent = new Intent(this, FinishedActivity.class);
        // Only the completion time is passed, and testCompletedAt must already be set;
        // processTestMessage ensures this through finishTest.
        successIntent.putExtra("com.dalvevik.trac.android.tracmobilemonitor.model.TestResult.takenAt", testCompletedAt.getTime());


        return successIntent;
    }

    /**
     * create intent for an invalid test result
     */
    private Intent buildInvalidIntent(Integer detail, Integer invalidResult) {
        Log.d(TAG, "Creating invalidIntent");
        Intent invalidIntent = new Intent(this, InvalidActivity.class);
        // detail is a string resource id for the message and invalidResult the numeric error code,
        // e.g. R.string.invalid_generic with 2030.
        invalidIntent.putExtra("EXTRA_INVALID_DETAIL", detail);
        invalidIntent.putExtra("EXTRA_ERROR_CODE", invalidResult);

        return invalidIntent;
    }

    /**
     * batteryLevel()
     */
    private float batteryLevel() {
        // Divides level by scale from the snapshot taken in buildLayout, e.g. 45 / 100 = 0.45; if
        // both extras are missing, -1 / -1 gives 1.0.
        return ((float) batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
    }

    /**
     * Gets an instance of the singleton's ProfileManager
     *
     * @return A ProfileManager instance
     */
    private ProfileManager getDataManager() {
        return ProfileManager.getInstance(this.getApplicationContext());
    }

    /**
     * get random code for sessionCode
     */
    private String getRandomCode() {
        // Draws one of the 19 alphabet characters with SecureRandom once per test and caches it in
        // sessionCode until resetTestState clears it, so the TEST command and the later check of
        // the result's last character use the same value.
        if (sessionCode == null) {
            final Random random = new SecureRandom();
            sessionCode = codeAlphabet.get(random.nextInt(codeAlphabet.size()));
        }
        return sessionCode;
    }

    /**
     * Tears down only a full connection, marks the banner as disconnected and retries the saved
     * device; connectBluetooth does nothing unless the state is back to 0.
     */
    public void onBluetoothLost() {
        stopConnection(true);
        statusInstructionsId = R.string.disconnectedInstructions;
        bluetoothIconView.setImageResource(R.drawable.icon_nobluetooth);
        connectBluetooth(true);
    }

    /**
     * A face id other than null or -1 counts as a face in view and triggers a status refresh,
     * which can start photo capture once blowing is detected.
     */
    public void onFaceIdChanged(Integer faceId) {
        boolean facePresent = (faceId != null) && (faceId != -1);
        if ((faceTracker == null)) {
            return;
        }
        Log.d(TAG, "faceId = " + faceId);

        if (facePresent) {
            updateStatusAndInstructions(null);
        }

    }

    /**
     * Also passes the tracker to the preview through setFaceGraphic; collectNotes and blowing
     * detection read it from this field.
     */
    public void setFaceTracker(BlinkTracker faceTracker) {
        this.faceTracker = faceTracker;
        this.cameraPreview.setFaceGraphic(faceTracker);
    }

    /* * * * * * * * * * * * * * message queue handlers * * * * * * * * * * * */

    public void onBluetoothMessage(Message msg) {
        // Messages are told apart by prefix after trimming: "S:" status replies are parsed off the
        // UI thread by StatusParseTask, "T:" results are handled here, and anything else must be
        // exactly 16 raw bytes for responseQueue; other content is only logged.
        Log.i("ThreadHandler", "Processing MESSAGE_READ for " + msg.arg1 + " bytes");
        byte[] readBuf = (byte[]) msg.obj;
        String message = new String(readBuf).trim();
        Log.d("ThreadHandler", "Received message: " + message);
        if (message.startsWith("S:")) {
            new StatusParseTask().execute(message);

        } else if (message.startsWith("T:")) {
            debugLog += "\r\nReceived message: " + message;
            // resultReceivedAt is set first so the 30-second timeout from finishTest sees a result
            // and stays silent. Example: "T:12.5,AB12C,001122AABBCC," loses its prefix and
            // trailing comma and splits into three fields, the form with a reading and a MAC
            // address.
            resultReceivedAt = new Date();
            int len = message.length();
            if (message.endsWith(",")) {
                len -= 1;
            }
            String[] parsed = message.substring(2, len).split("[,]");
            Intent resultIntent = processTestMessage(parsed);
            startActivityForResult(resultIntent, REQUEST_TEST_RESULT_ID);
            Log.d(TAG, "Started finishedIntent");
            // After the result screen opens, the sensor is shut down and the test state reset; a
            // RESULT_OK from that screen then finishes this activity.
            cleanupConnection();
        } else {
            Log.d("ThreadHandler", "readBuf: " + Arrays.toString(readBuf));

            if (readBuf.length == 16) {
                final byte[] encryptedData = readBuf;
                // The hand-off runs on its own thread because offer blocks for up to 20 seconds
                // until a poller takes the bytes. If nothing polls in that time, offer returns
                // false and the bytes are dropped.
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(1);
                        try {
                            Log.i("ThreadHandler", "encryptedData offered");
                            debugLog += "\r\nencryptedData offered";
                            responseQueue.offer(encryptedData, 20, TimeUnit.SECONDS);
                            Log.i("ThreadHandler", "encryptedData taken");
                        } catch (InterruptedException e) {
                            debugLog += "\r\nInterrupted while putting encryptedData: " + e.getMessage();
                            Log.e("ThreadHandler", "Interrupted while putting encryptedData: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                };
                //start the thread
                new Thread(action).start();
            } else {
                Log.e("ThreadHandler", "Unexpected message received from Bluetooth device: " + message);
                debugLog += "\r\nUnexpected message: " + message;
            }
        }
    }

    /**
     * Unlike onBluetoothLost, this tears down any connection state, including an attempt still in
     * progress, before reconnecting to the saved device.
     */
    public void onBluetoothError(Message msg) {
        if ((msg.obj != null) && msg.obj instanceof Exception) {
            Log.d("ThreadHandler", ((Exception) msg.obj).getMessage());
        }
        stopConnection(false);

        statusInstructionsId = R.string.disconnectedInstructions;
        bluetoothIconView.setImageResource(R.drawable.icon_nobluetooth);
        connectBluetooth(true);
    }

    /**
     * Shows the out-of-memory message and closes the screen; bitmap decoding, layout building and
     * upload errors all lead here.
     */
    public void showOutOfMemory() {
        Toast.makeText(this, getString(R.string.outOfMemory), Toast.LENGTH_LONG).show();
        finish();
    }

    public void onPhotoCaptured(CapturedPhoto photo) {
        // removeExpired runs before each new photo is queued. The lock is the current buffer
        // object, which resetTestState and selectTestPhoto replace with a new one.
        synchronized (photoBuffer) {
            photoBuffer.removeExpired();
            photoBuffer.getPhotoQueue().offer(photo);
            photosTaken++;
        }
        Log.i("ThreadHandler", "Picture " + photosTaken + " taken at " + photo.getCreatedAt());
    }

    public void onSocketError(Message msg) {
        // Only the banner and icon change; the connection state is left as it is.
        statusInstructionsId = R.string.disconnectedInstructions;
        bluetoothIconView.setImageResource(R.drawable.icon_nobluetooth);
        updateStatusAndInstructions(null);
        Log.e("Socket Error", msg.obj.toString());
    }

    public void onConnected(Message msg) {
        // Entering state 2 allows a new test (testFinished false), replaces any old socket thread
        // with one reading the new socket, and loads the profile when there is no service token.
        // The refresh after the lock can send the first STATUS, which starts the polling loop.
        synchronized (stateLock) {
            connectionState = 2;
            testFinished = false;
            statusInstructionsId = R.string.connectedInstructions;
            if (socketThread != null) {
                socketThread.cancel();
            }
            socketThread = new BluetoothConnectionThread((BluetoothSocket) msg.obj, messageHandler);
            socketThread.start();
            bluetoothIconView.setImageResource(R.drawable.icon_bluetooth);

            if ((EnvironmentService.getInstance()==null) || (EnvironmentService.getInstance().getToken()==null)) {
                loadProfile();
            }
        }
        updateStatusAndInstructions(null);
    }

    public void updateCountdown(long millisUntilFinished) {
        // Shows half the remaining seconds plus one half, rounded up: 10000 ms gives ceil(5.5) =
        // 6, 3000 ms gives ceil(2.0) = 2, and 1000 ms gives ceil(1.0) = 1. The view hides when the
        // text reads "0".
        Double remaining = Math.ceil((millisUntilFinished / 1000.0 / 2.0 + .5));
        countdownView.setText(String.valueOf(remaining.intValue()));
        if (countdownView.getText().equals("0")) {
            countdownView.setVisibility(View.INVISIBLE);
            Log.d(TAG, "Removed countdown");
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // Logged as an upload error. Running out of memory closes the screen; any other error is
        // audited as APP_ERROR 6100, and BackgroundService is asked to check the profile.
        String error = "Upload Error: " + throwable.getMessage();
        Log.e(TAG, error);
        debugLog += "\r\n " + error;

        if (throwable instanceof OutOfMemoryError) {
            showOutOfMemory();
        } else {
            AuditLog.getInstance().logEvent(AuditEventType.APP_ERROR, 6100, AppSettings.getInstance().getWatchName(), getDataManager().getProfile() + ": " + throwable.getLocalizedMessage(), getApplicationContext());
            BackgroundService.getInstance().checkProfile(getApplicationContext());
        }
    }

    @Override
    public void onError(Exception e) {

        // Logged as a profile retrieval error: the banner switches to the server-unavailable
        // reason, the failure is audited as AUTHENTICATION 6200, and BackgroundService checks the
        // profile.
        debugLog += "\r\nRetrieve Exception: " + e.getMessage();

        instructionsResId = R.string.serverUnavailableInstructions;
        updateStatusAndInstructions(null);
        Log.e("HTTP Error", e.getMessage());
        AuditLog.getInstance().logEvent(AuditEventType.AUTHENTICATION, 6200, AppSettings.getInstance().getWatchName(), "Retrieve Profile Exception: " + e.getMessage(), getApplicationContext());
        BackgroundService.getInstance().checkProfile(getApplicationContext());

    }

    /********************************** lifecycle ****************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 4 is the device list: a chosen name and address are stored and, if
        // storePairedDevice reports success, the profile is loaded. A RESULT_OK from the test
        // result screen saves the profile and closes this screen.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (resultCode == Activity.RESULT_OK && data.hasExtra("com.dalvevik.trac.android.tracmobilemonitor.DEVICE_NAME") && data.hasExtra("com.dalvevik.trac.android.tracmobilemonitor.DEVICE_ADDRESS")) {
                    String name = data.getExtras().getString("com.dalvevik.trac.android.tracmobilemonitor.DEVICE_NAME");
                    String address = data.getExtras().getString("com.dalvevik.trac.android.tracmobilemonitor.DEVICE_ADDRESS");
                    if (AppSettings.getInstance().storePairedDevice(this, name, address)) {
                        loadProfile();
                    }
                }
                break;
            case 1001:
                awaitingActivityResult = false;
                break;
            case REQUEST_NOTIFICATION_ID:
                if (resultCode == Activity.RESULT_OK) {
                    // The acknowledged test is matched by schedule id in the loaded profile,
                    // stamped and saved; if the id is not found, nothing is stamped.
                    ScheduledTest notif = (ScheduledTest) data.getSerializableExtra("com.dalvevik.trac.android.tracmobilemonitor.model.PushNotification");
                    if ((notif != null) && (getDataManager().getProfile() != null)) {
                        ScheduledTest match = getDataManager().getProfile().findTestById(notif.getScheduleId());
                        if (match != null) {
                            match.setAcknowledgedAt(new Date());
                            getDataManager().saveProfile();
                        }
                    }
                    // allows the next notification to be shown
                    pushShown = false;
                    showPushNotification();
                }
                break;
            case REQUEST_TEST_RESULT_ID:
                if (resultCode == RESULT_OK) {
                    getDataManager().saveProfile();
                    testFinished = false;
                    this.finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reports are pointed at the service base URL before anything else runs.
        // messageHandler is created before the layout and before anything that connects, times or
        // tracks faces, because those report to it.
        CrashReporter.init(this, EnvironmentService.getBaseUrl()+"/rest/util/crashReport");
        Log.i(TAG, "Phone: " + Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE);
        try {
            setContentView(R.layout.activity_main);
            messageHandler = new ServiceMessageHandler(this);
            buildLayout();

            if (requestBluetoothPermissions()) {
                onBluetoothReady();
            }
        } catch (OutOfMemoryError e)
        {
            // An out-of-memory error while inflating or building views closes the screen with a
            // message.
            System.gc();
            showOutOfMemory();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    @Override
    protected void onPause() {
        // With no status or an idle sensor, the connection is dropped directly. Mid-test the
        // sensor gets RESET, and after completion or a result it gets SHUTDOWN; both stop the
        // connection when their task finishes. The session is then reset, so returning to the
        // screen starts a new test with a new session code.
        super.onPause();
        activityResumed = false;
        cameraPreview.pause();
        cameraRunning = false;

        if ((statusText == null) || "Idle".equals(statusText)) {
            stopConnection(false);
        } else {
            synchronized (stateLock) {
                if ((resultReceivedAt == null) && (!"Complete".equals(statusText))) {
                    new CommandTask().execute("RESET");

                } else {
                    Log.d(TAG, "Sending SHUTDOWN from onPause");
                    new CommandTask().execute("SHUTDOWN");
                }
            }


        }

        statusText = null;
        resetTestState();
        debugLog = "";
        EnvironmentService.setActivity(null);
        // Pairs with registerDisconnectReceiver in onResume.
        unregisterReceiver(this.bluetoothReceiver);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Only the camera request is handled here; other request codes go to the superclass.
        if (requestCode != REQUEST_CAMERA_PERMISSION_ID) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A grant builds the camera source and connects to the saved device. A denial or an empty
        // result shows a dialog whose OK button closes the screen.
        if ((grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            initFaceDetector();
            connectBluetooth(true);
        } else {
            Log.e(TAG, "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name))
                    .setMessage(R.string.no_camera_permission)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        // activityResumed is set first because connectBluetooth and the status refresh do nothing
        // while it is false. resultReceivedAt is cleared so the next test's timeout can fire.
        activityResumed = true;
        resultReceivedAt = null;
        registerDisconnectReceiver();

        if (!hasEnoughStorage(5L * 1024 * 1024)) {
            Toast.makeText(this, getString(R.string.storage), Toast.LENGTH_LONG).show();
            finish();
        }
        startCameraSource();

        EnvironmentService.setActivity(this);
        connectBluetooth(true);
        // The profile is reloaded when none is stored or when the push-notification flag is set
        // (onProfileLoaded clears it), and only if a device or watch name is known.
        if (getDataManager().isProfileEmpty() || getSharedPreferences("Alarms", Context.MODE_PRIVATE).getBoolean(getString(R.string.hasPushNotification), false)) {
            if ((selectedDevice != null) || (AppSettings.getInstance().getWatchName() != null)) {
                loadProfile();
            }
        }
        super.onResume();
        updateGreeting();
    }

    @Override
    protected void onStart() {
        super.onStart();
        BackgroundService.createReminderChannel(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground saves the profile, schedules the next alarm from it and stops
        // foreground location tracking, which updateGreeting starts again.
        getDataManager().saveProfile();
        AlarmScheduler.scheduleNextAlarm(this, getDataManager().getProfile(), AppSettings.getInstance().getWatchName());
        LocationTrackingReceiver.stopForegroundTracking();
        Log.d(TAG, "Stopped");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory received " + level);
        // Severe levels keep at most five photos: a single photo is kept; with two to five, the
        // oldest (the queue head) goes only if it is over 2 seconds old; more than five are
        // trimmed to five, so eight photos lose the three oldest. Milder levels drop only the
        // head, and only if it is over 2 seconds old.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                if (photoBuffer.getPhotoQueue().size() <= 1) {
                    return;
                }
                if (photoBuffer.getPhotoQueue().size() <= 5) {
                    long photoAgeMillis = (new Date().getTime() - ((CapturedPhoto) photoBuffer.getPhotoQueue().peek()).getCreatedAt().getTime());
                    if (photoAgeMillis > 2000) {
                        photoBuffer.removeOldest();
                        Log.d(TAG, "Removed oldest photo to conserve memory.  Remaining: " + photoBuffer.getPhotoQueue().size());
                    }
                } else {
                    while (photoBuffer.getPhotoQueue().size() > 5) {
                        photoBuffer.removeOldest();
                        Log.d(TAG, "Removed oldest photo to conserve memory.  Remaining: " + photoBuffer.getPhotoQueue().size());
                    }
                }
                System.gc();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                if (photoBuffer.getPhotoQueue().size() <= 1) {
                    return;
                }
                long photoAgeMillis = (new Date().getTime() - ((CapturedPhoto) photoBuffer.getPhotoQueue().peek()).getCreatedAt().getTime());
                if (photoAgeMillis > 2000) {
                    photoBuffer.removeOldest();
                    System.gc();
                    Log.d(TAG, "Removed oldest photo to conserve memory.  Remaining: " + photoBuffer.getPhotoQueue().size());
                }

                break;
        }
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        // Locking the ProfileManager instance orders this handling with any other code that locks
        // the same manager. Clearing hasPushNotification stops onResume from reloading again.
        // Unsent results and watch data are uploaded right away, and while the screen is in the
        // background the profile is saved and the next alarm scheduled.
        synchronized (getDataManager()) {
            getDataManager().setProfile(profile);
            ensureLocationPermission();
            updateGreeting();
            if (!activityResumed) {
                getDataManager().saveProfile();
                AlarmScheduler.scheduleNextAlarm(this.getApplicationContext(), getDataManager().getProfile(), AppSettings.getInstance().getWatchName());
            }
            final SharedPreferences prefs = getSharedPreferences("Alarms", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.hasPushNotification), false);
            editor.apply();
            if (getDataManager().getProfile() != null) {
                if (getDataManager().getProfile().hasUnsentData()) {
                    try {
                        getDataManager().uploadTestResult(AppSettings.getInstance().getWatchName(), MainActivity.this);
                    } catch (ConnectException e) {
                    }
                }
                if (getDataManager().getProfile().hasWatch()) {
                    WatchDataManager.getInstance().uploadWatchData(this);
                }
            }

            debugLog += "\r\nCompleted profile processing";
        }
    }

    /**
     * Returns null when there is no watch name or socket thread. Otherwise it asks once and, if
     * there is no reply, asks again while the socket thread still exists, so a caller can block
     * for up to 40 seconds.
     */
    public byte[] getAuthBytes() {
        if (AppSettings.getInstance().getWatchName() == null) {
            return null;
        }
        if (socketThread == null) {
            return null;
        }
        byte[] authenticationBytes = requestAuthBytes();
        return ((authenticationBytes == null) && (socketThread != null)) ? requestAuthBytes() : authenticationBytes;
    }

    @Override
    protected void onBluetoothReady() {
        // With camera permission already granted, the camera source is built now; otherwise it is
        // built in onRequestPermissionsResult after the user agrees.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission previously granted");
            // we have permission, so create the camerasource
            initFaceDetector();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onFinished(boolean success) {
        // On upload completion, the profile's callback is told true, a successful upload reloads
        // the profile, a screen in the background reschedules the alarm, and uploadStarted is
        // cleared so the next valid result can upload.
        if (getDataManager().getProfile() != null) {
            getDataManager().getProfile().notifyCallback(true);
        }
        if (success) {
            loadProfile();
        }
        if (!activityResumed) {
            AlarmScheduler.scheduleNextAlarm(this.getApplicationContext(), getDataManager().getProfile(), AppSettings.getInstance().getWatchName());
        }
        uploadStarted = false;
    }

    @Override
    protected View getRootView() {
        return previewFrame;
    }

    /**
     * MultiProcessor asks this factory for a tracker for each detected face; every tracker reports
     * to the same messageHandler.
     */
    private class DetectorTrackerFactory implements MultiProcessor.Factory {
        @Override
        public Tracker create(Object item) {
            return createProcessor((Face) item);
        }

        public Tracker createProcessor(Face detection) {
            return new FaceTrackingHandler(messageHandler);
        }
    }

    /**
     * Sends commands to the sensor off the UI thread. Each command gets a trailing "*" and is
     * written only while connected, under stateLock; STATUS is written with the second write flag
     * false, all others with true. When the first command is SHUTDOWN or RESET, onPostExecute
     * stops the connection on the UI thread.
     */
    private class CommandTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... commands) {
            return sendCommands(commands);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        protected Boolean sendCommands(String... commands) {
            Process.setThreadPriority(3);
            for (String command : commands) {
                synchronized (stateLock) {
                    if (connectionState == 2) {
                        socketThread.write((command + "*").getBytes(), !"STATUS".equals(command));
                    }
                }
            }
            boolean doDisconnect = "SHUTDOWN".equals(commands[0]) || ("RESET".equals(commands[0]));

            return doDisconnect;
        }

        protected void handleResult(Boolean disconnect) {
            super.onPostExecute(disconnect);
            if (disconnect) {
                stopConnection(false);
            }
        }
    }

    /**
     * Parses "S:" messages in the background, fetching the test result once for all of them, then
     * refreshes the screen with that same result on the UI thread; e.g. "S:Idle" becomes ["Idle"].
     */
    private class StatusParseTask extends AsyncTask<String, Void, TestResult> {


        @Override
        protected TestResult doInBackground(String... messages) {
            return parseMessages(messages);
        }

        protected TestResult parseMessages(String... messages) {

            Process.setThreadPriority(1);
            TestResult testResult = getTestResult();
            for (String message : messages) {
                message = message.substring(2);
                String[] parsed = message.split("[,]");
                processStatusMessage(parsed, testResult);
            }
            return testResult;
        }

        @Override
        protected void onPostExecute(TestResult testResult) {
            updateStatus(testResult);
        }

        protected void updateStatus(TestResult testResult) {
            updateStatusAndInstructions(testResult);
        }
    }
}
