/*
 * Keeps one shared set of environment settings for the current device name, rebuilt from the
 * "Environment" shared preferences or from a download when those don't match, and then activates
 * the device if no token is stored. loadEnvironment is the entry point: it calls
 * restoreEnvironment, which falls back to fetchEnvironment and downloadEnvironment, and then calls
 * activate and requestActivation when the token is missing or empty. Both network paths retry up
 * to five times with a five-second pause, and both stop early on a 404. Results are saved to
 * preferences, so later loads need no network. The getters read from the shared Properties.
 */
package app.environment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.R;
import com.dalvevik.trac.android.tracmobilemonitor.activities.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

// Holds the device's environment settings, restored from preferences or downloaded, and activates the device
public class EnvironmentService {
    /**
     * Set only by loadEnvironment; it stays null until a load succeeds, and becomes null again
     * after a load for a null name or a restore that finds nothing.
     */
    private static EnvironmentService instance;
    /**
     * Activation merges its result into this set and updateToken overwrites "token" here, so the
     * getters see changes without a reload.
     */
    private final Properties properties;

    /**
     * Set through setActivity and read only as a fallback source of auth bytes during activation.
     */
    private static MainActivity activity;

    /**
     * Every key persisted to and restored from preferences; a key missing here is neither saved
     * nor reloaded.
     */
    private static final List<String> storedKeys = Arrays.asList("device_name", "data_uri", "push_uri", "push_provider",
            "use_base64", "checkinInterval", "token", "displayNextTestTime", "isDebug");
    /**
     * The subset written back to preferences after a successful activation; all of them are also
     * in storedKeys, so a later restore reads them back.
     */
    private static final List<String> activationKeys = Arrays.asList("checkinInterval", "token",
            "displayNextTestTime", "isDebug");

    private EnvironmentService(Properties p) {
        properties = p;
    }

    /**
     * Returns the activation settings, already merged into properties, or null when an argument is
     * null or all attempts fail.
     */
    private Properties activate(String deviceID, byte[] deviceAuth, Context context) {
        String api = "/rest/participant/activate/";
        Properties activateProperties = null;

        if (deviceID != null && deviceAuth != null) {
            MainActivity.debugLog += "\r\nstarting activation";
            Date start = new Date();

            int attempt = 0;

            // With five attempts and a 15 s connect plus 60 s read timeout each, plus four 5 s
            // pauses, one call can block for several minutes.
            while (activateProperties == null && attempt < 5) {

                try {
                    activateProperties = requestActivation(getDataUri() + api, deviceID, deviceAuth, context);

                    if (activateProperties != null) {
                        properties.putAll(activateProperties);
                        Date finish = new Date();

                        Log.i("EnvironmentService", "Successfully activated " + deviceID + " in "
                                + (finish.getTime() - start.getTime()) + "ms.");

                        return activateProperties;
                    }
                } catch (IOException | RuntimeException e) {
                    MainActivity.debugLog += "\r\nHTTPConnection attempt " + attempt + " failed. " + e.toString();
                    Log.e("EnvironmentService", "HTTPConnection attempt " + attempt + " failed. " + e.toString());

                    attempt++;
                    // The exact-class test stops retrying only for a 404 from requestActivation; a
                    // subclass of NoSuchElementException would still be retried.
                    if (e.getClass() == NoSuchElementException.class)
                        attempt = 5;
                    // No pause follows the last failed attempt, so a full failure costs four
                    // sleeps (20 s), not five.
                    if (attempt < 5)
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                }
            }
        }
        return null;
    }

    /**
     * Posts the form body and returns the parsed settings only on 200; every other outcome throws,
     * which is how activate tells whether to retry.
     */
    private Properties requestActivation(String urlString, String deviceID, byte[] deviceAuth, Context context)
            throws IOException {
        InputStream in = null;

        try {
            Properties result = null;

            Log.d("EnvironmentService", "starting activate");

            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            try (OutputStream out = conn.getOutputStream()) {
                // The body is a URL-encoded form, serialNumberHash=…&deviceAuth=…; Base64.DEFAULT
                // output may contain line breaks, and appendQueryParameter percent-encodes them.
                Uri.Builder builder =
                        new Uri.Builder().appendQueryParameter("serialNumberHash", deviceID)
                                .appendQueryParameter("deviceAuth", Base64.encodeToString(deviceAuth, Base64.DEFAULT));
                out.write(builder.build().getEncodedQuery().getBytes());
            }

            Log.d("EnvironmentService", "connecting to " + urlString);
            MainActivity.debugLog += "\r\nCalling: " + urlString;
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            Log.i("EnvironmentService", "The response is: " + response);
            MainActivity.debugLog += "\r\nResponse: " + response;

            // Logged before the status is checked, so failed and successful attempts alike are
            // audited, once per retry.
            AuditLog.getInstance().logEvent(AuditEventType.AUTHENTICATION, response, deviceID, urlString, context);

            if (response == 200) {
                in = conn.getInputStream();

                result = JsonModelParser.getInstance().parseSettings(in);
            } else if (response == 404) {
                Log.d("EnvironmentService", "Activate failed for " + instance.getDeviceName());
                // This exception type makes activate give up at once instead of retrying.
                throw new NoSuchElementException("No profile assigned to device " + deviceID);
            } else if (response == 500) {
                Log.d("EnvironmentService", "Activate failed for " + instance.getDeviceName());
                // ProviderException is a RuntimeException, so activate catches it and retries a
                // 500.
                throw new ProviderException("Internal Server Error");
            }
            // Any other code, or a body with no settings, is a failed attempt too.
            if (result == null)
                throw new IOException("Activation failed with response " + response);
            return result;
        } finally {
            // Closes only the response stream; the output stream was already closed by
            // try-with-resources.
            if (in != null)
                in.close();
        }
    }

