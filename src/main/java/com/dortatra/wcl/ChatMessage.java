package com.dortatra.wcl;

import androidx.annotation.IntDef;

import com.dortatra.wcl.jni.Native;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * Represents an individual chat message.<br/>
 */

public class ChatMessage extends Native {
	
	protected ChatMessage() {
		super();
	}

	protected ChatMessage(long nativePeerPtr) {
		super(nativePeerPtr);
	}
	
	/**
	 * Chat message service type descriptor for basic text chat message (CHAT).<br/>
	 */
	public final static int SERVICE_TYPE_CHAT = 0;

	/**
	 * Chat message service type descriptor for basic group chat message (GROUPCHAT).<br/>
	 */
	public final static int SERVICE_TYPE_GROUPCHAT = 1;
	
	/**
	 * Chat message service type descriptor for basic geolocation push message (GEOLOCATION).<br/>
	 */
	public final static int SERVICE_TYPE_GEOLOCATION = 2;
	
	/**
	 * Chat message service type descriptor for basic http file transfer message (HTTPFILETRANSFER).<br/>
	 */
	public final static int SERVICE_TYPE_HTTPFILETRANSFER = 3;
	
	/**
	 * Chat message service type descriptor for basic other message (OTHER).<br/>
	 */
	public final static int SERVICE_TYPE_OTHER = 4;
	
	/**
	 * Chat message service type descriptor for basic group geolocation push message (GROUPGEOLOCATION).<br/>
	 */
	public final static int SERVICE_TYPE_GROUPGEOLOCATION = 5;
	
	/**
	 * Chat message service type descriptor for basic group http file transfer message (GROUPHTTPFILETRANSFER).<br/>
	 */
	public final static int SERVICE_TYPE_GROUPHTTPFILETRANSFER = 6;
	
	
	/**
	 * Chat message service type descriptor for basic group other message (GROUPOTHER).<br/>
	 */
	public final static int SERVICE_TYPE_GROUPOTHER = 7;
	
	/**
	 * Chat message service type descriptor for basic generic message (GENERIC_MESSAGE).<br/>
	 */
	public final static int SERVICE_TYPE_GENERIC_MESSAGE = 8;
	
	/**
	 * Chat message service type descriptor for basic group generic message (GROUP_GENERIC_MESSAGE).<br/>
	 */
	public final static int SERVICE_TYPE_GROUP_GENERIC_MESSAGE = 9;
	
	/**
	 * Chat message service type descriptor for basic group Chat FT file transfer message (CHATFILETRANSFER).<br/>
	 */
	public final static int SERVICE_TYPE_CHATFILETRANSFER = 10;
	
	/**
	 * Chat message service type descriptor for basic group FlashMessage message (FLASHMESSAGE).<br/>
	 */
	public final static int SERVICE_TYPE_FLASHMESSAGE = 11;
	
	/**
	 * Chat message service type descriptor for basic group call composer message (CALLCOMPOSER).<br/>
	 */
	public final static int SERVICE_TYPE_CALLCOMPOSER = 12;
	
	/**
	 * Chat message service type descriptor for basic group in call sharing message (INCALLSHARING).<br/>
	 */
	public final static int SERVICE_TYPE_INCALLSHARING = 13;
	
	/**
	 * Chat message service type descriptor for basic group in call unanswered message (CALLUNANSWERED).<br/>
	 */
	public final static int SERVICE_TYPE_CALLUNANSWERED = 14;
	
	/**
	 * Chat message service type descriptor for basic group in message form call file transfer message (GROUPCHATFILETRANSFER).<br/>
	 */
	public final static int SERVICE_TYPE_GROUPCHATFILETRANSFER = 15;
	
	/**
	 * Chat message service type descriptor for enriched call composer message (ENRICHEDCALLING_CALLCOMPOSER).
	 */
	public final static int SERVICE_TYPE_ENRICHEDCALLING_CALLCOMPOSER = 16;
	
	/**
	 * Chat message service type descriptor for enriched post call message (ENRICHEDCALLING_POSTCALL).
	 */
	public final static int SERVICE_TYPE_ENRICHEDCALLING_POSTCALL = 17;
	
	/**
	 * Chat message service type descriptor for IM broadcast message (BROADCAST).
	 */
	public final static int SERVICE_TYPE_BROADCAST = 18;
	
