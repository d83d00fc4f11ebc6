/*
 * Keeps a single in-memory list of WatchData records, mirrored to the private app file
 * "pendingWatchData" by Java serialization, and sends it to the environment's data endpoint in
 * batches. Adding a record loads the list once from the file, appends, rewrites the file, and may
 * start an upload. The upload posts up to 500 records as JSON, and an HTTP 200 response removes
 * exactly that batch and saves again. Loading, adding, uploading and the success callback all
 * synchronize on the same string literal, so they share one lock.
 */
package app.environment;

import android.content.Context;
import android.util.Log;

import com.google.gson.GsonBuilder;
import app.network.HttpClient;
import app.network.HttpResult;

import com.dalvevik.trac.android.tracmobilemonitor.model.WatchData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WatchDataManager {

    private static WatchDataManager instance;

    /**
     * Set only after a 200 response, so failed uploads do not delay the next attempt.
     */
    private Date lastUploadTime;

    /**
     * Null until a load succeeds or the first record is added; once non-null, the file is never
     * read again.
     */
    private List pendingData;

    private WatchDataManager() {
    }

    private void reportError(AuditEventType eventType, int statusCode, String message, Context context) {
        // Nothing goes to the audit log while the list is null or empty, because the serial number
        // comes from the first record's device.
        if (this.pendingData != null && this.pendingData.size() > 0) {
            String serialNumber = ((WatchData) this.pendingData.get(0)).getDevice().getSerialNumber();
            AuditLog.getInstance().logEvent(eventType, statusCode, serialNumber, message, context);
        }
    }

    /**
     * Created lazily on first call; every caller then shares the same instance and its cached
     * list.
     */
    public static WatchDataManager getInstance() {
        if (instance == null) {
            instance = new WatchDataManager();
        }
        return instance;
    }

    private List loadPendingData(Context context) {
        // Reads the file only while nothing is cached, so later calls return the in-memory list
        // unchanged.
        if ( pendingData == null) {
            ObjectInputStream in = null;
            try {
                synchronized ("WatchDataManager") {
                    in = new ObjectInputStream(context.openFileInput("pendingWatchData"));
                    pendingData = (List) in.readObject();
                    Log.d("WatchDataManager", "Loaded WatchData records: " + pendingData.size());
                }
            } catch (FileNotFoundException e) {
                String errMsg = "Unable to find WatchData file: " + e.getMessage();
                Log.e("WatchDataManager", errMsg);
                this.reportError(AuditEventType.APP_ERROR, 6200, errMsg, context);
            }
            catch (Exception e) {
                String errMsg = "Unable to load WatchData file: " + e.getMessage();
                Log.e("WatchDataManager", errMsg);
                this.reportError(AuditEventType.APP_ERROR, 6200, errMsg, context);
                e.printStackTrace();
            }
            catch (StackOverflowError e) {
                String errMsg = "Received stackOverflowError attempting to read WatchData from file: " + e.getMessage();
                Log.e("WatchDataManager", errMsg);
                this.reportError(AuditEventType.APP_ERROR, 6200, errMsg, context);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return pendingData;
    }

    private void savePendingData(Context context) {
        // A null list means nothing was loaded or added, so the existing file is left untouched.
        if (pendingData == null) {
            return;
        }

        try {
            // MODE_PRIVATE replaces the whole file with the current list on every save.
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("pendingWatchData", Context.MODE_PRIVATE))) {
                out.writeObject(pendingData);
            }
            Log.d("WatchDataManager", "Saved " + pendingData.size() + " pendingWatchData" + " for context " + this);
        } catch (Exception | StackOverflowError e) {
            String errMsg = "Unable to save pendingWatchData file: " + e.getMessage();
            Log.e("WatchDataManager", errMsg);
            e.printStackTrace();
        }
    }

    /**
     * Adds watchData to the local repository and optionally attempts to upload it with other watchData as well.
     */
    public void addWatchData( WatchData watchData, final Context context) {
        addWatchDataMaybeUpload(watchData, context, true);
    }

    /**
     * Adds watchData to the local repository and optionally attempts to upload it with other watchData as well.
     */
    public void addWatchDataMaybeUpload( WatchData watchData, final Context context, boolean isUpload) {

        synchronized ("WatchDataManager") {
            loadPendingData(context);
            // Covers both a missing file and a failed read, so the new record is never lost from
            // memory.
            if (pendingData == null) {
                pendingData = new ArrayList<WatchData>();
            }
            pendingData.add(watchData);
            Log.i("WatchDataManager", "Added watchData. PendingWatchData size: " + pendingData.size());
            savePendingData(context);

            if (isUpload) {
                // Uploads if no upload has succeeded since the process started, if at least 10
                // records wait, or if more than 900000 ms have passed since the last success; for
                // example, a success at 10:00 and an add at 10:16 triggers one.
                if (lastUploadTime == null || pendingData.size() >= 10 || new Date().after(new Date(lastUploadTime.getTime() + 900000)) ) {
                    uploadWatchData(context);
                }
            }
        }
    }

    /**
     * Attempts to upload watchData to the server.
     */
    public void uploadWatchData( final Context context) {

        synchronized ("WatchDataManager") {
            Log.i("WatchDataManager", "Starting uploadWatchData");
            loadPendingData(context);

            // An empty list makes no request and leaves lastUploadTime unchanged.
            if (pendingData == null || pendingData.size() == 0) {
                return;
            }
            EnvironmentService env = EnvironmentService.getInstance();

            // Without a loaded environment, load it from the stored key, storing the keys first if none is saved
            if (env == null && context != null) {
                String key = AppSettings.getInstance().getWatchName();
                // With no stored watch name, the paired device is loaded into settings first and
                // the name is read again.
                if (key == null) {
                    AppSettings.getInstance().loadPairedDevice(context);
                    key = AppSettings.getInstance().getWatchName();

                }
                env = EnvironmentService.loadEnvironment(key, context);
            }

            if (env != null) {
                // Upload at most 500 watchData at a time.
                final List batch = new ArrayList();
                // The first 500 are copied into a new list, so the batch keeps its contents while
                // pendingData changes; with 1200 pending, records 0 to 499 go now and the rest go
                // in later calls.
                batch.addAll(pendingData.size() < 500 ? pendingData : pendingData.subList(0, 500));
                // Dates are written with a seconds-precision pattern that includes a numeric
                // time-zone offset.
                final String json = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create().toJson(batch);
                Log.d("WatchDataManager", "Uploading Json: " + json);

                String serviceName = "/rest/watch/data/";
                final String url = env.getDataUri() + serviceName;

                // The callback may run after this lock is released, so it takes the same lock
                // again before changing the list.
                new HttpClient().send(json, url, new HttpClient.ResponseCallback() {

                    @Override
                    public void onResult(HttpResult result) {
                        if (result instanceof HttpResult.HttpSuccessResult) {
                            Object response = ((HttpResult.HttpSuccessResult) result).value;
                            // A success whose value is not a response code is ignored, and the
                            // batch stays pending.
                            if (!(response instanceof HttpClient.HttpResponseCode)) {
                                return;
                            }

                            int responseCode = ((HttpClient.HttpResponseCode) response).getCode();
                            if (responseCode == 200) {
                                lastUploadTime = new Date();
                                synchronized ("WatchDataManager") {
                                    // removeAll removes by equals, so records added while the
                                    // request was in flight remain for the next upload.
                                    pendingData.removeAll(batch);
                                    savePendingData(context);
                                }
                            } else {
                                // Any non-200 code keeps the batch and lastUploadTime, and is
                                // reported together with the full JSON that was sent.
                                String errMsg = "uploadJson failed with response code: " + responseCode;
                                Log.d("WatchDataManager", errMsg);
                                WatchDataManager.this.reportError(AuditEventType.APP_ERROR, 6100, errMsg + " while uploading: " + json, context);
                            }

                        }
                        else if (result instanceof HttpResult.HttpErrorResult) {
                            Throwable error = ((HttpResult.HttpErrorResult) result).error;
                            WatchDataManager.this.reportError(AuditEventType.APP_ERROR, 6100, "Exception : " + error.getMessage() + " while uploading: " + json, context);

                        }
                    }
                });
            } else {
                Log.e("WatchDataManager", "Could not instantiate EnvironmentService. Unable to upload pending watch data.");
            }
        }
    }
}
