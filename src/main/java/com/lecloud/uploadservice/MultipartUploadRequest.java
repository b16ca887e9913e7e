package com.lecloud.uploadservice;

import android.content.Intent;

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

/**
 * Upload request that always sends a single zip archive as the multipart part "file_name". Sources
 * that are not zips are compressed first.
 */
public class MultipartUploadRequest extends HttpUploadRequest {

    private static final String TAG = MultipartUploadRequest.class.getName();

    private final static String ZIP_FILE_EXTENSION = ".zip";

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
        // The task reads this flag from the intent under the key "multipartUtf8Charset".
        intent.putExtra("multipartUtf8Charset", isUtf8Charset);
    }

    @Override
    protected Class<? extends UploadTask> getTaskClass() {
        return MultipartUploadTask.class;
    }

    /**
     * 上传单个文件或目录的日志
     */
    public final String startUpload(String filePath, Map<String, String> parameters) {
        try {
            addFileToUpload(filePath, "file_name", null, null);
            addParameter(parameters);
        } catch (UploadException e) {
            UploaderLog.e("Start upload task failed");
            return null;
        }

        return super.startUpload();
    }

    /**
     * 上传指定文件或目录的日志外加自定义文件名
     */
    public final String startUpload(String filePath, String uploadFileName, Map<String, String> parameters) {
        try {
            addFileToUpload(filePath, "file_name", uploadFileName, null);
            addParameter(parameters);
        } catch (UploadException e) {
            UploaderLog.e("Start upload task failed");
            return null;
        }
        return super.startUpload();
    }

    /**
     * Each failure notifies the listener, if one is set, with its own code and then rethrows, so
     * the public callers only log and return null. The three source exceptions map to codes 15, 0
     * and 1.
     */
    private void addFileToUpload(String filePath, String parameterName, String uploadFileName, String contentType) throws UploadException {
        UploadFile fileToUpload = null;
        try {
            fileToUpload = new UploadFile(filePath);
        } catch (EmptySourcePathException e) {
            if (listener != null) {
                listener.onError(params.getId(), 15, "\u4e0a\u4f20\u8def\u5f84\u4e3a\u7a7a");
            }
            throw e;
        } catch (SourceFileNotFoundException e) {
            if (listener != null) {
                listener.onError(params.getId(), 0, "\u4e0a\u4f20\u6587\u4ef6\u6216\u76ee\u5f55\u4e0d\u5b58\u5728");
            }
            throw e;
        } catch (EmptySourceDirException e) {
            if (listener != null) {
                listener.onError(params.getId(), 1, "\u4e0a\u4f20\u76ee\u5f55\u4e3a\u7a7a");
            }
            throw e;
        }
        UploadFile zipFileToUpload = null;
        // Only the ".zip" suffix is checked, and the check is case-sensitive. Such a file is
        // uploaded as is, without being compressed again.
        if (filePath.endsWith(ZIP_FILE_EXTENSION)) {
            zipFileToUpload = fileToUpload;
        } else {
            String zipFileName = null;
            // Upload ID "abc" with no custom name gives "abc.zip" in the zip directory.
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
                    listener.onError(params.getId(), 5, "\u538b\u7f29\u6587\u4ef6\u6216\u76ee\u5f55\u65f6\u51fa\u9519");
                }
                throw e;
            }
        }

        // From here on filePath refers to the archive, so MIME detection and the log lines use the
        // zip, not the source.
        filePath = zipFileToUpload.getAbsolutePath();

        if (Utils.isEmpty(parameterName)) {
            UploaderLog.e("Please specify parameterName value for file: " + filePath);
            if (listener != null) {
                listener.onError(params.getId(), 16, "\u6587\u4ef6\u4e0a\u4f20\u53c2\u6570\u4e3a\u7a7a");
            }
            throw new EmptyParameterNameForFileException();
        } else {
            zipFileToUpload.setProperty("httpParamName", parameterName);
        }

        // A null or empty content type falls back to detection from the archive path.
        if (contentType == null || contentType.isEmpty()) {
            contentType = ContentType.autoDetect(filePath);
            UploaderLog.i("Auto-detected MIME type for {0} is: {1}", filePath, contentType);
        } else {
            UploaderLog.i("Content Type set for {0} is: {1}", filePath, contentType);
        }
        zipFileToUpload.setProperty("httpContentType", contentType);


        String remoteFileName;
        // Without a custom name the archive's own name is sent. A custom name is sent exactly as
        // given, without ".zip".
        if (Utils.isEmpty(uploadFileName)) {
            remoteFileName = zipFileToUpload.getName();
            UploaderLog.i("Using original file name: {0}", remoteFileName);
        } else {
            remoteFileName = uploadFileName;
            UploaderLog.i("Using custom file name: {0}", remoteFileName);
        }
        zipFileToUpload.setProperty("httpRemoteFileName", remoteFileName);

        try {
            // A missing archive, for example one removed after compression, is reported as code 3
            // and rethrown as ZipFileNotFoundException.
            params.addFile(zipFileToUpload);
        } catch (FileNotFoundException exc) {
            UploaderLog.d("Upload zip file not found: " + zipFileToUpload.getAbsolutePath());
            if (listener != null) {
                listener.onError(params.getId(), 3, "\u538b\u7f29\u6587\u4ef6\u4e0d\u5b58\u5728");
            }
            throw new ZipFileNotFoundException(zipFileToUpload.getAbsolutePath());
        }
    }

    /**
     * The overrides below only narrow the return type, so chained calls keep the
     * MultipartUploadRequest type.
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
        this.isUtf8Charset = true;
        return this;
    }

}
