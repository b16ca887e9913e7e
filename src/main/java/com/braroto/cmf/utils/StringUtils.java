/*
 * Static helpers for parsing parameters, checking and converting numbers, and formatting durations
 * and sizes; none of them keeps state.
 */
package com.braroto.cmf.utils;

import java.text.DecimalFormat;
import java.util.HashMap;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True only for a non-empty run of the digits 0-9, so signs and decimals are not numeric.
     */
    public static boolean isNumeric(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit also accepts digits of other scripts, such as Arabic-Indic ones.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws NumberFormatException when the trimmed text is not an integer.
     */
    public static int convertToInt(String str) {
        // Leading and trailing spaces are removed first, so " 42 " gives 42, and null throws
        // NullPointerException.
        return Integer.parseInt(str.trim());
    }

    /**
     * Splits "k=v&k=v" into a map. Pairs without a key are skipped; a key without "=" maps to "".
     * Returns null when the string holds no parameter.
     */
    public static HashMap<String, String> parseParams(String params) {
        if (isEmpty(params)) {
            return null;
        }
        final HashMap<String, String> map = new HashMap<String, String>();
        for (String pair : params.split("&")) {
            final int index = pair.indexOf('=');
            // Only the first "=" splits, so "k=x=y" maps k to "x=y", and a later duplicate key
            // overwrites the earlier value.
            final String key = index < 0 ? pair : pair.substring(0, index);
            if (!isEmpty(key)) {
                map.put(key, index < 0 ? "" : pair.substring(index + 1));
            }
        }
        // For example "&=1" yields no key, so null is returned rather than an empty map.
        return map.isEmpty() ? null : map;
    }

    /**
     * Formats a duration in nanoseconds, such as a System.nanoTime difference.
     */
    public static String formatTime(long nanos) {
        return formatTime2(nanos / 1000000L);
    }

    /**
     * Formats a duration in milliseconds, for example 90500 gives "1m30s500ms".
     */
    public static String formatTime2(long millis) {
        final StringBuilder builder = new StringBuilder();
        // Each unit appears once its threshold is reached, and every lower unit follows, so
        // 3600000 gives "1h0m0s0ms" and 500 gives "500ms".
        if (millis >= 3600000L) {
            builder.append(millis / 3600000L).append("h");
        }
        if (millis >= 60000L) {
            builder.append(millis % 3600000L / 60000L).append("m");
        }
        if (millis >= 1000L) {
            builder.append(millis % 60000L / 1000L).append("s");
        }
        return builder.append(millis % 1000L).append("ms").toString();
    }

    /**
     * Formats a byte count with the largest fitting unit, for example 1536 gives "1.5KB".
     */
    public static String formatSize(DecimalFormat format, long size) {
        final String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        // The loop stops at GB, so 4398046511104 bytes gives 4096 in GB; values under 1024,
        // negatives included, stay in bytes.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return format.format(value) + units[unit];
    }
}
