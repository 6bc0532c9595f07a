/*
 * Lazily builds one shared TellAFriendImpl and returns it as an InvitationStore, using
 * double-checked locking on a volatile field.
 */
package com.calmetra.wmc.tellafriend;

public class TellAFriendApiProvider {

    private volatile static com.calmetra.wmc.tellafriend.TellAFriendImpl instance = null;

    public static InvitationStore getInstance() {
        if (instance == null) {
            synchronized (com.calmetra.wmc.tellafriend.TellAFriendApiProvider.class) {
                // Checks again under the lock, since another thread may have created the instance
                // while this one waited.
                if (instance == null) {
                    instance = new com.calmetra.wmc.tellafriend.TellAFriendImpl();
                }
            }
        }
        return instance;
    }
}
