/*
 * A factory for HttpConnection objects, so upload code can open requests without depending on one
 * particular HTTP client.
 */
package com.lecloud.uploadservice.http;

import java.io.IOException;

/**
 * Opens the HTTP connections that the upload tasks write to.
 */
public interface HttpStack {

    HttpConnection createNewConnection(String method, String url) throws IOException;
}
