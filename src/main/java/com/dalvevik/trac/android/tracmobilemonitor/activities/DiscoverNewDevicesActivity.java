/*
 * Lists nearby Bluetooth devices so the user can pick one, and returns the chosen device's name
 * and address as this activity's result. Each onResume builds a fresh adapter and device list and
 * registers the discovery receiver. If permissions are already held, onResume then goes through
 * onBluetoothReady and loadBondedDevices to toggleScan(true). Scanning uses the BLE scanner when
 * the system has that feature and classic discovery otherwise; both paths feed addDevice, which
 * keeps discoveredDevices and the adapter rows in the same order. A Handler stops the scan after
 * 10 s, and onPause stops it too, so initViews must run before any scan because it creates the
 * handler and the BLE settings.
 */
package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.dalvevik.trac.android.tracmobilemonitor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DiscoverNewDevicesActivity extends BaseBluetoothActivity implements AdapterView.OnItemClickListener {
    private ListView deviceList;
    private ArrayAdapter adapter;
    /**
     * Parallel to the adapter's rows: index i here is the device whose name is row i, which
     * onItemClick relies on to map a clicked position back to a device.
     */
    private ArrayList discoveredDevices;
    private Set bondedDevices;
    private Button searchButton;
    private BroadcastReceiver receiver;
    private Handler handler;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;

    /**
     * Reached from onBluetoothReady: it reads the bonded set and then starts the timed scan.
     */
    private void loadBondedDevices() {
        bondedDevices = getBluetoothAdapter().getBondedDevices();
        toggleScan(true);
    }

    // Device scan callback.
    private ScanCallback createScanCallback () {

        // Batch results are only logged, while each single hit goes through addDevice. A failed
        // scan is logged and leaves the search button to be re-enabled by the timed stop.
        return new ScanCallback () {
            @Override
            public void onBatchScanResults( List <ScanResult> results ) {
                for (ScanResult r: results ) {
                    Log.i("DiscoverNewDevices", "ScanResult - Results: " + r.toString());
                }
            }
            @Override
            public void onScanFailed( int errorCode ) {
                Log.e("DiscoverNewDevices", "Scan Failed Error Code: " + errorCode);
            }
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                addDevice(result.getDevice());
            }
        };
    }

    /**
     * A new receiver is built on every onResume and registered under three filters; onPause
     * unregisters it, so each resume and pause pair registers and removes exactly one instance.
     */
    private void registerDiscoveryReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                String action = intent.getAction();
                switch ( action ) {
                    case BluetoothDevice.ACTION_FOUND:
                        // When discovery finds a device
                        BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
                        addDevice(device);
                        break;

                    // These two actions come only from classic discovery, so on the BLE path the
                    // button state is set in startScan and by the timed stop instead.
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        Log.d("DiscoverNewDevices", "isDiscovering3: " + getBluetoothAdapter().isDiscovering());
                        searchButton.setEnabled(false);
                        break;

                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        Log.d("DiscoverNewDevices", "isDiscovering5: " + getBluetoothAdapter().isDiscovering());
                        searchButton.setEnabled(true);
                        break;
                }
            }
        };

        // Register for broadcasts when a device is discovered.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(receiver, filter);

        // Register for broadcasts when discovery has started.
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(receiver, filter);

        // Register for broadcasts when discovery has completed.
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);
    }

    /**
     * Each call with true posts a stop for 10000 ms (10 s) later, in place of any earlier one. That
     * runnable runs on the Handler's looper and re-enables the search button.
     */
    private void toggleScan(boolean enabled) {
        if (enabled) {
            // Stops scanning after a pre-defined scan period.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    searchButton.setEnabled(true);
                }
            }, 10000);

            // The stop is posted before startScan, so even when startScan bails out early the
            // timed stop still runs later and calls stopScan.
            startScan();
        } else {
            // This path stops scanning but leaves any pending timed stop posted.
            stopScan();
        }
    }

    /**
     * An empty filter list asks the scanner to report every advertising device, and the
     * low-latency settings come from initViews. On the BLE path the button is disabled here;
     * classic discovery relies on the ACTION_DISCOVERY_STARTED broadcast instead.
     */
    private void startScan() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // getBluetoothLeScanner returns null while Bluetooth is off, so this shows the toast
            // and re-enables the button instead of starting a scan.
            if ((getBluetoothAdapter() == null ) || (getBluetoothAdapter().getBluetoothLeScanner() == null)){
                Toast.makeText(this.getApplicationContext(),
                        getString(R.string.bluetoothNotEnabled) + " (ERR:5)", Toast.LENGTH_LONG).show();
                searchButton.setEnabled(true);
                return;
            }
            getBluetoothAdapter().getBluetoothLeScanner().startScan(new ArrayList<ScanFilter>(), scanSettings, scanCallback);
            searchButton.setEnabled(false);
            Log.d("DiscoverNewDevices", "Called startScan");
        } else {
            getBluetoothAdapter().startDiscovery();
            Log.d("DiscoverNewDevices", "Called startDiscovery");
        }
    }

    /**
     * Called from onCreate, so the no-argument Handler is bound to the main thread's looper and
     * the timed stop runs on the UI thread.
     */
    private void initViews() {
        searchButton = findViewById(R.id.bSearchAgain);
        deviceList = findViewById(R.id.lvDiscoveredDevices );
        if ( deviceList != null ) {
            deviceList.setOnItemClickListener(this);
        }

        handler = new Handler();

        // Without BLE these stay null. They are only read on the BLE branches of startScan and
        // stopScan, which check the same feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            scanCallback = createScanCallback();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        }
    }

    /**
     * Keeps a device only if it is not already listed and has a non-null name of exactly 4, 9 or
     * 10 characters; a 9-character name is added, an 8-character one is dropped. BluetoothDevice
     * equality compares addresses, so repeated scan hits for one device add a single row.
     */
    public void addDevice(BluetoothDevice device){
        // Logged before filtering, so every reported device appears in the log, even ones that are
        // rejected.
        Log.d("DiscoverNewDevices", "Discovered " + device.getName());
        if ( !discoveredDevices.contains(device) && (device.getName() != null )) {
            int length = device.getName().length();
            if ((length == 4) || (length == 9) || (length == 10)) {
                discoveredDevices.add( device );
                adapter.add( device.getName() );
                Log.d( "DiscoverNewDevices", "Added " + device.getName() );
            }
        }
    }

    /**
     * Repeats startScan's feature check so that it stops the same kind of scan that was started.
     * The BLE stop must be given the same callback instance that was passed to startScan.
     */
    public void stopScan() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (getBluetoothAdapter().getBluetoothLeScanner() != null) {
                getBluetoothAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                Log.d("DiscoverNewDevices", "Called stopScan");
            }
        } else {
            getBluetoothAdapter().cancelDiscovery();
            Log.d("DiscoverNewDevices", "Called cancelDiscovery");
        }
    }

    /**
     * Scanning does not start here; it waits for onResume, or for onBluetoothReady once permission
     * is granted.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_discover_new_devices );
        initViews();

        if (!hasBluetoothPermissions()) {
            requestBluetoothPermissions();
        }
    }

    /**
     * Only classic discovery is cancelled here; a BLE scan is stopped by onPause as the activity
     * finishes. The extra keys match those read in DisplayPairedDevicesActivity.onActivityResult.
     */
    @Override
    public void onItemClick( AdapterView l, View v, int position, long id) {
        // We have clicked on the list item, cancel discovery.
        if ( getBluetoothAdapter().isDiscovering() ) {
            getBluetoothAdapter().cancelDiscovery();
        }

        // Return the selected device as the result.
        BluetoothDevice device = ( BluetoothDevice )( discoveredDevices.get( position ) );

        Intent returnIntent = new Intent();
        returnIntent.putExtra( "com.dalvevik.trac.android.tracmobilemonitor.DEVICE_NAME", device.getName() );
        returnIntent.putExtra( "com.dalvevik.trac.android.tracmobilemonitor.DEVICE_ADDRESS", device.getAddress() );
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if ( item.getItemId() == android.R.id.home ) {
            // This allows us to use the Up button in the action bar to return back to the parent activity.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The scan is stopped only while the adapter is enabled, but the receiver is always
     * unregistered, which balances the registration made in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if ( getBluetoothAdapter().isEnabled() ) {
            toggleScan(false);
        }
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        // ArrayAdapter with text view id 0 treats the whole list_view layout as the TextView for
        // each row. Recreating the adapter and list together clears earlier results and keeps the
        // two aligned.
        super.onResume();
        // Populate the ListView via ArrayAdapter and ArrayList.
        adapter = new ArrayAdapter( this, R.layout.list_view, 0 );
        deviceList.setAdapter( adapter );
        discoveredDevices = new ArrayList();

        registerDiscoveryReceiver();

        // Without permissions nothing is scanned here.
        if ( hasBluetoothPermissions() ) {
            onBluetoothReady();
        }
    }

    /**
     * Resets both the list and the adapter so their indexes stay aligned, then restarts the 10 s
     * timed scan.
     */
    public void restartDiscovery( View v ) {
        discoveredDevices = new ArrayList();
        adapter.clear();
        toggleScan(true);
    }

    @Override
    protected void onBluetoothReady() {
        loadBondedDevices();
    }
}
