package com.dortatra.wcl;

import java.util.Date;
import java.util.Set;

/**
 * Plain data holder with no validation. Every setter stores its argument as given, null included,
 * and every getter returns the stored reference. Object fields start as null and ints as 0 until
 * set.
 */
public class ConferenceCallInfo {
	
	protected int m_id;
	protected int m_accId;
	protected boolean m_incoming;
	protected int m_duration;
	protected String m_subject;
	protected String m_opaqueTag;
	protected String m_otherData;
	protected Date m_timestamp;
	protected ConferenceCallTech m_tech;
	protected ConferenceCallState m_state;
	protected Date m_historyTimestamp;
	protected long m_historyOrder;
	protected boolean m_spam;
	protected URI m_uri;
	protected ConferenceCallMediaState m_audioState;
	protected ConferenceCallMediaState m_videoState;
	
	protected Set<ConferenceCallParticipant> m_participants;

	/**
	 * Retrieve conferenceUri
	 */
	public URI getUri() {
		return m_uri;
	}

	/**
	 * Set conferenceUri
	 */
	public void setUri(URI uri) {
		m_uri = uri;
	}
	
	/**
	 * Retrieve conferenceId
	 */
	public int getId() {
		return m_id;
	}

	/**
	 * Set conferenceId
	 */
	public void setId(int conferenceId) {
		this.m_id = conferenceId;
	}

	/**
	 * Retrieve conferenceAccId
	 */
	public int getAccId() {
		return m_accId;
	}

	/**
	 * Set conferenceAccId
	 */
	public void setAccId(int accId) {
		this.m_accId = accId;
	}

	/**
	 * Retrieve conferenceIsIncoming
	 */
	public boolean getIncoming() {
		return m_incoming;
	}

	/**
	 * Set conferenceIsIncoming
	 */
	public void setIncoming(boolean incoming) {
		this.m_incoming = incoming;
	}

	/**
	 * Retrieve conferenceDuration
	 */
	public int getDuration() {
		return m_duration;
	}

	/**
	 * Set conferenceDuration
	 */
	public void setDuration(int duration) {
		this.m_duration = duration;
	}

	/**
	 * Retrieve conferenceSubject
	 */
	public String getSubject() {
		return m_subject;
	}

	/**
	 * Set conferenceSubject
	 */
	public void setSubject(String conferenceSubject) {
		this.m_subject = conferenceSubject;
	}

	/**
	 * Set Subject
	 */
	public void setSubject(byte[] conferenceSubject) {
		// Decodes with the platform default charset, so a non-ASCII subject can decode differently
		// where the default differs. A null array throws NullPointerException.
		this.m_subject = new String(conferenceSubject);
	}

	/**
	 * Retrieve conferenceOpaqueTag
	 */
	public String getOpaqueTag() {
		return m_opaqueTag;
	}

	/**
	 * Set conferenceOpaqueTag
	 */
	public void setOpaqueTag(String opaqueTag) {
		this.m_opaqueTag = opaqueTag;
	}

	/**
	 * Retrieve conferenceOtherData
	 */
	public String getOtherData() {
		return m_otherData;
	}

	/**
	 * Set conferenceOtherData
	 */
	public void setOtherData(String conferenceOtherData) {
		this.m_otherData = conferenceOtherData;
	}

	/**
	 * Retrieve conferenceTimestamp
	 */
	public Date getTimestamp() {
		return m_timestamp;
	}

	/**
	 * Set conferenceTimestamp
	 */
	public void setTimestamp(Date timestamp) {
		this.m_timestamp = timestamp;
	}

	/**
	 * Retrieve conferenceHistoryTimestamp
	 */
	public long getHistoryOrder() {
		return m_historyOrder;
	}

	public boolean isSpam() {
		return m_spam;
	}

	public Date getHistoryTimestamp() {
		return m_historyTimestamp;
	}

	/**
	 * Retrieve conferenceHistoryTimestamp in milliseconds
	 */
	public long getHistoryTimestampMilliseconds() {
		// Throws NullPointerException when no history timestamp has been set, because
		// m_historyTimestamp starts as null. Use getHistoryTimestamp() and check for null when the
		// field may be unset.
		return m_historyTimestamp.getTime();
	}

	/**
	 * Set conferenceHistoryTimestamp
	 */
	public void setHistoryTimestamp(Date conferenceHistoryTimestamp) {
		this.m_historyTimestamp = conferenceHistoryTimestamp;
	}

	/**
	 * Retrieve conferenceTech
	 */
	public ConferenceCallTech getTech() {
		return m_tech;
	}

	/**
	 * Set conferenceTech
	 */
	public void setTech(ConferenceCallTech conferenceTech) {
		this.m_tech = conferenceTech;
	}
	
	/**
	 * Retrieve conferenceState
	 */
	public ConferenceCallState getState() {
		return m_state;
	}

	/**
	 * Set conferenceState
	 */
	public void setState(ConferenceCallState conferenceState) {
		this.m_state = conferenceState;
	}

	/**
	 * Retrieve audioState
	 */
	public ConferenceCallMediaState getAudioState() {
		return m_audioState;
	}

