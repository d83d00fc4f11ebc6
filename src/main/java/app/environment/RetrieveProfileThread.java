/*
 * An AsyncTask that downloads a participant Profile for one serial number and reports it to a
 * ProfileCallback on the main thread. doInBackground calls fetchProfile, which builds the REST URL
 * from the stored environment's data URI and token. It then calls downloadProfile up to five
 * times, 5 s apart, deciding whether to retry from the exception type. onPostExecute calls
 * onProfileLoaded or onError with the final failure, then tells the ProfileManager the task is
 * finished. FetchResult carries the profile or the error from the background thread to the main
 * thread.
 */
package app.environment;

import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.ProviderException;
import java.util.Date;
import java.util.NoSuchElementException;

public class RetrieveProfileThread extends AsyncTask<String, Void, RetrieveProfileThread.FetchResult> {
    private final ProfileCallback callback;
    private final ProfileManager manager;

    RetrieveProfileThread(ProfileCallback callback, ProfileManager manager) {
        this.callback = callback;
        this.manager = manager;
    }

    /**
     * Makes a GET request with a 15 s connect timeout and a 60 s read timeout. A 200 response is
     * parsed by JsonModelParser, and every other response ends in an exception.
     */
    private Profile downloadProfile(String urlString) throws IOException {
        InputStream stream = null;

        try {
            Log.d("RetrieveProfileThread", "starting download");
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // The token is kept out of the logs
            String loggedUrl = urlString.replaceFirst("/token/.*$", "/token/***");
            Log.d("RetrieveProfileThread", "connecting to " + loggedUrl);
            MainActivity.debugLog = MainActivity.debugLog + "\r\nCalling: " + loggedUrl;
            conn.connect();
            int response = conn.getResponseCode();
            Log.i("RetrieveProfileThread", "The response is: " + response);
            MainActivity.debugLog = MainActivity.debugLog + "\r\nResponse: " + response;
            // 200 parses the body. 401, 404 and 500 throw distinct types that fetchProfile tells
            // apart. Any other code is a failed attempt too, retried as a lost connection.
            if(response == 200) {
                stream = conn.getInputStream();
                return JsonModelParser.getInstance().parseTester(stream, this.manager.getContext());
            }

            if(response == 401) {
                throw new IllegalArgumentException("Bad Token");
            }

            if(response == 404) {
                throw new NoSuchElementException("No profile for device");
            }

            if(response == 500) {
                throw new ProviderException("Internal Server Error");
            }

            throw new SocketException("Unexpected response: " + response);
        } finally {
            if(stream != null) {
                stream.close();
            }

        }
    }

    /**
     * The thread priority is lowered slightly below the default. When there is no stored
     * environment or no token, the result holds an IllegalStateException and no request is made.
     * The URL takes the form dataUri/rest/participant/serial/token/token.
     */
    protected RetrieveProfileThread.FetchResult fetchProfile(String... args) {
        Process.setThreadPriority(1);
        String urlString = null;
        RetrieveProfileThread.FetchResult result = new RetrieveProfileThread.FetchResult();

        try {
            String serialNumber = args[0];
            EnvironmentService environment = EnvironmentService.loadEnvironment(serialNumber, this.manager.getContext());
            if(environment == null || environment.getToken() == null) {
                result.error = new IllegalStateException("EnvironmentService not instantiated or device not yet activated.");
                return result;
            }

            String token = environment.getToken();
            urlString = environment.getDataUri() + "/rest/participant/" + serialNumber + "/token/" + token;
            result.profile = null;
            Exception returnedException = null;
            long startTime = (new Date()).getTime();
            int attempt = 0;

            // Suppose every attempt fails with SocketException. The attempts are counted 1 to 5, a
            // 5 s sleep follows each of the first four, and the fifth failure records the error.
            // That gives about 20 s of waiting plus the request time.
            while(result.profile == null && attempt < 5) {
                try {
                    result.profile = this.downloadProfile(urlString);
                    if(result.profile != null) {
                        long stopTime = (new Date()).getTime();
                        Log.i("RetrieveProfileThread", "Successfully retrieved profile for " + result.profile.getPhone() + " in " + (stopTime - startTime) + "ms.");
                        break;
                    }
                } catch (SocketException | FileNotFoundException | SocketTimeoutException | IllegalArgumentException | NoSuchElementException | ProviderException e) {
                    returnedException = e;
                    Log.e("RetrieveProfileThread", "HTTPConnection attempt " + attempt + " failed. " + e.toString());
                    ++attempt;
                    // Server errors and missing profiles are not retried; a bad token is refreshed only while the app is in front
                    if(e.getClass() != ProviderException.class && e.getClass() != NoSuchElementException.class) {
                        if(e.getClass() == IllegalArgumentException.class) {
                            if(MainActivity.activityResumed) {
                                // After a 401, the stored token is cleared and the environment
                                // reloaded, and the next attempt uses the new URL after the usual
                                // 5 s sleep.
                                EnvironmentService.updateToken(null, this.manager.getContext());
                                EnvironmentService refreshed = EnvironmentService.loadEnvironment(serialNumber, this.manager.getContext());
                                token = refreshed.getToken();
                                urlString = refreshed.getDataUri() + "/rest/participant/" + serialNumber + "/token/" + token;
                            } else {
                                // In the background, a 401 gives up at once and records the error.
                                attempt = 5;
                            }
                        }
                    } else {
                        attempt = 5;
                    }

                    if(attempt < 5) {
                        try {
                            Thread.sleep(5000L);
                        } catch (InterruptedException interrupted) {
                            interrupted.printStackTrace();
                        }
                    } else {
                        // Only the failure that ends the loop is kept, and earlier ones are just
                        // logged.
                        result.error = returnedException;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            result.error = e;
        }

        return result;
    }

    @Override
    protected RetrieveProfileThread.FetchResult doInBackground(String... args) {
        return this.fetchProfile(args);
    }

    @Override
    protected void onPostExecute(RetrieveProfileThread.FetchResult result) {
        super.onPostExecute(result);
        if(result.profile != null) {
            Log.d("RetrieveProfileThread", "Successfully retrieved profile");
            MainActivity.debugLog = MainActivity.debugLog + "\r\nSuccessfully retrieved profile";
            AlarmScheduler.resetStartDate();
            this.callback.onProfileLoaded(result.profile);
        } else {
            Log.d("RetrieveProfileThread", "Failed to retrieve profile");
            MainActivity.debugLog = MainActivity.debugLog + "\r\nFailed to retrieve profile";
            this.callback.onError(result.error);
        }

        this.manager.clearRetrieveTask();
    }

    /**
     * Each finished task calls exactly one of these methods, on the main thread.
     */
    public interface ProfileCallback {
        void onError(Exception error);

        void onProfileLoaded(Profile profile);
    }

    /**
     * Set on the background thread and read in onPostExecute. When profile is null, error holds
     * the failure passed to onError.
     */
    protected static class FetchResult {
        protected Profile profile;
        protected Exception error;
    }
}
