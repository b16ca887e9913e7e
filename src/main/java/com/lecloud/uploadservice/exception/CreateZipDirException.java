/*
 * An upload failure whose message names a zip output directory that could not be created.
 */
package com.lecloud.uploadservice.exception;

public class CreateZipDirException extends UploadException {

    public CreateZipDirException(String zipDir) {
        super("Cannot create zip dir: " + zipDir);
    }
}
