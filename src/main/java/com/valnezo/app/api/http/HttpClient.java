package com.valnezo.app.api.http;

import android.os.Looper;

import com.valnezo.app.dispatch.Scope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP calls with HttpURLConnection on a small pool of daemon threads, so a call never
 * blocks its caller.
 */
public final class HttpClient {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "valnezo-http");
        thread.setDaemon(true);
        return thread;
    });

    private HttpClient() {
    }

    /**
     * POST when body is not null, GET otherwise. Null header values are not sent.
     */
    public static void post(String url, Map<String, String> headers, byte[] body, ApiCallback.Handler<?> h, RequestMode mode) {
        // Current delivers to the caller's Looper; a caller without one gets the network thread
        Looper looper = h.thread == Scope.CallbackThread.Current ? Looper.myLooper() : null;
        executor.execute(() -> {
            int status;
            String message;
            String text = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(mode.timeoutMillis());
                connection.setReadTimeout(mode.timeoutMillis());
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        if (header.getValue() != null) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                }
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                status = connection.getResponseCode();
                message = connection.getResponseMessage();
                if (status >= 200 && status < 300) {
                    text = read(connection.getInputStream());
                }
            } catch (IOException e) {
                status = -1;
                message = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            final int code = status;
            final String reason = message;
            final String result = text;
            Runnable delivery = () -> {
                if (result != null) {
                    h.succeed(result);
                } else {
                    h.onFailure(code, reason);
                }
            };
            if (looper != null) {
                new android.os.Handler(looper).post(delivery);
            } else {
                delivery.run();
            }
        });
    }

    public static void send(String url, byte[] body, ApiCallback.Handler<?> h, RequestMode mode) {
        post(url, null, body, h, mode);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
