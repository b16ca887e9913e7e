/*
 * Adapts one HttpURLConnection to HttpConnection for a single request. The calls must come in
 * order: setHeaders first, because the streaming mode has to be set before the output stream
 * opens. writeBody then opens that stream on its first call, getServerResponseCode closes it and
 * reads the status, and after that the response body and headers can be read. close disconnects at
 * the end.
 */
package com.lecloud.uploadservice.http.impl;

import com.lecloud.uploadservice.NameValue;
import com.lecloud.uploadservice.http.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request over HttpURLConnection: headers, then the body, then the response.
 */
public class HurlStackConnection implements HttpConnection {

    private final HttpURLConnection connection;
    private OutputStream body;

    public HurlStackConnection(String method, String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // Timeouts are in milliseconds: 15 seconds to connect and 30 seconds to wait on each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
    }

    /**
     * With fixed-length streaming (init true) the body length is announced; otherwise the body
     * is sent in chunks.
     */
    @Override
    public void setHeaders(List<NameValue> headers, boolean init, long length) throws IOException {
        if (init) {
            // In fixed-length mode, the bytes written must total exactly this length, or
            // HttpURLConnection fails the request.
            connection.setFixedLengthStreamingMode(length);
        } else {
            // A chunk length of 0 lets HttpURLConnection choose its default chunk size.
            connection.setChunkedStreamingMode(0);
        }
        for (NameValue header : headers) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
    }

    @Override
    public void writeBody(byte[] buffer) throws IOException {
        writeBody(buffer, buffer.length);
    }

    @Override
    public void writeBody(byte[] buffer, int length) throws IOException {
        // The stream is opened only on the first write, so setHeaders must already have run by
        // then.
        if (body == null) {
            body = connection.getOutputStream();
        }
        body.write(buffer, 0, length);
    }

    @Override
    public int getServerResponseCode() throws IOException {
        // Closing the body finishes the request so that the status can be read. If nothing was
        // written, body is still null and the status is requested directly.
        if (body != null) {
            body.flush();
            body.close();
        }
        return connection.getResponseCode();
    }

    @Override
    public byte[] getServerResponseBody() throws IOException {
        // A 2xx status reads getInputStream, and any other status reads getErrorStream. For
        // example, 404 / 100 is 4, so a 404 response takes the error stream, which can be null.
        InputStream in = connection.getResponseCode() / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A missing stream yields an empty array rather than null, matching ServerResponse's
        // handling of a null body.
        if (in == null) {
            return out.toByteArray();
        }
        try {
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    @Override
    public LinkedHashMap<String, String> getServerResponseHeaders() throws IOException {
        final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, which this check skips.
            // For a repeated header, only the first value is kept.
            if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                headers.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        return headers;
    }

    @Override
    public void close() {
        // Disconnects the underlying connection; call this once the response has been read.
        connection.disconnect();
    }
}
