/*
 * Upload request data fixed at construction, plus a cancel flag that any thread may set and poll.
 */
package com.braroto.cmf.log;

import com.lecloud.uploadservice.UploadStatusListener;

public class LogReportRequest {
    public final boolean internal;

    public final String contact;

    public final String remarks;

    public final String uploadId;

    public final UploadStatusListener listener;

    /**
     * Volatile so a cancel from one thread is seen by another polling isCanceled.
     */
    private volatile boolean mCanceled = false;

    public LogReportRequest(boolean internal, String contact, String remarks,
                            String uploadId, UploadStatusListener listener) {
        this.internal = internal;
        // Null contact or remarks become empty strings, so readers need no null check.
        this.contact = (null == contact) ? "" : contact;
        this.remarks = (null == remarks) ? "" : remarks;
        this.uploadId = uploadId;
        this.listener = listener;
    }

    public final void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
