/*
 * Callbacks through which UploadService reports an upload's progress, errors, completion and
 * cancellation.
 */
package com.lecloud.uploadservice;

/**
 * 文件上传状态监听器
 */
public interface UploadStatusListener {

    /**
     * 上传进度更新时回调
     */
    void onProgress(String uploadId, int progress);

    /**
     * 上传出错时回调
     */
    void onError(String uploadId, int errorCode, String errorMsg);

    /**
     * 当上传完成的时候被回调
     */
    void onCompleted(String uploadId);

    /**
     * 当上传被取消时被回调
     */
    void onCancelled(String uploadId);


    /**
     * Receives an upload ID with a job ID.
     */
    void onGetHelpNumber(String uploadId,String jobId);

}
