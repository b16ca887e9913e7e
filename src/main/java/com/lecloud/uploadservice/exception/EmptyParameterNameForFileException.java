/*
 * An upload failure carrying no message or cause; only its type identifies the case.
 */
package com.lecloud.uploadservice.exception;

public class EmptyParameterNameForFileException extends UploadException {

    public EmptyParameterNameForFileException() {
        super();
    }
}
