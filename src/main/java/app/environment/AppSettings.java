/*
 * Keeps one shared instance that tracks the paired device and runs Bluetooth GATT commands one at
 * a time on the main looper. The paired name and address are saved to and read from
 * SharedPreferences by storePairedDevice and loadPairedDevice; only a name of exactly 9 characters
 * becomes the active device returned by getDeviceName, getAddress and getPairedDevice. writeValue
 * and setNotify validate their input, wrap the GATT call in a Runnable, append it to commandQueue
 * and call runNextCommand. A started command stays at the head of the queue with busy set until
 * finishCommand removes it and starts the next one. connect starts a ConnectThread, onConnected
 * posts service discovery, and closeWatch or resetQueue drop any pending commands.
 */
package app.environment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.R;

import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppSettings {

    /* Bluetooth UUIDs used when connecting to specific devices */
    public static final UUID userDescriptionUuid = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Both UUIDs are standard 16-bit descriptor ids on the Bluetooth base UUID; 0x2902 is the
     * Client Characteristic Configuration descriptor that setNotify writes to switch notifications
     * or indications on or off.
     */
    public static final UUID cccDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /* Messages */
    public static final byte[] tracOneBytes = "TRAC 1.0".getBytes();
    /**
     * getNameBytes returns one of these two byte arrays, or null, depending on the stored name.
     */
    public static final byte[] tracWatchBytes = "TRAC WATCH".getBytes();

    /* Shared Preference key */
    private static final String shared_preference_key = "activities.MainActivity_preferences";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppSettings instance = null;

    /**
     * Queued commands, service discovery and disconnects are all posted here, so the GATT calls
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private ConnectThread connectThread;

    private boolean servicesDiscovered = false;
    /**
     * The head of the queue is the command in progress; it is removed only by finishCommand (poll)
     * or dropped by resetQueue/clear.
     */
    private final Queue commandQueue = new ConcurrentLinkedQueue();
    /**
     * Reset to 0 each time runNextCommand starts a command, and incremented when a write request
     * is accepted.
     */
    private int operationCount = 0;
    private boolean writeInFlight = false;
    private Runnable discoverRunnable;
    /**
     * True from the moment runNextCommand posts a command until finishCommand or resetQueue clears
     * it; while true, further runNextCommand calls return without doing anything.
     */
    private volatile boolean busy;

    /**
     * Bytes of the command in progress, set just before its write, and reset to an empty array by
     * finishCommand.
     */
    private byte[] lastValue = new byte[0];

    /**
     * storedName and storedAddress mirror the saved preferences; deviceName and deviceAddress are
     * set only when the stored name is 9 characters long and the address is valid.
     */
    private String storedName;
    private String storedAddress;
    private String deviceName;
    private String deviceAddress;

    /**
     * 23 is the default ATT MTU, which leaves mtu - 3 = 20 payload bytes for an unacknowledged
     * write.
     */
    private int mtu = 23;

    private final BluetoothAdapter bluetoothAdapter;

    private AppSettings() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Reads preferences only while no valid address is cached, so once a valid storedAddress is
     * held, later calls do nothing and storePairedDevice is what updates it. If the loaded pair
     * fails the checks, deviceName and deviceAddress keep their earlier values.
     */
    public void loadPairedDevice(Context context) {
        if (storedAddress == null || !BluetoothAdapter.checkBluetoothAddress(storedAddress)) {
            storedName = context.getApplicationContext().getSharedPreferences(shared_preference_key, Context.MODE_PRIVATE)
                .getString(context.getString(R.string.breathalyzerName), null);
            storedAddress = context.getApplicationContext().getSharedPreferences(shared_preference_key, Context.MODE_PRIVATE)
                    .getString(context.getString(R.string.breathalyzerMacAddress), null);

            Log.d("BluetoothDeviceManager", "Loaded paired device "+storedName+": " + storedAddress+" for context "+context.getApplicationContext());

            // For example, a saved name "TRAC_1234" (9 characters) with a well-formed MAC becomes
            // the active device, while a 10-character name is loaded into storedName only.
            if (storedName != null && storedName.length() == 9 && BluetoothAdapter.checkBluetoothAddress(storedAddress)) {
                deviceName = storedName;
                deviceAddress = storedAddress;
                Log.d("BluetoothDeviceManager", "Set breathalyzer device "+deviceName+": " + deviceAddress);
            }
        }
    }

    /**
     * Returns 0 for every bond state, so onConnected posts discovery with no delay.
     */
    private long getBondDelay(int previousBondState) {

        //no need for delays
        long delay = 0;

        return delay;
    }

    /**
     * Synchronized so that concurrent enqueues start at most one command. peek rather than poll
     * keeps the command at the head until finishCommand, which is what stops the next command from
     * starting early. If the posted command throws, finishCommand removes it and moves on, so one
     * failure does not stall the queue.
     */
    private synchronized void runNextCommand(final BluetoothGatt watch) {
        if(busy) {
            return;
        }

        if(watch == null) {
            Log.e("BluetoothDeviceManager", ("ERROR: Watch is 'null', clearing command queue"));
            commandQueue.clear();
            busy = false;
            return;
        }

        if(commandQueue.size() > 0) {
            final Runnable next = (Runnable) commandQueue.peek();

            busy = true;
            operationCount = 0;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        next.run();
                    }
                    catch (Exception e) {
                        Log.e("BluetoothDeviceManager", "ERROR: Command exception for watch", e);
                        finishCommand(watch);
                    }
                }
            });
        }
    }

    private void handleCharacteristic(final BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Each byte is masked to 0..255 before being split into two nibbles, so a negative byte such
     * as -1 gives "FF". {0x0A, (byte) 0xFF} gives "0AFF", and null gives an empty result.
     */
    public static String bytesToHex(byte[] bytes) {
        if(bytes == null) return "";
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The runnable is kept in discoverRunnable so cancelServiceDiscovery can remove it before it
     * runs; it clears the field itself once it has run. servicesDiscovered becomes true when
     * discoverServices accepts the request, not when discovery completes.
     */
    private void scheduleServiceDiscovery(final BluetoothGatt gatt, final long delay) {
        discoverRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("BluetoothDeviceManager", "discovering watch services with delay of "+delay+" ms");
                if(gatt != null && gatt.discoverServices()) {
                    servicesDiscovered = true;
                    Log.d("BluetoothDeviceManager", "Discovering Services");
                }
                else {
                    Log.e("BluetoothDeviceManager", "discoverServices failed to start");
                }
                discoverRunnable = null;
            }
        };
        Log.d("BluetoothDeviceManager", "Adding discoverServicesRunnable to looper with delay " + delay);
        handler.postDelayed(discoverRunnable, delay);
    }

    /**
     * Lazy creation; there is no locking around the null check.
     */
    public static AppSettings getInstance() {
        if(instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Values from 4 to 516 are stored; anything else is ignored and the previous MTU is kept. For
     * example, 247 allows 244-byte unacknowledged writes through getMaxLength.
     */
    public void setMtu(int mtu) {
        if(mtu > 3 && mtu < 517) {
            this.mtu = mtu;
        }
    }

    /**
     * Returns false and logs if the gatt or characteristic is null, if there is no CCC descriptor,
     * or if the characteristic has neither NOTIFY nor INDICATE. Otherwise it returns whether the
     * command was queued, not whether the peripheral accepted it. When both properties are set,
     * notification is chosen. When enable is false, DISABLE_NOTIFICATION_VALUE is written in
     * either case.
     */
    public boolean setNotify(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final boolean enable) {
        final String errorString;
        if(gatt == null) {
            errorString = "ERROR: Watch is 'null', ignoring read request";
        }
        else if(characteristic == null) {
            errorString = "ERROR: Characteristic is 'null', ignoring notify request";
        }
        else {
            //check if characteristic has NOTIFY or INDICATE properties and set the correct byte value to be written
            byte[] value;
            final BluetoothGattDescriptor cccDescriptor = characteristic.getDescriptor(cccDescriptorUuid);
            if(cccDescriptor != null) {
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                }
                else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                }
                else {
                    errorString = String.format("characteristic %s does not have notify or indicate property", characteristic.getUuid());
                    Log.e("BluetoothDeviceManager", errorString);
                    return false;
                }
                final byte[] finalValue = enable ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

                //Queue Runnable to turn on/off the notification now that all checks have been passed
                boolean result = commandQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        if(gatt == null) {
                            finishCommand(gatt);
                            return;
                        }

                        //first call setCharacteristicNotification to enable notification
                        if(!gatt.setCharacteristicNotification(characteristic, enable)) {
                            Log.e("BluetoothDeviceManager", String.format("setCharacteristicNotification failed for characteristic: %s", characteristic.getUuid()));
                            finishCommand(gatt);
                            return;
                        }

                        // Then write to descriptor
                        handleCharacteristic(characteristic);
                        lastValue = finalValue;
                        cccDescriptor.setValue(finalValue);
                        // On success the command stays busy at the head of the queue until
                        // finishCommand is called; on failure finishCommand is called at once so
                        // the queue continues.
                        if(!gatt.writeDescriptor(cccDescriptor)) {
                            Log.e("BluetoothDeviceManager", String.format("writeDescriptor failed for descriptor: %s", cccDescriptor.getUuid()));
                            finishCommand(gatt);
                        }
                        else {
                            operationCount++;
                        }
                    }
                });

                if(result) {
                    runNextCommand(gatt);
                }
                else {
                    Log.e("BluetoothDeviceManager", "could not enqueue setNotify command");
                }
                return result;
            }
            else {
                errorString = String.format("could not get CCC descriptor for characteristic %s", characteristic.getUuid());
            }
        }
        Log.e("BluetoothDeviceManager", errorString);
        return false;
    }

    /**
     * Each call creates and starts a new thread and keeps only the latest one, which cancelConnect
     * can stop.
     */
    public void connect(BluetoothDevice device, Handler handler) {
        this.connectThread = new ConnectThread(device, getAdapter(), handler);
        this.connectThread.start();
    }

    /**
     * Discovery is scheduled only for BOND_NONE or BOND_BONDED; while the device is still bonding,
     * nothing is scheduled here.
     */
    public void onConnected(final BluetoothGatt gatt) {
        int bondstate = gatt.getDevice().getBondState();

        Log.d("BluetoothDeviceManager", "Successfully connected. bondstate: "+bondstate);

        if(bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED) {

            long delay = getBondDelay(bondstate);

            scheduleServiceDiscovery(gatt, delay);
        }
        else if(bondstate == BluetoothDevice.BOND_BONDING) {
            // Bonding process in progress, let it complete
            Log.i("BluetoothDeviceManager", "waiting for bonding to complete");
        }
    }

    /**
     * Null or empty values and values over getMaxLength(writeType) throw IllegalArgumentException.
     * A null gatt or characteristic, or a missing write property, only logs and returns false. A
     * null writeType throws NullPointerException when the switch in getMaxLength unboxes it.
     */
    public boolean writeValue(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] value, final Integer writeType) {

        final String errorString;

        if(gatt == null) {
            errorString = "ERROR: Watch is 'null', ignoring write request";
        }
        else if(characteristic == null) {
            errorString = "ERROR: Characteristic is 'null', ignoring write request";
        }
        else {
            if (value == null || value.length == 0) {
                throw new IllegalArgumentException("Value Byte Array is null or empty");
            }

            if (value.length > getMaxLength(writeType)) {
                Log.d("BluetoothDeviceManager", "value: " + bytesToHex(value));
                Log.d("BluetoothDeviceManager", "max length: " + getMaxLength(writeType));
                throw new IllegalArgumentException("Value Byte Array is too long");
            }

            int writeProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
            // The write type selects the characteristic property that must be present: WRITE by
            // default, WRITE_NO_RESPONSE for no-response writes, SIGNED_WRITE for signed writes.
            if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                writeProperty = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            } else if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_SIGNED) {
                writeProperty = BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
            }

            Log.d("BluetoothDeviceManager", "Properties: " + characteristic.getProperties());

            // Check if characteristics has the set property
            if ((characteristic.getProperties() & writeProperty) == 0) {
                errorString = String.format("characteristic <%s> does not support writeType '%s'",
                        characteristic.getUuid(), writeType);
            } else {
                // Copied at enqueue time so that changes the caller later makes to its array do
                // not alter the bytes that are actually written.
                final byte[] copiedValue = Arrays.copyOf(value, value.length);

                // Queue Runnable to write the value now that all checks have been passed
                boolean result = commandQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("BluetoothDeviceManager", "Starting characteristic write: " + bytesToHex(copiedValue));

                        if (gatt == null) {
                            Log.d("BluetoothDeviceManager", "Unable to write because watch is null");
                            finishCommand(gatt);
                            return;
                        }

                        lastValue = copiedValue;
                        characteristic.setWriteType(writeType);

                        // A default write is allowed up to 512 bytes by getMaxLength, but anything
                        // over mtu - 3 (20 at the default MTU) only goes through if the peripheral
                        // supports long writes, so this case is only warned about.
                        if (value.length > (mtu - 3) && writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                            Log.w("BluetoothDeviceManager", String.format("value byte array is longer than allowed by MTU, write will fail if peripheral does not support long writes"));
                        }

                        characteristic.setValue(copiedValue);
                        // On success the command remains at the head with busy set until
                        // finishCommand; on failure finishCommand drops it and starts the next.
                        if (gatt.writeCharacteristic(characteristic)) {
                            Log.d("BluetoothDeviceManager", String.format("writing <%s> to characteristic <%s>", bytesToHex(copiedValue), characteristic.getUuid()));
                            operationCount++;
                        } else {
                            Log.e("BluetoothDeviceManager", String.format("writeCharacteristic failed for characteristic: %s", characteristic.getUuid()));
                            finishCommand(gatt);
                        }
                    }
                });

                if (result) {
                    runNextCommand(gatt);
                } else {
                    Log.e("BluetoothDeviceManager", String.format("could not enqueue write characteristic command"));
                }
                return result;
            }
        }
        Log.e("BluetoothDeviceManager", errorString);
        return false;
    }

    public void cancelServiceDiscovery() {
        if(discoverRunnable != null) {
            handler.removeCallbacks(discoverRunnable);
            discoverRunnable = null;
        }
    }

    /**
     * After the GATT handle is closed, the queue is reset so commands queued for it are not run.
     */
    public void closeWatch(BluetoothGatt watch) {
        if(watch != null) {
            watch.close();
            Log.d("BluetoothDeviceManager", "Watch closed");
        }
        resetQueue();
    }

    /**
     * Removes the head command, which is the one that just finished or failed, clears the busy
     * state and lastValue, then starts the next queued command for the same gatt.
     */
    public void finishCommand(BluetoothGatt gatt) {
        lastValue = new byte[0];
        busy = false;
        writeInFlight = false;
        commandQueue.poll();

        runNextCommand(gatt);
    }

    /**
     * Drops every queued GATT command, for a connection that failed.
     */
    public void resetQueue() {
        commandQueue.clear();
        busy = false;
    }

    /**
     * The thread is cancelled only while it is still running, but the reference is cleared either
     * way.
     */
    public void cancelConnect() {
        if (connectThread != null && connectThread.isAlive())
            connectThread.cancel();
        connectThread = null;
    }

    /**
     * Acts only when the given state is STATE_DISCONNECTING; it then disconnects, closes the
     * handle and resets the queue on the main thread.
     */
    public void disconnectIfState(final BluetoothGatt gatt, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == BluetoothProfile.STATE_DISCONNECTING) {
                    if (gatt != null) {
                        gatt.disconnect();
                        Log.d("BluetoothDeviceManager", "Disconnecting watch");
                        closeWatch(gatt);
                    }
                }
            }
        });
    }

    public BluetoothAdapter  getAdapter() {
        return bluetoothAdapter;
    }

    public String getAddress() {
        return deviceAddress;
    }

    /**
     * Checks run in order. For example, storedName "WATCH1234" has no "TRAC_" prefix, so
     * getWatchName returns all 9 characters, which is over 4 and gives tracWatchBytes. "TRAC_1234"
     * strips to "1234" (4 characters); the deviceName then starts with "TRAC_", so null is
     * returned. A short name with no "TRAC_" deviceName gives tracOneBytes.
     */
    public byte[] getNameBytes() {
        if (getWatchName() == null)
            return null;
        if (getWatchName().length() > 4)
            return tracWatchBytes;
        if (getDeviceName() == null || !getDeviceName().startsWith("TRAC_"))
            return tracOneBytes;
        return null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Strips the 5-character "TRAC_" prefix, so "TRAC_1234" is displayed as "1234"; other names
     * are returned unchanged.
     */
    public String getDisplayName() { return deviceName == null ? null : deviceName.startsWith("TRAC_") ? deviceName.substring(5) : deviceName; }

    public byte[] getLastValue() {
        return lastValue;
    }

    /**
     * At the default MTU of 23, this returns 512 for default writes, 20 for no-response writes and
     * 8 for signed writes, which reserve another 12 bytes. A null writeType throws
     * NullPointerException in the switch.
     */
    public int getMaxLength(Integer writeType) {

        int mtuOffset = 3;
        switch(writeType) {
            case BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT:
                return 512;
            case BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE:
                return (mtu - mtuOffset);
            case BluetoothGattCharacteristic.WRITE_TYPE_SIGNED:
                return (mtu - (mtuOffset + 12));
            default:
                return (mtu - mtuOffset);
        }
    }

    /**
     * Reloads first so that preferences saved elsewhere are picked up, then returns null unless an
     * active 9-character device is set.
     */
    public BluetoothDevice getPairedDevice(Context context) {
        // We need to reload the address if changed
        loadPairedDevice(context);

        if (deviceAddress != null)
            return bluetoothAdapter.getRemoteDevice(deviceAddress);
        else
            return null;
    }

    /**
     * Works on storedName, so it can return a name that never became the active device.
     */
    public String getWatchName() {
        if (storedName != null && storedName.startsWith("TRAC_"))
            return storedName.substring(5);
        else if (storedName != null && storedName.startsWith("TRAC_"))
            return storedName.substring(5);
        return storedName;
    }

    /**
     * Returns false and changes nothing when the address is null or matches the current
     * deviceAddress. The comparison is with deviceAddress, not storedAddress, so re-storing an
     * address that never became active still goes through. A null name or an address of length 0
     * clears all saved preferences instead of writing them.
     */
    public boolean storePairedDevice(Context context, String name, String address) {
        Log.d("BluetoothDeviceManager", name + " " + address);
        boolean addressChanged = false;
        if (address != null && !address.equals(deviceAddress))
            addressChanged = true;
        if (addressChanged == false)
            return false;

        if (name != null && address != null && address.length() > 0) {
            SharedPreferences.Editor sharedPref = context.getApplicationContext().getSharedPreferences(shared_preference_key, Context.MODE_PRIVATE).edit();
            sharedPref.putString(context.getString(R.string.breathalyzerName), name);
            sharedPref.putString(context.getString(R.string.breathalyzerMacAddress), address);
            sharedPref.apply();

            Log.d("BluetoothDeviceManager", "Stored paired device "+name+": " + address+" for context "+context.getApplicationContext());
        }
        else {
            SharedPreferences.Editor sharedPref = context.getApplicationContext().getSharedPreferences(shared_preference_key, Context.MODE_PRIVATE).edit();
            sharedPref.clear();
            sharedPref.apply();
        }

        storedName = name;
        storedAddress = address;

        // The active device is cleared first and set again only for a 9-character name, so any
        // other name is kept in preferences and storedName but leaves no active device.
        deviceName = null;
        deviceAddress = null;

        if (name != null && name.length() == 9) {
            deviceName = storedName;
            deviceAddress = storedAddress;
        }

        return true;
    }
}
