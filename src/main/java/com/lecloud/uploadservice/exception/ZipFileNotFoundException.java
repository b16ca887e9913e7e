/*
 * An upload failure whose message names a zip file path that does not exist.
 */
package com.lecloud.uploadservice.exception;

public class ZipFileNotFoundException extends UploadException {

    public ZipFileNotFoundException(String path) {
        super("Zip file not found: " + path);
    }
}
