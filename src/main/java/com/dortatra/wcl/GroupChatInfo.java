/*
 * Mutable record of one group chat. It keeps the chat's identity (id, account id, URI), its type
 * and state, its subject and picture with their timestamps, its participants, and its supported
 * media types and features. It also keeps history ordering, the spam and owner flags and an opaque
 * tag. No constructor is declared, so every field starts as null, 0 or false. Some fields have
 * setters. History order, spam, owner and the subject and picture timestamps have only getters and
 * can be set only through their protected fields. The sets are stored and returned as they are,
 * without copying.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.Date;
import java.util.Set;

public class GroupChatInfo
{
    protected int m_id;
    protected int m_accId;
    protected URI m_uri;
    protected GroupChatType m_type;
    protected Date m_historyTimestamp;
    /**
     * Read-only from outside: getHistoryOrder exists, but no setter does.
     */
    protected long m_historyOrder;
    protected boolean m_spam;
    protected String m_subject;
    protected Date m_subjectTimestamp;
    protected FileStorePath m_picture;
    protected Date m_pictureTimestamp;
    protected String m_otherData;
    protected GroupChatState m_state;
    protected Set<GroupChatParticipant> m_participants;
    protected Set<MediaType>            m_supportedMediaTypes;
    protected Set<String>               m_supportedFeatures;
    /**
     * Read-only flag: isOwner exists, but no setter does.
     */
    protected boolean m_owner;
    protected String  m_opaqueTag;

    public enum GroupChatState
    {
        GC_STATE_NONE,
        GC_STATE_INVITING,
        GC_STATE_INVITED,
        GC_STATE_CONNECTING,
        GC_STATE_CONNECTED,
        GC_STATE_DISCONNECTED,
        GC_STATE_CLOSED,
        ;

        /**
         * Maps 0 to 6 to the constants in declaration order. An unknown value such as 7 is
         * reported under the COMLib.GroupChatInfo tag and gives null.
         */
        private static GroupChatState fromInt(int i)
        {
            switch (i)
            {
                case 0: return GC_STATE_NONE;
                case 1: return GC_STATE_INVITING;
                case 2: return GC_STATE_INVITED;
                case 3: return GC_STATE_CONNECTING;
                case 4: return GC_STATE_CONNECTED;
                case 5: return GC_STATE_DISCONNECTED;
                case 6: return GC_STATE_CLOSED;
            }
            ReportManagerAPI.error("COMLib.GroupChatInfo", "unknown GroupChatState: " + i);
            return null;
        }
    }

    public enum GroupChatType
    {
        GC_TYPE_NONE,
        GC_TYPE_RCS,
        GC_TYPE_BROADCAST,
        GC_TYPE_GROUPMMS,
        ;

        /**
         * Maps 0 to 3 in declaration order. An unknown value such as 4 is reported and gives null.
         */
        private static GroupChatType fromInt(int i)
        {
            switch (i)
            {
                case 0: return GC_TYPE_NONE;
                case 1: return GC_TYPE_RCS;
                case 2: return GC_TYPE_BROADCAST;
                case 3: return GC_TYPE_GROUPMMS;
            }
            ReportManagerAPI.error("COMLib.GroupChatInfo", "unknown GroupChatType: " + i);
            return null;
        }
    }

    public URI getUri() { return m_uri; }

	public void setUri(URI uri) { this.m_uri = uri; }

    public int getId() { return m_id; }

	public void setId(int id) { this.m_id = id; }

    public int getAccId() { return m_accId; }

	public void setAccId(int accId) { this.m_accId = accId; }

	public GroupChatType getType() {
		return m_type;
	}

	public void setType(GroupChatType type) {
		this.m_type = type;
	}

	public String getSubject() { return this.m_subject; }

	public FileStorePath getPicture() { return this.m_picture; }

	public void setSubject(String subject) { this.m_subject = subject; }

	/**
	 * Decodes the bytes with the platform default charset. A null array throws
	 * NullPointerException.
	 */
	public void setSubject(byte[] subject) { this.m_subject = new String(subject); }

	public void setPicture(FileStorePath picture) { this.m_picture = picture; }

    public String getOtherData() { return m_otherData; }

	public Date getPictureTimestamp() { return this.m_pictureTimestamp; }

    public void setOtherData(String otherData) { this.m_otherData = otherData; }

	public GroupChatState getState() { return m_state; }

	public Date getSubjectTimestamp() { return this.m_subjectTimestamp; }

    public void setState(GroupChatState state) { this.m_state = state; }

    public Date getHistoryTimestamp() { return m_historyTimestamp; }

    public long getHistoryOrder() { return m_historyOrder; }

    public boolean isSpam() { return m_spam; }

    /**
     * Converts the history timestamp to epoch milliseconds. It throws NullPointerException if no
     * timestamp was ever set, because the field starts as null.
     */
    public long getHistoryTimestampMilliseconds() { return m_historyTimestamp.getTime(); }

    public String getOpaqueTag() { return m_opaqueTag; }

	public void setHistoryTimestamp(Date timestamp) { this.m_historyTimestamp = timestamp; }

 	/**
 	 * Returns the stored set itself, so changes the caller makes to it show up in this object.
 	 */
 	public Set<GroupChatParticipant> getParticipants() { return this.m_participants; }

 	public void setParticipants(Set<GroupChatParticipant> participants) { this.m_participants = participants; }

    public Set<MediaType> getSupportedMediaTypes() { return this.m_supportedMediaTypes; }

    public Set<String> getSupportedFeatures() { return this.m_supportedFeatures; }

    public void setSupportedMediaTypes(Set<MediaType> supportedMediaTypes) { this.m_supportedMediaTypes = supportedMediaTypes; }

    public void setSupportedFeatures(Set<String> supportedFeatures) { this.m_supportedFeatures = supportedFeatures; }

    public void setOpaqueTag(String opaqueTag) { this.m_opaqueTag = opaqueTag; }

    public boolean isOwner() { return m_owner; }
};
