package com.dortatra.wcl.api.callcomposer;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.TemplatedEntry;
import com.dortatra.wcl.URI;

import java.util.Date;

/**
 * Templated CallComposerEntry entry for use in the ConversationHistory and ConversationEntries.
 */
public class CallComposerEntry extends TemplatedEntry<CallComposerData> {
    /** Associated file transfer info */
    private FileTransferInfo mFTInfo;

    public CallComposerEntry(CallComposerData data, FileTransferInfo ftInfo) {
        // Data must be non-null because it is dereferenced here. The entry id is the Call Composer
        // data id, and the spam flag is always false.
        super(8192, data.getId(), data, false);
        mFTInfo = ftInfo;
    }

    public FileTransferInfo getFileTransferInfo() {
        // Returns exactly the reference given to the constructor. This is null if null was passed.
        return mFTInfo;
    }

    @Override
    public URI getPeer() {
        return m_data.getPeer();
    }

    /**
     * Gets the history order for this message.  The value corresponds to an arbitrary order;
     * the greater the value, the later the message.
     */
    @Override
    public long getHistoryOrder() {
        return m_data.getHistoryOrder();
    }

    /**
     * Gets the history timestamp for this message.  The value corresponds to the time
     * at which the message was received, if incoming; or the time at which the
     * message was sent, if outgoing.  When an outgoing message is in a not
     * sendable state (e.g., transferring, failed), this may be the same value
     * as returned by {@link #getTimestamp()}
     */
    @Override
    public Date getHistoryTimestamp() {
        return m_data.getHistoryTimestamp();
    }

    @Override
    public String getTextPreview() {
        // Call Composer entries always have an empty text preview.
        return "";
    }

    @Override
    public Date getTimestamp() {
        return m_data.getTimestamp();
    }

    @Override
    public boolean isIncoming() { return m_data.isIncoming(); }

    @Override
    public boolean isDisplayed() { return m_data.isDisplayed(); }

    @Override
    public boolean isTimedOut() {
        // Call Composer entries are never reported as timed out.
        return false;
    }
}
