/*
 * An immutable snapshot of an upload's id with its sent and total byte counts, built by UploadTask
 * for every broadcast it sends.
 */
package com.lecloud.uploadservice;

/**
 * An upload's progress.
 */
public class UploadInfo {

    private final String uploadId;
    private final long uploadedBytes;
    private final long totalBytes;

    public UploadInfo(String uploadId, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public String getUploadId() {
        return uploadId;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * 0 to 100; 0 while the total is unknown.
     */
    public int getProgressPercent() {
        // Multiplies before dividing so integer division keeps precision. For example, 512 of 2048
        // bytes gives 51200 / 2048 = 25.
        return totalBytes <= 0 ? 0 : (int) (uploadedBytes * 100 / totalBytes);
    }
}
