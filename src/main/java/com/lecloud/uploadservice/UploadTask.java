/*
 * Base for one upload that runs on a worker thread. A subclass supplies upload(), and run() loops
 * over it until a response arrives, the retries are used up, or cancel() clears shouldContinue.
 * After each failure, run() sleeps and then multiplies the wait, capped by the UploadService
 * constants. Progress, completion, error and cancellation all go out as BroadcastData through
 * UploadService.sendBroadcast, and run() always ends by calling UploadService.taskCompleted.
 * init(Intent) must run before run(), because params is read on every path, including the finally
 * block.
 */
package com.lecloud.uploadservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lecloud.uploadservice.exception.NetworkUnavailableException;
import com.lecloud.uploadservice.utils.UploaderLog;

import java.io.File;

/**
 * One upload run by UploadService's pool. It retries failures with back-off, reports its status
 * through UploadService.sendBroadcast and ends with UploadService.taskCompleted.
 */
public abstract class UploadTask implements Runnable {

    protected UploadTaskParameters params;

    /**
     * Volatile because cancel() is called from another thread while run() and upload() poll this
     * flag.
     */
    protected volatile boolean shouldContinue = true;

    protected long totalBytes;

    protected long uploadedBytes;

    /**
     * Wall-clock milliseconds of the last progress broadcast, used to throttle broadcastProgress.
     */
    private long lastProgressNotificationTime;

    /**
     * Reads the task parameters from the intent that UploadService received.
     */
    protected void init(Intent intent) {
        params = (UploadTaskParameters) intent.getSerializableExtra(UploadService.PARAM_TASK_PARAMETERS);
    }

    /**
     * Sends the request and returns the server's response; returns null when cancelled midway.
     */
    protected abstract ServerResponse upload() throws Exception;

    @Override
    public final void run() {
        // attempt counts failures. With maxRetries 2, the first two failures each wait and retry,
        // and the third failure (2 >= 2) ends the task with ERROR.
        int attempt = 0;
        long waitTime = UploadService.INITIAL_RETRY_WAIT_TIME;
        try {
            while (shouldContinue) {
                try {
                    // A missing network is treated like any other failure, so it uses up an
                    // attempt and is retried after the wait.
                    if (!isNetworkAvailable()) {
                        throw new NetworkUnavailableException();
                    }
                    final ServerResponse response = upload();
                    // A null response while shouldContinue is still true restarts upload() without
                    // counting an attempt. Once the flag is false, the loop exits and CANCELLED is
                    // sent.
                    if (response != null) {
                        onCompleted(response);
                        return;
                    }
                } catch (Exception e) {
                    // A failure raised after cancel() is reported as cancellation rather than as
                    // an error.
                    if (!shouldContinue) {
                        break;
                    }
                    if (attempt++ >= params.maxRetries) {
                        UploaderLog.e(e, "Upload {0} failed", params.getId());
                        broadcast(BroadcastData.Status.ERROR, null, e);
                        return;
                    }
                    UploaderLog.i("Upload {0} retries in {1} ms", params.getId(), waitTime);
                    Thread.sleep(waitTime);
                    // The wait grows geometrically: W, then W times the multiplier, and so on,
                    // until MAX_RETRY_WAIT_TIME holds it at the cap.
                    waitTime = Math.min(waitTime * UploadService.BACKOFF_MULTIPLIER, UploadService.MAX_RETRY_WAIT_TIME);
                }
            }
            broadcast(BroadcastData.Status.CANCELLED, null, null);
        } catch (InterruptedException e) {
            // An interruption during the sleep between retries is reported as cancellation.
            broadcast(BroadcastData.Status.CANCELLED, null, null);
        } finally {
            // Runs on every exit, including the early returns after completion or error, so the
            // service always learns that this id has finished.
            UploadService.taskCompleted(params.getId());
        }
    }

    public void cancel() {
        shouldContinue = false;
    }

    protected void setLastProgressNotificationTime(long lastProgressNotificationTime) {
        this.lastProgressNotificationTime = lastProgressNotificationTime;
    }

    /**
     * Reports progress no more often than PROGRESS_REPORT_INTERVAL, and always at the end.
     */
    protected void broadcastProgress(long uploadedBytes, long totalBytes) {
        // The counts are stored even when the broadcast is skipped, so later error, cancel or
        // completion broadcasts carry the latest figures.
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
        final long now = System.currentTimeMillis();
        // Skips only while bytes remain and the interval has not passed. Once uploadedBytes
        // reaches totalBytes, the broadcast always goes out.
        if (uploadedBytes < totalBytes && now - lastProgressNotificationTime < UploadService.PROGRESS_REPORT_INTERVAL) {
            return;
        }
        lastProgressNotificationTime = now;
        broadcast(BroadcastData.Status.IN_PROGRESS, null, null);
    }

    private void onCompleted(ServerResponse response) {
        // The result of each delete is ignored, and COMPLETED is broadcast whether or not every
        // file was removed.
        if (params.autoDeleteSuccessfullyUploadedFiles) {
            for (UploadFile file : params.files) {
                new File(file.getAbsolutePath()).delete();
            }
        }
        broadcast(BroadcastData.Status.COMPLETED, response, null);
    }

    private void broadcast(BroadcastData.Status status, ServerResponse response, Exception exception) {
        final Intent intent = new Intent(UploadService.getActionBroadcast());
        // Every broadcast carries the current counters, so ERROR and CANCELLED also show how far
        // the upload got.
        intent.putExtra(UploadService.PARAM_BROADCAST_DATA, new BroadcastData(status,
                new UploadInfo(params.getId(), uploadedBytes, totalBytes), response, exception));
        UploadService.sendBroadcast(intent);
    }

    private static boolean isNetworkAvailable() {
        final Context context = UploadService.getContext();
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as unavailable.
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }
}
