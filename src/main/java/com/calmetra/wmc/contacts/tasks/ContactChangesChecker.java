package com.calmetra.wmc.contacts.tasks;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactReference;
import com.calmetra.wmc.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class used to do some checks on the raw contacts that are added/updated/deleted. The verification
 * should be done in 2 steps: 1) The changes should be detected by subscribing to the content
 * observer. For each change a message should be sent to the hander class that implements this
 * class; 2) The time should be saved and after a specific period is elapsed, the verification if
 * the contact was added, updated or deleted should be done in the Handler.
 * 
 */
public class ContactChangesChecker extends AbstractHandlerThread {

    /**
     * INIT_MSG is sent once from the constructor. ADDRESSBOOK_CHANGED_MSG is always sent delayed,
     * so bursts of changes collapse into one check.
     */
    private static final int INIT_MSG               = 2;

    private static final int ADDRESSBOOK_CHANGED_MSG = 1;

    /**
     * Changes arriving within 2000 ms of the first pending one are folded into a single check.
     */
    private static final int MINIMUM_CHECK_PERIOD   = 2000;

    /** Observed contacts and the hash codes of their last known state */
    private Map<ContactReference, Integer> mContactsObserved;

    /** Photo data versions by contact ID */
    private Map<Long, Long> mContactPhotoIds;

    /** Last known phone numbers of the contacts cache */
    private Set<String> mNumbers = new HashSet<String>();

    /**
     * INIT_MSG is the first message on this thread's queue, so the photo version baseline is taken
     * before any address book check runs.
     */
    public ContactChangesChecker() {
        super();
        TAG = "ContactChangesChecker";
        THREAD_NAME = TAG;

        mContactPhotoIds = new ConcurrentHashMap<Long, Long>();
        // Concurrent maps let the subscribe threads write while the handler thread iterates. They
        // also reject null keys, so a null contactRef throws in containsKey.
        mContactsObserved = new ConcurrentHashMap<ContactReference, Integer>();

        mThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_FOREGROUND);
        mThread.start();
        mHandler = new ContactChangesCheckerHandler(mThread.getLooper(), this);

