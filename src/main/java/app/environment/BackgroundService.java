/*
 * Singleton that keeps the monitoring profile current, pushes pending data and builds the app's
 * reminder notifications. checkProfile loads the stored profile, fetches a new one when it is
 * empty, then uploads unsent test results and watch data. The retrieval and upload callbacks come
 * back here and reschedule alarms through AlarmScheduler. On failure they log an audit event and
 * set the 30-minute server failure alarm. profileManager is assigned only in checkProfile, and the
 * callbacks and getApplicationContext read it, so checkProfile must run first.
 */
package app.environment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dalvevik.trac.android.tracmobilemonitor.R;
import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;

import java.net.ConnectException;

public class BackgroundService implements RetrieveProfileThread.ProfileCallback, TestUploadTask.UploadListener {
    private static final BackgroundService INSTANCE = new BackgroundService();
    private ProfileManager profileManager;

    private BackgroundService() {
    }

    /**
     * Builds a max-priority notification that cancels on tap and opens MainActivity with the given
     * extras. requestCode keeps content PendingIntents apart; reusing a code replaces the earlier
     * extras because of FLAG_UPDATE_CURRENT.
     */
    public static Notification buildNotification(Context appContext, String channelID, int requestCode, String title, String text, String category, Bundle bundle) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelID).setContentTitle(title).setContentText(text).setTicker(title).setCategory(category).setPriority(NotificationCompat.PRIORITY_MAX).setAutoCancel(true);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setColor(appContext.getResources().getColor(R.color.ic_launcher_background));
        // Texts over 30 characters use the big-text style so they are not cut off.
        if (text.length() > 30) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            builder.setStyle(bigTextStyle);
        }
        builder.setLights(ContextCompat.getColor(appContext, R.color.TRAC_Text_Notification), 500, 500);
        // No initial delay, then three 400 ms vibrations separated by 200 ms pauses.
        builder.setVibrate(new long[]{0, 400, 200, 400, 200, 400});
        Intent intent = new Intent(appContext, MainActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        // Starting an activity from a context that is not an activity, such as a receiver, needs a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setContentIntent(PendingIntent.getActivity(appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        return builder.build();
    }

    public static Notification buildReminderNotification(Context appContext, String title, String text, String category, Bundle bundle) {
        // The channel ID must match the one created in createReminderChannel.
        return buildNotification(appContext, "channel_trac_reminder_1", 0, title, text, category, bundle);
    }

    /**
     * Registers a high-importance channel with public lock-screen visibility. Registering an
     * existing ID again does not change its importance, so the user's own settings persist.
     */
    public static void createReminderChannel(Context appContext) {
        String name = appContext.getString(R.string.channel_name);
        String description = appContext.getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel reminderChannel = new NotificationChannel("channel_trac_reminder_1", name, importance);
        reminderChannel.setDescription(description);
        reminderChannel.enableVibration(true);
        reminderChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        appContext.getSystemService(NotificationManager.class).createNotificationChannel(reminderChannel);
        Log.d("BackgroundService", "NotificationChannel channel_trac_reminder_1 created.");
    }

    public static BackgroundService getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so overlapping calls run one after another. Each step calls getProfile afresh,
     * since loadProfile and retrieveProfile may replace the profile. A ConnectException or runtime
     * failure is logged and ends the pass.
     */
    public synchronized void checkProfile(Context appContext) {
        this.profileManager = ProfileManager.getInstance(appContext.getApplicationContext());
        try {
            if (this.profileManager.getProfile() == null) {
                Log.d("BackgroundService", "profile is null");
                this.profileManager.loadProfile(resolveSerialNumber(appContext));
            }

            if (this.profileManager.isProfileEmpty()) {
                Log.d("BackgroundService", "profile is expired");
                this.profileManager.retrieveProfile(resolveSerialNumber(appContext), this);
            }

            if (this.profileManager.getProfile() != null) {
                if (this.profileManager.getProfile().hasUnsentData()) {
                    Log.d("BackgroundService", "profile hasDataToUpload");
                    this.profileManager.uploadTestResult(resolveSerialNumber(appContext), this);
                }

                if (this.profileManager.getProfile().hasWatch()) {
                    Log.d("BackgroundService", "profile hasWatch");
                    WatchDataManager.getInstance().uploadWatchData(appContext);
                }
            }

        } catch (ConnectException e) {
            Log.e("BackgroundService", "Unable to check profile.  Connect exception: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            Log.e("BackgroundService", "Received exception in checkProfile: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.e("BackgroundService", "Upload Data Error: " + e.getMessage());
        AuditLog.getInstance().logEvent(AuditEventType.APP_ERROR, 6100, resolveSerialNumber(getApplicationContext()), this.profileManager.getProfile() + ": " + e.getLocalizedMessage(), getApplicationContext());
        AlarmScheduler.scheduleServerFailureAlarm(this.profileManager.getContext());
    }

    /**
     * Returns the paired watch name from AppSettings, loading the paired device once if it is not
     * yet known. The result may still be null, and AuditLog.logEvent then drops the event.
     */
    public String resolveSerialNumber(Context appContext) {
        String s = AppSettings.getInstance().getWatchName();
        if (s == null) {
            AppSettings.getInstance().loadPairedDevice(appContext);
            return AppSettings.getInstance().getWatchName();
        }
        return s;
    }

    @Override
    public Context getApplicationContext() {
        return this.profileManager.getContext();
    }

    public Profile getProfile() {
        if (this.profileManager == null) {
            return null;
        }
        return this.profileManager.getProfile();
    }

    /**
     * Only saves the current profile; profileManager itself stays set.
     */
    public void resetProfileManager() {
        if (this.profileManager != null) {
            this.profileManager.saveProfile();
        }
    }

    @Override
    public void onError(Exception exception) {
        Log.e("BackgroundService", "Retrieve Profile Error: " + exception.getMessage());
        AuditLog.getInstance().logEvent(AuditEventType.APP_ERROR, 6200, resolveSerialNumber(getApplicationContext()), this.profileManager.getProfile() + ": " + exception.getLocalizedMessage(), getApplicationContext());
        AlarmScheduler.scheduleServerFailureAlarm(this.profileManager.getContext());
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        Log.d("BackgroundService", "Processing retrieve profile success");
        Context applicationContext = this.profileManager.getContext();
        SharedPreferences.Editor edit = applicationContext.getSharedPreferences("Alarms", Context.MODE_PRIVATE).edit();
        edit.putBoolean(applicationContext.getString(R.string.hasPushNotification), false);
        edit.apply();
        this.profileManager.setProfile(profile);
        AlarmScheduler.scheduleNextAlarm(applicationContext, getProfile(), resolveSerialNumber(null));
        try {
            if (getProfile().hasUnsentData()) {
                Log.d("BackgroundService", "profile hasDataToUpload");
                this.profileManager.uploadTestResult(resolveSerialNumber(applicationContext), this);
            }

            if (getProfile().hasWatch()) {
                Log.d("BackgroundService", "profile hasWatch");
                WatchDataManager.getInstance().uploadWatchData(applicationContext);
            }
        } catch (ConnectException e) {
            Log.e("BackgroundService", "Unable to upload data.  Connect exception: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            Log.e("BackgroundService", "Received exception in onRetrieveProfileSuccess: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished(boolean result) {
        AlarmScheduler.scheduleNextAlarm(this.profileManager.getContext(), getProfile(), resolveSerialNumber(null));
        if (result) {
            checkProfile(this.profileManager.getContext());
        }
    }
}
