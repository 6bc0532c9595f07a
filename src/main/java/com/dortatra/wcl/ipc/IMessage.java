/*
 * Defines the integer codes for the messages sent over the Messenger IPC, and a contract under
 * which each message builds its own android.os.Message.
 */
package com.dortatra.wcl.ipc;

import android.os.Message;

public interface IMessage
{
	public enum MessageType
	{
		REGISTER(1),
		REGISTER_ACK(2),
		UNREGISTER(3),
		START_EXCHANGE(4),
		START_EXCHANGE_ACK(5),
		VIDEO_REDIRECT_STARTED(6),
		VIDEO_REDIRECT_FINISHED(7),
		VIDEO_CAPTURE_STARTED(8),
		VIDEO_CAPTURE_FINISHED(9),
		KEEP_ALIVE(10),
		KEEP_ALIVE_ACK(11);
		
		private final int value;
		MessageType(final int val) { value = val; }
		
		public int getValue()
		{
			return value;
		}
		
		/**
		 * Reverses getValue: codes 1 to 11 map to their constants, and any other code, such as 0
		 * or 12, returns null. Callers must check for null.
		 */
		public static MessageType fromInt(final int v)
		{
			switch (v)
			{
				case 1: return MessageType.REGISTER;
				case 2: return MessageType.REGISTER_ACK;
				case 3: return MessageType.UNREGISTER;
				case 4: return MessageType.START_EXCHANGE;
				case 5: return MessageType.START_EXCHANGE_ACK;
				case 6: return MessageType.VIDEO_REDIRECT_STARTED;
				case 7: return MessageType.VIDEO_REDIRECT_FINISHED;
				case 8: return MessageType.VIDEO_CAPTURE_STARTED;
				case 9: return MessageType.VIDEO_CAPTURE_FINISHED;
				case 10: return MessageType.KEEP_ALIVE;
				case 11: return MessageType.KEEP_ALIVE_ACK;
			}
			
			return null;
		}
	}
	
	/**
	 * Builds the android.os.Message to send; IPCBoundClient sets replyTo on the result before
	 * sending it.
	 */
	public Message serialize();
}
