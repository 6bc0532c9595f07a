/*
 * Holds the data of one call as a mutable bean: nested enums name the call state, media status,
 * technology and the reasons for the ringing and disconnected states, and plain getters and
 * setters move those values and the call's ids, peer, flags and dates in and out. Each enum's
 * private fromInt turns an integer code into the constant at that position, so the codes follow
 * declaration order. Identity rests on the numeric id alone: equals and hashCode read only m_id,
 * so two objects with the same id count as the same call whatever their other fields hold.
 */
package com.dortatra.wcl;

import java.util.Date;

public class Call {
	/**
	 * State has seven constants, which fromInt numbers 0 to 6. Inserting or reordering a constant
	 * shifts every code after it, so the switch must change with it.
	 */
	public enum State
	{
		STATE_NULL,
		STATE_CALLING,
		STATE_RINGING,
		STATE_CONNECTING,
		STATE_CONNECTED,
		STATE_DISCONNECTED,
		STATE_UNKNOWN;
		
		/**
		 * Maps a code to the constant at that index; for example 4 gives STATE_CONNECTED. Any
		 * value outside 0 to 6, such as -1 or 7, yields null rather than an exception, so callers
		 * must check the result.
		 */
		private static State fromInt(int value) {
			State state;
			switch (value) {
				case 0:
					state = STATE_NULL;
					break;
					
				case 1:
					state = STATE_CALLING;
					break;
					
				case 2:
					state = STATE_RINGING;
					break;
					
				case 3:
					state = STATE_CONNECTING;
					break;
					
				case 4:
					state = STATE_CONNECTED;
					break;
					
				case 5:
					state = STATE_DISCONNECTED;
					break;
					
				case 6:
					state = STATE_UNKNOWN;
					break;
					
				default:
					state = null;
					break;
			}
			
			return state;
		}		
	}
	
	public enum MediaStatus
	{
		MEDIASTATUS_NONE,
		MEDIASTATUS_ACTIVE,
		MEDIASTATUS_LOCAL_HOLD,
		MEDIASTATUS_REMOTE_HOLD,
		MEDIASTATUS_ERROR;
				
		/**
		 * Same pattern over codes 0 to 4; for example 3 gives MEDIASTATUS_REMOTE_HOLD, and
		 * anything else returns null.
		 */
		private static MediaStatus fromInt(int value) {
			MediaStatus state;
			switch (value) {
				case 0:
					state = MEDIASTATUS_NONE;
					break;
					
				case 1:
					state = MEDIASTATUS_ACTIVE;
					break;
					
				case 2:
					state = MEDIASTATUS_LOCAL_HOLD;
					break;
					
				case 3:
					state = MEDIASTATUS_REMOTE_HOLD;
					break;
					
				case 4:
					state = MEDIASTATUS_ERROR;
					break;

				default:
					state = null;
					break;
			}
			
			return state;
		}		
	}
	
	public enum Tech
	{
		TECH_VOIP,
		TECH_CS,
		TECH_UNKNOWN;
				
		/**
		 * Only codes 0 to 2 are accepted; 1 gives TECH_CS, while 3 or a negative value returns
		 * null.
		 */
		private static Tech fromInt(int value) {
			Tech state;
			switch (value) {
				case 0:
					state = TECH_VOIP;
					break;
					
				case 1:
					state = TECH_CS;
					break;
					
				case 2:
					state = TECH_UNKNOWN;
					break;

				default:
					state = null;
					break;
			}
			
			return state;
		}		
	}
	
	public enum DisconnectedStateReason
	{
		REASON_TERMINATED,
		REASON_DECLINED,
		REASON_TIMEOUT,
		REASON_CANCELED,
		REASON_CONNECTION_LOST,
		REASON_CONNECTION_ERROR,
		REASON_DETACHED,
		REASON_CLEANUP,
		REASON_REDIRECTION,
		REASON_CANCELED_PICKED_UP_SOMEWHERE_ELSE,
		REASON_NOT_FOUND,
		REASON_TEMPORARILY_UNAVAILABLE,
		REASON_INTERNAL_ERROR,
		REASON_SERVICE_UNAVAILABLE,
		REASON_INVALID,
		REASON_CANCELED_DECLINED_SOMEWHERE_ELSE;
				
