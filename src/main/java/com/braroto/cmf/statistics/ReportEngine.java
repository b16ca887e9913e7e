/*
 * Runs one background thread with its own Looper, which receives report payloads from submitData
 * as handler messages and sends them one at a time in queue order. The constructor starts the
 * thread, then blocks in getLooper until run has published its Looper, so the handler is bound to
 * this thread before any submit. quit sets a flag and either stops the looper at once or, when
 * messages are pending, leaves reportData to stop it after the last one. A payload is only sent
 * when NetworkUtils reports a network; otherwise it is logged and dropped.
 */
package com.braroto.cmf.statistics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;
import com.braroto.cmf.utils.StringUtils;

public class ReportEngine extends Thread {

    private static final int MSG_REPORT_DATA = 1;

    private static final String KEY_BUNDLE_URL = "url";
    private static final String KEY_BUNDLE_DATA = "data";
    private static final String KEY_BUNDLE_TASKID = "taskid";

    private final int mPriority;
    private final ReportHandler mHandler;
    /**
     * Written by the quitting thread and read on the worker in reportData, hence volatile.
     */
    private volatile boolean mQuitFlag;
    /**
     * Guarded by this object's monitor: run sets it and notifies, and getLooper waits until it is
     * non-null.
     */
    private Looper mLooper;

    public ReportEngine() {
        this(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * start must precede creating the handler, because getLooper blocks until run has prepared the
     * looper the handler binds to.
     */
    public ReportEngine(final int priority) {
        mPriority = priority;
        start();
        mHandler = new ReportHandler(getLooper());
    }

    @Override
    public void run() {
        mQuitFlag = false;
        Looper.prepare();
        // notifyAll wakes the constructor (or any caller) blocked in getLooper.
        synchronized (this) {
            mLooper = Looper.myLooper();
            notifyAll();
        }
        Process.setThreadPriority(mPriority);
        Looper.loop();
    }

    public boolean quit() {
        // If reports are still queued, only the flag is set, and reportData quits once the queue
        // is empty. The flag is set before the check, so a report that ends in between still sees
        // it. Returns false only when the thread is not alive.
        mQuitFlag = true;
        if (hasMessages()) {
            Logger.i("there are waiting to handle messages, exit after the handle completion.");
            return true;
        }
        Looper looper = getLooper();
        if (looper != null) {
            looper.quit();
            return true;
        }
        return false;
    }

    private boolean hasMessages() {
        return mHandler != null && mHandler.hasMessages(MSG_REPORT_DATA);
    }

    /**
     * Returns null when the thread is not running. The loop rechecks after each wake-up, and an
     * interrupt is swallowed, so waiting resumes until the looper exists or the thread dies.
     */
    private Looper getLooper() {
        if (!isAlive()) {
            return null;
        }
        synchronized (this) {
            while (isAlive() && mLooper == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // interrupted while waiting, ignore...
                }
            }
        }
        return mLooper;
    }

    /**
     * @param taskId 任务标识
     * @param url    API链接
     * @param data   API接口参数
     */
    public synchronized void submitData(final String taskId, final String url, final String data) {
        // Empty url or data is dropped silently; the task id is not checked.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(data)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BUNDLE_TASKID, taskId);
        bundle.putString(KEY_BUNDLE_URL, url);
        bundle.putString(KEY_BUNDLE_DATA, data);
        Message message = mHandler.obtainMessage(MSG_REPORT_DATA);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    private final class ReportHandler extends Handler {

        public ReportHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_REPORT_DATA:
                    reportData(msg.getData());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the worker thread, one bundle per call. With no network the payload is only logged
     * and not retried.
     */
    private void reportData(final Bundle bundle) {
        Logger.i("task id(%s), url(%s), data(%s)",
                bundle.getString(KEY_BUNDLE_TASKID),
                bundle.getString(KEY_BUNDLE_URL),
                bundle.getString(KEY_BUNDLE_DATA));
        if (NetworkUtils.hasNetwork()) {
            NetworkUtils.report(bundle.getString(KEY_BUNDLE_URL),
                    bundle.getString(KEY_BUNDLE_DATA));
        }
        // The message being handled has already left the queue, so hasMessages here only sees
        // later reports; the looper stops after the last queued one once quit has set the flag.
        if (mQuitFlag && !hasMessages()) {
            Logger.i("the messages handle completion, exit immediately.");
            Looper looper = getLooper();
            if (looper != null) {
                looper.quit();
            }
        }
    }
}
