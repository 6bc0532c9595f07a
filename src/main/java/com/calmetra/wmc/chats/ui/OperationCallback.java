package com.calmetra.wmc.chats.ui;

/**
 * This interface declares a callback method that is called after the completion of a group chat operation.
 */
public interface OperationCallback
{
    /**
     * To be called after executing a group chat operation.
     */
    void onOperationCompleted();
}