		/**
		 * Takes sixteen codes, 0 to 15, each equal to the constant's ordinal; 9 gives
		 * REASON_CANCELED_PICKED_UP_SOMEWHERE_ELSE and 16 returns null.
		 * getStateDisconnectedReasonOrdinal reports ordinal(), so this switch and the declaration
		 * order must stay aligned for a code to map back to the same constant.
		 */
		private static DisconnectedStateReason fromInt(int value) {
			DisconnectedStateReason state;
			switch (value) {
				case 0:
					state = REASON_TERMINATED;
					break;
					
				case 1:
					state = REASON_DECLINED;
					break;
					
				case 2:
					state = REASON_TIMEOUT;
					break;
					
				case 3:
					state = REASON_CANCELED;
					break;
					
				case 4:
					state = REASON_CONNECTION_LOST;
					break;

				case 5:
					state = REASON_CONNECTION_ERROR;
					break;
					
				case 6:
					state = REASON_DETACHED;
					break;
					
				case 7:
					state = REASON_CLEANUP;
					break;

				case 8:
					state = REASON_REDIRECTION;
					break;
					
				case 9:
					state = REASON_CANCELED_PICKED_UP_SOMEWHERE_ELSE;
					break;
					
				case 10:
					state = REASON_NOT_FOUND;
					break;
					
				case 11:
					state = REASON_TEMPORARILY_UNAVAILABLE;
					break;

				case 12:
					state = REASON_INTERNAL_ERROR;
					break;
					
				case 13:
					state = REASON_SERVICE_UNAVAILABLE;
					break;
					
				case 14:
					state = REASON_INVALID;
					break;

				case 15:
					state = REASON_CANCELED_DECLINED_SOMEWHERE_ELSE;
					break;

				default:
					state = null;
					break;
			}
			
			return state;
		}		
	}

	public enum RingingStateReason
	{
		REASON_RINGING,
		REASON_MEDIA,
		REASON_MEDIA_DISABLED,
		REASON_WAITING_RINGING,
		REASON_WAITING_MEDIA,
		REASON_WAITING_MEDIA_DISABLED,
		REASON_USER_DISABLED,
		REASON_INVALID;
		
		/**
		 * Takes codes 0 to 7, with 7 being REASON_INVALID; 8 or more, or any negative value,
		 * returns null.
		 */
		private static RingingStateReason fromInt(int value) {
			RingingStateReason state;
			switch (value) {
				case 0:
					state = REASON_RINGING;
					break;
					
				case 1:
					state = REASON_MEDIA;
					break;
					
				case 2:
					state = REASON_MEDIA_DISABLED;
					break;
					
				case 3:
					state = REASON_WAITING_RINGING;
					break;
					
				case 4:
					state = REASON_WAITING_MEDIA;
					break;

				case 5:
					state = REASON_WAITING_MEDIA_DISABLED;
					break;
					
				case 6:
					state = REASON_USER_DISABLED;
					break;
					
				case 7:
					state = REASON_INVALID;
					break;
					
				default:
					state = null;
					break;
			}
			
			return state;
		}		
	}

	/**
	 * Constant -1. Because equals and hashCode use m_id alone, any two calls that both carry this
	 * id compare equal and share one hash bucket.
	 */
	public static final int INVALID_ID = -1;
	
	protected int m_accId;
	/**
	 * m_id is the only field that equals and hashCode read.
	 */
	protected int m_id;
	protected State m_state;
	protected int m_lastReasonCode;
	protected String m_reasonDescription;
	protected DisconnectedStateReason m_stateDisconnectedReason;
	protected RingingStateReason m_stateRingingReason;
	protected boolean m_hasAudio;
	protected boolean m_hasVideo;
	protected MediaStatus m_audioStatus;
	protected MediaStatus m_videoStatus;	
	protected boolean m_incoming;
	protected URI m_peer;
	protected String m_networkId;
	protected Date m_timestamp;
	protected Date m_historyTimestamp;
	protected long m_historyOrder;
	protected boolean m_spam;
	protected int m_duration;
	protected String m_subject;
	protected boolean m_displayed;
	protected boolean m_missed;
	protected Tech m_tech;
	protected String m_opaqueTag;
	
	public int getId() {
		return m_id;
	};
	
	/**
	 * hashCode returns this value, so changing the id of a Call already held in a HashSet, or used
	 * as a HashMap key, leaves it filed under the old hash and no longer found by lookups.
	 */
	public void setId(int id) {
		m_id = id;
	};

	public int getAccId() {
		return m_accId;
	};
	
	public void setAccId(int accId) {
		m_accId = accId;
	};

	public String getReasonDescription() {
		return m_reasonDescription;
	};
	
	public void setReasonDescription(String reasonDescription) {
		m_reasonDescription = reasonDescription;
	};


	public String getOpaqueTag() {
		return m_opaqueTag;
	};
	
	public void setOpaqueTag(String opaqueTag) {
		m_opaqueTag = opaqueTag;
	};


	
	public String getNetworkId() {
		return m_networkId;
	}

	public void setNetworkId(String networkId) {
		m_networkId = networkId;
	}


