package com.dortatra.wcl;

import java.util.Date;

/**
 * Templated VideoShare entry for use in the Conversations list.
 */
public class VideoShareEntry extends TemplatedEntry<VideoShare> {
    /**
     * Data must be non-null because it is dereferenced here. The entry id is the video share id,
     * and the spam flag comes from the video share itself.
     */
    public VideoShareEntry(VideoShare data) {
        super(512, data.getId(), data, data.isSpam());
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
        // A video share has no text, so the preview is always empty.
        return "";
    }

    @Override
    public Date getTimestamp() {
        return m_data.getTimestamp();
    }

    @Override
    public boolean isIncoming() { return m_data.getIncoming(); }

    @Override
    public boolean isDisplayed() { return m_data.getDisplayed(); }

    @Override
    public boolean isTimedOut() {
        // Video share entries are never reported as timed out.
        return false;
    }
}
