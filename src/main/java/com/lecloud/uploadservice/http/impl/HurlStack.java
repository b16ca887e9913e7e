/*
 * Creates a fresh HurlStackConnection on every call, so each request gets its own
 * HttpURLConnection and no connection state is shared between calls.
 */
package com.lecloud.uploadservice.http.impl;

import com.lecloud.uploadservice.http.HttpConnection;
import com.lecloud.uploadservice.http.HttpStack;

import java.io.IOException;

/**
 * HttpStack over java.net.HttpURLConnection.
 */
public class HurlStack implements HttpStack {

    @Override
    public HttpConnection createNewConnection(String method, String url) throws IOException {
        return new HurlStackConnection(method, url);
    }
}
