package com.calmetra.wmc.webaccess.utils;

import com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread that runs the channel's tasks in the order they are given, so that sends,
 * connects and disconnects on a channel never overlap. A task that throws is logged and the next
 * one runs.
 */
public class TaskExecutor extends Thread {

    private final IWebAccessLogger logger;

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public TaskExecutor(IWebAccessLogger logger) {
        super("Web.TaskExecutor");
        this.logger = logger;
        setDaemon(true);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                if (logger != null) {
                    logger.debug("Web.TaskExecutor", "Task failed: " + e);
                }
            }
        }
    }
}
