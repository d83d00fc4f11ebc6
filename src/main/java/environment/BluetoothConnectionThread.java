package environment;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import app.messaging.MessageType;

/**
 * Reads the connected breathalyzer socket: each read is sent as MESSAGE_READ with the bytes as obj
 * and their count as arg1. The end of the stream sends CONNECTION_CLOSED and a read error
 * FAIL_READ; a failed write sends SOCKET_ERROR.
 */
public class BluetoothConnectionThread extends Thread {
    private final BluetoothSocket socket;
    private final Handler handler;
    private volatile boolean cancelled = false;

    public BluetoothConnectionThread(BluetoothSocket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            while (!cancelled) {
                int length = in.read(buffer);
                if (length < 0) {
                    if (!cancelled) {
                        handler.obtainMessage(MessageType.CONNECTION_CLOSED.ordinal()).sendToTarget();
                    }
                    return;
                }
                handler.obtainMessage(MessageType.MESSAGE_READ.ordinal(), length, -1, Arrays.copyOf(buffer, length)).sendToTarget();
            }
        } catch (IOException e) {
            if (!cancelled) {
                handler.obtainMessage(MessageType.FAIL_READ.ordinal(), e).sendToTarget();
            }
        }
    }

    /**
     * @param log whether to log the command; STATUS polling is sent without
     */
    public void write(byte[] bytes, boolean log) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
            if (log) {
                Log.d("BluetoothConnection", "Sent " + new String(bytes));
            }
        } catch (IOException e) {
            handler.obtainMessage(MessageType.SOCKET_ERROR.ordinal(), e).sendToTarget();
        }
    }

    public void cancel() {
        cancelled = true;
        try {
            socket.close();
        } catch (IOException e) {
            Log.e("BluetoothConnection", "Unable to close socket: " + e.getMessage());
        }
    }
}
