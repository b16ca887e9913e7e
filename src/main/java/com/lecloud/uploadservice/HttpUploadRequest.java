/*
 * Builds an HTTP upload request step by step. The chained setters fill one UploadTaskParameters
 * object. startUpload puts the task class name and those parameters into an Intent and hands it to
 * UploadService. Subclasses choose the task class through getTaskClass. The status listener is
 * registered with UploadService under the upload id just before the task starts.
 */
package com.lecloud.uploadservice;

import android.content.Intent;
import android.util.Base64;

import com.lecloud.uploadservice.consts.Consts;
import com.lecloud.uploadservice.exception.TaskClassNotSpecifyException;
import com.lecloud.uploadservice.utils.UploaderLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An HTTP upload: its parameters, its own status listener, and startUpload, which hands the task to
 * UploadService.
 */
public abstract class HttpUploadRequest {

    /**
     * Every setter writes here and returns this, so calls can be chained in any order before
     * startUpload.
     */
    protected final UploadTaskParameters params;

    protected UploadStatusListener listener;

    /**
     * A null uploadId is replaced by a new random one.
     */
    public HttpUploadRequest(String uploadId, String serverUrl) {
        // With no id given, a random UUID string becomes the upload id that startUpload returns.
        params = new UploadTaskParameters(uploadId == null ? UUID.randomUUID().toString() : uploadId, serverUrl);
    }

    public HttpUploadRequest setUploadStatusListener(UploadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    protected abstract Class<? extends UploadTask> getTaskClass();

    /**
     * The task class travels as its name string, next to the parameters, as Intent extras.
     */
    protected void initializeIntent(Intent intent) throws TaskClassNotSpecifyException {
        final Class<? extends UploadTask> taskClass = getTaskClass();
        if (taskClass == null) {
            throw new TaskClassNotSpecifyException();
        }
        intent.putExtra(UploadService.PARAM_TASK_CLASS, taskClass.getName());
        intent.putExtra(UploadService.PARAM_TASK_PARAMETERS, params);
    }

    /**
     * Registers this request's listener and starts the task. Returns the upload id, or null when
     * the intent cannot be built.
     */
    public String startUpload() {
        final Intent intent = new Intent(UploadService.getActionUpload());
        try {
            // A failure here means getTaskClass returned null: the listener learns of it through
            // onError and nothing is started.
            initializeIntent(intent);
        } catch (TaskClassNotSpecifyException e) {
            UploaderLog.e("Task class not specified", e);
            if (listener != null) {
                listener.onError(params.getId(), Consts.ErrorCode.TASK_CLASS_NOT_SPECIFIED, Consts.ErrorMessage.TASK_CLASS_NOT_SPECIFIED);
            }
            return null;
        }
        // Registered before onStartCommand so the listener is in place when the task begins; a
        // null listener is passed on as is.
        UploadService.setUploadStatusListener(params.getId(), listener);
        UploadService.onStartCommand(intent);
        return params.getId();
    }

    public HttpUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDeleteFiles) {
        params.autoDeleteSuccessfullyUploadedFiles = autoDeleteFiles;
        return this;
    }

    public HttpUploadRequest addHeader(String headerName, String headerValue) {
        params.requestHeaders.add(new NameValue(headerName, headerValue));
        return this;
    }

    public HttpUploadRequest setBasicAuth(String username, String password) {
        // Encodes "username:password" in Base64 without line breaks, so "a:b" becomes "YTpi" and
        // the header value "Basic YTpi".
        final String auth = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        return addHeader("Authorization", "Basic " + auth);
    }

    public HttpUploadRequest addParameter(Map<String, String> parameters) {
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Each entry becomes its own parameter; a null map adds nothing.
                addParameter(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public HttpUploadRequest addParameter(String paramName, String paramValue) {
        // Parameters are appended and never replaced, so the same name may appear several times.
        params.requestParameters.add(new NameValue(paramName, paramValue));
        return this;
    }

    public HttpUploadRequest addArrayParameter(String paramName, String... values) {
        // Sends one parameter per value under the same name, so ("tag", "a", "b") adds tag=a and
        // tag=b.
        return addArrayParameter(paramName, Arrays.asList(values));
    }

    public HttpUploadRequest addArrayParameter(String paramName, List<String> values) {
        for (String value : values) {
            addParameter(paramName, value);
        }
        return this;
    }

    public HttpUploadRequest setMethod(String method) {
        params.method = method;
        return this;
    }

    public HttpUploadRequest setCustomUserAgent(String userAgentString) {
        params.customUserAgent = userAgentString;
        return this;
    }

    public HttpUploadRequest setMaxRetries(int maxRetries) {
        params.maxRetries = maxRetries;
        return this;
    }

    public HttpUploadRequest setUsesFixedLengthStreamingMode(boolean usesFixedLengthStreamingMode) {
        params.usesFixedLengthStreamingMode = usesFixedLengthStreamingMode;
        return this;
    }
}
