/*
 * Remembers the most recent country ISO separately for incoming and outgoing calls and forgets
 * each one once the timeout has passed since it was stored.
 */
package com.ixvoza.callplus.utils.phone;

import com.ixvoza.callplus.utils.PerformanceUtils;

public class CountryIsoCache {


    /**
     * Must be in the same units as PerformanceUtils.getTiming.
     */
    private final long mExpirationTime;

    private String mLastIncoming;
    private String mLastOutgoing;

    private long mLastIncomingTime;
    private long mLastOutgoingTime;

    public CountryIsoCache(long timeout) {
        mExpirationTime = timeout;
    }

    public synchronized String get(boolean incoming) {
        long now = PerformanceUtils.getTiming();
        // With a timeout of 1000 and a put at 5000, a get at 5500 returns the value and a get at
        // 6001 clears it and returns null.
        if (now > (incoming ? mLastIncomingTime : mLastOutgoingTime) + mExpirationTime) {
            if (incoming) {
                mLastIncoming = null;
            } else {
                mLastOutgoing = null;
            }
        }

        return incoming ? mLastIncoming : mLastOutgoing;
    }

    public synchronized void put(boolean incoming, String countryIso) {
        if (incoming) {
            mLastIncoming = countryIso;
            mLastIncomingTime = PerformanceUtils.getTiming();
        } else {
            mLastOutgoing = countryIso;
            mLastOutgoingTime = PerformanceUtils.getTiming();
        }
    }
}
