package com.uzmap.pkg.uzkit.request;

/** Stand-in for the app engine's POST request: a URL, its form values and a timeout in seconds. */
public class HttpPost {
    final String url;
    final HttpParams params;
    int timeout = 30;

    public HttpPost(String url, HttpParams params) {
        this.url = url;
        this.params = params;
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }
}
