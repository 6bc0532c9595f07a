/*
 * Keeps a process-wide map from numeric token to TokenInfo, plus a counter that generateToken
 * advances to assign and register new tokens. All map access goes through static synchronized
 * methods, which lock on the TokenManager class. Lookups by native or local message id scan every
 * entry and return the first match in HashMap iteration order, or null when nothing matches.
 */
package com.dortatra.wcl.sdk.mms;

import java.util.HashMap;

/**
 * Class that handles token management system
 */
public class TokenManager {
    private static final String TAG = "COMLib.TokenManager";
    private static final boolean LOCAL_LOGV = false;

    /**
     * No token has been generated
     */
    public static final long NO_TOKEN = -1L;

    /**
     * Starts at 0, so the first generated token is 1.
     */
    public static long currentToken = 0;
    private static final HashMap<Long, TokenInfo> TOKEN_POOL = new HashMap<Long, TokenInfo>();

    public static synchronized TokenInfo get(Long token){
        return TOKEN_POOL.get(token);
    }

    public static synchronized TokenInfo getByNativeId(String nativeId) {
        if (nativeId != null) {
            for (TokenInfo info : TOKEN_POOL.values()) {
                if (nativeId.equals(info.getNativeMessageId())) {
                    return info;
                }
            }
        }
        return null;
    }

    public static synchronized TokenInfo getByLocalId(String messageId) {
        if (messageId != null) {
            for (TokenInfo info : TOKEN_POOL.values()) {
                if (messageId.equals(info.getMessageId())) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Registers under a caller-chosen key without advancing currentToken, so a later generateToken
     * can produce the same key and replace this entry.
     */
    public static synchronized void put(Long token, TokenInfo tokenInfo){
        TOKEN_POOL.put(token, tokenInfo);
    }

    public static synchronized void remove(Long token){
        TOKEN_POOL.remove(token);
    }
    /**
     * Generates a new token, keeps track of it
     * @param tokenInfo token info
     * @return token
     */
    public static synchronized long generateToken(TokenInfo tokenInfo){
        // The counter is incremented before use, and the new value is written into tokenInfo and
        // used as its map key.
        ++currentToken;
        tokenInfo.setToken(currentToken);
        TOKEN_POOL.put(currentToken, tokenInfo);
        return currentToken;
    }
}
