/*
 * Builds a multipart upload of one file: the source path is checked, zipped unless it already ends
 * in ".zip", tagged with form field name, MIME type and remote file name, and added to the request
 * parameters before the base class starts the task. Each failure during that preparation is
 * reported to the listener with its own error code and rethrown as an UploadException, which the
 * public startUpload methods turn into a null return. The remaining overrides only narrow the
 * return type so chained calls keep this class.
 */
package com.lecloud.uploadservice;

import android.content.Intent;

import com.lecloud.uploadservice.consts.Consts;
import com.lecloud.uploadservice.exception.EmptyParameterNameForFileException;
import com.lecloud.uploadservice.exception.EmptySourceDirException;
import com.lecloud.uploadservice.exception.EmptySourcePathException;
import com.lecloud.uploadservice.exception.SourceFileNotFoundException;
import com.lecloud.uploadservice.exception.TaskClassNotSpecifyException;
import com.lecloud.uploadservice.exception.UploadException;
import com.lecloud.uploadservice.exception.ZipFileNotFoundException;
import com.lecloud.uploadservice.utils.UploaderLog;
import com.lecloud.uploadservice.utils.Utils;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public class MultipartUploadRequest extends HttpUploadRequest {

    private static final String TAG = MultipartUploadRequest.class.getName();

    private final static String ZIP_FILE_EXTENSION = ".zip";

    /**
     * Starts true; setUtf8Charset only ever sets it to true.
     */
    private boolean isUtf8Charset = true;

    public MultipartUploadRequest(String requestUrl) {
        this(null, requestUrl);
    }

    public MultipartUploadRequest(String uploadId, String requestUrl) {
        super(uploadId, requestUrl);
    }

    @Override
    protected void initializeIntent(Intent intent) throws TaskClassNotSpecifyException {
        super.initializeIntent(intent);
        // Carried to the upload task in the start intent under "multipartUtf8Charset".
        intent.putExtra("multipartUtf8Charset", isUtf8Charset);
    }

    @Override
    protected Class<? extends UploadTask> getTaskClass() {
        // The task type that handles uploads built by this request.
        return MultipartUploadTask.class;
    }

    /**
     * 上传单个文件或目录的日志
     */
    public final String startUpload(String filePath, Map<String, String> parameters) {
        // Form field is fixed to "file_name"; with no custom name the zip takes the upload ID as
        // its name and the remote name comes from the zip file.
        try {
            addFileToUpload(filePath, "file_name", null, null);
            addParameter(parameters);
        } catch (UploadException e) {
            UploaderLog.e("Start upload task failed");
            // The listener was already told the specific error inside addFileToUpload, so only a
            // log line is added here.
            return null;
        }

        return super.startUpload();
    }

    /**
     * 上传指定文件或目录的日志外加自定义文件名
     */
    public final String startUpload(String filePath, String uploadFileName, Map<String, String> parameters) {
        try {
            // The custom name names the local zip (with ".zip" added) and is sent unchanged as the
            // remote file name.
            addFileToUpload(filePath, "file_name", uploadFileName, null);
            addParameter(parameters);
        } catch (UploadException e) {
            UploaderLog.e("Start upload task failed");
            return null;
        }
        return super.startUpload();
    }

    /**
     * Order matters: validate the source, produce the zip, then set properties on the zip object
     * and register it, so every property and the MIME detection refer to the file actually sent.
     */
    private void addFileToUpload(String filePath, String parameterName, String uploadFileName, String contentType) throws UploadException {
        UploadFile fileToUpload = null;
        try {
            fileToUpload = new UploadFile(filePath);
        } catch (EmptySourcePathException e) {
            if (listener != null) {
                listener.onError(params.getId(), Consts.ErrorCode.EMPTY_SOURCE_PATH, Consts.ErrorMessage.EMPTY_SOURCE_PATH);
            }
            throw e;
        } catch (SourceFileNotFoundException e) {
            if (listener != null) {
                listener.onError(params.getId(), Consts.ErrorCode.SOURCE_FILE_NOT_FOUND, Consts.ErrorMessage.SOURCE_FILE_NOT_FOUND);
            }
            throw e;
        } catch (EmptySourceDirException e) {
            if (listener != null) {
                listener.onError(params.getId(), Consts.ErrorCode.EMPTY_SOURCE_DIR, Consts.ErrorMessage.EMPTY_SOURCE_DIR);
            }
            throw e;
        }
        UploadFile zipFileToUpload = null;
        // The suffix check is case-sensitive, so "a.ZIP" is compressed again into a new zip.
        if (filePath.endsWith(ZIP_FILE_EXTENSION)) {
            zipFileToUpload = fileToUpload;
        } else {
            String zipFileName = null;
            // E.g. uploadFileName "log" gives a local "log.zip"; empty or null falls back to the
            // upload ID.
            if (Utils.isEmpty(uploadFileName)) {
                zipFileName = params.getId() + ZIP_FILE_EXTENSION;
            } else {
                zipFileName = uploadFileName + ZIP_FILE_EXTENSION;
            }

            try {
                zipFileToUpload = fileToUpload.generateZipFile(UploadService.getZipDir(), zipFileName);
            } catch (UploadException e) {
                UploaderLog.e("Compress file or dir exception");
                if (listener != null) {
                    listener.onError(params.getId(), Consts.ErrorCode.COMPRESS_ERROR, Consts.ErrorMessage.COMPRESS_ERROR);
                }
                // Rethrown so the public caller stops and returns null.
                throw e;
            }
        }

        // From here on filePath is the zip's absolute path, which MIME detection and the log lines
        // use.
        filePath = zipFileToUpload.getAbsolutePath();

        // Both callers pass "file_name", so this branch only guards future callers; an empty name
        // fails with EMPTY_PARAMETER_NAME_FOR_FILE.
        if (Utils.isEmpty(parameterName)) {
            UploaderLog.e("Please specify parameterName value for file: " + filePath);
            if (listener != null) {
                listener.onError(params.getId(), Consts.ErrorCode.EMPTY_PARAMETER_NAME_FOR_FILE, Consts.ErrorMessage.EMPTY_PARAMETER_NAME_FOR_FILE);
            }
            throw new EmptyParameterNameForFileException();
        } else {
            zipFileToUpload.setProperty("httpParamName", parameterName);
        }

        // Both callers pass null, so the type is auto-detected from the zip path.
        if (contentType == null || contentType.isEmpty()) {
            contentType = ContentType.autoDetect(filePath);
            UploaderLog.i("Auto-detected MIME type for {0} is: {1}", filePath, contentType);
        } else {
            UploaderLog.i("Content Type set for {0} is: {1}", filePath, contentType);
        }
        zipFileToUpload.setProperty("httpContentType", contentType);


        String remoteFileName;
        // A custom name is used verbatim, so with "log" the local file is "log.zip" while the
        // server sees "log".
        if (Utils.isEmpty(uploadFileName)) {
            remoteFileName = zipFileToUpload.getName();
            UploaderLog.i("Using original file name: {0}", remoteFileName);
        } else {
            remoteFileName = uploadFileName;
            UploaderLog.i("Using custom file name: {0}", remoteFileName);
        }
        zipFileToUpload.setProperty("httpRemoteFileName", remoteFileName);

        try {
            // A missing zip file surfaces as FileNotFoundException and is converted into
            // ZipFileNotFoundException carrying the path.
            params.addFile(zipFileToUpload);
        } catch (FileNotFoundException exc) {
            UploaderLog.d("Upload zip file not found: " + zipFileToUpload.getAbsolutePath());
            if (listener != null) {
                listener.onError(params.getId(), Consts.ErrorCode.ZIP_FILE_NOT_FOUND, Consts.ErrorMessage.ZIP_FILE_NOT_FOUND);
            }
            throw new ZipFileNotFoundException(zipFileToUpload.getAbsolutePath());
        }
    }

    /**
     * This override and those below delegate to the parent and return this for chaining.
     */
    @Override
    public MultipartUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDeleteFiles) {
        super.setAutoDeleteFilesAfterSuccessfulUpload(autoDeleteFiles);
        return this;
    }

    @Override
    public MultipartUploadRequest addHeader(String headerName, String headerValue) {
        super.addHeader(headerName, headerValue);
        return this;
    }

    @Override
    public MultipartUploadRequest setBasicAuth(String username, String password) {
        super.setBasicAuth(username, password);
        return this;
    }

    @Override
    public MultipartUploadRequest addParameter(Map<String, String> parameters) {
        super.addParameter(parameters);
        return this;
    }

    @Override
    public MultipartUploadRequest addParameter(String paramName, String paramValue) {
        super.addParameter(paramName, paramValue);
        return this;
    }

    @Override
    public MultipartUploadRequest addArrayParameter(String paramName, String... commaSeparatedvalues) {
        super.addArrayParameter(paramName, commaSeparatedvalues);
        return this;
    }

    @Override
    public MultipartUploadRequest addArrayParameter(String paramName, List<String> values) {
        super.addArrayParameter(paramName, values);
        return this;
    }

    @Override
    public MultipartUploadRequest setMethod(String method) {
        super.setMethod(method);
        return this;
    }

    @Override
    public MultipartUploadRequest setCustomUserAgent(String userAgentString) {
        super.setCustomUserAgent(userAgentString);
        return this;
    }

    @Override
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        super.setMaxRetries(maxRetries);
        return this;
    }

    @Override
    public MultipartUploadRequest setUsesFixedLengthStreamingMode(boolean usesFixedLengthStreamingMode) {
        super.setUsesFixedLengthStreamingMode(usesFixedLengthStreamingMode);
        return this;
    }

    /**
     * Forces the usage of the UTF-8 charset for the multipart upload.
     */
    public MultipartUploadRequest setUtf8Charset() {
        // Returns this so it can sit in a call chain.
        this.isUtf8Charset = true;
        return this;
    }

}