    /**
     * A GET counterpart of requestActivation that returns the key/value environment and throws on
     * 404, 500, other codes or an empty parse.
     */
    private static Properties downloadEnvironment(String urlString) throws IOException {
        InputStream in = null;

        try {
            Properties result = null;
            Log.d("EnvironmentService", "starting environment download");

            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            Log.d("EnvironmentService", "connecting");
            MainActivity.debugLog += "Calling: " + urlString;
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            Log.i("EnvironmentService", "The response is: " + response);
            MainActivity.debugLog += "Response: " + response;

            if (response == 200) {
                in = conn.getInputStream();

                result = JsonModelParser.getInstance().parseKeyValues(in);
            } else if (response == 404) {
                throw new NoSuchElementException("No environment assigned for device");
            } else if (response == 500) {
                throw new ProviderException("Internal Server Error");
            }
            if (result == null)
                throw new IOException("No environment in response " + response);

            return result;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * The fixed fallback that getDataUri returns when no properties are held.
     */
    public static String getBaseUrl() {
        return "https://mobile.monitoring.example";
    }

    /**
     * Returns whatever the last loadEnvironment left, which may be null or belong to a different
     * device name.
     */
    public static EnvironmentService getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent loads cannot race on instance. It may do network calls and sleep,
     * and Android rejects network access on the main thread, so call it from a worker thread.
     */
    public static synchronized EnvironmentService loadEnvironment(String deviceName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Environment", Context.MODE_PRIVATE);

        // Rebuilds when nothing is loaded or the name differs; a null name always rebuilds, and
        // restoreEnvironment returns null for it.
        if (instance == null || deviceName == null || !(deviceName.equals(instance.getDeviceName())))
            instance = restoreEnvironment(deviceName, prefs, context);

        // A null or empty token triggers activation, so clearing the token through updateToken
        // forces a new activation on the next load.
        if (instance != null && (instance.getToken() == null || instance.getToken().equals(""))) {
            byte[] deviceAuth = AppSettings.getInstance().getNameBytes();
            // The activity is used only while it is resumed, presumably because getAuthBytes needs
            // it in the foreground.
            if (deviceAuth == null && activity != null && MainActivity.activityResumed) {
                Log.d("EnvironmentService", "App requires activation.");
                deviceAuth = activity.getAuthBytes();
            }
            if (deviceAuth != null) {
                Properties activateProperties = instance.activate(deviceName, deviceAuth, context);
                if (activateProperties != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only keys present in the response are written; absent ones keep their stored
                    // value.
                    for (String key : activationKeys)
                        if (activateProperties.getProperty(key) != null)
                            editor.putString(key, activateProperties.getProperty(key));
                    editor.apply();
                    Log.i("EnvironmentService", "Saved activate properties for " + deviceName);
                }
            }
        }

        return instance;
    }

    /**
     * Returns null when the name or prefs are null, or when neither the stored values nor the
     * download produce settings.
     */
    private static EnvironmentService restoreEnvironment(String deviceName, SharedPreferences prefs, Context context) {
        Properties properties = null;

        if (deviceName != null && prefs != null) {
            // first, restore from shared preferences

            Properties p = new Properties();
            for (String key : storedKeys) {
                String value = prefs.getString(key, null);
                if (value != null)
                    p.put(key, value);
            }

            // The size must be above 1 because device_name alone does not count: prefs holding
            // only device_name=A give size 1, so the web is used even when A matches.
            if (p.size() > 1 && deviceName.equals(p.getProperty("device_name"))) {
                // clean restore
                Log.i("EnvironmentService", "Successfully loaded environment properties for " + deviceName + ": "
                        + p.keySet());
                properties = p;
                MainActivity.debugLog += "Loaded environment properties locally";

            } else {
                // restore from web instead
                Properties s = fetchEnvironment(deviceName, context);

                if (s != null && s.size() > 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // device_name is always saved from the argument so the next restore matches,
                    // but the in-memory set s keeps only what the server sent.
                    for (String key : storedKeys)
                        if (key.equals("device_name"))
                            editor.putString(key, deviceName);
                        else if (s.getProperty(key) != null)
                            editor.putString(key, s.getProperty(key));
                    editor.apply();
                    Log.i("EnvironmentService", "Saved environment properties for " + deviceName);
                    properties = s;
                }
            }
        } else {
            Log.e("EnvironmentService", "Unable to load EnvironmentService for device: " + deviceName
                    + " using preferences: " + prefs);
        }
        // Each call builds a new service object; the previous instance keeps its own separate
        // properties.
        return properties == null ? null : new EnvironmentService(properties);
    }

    /**
     * Same retry rules as activate: up to five tries, a 5 s pause between them, and an early stop
     * on a 404.
     */
    private static Properties fetchEnvironment(String deviceName, Context context) {
        Properties properties = null;

        if (deviceName != null) {
            Date start = new Date();
            int attempt = 0;

            while (properties == null && attempt < 5) {
                try {
                    // The device name is added to the path as given, with no URL encoding.
                    properties = downloadEnvironment(context.getString(R.string.directoryURI) + "/rest/environment/"
                            + deviceName);
                    if (properties != null) {
                        Date finish = new Date();
                        Log.i("EnvironmentService", "Successfully retrieved environment for " + deviceName + " in "
                                + (finish.getTime() - start.getTime()) + "ms.");
                        MainActivity.debugLog += "\r\nSuccessfully retrieved environment";
                        return properties;
                    }
                } catch (IOException | RuntimeException e) {
                    Log.e("EnvironmentService", "HTTPConnection attempt " + attempt + " failed. " + e.toString());
                    MainActivity.debugLog += "\r\nHTTPConnection attempt " + attempt + " failed. " + e.getMessage();

                    attempt++;
                    if (e.getClass() == NoSuchElementException.class)
                        attempt = 5;
                    if (attempt < 5)
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                }
            }
        }
        return null;
    }

    static public void setActivity(MainActivity a) {
        activity = a;
    }

    /**
     * Updates the in-memory instance, if any, and the stored preference, so the new token survives
     * a restore from preferences.
     */
    static void updateToken(String token, Context context) {
        // Null is stored as "", which loadEnvironment treats as "needs activation".
        if (token == null) {
            token = "";
        }

        // update properties
        if (instance != null) {
            instance.properties.put("token", token);
        }

        // update preferences
        SharedPreferences prefs = context.getSharedPreferences("Environment", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        editor.apply();

        Log.i("EnvironmentService", "Updated token.");
    }


    /**
     * A missing key gives false; the value is matched without regard to case, so "TRUE" gives
     * true.
     */
    public boolean shouldDisplayNextTestTime() {
        if (properties == null)
            return true;

        return properties.containsKey("displayNextTestTime")
                && properties.getProperty("displayNextTestTime").equalsIgnoreCase("true");
    }

    /**
     * Returns 0 when the value is missing or not an integer: "30" gives 30, but "30s" or "" gives
     * 0 and logs a warning.
     */
    public int getCheckinInterval() {
        if (properties == null)
            return 0;
        if (properties.getProperty("checkinInterval") == null)
            return 0;

        try {
            return Integer.parseInt(properties.getProperty("checkinInterval"));
        } catch (NumberFormatException e) {
            Log.w("EnvironmentService", "Unable to parse checkInInterval: "
                    + properties.getProperty("checkinInterval"));
            return 0;
        }
    }

    /**
     * Forms the base of the activation URL, to which activate appends
     * "/rest/participant/activate/".
     */
    String getDataUri() {
        if (properties == null)
            return getBaseUrl();
        return properties.getProperty("data_uri");
    }

    /**
     * Returns null, not "", when properties exist but have no device_name key, and loadEnvironment
     * then rebuilds on its next call.
     */
    public String getDeviceName() {
        if (properties == null)
            return "";
        return properties.getProperty("device_name");
    }

    public String getToken() {
        if (properties == null)
            return "";
        return properties.getProperty("token");
    }

    public boolean isDebug() {
        if (properties == null)
            return false;

        return properties.containsKey("isDebug") && properties.getProperty("isDebug").equalsIgnoreCase("true");
    }

    /**
     * True only for a present key whose value equals "true" in any case; any other value gives
     * false.
     */
    boolean useBase64() {
        if (properties == null)
            return false;

        return properties.containsKey("use_base64") && (properties.getProperty("use_base64").equalsIgnoreCase("true"));
    }
}
