/*
 * Static logging helpers that send every message to Android's Log under one tag. Placeholders such
 * as {0} are filled by MessageFormat only when arguments are given.
 */
package com.lecloud.uploadservice.utils;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The upload library's log. Messages take {0}, {1} placeholders as MessageFormat does.
 */
public class UploaderLog {

    private static final String TAG = "UploadService";

    private UploaderLog() {
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void e(Throwable t, String message, Object... args) {
        Log.e(TAG, format(message, args), t);
    }

    private static String format(String message, Object... args) {
        // With no arguments the text is logged as is, so braces or single quotes in a plain
        // message are not reinterpreted by MessageFormat.
        return args == null || args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
