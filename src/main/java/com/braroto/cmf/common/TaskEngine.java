/*
 * Runs ITask work on one process-wide cached thread pool, which starts threads as needed and
 * reuses idle ones. getInstance is synchronized so concurrent first calls share one engine.
 */
package com.braroto.cmf.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs submitted tasks on a background thread pool, off the caller's thread.
 */
public class TaskEngine implements IEngine {

    private static TaskEngine sSingleton;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private TaskEngine() {
    }

    public static synchronized TaskEngine getInstance() {
        if (sSingleton == null) {
            sSingleton = new TaskEngine();
        }
        return sSingleton;
    }

    @Override
    public void submit(ITask task) {
        mExecutor.execute(task);
    }

    @Override
    public void shutdown() {
        // Shutdown is final: the singleton keeps this executor, so tasks submitted afterwards are
        // rejected.
        mExecutor.shutdown();
    }
}
