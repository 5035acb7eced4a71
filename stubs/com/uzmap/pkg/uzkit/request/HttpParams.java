package com.uzmap.pkg.uzkit.request;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the app engine's request form values. */
public class HttpParams {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void addValue(String name, String value) {
        values.put(name, value);
    }

    String encode() {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return form.toString();
    }
}