	public URI getPeer() {
		return m_peer;
	}
	
	public void setPeer(URI peer) {
		m_peer = peer;
	}
	
	public Tech getTech() {
		return m_tech;
	}
	
	public void setTech(Tech tech) {
		m_tech = tech;
	}
	
	public State getState() {
		return m_state;
	}
	
	public void setState(State state) {
		m_state = state;
	}
	
	public int getLastReasonCode() {
		return m_lastReasonCode;
	};
	
	public void setLastReasonCode(int code) {
		m_lastReasonCode = code;
	};
	
	public String getSubject() {
		return m_subject;
	}

	public void setSubject(String subject) {
		m_subject = subject;
	}

	
	public DisconnectedStateReason getStateDisconnectedReason() {
		return m_stateDisconnectedReason;
	}

	/**
	 * Returns the reason's position, which is the same code fromInt accepts; for example
	 * REASON_TIMEOUT gives 2. The reason must be set first, because ordinal() on a null field
	 * throws NullPointerException.
	 */
	public int getStateDisconnectedReasonOrdinal() {
		return m_stateDisconnectedReason.ordinal();
	}

	public void setStateDisconnectedReason(DisconnectedStateReason stateReason) {
		m_stateDisconnectedReason = stateReason;
	}

	public RingingStateReason getStateRingingReason() {
		return m_stateRingingReason;
	}

	/**
	 * Works the same way for the ringing reason; for example REASON_WAITING_MEDIA gives 4. It also
	 * needs a non-null field.
	 */
	public int getStateRingingReasonOrdinal() {
		return m_stateRingingReason.ordinal();
	}

	public void setStateRingingReason(RingingStateReason stateReason) {
		m_stateRingingReason = stateReason;
	}

	
	public boolean getHasAudio() {
		return m_hasAudio;
	}
	
	public void setHasAudio(boolean hasAudio) {
		m_hasAudio = hasAudio;
	}
	
	public boolean getHasVideo() {
		return m_hasVideo;
	}
	
	public void setHasVideo(boolean hasVideo) {
		m_hasVideo = hasVideo;
	}
	
	public boolean getIncoming() {
		return m_incoming;
	}
	
	public void setIncoming(boolean incoming) {
		m_incoming = incoming;
	}

	public boolean getDisplayed() {
		return m_displayed;
	}
	
	public void setDisplayed(boolean displayed) {
		m_displayed = displayed;
	}

	public boolean getMissed() {
		return m_missed;
	}
	
	public void setMissed(boolean missed) {
		m_missed = missed;
	}

	public MediaStatus getAudioStatus() {
		return  m_audioStatus;
	}
	
	public void setAudioStatus(MediaStatus  audioStatus) {
		m_audioStatus = audioStatus;
	}
	
	public MediaStatus getVideoStatus() {
		return  m_videoStatus;
	}
	
	public void setVideoStatus(MediaStatus  videoStatus) {
		m_videoStatus = videoStatus;
	}

	public Date getTimestamp() {
		return m_timestamp;
	}
	
	/**
	 * Gives milliseconds since the epoch through Date.getTime(), and throws NullPointerException
	 * if no timestamp has been set.
	 */
	public long getTimestampMilliseconds() {
		return m_timestamp.getTime();
	}
	
	public void setTimestamp(Date timestamp) {
		m_timestamp = timestamp;
	}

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
	 * Reads m_historyTimestamp on its own, independent of m_timestamp, and also needs that field
	 * to be non-null.
	 */
	public long getHistoryTimestampMilliseconds() {
		return m_historyTimestamp.getTime();
	}
	
	public void setHistoryTimestamp(Date historyTimestamp) {
		m_historyTimestamp = historyTimestamp;
	}

	
	public int getDuration() {
		return m_duration;
	}
	
	public void setDuration(int duration) {
		m_duration = duration;
	}
	
	/**
	 * The instanceof test means a subclass instance can equal a plain Call when the ids match;
	 * every other field is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    if (obj instanceof Call) {
		    Call other = (Call) obj;
		    if (m_id != other.m_id)
		        return false;

		    return true;
	    }

	    return false;
	}

	@Override
	public int hashCode() {
	    // Returns the id itself, which keeps hashCode consistent with both equals methods, since
	    // all of them depend only on m_id.
	    return m_id;
	}

	/**
	 * This overload is chosen at compile time when the argument's static type is Call. It gives
	 * the same answer as equals(Object), so the result is the same whichever one a caller or
	 * collection reaches.
	 */
	public boolean equals(Call other) {
	    if (this == other)
	        return true;
	    if (other == null)
	        return false;
	    if (m_id != other.m_id)
	        return false;
	    return true;
	}
}
