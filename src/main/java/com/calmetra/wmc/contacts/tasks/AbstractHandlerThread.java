package com.calmetra.wmc.contacts.tasks;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;

/**
 * Abstract class which can be used to abstract operations to the handler that is the base for
 * every thread that uses the handler.
 * 
 */
public abstract class AbstractHandlerThread {

    /**
     * Subclasses assign these in their constructor. They must also set mThread and mHandler before
     * calling any helper, because every helper dereferences them directly.
     */
    protected String        THREAD_NAME = null;

    protected String        TAG         = null;

    protected HandlerThread mThread     = null;

    protected Handler       mHandler    = null;

    /**
     * Method used to send messages to message queue
     * 
     * @param what the message type
     * @param obj the Object that will be send
     * @param atFront if this parameter is set to true, the message will be sent to the top of the
     *            list. Otherwise will go to the end of the list.
     */
    protected void sendMessage(final int what, final Object obj, final boolean atFront) {
        Message m = obtainMessage(what, obj);

        if (atFront) {
            // The message goes ahead of everything already queued. Two front sends in a row run in
            // reverse order: the second one is handled first.
            mHandler.sendMessageAtFrontOfQueue(m);
        } else {
            mHandler.sendMessage(m);
        }
    }

    /**
     * Set the priority for this thread. 10 is the higher value, where the minimum is 1.
     * 
     * @param priority value to be set to thread priority
     */
    protected void setPriority(int priority) {
        // Thread.setPriority throws IllegalArgumentException outside 1..10, so values are clamped:
        // 15 becomes 10 and 0 becomes 1.
        if (priority > 10) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "Priority cannot be higher than 10. Max value was considered");
            priority = 10;
        } else if (priority < 1) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "Priority cannot be lower than 1. Min value was considered");
            priority = 1;
        }
        mThread.setPriority(priority);
    }

    /**
     * Sends a empty message over the Message queue
     * 
     * @param what Message type
     */
    protected void sendEmptyMessage(int what) {
        mHandler.sendEmptyMessage(what);
    }

    /**
     * Sends a empty message over the Message queue to be processed in a certain delay
     * 
     * @param what Message type
     * @param delayMillis the delay in milliseconds
     */
    protected void sendEmptyMessageDelayed(int what, long delayMillis) {
        mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * Method used to check if there are any pending message of a specified type
     * 
     * @param what message type
     * @return true if there is at least one, false otherwise
     */
    protected boolean hasMessages(int what) {
        // Only messages still waiting in the queue count, not one that is currently being handled.
        return mHandler.hasMessages(what);
    }

    /**
     * Method used to remove all messages of specific message type
     * 
     * @param what message type
     */
    protected void removeMessages(int what) {
        // Has no effect on a message that is already being handled.
        mHandler.removeMessages(what);
    }

    /**
     * Method used to get an Message instance from the Message Queue of the Handler. The Message
     * instance can be send to the handler or processed some modifications can be applied to it.
     * 
     * @param what Message type
     * @param obj the Object that will be send in the Message
     */
    private Message obtainMessage(final int what, final Object obj) {
        return mHandler.obtainMessage(what, obj);
    }
}
