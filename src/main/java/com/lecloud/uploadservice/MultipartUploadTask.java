/*
 * Streams a multipart/form-data upload: the request parameters go first as text parts, each file
 * follows with its own part header, and a closing boundary ends the body. init picks the charset
 * and a boundary. upload computes the exact body length in advance for fixed-length streaming,
 * then writes the body in that order while broadcasting byte progress. It stops early when the
 * task is asked to stop.
 */
package com.lecloud.uploadservice;

import android.content.Intent;

import com.lecloud.uploadservice.http.HttpConnection;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the request parameters and the files as one multipart/form-data request.
 */
public class MultipartUploadTask extends UploadTask {

    private static final String NEW_LINE = "\r\n";
    private static final String TWO_HYPHENS = "--";

    private Charset charset;
    private String boundary;

    @Override
    protected void init(Intent intent) {
        super.init(intent);
        // Part headers and parameters use UTF-8 only when the intent asks for it, otherwise
        // US-ASCII.
        charset = Charset.forName(intent.getBooleanExtra("multipartUtf8Charset", false) ? "UTF-8" : "US-ASCII");
        // The nanoTime suffix makes each task's boundary distinct; it must not change during
        // upload(), because header lengths are computed from it twice.
        boundary = "-------UploadServiceBoundary" + System.nanoTime();
    }

    @Override
    protected ServerResponse upload() throws Exception {
        final byte[] parametersPart = getParametersPart();
        // boundary.length() + 6 is the closing line: two hyphens, the boundary, two hyphens and
        // CRLF.
        long total = parametersPart.length + (boundary.length() + 6);
        for (UploadFile file : params.files) {
            // Each file adds its part header, getFile().length() and the CRLF that ends its data;
            // this sum must match exactly what is written below.
            total += getFileHeader(file).length + file.getFile().length() + NEW_LINE.length();
        }

        // The caller's headers are copied so the multipart headers are added without changing
        // params.requestHeaders.
        final List<NameValue> headers = new ArrayList<NameValue>(params.requestHeaders);
        headers.add(new NameValue("Content-Type", "multipart/form-data; boundary=" + boundary));
        headers.add(new NameValue("Connection", "close"));
        if (params.customUserAgent != null && !params.customUserAgent.isEmpty()) {
            headers.add(new NameValue("User-Agent", params.customUserAgent));
        }

        final HttpConnection connection = UploadService.HTTP_STACK.createNewConnection(params.method, params.getServerUrl());
        try {
            // The computed total serves as the body length when fixed-length streaming is on.
            connection.setHeaders(headers, params.usesFixedLengthStreamingMode, total);
            connection.writeBody(parametersPart);
            long uploaded = parametersPart.length;
            final byte[] buffer = new byte[UploadService.BUFFER_SIZE];
            for (UploadFile file : params.files) {
                final byte[] header = getFileHeader(file);
                connection.writeBody(header);
                uploaded += header.length;
                final InputStream in = new FileInputStream(file.getFile());
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked before each block; a stop request returns null, and the finally
                        // blocks close the file and the connection.
                        if (!shouldContinue) {
                            return null;
                        }
                        connection.writeBody(buffer, count);
                        uploaded += count;
                        // Progress counts parameters, headers and file bytes but not the CRLFs or
                        // the closing line, which the final broadcast covers.
                        broadcastProgress(uploaded, total);
                    }
                } finally {
                    in.close();
                }
                connection.writeBody(NEW_LINE.getBytes(charset));
            }
            connection.writeBody((TWO_HYPHENS + boundary + TWO_HYPHENS + NEW_LINE).getBytes(charset));
            broadcastProgress(total, total);
            // The response is read only after the closing boundary has been written.
            return new CdeServerResponse(connection.getServerResponseCode(), connection.getServerResponseBody(),
                    connection.getServerResponseHeaders());
        } finally {
            connection.close();
        }
    }

    private byte[] getParametersPart() {
        final StringBuilder builder = new StringBuilder();
        for (NameValue parameter : params.requestParameters) {
            // Each parameter becomes its own part opened by a boundary line, and a null value is
            // sent as an empty field.
            builder.append(TWO_HYPHENS).append(boundary).append(NEW_LINE)
                    .append("Content-Disposition: form-data; name=\"").append(parameter.getName()).append("\"")
                    .append(NEW_LINE).append(NEW_LINE)
                    .append(parameter.getValue() == null ? "" : parameter.getValue()).append(NEW_LINE);
        }
        return builder.toString().getBytes(charset);
    }

    private byte[] getFileHeader(UploadFile file) {
        return (TWO_HYPHENS + boundary + NEW_LINE
                + "Content-Disposition: form-data; name=\"" + file.getProperty("httpParamName")
                + "\"; filename=\"" + file.getProperty("httpRemoteFileName") + "\"" + NEW_LINE
                + "Content-Type: " + file.getProperty("httpContentType") + NEW_LINE + NEW_LINE).getBytes(charset);
    }
}
