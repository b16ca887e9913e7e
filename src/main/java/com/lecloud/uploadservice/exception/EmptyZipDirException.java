/*
 * An upload failure whose message carries the zip directory value it was given.
 */
package com.lecloud.uploadservice.exception;

public class EmptyZipDirException extends UploadException {

    public EmptyZipDirException(String zipDir) {
        super("Empty zip dir: " + zipDir);
    }
}
