package com.dortatra.wcl.sdk.sync;

public interface SyncEntry {
	/**
	 * SmsDB.getNativeSms and getThreadId also use -1 for a missing row.
	 */
	final static long INVALID_ID = -1;

	/**
	 * Types of SyncEntry
	 */
	public enum Type {
		SMS,
		MMS,
		CALL;
		
		/**
		 * Values 0 to 2 follow declaration order; any other value maps to SMS.
		 */
		static Type fromInt(int value) {
			switch(value) {
			case 0:	return Type.SMS;
			case 1:	return Type.MMS;
			case 2:	return Type.CALL;
			}
			return Type.SMS;
		}
	}
	
	/**
	 * Get this entry's type
	 * @return entry type
	 */
	public Type getType();
	
	/**
	 * Get this entry's network ID
	 * @return entry network ID
	 */
	public String getNetworkId();
	
	/**
	 * Get this entry's native database ID
	 * @return entry native ID
	 */
	public long getNativeId();
	
	/**
	 * Tells if this entry is displayed (or read)
	 * @return true if this entry is displayed (or read)
	 */
	public boolean isDisplayed();
	
	/**
	 * Get the timestamp of this entry in synchronization space.
	 * @return the timestamp
	 */
	public long getSyncTimestamp();
	
	/**
	 * Set this entry's network ID
	 * @param networkId: network ID of this entry
	 */
	public void setNetworkId(String networkId);
	
	/**
	 * Set this entry's native ID
	 * @param nativeId: native ID of this entry
	 */
	public void setNativeId(long nativeId);
	
	/**
	 * Set this entry's displayed value
	 * @param displayed: true if it's been displayed (read)
	 */
	public void setDisplayed(boolean displayed);
}
