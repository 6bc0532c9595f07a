package com.dortatra.wcl;

/**
 * A draft which can be set to a specific entry in send conversation.
 */
public class HistoryEntryDraft
{
    /**
     * Constructor.
     * @param content The content of the draft.
     * @param contentType The content type of the draft.
     */
    public HistoryEntryDraft(String content, MediaType contentType)
    {
        // Both values are stored as given, without checks. Null is accepted and returned by the
        // getters.
        m_content = content;
        m_contentType = contentType;
    }

    /**
     * The content of the draft.
     * @return The content.
     */
    public String getContent()
    {
        return m_content;
    }

    /**
     * The content type of the draft.
     * @return The content type.
     */
    public MediaType getContentType()
    {
        return m_contentType;
    }

    protected String m_content;
    protected MediaType m_contentType;
}
