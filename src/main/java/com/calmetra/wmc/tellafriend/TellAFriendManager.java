/*
 * Lazily creates one TellAFriendManagerImpl from the application context, caches it, and returns
 * that same instance on later calls.
 */
package com.calmetra.wmc.tellafriend;

import com.calmetra.wmc.WmcApplication;

public class TellAFriendManager {

    private static TellAFriendManagerImpl sInstance;

    public static ITellAFriendManager getInstance() {
        if (sInstance == null) {
            sInstance = new TellAFriendManagerImpl(WmcApplication.getContext());
        }
        return sInstance;
    }

}
