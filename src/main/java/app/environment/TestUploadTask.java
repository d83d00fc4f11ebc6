/*
 * Uploads a profile's pending test results and acknowledged scheduled tests to the server on a
 * background thread, then applies the outcome to the stored profile on the main thread.
 * doInBackground reads the server address and the current profile, then runs up to five passes;
 * each pass POSTs every submittable result as a multipart form and every acknowledged test as a
 * URL-encoded form. Each request records its outcome in one shared UploadResult. onPostExecute
 * removes accepted results and acknowledged notifications from the profile, adds any next test the
 * server returned, saves the profile and reports to the listener. serverUrl and the two stream
 * fields are shared by the upload methods, so doInBackground must set serverUrl before any request
 * is built.
 */
package app.environment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;
import com.dalvevik.trac.android.tracmobilemonitor.model.ScheduledTest;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestResult;
import com.dalvevik.trac.android.tracmobilemonitor.services.MyFirebaseReceiver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Takes no input and reports no progress; the UploadResult built in the background is handed to
 * onPostExecute.
 */
public class TestUploadTask extends AsyncTask<Void, Void, TestUploadTask.UploadResult> {
    /**
     * Produces a numeric zone offset such as +0000 rather than a colon form. The field is static,
     * so every task and thread uses this one formatter.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private final UploadListener callbacks;
    private final String profileId;
    /**
     * Holds the streams of the request in progress so that the finally blocks can close them; each
     * new request overwrites them.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Becomes true when a successful upload's response asks for a refresh, stays true for the rest
     * of the run, and is passed to onFinished.
     */
    private boolean refreshProfile;
    /**
     * Base data address of the environment; the REST paths of both upload methods are appended to
     * it.
     */
    private String serverUrl;

    /**
     * The listener supplies the application context on both threads and receives the final
     * outcome.
     */
    TestUploadTask(UploadListener callbacks, String profileId) {
        this.callbacks = callbacks;
        this.profileId = profileId;
        this.refreshProfile = false;
    }

