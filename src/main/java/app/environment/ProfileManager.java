/*
 * Keeps one ProfileManager per Context in a static map, and each one holds the current Profile.
 * The profile is loaded from the app-private file "myProfile", downloaded through
 * RetrieveProfileThread and written back. retrieveProfile first reloads the stored profile for a
 * serial number, then starts a download that reports to the caller's callback. That task calls
 * clearRetrieveTask when done, which allows the next retrieval. setProfile merges a new profile
 * into the held one, saves it, and starts WatchService when the profile has a watch. saveProfile
 * also drops the instances held for every other Context. Profile state is guarded by the instance
 * lock, and the map by its own lock.
 */
package app.environment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;
import com.dalvevik.trac.android.tracmobilemonitor.activities.WatchService;
import com.dalvevik.trac.android.tracmobilemonitor.model.AssignedDevice;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ProfileManager {
    /**
     * Maps each Context to its manager and is only touched while synchronized on the map itself.
     */
    private static final HashMap instances = new HashMap();
    private final Context context;
    private volatile Profile profile;
    /**
     * This is non-null while a download runs. retrieveProfile sets it, and the task's
     * onPostExecute clears it through clearRetrieveTask.
     */
    private RetrieveProfileThread retrieveTask;
    private boolean profileChanged = false;

    private ProfileManager(Context context) {
        this.context = context;
    }

    /**
     * Repeated calls with the same context return the same instance. The first call for a context
     * also appends a line to MainActivity.debugLog.
     */
    public static ProfileManager getInstance(Context context) {
        synchronized(instances) {
            if(instances.containsKey(context)) {
                return (ProfileManager)instances.get(context);
            } else {
                ProfileManager instance = new ProfileManager(context);
                instances.put(context, instance);
                Log.i("ProfileManager", "Created new profileManager instance for context " + context);
                MainActivity.debugLog = MainActivity.debugLog + "\r\nCreated profileManager for context " + context;
                return instance;
            }
        }
    }

    /**
     * Returns false when there is no active network at all, as well as when the active one is not
     * connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void resetProfileState() {
        EnvironmentService.getInstance();
        if(this.profile != null) {
            this.profile.getProfileId();
        }

    }

    /**
     * A null profile is only logged. The first profile is adopted as the held object, and later
     * ones are merged into it through update. When notify is true, the result is saved to the
     * file. loadProfile passes false so that reading the file does not write it straight back, and
     * setProfile passes true.
     */
    private void applyProfile(Profile newProfile, boolean notify) {
        if(newProfile == null) {
            Log.d("ProfileManager", "Unable to setProfile - null");
        } else {
            if(this.profile == null) {
                this.profile = newProfile;
                this.profileChanged = false;
            } else {
                if(this.profile.getProfileId() != newProfile.getProfileId()) {
                    this.profileChanged = false;
                }

                this.profile.update(newProfile, notify);
            }

            this.resetProfileState();
            this.profile.linkTestResults();
            if(notify) {
                this.saveProfile();
            }

            Log.d("ProfileManager", "Has watch: " + newProfile.hasWatch());
            // WatchService is started as a foreground service only when the profile has a watch
            // and the service is not already running.
            if(newProfile.hasWatch()) {
                if(WatchService.isRunning()) {
                    Log.d("ProfileManager", "WatchService is already started.");
                } else {
                    try {
                        Log.d("ProfileManager", "Starting WatchService.");
                        Intent intent = new Intent(this.context, WatchService.class);
                        this.context.startForegroundService(intent);
                    } catch (RuntimeException e) {
                        Log.e("ProfileManager", "Failed to start WatchService", e);
                        AssignedDevice watch = (AssignedDevice)newProfile.getWatches().get(0);
                        if(watch != null && watch.getDevice() != null) {
                            String serialNumber = watch.getDevice().getSerialNumber();
                            AuditLog.getInstance().logEvent(AuditEventType.APP_ERROR,
                                    9100, serialNumber, "Failed to start watch: " + e.getMessage(), this.getContext());
                        }
                    }
                }
            }

            Log.i("ProfileManager", "Successfully set profile");
        }
    }

    public Context getContext() {
        return this.context;
    }

    public Profile getProfile() {
        synchronized(this) {
            // Polls every 25 ms for at most 250 ms, roughly ten checks, and then returns whatever
            // is held, possibly null. On the main thread the loop never runs and the method
            // returns at once.
            Date startTime = new Date();

            // Off the main thread, wait briefly for a profile being loaded
            while(this.profile == null && (new Date()).getTime() - startTime.getTime() < 250L && Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Thread.sleep(25L);
                } catch (InterruptedException e) {
                }
            }

            return this.profile;
        }
    }

    /**
     * Empty means there is no profile at all or the held one has expired.
     */
    public boolean isProfileEmpty() {
        return this.getProfile() == null || this.getProfile().isExpired();
    }

    /**
     * Reads the serialized Profile from "myProfile" under the instance lock. It is adopted only
     * when serialNumber is null or the profile contains a device with that serial. A missing file,
     * any other exception and a StackOverflowError are each audit-logged with code 6200. The
     * stream is closed in finally either way.
     */
    public void loadProfile(String serialNumber) {
        ObjectInputStream input = null;

        try {
            synchronized(this) {
                input = new ObjectInputStream(this.context.openFileInput("myProfile"));
                Profile theProfile = (Profile)input.readObject();
                if(serialNumber == null || theProfile.findDeviceBySerial(serialNumber) != null) {
                    this.applyProfile(theProfile, false);
                }

                Log.i("ProfileManager", "Loaded Profile for " + serialNumber);
            }
        } catch (FileNotFoundException e) {
            String message = "Unable to find profile file: " + e.getMessage();
            Log.e("ProfileManager", message);
            AuditLog.getInstance().logEvent(AuditEventType.APP_ERROR,
                    6200, serialNumber, message, this.getContext());
        } catch (Exception e) {
            String message = "Unable to load profile file: " + e.getMessage();
            Log.e("ProfileManager", message);
            AuditLog.getInstance().logEvent(AuditEventType.APP_ERROR,
                    6200, serialNumber, message, this.getContext());
            e.printStackTrace();
        } catch (StackOverflowError e) {
            String message = "Received stackOverflowError attempting to read profile from file: " + e.getMessage();
            Log.e("ProfileManager", message);
            AuditLog.getInstance().logEvent(AuditEventType.APP_ERROR,
                    6200, serialNumber, message, this.getContext());
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Called by RetrieveProfileThread when it finishes, so that retrieveProfile will start a new
     * download.
     */
    void clearRetrieveTask() {
        this.retrieveTask = null;
    }

    /**
     * While a download is running, this returns without starting another and without calling the
     * callback. Otherwise it reloads the stored profile first. When offline it throws
     * ConnectException after that load, leaving the stored profile in place. The serial number is
     * passed on to the task as its only argument.
     */
    public void retrieveProfile(String serialNumber, RetrieveProfileThread.ProfileCallback callback) throws ConnectException {
        if(this.retrieveTask != null) {
            Log.d("ProfileManager", "Retrieve profile thread is already running");
        } else {
            synchronized(this) {
                // A held profile for a different device is dropped, so loadProfile adopts the
                // file's profile outright rather than merging it into the wrong one.
                if(this.profile != null && this.profile.findDeviceBySerial(serialNumber) == null) {
                    this.profile = null;
                }

                this.loadProfile(serialNumber);
            }

            if(!isNetworkConnected(this.context)) {
                throw new ConnectException("Network is not connected");
            } else {
                Log.i("ProfileManager", "Retrieving profile");
                this.retrieveTask = new RetrieveProfileThread(callback, this);
                this.retrieveTask.execute(new String[]{serialNumber});
            }
        }
    }

    /**
     * Does nothing when no profile is held. Failures are audit-logged with code 6000, using the
     * serial of the test result list's device or "UNKN" when there is none.
     */
    public void saveProfile() {
        synchronized(this) {
            if(this.profile == null) {
                return;
            }

            try {
                // Must use the same file name that loadProfile reads. MODE_PRIVATE overwrites the file.
                try (ObjectOutputStream output = new ObjectOutputStream(this.context.openFileOutput("myProfile", Context.MODE_PRIVATE))) {
                    output.writeObject(this.profile);
                }
                Log.i("ProfileManager", "Saved Profile from context " + this.getContext());
                if(this.profile.getTestResultList() != null) {
                    Log.i("ProfileManager", "Saved Profile with " + Arrays.toString(this.profile.getTestResultList().takeSubmittable().toArray()) + " complete tests and " + Arrays.toString(this.profile.getTestResultList().getPendingResults().toArray()) + " incomplete tests.");
                }

                // Drop the instances held for every other context
                synchronized(instances) {
                    // Keys are gathered first and removed in a second pass, because removing
                    // through the map while iterating its keySet would throw
                    // ConcurrentModificationException.
                    HashSet removeCtxts = new HashSet();
                    Iterator iterator = instances.keySet().iterator();

                    while(iterator.hasNext()) {
                        Object ctxt = iterator.next();
                        // The comparison is by reference, so only this exact Context object keeps
                        // its entry.
                        if(ctxt != this.getContext()) {
                            removeCtxts.add(ctxt);
                        }
                    }

                    iterator = removeCtxts.iterator();

                    while(iterator.hasNext()) {
                        Object ctxt = iterator.next();
                        Log.i("ProfileManager", "Removing context " + ctxt);
                        MainActivity.debugLog = MainActivity.debugLog + "\r\nRemoving context " + ctxt;
                        instances.remove(ctxt);
                    }
                }
            } catch (Exception e) {
                Log.e("ProfileManager", "Unable to save profile file: " + e.getMessage());
                String serialNumber = "UNKN";
                if(this.profile.getTestResultList() != null && this.profile.getTestResultList().getDevice() != null) {
                    serialNumber = this.profile.getTestResultList().getDevice().getSerialNumber();
                }

                AuditLog.getInstance().logEvent(AuditEventType.APP_ERROR,
                        6000, serialNumber, this.profile + "", this.getContext());
                e.printStackTrace();
            } catch (StackOverflowError e) {
                Log.e("ProfileManager", "Unable to save profile file: " + e.getMessage());
                String serialNumber = "UNKN";
                if(this.profile.getTestResultList() != null && this.profile.getTestResultList().getDevice() != null) {
                    serialNumber = this.profile.getTestResultList().getDevice().getSerialNumber();
                }

                AuditLog.getInstance().logEvent(AuditEventType.APP_ERROR,
                        6000, serialNumber, this.profile + "", this.getContext());
                e.printStackTrace();
            }

        }
    }

    /**
     * Applies the profile with notify set, so it is also saved and may start WatchService.
     */
    public void setProfile(Profile newProfile) {
        synchronized(this) {
            this.applyProfile(newProfile, true);
        }
    }

    /**
     * Throws ConnectException when offline. Otherwise the upload runs as a TestUploadTask that
     * reports to the given listener.
     */
    public void uploadTestResult(String testResult, TestUploadTask.UploadListener listener) throws ConnectException {
        if(!isNetworkConnected(this.context)) {
            throw new ConnectException("Network is not connected");
        } else {
            Log.i("ProfileManager", "Uploading testResult");
            (new TestUploadTask(listener, testResult)).execute(new Void[0]);
        }
    }
}
