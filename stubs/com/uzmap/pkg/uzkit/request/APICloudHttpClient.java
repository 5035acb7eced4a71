package com.uzmap.pkg.uzkit.request;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app engine's HTTP client: a real form POST, blocking, with the request's
 * timeout in seconds; data stays null when the request fails.
 */
public class APICloudHttpClient {
    private static APICloudHttpClient instance;

    public static synchronized void createInstance(Context context) {
        if (instance == null) {
            instance = new APICloudHttpClient();
        }
    }

    public static synchronized APICloudHttpClient instance() {
        return instance;
    }

    public HttpResult doRequest(HttpPost post) {
        HttpResult result = new HttpResult();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(post.url).openConnection();
            conn.setConnectTimeout(post.timeout * 1000);
            conn.setReadTimeout(post.timeout * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(post.params.encode().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                in.transferTo(body);
            }
            result.data = body.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
