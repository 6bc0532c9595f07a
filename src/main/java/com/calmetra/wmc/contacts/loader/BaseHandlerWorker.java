package com.calmetra.wmc.contacts.loader;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Base class for workers that process messages on a handler thread.
 */
public abstract class BaseHandlerWorker {
    protected String logTag;
    protected String threadName;

    protected HandlerThread handlerThread;
    /**
     * Subclasses must create handler on handlerThread's looper before calling the helpers below,
     * because they use it directly.
     */
    protected Handler handler;

    /**
     * Push a message into queue to be processed by the handler.
     *
     * @param what Message id
     */
    protected void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * Push a message into queue to be processed by the handler.
     *
     * @param what  Message id
     * @param delay The delay (in milliseconds) until the message is delivered.
     */
    protected void sendEmptyMessageDelayed(int what, long delay) {
        handler.sendEmptyMessageDelayed(what, delay);
    }

    /**
     * Check if the message queue has a pending message of the given what.
     *
     * @param what Message id
     * @return True if the message exists in the queue, otherwise False
     */
    protected boolean hasMessages(int what) {
        // Lets callers skip queuing a message when one with the same what is already pending.
        return handler.hasMessages(what);
    }
}
