/*
 * The checked base type for the library's failures. It can be built with no details, with a
 * message, or with a wrapped cause, and each subclass picks one of these.
 */
package com.lecloud.uploadservice.exception;

/**
 * Base of the upload library's failures.
 */
public class UploadException extends Exception {

    public UploadException() {
    }

    public UploadException(String message) {
        super(message);
    }

    public UploadException(Throwable cause) {
        super(cause);
    }
}
