/*
 * Shows bonded Bluetooth devices whose names are 4 characters long or start with "TRAC_", and
 * returns the chosen one's name and address as the result. onStart calls
 * requestBluetoothPermissions and, when that returns true, onBluetoothReady builds a new adapter
 * and fills it through loadPairedDevices. pairedDevices holds the same devices in row order, and
 * getDeviceAt maps a clicked row back to its device. The user can also open
 * DiscoverNewDevicesActivity with request code 2, and onActivityResult forwards its pick in the
 * same result shape.
 */
package com.dalvevik.trac.android.tracmobilemonitor.activities;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.dalvevik.trac.android.tracmobilemonitor.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DisplayPairedDevicesActivity extends BaseBluetoothActivity implements AdapterView.OnItemClickListener {
    private ListView pairedDeviceList;
    /**
     * Same order as the adapter rows. It is replaced only when the bonded set has at least one
     * entry, so until then it stays null.
     */
    private List pairedDevices;
    private ArrayAdapter adapter;

    /**
     * Without BLUETOOTH_CONNECT this requests permission and returns with an empty list. If the
     * request throws, a toast is shown and the screen closes.
     */
    private synchronized void loadPairedDevices() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                requestBluetoothPermissions();
            } catch (RuntimeException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.bluetoothNotEnabled) + " (ERR:6)", Toast.LENGTH_LONG).show();
                finish();
            }
            return;
        }
        Set<BluetoothDevice> bondedDevices = getBluetoothAdapter().getBondedDevices();

        // Put the paired devices in the list view.
        if ( bondedDevices.size() > 0 ) {
            List<BluetoothDevice> tempList = new ArrayList<BluetoothDevice>();
            for ( BluetoothDevice device : bondedDevices ) {
                if(device.getName() == null){continue;} // Prevent null-pointer crashes
                // For example "ABCD" and "TRAC_X1" are kept, while "WATCH" is dropped.
                if (device.getName().length() == 4 ||
                        device.getName().startsWith("TRAC_"))
                {
                    tempList.add( device );
                    adapter.add( device.getName() );
                }
            }
            // Assigned only after the loop, so pairedDevices never holds a half-filled list.
            pairedDevices = tempList;
        }

    }

    private Intent createResultIntent(String deviceName, String address) {
        // Result intent carrying the selected device's name and address.
        Intent returnIntent = new Intent();
        returnIntent.putExtra( "com.dalvevik.trac.android.tracmobilemonitor.DEVICE_NAME", deviceName );
        returnIntent.putExtra( "com.dalvevik.trac.android.tracmobilemonitor.DEVICE_ADDRESS", address );
        return returnIntent;
    }

    /**
     * Walks the iterator pos steps. A position past the end keeps the last device, so with 3
     * devices pos 5 yields the third. On an empty list the first next() throws
     * NoSuchElementException.
     */
    private BluetoothDevice getDeviceAt(int pos) {
        Iterator deviceIterator = pairedDevices.iterator();
        int count = 0;
        BluetoothDevice selectedDevice = ( BluetoothDevice )( deviceIterator.next() );

        while( count < pos ) {
            if ( deviceIterator.hasNext() ) {
                selectedDevice = ( BluetoothDevice )( deviceIterator.next() );
            }
            count++;
        }
        return selectedDevice;
    }

    private void initViews() {
        pairedDeviceList = findViewById( R.id.lvPairedDevices );
        pairedDeviceList.setOnItemClickListener( this );
    }

    /**
     * Request code 2 must match the check in onActivityResult.
     */
    public void discoverNewDevices( View v ) {
        Intent newDevicesIntent = new Intent( this, DiscoverNewDevicesActivity.class );
        startActivityForResult( newDevicesIntent, 2 );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // If there was a new device selected.
        if ( requestCode == 2 ) {
            if ( resultCode == RESULT_OK ) {
                if ( data.hasExtra( "com.dalvevik.trac.android.tracmobilemonitor.DEVICE_NAME" ) && data.hasExtra( "com.dalvevik.trac.android.tracmobilemonitor.DEVICE_ADDRESS" ) ) {
                    // Grab the name of the newly selected device.
                    String selectedDeviceName = data.getExtras().getString("com.dalvevik.trac.android.tracmobilemonitor.DEVICE_NAME" );
                    String selectedDeviceAddress = data.getExtras().getString("com.dalvevik.trac.android.tracmobilemonitor.DEVICE_ADDRESS");

                    if ( selectedDeviceName != null ) {
                        if(selectedDeviceAddress != null && selectedDeviceAddress.length() > 0) {
                            setResult(RESULT_OK, createResultIntent(selectedDeviceName, selectedDeviceAddress));
                            finish();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_display_paired_devices );
        initViews();
    }

    @Override
    public void onItemClick( AdapterView l, View v, int position, long id ) {
        Log.i("DisplayPairedDevices", "arg2 = " + position);
        BluetoothDevice device = getDeviceAt( position );
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            requestBluetoothPermissions(); //don't attempt to set device until granted
            return; //failed, do not proceed
        }
        setResult(RESULT_OK, createResultIntent(device.getName(), device.getAddress()));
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (requestBluetoothPermissions()) {
            onBluetoothReady();
        }
    }

    @Override
    protected void onBluetoothReady() {
        // Populate the ListView via ArrayAdapter and ArrayList.
        adapter = new ArrayAdapter( this, R.layout.list_view, 0 );
        pairedDeviceList.setAdapter( adapter );

        loadPairedDevices();
    }
}
