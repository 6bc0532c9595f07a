package com.calmetra.wmc.chats;

import com.dortatra.wcl.URI;

/**
 * Chat controller exposed to clients
 */
public interface ChatController {

    /**
     * Returns the URI of the current chat
     *
     * @return The URI of the current chat
     */
    public URI getCurrentChat();

    /**
     * Returns the current sms concatenation value
     *
     * @return The sms concatenation value
     */
    public int getSmsConcatenate();

    /**
     * Method used to get the current sms synchronization progress
     *
     * @return current progress
     */
    public int getSyncMessagesProgress();

    /**
     * Sets the listener notified of the sms synchronization progress
     *
     * @param listener progress listener
     */
    public void setSyncMessagesProgressCallback(SmsSyncListener listener);

    /**
     * Sets the sms synchronization progress (percent, from the initial sms sync broadcast) and
     * tells the progress listener
     *
     * @param progress current progress
     */
    public void setSyncMessagesProgress(int progress);

    /**
     * Updates the sms concatenation value
     */
    public void updateSmsConcatenate();

}
