/*
 * Closes streams in finally blocks without letting a close failure replace the real result or
 * exception.
 */
package com.braroto.cmf.utils;

import java.io.Closeable;

public class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes the stream, ignoring null and any failure.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }
}
