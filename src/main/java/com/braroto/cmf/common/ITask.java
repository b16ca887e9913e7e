/*
 * Runnable task contract that adds a status, a cancel flag and the thread priority to run at.
 */
package com.braroto.cmf.common;

/**
 * 可取消、可设置线程优先级的任务.
 */
public interface ITask extends Runnable {
    /**
     * Codes returned by getStatus for a task not yet started, running, or finished.
     */
    interface Status {
        /**
         * 任务未开始.
         */
        int PENDING = 1;

        /**
         * 任务运行中.
         */
        int RUNNING = 2;

        /**
         * 任务结束.
         */
        int FINISHED = 3;
    }

    int getStatus();

    /**
     * @return 如果取消返回true.
     */
    boolean isCanceled();

    void setThreadPriority(int priority);

    void cancel();

    void run();


}
