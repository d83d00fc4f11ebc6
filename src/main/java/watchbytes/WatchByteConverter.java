package watchbytes;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Builds and checks watch frames: FA F5, 00, the frame length (all bytes, CRC included), the
 * command, its payload, and a CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of everything before
 * it, high byte first.
 */
public final class WatchByteConverter {
    private static final int SET_TIME = 0x02;
    private static final int HISTORY = 0x0B;
    private static final int STATUS = 0x0D;
    private static final int VERSION = 0x17;
    private static final int BATTERY = 0x1A;
    private static final int ALCOHOL = 0x80;

    private WatchByteConverter() {
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public static boolean isCrcValid(byte[] frame) {
        if (frame == null || frame.length < 3) {
            return false;
        }
        int crc = crc16(frame, frame.length - 2);
        return (frame[frame.length - 2] & 0xff) == (crc >> 8) && (frame[frame.length - 1] & 0xff) == (crc & 0xff);
    }

    private static byte[] buildFrame(int command, byte... payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = (byte) 0xFA;
        frame[1] = (byte) 0xF5;
        frame[2] = 0;
        frame[3] = (byte) frame.length;
        frame[4] = (byte) command;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    public static byte[] getHistoryRequest() {
        return buildFrame(HISTORY);
    }

    public static byte[] getVersionRequest() {
        return buildFrame(VERSION);
    }

    /**
     * Sets the watch clock to the phone's: year since 2000, month (1-12), day, hour, minute, second.
     */
    public static byte[] getSyncRequest() {
        Calendar now = Calendar.getInstance();
        return buildFrame(SET_TIME, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND));
    }

    public static byte[] getStatusRequest() {
        return buildFrame(STATUS, (byte) 0);
    }

    public static byte[] getBatteryRequest() {
        return buildFrame(BATTERY);
    }

    /**
     * Acknowledges an alcohol notification.
     */
    public static byte[] getAlcoholReply() {
        return buildFrame(ALCOHOL, (byte) 1);
    }

    /**
     * A status command with every one of the eight status flags set, asking the watch to turn
     * them all on.
     */
    public static byte[] buildFilledFrame() {
        byte[] flags = new byte[9];
        Arrays.fill(flags, (byte) 1);
        return buildFrame(STATUS, flags);
    }

    /**
     * Reads four bytes, most significant first, as an IEEE 754 float.
     */
    public static float readFloat(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getFloat();
    }
}
