package com.dortatra.wcl.sdk.mms.transaction;

import wit.com.google.android.mms.MmsException;

/**
 * Send message
 */
public interface MessageSender {
    /** Used to delimit multiple recipients */
    String RECIPIENTS_SEPARATOR = ";";

    /**
     * Send the message
     *
     * @param token a pointer that the application can use later to reference
     * that send block
     * @param slotId the sim card slot id
     * <li> 0 : primary sim card
     * <li> 1 : secondary sim card
     */
    boolean sendMessage(long token, int slotId) throws MmsException;
}
