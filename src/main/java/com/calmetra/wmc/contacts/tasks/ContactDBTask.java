package com.calmetra.wmc.contacts.tasks;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.contacts.ContactManager;

/**
 * Class used for maintain data-sync between the local database and phone's one.
 * <p>
 * <b><u>Main functions of this class:</u></b>
 * <ul>
 * <br>>Updating the capabilities associated to the raw contact</br>
 * <br>>Synchronizing the whole database capabilities in phone</br>
 * <br>>Delete all RCS related contacts from phone</br>
 * </ul>
 * 
 */
public class ContactDBTask extends AbstractHandlerThread {

    /**
     * All three message types are handled one at a time on the single worker thread, so updates,
     * full syncs and deletes never overlap.
     */
    private static final int MESSAGE_UPDATE_CAPABILITIES = 1;

    private static final int MESSAGE_FULL_SYNC           = 2;

    private static final int MESSAGE_DELETE_ALL          = 3;

    public ContactDBTask() {
        super();
        TAG = "ContactDBTask";
        THREAD_NAME = TAG;

        mThread = new HandlerThread(THREAD_NAME, Thread.MAX_PRIORITY);
        mThread.start();
        mHandler = new ContactDBTaskHandler(mThread.getLooper());

        // Gives the worker thread the lowest Java thread priority (1).
        setPriority(1);
    }

    /**
     * Update capabilities associated to raw contact.
     * 
     * @param capabilities to updated for raw contact
     */
    public void updateCapabilities(Capabilities capabilities) {
        // Updates are queued in call order and none are merged. The handler drops a null
        // capabilities object.
        sendMessage(MESSAGE_UPDATE_CAPABILITIES, capabilities, false);
    }

    /**
     * Synchronize capabilities in database to all RCS related raw contacts.
     */
    public void fullSync() {
        // Only one full sync is queued at a time
        if (!hasMessages(MESSAGE_FULL_SYNC)) {
            // Only a queued sync blocks this, not one already running, so a second sync can queue
            // behind the current one.
            sendMessage(MESSAGE_FULL_SYNC, null, false);
        }
    }

    /**
     * Deletes all contacts synchronized from RCS.
     */
    public void deleteAll() {
        // Deletes are never deduplicated, and removePendingOperations does not clear them.
        sendMessage(MESSAGE_DELETE_ALL, null, false);
    }

    /**
     * Removes all contact pending operations
     */
    public void removePendingOperations() {
        // Queued delete-all requests stay in place, and an operation already running is not
        // stopped.
        removeMessages(MESSAGE_FULL_SYNC);
        removeMessages(MESSAGE_UPDATE_CAPABILITIES);
    }

    private static class ContactDBTaskHandler extends Handler {

        public ContactDBTaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE_CAPABILITIES) {
                Capabilities capabilities = (Capabilities) msg.obj;
                if (capabilities != null) {
                    ContactManager.getInstanceInternal().updateCapabilitiesSync(
                            capabilities);
                }
            } else if (msg.what == MESSAGE_FULL_SYNC) {
                ContactManager.getInstanceInternal().fullRawContactsSyncSync();
            } else if (msg.what == MESSAGE_DELETE_ALL) {
                ContactManager.getInstanceInternal().deleteAllRcsRawContactsSync();
            }
        }
    }
}
