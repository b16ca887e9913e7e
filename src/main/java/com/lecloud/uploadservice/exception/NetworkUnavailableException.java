/*
 * A message-less failure that UploadTask raises without an active network; it is retried like any
 * other failure.
 */
package com.lecloud.uploadservice.exception;

public class NetworkUnavailableException extends UploadException {

    public NetworkUnavailableException() {
        super();
    }
}
