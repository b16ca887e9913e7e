/*
 * Base task whose run sets the thread priority, skips the work if canceled, and logs and swallows
 * any Exception from runInBackground, so run always ends with status FINISHED unless an Error
 * escapes.
 */
package com.braroto.cmf.common;

import android.os.Process;

import com.braroto.cmf.utils.Logger;

public abstract class SilentTask implements ITask {

    private static final String TAG = "SilentTask";

    protected int mStatus;

    /**
     * Volatile so a cancel or priority change made on another thread is seen by the thread calling
     * run.
     */
    protected volatile boolean mCanceled = false;

    protected volatile int mThreadPriority;

    public SilentTask() {
        mStatus = Status.PENDING;
        mThreadPriority = Process.THREAD_PRIORITY_BACKGROUND;
    }

    public abstract void runInBackground();

    @Override
    public void run() {
        // Priority is read once here, so setThreadPriority after run has begun does not affect
        // this run.
        Process.setThreadPriority(mThreadPriority);
        mStatus = Status.RUNNING;
        // A task canceled before run still passes through RUNNING to FINISHED without doing any
        // work.
        if (!mCanceled) {
            try {
                runInBackground();
            } catch (Exception e) {
                Logger.e(e, null);
            }
        }
        mStatus = Status.FINISHED;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    final public void cancel() {
        mCanceled = true;
    }

    @Override
    public void setThreadPriority(int priority) {
        mThreadPriority = priority;
    }
}
