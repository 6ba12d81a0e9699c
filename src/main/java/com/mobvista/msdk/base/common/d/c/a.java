/*
 * Runs one HTTP request per call to b, either on the calling thread or, after c, on a new thread
 * for each request. The outcome goes to the callback: a with the body for a status below 400, b
 * with an error text otherwise. The Context passed to the constructor is not kept.
 */
package com.mobvista.msdk.base.common.d.c;

import android.content.Context;

import com.mobvista.msdk.base.common.net.l;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Description: a small HTTP client: posts params (or gets a URL when there are none) and calls back.
 */
public class a {
    /**
     * Connect and read timeouts in milliseconds, so each phase of a stalled request fails after 15
     * seconds.
     */
    private static final int TIMEOUT = 15000;
    private boolean async;

    public a(Context context) {
    }

    /** Makes the following requests run off the calling thread. */
    public final void c() {
        // Stays set for the life of this client; nothing switches it back to running on the
        // caller's thread.
        async = true;
    }

    /** Posts params form-encoded to url, or gets url when params is null; callback is told the outcome. */
    public final void b(final String url, final l params, final b callback) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    // With no params, no body is written and the request stays the default GET.
                    if (params != null) {
                        // Turning on output makes HttpURLConnection send the request as a POST.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(params.b().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int code = connection.getResponseCode();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // A status of 400 or above carries its body in the error stream, which can be
                    // null; the read loop checks for that.
                    try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    connection.disconnect();
                    // The error body read above is dropped, and the callback gets only the status
                    // text, for example "HTTP 404".
                    if (code < 400) {
                        callback.a(body.toString("UTF-8"));
                        return;
                    }
                    error = "HTTP " + code;
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or a timeout, reaches the callback as
                    // its text rather than being thrown to the caller.
                    error = String.valueOf(e);
                }
                callback.b(error);
            }
        };
        // In async mode the callback runs on the new thread, not on the caller's.
        if (async) {
            new Thread(request).start();
        } else {
            request.run();
        }
    }
}
