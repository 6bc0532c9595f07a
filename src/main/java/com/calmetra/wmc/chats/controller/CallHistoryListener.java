package com.calmetra.wmc.chats.controller;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryEntry;

/**
 * Listener to receive the FileTransfer state changed event during a call.
 */
public interface CallHistoryListener {

    /**
     * This event is fired whenever the state of the file is updated.
     *
     * @param fileTransferInfo the {@link FileTransferInfo} instance that encapsulates the
     *                         information of the file transfer that changed its state.
     */
    void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo);


    /**
     * Method called to update or add a new in call sharing
     *
     * @param inCallSharingEntry WCL object which contains all information about a history call sharing.
     */
    void updateOrAddInCallSharing(HistoryEntry inCallSharingEntry);

    /**
     * Method called to update or add a missed call.
     *
     * @param missedCallEntry WCL object which contains all information about a history call.
     */
    void updateOrAddCallUnanswered(HistoryEntry missedCallEntry);

}