	/**
	 * Chat message service type descriptor for MMS based file transfer message (MMSFILETRANSFER).<br/>
	 */
	public final static int SERVICE_TYPE_MMSFILETRANSFER = 19;
	
	/**
	 * Chat message service type descriptor for ChatBot message (CHATBOT).<br/>
	 */
	public final static int SERVICE_TYPE_CHATBOT = 20;
	/**
	 *  None - Default status, no vvm attachment
	 */
	public final static int NONE = 4;
	
	/**
	 *  Duration - Voice message playing duration (given in units of ten milliseconds)
	 */
	public final static int DURATION_MILLIS = 0;
	
	/*
	 *  FileName - Voice message attachment
	 */
	public final static int FILE_NAME = 1;
	
	/*
	 *  File URL - Voice message file URL
	 *  If this attribute is supplied, the voice message file was transferred to a transfer server.
	 *  The URL shall be used to fetch the voice message file.
	 *  The file shall be fetched before the time specified in FILE_VALIDITY value, after which it will be deleted from the transfer server.
	 */
	public final static int FILE_URL = 2;
	
	/*
	 *  File Validity - Voice message file validity expiry time ( given in units of seconds)
	 *   The time after which the voice message file is deleted from the transfer server.
	 */
	public final static int FILE_VALIDITY = 3;
	
	/*
	 * Sticker Audio File
	 */
	public final static int STICKER_AUDIO_PATH = 5;
	
	/*
	 * Sticker Image File
	 */
	public final static int STICKER_IMAGE_PATH = 6;
	
	/*
	 * Thumbnail Image as URL (an absolute path)
	 */
	public final static int THUMB_URL = 7;
	
	/*
	 * VVM Text
	 */
	public final static int VVM_TEXT = 8;
	
	/**
	 * ServiceType covers only the SERVICE_TYPE_* codes 0..20, not the attribute keys NONE,
	 * FILE_NAME and so on, which reuse 0..8 for a different purpose. With SOURCE retention the
	 * annotation only guides lint. At runtime getServiceType() and setServiceType() still carry
	 * any int.
	 */
	@IntDef(flag=true, value=
        {SERVICE_TYPE_CHAT
        ,SERVICE_TYPE_GROUPCHAT
        ,SERVICE_TYPE_GEOLOCATION
        ,SERVICE_TYPE_HTTPFILETRANSFER
        ,SERVICE_TYPE_OTHER
        ,SERVICE_TYPE_GROUPGEOLOCATION
        ,SERVICE_TYPE_GROUPHTTPFILETRANSFER
        ,SERVICE_TYPE_GROUPOTHER
        ,SERVICE_TYPE_GENERIC_MESSAGE
        ,SERVICE_TYPE_GROUP_GENERIC_MESSAGE
        ,SERVICE_TYPE_CHATFILETRANSFER
        ,SERVICE_TYPE_FLASHMESSAGE
        ,SERVICE_TYPE_CALLCOMPOSER
        ,SERVICE_TYPE_INCALLSHARING
        ,SERVICE_TYPE_CALLUNANSWERED
        ,SERVICE_TYPE_GROUPCHATFILETRANSFER
        ,SERVICE_TYPE_ENRICHEDCALLING_CALLCOMPOSER
        ,SERVICE_TYPE_ENRICHEDCALLING_POSTCALL
        ,SERVICE_TYPE_BROADCAST
        ,SERVICE_TYPE_MMSFILETRANSFER
        ,SERVICE_TYPE_CHATBOT
        })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ServiceType{}
	
	public enum State {
		STATE_NONE,
		STATE_PENDING,
		STATE_SENDING,
		STATE_SENT,
		STATE_RECEIVED,
		STATE_FAILED,
		STATE_DELIVERED,
		STATE_DISPLAYED;

        /**
         * Codes 0..7 equal the constants' ordinals. Anything else returns null without logging.
         * Keep this switch in step with the declaration order when adding a state.
         */
        private static State fromInt(int val){
            State type = null;

            switch(val){
                case 0:
                    type = STATE_NONE;
                    break;
                case 1:
                    type = STATE_PENDING;
                    break;
                case 2:
                    type = STATE_SENDING;
                    break;
                case 3:
                    type = STATE_SENT;
                    break;
                case 4:
                    type = STATE_RECEIVED;
                    break;
                case 5:
                    type = STATE_FAILED;
                    break;
                case 6:
                    type = STATE_DELIVERED;
                    break;
                case 7:
                    type = STATE_DISPLAYED;
                    break;
                default:
            }

            return type;
        }
	}
	// Chat State Reason
	public enum StateReason {
		CHAT_STATE_REASON_UNKNOWN,
		CHAT_STATE_REASON_SMS_LIMIT,
		CHAT_STATE_REASON_SMS_AUTH,
		CHAT_STATE_REASON_SMS_DELIVERY;

