/*
 * Forwards messages posted to this Handler to MainActivity callbacks, running on the looper of the
 * thread that created the handler. message.what is read as a MessageType ordinal. message.obj is
 * cast to the type each callback expects.
 */
package app.tracking;

import android.os.Handler;
import android.os.Message;

import com.dalvevik.trac.android.tracmobilemonitor.activities.BlinkTracker;
import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;
import com.dalvevik.trac.android.tracmobilemonitor.model.CapturedPhoto;

import app.messaging.MessageType;

public class ServiceMessageHandler extends Handler {
    /**
     * Cached because values() returns a new array on each call. Any what outside 0 to length-1
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final MessageType[] messageTypes = MessageType.values();

    private final MainActivity activity;

    public ServiceMessageHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (messageTypes[message.what]) {
            case MESSAGE_READ:
                activity.onBluetoothMessage(message);
                break;
            case SUCCESS_CONNECT:
                activity.onConnected(message);
                break;
            case NOT_FOUND:
                activity.onBluetoothError(message);
                break;
            // Socket errors and read failures share one callback.
            case SOCKET_ERROR:
            case FAIL_READ:
                activity.onSocketError(message);
                break;
            case CONNECTION_CLOSED:
                activity.onBluetoothLost();
                break;
            // Senders of PICTURE_TAKEN, FACE_CREATED, FACE_CHANGED and TIMER_WARMUP must put the
            // matching type in obj, or the cast throws ClassCastException.
            case PICTURE_TAKEN:
                activity.onPhotoCaptured((CapturedPhoto) message.obj);
                break;
            case FACE_CREATED:
                activity.setFaceTracker((BlinkTracker) message.obj);
                break;
            case FACE_CHANGED:
                activity.onFaceIdChanged((Integer) message.obj);
                break;
            case TIMER_WARMUP:
                // The Long is unboxed, so a null obj throws NullPointerException.
                activity.updateCountdown((Long) message.obj);
                break;
            case OUT_OF_MEMORY:
                activity.showOutOfMemory();
                break;
            default:
                break;
        }
    }
}
