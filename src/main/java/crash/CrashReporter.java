/*
 * Installs itself as the process-wide default uncaught-exception handler, chained to whichever
 * handler was there before. On a crash it writes the package, device model, OS release, thread
 * name and stack trace as one JSON object, posts it through HttpClient, and blocks the crashing
 * thread until the callback or a timeout. Only then is the crash passed on, so normal crash
 * handling still follows. A second init only replaces the URL, so the chain never gains a second
 * reporter.
 */
package crash;

import android.content.Context;
import android.os.Build;
import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.network.HttpClient;

/**
 * Posts uncaught crashes to the crash report URL, then hands them on to the handler that was
 * installed before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;
    private final String packageName;
    /**
     * Volatile because init may replace it from another thread while a crash is being reported.
     */
    private volatile String url;

    private CrashReporter(Thread.UncaughtExceptionHandler previous, String packageName, String url) {
        this.previous = previous;
        this.packageName = packageName;
        this.url = url;
    }

    public static void init(Context context, String url) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Reusing the installed instance stops it wrapping itself and reporting each crash twice.
        if (current instanceof CrashReporter) {
            ((CrashReporter) current).url = url;
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(current, context.getPackageName(), url));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // The process is about to end, so the report is given a few seconds to reach the server.
            final CountDownLatch sent = new CountDownLatch(1);
            // The callback counts down for success and error results alike, so a failed post ends
            // the wait early.
            new HttpClient().send(toJson(thread, throwable), url, result -> sent.countDown());
            // Returns after 10 s at most even with no answer; the crash is passed on either way.
            sent.await(10, TimeUnit.SECONDS);
        } catch (IOException | InterruptedException e) {
            Log.e("CrashReporter", "Unable to send crash report: " + e.getMessage());
        }
        // With no earlier handler the crash goes no further once it is reported.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private String toJson(Thread thread, Throwable throwable) throws IOException {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        StringWriter json = new StringWriter();
        try (JsonWriter writer = new JsonWriter(json)) {
            writer.beginObject();
            writer.name("packageName").value(packageName);
            // Four Build fields joined by single spaces.
            writer.name("phoneModel").value(Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE);
            writer.name("osVersion").value(Build.VERSION.RELEASE);
            writer.name("thread").value(thread.getName());
            writer.name("stackTrace").value(trace.toString());
            writer.endObject();
        }
        return json.toString();
    }
}