        /**
         * Codes 0..3 map in declaration order. CHAT_STATE_REASON_UNKNOWN is code 0 and is a real
         * result, distinct from the null returned for out-of-range codes.
         */
        private static StateReason fromInt(int val){
            StateReason type = null;

            switch(val){
                case 0:
                    type = CHAT_STATE_REASON_UNKNOWN;
                    break;
                case 1:
                    type = CHAT_STATE_REASON_SMS_LIMIT;
                    break;
                case 2:
                    type = CHAT_STATE_REASON_SMS_AUTH;
                    break;
                case 3:
                    type = CHAT_STATE_REASON_SMS_DELIVERY;
                    break;
                default:
            }

            return type;
        }
	}

	// Tech
	public enum Tech {
		TECH_NONE,
		TECH_IM,
		TECH_XMS,
		TECH_STDALONE,
		TECH_XMSoIP,
		TECH_OMASA,
		TECH_NAMEK,
		TECH_SMSPLUGIN,
		TECH_MMS;

        /**
         * Codes 0..8 are accepted; any other value returns null with no log entry.
         */
        private static Tech fromInt(int val){
            Tech type = null;

            switch(val){
                case 0:
                    type = TECH_NONE;
                    break;
                case 1:
                    type = TECH_IM;
                    break;
                case 2:
                    type = TECH_XMS;
                    break;
                case 3:
                    type = TECH_STDALONE;
                    break;
                case 4:
                    type = TECH_XMSoIP;
                    break;
                case 5:
                    type = TECH_OMASA;
                    break;
                case 6:
                    type = TECH_NAMEK;
                    break;
                case 7:
                    type = TECH_SMSPLUGIN;
                    break;
                case 8:
                    type = TECH_MMS;
                    break;
                default:
            }

            return type;
        }
	}
	
	// TimeoutState
	public enum TimeoutState {
		TIMEOUT_STATE_NONE,
		TIMEOUT_STATE_TIMEOUT,
		TIMEOUT_STATE_IGNORE,
		TIMEOUT_STATE_REVOCATION;

        /**
         * Codes 0..3 map in declaration order, with 0 as TIMEOUT_STATE_NONE. Other values return
         * null.
         */
        private static TimeoutState fromInt(int val){
            TimeoutState type = null;

            switch(val){
                case 0:
                    type = TIMEOUT_STATE_NONE;
                    break;
                case 1:
                    type = TIMEOUT_STATE_TIMEOUT;
                    break;
                case 2:
                    type = TIMEOUT_STATE_IGNORE;
                    break;
                case 3:
                    type = TIMEOUT_STATE_REVOCATION;
                    break;
                default:
            }

            return type;
        }
	}
	
	/**
	 * Each flag is a distinct bit (1, 2, 4, 8), so getSpecialFlags() can report several at once.
	 * For example, 6 means EXTERNAL (2) plus FLASH_MESSAGE (4). Test a flag with (flags & FLAG) !=
	 * 0, not ==. The constants are static, so reach them as ChatMessage.SpecialFlags.NAME without
	 * an instance.
	 */
	public class SpecialFlags {
		/**
		 * Message received/being sent externally (e.g. via SoIP authorization) and is not an actual fetched/stored historical message.
		 */
		public final static int CHATMSG_SPECIAL_EXTERNAL = 2;

		/**
		 * Message received/being sent purely as a pointer to a query from Namek, i.e. store to forward; and is not an actual fetched/stored historical message.
		 */
		public final static int CHATMSG_SPECIAL_STFW = 1; // Message received/being sent purely as a pointer to a query from Namek, i.e. store to forward; and is not an actual fetched/stored historical message.

		/**
		 * A message that is not shown in MessageArchive but will be on the phone.
		 */
		public final static int CHATMSG_SPECIAL_FLASH_MESSAGE = 4; // A message that is not shown in MessageArchive but will be on the phone.

