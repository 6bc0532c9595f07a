/*
 * Ties a missed-call counter and an on-call flag to one history entry, identified by entry type
 * and entry id together; isMissedAnchoredToEntry checks whether a given entry has both values.
 */
package com.calmetra.wmc.chats.balloon;

import com.dortatra.wcl.HistoryEntry;

public class MissedCallAnchor {

    private int counter;
    private boolean onCall;
    private int entryType;
    private int entryId;

    public MissedCallAnchor(int aCounter, boolean aOnCall, int aEntryType, int aEntryId) {
        this.counter = aCounter;
        this.onCall = aOnCall;
        entryType = aEntryType;
        entryId = aEntryId;
    }

    public boolean isMissedAnchoredToEntry(HistoryEntry aHistoryEntry) {
        return aHistoryEntry.getHistoryId().getEntryType() == entryType && aHistoryEntry.getHistoryId().getEntryId() == entryId;
    }

    public boolean isOnCall() {
        return onCall;
    }

    public int getCounter() {
        return counter;
    }

}
