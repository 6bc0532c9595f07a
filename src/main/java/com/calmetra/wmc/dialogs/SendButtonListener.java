package com.calmetra.wmc.dialogs;

import com.dortatra.wcl.MediaType;

/**
 * Defines a callback that is invoked when the Send button is pressed.
 */
public interface SendButtonListener {
    /**
     * Called when the Send button is pressed.
     *
     * @param path           The path to the file being sent
     * @param fileType       The type of the file being sent.
     * @param expired        If the message will expire or not.
     * @param isDelayed      Indicates if the message is delayed.
     * @return if the message was sent or not
     */
    boolean onSendButtonPressed(String path, MediaType fileType, boolean expired, boolean isDelayed);
}
