package com.dortatra.wcl.sdk.sync;

/**
 * Class primary keys for sms and call logs
 */
class SyncPrimaryKey {
	final long id;
	final boolean read;
	final long timestamp;

	/**
	 * Parameters go id, timestamp, read, unlike the field order.
	 */
	SyncPrimaryKey(long syncId, long timestamp, boolean read) {
		this.id = syncId;
		this.read = read;
		this.timestamp = timestamp;
	}
}
