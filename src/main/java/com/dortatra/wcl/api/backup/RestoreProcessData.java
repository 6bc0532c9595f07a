package com.dortatra.wcl.api.backup;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;

import java.util.ArrayList;

/**
 * Class used to manage the process data (filters / callbacks) of a restore operation.
 */
public class RestoreProcessData {
    /**
     * Each filter receives a builder instead of a built message, together with the raw protocol
     * data and the contact list.
     */
    public interface FilterChatCallback {
        boolean onFilter(ChatMessage.Builder chat, String protocolRawData, ArrayList<String> contacts);
    }
    /**
     * Called with the built message and the restored flag.
     */
    public interface FinishedChatCallback {
        void onFinished(ChatMessage chat, boolean restored);
    }
    public interface FilterFTCallback {
        boolean onFilter(FileTransferInfo.Builder ft, String protocolRawData, ArrayList<String> contacts);
    }
    public interface FinishedFTCallback {
        void onFinished(FileTransferInfo ft, boolean restored);
    }

    /**
     * Defaults to an empty string, not null.
     */
    private String mOriginalMSISDN;
    private FilterChatCallback mFilterChatCb;
    private FinishedChatCallback mFinishedChatCb;
    private FilterFTCallback mFilterFTCb;
    private FinishedFTCallback mFinishedFTCb;

    /**
     * All four callbacks start null and the setters accept null, so code invoking them must check
     * for null first.
     */
    public RestoreProcessData() {
        mOriginalMSISDN = "";
        mFilterChatCb = null;
        mFinishedChatCb = null;
        mFilterFTCb = null;
        mFinishedFTCb = null;
    }

    /**
     * Get the old MSISDN value
     * that is used to determine if conversations should be restored even if their involved peers is not included in the restore set.
     *
     * @return The old MSISDN value.
     * @see #setOriginalMSISDN(String)
     */
    public String getOriginalMSISDN() {
        return mOriginalMSISDN;
    }

    /**
     * Set the old MSISDN value. By default is empty.
     * This MSISDN is used to determine if conversations should be restored even if their involved peers is not included in the restore set.
     *
     * @param originalMSISDN Set the old MSISDN. Default is empty.
     * @see #getOriginalMSISDN()
     * @see #setOriginalMSISDN(String)
     */
    public void setOriginalMSISDN(String originalMSISDN) {
        // Stored as given; null is not rejected.
        this.mOriginalMSISDN = originalMSISDN;
    }

    /**
     * Get filter IM callback.
     *
     * @return The filter IM callback
     * @see #setFilterChatCb(FilterChatCallback)
     */
    public FilterChatCallback getFilterChatCb() {
        // Null unless setFilterChatCb has been called.
        return mFilterChatCb;
    }

    /**
     * Set a filter IM callback.
     *
     * @param filterChatCb The filter IM callback
     * @see #getFilterChatCb()
     * @see #setFilterChatCb(FilterChatCallback)
     */
    public void setFilterChatCb(FilterChatCallback filterChatCb) {
        this.mFilterChatCb = filterChatCb;
    }

    /**
     * Get finished IM callback.
     *
     * @return The finished IM callback
     * @see #setFinishedChatCb(FinishedChatCallback)
     */
    public FinishedChatCallback getFinishedChatCb() {
        return mFinishedChatCb;
    }

    /**
     * Set a finished IM callback.
     *
     * @param finishedChatCb The finished IM callback
     * @see #getFinishedChatCb()
     * @see #setFinishedChatCb(FinishedChatCallback)
     */
    public void setFinishedChatCb(FinishedChatCallback finishedChatCb) {
        this.mFinishedChatCb = finishedChatCb;
    }

    /**
     * Get file transfer filter callback.
     *
     * @return The file transfer filter callback
     * @see #setFilterFTCb(FilterFTCallback)
     */
    public FilterFTCallback getFilterFTCb() {
        // Null unless setFilterFTCb has been called.
        return mFilterFTCb;
    }

    /**
     * Set a file transfer filter callback.
     *
     * @param filterFTCb The file transfer filter callback
     * @see #getFilterFTCb()
     * @see #setFilterFTCb(FilterFTCallback)
     */
    public void setFilterFTCb(FilterFTCallback filterFTCb) {
        this.mFilterFTCb = filterFTCb;
    }

    /**
     * Get finished transfers callback.
     *
     * @return The finished transfers callback
     * @see #setFinishedFTCb(FinishedFTCallback)
     */
    public FinishedFTCallback getFinishedFTCb() {
        return mFinishedFTCb;
    }

    /**
     * Set a finished transfers callback.
     *
     * @param finishedFTCb The finished transfers callback
     * @see #getFinishedFTCb()
     * @see #setFinishedFTCb(FinishedFTCallback)
     */
    public void setFinishedFTCb(FinishedFTCallback finishedFTCb) {
        this.mFinishedFTCb = finishedFTCb;
    }

}
