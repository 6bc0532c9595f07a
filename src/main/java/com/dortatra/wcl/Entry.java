/*
 * Abstract base for history entries, whose identity for equals and hashCode is the pair of type
 * and id. The type constants are single-bit flags, and ENTRY_ALL masks all of them. Each entry
 * also holds a history id, unread count, spam flag, optional draft and lists of related ids
 * grouped by relation type. Subclasses supply the data, ordering, timestamps, peer, preview text
 * and state flags.
 */
package com.dortatra.wcl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class Entry {
    /**
     * Unlike the constants below, this is not a single bit; -1 has every bit set.
     */
    public static final int ENTRY_INVALID = -1;

    // history entry types
    public static final int ENTRY_CHAT = 0x0000001;
    /**
     * From ENTRY_CHAT on, each constant is a distinct single bit, declared out of numeric order,
     * so types can be combined with | and tested with &.
     */
    public static final int ENTRY_FILE_TRANSFER = 0x0000002;
    public static final int ENTRY_CALL = 0x0000004;
    public static final int ENTRY_GROUP_CHAT = 0x0000008;
    public static final int ENTRY_LOCATION = 0x0000010;
    public static final int ENTRY_FILE_TRANSFER_BUNDLE = 0x0000020;
    public static final int ENTRY_PARTICIPANTS = 0x0000040;
    public static final int ENTRY_GROUP_FT = 0x0000080;
    public static final int ENTRY_IMAGE_SHARE = 0x0000100;
    public static final int ENTRY_VIDEO_SHARE = 0x0000200;
    public static final int ENTRY_BLACKLIST =0x0000400;
    public static final int ENTRY_GROUP_LOCATION = 0x0000800;
    public static final int ENTRY_GROUP_CHAT_INFO = 0x0001000;
    public static final int ENTRY_CALL_COMPOSER =0x0002000;
    public static final int ENTRY_IN_CALL_SHARING =0x0008000;
    public static final int ENTRY_CALL_UNANSWERED =0x0004000;
    public static final int ENTRY_CALL_ANCHOR_END =0x0010000;
    public static final int ENTRY_DRAFT =0x0020000;
    public static final int ENTRY_CALL_ANCHOR_BEGIN =0x0400000;
    /**
     * Sets bits 0 to 22, covering every flag here, since the highest is ENTRY_CALL_ANCHOR_BEGIN at
     * 0x400000. Example: ENTRY_ALL & ENTRY_CONFERENCE_CALL_END gives 0x200000, which is nonzero.
     */
    public static final int ENTRY_ALL =0x07FFFFF;
    public static final int ENTRY_CONFERENCE_CALL_INFO =0x0080000;
    public static final int ENTRY_GROUP_DRAFT =0x0040000;
    public static final int ENTRY_CONFERENCE_CALL =0x0100000;
    public static final int ENTRY_CONFERENCE_CALL_END =0x0200000;
  


    /**
     * Part of identity along with m_id; it is fixed at construction and has no setter.
     */
    private int m_type;
    /**
     * Stays 0 until setHistoryId is called, and equals ignores it.
     */
    private int m_historyId;
    private int m_id;
    private int m_unreadCount;
    private boolean m_spam;
    /**
     * Draft text and media type are null unless given to the second constructor or to setDraft.
     */
    private String m_draftMsg;
    private MediaType m_draftMediaType;
    /**
     * Created empty by both constructors, so it is never null; a relation type missing from the
     * map has no list.
     */
    private HashMap< HistoryDefinitions.RelationType, List< Integer > > m_relations;

    /**
     * This constructor leaves both draft fields null.
     */
    public Entry(int type, int id, boolean spam) {
        m_type = type;
        m_id = id;
        m_spam = spam;
        m_relations = new HashMap< HistoryDefinitions.RelationType, List< Integer > >();
    }

    public Entry(int type, int id, boolean spam, String draftMsg, MediaType draftMediaType)
    {
    	m_type = type;
        m_id = id;
        m_spam = spam;
        m_draftMsg = draftMsg;
        m_draftMediaType = draftMediaType;
        m_relations = new HashMap< HistoryDefinitions.RelationType, List< Integer > >();
    }
    
    public abstract Object getData();

    public abstract long getHistoryOrder();

    public abstract Date getHistoryTimestamp();

    public abstract URI getPeer();

    public abstract String getTextPreview();

    public abstract Date getTimestamp();

    public abstract boolean isDisplayed();

    public abstract boolean isIncoming();
    
    public abstract boolean isTimedOut();
    
    public MediaType getDraftMediaType()
    {
    	return m_draftMediaType;
    }

	public String getDraftMessage()
    {
    	return m_draftMsg;
    }

    /**
     * Replaces both draft fields together.
     */
    public void setDraft(String msg, MediaType mediaType)
    {
        m_draftMsg = msg;
        m_draftMediaType = mediaType;
    }

    public int getHistoryId() {
        return m_historyId;
    }

    public void setHistoryId(int historyId) {
        m_historyId = historyId;
    }

    public int getType() {
        return m_type;
    }

    public int getId() {
        return m_id;
    }

    public int getUnreadCount() {
        return m_unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        m_unreadCount = unreadCount;
    }

    /**
     * Equality uses only type and id, so entries of different subclasses, or with different spam,
     * draft or history id, are equal when those two match.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        if(o == null) {
            return false;
        }

        if(o instanceof Entry) {
            Entry other = (Entry)o;
            return getType() == other.getType() && getId() == other.getId();
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries hash alike. Example: id 5 and type
        // 0x80000 (524288) give (36 * 31) + 524288 = 525404.
        return ((31 + m_id) * 31) + m_type;
    }

    public boolean isSpam() {
        return m_spam;
    }

    /**
     * Returns the live map, so the caller's changes modify this entry's relations.
     */
    public HashMap< HistoryDefinitions.RelationType, List< Integer > > getRelations() {
        return m_relations;
    }

    /**
     * Returns null when no list is stored for that relation type.
     */
    public List< Integer > getRelations(HistoryDefinitions.RelationType relationType) {
        return m_relations.get(relationType);
    }

    public int getRelationCount(HistoryDefinitions.RelationType relationType) {
        // Yields 0 instead of failing when the relation type is absent; otherwise the size of the
        // stored list, such as 3 for a list of three ids.
        return m_relations.containsKey(relationType) ? m_relations.get(relationType).size() : 0;
    }
}
