package com.uzmap.pkg.uzkit.request;

/** Stand-in for the app engine's request result: the response body. */
public class HttpResult {
    public String data;
}
