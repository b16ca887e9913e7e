/*
 * A message-less failure that UploadFile throws when the source path is null or blank.
 */
package com.lecloud.uploadservice.exception;

public class EmptySourcePathException extends UploadException {

    public EmptySourcePathException() {
        super();
    }
}