	/**
	 * Set audioState
	 */
	public void setAudioState(ConferenceCallMediaState audioState) {
		this.m_audioState = audioState;
	}

	/**
	 * Retrieve videoState
	 */
	public ConferenceCallMediaState getVideoState() {
		return m_videoState;
	}

	/**
	 * Set videoState
	 */
	public void setVideoState(ConferenceCallMediaState videoState) {
		this.m_videoState = videoState;
	}

	/**
	 * Retrieve conferenceParticipants
	 */
	public Set<ConferenceCallParticipant> getParticipants() {
		// Returns the stored set itself, not a copy, so changes made through it change this
		// object. It is null until setParticipants() is called.
		return m_participants;
	}

	/**
	 * Set participants
	 */
	public void setParticipants(Set<ConferenceCallParticipant> participants) {
		// Keeps the caller's set by reference, so later changes to that set show through
		// getParticipants().
		this.m_participants = participants;
	}

	/**
	 * Technology used to convey this call.
	 */
	public enum ConferenceCallTech {
		
		/**
		 * Technology used to convey this call is NONE
		 */
		CC_TECH_NONE,
		
		/**
		 * Technology used to convey this call is conference.
		 */
		CC_TECH_CONFERENCE;

        /**
         * Codes 0..1 map in declaration order. Unknown codes are logged through
         * ReportManagerAPI.error and still return null, which callers must handle.
         */
        private static ConferenceCallTech fromInt(int val){
            ConferenceCallTech type = null;

            switch(val){
                case 0:
                    type = CC_TECH_NONE;
                    break;
                case 1:
                    type = CC_TECH_CONFERENCE;
                    break;
                default:
                    ReportManagerAPI.error("COMLib.ConferenceCallInfo", "unknown ConferenceCallTech: "+val);
            }

            return type;
        }
	};
	
	/**
	 * State of the call.
	 * Note that the implications of the states are very much dependent on the
     * technology in use, and may differ greatly from one another
	 */
	public enum ConferenceCallState {
		
		/** The state of the call is NONE. */
		CC_STATE_NONE,
		
		/** The state of the call is INVITING. */
		CC_STATE_INVITING,
		
		/** The state of the call is INVITED. */
		CC_STATE_INVITED,
		
		/** The state of the call is CONNECTING. */
		CC_STATE_CONNECTING,
		
		/** The state of the call is CONNECTED. */
		CC_STATE_CONNECTED,
		
		/** The state of the call is DISCONNECTED. */
		CC_STATE_DISCONNECTED,
		
		/** The state of the call is CLOSED. */
		CC_STATE_CLOSED;

        /**
         * Codes 0..6 map in declaration order. Unknown codes are logged under the
         * COMLib.ConferenceCallInfo tag and return null.
         */
        private static ConferenceCallState fromInt(int val){
            ConferenceCallState type = null;

            switch(val){
                case 0:
                    type = CC_STATE_NONE;
                    break;
                case 1:
                    type = CC_STATE_INVITING;
                    break;
                case 2:
                    type = CC_STATE_INVITED;
                    break;
                case 3:
                    type = CC_STATE_CONNECTING;
                    break;
                case 4:
                    type = CC_STATE_CONNECTED;
                    break;
                case 5:
                    type = CC_STATE_DISCONNECTED;
                    break;
                case 6:
                    type = CC_STATE_CLOSED;
                    break;
                default:
                    ReportManagerAPI.error("COMLib.ConferenceCallInfo", "unknown ConferenceCallState: "+val);
            }

            return type;
        }
	};
	
	/**
	 * States indicating the type of media flowing in the call
	 * These states tell if the call is in the process of being set up,
	 * or if it is in fact active, but they don't convey the direction of flow, so 
	 * it is not safe to assume from these alone whether the call originator is holding
	 * the call, the peer is holding the call, or both.
	 */
	public enum ConferenceCallMediaState {
		
		/** ConferenceCallMediaState is inactive (i.e. no media)  */
		CC_MEDIA_STATE_INACTIVE,
		
		/** ConferenceCallMediaState is active */
		CC_MEDIA_STATE_ACTIVE,
		
		/** ConferenceCallMediaState is on local hold (i.e. originator is holding) */
		CC_MEDIA_STATE_LOCAL_HOLD,
		
		/** ConferenceCallMediaState is on remote hold (i.e. peer is holding) */
		CC_MEDIA_STATE_REMOTE_HOLD;

        /**
         * Codes 0..3 map in declaration order. Unknown codes are logged, then null is returned.
         */
        private static ConferenceCallMediaState fromInt(int val){
            ConferenceCallMediaState type = null;

            switch(val){
                case 0:
                    type = CC_MEDIA_STATE_INACTIVE;
                    break;
                case 1:
                    type = CC_MEDIA_STATE_ACTIVE;
                    break;
                case 2:
                    type = CC_MEDIA_STATE_LOCAL_HOLD;
                    break;
                case 3:
                    type = CC_MEDIA_STATE_REMOTE_HOLD;
                    break;
                default:
                    ReportManagerAPI.error("COMLib.ConferenceCallInfo", "unknown ConferenceCallMediaState: "+val);
            }

            return type;
        }
	};
		
}
