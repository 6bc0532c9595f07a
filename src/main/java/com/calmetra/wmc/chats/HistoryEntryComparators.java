package com.calmetra.wmc.chats;

import java.util.Comparator;

/**
 * Orderings of history entries.
 */
public class HistoryEntryComparators {

    /**
     * Entries by their history position; null entries first. The same ordering as
     * {@link ChatUtils#getEntryDescendingOrderComparator()}, which it hands on to.
     */
    public static Comparator getEntryDescendingOrderComparator() {
        return ChatUtils.getEntryDescendingOrderComparator();
    }
}
