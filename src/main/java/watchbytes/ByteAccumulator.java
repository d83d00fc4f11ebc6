package watchbytes;

import java.io.ByteArrayOutputStream;

/**
 * Collects notification values until they make up a whole watch frame. getData is null while
 * nothing is held.
 */
public class ByteAccumulator {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public synchronized void append(byte[] bytes) {
        if (bytes != null) {
            buffer.write(bytes, 0, bytes.length);
        }
    }

    public synchronized byte[] getData() {
        return buffer.size() == 0 ? null : buffer.toByteArray();
    }

    public synchronized int getLength() {
        return buffer.size();
    }

    public synchronized void clear() {
        buffer.reset();
    }
}
