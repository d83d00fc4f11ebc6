/*
 * Sends a JSON body by HTTP POST on a new thread per call and reports the outcome through
 * ResponseCallback on that same thread. send wraps post: a status code becomes an
 * HttpSuccessResult holding an HttpResponseCode, and an IOException or RuntimeException becomes an
 * HttpErrorResult. Any status the server returns, 4xx and 5xx included, counts as success here, so
 * callers must inspect the code.
 */
package app.network;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON off the main thread and answers on the callback, from that background thread, with
 * the response code or the error.
 */
public class HttpClient {

    public void send(final String json, final String url, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResult result;
                try {
                    result = new HttpResult.HttpSuccessResult(new HttpResponseCode(post(json, url)));
                } catch (IOException | RuntimeException e) {
                    Log.e("HttpClient", "POST " + url + " failed: " + e.getMessage());
                    result = new HttpResult.HttpErrorResult(e);
                }
                // Runs on the background thread, so a caller that touches the UI must post to the
                // main thread itself.
                callback.onResult(result);
            }
        }).start();
    }

    private int post(String json, String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            // Allows 15 s to connect and 60 s to read; a timeout throws an IOException, which send
            // turns into an HttpErrorResult.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(60 * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body stream is closed before getResponseCode, which completes the request and
            // waits for the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // In finally so the connection is released whether the write or the read fails.
            connection.disconnect();
        }
    }

    public interface ResponseCallback {
        void onResult(HttpResult result);
    }

    public static class HttpResponseCode {
        private final int code;

        public HttpResponseCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
