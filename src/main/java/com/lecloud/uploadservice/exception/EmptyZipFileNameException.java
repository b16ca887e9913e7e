/*
 * An upload failure with neither a message nor a cause, so its type alone identifies it.
 */
package com.lecloud.uploadservice.exception;

public class EmptyZipFileNameException extends UploadException {

    public EmptyZipFileNameException() {
        super();
    }
}