    @Override
    protected TestUploadTask.UploadResult doInBackground(Void[] parms) {
        int maxAttempts = 5;
        // A positive value lowers this thread's priority below the default of zero.
        android.os.Process.setThreadPriority(5);
        TestUploadTask.UploadResult results = new TestUploadTask.UploadResult();

        try {
            // Turns the environment's data URI into the text that both upload methods prefix to
            // their paths.
            serverUrl = EnvironmentService.loadEnvironment(profileId, callbacks.getApplicationContext()).getDataUri() + "";

            ProfileManager mgr = ProfileManager.getInstance(callbacks.getApplicationContext());
            Profile profile = mgr.getProfile();

            // Returns an empty result with no error, so onPostExecute ends up calling onFinished.
            if (profile == null) {
                Log.d("UploadDataAsyncTask", "Unable to upload testResults. Profile is null.");
                MainActivity.debugLog = MainActivity.debugLog + "\r\nUnable to upload testResults. Profile is null.";
                return  results;
            }

            // Each pass takes the submittable results again from the profile, so a retry resends
            // whatever an earlier pass left behind.
            for (int i = 0; i < maxAttempts; i++) {
                try {
                    // Both sets are read before any request is sent. Uploads finish before
                    // acknowledgements start.
                    Set<TestResult> testResults = profile.getTestResultList().takeSubmittable();
                    Set<ScheduledTest> notifications = profile.getAcknowledgedTests();

                    for (TestResult testResult : testResults) {
                        long start = new Date().getTime();
                        // Every result starts at retry level 0. uploadTestResult handles its own
                        // IOExceptions, so only a 401, rethrown as IllegalArgumentException,
                        // reaches the catch below from here.
                        uploadTestResult(testResult, profile, 0, results);
                        long finish = new Date().getTime();
                        Log.i("UploadDataAsyncTask", "Uploaded testResult " + testResult.getTestId() + " in " + (finish-start) + "ms.");
                    }
                    Log.i("UploadDataAsyncTask","Uploaded " + testResults.size() + " tests .");

                    for (ScheduledTest notification : notifications) {
                        long start = new Date().getTime();
                        // Unlike result uploads, acknowledgement failures propagate. A socket
                        // error or timeout here triggers a new pass that also repeats the result
                        // uploads.
                        acknowledgeNotification(notification, profile.getProfileId(), results);
                        long finish = new Date().getTime();
                        Log.i("UploadDataAsyncTask", "Uploaded pushNotification " + notification.getScheduleId() + " in " + (finish - start) + "ms.");
                    }
                    Log.i("UploadDataAsyncTask","Uploaded " + notifications.size() + " notifications.");

                    // A completed pass returns even when single results failed; those failures are
                    // already recorded in results.
                    return results;
                } catch (SocketException | FileNotFoundException | SocketTimeoutException | IllegalArgumentException e) {
                    Log.e("UploadDataAsyncTask", "HTTPConnection attempt " + i + " failed. " + e.toString());
                    // The exact class comparison means subclasses of IllegalArgumentException are
                    // retried without this token handling.
                    if (e.getClass() == IllegalArgumentException.class) { // TODO Make this a cleaner test, such as e instanceof IllegalArgumentException
                        // With no visible activity the token cannot be renewed here, so retrying
                        // stops.
                        if (!MainActivity.activityResumed) {
                            // Setting i to maxAttempts ends the loop after the sleep. The results
                            // gathered so far are returned with this error.
                            i = maxAttempts; // Don't make an infinite loop with the bad token exception.
                        } else {
                            // Kick off the re-registration process
                            EnvironmentService.updateToken(null, callbacks.getApplicationContext());
                            // If clearing the token left the environment without one, further
                            // passes would only meet another 401.
                            String endpoint = EnvironmentService.loadEnvironment(profileId, callbacks.getApplicationContext()).getToken();
                            if (endpoint == null) {
                                i = maxAttempts; // Don't make an infinite loop with the bad token exception.
                            }
                        }
                    }
                    // The last failed pass reports its exception.
                    if (i >= maxAttempts - 1) {
                        // With maxAttempts 5 this records the error on the pass with i equal to 4,
                        // or on any pass where i was forced to 5.
                        results.setError(e);
                    }
                    // The pause also runs after the final failed pass, delaying the result by five
                    // seconds.
                    try {
                        // sleep for a while in the hopes that the connection will come back to life
                        Thread.sleep(5*1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Also catches a malformed URL or any other IOException from acknowledgeNotification,
            // ending every remaining attempt.
            results.setError(e);
        } catch (OutOfMemoryError e) {
            // The error is recorded so that onError is called; a collection is then requested to
            // recover memory.
            results.setError(e);
            System.gc();
        }


        return results;
    }

    /**
     * Re-encodes the stored photo as PNG bytes, or returns null when loadPhoto yields nothing. PNG
     * is lossless, so the quality value of 100 has no effect on the output.
     */
    private byte[] compressPicture(TestResult testResult) {
        Bitmap pictureBitmap;

        // get original bitmap and save it as PNG
        pictureBitmap = testResult.loadPhoto(1);

        if (pictureBitmap == null) {
            Log.i("UploadDataAsyncTask", "No picture file available.");
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        return byteArray;
    }

    /**
     * Gathers the form fields in a fixed order and joins them into a multipart body that ends on
     * an open boundary. The caller must append the optional raw image part and the closing "--".
     * Fields from takenAt through the image data appear only for results that have a takenAt time.
     */
    private String buildPayload(TestResult testResult, Long monitoredProfileId, byte[] imageBytes) {
        StringBuilder payload;
        List<Pair<String, String>> params = new ArrayList<>();

        params.add(new Pair<>("monitoredProfileId", String.valueOf(monitoredProfileId)));

        if (testResult.getDevice() != null) {
            // A device without a serial number still sends this field.
            params.add(new Pair<>("deviceName", testResult.getDevice().getSerialNumber() + ""));
        }

        if (testResult.getResultType() != null) {
            params.add(new Pair<>("testTypeId", String.valueOf(testResult.getResultType().getId())));
        }

        if (testResult.getTestedAt() != null) {
            params.add(new Pair<>("scheduledAt", timestampFormat.format(testResult.getTestedAt()) + ""));
        }

        if (testResult.getTakenAt() != null) {
            params.add(new Pair<>("takenAt", timestampFormat.format(testResult.getTakenAt()) + ""));

            if (testResult.getReading() != null) {
                params.add(new Pair<>("deviceData", String.valueOf(testResult.getReading())));
            }

            // Location is sent only when all three values exist; otherwise none of them are sent.
            if (testResult.getLatitude() != null && testResult.getLongitude() != null && testResult.getAccuracy() != null) {
                params.add(new Pair<>("latitude", String.valueOf(testResult.getLatitude())));
                params.add(new Pair<>("longitude", String.valueOf(testResult.getLongitude())));
                params.add(new Pair<>("accuracy", String.valueOf(testResult.getAccuracy())));
            }

            // This field is added for every taken result, whether or not a code was set. The same
            // holds for notes and blinks below.
            params.add(new Pair<>("visualConfirmationCode", String.valueOf(testResult.getCode())));

            if (testResult.getSpeed() != null) {
                params.add(new Pair<>("phoneBatteryLevel", String.valueOf(testResult.getSpeed())));
            }

            if (testResult.getScale() != null) {
                params.add(new Pair<>("deviceBatteryLevel", String.valueOf(testResult.getScale())));
            }

            if (testResult.getSensorTime() != null) {
                params.add(new Pair<>("calibrationCounter", String.valueOf(testResult.getSensorTime())));
            }

            if (testResult.getElapsedRealtime() != null) {
                params.add(new Pair<>("elapsedRealtime", String.valueOf(testResult.getElapsedRealtime())));
            }

            params.add(new Pair<>("notes", testResult.getNotes()));
            params.add(new Pair<>("blinks", testResult.getTestCode()));

            // The two fields travel together, so the server never gets one without the other.
            if (testResult.getSignature() != null && testResult.getDigest() != null) {
                params.add(new Pair<>("firmwareVersion", testResult.getSignature()));
                // Base64.DEFAULT inserts line breaks into longer output; the multipart value
                // carries them unchanged.
                params.add(new Pair<>("encryptedData", Base64.encodeToString(testResult.getDigest(), Base64.DEFAULT)));
            }

            // The byte count is always sent with an image. The bytes themselves go inline here
            // only in base64 mode; otherwise writeImagePart streams them raw after this body.
            if (imageBytes != null && imageBytes.length > 0) {
                params.add(new Pair<>("imageFileSize", String.valueOf(imageBytes.length)));

                if (EnvironmentService.getInstance().useBase64()) {
                    params.add(new Pair<>("imageFileData", Base64.encodeToString(imageBytes, Base64.DEFAULT)));
                }
                Log.d("UploadDataAsyncTask", "imageFileSize = " + imageBytes.length);
            }

        }

        // Joins the timestamps with commas and no spaces; for example, two entries become "t1,t2".
        // The emptiness check on the builder keeps a comma from starting the list.
        if (testResult.getTimestamps() != null && !testResult.getTimestamps().isEmpty()) {
            payload = new StringBuilder();
            for (Object timestamp : testResult.getTimestamps()) {
                if (!payload.toString().equals("")) {
                    payload.append(",");
                }
                payload.append(timestampFormat.format(timestamp));
            }

            params.add(new Pair<>("localNotificationTimestamps", payload.toString()));
        }

        // If the package lookup throws, the build, phone model, OS version and device token fields
        // are all skipped, because they follow it inside this try.
        try {
            PackageInfo pInfo;
            Context context = callbacks.getApplicationContext();

            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;

            if (version != null && !version.equals("")) {
                params.add(new Pair<>("appBuild", pInfo.versionName));
            }
            // Joins four Build fields with single spaces into one value.
            params.add(new Pair<>("phoneModel", Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE));
            params.add(new Pair<>("osVersion", Build.VERSION.RELEASE));

            // Pending receiver messages are only copied into the in-memory debug log; they are not
            // sent.
            String debugMessages = MyFirebaseReceiver.getDebugMessages();
            if (debugMessages != null && debugMessages.length() > 0) {
                MainActivity.debugLog = MainActivity.debugLog + "\r\n" + debugMessages;
            }

            String deviceToken = MyFirebaseReceiver.getDeviceToken(context);
            if (deviceToken != null && !deviceToken.isEmpty()) {
                params.add(new Pair<>("deviceToken", deviceToken));
                Log.d("UploadDataAsyncTask", "Firebase token: " + deviceToken);
                MainActivity.debugLog = MainActivity.debugLog + "\r\nfirebaseToken: " + deviceToken;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UploadDataAsyncTask", "Unable to get package info: " + e.getMessage());
            e.printStackTrace();
        }

        // The environment token is added in every case, as the last field.
        params.add(new Pair<>("token", EnvironmentService.getInstance().getToken()));
        Log.i("UploadDataAsyncTask", "Uploading token.");

        payload = new StringBuilder(joinMultipartBody(params));

        return payload.toString();
    }

    /**
     * For one pair ("a", "1") the result is CRLF, "--*TRAC*", CRLF, the header with name="a", a
     * blank line, "1", CRLF, "--*TRAC*". An empty list yields only the opening boundary. Values
     * are written as given, with no escaping.
     */
    private String joinMultipartBody(List<Pair<String, String>> params) {
        StringBuilder result = new StringBuilder();
        // Must equal the boundary in the Content-Type header set by uploadTestResult.
        String boundary = "*TRAC*";

        result.append("\r\n--").append(boundary);
        for (Pair<String, String> param : params) {
            result.append("\r\nContent-Disposition: form-data; name=\"").append(param.first).append("\"").append("\r\n\r\n");
            result.append(param.second).append("\r\n--").append(boundary);
        }

        return result.toString();
    }

    /**
     * Joins all lines with their line breaks removed and closes the reader, which also closes the
     * stream. It uses the platform default charset.
     */
    private static String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // An error answer without a body has no stream.
        if (in == null) {
            return sb.toString();
        }
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        try {
            String line = r.readLine();
            while (line != null) {
                sb.append(line);
                line = r.readLine();
            }
        } finally {
            r.close();
        }
        return sb.toString();
    }

    /**
     * Deletes the result's photo file if present, then drops the result from the profile's list.
     * The deletion's success is not checked.
     */
    private void removeTest(TestResult testResult, Profile profile) {
        String msg = "\r\nRemoving Test: " + testResult + " from context " + callbacks.getApplicationContext();
        MainActivity.debugLog = MainActivity.debugLog + msg;

        // The caller holds the profile's lock while this runs.
        if (testResult.getPhotoFile() != null && testResult.getPhotoFile().exists()) {
            testResult.getPhotoFile().delete();
        }

        profile.getTestResultList().remove(testResult);
        Log.i("UploadDataAsyncTask", "removed testResult: " + testResult + " from context " + callbacks.getApplicationContext());
    }

    /**
     * POSTs the scheduled, created and acknowledged times of one notification. Only a 200 answer
     * marks it acknowledged. Any other status is just logged, so the notification stays in the
     * profile for a later run. IOExceptions go to doInBackground's retry handling.
     */
    private void acknowledgeNotification(ScheduledTest notification, long monitoredProfileId, TestUploadTask.UploadResult results) throws IOException {
        String urlString = serverUrl + "/rest/notification/acknowledge/" + notification.getScheduleId();

        // A malformed address raises an IOException subclass that is not among the retried types,
        // so it ends the whole run.
        URL url = new URL(urlString);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout(60*1000 /* milliseconds */);
        connection.setConnectTimeout(15*1000 /* milliseconds */);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");

        // Getting the output stream already opens the connection, so the later connect call has no
        // further effect.
        outputStream = connection.getOutputStream();
        try {
            // Values are percent-encoded, so the plus sign of a zone offset is sent as %2B.
            String payload = new Uri.Builder()
                    .appendQueryParameter("monitoredProfileId", String.valueOf(monitoredProfileId))
                    .appendQueryParameter("sentAt", timestampFormat.format(notification.getScheduledAt()))
                    .appendQueryParameter("receivedAt", timestampFormat.format(notification.getCreatedAt()))
                    .appendQueryParameter("acknowledgedAt", timestampFormat.format(notification.getAcknowledgedAt()))
                    .build()
                    .getEncodedQuery();
            outputStream.write(payload.getBytes());

            outputStream.close();

            Log.d("UploadDataAsyncTask", "connecting to " + urlString);
            connection.connect();

            // Starts the query
            int response = connection.getResponseCode();
            Log.i("UploadDataAsyncTask", "The response is: " + response);

            if (response == 200) {
                results.addAcknowledged(notification);
            } else {
                Log.d("UploadDataAsyncTask", "Upload failed for " + notification);
            }
        } finally {
            // Closes whatever streams the shared fields hold when this request ends, even if
            // writing or reading failed.
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * level counts retries, from 0 up to 5, so one result can cost up to six requests. A 409, 504
     * or IOException recurses with level + 1. A 401 leaves as IllegalArgumentException after the
     * finally block closes the streams. At level 5 an IOException marks the result failed and
     * records the error.
     */
    private void uploadTestResult(TestResult testResult, Profile profile, int level, TestUploadTask.UploadResult results) {
        int response;

        try {
            String urlString = serverUrl + "/rest/testResult/update/" + testResult.getTestId();

            URL url = new URL(urlString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(120*1000 /* milliseconds */);
            connection.setConnectTimeout(20*1000 /* milliseconds */);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // A chunk length of 0 selects the default size, so the body's total length need not be
            // known in advance.
            connection.setChunkedStreamingMode(0);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // This boundary must match the one in joinMultipartBody and writeImagePart.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*TRAC*");

            outputStream = connection.getOutputStream();
            // The photo is encoded once and serves both the size field and whichever form of image
            // data is sent.
            byte[] picture = compressPicture(testResult);

            // Prepare the payload
            String payload = buildPayload(testResult, profile.getProfileId(), picture);
            // The body is sent in this order: form fields, the optional raw image part, then "--",
            // which turns the last boundary into the closing delimiter.
            outputStream.write(payload.getBytes());
            if (!EnvironmentService.getInstance().useBase64()) {
                // POST/multipart blob
                writeImagePart(outputStream, picture);
            }
            outputStream.write("--".getBytes());
            outputStream.close();

            Log.d("UploadDataAsyncTask", "connecting to " + urlString);
            MainActivity.debugLog = MainActivity.debugLog + "\r\nCalling: " + urlString;
            connection.connect();

            // Starts the query
            response = connection.getResponseCode();
            Log.i("UploadDataAsyncTask", "The response is: " + response);

            MainActivity.debugLog = MainActivity.debugLog + "\r\nResponse: " + response;

            String msg = profile + ": " + testResult;
            // For 400 and 500 the message carries the server's error text and the whole payload,
            // which may include base64 image data.
            if (response == 400 || response == 500) {
                msg += " error: " + readStream(connection.getErrorStream());
                msg += " params: " + payload;
            }

            // Keeps the first 2900 characters of the message stored in the audit log.
            if (msg.length() > 2900) {
                msg = msg.substring(0, 2900);
            }
            // Record this event in the audit log.
            AuditLog.getInstance().logEvent(AuditEventType.TEST_COMPLETE, response, profileId,
                    msg, callbacks.getApplicationContext());

            // The response body is parsed as the next scheduled test. Each 200 overwrites
            // nextTest, so after several uploads only the last one's next test is kept.
            if (response == 200) {
                results.addSuccessful(testResult);
                MainActivity.debugLog = MainActivity.debugLog + "\r\nAdded Successful Test: " + testResult;
                inputStream = connection.getInputStream();
                JsonModelParser parser = JsonModelParser.getInstance();
                results.setNextTest(parser.parseScheduledTest(inputStream, callbacks.getApplicationContext()));
                if (parser.consumePendingRefresh()) {
                    refreshProfile = true;
                }
                Log.d("UploadDataAsyncTask", "refreshProfile: " + refreshProfile);
            } else if (response == 401) {
                // response = 401 Unauthorized.
                throw new IllegalArgumentException("Bad Token");
            } else if (response == 204) {
                // The server returned a 204 No Content meaning the test was already uploaded. Remove it from pending and do not retry.
                results.addDuplicate(testResult);
                MainActivity.debugLog = MainActivity.debugLog + "\r\nAdded Duplicate Test: " + testResult;
            } else {
                // Only 409 and 504 are retried. Any other status, such as 403, is recorded as
                // failed at once.
                if (response == 409 || response == 504) {
                    // The server returned a 409 Conflict or a 504 Gateway Timeout, so try again.
                    Log.d("UploadDataAsyncTask", "Connection attempt " + level + " failed to upload testResult (" + response + "): " + testResult);
                    MainActivity.debugLog = MainActivity.debugLog + "\r\nUpload attempt " + level + " Failed: " + response;
                    // Level 5 is the deepest retry, so the recursion stops after six requests.
                    if (level < 5) {
                        uploadTestResult(testResult, profile, level + 1, results);
                    }
                }
                Log.d("UploadDataAsyncTask", "Upload failed for " + testResult + "(" + response + ")");
                MainActivity.debugLog = MainActivity.debugLog + "\r\nAdded Failed Test: " + testResult + "(" + response + ")";
                results.addFailed(testResult);
            }
        } catch (IOException e) {
            // Connect failures, socket errors and read timeouts from this request land here, so
            // they are retried within this method rather than by doInBackground's loop.
            Log.d("UploadDataAsyncTask", "Connection attempt " + level + " encountered IOException while uploading testResult: " + testResult);
            Log.d("UploadDataAsyncTask", "Exception: " + e.getMessage());
            MainActivity.debugLog = MainActivity.debugLog + "\r\nUpload attempt " + level + " Failed: " + e.getMessage();
            if (level < 5) {
                uploadTestResult(testResult, profile, level + 1, results);
            } else {
                MainActivity.debugLog = MainActivity.debugLog + "\r\nAdded Failed Test: " + testResult;
                results.addFailed(testResult);
                results.setError(e);
            }
        } finally {
            // Failures while closing are ignored, so they cannot turn a recorded outcome into an
            // error.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e1) {
                // failures while closing are ignored
            }
        }
    }

    /**
     * Writes the image as one raw multipart part without its own Content-Type header, then the
     * boundary that the caller closes with "--". Empty or missing data writes nothing. The part
     * name matches the base64 field, so the server reads one field name in either mode.
     */
    private void writeImagePart(OutputStream outputStream, byte[] pictureData) throws IOException {
        String boundary = "*TRAC*";
        String imageName = "imageFileData";

        if (pictureData == null || pictureData.length == 0) {
           return;
        }

        String payload = "\r\nContent-Disposition: form-data; name=\"" + imageName + "\"" + "\r\n\r\n";
        outputStream.write(payload.getBytes());

        outputStream.write(pictureData);

        outputStream.write(("\r\n--" + boundary).getBytes());
        Log.i("UploadDataAsyncTask", "Picture bitmap successfully added to upload payload.");
    }


    /**
     * Runs on the main thread. It locks the profile manager first and then the profile, and
     * changes the profile only under both locks. Failed results are not removed, so they stay
     * pending for the next run. An error takes precedence, so refreshProfile is not reported when
     * onError is called.
     */
    @Override
    protected void onPostExecute(TestUploadTask.UploadResult results) {
        super.onPostExecute(results);
        Log.d("UploadDataAsyncTask", "Starting onPostExecute");

        if (results.getSuccessfulTests().size() > 0 || results.getDuplicateTests().size() > 0) {
            // Any result the server accepted, as new or as a duplicate, resets the alarm start
            // date.
            AlarmScheduler.resetStartDate();
        }

        Context context = callbacks.getApplicationContext();
        ProfileManager singleton = ProfileManager.getInstance(context);

        synchronized (singleton) {
            Profile profile = singleton.getProfile();

            if (profile == null) {
                // The manager may have dropped its profile while the upload ran; it is reloaded by
                // this task's profile id.
                singleton.loadProfile(profileId);
                profile = singleton.getProfile();
            }

            if (profile == null) {
                // Without a profile nothing is saved, and neither listener method is called.
                return;
            }

            synchronized (profile) {
                for (TestResult testResult : results.getSuccessfulTests()) {
                    removeTest(testResult, profile);
                }

                for (TestResult testResult : results.getDuplicateTests()) {
                    removeTest(testResult, profile);
                }

                if (results.getNextTest() != null) {
                    profile.addPendingResult(results.getNextTest());
                    Log.d("UploadDataAsyncTask", "Next test = " + results.getNextTest());
                }

                for (ScheduledTest notification : results.getAcknowledgedNotifications()) {
                    // Removal depends on ScheduledTest equality matching the instances taken from
                    // the profile.
                    profile.getScheduledTests().remove(notification);
                }

                // One save covers every removal and addition made above.
                singleton.saveProfile();
            }
        }

        if (results.getError() != null) {
            callbacks.onError(results.getError());
        } else {
            callbacks.onFinished(refreshProfile);
        }
    }

    /**
     * getApplicationContext is called from both the background and the main thread. Each completed
     * run that finds a profile calls exactly one of the other two methods.
     */
    public interface UploadListener {
        Context getApplicationContext();
        void onFinished(boolean refreshProfile);
        void onError(Throwable error);
    }

    /**
     * Collects the outcomes of one run. It has no synchronization: the background thread fills it,
     * and AsyncTask hands it to onPostExecute afterwards.
     */
    static class UploadResult {
        private final List<TestResult> successfulTests = new ArrayList<>();
        private final List<TestResult> duplicateTests = new ArrayList<>();
        private final List<TestResult> failedTests = new ArrayList<>();
        private final List<ScheduledTest> acknowledgedNotifications = new ArrayList<>();
        /**
         * A later setError replaces an earlier one, so this holds the last failure recorded.
         */
        private Throwable error;
        /**
         * Set from the body of a 200 response and added to the profile in onPostExecute when it is
         * not null.
         */
        private TestResult nextTest;

        void addDuplicate(TestResult testResult) {
            this.duplicateTests.add(testResult);
        }

        void addFailed(TestResult testResult) {
            this.failedTests.add(testResult);
        }

        void addAcknowledged(ScheduledTest scheduledTest) {
            this.acknowledgedNotifications.add(scheduledTest);
        }

        void addSuccessful(TestResult testResult) {
            this.successfulTests.add(testResult);
        }

        List<TestResult> getDuplicateTests() {
            return duplicateTests;
        }

        public Throwable getError() {
            return error;
        }

        TestResult getNextTest() {
            return nextTest;
        }

        List<ScheduledTest> getAcknowledgedNotifications() {
            return acknowledgedNotifications;
        }

        List<TestResult> getSuccessfulTests() {
            return successfulTests;
        }

        public void setError(Throwable error) {
            this.error = error;
        }

        void setNextTest(TestResult nextTest) {
            this.nextTest = nextTest;
        }

    }
}
