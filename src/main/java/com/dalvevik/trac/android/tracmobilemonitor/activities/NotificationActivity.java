/*
 * Displays the ScheduledTest passed in the intent and returns it to the caller when the user
 * acknowledges it, under the same extra key. The text is the serial number, then on a new line the
 * scheduled time when one is set.
 */
package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvevik.trac.android.tracmobilemonitor.R;
import com.dalvevik.trac.android.tracmobilemonitor.model.ScheduledTest;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows a scheduled test notice (the message the server sent, kept as the ScheduledTest's serial
 * number, and when it was sent). Acknowledging returns the notice with RESULT_OK.
 */
public class NotificationActivity extends Activity {
    /**
     * The same key carries the notice in and the result back out.
     */
    static final String EXTRA_NOTIFICATION = "com.dalvevik.trac.android.tracmobilemonitor.model.PushNotification";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd h:mm a", Locale.US);

    private ScheduledTest notification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        notification = (ScheduledTest) getIntent().getSerializableExtra(EXTRA_NOTIFICATION);
        if (notification != null) {
            // With no scheduled time the suffix is empty and only the message shows.
            String sentAt = notification.getScheduledAt() == null ? "" : "\n" + dateFormat.format(notification.getScheduledAt());
            ((TextView) findViewById(R.id.tvNotification)).setText(notification.getSerialNumber() + sentAt);
        }
    }

    public void doAcknowledged(View view) {
        Intent result = new Intent();
        // If the intent had no notice, the result carries null under the key.
        result.putExtra(EXTRA_NOTIFICATION, notification);
        setResult(RESULT_OK, result);
        finish();
    }
}
