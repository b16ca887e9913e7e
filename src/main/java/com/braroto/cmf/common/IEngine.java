/*
 * Executor contract: tasks go in through submit, and shutdown stops it.
 */
package com.braroto.cmf.common;

/**
 * 任务执行器.
 */
public interface IEngine {
    public void submit(ITask task);

    public void shutdown();
}
