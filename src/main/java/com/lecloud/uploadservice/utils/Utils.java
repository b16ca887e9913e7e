/*
 * A string helper whose isEmpty treats null, empty and whitespace-only strings alike.
 */
package com.lecloud.uploadservice.utils;

public class Utils {

    private Utils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
