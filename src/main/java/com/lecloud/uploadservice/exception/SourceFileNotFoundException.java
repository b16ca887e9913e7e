/*
 * Thrown by UploadFile when the given path does not exist, with that path in the message.
 */
package com.lecloud.uploadservice.exception;

public class SourceFileNotFoundException extends UploadException {

    public SourceFileNotFoundException(String path) {
        super("Source not found: " + path);
    }
}
