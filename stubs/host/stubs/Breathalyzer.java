/*
 * Stand-in for the Bluetooth breathalyzer (a device, not to be had here). It is paired with the
 * Robolectric Bluetooth adapter and answers the app over the RFCOMM socket Robolectric gives
 * (ShadowBluetoothSocket's streams). Commands end with '*': STATUS answers
 * S:<state>,<battery>,<counter>, moving Idle -> Warm -> Active -> Complete once TEST <code> came;
 * after Complete it sends T:<key><code>,<signature> and the 16-byte digest (or, as a TRAC 1.0
 * device, T:<reading>,<key><code>,<MAC>); AUTH answers 16 bytes; RESET and SHUTDOWN end the
 * session, as does the phone closing the link, and the next connection gets a fresh socket.
 * Switched off, it takes no connection.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Breathalyzer {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final String name;
    public final String address;
    private final String secret;
    private final String key;
    private final boolean tracOne;
    private final long warmMillis;
    private final long blowMillis;
    private final ScheduledExecutorService output = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Breathalyzer");
        thread.setDaemon(true);
        return thread;
    });
    private final StringBuilder log = new StringBuilder();
    private BluetoothDevice device;
    private volatile BluetoothSocket socket;
    private long testStartedAt;
    private String code;
    private boolean resultSent;
    private String answeredCode;
    private boolean silent;

    /**
     * @param key the 4-character device key its test codes start with (the name without TRAC_)
     * @param tracOne answer results in the TRAC 1.0 form, with a reading and the MAC address
     */
    public Breathalyzer(String name, String address, String secret, String key, boolean tracOne, long warmMillis, long blowMillis) {
        this.name = name;
        this.address = address;
        this.secret = secret;
        this.key = key;
        this.tracOne = tracOne;
        this.warmMillis = warmMillis;
        this.blowMillis = blowMillis;
    }

    /** The breathalyzer of stubs/monitoring-data.json. */
    public static Breathalyzer standard(long warmMillis, long blowMillis) {
        return new Breathalyzer("TRAC_1234", "00:11:22:33:44:55", "breath-key-1234", "1234", false, warmMillis, blowMillis);
    }

    /** Bonds it with the phone's adapter and waits for a connection. */
    public Breathalyzer pair() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        listen();
        return this;
    }

    /** Answers the next result with this session code instead of the one the app sent. */
    public void answerWithCode(String code) {
        answeredCode = code;
    }

    /** Reports Complete but never sends the result. */
    public void withholdResult() {
        silent = true;
    }

    /** Drops the link, as a device that is switched off or leaves range. */
    public void dropLink() throws IOException {
        BluetoothSocket lost = socket;
        listen();
        shadowOf(lost).getInputStreamFeeder().close();
    }

    /** Switched off, the phone's connections fail until it is switched on. */
    public void switchOff() throws IOException {
        BluetoothSocket off;
        synchronized (this) {
            off = socket;
            socket = null;
        }
        off.close();
    }

    public void switchOn() throws IOException {
        listen();
    }

    /** Whether the app has opened the current connection. */
    public boolean connected() {
        BluetoothSocket current = socket;
        return current != null && current.isConnected();
    }

    public synchronized String commands() {
        return log.toString();
    }

    /** A fresh socket for the next connection, read until the session ends. */
    private void listen() throws IOException {
        synchronized (this) {
            testStartedAt = 0;
            resultSent = false;
        }
        ShadowBluetoothDevice.reset();
        BluetoothSocket next = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        socket = next;
        Thread reader = new Thread(() -> read(next), "Breathalyzer-" + name);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(BluetoothSocket session) {
        InputStream in = shadowOf(session).getOutputStreamSink();
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        boolean opened = false;
        try {
            while (socket == session) {
                if (session.isConnected()) {
                    opened = true;
                } else if (opened && (in.available() == 0)) {
                    // The phone closed the link, and what it wrote before is read: ready for its
                    // next connection.
                    synchronized (this) {
                        if (socket == session) {
                            listen();
                        }
                    }
                    return;
                }
                if (in.available() == 0) {
                    Thread.sleep(10);
                    continue;
                }
                int b = in.read();
                if (b != '*') {
                    command.write(b);
                } else if (!handle(session, command.toString(StandardCharsets.US_ASCII).trim())) {
                    return;
                } else {
                    command.reset();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the session is over
        }
    }

    /** Returns false once the session is over. */
    private synchronized boolean handle(BluetoothSocket session, String command) throws IOException {
        log.append(command).append('\n');
        if (command.equals("STATUS")) {
            String state = state();
            send(session, 100, ("S:" + state + ",87,1O5").getBytes(StandardCharsets.US_ASCII));
            if (state.equals("Complete") && !resultSent && !silent) {
                resultSent = true;
                sendResult(session);
            }
        } else if (command.startsWith("TEST ")) {
            code = command.substring(5);
            testStartedAt = System.currentTimeMillis();
        } else if (command.equals("AUTH")) {
            send(session, 100, MonitoringServer.deviceDigest(secret, key));
        } else if (command.equals("RESET") || command.equals("SHUTDOWN")) {
            listen();
            return false;
        }
        return true;
    }

    private String state() {
        if (testStartedAt == 0) {
            return "Idle";
        }
        long elapsed = System.currentTimeMillis() - testStartedAt;
        return elapsed < warmMillis ? "Warm" : elapsed < warmMillis + blowMillis ? "Active" : "Complete";
    }

    private void sendResult(BluetoothSocket session) {
        String testCode = key + (answeredCode != null ? answeredCode : code);
        if (tracOne) {
            send(session, 400, ("T:0.012," + testCode + "," + address.replace(":", "")).getBytes(StandardCharsets.US_ASCII));
        } else {
            send(session, 400, ("T:" + testCode + ",TRAC2.1").getBytes(StandardCharsets.US_ASCII));
            send(session, 600, MonitoringServer.deviceDigest(secret, testCode));
        }
    }

    /** Each message is written on its own once the app has read the one before. */
    private void send(BluetoothSocket session, long delayMillis, byte[] message) {
        output.schedule(() -> {
            try {
                InputStream appSide = session.getInputStream();
                while (appSide.available() > 0) {
                    Thread.sleep(10);
                }
                OutputStream out = shadowOf(session).getInputStreamFeeder();
                out.write(message);
                out.flush();
            } catch (IOException | InterruptedException e) {
                // the app closed the link
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
