package com.calmetra.wmc.chats.balloon;

/**
 * A balloon that can show an MMS; it is updated in place when its entry changes, so the parsed
 * MMS and the view stay.
 */
public interface MmsMessageItem {
}
