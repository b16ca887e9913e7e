/*
 * Picks an upload part's MIME type from the file extension, with "application/octet-stream" as the
 * fallback.
 */
package com.lecloud.uploadservice;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class ContentType {

    public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    private ContentType() {
    }

    /**
     * The MIME type for the file's extension, "application/octet-stream" when it is unknown.
     */
    public static String autoDetect(String path) {
        final int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return APPLICATION_OCTET_STREAM;
        }
        // Lower-casing lets "PHOTO.JPG" match like "photo.jpg"; everything after the last dot
        // counts as the extension.
        final String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        // zip is answered directly instead of asking MimeTypeMap.
        if ("zip".equals(extension)) {
            return "application/zip";
        }
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? APPLICATION_OCTET_STREAM : type;
    }
}
