/*
 * Shows the watch's connection status, battery level and any permission error. While the activity
 * is started, a local broadcast receiver applies STATUS_UPDATED and PERMISSIONS_UPDATED messages
 * to the three rows. onStart registers that receiver and then pulls the current values from
 * WatchService and PermissionsReceiver, and onStop unregisters it. onCreate must run first, since
 * it finds the views and builds the receiver.
 */
package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevik.trac.android.tracmobilemonitor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.tracking.PermissionsReceiver;

import app.environment.AppSettings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WatchStatusActivity extends Activity {
    
    private BroadcastReceiver statusReceiver;
    private TextView bluetoothStatusView;
    private TextView batteryStatusView;
    private TextView errorMessageView;

    private LinearLayout bluetoothLayout;
    private LinearLayout batteryLayout;
    private LinearLayout errorLayout;

    /**
     * Month, day and 12-hour time with US English month names, used to stamp when a status was
     * shown.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MMM dd h:mm a", Locale.US);

    /**
     * A null percentage hides the row; otherwise "%d%%" renders 85 as "85%".
     */
    public void showBattery(Integer percentage) {
        if (percentage == null) {
            batteryLayout.setVisibility(View.INVISIBLE);
        }
        else {
            batteryLayout.setVisibility(View.VISIBLE);
            batteryStatusView.setText(String.format("%d%%", percentage));
        }
    }

    /**
     * level is not used; a null message hides the error row.
     */
    public void showError(Integer level, String message) {
        if (message == null) {
            errorLayout.setVisibility(View.INVISIBLE);
        }
        else{
            errorLayout.setVisibility(View.VISIBLE);
            errorMessageView.setText(String.format("%s", message));
        }
    }

    /**
     * The timestamp is the moment of display, not when the status was produced. With a null status
     * it shows the connecting text and the saved watch name.
     */
    public void showStatus(String status) {
        if (status == null) {
            AppSettings appSettings = AppSettings.getInstance();
            String deviceName = appSettings.getWatchName();
            bluetoothStatusView.setText(String.format("%s %s\n%s", getString(R.string.fn_connecting), deviceName, timeFormat.format(new Date())));
        }
        else {
            bluetoothStatusView.setText(String.format("%s\n%s", status, timeFormat.format(new Date())));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_status);
        
        bluetoothStatusView = findViewById(R.id.tvBluetoothStatus);
        batteryStatusView = findViewById(R.id.tvBatteryStatus);
        errorMessageView = findViewById(R.id.tvErrorMessage);
        bluetoothLayout = findViewById(R.id.lBluetooth);
        batteryLayout = findViewById(R.id.lBattery);
        errorLayout = findViewById(R.id.lError);

        // Sets the initial view state before any data arrives.
        showStatus(null);
        showBattery(null);
        showError(0,null);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter registers only two actions, so every other action reaching this else
                // branch is STATUS_UPDATED.
                if (action.equals("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_UPDATED")) {
                    String error = intent.getStringExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_MESSAGE");
                    showError(0, error);
                }
                else {
                    String status = intent.getStringExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.STATUS_MESSAGE");
                    // A broadcast without a status keeps the previous status text.
                    if (status != null) {
                        showStatus(status);
                    }

                    // Missing battery extras default to 0, and only positive values are shown, so
                    // 0 or an absent value leaves the last shown percentage.
                    Integer percentage = intent.getIntExtra("com.dalvevik.trac.android.tracmobilemonitor.activities.BATTERY_PERCENTAGE", 0);
                    if (percentage > 0) {
                        showBattery(percentage);
                    }
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.dalvevik.trac.android.tracmobilemonitor.activities.STATUS_UPDATED");
        intentFilter.addAction("com.dalvevik.trac.android.tracmobilemonitor.activities.PERMISSIONS_UPDATED");
        // Registering before reading the current values means an update sent just after the read
        // is still received.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
        showStatus(WatchService.getStatusMessage());
        // Since showBattery takes an Integer, a null value hides the battery row.
        showBattery(WatchService.getBatteryPercentage());
        showError(0, PermissionsReceiver.getInstance().getMessage());
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart, so no updates reach the views while the activity
        // is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onStop();
    }

}
