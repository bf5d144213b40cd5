/*
 * Stand-in for the WSOutDoor web-service client (not served): it POSTs the parameters, form-encoded,
 * to <server>/<method> on a thread of its own and hands the answer text (JSON) or the failure to the
 * Receiver on the main thread.
 */
package com.miverel.wsoutdoor;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WSOutDoor {

    private static final int TIMEOUT = 15000; // ms

    public interface Receiver {
        void onDataReceived(String data);

        void onErrorReceived(String error);
    }

    private final Handler handler;
    private final String server;
    private final String method;
    private final HashMap<String, String> params;
    private final Receiver receiver;

    public WSOutDoor(Context context, String server, String method, HashMap<String, String> params, Receiver receiver) {
        this.handler = new Handler(context.getMainLooper());
        this.server = server;
        this.method = method;
        this.params = params;
        this.receiver = receiver;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String data = post();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            receiver.onDataReceived(data);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            receiver.onErrorReceived(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    private String post() throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + method).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
