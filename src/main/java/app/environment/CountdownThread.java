/*
 * Counts down to a deadline on its own thread, posting the milliseconds left to a Handler every
 * interval milliseconds while a message type is set. The constructor calls configure to set the
 * deadline, type and interval. Calling reset zeroes the remaining time, so the loop ends after its
 * current sleep, and clears the type, so nothing more is posted.
 */
package app.environment;

import android.os.Handler;
import android.os.Process;

import app.messaging.MessageType;

import java.util.Date;

public class CountdownThread extends Thread {
    private final Handler handler;
    private Date deadline;
    private long remaining = 0L;
    private MessageType messageType;
    private int interval;

    public CountdownThread(int timeout, MessageType type, int interval, Handler handler) {
        this.configure(timeout, type, interval);
        this.handler = handler;
    }

    public void reset() {
        this.deadline = new Date();
        this.remaining = 0L;
        this.messageType = null;
    }

    public long getRemaining() {
        return this.remaining;
    }

    public MessageType getMessageType() {
        return this.messageType;
    }

    public void configure(int timeout, MessageType type, int interval) {
        this.deadline = new Date((new Date()).getTime() + timeout);
        this.remaining = timeout;
        this.messageType = type;
        this.interval = interval;
    }

    @Override
    public void run() {
        Process.setThreadPriority(-1);

        while(this.remaining > 0L) {
            try {
                // The remaining time is recomputed from the wall clock on each pass. The last
                // message can therefore carry zero or less, e.g. -30 when the check runs 30 ms
                // late, and that same value ends the loop.
                this.remaining = this.deadline.getTime() - (new Date()).getTime();
                MessageType type = this.messageType;
                if(type != null) {
                    this.handler.obtainMessage(type.ordinal(), this.remaining).sendToTarget();
                }

                Thread.sleep(this.interval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
