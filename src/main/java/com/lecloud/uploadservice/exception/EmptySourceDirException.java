/*
 * Thrown by UploadFile for a directory with no entries, with the path in its message.
 */
package com.lecloud.uploadservice.exception;

public class EmptySourceDirException extends UploadException {

    public EmptySourceDirException(String path) {
        super("Empty source dir: " + path);
    }
}
