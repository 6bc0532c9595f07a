/*
 * Wraps a native chatbot message: the Java object keeps only the peer pointer held by the Native
 * base class, and every getter is a native call that reads from that peer. State comes back as a
 * plain int from the constants in the State annotation.
 */
package com.dortatra.wcl;

import androidx.annotation.IntDef;

import com.dortatra.wcl.jni.Native;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.Map;

/**
 *ChatbotMessage Class.
 */
public class ChatbotMessage extends Native {
	
	protected ChatbotMessage() {
		super();
	}

	/**
	 * Takes the pointer of a native message that already exists, while the no-argument form leaves
	 * setup to the Native base class.
	 */
	protected ChatbotMessage(long nativePointer) {
		super(nativePointer);
	}
	
	public native int getId();
	public native URI getPeer();
	public native Date getTimestamp();
	public native HistoryID getContent();
	public native Map<String, HistoryID> getContentMedia();
	public native String getSuggestions();
	public native URI getBotUri();
	public native boolean getDisplayed();
	public native Date getHistoryTimestamp();
	public native int getAccId();
	public native int getState();
	public native String getTrafficType();

	@Override
	protected native long jniCtor();
	@Override
	protected native void jniDtor(long nativePointer);
	
	/**
	 * State values run from 0 to 3, from received through ready to viewed.
	 */
	@IntDef (flag=true, value={
			State.STATE_NONE,
			State.STATE_RECIEVED,
			State.STATE_READY,
			State.STATE_DISPLAYED
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface State {
		public static final int STATE_NONE          = 0;
		public static final int STATE_RECIEVED      = 1;
		public static final int STATE_READY         = 2; //Formatted and ready to display
		public static final int STATE_DISPLAYED     = 3; //User has actually viewed this chatbot message
	}
}
