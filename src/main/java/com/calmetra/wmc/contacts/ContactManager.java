package com.calmetra.wmc.contacts;

/**
 * The Contacts Manager can be used to access all information regarding all contacts
 */
public class ContactManager {

    /**
     * The Contact Manager implementation
     */
    private static volatile ContactManagerImpl instance = null;

    /**
     * Create the instance if it does not exist yet
     */
    public static void initialize() {
        if (instance == null) {

            // The second null check under the lock stops two threads that both passed the first
            // check from each creating an instance. The volatile field makes the assigned instance
            // visible to other threads.
            synchronized (ContactManager.class) {
                if (instance == null) {
                    instance = new ContactManagerImpl();
                }
            }
        }
    }

    /**
     * Get the API instance
     */
    public static ContactManagerApi getInstance() {
        if (instance == null) {
            synchronized (ContactManager.class) {
                if (instance == null) {
                    instance = new ContactManagerImpl();
                }
            }
        }
        // The same object is returned here and from getInstanceInternal, typed only by the
        // interface the caller needs.
        return instance;
    }

    /**
     * Get the internal instance
     */
    public static InternalContactManager getInstanceInternal() {
        if (instance == null) {
            synchronized (ContactManager.class) {
                if (instance == null) {
                    instance = new ContactManagerImpl();
                }
            }
        }
        return instance;
    }
}
