package com.dortatra.wcl.sdk.mms.util;

import java.util.HashMap;

/**
 * The sending progress token of each queued message (by its stored id).
 */
public final class SendingProgressTokenManager {
    public static final long NO_TOKEN = -1L;
    private static final HashMap<Long, Long> TOKENS = new HashMap<Long, Long>();

    private SendingProgressTokenManager() {
    }

    public static synchronized long get(long messageId) {
        Long token = TOKENS.get(messageId);
        return token != null ? token : NO_TOKEN;
    }

    public static synchronized void put(long messageId, long token) {
        TOKENS.put(messageId, token);
    }

    public static synchronized void remove(long messageId) {
        TOKENS.remove(messageId);
    }
}
