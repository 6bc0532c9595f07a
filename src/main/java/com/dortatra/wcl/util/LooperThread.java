/*
 * Runs an Android Looper on its own thread and exposes its Handler so other threads can queue work
 * on it, either asynchronously or waiting for completion. start blocks the caller until run has
 * created the Handler, so post, postDelayed and dispatch work after start returns. Before that,
 * they return false and removeCallbacks and abort do nothing.
 */
package com.dortatra.wcl.util;

import android.os.Handler;
import android.os.Looper;

import com.dortatra.wcl.ReportManagerAPI;

// DO NOT USE
@Deprecated
public class LooperThread extends Thread {
    
    private static final String TAG = "COMLib.LooperThread";
    
    /**
     * Used only in log lines; the Thread's own name is not set from it.
     */
    private String name;
    private int priority;
    private Handler handler;

    public LooperThread(String name, int priority) {
        super.setPriority(priority);
        this.name = name;
        this.priority = priority;
    }

    @Override
    public synchronized void start() {
        ReportManagerAPI.debug(TAG, "Starting thread | name=" + name + "; priority=" + priority + ";");
        super.start();
        try {
            wait();
        } catch (InterruptedException e) {
            ReportManagerAPI.error(TAG, e.getMessage());
        }
    }
    
    /**
     * Blocks the caller until runnable has run on the looper thread, and returns false only when
     * the Handler is missing. It must not be called from the looper thread itself, because it
     * would then wait for a task queued behind it.
     */
    public boolean dispatch(final Runnable runnable) {
        if (handler == null) {
            return false;
        }
        final Object event = new Object();
        // The event lock is held from before posting until wait, so the task's notify cannot
        // happen before the wait begins.
        synchronized (event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    synchronized (event) {
                        event.notify();
                    }
                }
            });
            try {
                event.wait();
            } catch (InterruptedException e) {
                ReportManagerAPI.error(TAG, e.getMessage());
            }
        }
        return true;
    }

    public boolean post(Runnable runnable) {
        return (this.handler != null ? this.handler.post(runnable) : false);
    }
    
    public boolean postDelayed(Runnable runnable, long delay) {
        return (this.handler != null ? this.handler.postDelayed(runnable, delay) : false);
    }
    
    public void removeCallbacks(Runnable runnable) {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public void abort() {
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

    @Override
    public void run() {
        // Pairs with the wait in start: the Handler is assigned before start's caller is released.
        synchronized (this) {
            Looper.prepare();
            handler = new Handler();
            notify();
        }
        ReportManagerAPI.debug(TAG, "Thread started | name=" + name + "; priority=" + priority + ";");
        // Blocks and processes messages until abort quits the looper.
        Looper.loop();
        ReportManagerAPI.debug(TAG, "Thread stopped | name=" + name + ";");
    }

}
