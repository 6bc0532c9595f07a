package com.calmetra.wmc.chats;

public class ChatManager {

    /**
     * Volatile so the unsynchronized null check in each accessor sees a fully constructed object.
     * One ChatManagerImpl serves as both the ChatController and the ChatInfoProvider.
     */
    private static volatile ChatManagerImpl instance = null;

    public static void initialize() {
        if (instance == null) {
            synchronized (ChatManager.class) {
                // Checked again under the lock so that concurrent first calls create only one
                // instance and register chat notifications once.
                if (instance == null) {
                    instance = new ChatManagerImpl();
                    instance.setChatNotifications();
                }
            }
        }
    }

    /**
     * Method used to retrieve a instance of the client ChatController
     *
     * @return The instance of the ChatController
     */
    public static ChatController getInstance() {
        if (instance == null) {
            synchronized (ChatManager.class) {
                if (instance == null) {
                    instance = new ChatManagerImpl();
                    instance.setChatNotifications();
                }
            }
        }
        return instance;
    }

    /**
     * Method used to retrieve a instance of the internal ChatInfoProvider
     *
     * @return The instance of the ChatInfoProvider
     */
    public static ChatInfoProvider getInstanceInternal() {
        if (instance == null) {
            synchronized (ChatManager.class) {
                if (instance == null) {
                    instance = new ChatManagerImpl();
                    instance.setChatNotifications();
                }
            }
        }
        return instance;
    }
}
