/*
 * Records that a group peer was muted at a start time, in epoch milliseconds, for a duration, and
 * tells whether that mute is still in force.
 */
package com.calmetra.wmc.database.entities;

public class GroupChatMuteNotification {

    /**
     * Eight hours in milliseconds, 28,800,000; these int products stay below the int limit, and
     * ONE_WEEK comes to 604,800,000.
     */
    public static final long HEIGHT_HOURS = 1000 * 60 * 60 * 8;
    public static final long ONE_DAY = 1000 * 60 * 60 * 24;
    public static final long ONE_WEEK = ONE_DAY * 7;

    private String mPeer;
    private long mTimestamp;
    private long mMuteDuration;

    public GroupChatMuteNotification(final String peer, final long timestamp, final long duration) {
        mPeer = peer;
        mTimestamp = timestamp;
        mMuteDuration = duration;
    }

    public GroupChatMuteNotification(final String peer, final long duration) {
        mPeer = peer;
        mTimestamp = System.currentTimeMillis();
        mMuteDuration = duration;
    }

    public long getMuteDuration() {
        return mMuteDuration;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getPeer() {
        return mPeer;
    }

    /**
     * Indicates if the group should still be muted.
     * 
     * @return True if the group should be still be muted
     */
    public boolean shouldMute() {
        // A mute started at 1,000 for ONE_DAY ends at 86,401,000; the strict comparison below
        // makes it expire at exactly that millisecond.
        long timestampEndMuting = mTimestamp + mMuteDuration;
        long timestampNow = System.currentTimeMillis();

        return timestampEndMuting > timestampNow;
    }
}
