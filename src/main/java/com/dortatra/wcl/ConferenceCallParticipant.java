package com.dortatra.wcl;

/**
 * Plain holder whose fields start as null, with setters that do no checks. It does not override
 * equals or hashCode, so two participants with the same URI are distinct entries in the Set held
 * by ConferenceCallInfo.
 */
public class ConferenceCallParticipant {

	protected URI m_uri;
	protected ConferenceCallParticipantState m_state;
	protected ConferenceCallParticipantMediaState m_audioState;
	protected ConferenceCallParticipantMediaState m_videoState;

	/**
	 * Retrieve participantUri
	 */
	public URI getUri() {
		return m_uri;
	}

	/**
	 * Set participantUri
	 */
	public void setUri(URI participantUri) {
		this.m_uri = participantUri;
	}

	/**
	 * Retrieve participantState
	 */
	public ConferenceCallParticipantState getState() {
		return m_state;
	}

	/**
	 * Set participantState
	 */
	public void setState(ConferenceCallParticipantState participantState) {
		this.m_state = participantState;
	}

	/**
	 * Retrieve participantAudioState
	 */
	public ConferenceCallParticipantMediaState getAudioState() {
		return m_audioState;
	}

	/**
	 * Set participantAudioState
	 */
	public void setAudioState(ConferenceCallParticipantMediaState participantAudioState) {
		this.m_audioState = participantAudioState;
	}

	/**
	 * Retrieve participantVideoState
	 */
	public ConferenceCallParticipantMediaState getVideoState() {
		return m_videoState;
	}

	/**
	 * Set participantVideoState
	 */
	public void setVideoState(ConferenceCallParticipantMediaState participantVideoState) {
		this.m_videoState = participantVideoState;
	}

	/**
	 * State associated with the participant.
	 */
	public enum ConferenceCallParticipantState {

		/** The participant has been invited into the conference, but have not yet accepted. */
		CCP_STATE_INVITED,
		
		/** The participant is a confirmed conference member. */
		CCP_STATE_CONNECTED,
		
		/** The participant is DISCONNECTED. */
		CCP_STATE_DISCONNECTED,
		
		/** The participant has left the conference, but is not DISCONNECTED. */
		CCP_STATE_LEFT,
		
		/** The participant ADDED. */
		CCP_STATE_ADDED;

        /**
         * Codes 0..4 map in declaration order. Any other value returns null with no log entry,
         * unlike the media state mapping below.
         */
        private static ConferenceCallParticipantState fromInt(int val){
            ConferenceCallParticipantState type = null;

            switch(val){
                case 0:
                    type = CCP_STATE_INVITED;
                    break;
                case 1:
                    type = CCP_STATE_CONNECTED;
                    break;
                case 2:
                    type = CCP_STATE_DISCONNECTED;
                    break;
                case 3:
                    type = CCP_STATE_LEFT;
                    break;
                case 4:
                    type = CCP_STATE_ADDED;
                    break;
                default:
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
	public enum ConferenceCallParticipantMediaState {
		
		/** Media state is NONE.  */
		CCP_MEDIA_STATE_NONE,
		
		/** Media state is active */
		CCP_MEDIA_STATE_ACTIVE,
		
		/** Media state is local hold (i.e. originator is holding) */
		CCP_MEDIA_STATE_LOCAL_HOLD,
		
		/** Media state is remote hold (i.e. peer is holding) */
		CCP_MEDIA_STATE_REMOTE_HOLD,
		
		/** Media state is ERROR */
		CCP_MEDIA_STATE_ERROR;

        /**
         * Codes 0..4 map in declaration order. Unknown codes are logged under the
         * COMLib.ConferenceCallParticipant tag, then null is returned.
         */
        private static ConferenceCallParticipantMediaState fromInt(int val){
            ConferenceCallParticipantMediaState type = null;

            switch(val){
                case 0:
                    type = CCP_MEDIA_STATE_NONE;
                    break;
                case 1:
                    type = CCP_MEDIA_STATE_ACTIVE;
                    break;
                case 2:
                    type = CCP_MEDIA_STATE_LOCAL_HOLD;
                    break;
                case 3:
                    type = CCP_MEDIA_STATE_REMOTE_HOLD;
                    break;
                case 4:
                    type = CCP_MEDIA_STATE_ERROR;
                    break;
                default:
                    ReportManagerAPI.error("COMLib.ConferenceCallParticipant", "unknown ConferenceCallParticipantMediaState: "+val);
            }

            return type;
        }
	};
		
}
