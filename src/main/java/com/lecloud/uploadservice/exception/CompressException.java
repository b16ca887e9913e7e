/*
 * An upload failure that wraps the cause raised while compressing the sources.
 */
package com.lecloud.uploadservice.exception;

public class CompressException extends UploadException {

    public CompressException(Throwable cause) {
        super(cause);
    }
}