        sendEmptyMessage(INIT_MSG);
    }

    /**
     * Subscribe to changes for a contact. If a change occurs, the listeners are notified
     * 
     * @param contactRef Contact to subscribe to changes
     */
    public void subscribeContactChanges(final ContactReference contactRef) {
        // The hash baseline is loaded on a separate thread, so a contact counts as observed only
        // after that thread finishes. A contact that cannot be found is never added, and a
        // repeated call before the load finishes starts another load.
        if (!mContactsObserved.containsKey(contactRef)) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Subscribing for contact changes. Contact="
                    + contactRef);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Contact temp = ContactManager.getInstanceInternal().getContactInfo(
                            contactRef.getContactId(), contactRef.getLookupKey());
                    if (temp != null) {
                        // This hashCode is the snapshot that later checks compare against to
                        // detect an update.
                        mContactsObserved.put(contactRef, temp.hashCode());
                    }
                }
            }).start();
        }
    }

    /**
     * Unsubscribe changes for a contact
     * 
     * @param contactRef Contact to unsubscribe for changes
     */
    public void unsubscribeContactChanges(final ContactReference contactRef) {
        if (mContactsObserved.containsKey(contactRef)) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "Unsubscribing for contact changes. Contact=" + contactRef);
            mContactsObserved.remove(contactRef);
        }
    }

    /**
     * This method should be called to inform the handler that a change has occurred for the address
     * book
     */
    public void handleAddressBookChange() {
        // Debounce: the first change schedules a check MINIMUM_CHECK_PERIOD later, and further
        // changes are absorbed until that check starts. A change arriving while the check is
        // running schedules a new one.
        if (!hasMessages(ADDRESSBOOK_CHANGED_MSG)) {
            /*
             * If no check is pending yet, a message should be put on the Handler queue
             */
            sendEmptyMessageDelayed(ADDRESSBOOK_CHANGED_MSG, MINIMUM_CHECK_PERIOD);
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "New address book checking scheduled in "
                    + MINIMUM_CHECK_PERIOD + " ms");
        }
    }

    /**
     * @return List of observed contact references
     */
    public Map<ContactReference, Integer> getContactsObserved() {
        // Returns the live map, not a copy, so later subscribes and unsubscribes show through.
        return mContactsObserved;
    }

    /**
     * @return Contact IDs with photo changes
     */
    public Set<Long> getContactsPhotosChanged() {
        // Compares current photo data versions with the previous snapshot and then replaces the
        // snapshot, so each change is reported once. Example: old {1→5, 2→7, 4→2} and new {1→5,
        // 2→8, 3→1} give {2, 3, 4}, covering a changed, a new and a removed entry.
        Set<Long> contactsChanged = new HashSet<Long>();
        Map<Long, Long> tmpPhotoIds = ContactManager.getInstanceInternal()
                .loadContactPhotoDataVersions();
        for (long contactID : tmpPhotoIds.keySet()) {
            boolean contactWasModified = true;

            if (mContactPhotoIds.containsKey(contactID)) {
                Long previousVersion = mContactPhotoIds.get(contactID);
                Long currentVersion = tmpPhotoIds.get(contactID);
                // Null-safe equality: two null versions count as unchanged.
                if (previousVersion == null ? currentVersion == null
                        : previousVersion.equals(currentVersion)) {
                    contactWasModified = false;
                }
            }

            if (contactWasModified) {
                contactsChanged.add(contactID);
            }
        }

        for (long contactID : mContactPhotoIds.keySet()) {
            if (!tmpPhotoIds.containsKey(contactID)) {
                contactsChanged.add(contactID);
            }
        }

        mContactPhotoIds = tmpPhotoIds;

        return contactsChanged;
    }

    /**
     * @return List of added numbers
     */
    public Collection<String> getNumbersAdded(Set<String> cachedNumbers) {
        // The argument order decides the direction: getNumbersDeleted passes the same two sets
        // swapped.
        return Utils.difference(cachedNumbers, mNumbers);
    }

    /**
     * @return List of deleted numbers
     */
    public Collection<String> getNumbersDeleted(Set<String> cachedNumbers) {
        return Utils.difference(mNumbers, cachedNumbers);
    }

    /**
     * Set numbers
     * 
     * @param cachedNumbers New set of known numbers
     */
    public void setNumbers(Set<String> cachedNumbers) {
        // Stores a copy, so later changes to the caller's set do not alter the snapshot.
        mNumbers = new HashSet<String>(cachedNumbers);
    }

    /**
     * Remove pending messages of address book check
     */
    public void removeMessages() {
        removeMessages(ADDRESSBOOK_CHANGED_MSG);
    }

    private static class ContactChangesCheckerHandler extends Handler {

        private final String                       TAG     = "ContactChangesCheckerHandler";
        /**
         * The checker must stay strongly referenced elsewhere while messages or cache callbacks
         * are pending, because get() is dereferenced without a check.
         */
        private WeakReference<ContactChangesChecker> mChecker = null;

        public ContactChangesCheckerHandler(Looper looper, ContactChangesChecker checker) {
            super(looper);
            mChecker = new WeakReference<ContactChangesChecker>(checker);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ADDRESSBOOK_CHANGED_MSG: {

                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG,
                            "Minimum check period elapsed, notify the listeners that a change occured");

                    final Map<ContactReference, Integer> contactsObserved = mChecker.get()
                            .getContactsObserved();
                    // This also replaces the photo snapshot, so these changes will not be reported
                    // again on the next check.
                    final Set<Long> photosChanged = mChecker.get().getContactsPhotosChanged();

                    /*
                     * Reload the contacts cache
                     */
                    ContactManager.getInstanceInternal().reloadContactsCache(false);

                    if (!photosChanged.isEmpty()) {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Photo changes occurred on "
                                + photosChanged.size() + " contacts");

                        /* Reload the cached photos of the changed contacts */
                        ContactManager.getInstanceInternal().reloadPhotosCache(
                                photosChanged);
                    }

                    /*
                     * Check if the contacts observed by the current application were updated
                     */
                    for (ContactReference contactRef : contactsObserved.keySet()) {
                        // A contact that no longer resolves, or has no numbers left, is reported
                        // as deleted. Otherwise a hashCode that differs from the stored snapshot
                        // is reported as an update and becomes the new snapshot.
                        Contact temp = ContactManager.getInstanceInternal().getContactInfo(
                                contactRef.getContactId(), contactRef.getLookupKey());

                        /*
                         * Checks if the contact was deleted and if it was notify the listeners of
                         * that
                         */
                        if (temp == null || temp.getNumbers() == null || temp.getNumbersCount() == 0) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                                    "Contact deleted. Contact=" + contactRef);
                            ContactManager.getInstanceInternal().notifyContactDeleted(
                                    contactRef);
                        } else if (contactsObserved.containsKey(contactRef)) {
                            /*
                             * If the hashcode of this contact is different from the one saved it
                             * means that the contact was updated
                             */
                            if (temp.hashCode() != contactsObserved.get(contactRef).intValue()) {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                                        "Contact updated. Contact=" + contactRef);
                                contactsObserved.put(contactRef, temp.hashCode());
                                ContactManager.getInstanceInternal().notifyContactUpdated(
                                        contactRef);
                            }
                        }

                        // Photo changes are checked separately, so in one pass a contact can get a
                        // deleted or updated notice and also a photo notice.
                        if (photosChanged.contains(contactRef.getContactId())) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                                    "Contact photo updated. Contact=" + contactRef);
                            ContactManager.getInstanceInternal().notifyContactPhotoUpdated(
                                    contactRef);
                        }
                    }

                    /* Notify that the address book was updated */
                    ContactManager.getInstanceInternal().notifyAddressBookUpdate();

                    /*
                     * Synchronize the raw contacts
                     */
                    ContactManager.getInstanceInternal().fullRawContactsSync();

                    /*
                     * Register on the contacts cache loaded callback to further update the polling
                     * list with phone numbers added or deleted
                     */
                    ContactManager.getInstanceInternal()
                            .subscribeCacheLoaded(new IContactCacheLoadedCallback() {

                                // Runs after the cache reload. It diffs cached numbers against the
                                // last snapshot and then replaces the snapshot, so each added or
                                // removed number is acted on once.
                                @Override
                                public void onCacheLoaded() {
                                    Set<String> cachedNumbers = ContactManager
                                            .getInstanceInternal().getCachedPhoneNumbers();

                                    /*
                                     * Update the capabilities polling list with phone numbers added
                                     */
                                    final Collection<String> numbersAdded = mChecker.get()
                                            .getNumbersAdded(cachedNumbers);
                                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Numbers added: "
                                            + numbersAdded);
                                    {
                                        Set<URI> newContactNumbers = new HashSet<URI>();
                                        for (String number : numbersAdded) {
                                            // Invalid numbers are skipped for polling, but
                                            // setNumbers still records them, so they are not
                                            // reported as added again.
                                            if (PhoneNumberUtils.isValidNumber(number)) {
                                                newContactNumbers.add(new URI(number));
                                            }
                                        }

                                        CapabilitiesManager.getInstance().addToPoolingList(
                                                newContactNumbers);
                                    }

                                    /*
                                     * Update the capabilities polling list with phone numbers
                                     * deleted
                                     */
                                    {
                                        Collection<String> temp = mChecker.get().getNumbersDeleted(
                                                cachedNumbers);
                                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                                                "Numbers deleted: " + temp);

                                        for (String number : temp) {
                                            if (PhoneNumberUtils.isValidNumber(number)) {
                                                CapabilitiesManager.getInstance()
                                                        .removeFromPooling(new URI(number));
                                            }
                                        }
                                    }

                                    // Saves the new list of numbers to the ContactChangesChecker
                                    mChecker.get().setNumbers(cachedNumbers);
                                }
                            });
                }
                    break;
                case INIT_MSG: {
                    // The returned set is discarded. The call only stores the starting photo
                    // versions, so the first real check reports only later changes.
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                            "Initializing contacts checker metadata");

                    /*
                     * Initialize the list of IDs with photo data
                     */
                    mChecker.get().getContactsPhotosChanged();

                    /*
                     * Initialize the list of numbers in ContactChangesChecker with the cached
                     * phone numbers
                     */
                    ContactManager.getInstanceInternal()
                            .subscribeCacheLoaded(new IContactCacheLoadedCallback() {
                                @Override
                                public void onCacheLoaded() {
                                    // Seeds the snapshot without touching the polling list, so
                                    // numbers present at startup are not reported as added on the
                                    // first check.
                                    Set<String> cachedNumbers = ContactManager
                                            .getInstanceInternal().getCachedPhoneNumbers();

                                    // Saves the new list of numbers to the ContactChangesChecker
                                    mChecker.get().setNumbers(cachedNumbers);
                                }
                            });
                }
                    break;
            }
        }
    }
}
