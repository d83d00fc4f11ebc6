/*
 * Keeps a persistent list of AuditLogEvents in the private file "auditLog" and sends it to a
 * server. logEvent appends an event, rewrites the whole file and starts an upload of the full
 * list. After a successful upload, the callback rereads the file and removes the events that were
 * sent, so events logged meanwhile stay queued. Reads, appends and that removal synchronize on the
 * "AuditLog" string literal, which is interned and so one shared lock. The volatile uploading flag
 * keeps at most one upload in flight.
 */
package app.environment;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.network.HttpClient;
import app.network.HttpResult;

public class AuditLog {
    /**
     * Lazily created singleton; getInstance does no locking.
     */
    private static AuditLog instance;
    private volatile boolean uploading = false;

    private AuditLog() {
    }

    /**
     * Deserializes the list written by saveEventList. On any failure, including a missing file, it
     * returns a fresh list holding one APP_ERROR event that describes the failure, or null when no
     * EnvironmentService exists. The earlier contents are then replaced when the caller saves.
     */
    private List readEventLog(Context context) {
        List list = null;
        ObjectInputStream objectInputStream = null;
        try {
            synchronized ("AuditLog") {
                objectInputStream = new ObjectInputStream(context.openFileInput("auditLog"));
                list = (List) objectInputStream.readObject();
                Log.d("AuditLog", "Retrieved " + list.size() + " events");
            }
        } catch (Exception exception) {
            String message = "Unable to load audit log events from file: " + exception.getMessage();
            Log.e("AuditLog", message);
            exception.printStackTrace();
            if (EnvironmentService.getInstance() != null) {
                String serialNumber = EnvironmentService.getInstance().getDeviceName();
                list = new ArrayList();
                list.add(new AuditLogEvent(AuditEventType.APP_ERROR, 6200, new Date(), serialNumber, message, context));
            }
        } catch (StackOverflowError error) {
            String message = "Received stackOverflowError attempting to read audit log events from file: " + error.getMessage();
            Log.e("AuditLog", message);
            if (EnvironmentService.getInstance() != null) {
                String serialNumber = EnvironmentService.getInstance().getDeviceName();
                list = new ArrayList();
                list.add(new AuditLogEvent(AuditEventType.APP_ERROR, 6200, new Date(), serialNumber, message, context));
            }
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    public static AuditLog getInstance() {
        if (instance == null) {
            instance = new AuditLog();
        }
        return instance;
    }

    /**
     * Overwrites the file with the whole list. A null list is ignored, and save failures are only
     * logged, so callers carry on as if saved.
     */
    private void saveEventList(List list, Context context) {
        if (list == null) {
            return;
        }
        try {
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(context.openFileOutput("auditLog", Context.MODE_PRIVATE))) {
                objectOutputStream.writeObject(list);
            }
            Log.i("AuditLog", "Saved event list for context " + context);
        } catch (Exception | StackOverflowError e) {
            Log.e("AuditLog", "Unable to save event list file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Skips when there is nothing to send, no EnvironmentService, or an upload already running.
     * The flag is set before sending and stays set until the callback runs or send throws
     * synchronously.
     */
    private void uploadEvents(final List eventList, final Context context) {
        String json;
        if (eventList == null || eventList.size() == 0) {
            Log.d("AuditLog", "Skipping upload because eventList is empty");
        } else if (EnvironmentService.getInstance() == null) {
            Log.d("AuditLog", "Skipping upload because EnvironmentService hasn't been instantiated yet");
        } else if (this.uploading) {
            Log.d("AuditLog", "Skipping upload because isUploading is true");
        } else {
            this.uploading = true;
            try {
                json = JsonModelParser.getInstance().toJson(eventList);
                Log.d("AuditLog", "Uploading Json: " + json);
                new HttpClient().send(json, "https://mobile.apps.console.ocp4.vendor.example/rest/device/log/", new HttpClient.ResponseCallback() {
                    @Override
                    public void onResult(HttpResult httpResult) {
                        if (httpResult instanceof HttpResult.HttpSuccessResult) {
                            Object value = ((HttpResult.HttpSuccessResult) httpResult).value;
                            if (value instanceof HttpClient.HttpResponseCode) {
                                int responseCode = ((HttpClient.HttpResponseCode) value).getCode();
                                // 200 and any code of 1000 or more count as delivered. removeAll
                                // relies on AuditLogEvent.equals, which compares type, status,
                                // date, serial number and description.
                                if (responseCode == 200 || responseCode >= 1000) {
                                    Log.d("AuditLog", "Uploaded " + eventList.size() + " events.  Clearing list.");
                                    synchronized ("AuditLog") {
                                        // Rereads the file instead of reusing eventList, so events
                                        // appended after this upload began survive the removal.
                                        List readEventLog = AuditLog.this.readEventLog(context);
                                        readEventLog.removeAll(eventList);
                                        AuditLog.this.saveEventList(readEventLog, context);
                                    }
                                } else {
                                    Log.d("AuditLog", "uploadJson failed with response code: " + responseCode);
                                }
                            }
                        } else if (httpResult instanceof HttpResult.HttpErrorResult) {
                            Throwable error = ((HttpResult.HttpErrorResult) httpResult).error;
                            if (EnvironmentService.getInstance() != null) {
                                String serialNumber = EnvironmentService.getInstance().getDeviceName();
                                // logEvent runs while uploading is still true, so this error event
                                // is saved but its own upload is skipped; it goes out with a later
                                // logEvent.
                                AuditLog.this.logEvent(AuditEventType.APP_ERROR, 6100, serialNumber, "Exception : " + error.getMessage() + " while uploading: " + json, context);
                            }
                        }
                        AuditLog.this.uploading = false;
                        Log.d("AuditLog", "Reset isUploading to false");
                    }

                });
            } catch (IOException exception) {
                Log.e("AuditLog", "Exception during uploadEvents: " + exception.getMessage());
                exception.printStackTrace();
                this.uploading = false;
            } catch (RuntimeException e) {
                Log.e("AuditLog", "Exception during uploadEvents: " + e.getMessage());
                e.printStackTrace();
                this.uploading = false;
            }
        }
    }

    /**
     * Drops events whose serial number is null or shorter than 4 characters. Otherwise it appends
     * to the stored list, or to a new one if none could be read, saves it and uploads the whole
     * list, so earlier unsent events are retried each time. The whole sequence holds the shared
     * lock.
     */
    public void logEvent(AuditEventType type, Integer status, String serialNumber, String description, Context context) {
        synchronized ("AuditLog") {
            if (serialNumber == null) {
                return;
            }
            if (serialNumber.length() < 4) {
                return;
            }
            AuditLogEvent auditLogEvent = new AuditLogEvent(type, status, new Date(), serialNumber, description, context);
            List readEventLog = readEventLog(context);
            if (readEventLog == null) {
                readEventLog = new ArrayList();
            }
            readEventLog.add(auditLogEvent);
            Log.d("AuditLog", "Added event: " + auditLogEvent);

            saveEventList(readEventLog, context);
            uploadEvents(readEventLog, context);
        }
    }
}
