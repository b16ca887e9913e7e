/*
 * Compresses the given module paths into one zip in the service's zip directory and hands it to
 * the multipart upload. If compression throws, the listener gets COMPRESS_ERROR and null is
 * returned instead of an upload ID.
 */
package com.lecloud.uploadservice;

import com.lecloud.uploadservice.consts.Consts;
import com.lecloud.uploadservice.exception.UploadException;
import com.lecloud.uploadservice.utils.Utils;
import com.lecloud.uploadservice.utils.ZipCompressor;

import java.util.Map;

public class LogUploadRequest extends MultipartUploadRequest {


    /**
     * 11 * 1024 * 1024 = 11534336 bytes, passed to the compressor as its size limit.
     */
    private final static int MAX_MODULE_SIZE = 11 * 1024 * 1024; //11MB

    private final static String ZIP_FILE_EXTENSION = ".zip";

    public LogUploadRequest(String requestUrl) {
        this(null, requestUrl);
    }

    public LogUploadRequest(String uploadId, String requestUrl) {
        super(uploadId, requestUrl);
    }

    /**
     * 上传指定文件或目录的日志外加自定义文件名
     */
    public String startUpload(String[] modules, Map<String, String> parameters, String uploadFileName) {
        String zipFileName;
        try {
            if (Utils.isEmpty(uploadFileName)) {
                // Without a custom name the zip is named after the upload ID, e.g. ID "abc" gives
                // "abc.zip".
                zipFileName = params.getId() + ZIP_FILE_EXTENSION;
            } else {
                zipFileName = uploadFileName + ZIP_FILE_EXTENSION;
            }

            ZipCompressor zipCompressor = new ZipCompressor(UploadService.getZipDir(), zipFileName);
            String zipFilePath = zipCompressor.compressExe(modules, MAX_MODULE_SIZE);
            // The path ends in ".zip", so the parent uploads it without zipping again; zipFileName
            // is also the custom name, so the remote name keeps ".zip".
            return super.startUpload(zipFilePath, zipFileName, parameters);
        } catch (UploadException e) {
            if (listener != null) {
                listener.onError(params.getId(), Consts.ErrorCode.COMPRESS_ERROR, Consts.ErrorMessage.COMPRESS_ERROR);
            }

        }
        // Also reached when compression failed; the parent returns null on its own failures too.
        return null;
    }
}
