package com.dortatra.wcl.sdk.sync;

import java.nio.ByteBuffer;

public class NativeSMS implements SyncEntry {
    
	/**
	 * Fixed part of the serialized form is three longs (24 bytes) plus six ints (24 bytes):
	 * incoming, displayed, state and the three string lengths, 48 in all.
	 */
	private static final int MIN_SIZE = 48;
	private static final byte[] EMPTY = new byte[0];
	
	public static final int INVALID_ID = -1;
	
    public enum State {
		NONE,			// no state
		TRANSFERRED,	// sent
		FAILED,			// fail to send
		DELIVERED,		// message delivered
		OUTBOX,			// sending
		QUEUED;			// queued to be delivered
		
		/**
		 * Values outside 0..5 map to null. serialize writes ordinal(), so this mapping and the
		 * constant order must stay aligned.
		 */
		static State fromInt(int state) {
			switch (state) {
			case 0:
				return NONE;
			case 1:
				return TRANSFERRED;
			case 2:
				return FAILED;
			case 3:
				return DELIVERED;
			case 4:
				return OUTBOX;
			case 5:
				return QUEUED;
			default:
				break;
			}
			return null;
		}
	}
    
    private long mNativeId = INVALID_ID;
    private String mNetworkId;
    private boolean mDisplayed;
    private long mTimestamp;
    private boolean mIncoming;
    private String mPeer;
    private String mContent;
    private long mStateTimestamp;
    private State mState;

    /**
     * An entry whose native ID is still INVALID_ID (-1) counts as new.
     */
    public boolean isNew() {
    	return mNativeId == INVALID_ID;
    }
    
    /**
     * SMS message type
     */
    @Override
    public Type getType() {
        return Type.SMS;
    }

    /**
     * Get the native ID of the message
     * @return The native ID
     */
    @Override
    public long getNativeId() {
    	return mNativeId;
    }

    /**
     * Set the native ID of the message
     * @param id The native ID
     */
    @Override
    public void setNativeId(long id) {
    	mNativeId = id;
    }

    /**
     * Get the network ID of the message
     * @return The network ID
     */
    @Override
    public String getNetworkId() {
    	return mNetworkId;
    }

    /**
     * Set the network ID of the message
     * @param id The network ID
     */
    @Override
    public void setNetworkId(String id) {
    	mNetworkId = id;
    }

    /**
     * Get the seen status of the message
     * @return true if the message has been "seen" by the user (equivalent to read)
     */
    @Override
    public boolean isDisplayed() {
    	return mDisplayed;
    }

    /**
     * Set the seen status of the message
     * @param displayed true if the message has been "seen" by the user
     */
    @Override
    public void setDisplayed(boolean displayed) {
    	mDisplayed = displayed;
    }

    /**
     * Get the message peer (sender for incoming messages, recipient for outgoing messages)
     */
    public String getPeer() {
    	return mPeer;
    }

    /**
     * Set the message peer (sender for incoming messages, recipient for outgoing messages)
     */
    public void setPeer(String peer) {
    	mPeer = peer;
    }

    /**
     * Get the message timestamp (creation date/time)
     */
    public long getTimestamp() {
    	return mTimestamp;
    }

    /**
     * Set the message timestamp (creation date/time)
     */
    public void setTimestamp(long timestamp) {
    	mTimestamp = timestamp;
    }

    /**
     * Get the message timestamp relative to the state (updates whenever the state is modified)
     */
    public long getStateTimestamp() {
    	return mStateTimestamp;
    }

    /**
     * Set the message timestamp relative to the state (updates whenever the state is modified)
     */
    public void setStateTimestamp(long timestamp) {
    	mStateTimestamp = timestamp;
    }

    /**
     * Is the message an incoming message
     */
    public boolean isIncoming() {
    	return mIncoming;
    }

    /**
     * Set the message direction (incoming or outgoing)
     */
    public void setIncoming(boolean incoming) {
    	mIncoming = incoming;
    }

    /**
     * Get the message text
     */
    public String getContent() {
    	return mContent;
    }

    /**
     * Set the message text
     */
    public void setContent(String content) {
    	mContent = content;
    }

    /**
     * Get the current state of the message
     */
    public State getState() {
    	return mState;
    }

    /**
     * Set the current state of the message
     */
    public void setState(State state) {
    	mState = state;
    }

    /*
     * Internal
     */
    

	@Override
	public long getSyncTimestamp() {
		// The later of creation and state change: created at 1000 and delivered at 1500 gives
		// 1500.
		return Math.max(mTimestamp, mStateTimestamp);
	}

	/**
	 * Layout, big-endian as ByteBuffer defaults: nativeId, timestamp, stateTimestamp, incoming,
	 * displayed, state ordinal, then length-prefixed peer, content and networkId.
	 */
	public byte[] serialize() {
		// Prepare the variable-sized fields
		final byte[] peerBytes = mPeer == null ? EMPTY : mPeer.getBytes();
		final byte[] contentBytes = mContent == null ? EMPTY : mContent.getBytes();
		final byte[] networkIdBytes = mNetworkId == null ? EMPTY : mNetworkId.getBytes();
				
		// For example, peer 5 bytes, content 10 and networkId 3 give 48 + 18 = 66 bytes.
		final int size = MIN_SIZE
				+ peerBytes.length
				+ contentBytes.length
				+ networkIdBytes.length;
		final byte[] result = new byte[size];
		final ByteBuffer buf = ByteBuffer.wrap(result);
		buf.putLong(mNativeId);
		buf.putLong(mTimestamp);
		buf.putLong(mStateTimestamp);
		buf.putInt(mIncoming ? 1 : 0);
		buf.putInt(mDisplayed ? 1 : 0);
		// mState must be non-null here, or serialize throws.
		buf.putInt(mState.ordinal());
		buf.putInt(peerBytes.length);
		buf.put(peerBytes);
		buf.putInt(contentBytes.length);
		buf.put(contentBytes);
		buf.putInt(networkIdBytes.length);
		buf.put(networkIdBytes);
		return result;
	}

	/**
	 * Returns false for null or short input, or when a string length runs past the data. Fields
	 * read before a failure stay overwritten.
	 */
	public boolean deserialize(byte[] data) {
		if (data == null || data.length < MIN_SIZE) {
			return false;
		}
		
		boolean result = true;
		final ByteBuffer buf = ByteBuffer.wrap(data);
		mNativeId = buf.getLong();
		mTimestamp = buf.getLong();
		mStateTimestamp = buf.getLong();
		mIncoming = buf.getInt() == 1;
		mDisplayed = buf.getInt() == 1;
		// An unknown state value leaves mState null without failing the read.
		mState = State.fromInt(buf.getInt());
		mPeer = readString(buf, 2); // 2 = number of strings left to read
		if (mPeer == null) {
			result = false;
		}
		if (result) {
			mContent = readString(buf, 1); // 1 = remaining string to read
			if (mContent == null) {
				result = false;
			}
		}
		if (result) {
			mNetworkId = readString(buf, 0); // 0 = no more string to read
			if (mNetworkId == null) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * A zero length gives an empty string. Null is returned only when the length is negative or
	 * fewer than size + 4 * stringsLeft bytes remain after the length.
	 */
	private static String readString(ByteBuffer buf, int stringsLeft) {
		final int size = buf.getInt();
		if (size == 0) {
			return new String();
		}
		
		if (size < 0 || size > buf.remaining() - 4 * stringsLeft) {
			return null;
		}
		
		final byte[] data = new byte[size];
		buf.get(data);
		return new String(data);
	}
}
