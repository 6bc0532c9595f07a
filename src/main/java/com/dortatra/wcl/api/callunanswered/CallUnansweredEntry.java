package com.dortatra.wcl.api.callunanswered;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.TemplatedEntry;
import com.dortatra.wcl.URI;

import java.util.Date;

/**
 * The unanswered call entry.
 */
public class CallUnansweredEntry extends TemplatedEntry<CallUnansweredData> {

    /**
     * Stored as given and returned unchanged by getFileTransferInfo.
     */
    private FileTransferInfo mFTInfo;

    /**
     * The constructor.
     *
     * @param data the unanswered call data
     * @param fti the file transfer info
     */
    public CallUnansweredEntry(CallUnansweredData data, FileTransferInfo fti) {
        // 16384 is the entry type of unanswered call data
        super(16384, data.getId(), data, false);
        // The entry id handed to the superclass is read from data once, at construction. A null
        // data fails before this line.
        mFTInfo = fti;
    }

    /**
     * Gets the file transfer info.
     *
     * @return the file transfer info
     */
    public FileTransferInfo getFileTransferInfo() {
        return mFTInfo;
    }

    @Override
    public URI getPeer() {
        // These getters read the current values of data, so changes made to data after
        // construction show through the entry.
        return m_data.getPeer();
    }

    @Override
    public long getHistoryOrder() {
        return  m_data.getHistoryOrder();
    }

    @Override
    public Date getHistoryTimestamp() {
        return m_data.getHistoryTimestamp();
    }

    @Override
    public boolean isIncoming() {
        return m_data.isIncoming();
    }

    @Override
    public boolean isDisplayed() {
        return m_data.isDisplayed();
    }

    @Override
    public boolean isTimedOut() {
        // Unanswered call entries never time out.
        return false;
    }

    @Override
    public String getTextPreview() {
        // The preview is always an empty string, never null.
        return "";
    }

    @Override
    public Date getTimestamp() {
        return m_data.getTimestamp();
    }
}
