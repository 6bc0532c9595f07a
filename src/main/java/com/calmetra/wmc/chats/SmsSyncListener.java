package com.calmetra.wmc.chats;

/**
 * Interface to get current sms synchronization status
 */
public interface SmsSyncListener {

    /**
     * Method used to get current progress
     *
     * @param progress progress
     */
    public void onSmsSyncProgress(int progress);
}
