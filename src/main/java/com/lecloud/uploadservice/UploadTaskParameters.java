/*
 * A Serializable bundle of an upload's id, URL, method, agent, retry and streaming options,
 * headers, parameters and files. It is put into the starting intent and read back by
 * UploadTask.init. Fields without an access modifier are set and read directly by classes in the
 * same package.
 */
package com.lecloud.uploadservice;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What an upload task needs, kept with the intent that starts it.
 */
public class UploadTaskParameters implements Serializable {

    private final String id;
    private final String serverUrl;
    String method = "POST";
    String customUserAgent;
    /**
     * Retries allowed after the first failure, so 0 means a single attempt and n means up to n + 1
     * attempts.
     */
    int maxRetries;
    boolean autoDeleteSuccessfullyUploadedFiles;
    boolean usesFixedLengthStreamingMode = true;
    final List<NameValue> requestHeaders = new ArrayList<NameValue>();
    final List<NameValue> requestParameters = new ArrayList<NameValue>();
    final List<UploadFile> files = new ArrayList<UploadFile>();

    public UploadTaskParameters(String id, String serverUrl) {
        this.id = id;
        this.serverUrl = serverUrl;
    }

    public String getId() {
        return id;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Throws FileNotFoundException when the file is gone.
     */
    public void addFile(UploadFile file) throws FileNotFoundException {
        // Existence is checked again here because the file may have been removed after its
        // UploadFile was built.
        if (!file.getFile().exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        files.add(file);
    }
}
