/*
 * Turns an asset, taken from the app or from an archive, into a String for callers that want text.
 */
package com.braroto.cmf.utils;

import android.content.Context;

public class DataUtils {

    private DataUtils() {
    }

    /**
     * The asset's text in UTF-8, looked up as FileHelper.openAsset does. Null when it cannot be
     * read.
     */
    public static String getAssetsContent(Context context, String name, String resourceFilePath) {
        try {
            // Any failure, from a missing entry to an unreadable archive, is logged and becomes
            // null, so callers must check for null.
            return new String(FileHelper.readAsset(context, name, resourceFilePath), "UTF-8");
        } catch (Exception e) {
            Logger.e(e.toString());
            return null;
        }
    }
}
