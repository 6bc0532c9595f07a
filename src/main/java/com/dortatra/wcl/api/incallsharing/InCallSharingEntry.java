/*
 * Adapts an in-call sharing data record to the templated entry type, forwarding peer, ordering,
 * timestamp and flag queries to the wrapped data and keeping a file transfer description beside
 * it.
 */
package com.dortatra.wcl.api.incallsharing;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.TemplatedEntry;
import com.dortatra.wcl.URI;

import java.util.Date;

public class InCallSharingEntry extends TemplatedEntry<InCallSharingData> {

    private FileTransferInfo mFTInfo;

    /**
     * data must be non-null, since its id is read while the superclass arguments are built; 1 <<
     * 15 evaluates to 32768.
     */
    public InCallSharingEntry(InCallSharingData data, FileTransferInfo fileTransferInfo) {
        super(1 << 15, data.getId(), data, false);
        mFTInfo = fileTransferInfo;
    }

    public FileTransferInfo getFileTransferInfo() {
        return mFTInfo;
    }

    @Override
    public URI getPeer() {
        return m_data.getPeer();
    }

    @Override
    public long getHistoryOrder() {
        return m_data.getHistoryOrder();
    }

    @Override
    public Date getHistoryTimestamp() {
        return m_data.getHistoryTimestamp();
    }

    /**
     * The preview is always empty and the entry is never timed out, whatever the wrapped data
     * holds.
     */
    @Override
    public String getTextPreview() {
        return "";
    }

    @Override
    public Date getTimestamp() {
        return m_data.getTimestamp();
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
        return false;
    }
}
