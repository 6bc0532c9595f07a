package com.calmetra.wmc.components;

/**
 * Notified of delete requests and long presses from the message input.
 */
public interface IInputMessageDeleteListener {

    /**
     * A delete is requested
     */
    void onDelete();

    /**
     * A long click is being performed
     */
    void onLongPress();
}
