/*
 * Runs one Bluetooth connection attempt on its own thread and reports the outcome to the handler
 * as a message whose what is a MessageType ordinal. run and cancel share the volatile socket and
 * cancelled flag. cancel may come from another thread while connect blocks: closing the
 * unconnected socket makes connect throw, and the flag then keeps that failure from being
 * reported. A socket sent with SUCCESS_CONNECT is left open by cancel, so its receiver owns it
 * from then on.
 */
package app.environment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import app.messaging.MessageType;

/**
 * Opens the RFCOMM (serial port profile) socket to the breathalyzer and reports SUCCESS_CONNECT
 * with the socket, or NOT_FOUND with the error; once cancelled it reports nothing.
 */
public class ConnectThread extends Thread {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final Handler handler;
    /**
     * Volatile because cancel reads it from another thread and must see the socket that run
     * created.
     */
    private volatile BluetoothSocket socket;
    private volatile boolean cancelled = false;

    public ConnectThread(BluetoothDevice device, BluetoothAdapter adapter, Handler handler) {
        this.device = device;
        this.adapter = adapter;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // Discovery slows the connection down.
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // Blocks until the link is up or fails; a close from cancel ends the wait with an
            // IOException.
            socket.connect();
            if (!cancelled) {
                handler.obtainMessage(MessageType.SUCCESS_CONNECT.ordinal(), socket).sendToTarget();
            }
        } catch (IOException | SecurityException e) {
            Log.e("ConnectThread", "Unable to connect to " + device.getAddress() + ": " + e.getMessage());
            if (!cancelled) {
                // Closes the half-open socket before NOT_FOUND is sent.
                cancel();
                handler.obtainMessage(MessageType.NOT_FOUND.ordinal(), e).sendToTarget();
            }
        }
    }

    public void cancel() {
        cancelled = true;
        try {
            // Only a socket that is not yet connected is closed, so one already handed over with
            // SUCCESS_CONNECT stays open.
            if (socket != null && !socket.isConnected()) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e("ConnectThread", "Unable to close socket: " + e.getMessage());
        }
    }
}
