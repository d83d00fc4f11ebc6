package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.dalvevik.trac.android.tracmobilemonitor.R;

import app.environment.AppSettings;

import java.util.Map;
import java.util.Set;

/**
 * Base activity with Bluetooth initialization.
 */
public abstract class BaseBluetoothActivity extends AppCompatActivity {
  /** Bluetooth adapter. */
  private BluetoothAdapter bluetoothAdapter;

  /** Location client. */
  private FusedLocationProviderClient locationClient;

  /** Cancellation token source for location requests. */
  private CancellationTokenSource locationRequest;

  /**
   * Created and registered in onStart, unregistered in onStop, so a new receiver replaces this one
   * on every start.
   */
  private BroadcastReceiver bluetoothStateReceiver;

  private Location location;

  /**
   * Cleared when an activity result with request code 2 arrives.
   */
  private boolean locationRequestPending = false;

  /**
   * Register BroadcastReceiver to listen for user turning Bluetooth on and off while the activity is running.
   */
  private void registerBluetoothStateReceiver() {
    // Reads the adapter's current state rather than the broadcast extras, and finishes only when
    // the adapter is fully off. Intermediate states such as turning off are ignored.
    bluetoothStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) &&
                bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {

          Toast.makeText(getApplicationContext(), getString(R.string.bluetoothNotEnabled) + " (ERR:4)",
                  Toast.LENGTH_LONG).show();

          // Finish the activity since we can't operate without Bluetooth
          finish();
        }
      }
    };

    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    // Each registration here is paired with the unregisterReceiver call in onStop.
    registerReceiver(bluetoothStateReceiver, filter);
  }

  /**
   * RESULT_OK moves on to the permission request. Any other code closes the activity with ERR:1.
   */
  private void onEnableResult(ActivityResult result) {
    if (result.getResultCode() == Activity.RESULT_OK) {
      // Bluetooth got enabled, proceed with the permissions
      requestBluetoothPermissions();
    }
    else {
      // Bluetooth wasn't enabled, close the activity
      Toast.makeText(getApplicationContext(), getString(R.string.bluetoothNotEnabled) + " (ERR:1)",
              Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * Prompt user to turn on Bluetooth if it is currently off.
   */
  private void requestBluetoothEnable() {
    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    // The result of this contract is delivered to onEnableResult.
    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEnableResult).launch(enableBtIntent);
  }

  /**
   * Whether user has granted Bluetooth permissions necessary to call Bluetooth related APIs.
   *
   * @return true if all permissions are granted and false otherwise
   */
  protected boolean hasBluetoothPermissions() {

    final int result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
      // permissions are granted. For example, one denial gives -1.
      result = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) +
              ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
    } else {
      // Before S, only BLUETOOTH_ADMIN is checked.
      result = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
    }

    // PERMISSION_GRANTED : PERMISSION_DENIED
    return   result == 0;
  }

  /**
   * Returns true at once if permissions are already held, and onBluetoothReady is not called in
   * that case. Otherwise it launches the request and returns false, and readiness arrives later
   * through the callback.
   */
  protected synchronized boolean requestBluetoothPermissions() {
    // Check permission
    if (!hasBluetoothPermissions()) {


      // Bluetooth permission was not authorized => prompt user to authorize
      final String[] bluetoothPermissions;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On S and later, BLUETOOTH_ADMIN is requested along with the two runtime permissions.
        bluetoothPermissions = new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADMIN
        };
      } else {
        bluetoothPermissions = new String[]{Manifest.permission.BLUETOOTH_ADMIN};
      }

      registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
              new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> stringBooleanMap) {
                  handlePermissionResults(stringBooleanMap);
                }

                protected void handlePermissionResults(Map<String, Boolean> stringBooleanMap) {
                  Set<String> permissions = stringBooleanMap.keySet();
                  for (String permission : permissions) {
                    boolean result = stringBooleanMap.get(permission);
                    if (result) {
                      Log.e("BluetoothActivity", "onActivityResult: " + permission + " PERMISSION GRANTED");
                    } else {
                      Log.e("BluetoothActivity", "onActivityResult: " + permission + " PERMISSION DENIED");
                      // Each denied permission gets its own toast with the permission name.
                      Toast.makeText(getApplicationContext(), getString(R.string.bluetoothNotEnabled) + " (ERR:2): " + permission,
                              Toast.LENGTH_LONG).show();
                    }
                  }
                  // Ready once, and only when every permission it needs is held.
                  if (hasBluetoothPermissions()) {
                    onBluetoothReady();
                  }
                }
              }).launch(bluetoothPermissions);
      return false;
    }
    return true;
  }

  /**
   * Only a non-null result replaces the stored location, so getLocation keeps the previous fix
   * when none is returned.
   */
  @SuppressLint("MissingPermission")
  protected void requestLocationUpdates() {
    // Priority 102: balanced power accuracy
    locationClient.getCurrentLocation(102,
                    locationRequest.getToken())
            .addOnSuccessListener(this, new OnSuccessListener() {
              protected void onLocation(Location location) {
                if (location != null) {
                  BaseBluetoothActivity.this.location = location;
                }
              }

              @Override
              public void onSuccess(Object o) {
                onLocation((Location) o);
              }
            });
  }

  /**
   * Request code 2 ties this request to onActivityResult and onRequestPermissionsResult.
   */
  protected void requestLocationPermission() {
    Log.w("BluetoothActivity", "Location permission is not granted. Requesting permission");
    final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
      View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ActivityCompat.requestPermissions(BaseBluetoothActivity.this, permissions, 2);
        }
      };
      // The indefinite snackbar stays until the user taps OK, which then issues the request.
      com.google.android.material.snackbar.Snackbar.make(getRootView(), R.string.permission_location_rationale, com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE)
              .setAction(R.string.ok, listener)
              .show();
    } else {
      ActivityCompat.requestPermissions(this, permissions, 2);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the Bluetooth enable prompt and 2 is location. Other codes are ignored.
    switch (requestCode) {
      case 1:
        switch (resultCode) {
          case Activity.RESULT_CANCELED:
            // User refused to enable bluetooth, close the activity
            Toast.makeText(getApplicationContext(), getString(R.string.bluetoothNotEnabled) + " (ERR:3)",
                    Toast.LENGTH_LONG).show();
            finish();
            break;
          default:
            break;
        }
        break;
      case 2:
        locationRequestPending = false;
        // Re-checks location permission, which prompts again if both are still missing.
        ensureLocationPermission();
        break;

    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The location client and token are created before the adapter check, so they exist even when
    // the activity finishes right away.
    locationClient = LocationServices.getFusedLocationProviderClient(this);
    locationRequest = new CancellationTokenSource();

    // Get a reference to local Bluetooth Adapter
    bluetoothAdapter = getBluetoothAdapter();
    if (bluetoothAdapter == null) {
      // Device does not have a Bluetooth adapter
      Toast.makeText(getApplicationContext(), getString(R.string.noBluetooth), Toast.LENGTH_LONG).show();

      finish();
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      case 2:
        // Location permission result needs no handling here
        break;
      default:
        Log.d("BluetoothActivity", "Got unexpected permission result: " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so a user who denied location is asked again each time the activity
    // returns to the foreground.
    ensureLocationPermission();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Enable Bluetooth if it is not enabled
    if (bluetoothAdapter == null) {
      // Device does not have a Bluetooth adapter
      Toast.makeText(getApplicationContext(), getString(R.string.noBluetooth), Toast.LENGTH_LONG).show();

      finish();
    }

    if (!bluetoothAdapter.isEnabled()) {
      requestBluetoothEnable();
    }

    // Register BroadcastReceiver to listen for user turning Bluetooth on or off while the activity is running
    registerBluetoothStateReceiver();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Unregister BroadcastReceiver that listens for user turning Bluetooth on or off
    unregisterReceiver(bluetoothStateReceiver);
  }

  /**
   * Callback that is invoked when Bluetooth permissions have been granted.
   */
  protected abstract void onBluetoothReady();


  /**
   * Make sure at least one of the location permissions is granted.
   */
  protected void ensureLocationPermission() {
    // The sum is 0 when both are granted, -1 when one is granted and -2 when neither is. Only -2
    // triggers a request.
    int permissions =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) +
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    boolean hasPermission = (permissions != -2);
    if (!hasPermission) {
      // missing both of the permissions
      requestLocationPermission();
    }
  }

  /**
   * Overridable so subclasses can supply the adapter from elsewhere.
   */
  protected BluetoothAdapter getBluetoothAdapter() {
    return AppSettings.getInstance().getAdapter();
  }

  protected Location getLocation() {
    return location;
  }

  /**
   * Used as the snackbar anchor.
   */
  protected View getRootView() {
    // The root view is the base view that holds content.
    return findViewById(android.R.id.content);
  }

}
