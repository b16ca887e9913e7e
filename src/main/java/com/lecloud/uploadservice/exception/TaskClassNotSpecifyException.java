/*
 * An upload failure with no message or cause, distinguished only by its type.
 */
package com.lecloud.uploadservice.exception;

public class TaskClassNotSpecifyException extends UploadException {

    public TaskClassNotSpecifyException() {
        super();
    }
}
