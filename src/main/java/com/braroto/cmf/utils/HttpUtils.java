/*
 * Encodes query values for URLs, so "a b&c" becomes "a+b%26c"; if encoding fails, the raw value is
 * returned unchanged.
 */
package com.braroto.cmf.utils;

import java.net.URLEncoder;

public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * URL-encodes a query value in UTF-8.
     */
    public static String getEncodedParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