		/**
		 * Message sent via a forced Tech method.
		 */
		public final static int CHATMSG_SPECIAL_TECH_FORCED = 8;
	}
	
	
	/**
	 * These getters are implemented natively. The class has no Java fields, so every value is
	 * fetched from the native side on each call.
	 */
	public native int getId();
	public native int getAccId();
	public native URI getPeer();
	public native Tech getTech();
	public native boolean getIncoming();
	public native Date getTimestamp();
	public native Date getHistoryTimestamp();
	public native long getHistoryOrder();
	public native boolean isSpam();
	public native boolean getDisplayed();

	public native String getOpaqueTag();

	public native int getServiceType();
	public native State getState();
	public native StateReason getStateReason();
	public native Date getStateTimestamp();
	public native String getContent();
	public native MediaType getContenttype();

	public native TimeoutState getTimeoutState();
	/**
	 * Returns a bit set of SpecialFlags values, where 0 means none is set.
	 */
	public native int getSpecialFlags();

	public native String getNetworkId();

	/**
	 * Overrides of the construction and teardown hooks declared in Native, implemented in native
	 * code.
	 */
	@Override
	protected native long jniCtor();
	@Override
	protected native void jniDtor(long nativePeerPtr);

	/**
	 * Mutable builder backed by its own native peer. Each setter writes to that peer, and build()
	 * produces the ChatMessage from the values set so far.
	 */
	public static class Builder extends Native {

		public Builder() {
			super();
		}

		private Builder(long nativePeerPtr) {
			super(nativePeerPtr);
		}

		/**
		 * Copies every field ChatMessage exposes except getId(), so a message built from this
		 * builder does not carry the source's id. Each getter on the source is a native call, so
		 * this makes 17 round trips. A null chatMessage throws NullPointerException at the first
		 * getter.
		 */
		public Builder(ChatMessage chatMessage) {
			super();
			setAccId(chatMessage.getAccId());
			setContent(chatMessage.getContent());
			setContentType(chatMessage.getContenttype());
			setDisplayed(chatMessage.getDisplayed());
			setHistoryTimestamp(chatMessage.getHistoryTimestamp());
			setIncoming(chatMessage.getIncoming());
			setNetworkId(chatMessage.getNetworkId());
			setPeer(chatMessage.getPeer());
			setServiceType(chatMessage.getServiceType());
			setSpecialFlags(chatMessage.getSpecialFlags());
			setState(chatMessage.getState());
			setStateReason(chatMessage.getStateReason());
			setStateTimestamp(chatMessage.getStateTimestamp());
			setTech(chatMessage.getTech());
			setTimeoutState(chatMessage.getTimeoutState());
			setTimestamp(chatMessage.getTimestamp());
			setOpaqueTag(chatMessage.getOpaqueTag());
		}

		@Override
		protected native long jniCtor();
		@Override
		protected native void jniDtor(long nativePeerPtr);
		
		public native void setAccId(int accId);
		public native int getAccId();
		public native void setPeer(URI peer);
		public native URI getPeer();
		public native void setTech(Tech tech);
		public native Tech getTech();
		public native void setIncoming(boolean isIncoming);
		public native boolean getIncoming();
		public native void setTimestamp(Date date);
		public native Date getTimestamp();
		public native void setHistoryTimestamp(Date date);
		public native Date getHistoryTimestamp();
		public native void setDisplayed(boolean isDisplayed);
		public native boolean getDisplayed();

		/**
		 * Expects a ServiceType code from 0..20. The parameter is not annotated, so any int
		 * compiles.
		 */
		public native void setServiceType(int serviceType);
		public native int getServiceType();
		public native void setState(State state);
		public native State getState();
		public native void setStateReason(StateReason stateReason);
		public native StateReason getStateReason();
		public native void setStateTimestamp(Date date);
		public native Date getStateTimestamp();
		public native void setContent(String content);
		public native String getContent();
		public native void setContentType(MediaType contentType);
		public native MediaType getContentType();

		public native void setTimeoutState(TimeoutState timeoutState);
		public native TimeoutState getTimeoutState();
		/**
		 * Takes a bitwise OR of SpecialFlags values. For example, EXTERNAL | TECH_FORCED gives 10,
		 * and 0 means no flag.
		 */
		public native void setSpecialFlags(int specialFlags);
		public native int getSpecialFlags();

		public native void setNetworkId(String networkId);
		public native String getNetworkId();

		public native void setOpaqueTag(String opaqueTag);
		public native String getOpaqueTag();

		public native ChatMessage build();
	}
}
