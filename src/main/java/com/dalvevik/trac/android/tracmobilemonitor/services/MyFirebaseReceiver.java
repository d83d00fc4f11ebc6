package com.dalvevik.trac.android.tracmobilemonitor.services;

import android.content.Context;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Keeps the push token (sent with uploads and watch data) and marks a received push in the
 * "Alarms" preferences, so the next resume of MainActivity reloads the profile.
 */
public class MyFirebaseReceiver extends FirebaseMessagingService {
    private static final StringBuilder debugMessages = new StringBuilder();

    public static String getDeviceToken(Context context) {
        return context == null ? null : context.getSharedPreferences("Firebase", Context.MODE_PRIVATE).getString("token", null);
    }

    /**
     * Returns the messages gathered since the last call and clears them.
     */
    public static synchronized String getDebugMessages() {
        String messages = debugMessages.toString();
        debugMessages.setLength(0);
        return messages;
    }

    private static synchronized void addDebugMessage(String message) {
        Log.d("MyFirebaseReceiver", message);
        debugMessages.append(message).append("\r\n");
    }

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("Firebase", Context.MODE_PRIVATE).edit().putString("token", token).apply();
        addDebugMessage("New push token");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        getSharedPreferences("Alarms", Context.MODE_PRIVATE).edit()
                .putBoolean(getString(R.string.hasPushNotification), true).apply();
        addDebugMessage("Push message " + message.getMessageId() + ": " + message.getData());
    }
}
