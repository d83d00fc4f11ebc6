/*
 * Stand-in for the Bluetooth LE watch (a device, not to be had here). When the app opens a GATT
 * connection to its address, it offers the notification service ffe0/ffe4 and the write service
 * ffe5/ffe9 through Robolectric's ShadowBluetoothGatt, sees each request the app writes, and answers
 * with frames built as the app checks them (FA F5 00 <length> <command> <payload> <CRC-16/CCITT>):
 * its stored history records, firmware version, set-time, status and battery, and it can send
 * alcohol, heartbeat and sensor notifications of its own.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Watch {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    private final int[] firmware;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Watch");
        thread.setDaemon(true);
        return thread;
    });
    private final List<byte[]> requests = new ArrayList<>();
    private final List<Calendar> history = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifier;
    private int nextRecord = -1;
    private int batteryMillivolts = 3830;
    private float alcohol = 0.021f;
    private final boolean[] statusFlags = {true, true, true, true, true, true, true, false};

    public Watch(String address, int major, int minor, int patch) {
        this.address = address;
        this.firmware = new int[]{major, minor, patch};
    }

    /** The watch of stubs/monitoring-data.json, on firmware 5.0.21 (it is asked for its battery). */
    public static Watch standard() {
        return new Watch("66:77:88:99:AA:BB", 5, 0, 21);
    }

    /** Keeps a record, sent when the app asks for the history. */
    public Watch recordedAt(Calendar when) {
        history.add(when);
        return this;
    }

    public Watch battery(int millivolts) {
        batteryMillivolts = millivolts;
        return this;
    }

    /** Waits in range for the app to connect. */
    public Watch advertise() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return this;
    }

    public synchronized List<byte[]> requests() {
        return new ArrayList<>(requests);
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        BluetoothGattService notifications = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifier = new BluetoothGattCharacteristic(uuid("ffe4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        notifications.addCharacteristic(notifier);
        BluetoothGattService commands = new BluetoothGattService(uuid("ffe5"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        commands.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe9"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                receive(value);
                return super.setValue(value);
            }
        });
        shadowOf(connection).addDiscoverableService(notifications);
        shadowOf(connection).addDiscoverableService(commands);
        shadowOf(connection).allowCharacteristicNotification(notifier);
        radio.schedule(() -> shadowOf(connection).notifyConnection(address), 100, TimeUnit.MILLISECONDS);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private synchronized void receive(byte[] request) {
        requests.add(request.clone());
        if (request.length < 7 || !validFrame(request)) {
            return;
        }
        switch (request[4] & 0xff) {
            case 0x0B:
                nextRecord = 0;
                break;
            case 0x17:
                notifyApp(frame(0x17, firmware[0], firmware[1], firmware[2]));
                break;
            case 0x02:
                notifyApp(frame(0x02, 1));
                break;
            case 0x1A:
                notifyApp(frame(0x1A, batteryMillivolts >> 8, batteryMillivolts & 0xff));
                break;
            case 0x0D:
                if (request.length == 16) {
                    for (int i = 0; i < statusFlags.length; i++) {
                        statusFlags[i] = request[6 + i] == 1;
                    }
                    notifyApp(frame(0x0D, 1));
                } else {
                    int[] status = new int[9];
                    for (int i = 0; i < statusFlags.length; i++) {
                        status[i + 1] = statusFlags[i] ? 1 : 0;
                    }
                    notifyApp(frame(0x0D, status));
                }
                break;
            default:
                break;
        }
        // The history goes one record at a time, each after the app's answer to the one before.
        if (nextRecord >= 0 && nextRecord < history.size()) {
            notifyApp(historyRecord(nextRecord + 1, history.size(), history.get(nextRecord)));
            nextRecord++;
        } else if (nextRecord >= 0) {
            notifyApp(frame(0x0B, 0));
            nextRecord = -1;
        }
    }

    /** An alcohol reading of its own, as the watch sends one after each measurement. */
    public void measureAlcohol() {
        int[] payload = new int[30];
        byte[] reading = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(alcohol).array();
        for (int i = 0; i < 4; i++) {
            payload[i] = reading[i] & 0xff;
        }
        putShort(payload, 4, batteryMillivolts);
        putShort(payload, 6, 1200);
        putShort(payload, 18, 90);
        putShort(payload, 22, 10132);
        putShort(payload, 24, 312);
        payload[26] = 45;
        notifyApp(frame(0x80, payload));
    }

    /** A heartbeat of its own, with the alarm flags in bit order low battery ... low touch. */
    public void heartbeat(int alarms) {
        int[] payload = new int[9];
        putShort(payload, 0, batteryMillivolts);
        putShort(payload, 2, batteryMillivolts / 2);
        payload[4] = 1;
        payload[5] = alarms;
        putShort(payload, 7, 90);
        notifyApp(frame(0x7F, payload));
    }

    /** Sends bytes as they are, in one notification, for frames the app must reject or join. */
    public void notifyRaw(byte[] value) {
        notifyApp(value);
    }

    private byte[] historyRecord(int number, int total, Calendar when) {
        int[] payload = new int[40];
        putShort(payload, 0, total);
        putShort(payload, 2, number);
        payload[4] = when.get(Calendar.YEAR) - 2000;
        payload[5] = when.get(Calendar.MONTH) + 1;
        payload[6] = when.get(Calendar.DAY_OF_MONTH);
        payload[7] = when.get(Calendar.HOUR_OF_DAY);
        payload[8] = when.get(Calendar.MINUTE);
        payload[9] = when.get(Calendar.SECOND);
        byte[] reading = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(alcohol).array();
        for (int i = 0; i < 4; i++) {
            payload[10 + i] = reading[i] & 0xff;
        }
        putShort(payload, 14, batteryMillivolts);
        payload[27] = 0;
        putShort(payload, 28, 90);
        putShort(payload, 32, 10132);
        putShort(payload, 34, 312);
        payload[36] = 45;
        return frame(0x0B, payload);
    }

    private static void putShort(int[] payload, int at, int value) {
        payload[at] = (value >> 8) & 0xff;
        payload[at + 1] = value & 0xff;
    }

    private void notifyApp(byte[] value) {
        BluetoothGatt connection = gatt;
        radio.schedule(() -> {
            synchronized (this) {
                notifier.setValue(value);
                shadowOf(connection).getGattCallback().onCharacteristicChanged(connection, notifier);
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** FA F5 00, the whole length, the command, the payload and the CRC of all before it. */
    public static byte[] frame(int command, int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFA);
        out.write(0xF5);
        out.write(0);
        out.write(payload.length + 7);
        out.write(command);
        for (int b : payload) {
            out.write(b);
        }
        int crc = crc(out.toByteArray(), out.size());
        out.write(crc >> 8);
        out.write(crc & 0xff);
        return out.toByteArray();
    }

    private static boolean validFrame(byte[] frame) {
        int crc = crc(frame, frame.length - 2);
        return (frame[0] & 0xff) == 0xFA && (frame[1] & 0xff) == 0xF5 && (frame[3] & 0xff) == frame.length
                && (frame[frame.length - 2] & 0xff) == crc >> 8 && (frame[frame.length - 1] & 0xff) == (crc & 0xff);
    }

    private static int crc(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
