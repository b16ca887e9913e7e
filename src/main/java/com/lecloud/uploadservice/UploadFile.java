/*
 * Wraps a file or directory that is checked at construction to exist and, for a directory, to have
 * entries. It also holds a string map of per-part HTTP properties. generateZipFile passes the
 * absolute path to ZipCompressor and wraps the archive path it returns in a new UploadFile, so the
 * archive goes through the same checks. Being Serializable, instances travel inside
 * UploadTaskParameters.
 */
package com.lecloud.uploadservice;

import com.lecloud.uploadservice.exception.EmptySourceDirException;
import com.lecloud.uploadservice.exception.EmptySourcePathException;
import com.lecloud.uploadservice.exception.SourceFileNotFoundException;
import com.lecloud.uploadservice.exception.UploadException;
import com.lecloud.uploadservice.utils.Utils;
import com.lecloud.uploadservice.utils.ZipCompressor;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A file or directory to upload, with the HTTP properties of its part (httpParamName,
 * httpContentType, httpRemoteFileName). It travels inside the task parameters.
 */
public class UploadFile implements Serializable {

    private final File file;
    private final HashMap<String, String> properties = new HashMap<String, String>();

    /**
     * The checks run in order: blank path, then missing path, then empty directory. A path of only
     * spaces fails before any File is created.
     */
    public UploadFile(String path) throws EmptySourcePathException, SourceFileNotFoundException, EmptySourceDirException {
        if (Utils.isEmpty(path)) {
            throw new EmptySourcePathException();
        }
        file = new File(path);
        if (!file.exists()) {
            throw new SourceFileNotFoundException(path);
        }
        // list() gives null for a plain file, and the isDirectory test keeps that case from being
        // rejected. A directory whose listing fails and returns null is rejected just like an
        // empty one.
        final String[] children = file.list();
        if (file.isDirectory() && (children == null || children.length == 0)) {
            throw new EmptySourceDirException(path);
        }
    }

    /**
     * Compresses this file or directory into zipDir/zipName and returns the archive.
     */
    public UploadFile generateZipFile(String zipDir, String zipName) throws UploadException {
        // The new instance rechecks the archive path, so a missing result surfaces as a
        // constructor exception. Properties set on this object are not copied to the archive's
        // instance.
        return new UploadFile(new ZipCompressor(zipDir, zipName).compressExe(file.getAbsolutePath()));
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public String getName() {
        return file.getName();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    /**
     * Package-private so that UploadTaskParameters.addFile can recheck that the file still exists.
     */
    File getFile() {
        return file;
    }
}
