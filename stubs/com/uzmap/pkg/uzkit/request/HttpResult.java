package com.uzmap.pkg.uzkit.request;

/** Stand-in for the app engine's request result: the status and the response body. */
public class HttpResult {
    public int statusCode;
    public String data;
}
