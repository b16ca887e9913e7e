/*
 * An upload failure whose message names a source path that could not be accessed.
 */
package com.lecloud.uploadservice.exception;

public class SourceFileAcceessException extends UploadException {

    public SourceFileAcceessException(String path) {
        super("Cannot access source: " + path);
    }
}
