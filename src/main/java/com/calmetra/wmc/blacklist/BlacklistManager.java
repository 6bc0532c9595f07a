package com.calmetra.wmc.blacklist;

/**
 * Hands out the application's black list manager, which blocks and unblocks through the COMLib
 * peer API.
 */
public final class BlacklistManager {

    private static volatile BlackListManager sInstance;

    private BlacklistManager() {
    }

    public static BlackListManager getInstance() {
        if (sInstance == null) {
            synchronized (BlacklistManager.class) {
                if (sInstance == null) {
                    sInstance = new PeerBlockManager();
                }
            }
        }
        return sInstance;
    }
}
