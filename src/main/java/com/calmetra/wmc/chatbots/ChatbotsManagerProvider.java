/*
 * Lazily creates one shared ChatbotsManagerImpl using double-checked locking on the class. The
 * volatile field lets other threads see the fully constructed instance.
 */
package com.calmetra.wmc.chatbots;

public class ChatbotsManagerProvider {


    private static volatile ChatbotsManagerImpl instance;

    public static ChatbotsManagerImpl getInstance() {
        if (null == instance) {
            synchronized (ChatbotsManagerProvider.class) {
                if (null == instance) {
                    if (null == instance) {
                        instance = new ChatbotsManagerImpl();
                    }
                }
            }
        }
        return instance;
    }
}
