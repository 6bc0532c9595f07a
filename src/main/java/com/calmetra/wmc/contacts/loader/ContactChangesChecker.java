package com.calmetra.wmc.contacts.loader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactReference;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.chatlist.BitmapCache2;
import com.calmetra.wmc.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ContactChangesChecker
 *
 */
public class ContactChangesChecker extends BaseHandlerWorker {

    /**
     * Phone numbers from the contacts cache at the last check. Each flush compares against them to
     * add or remove capability polling entries.
     */
    private Set<String> numbers;
    private Map<ContactReference, Integer> contactHashes;
    /**
     * Maps contact id to photo data version as of the last check. Each getContactsPhotosChanged
     * call replaces the whole map.
     */
    private Map<Long, Long> photoVersions;

    /**
     * Constructor
     */
    public ContactChangesChecker() {
        this.logTag = "ContactChangesChecker";
        this.threadName = "ContactChangesChecker";

        this.numbers = new HashSet<>();
        this.photoVersions = new ConcurrentHashMap<>();
        // contactHashes is written from ad hoc threads, callers and the cache-loaded callback, so
        // it is a concurrent map.
        this.contactHashes = new ConcurrentHashMap<>();

        this.handlerThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        this.handlerThread.start();

        // Messages run on handlerThread's looper at background priority, not on the caller's
        // thread.
        this.handler = new ChangesHandler(handlerThread.getLooper(), this);

        // Initialization of internal variables
        sendEmptyMessage(ChangesHandler.HANDLER_INIT_CHECKER_METADATA);
    }

    /**
     * Method used to retrieve the Map with all the contacts being checked
     * for updates.
     *
     * @return Map with all contacts being checked for updates
     */
    private Map<ContactReference, Integer> getContactHashes() {
        return contactHashes;
    }

    /**
     * Subscribe contact updates
     *
     * @param contactRef Contact reference (id + lookupKey)
     */
    public void subscribeContactChanges(final ContactReference contactRef) {
        // Avoid subscribing the same contact more than once
        if (!contactHashes.containsKey(contactRef)) {
            Logger.debug(logTag, "Subscribing for contact changes. Contact=" + contactRef);
            // The lookup runs on its own thread so the caller is not blocked. Until the hash is
            // stored, a repeat call still passes the check above and starts another lookup.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Contact contact = ContactManager.getInstanceInternal().getContactInfo(contactRef.getContactId(),
                            contactRef.getLookupKey());
                    if (contact != null) {
                        // A null contact leaves the reference unsubscribed.
                        contactHashes.put(contactRef, contact.hashCode());
                    }
                }
            }).start();
        }
    }

    /**
     * Subscribe contact updates
     *
     * @param contactRef Contact reference (id + lookupKey)
     * @param hashCode   Contact hash code
     * @param showLog    True to log this operation, false otherwise
     */
    public void subscribeContactChanges(ContactReference contactRef, int hashCode, boolean showLog) {
        // Avoid subscribing the same contact more than once
        if (!contactHashes.containsKey(contactRef)) {
            if (showLog) {
                Logger.debug(logTag, "Subscribing for contact changes. Contact=" + contactRef);
            }
            // This hash is the baseline compared with Contact.hashCode() on the next flush, so it
            // must be computed the same way or every flush reports an update.
            contactHashes.put(contactRef, hashCode);
        }
    }

    /**
     * Unsubscribe contact updates.
     *
     * @param contactRef Contact reference
     */
    public void unsubscribeContactChanges(ContactReference contactRef) {
        if (contactHashes.containsKey(contactRef)) {
            Logger.debug(logTag, "Unsubscribing for contact changes. Contact=" + contactRef);
            contactHashes.remove(contactRef);
        }
    }

    /**
     * Check if contacts have new photos
     * and return their ids
     */
    public Set<Long> getContactsPhotosChanged() {
        Set<Long> changed = new HashSet<>();

        Map<Long, Long> tmpNewPhotoVers = ContactManager.getInstanceInternal().loadContactPhotoDataVersions();

        // Check for modified and added contact photos
        for (Long contactId : tmpNewPhotoVers.keySet()) {
            // Example: old {1:3, 2:5} and new {1:4, 3:1} give 1 (version changed) and 3 (added)
            // here, and 2 (removed) in the loop below, so the result is {1, 2, 3}.
            if (!photoVersions.containsKey(contactId) || !photoVersions.get(contactId).equals(tmpNewPhotoVers.get(contactId))) {
                changed.add(contactId);
            }
        }

        // Check for deleted contact photos
        for (Long contactId : photoVersions.keySet()) {
            if (!tmpNewPhotoVers.containsKey(contactId)) {
                changed.add(contactId);
            }
        }

        // Replacing the baseline means each call reports a change only once; a second call with no
        // new changes returns an empty set. The init message calls this only to seed the baseline.
        this.photoVersions = tmpNewPhotoVers;

        return changed;
    }

    /**
     * Check the numbers added.
     *
     * @param newNumbers New numbers
     * @return The numbers that were added
     */
    private Collection<String> getNumbersAdded(Set<String> newNumbers) {
        // Argument order decides the direction; getNumbersDeleted uses the same call with the sets
        // swapped.
        return AppUtils.difference(newNumbers, numbers);
    }

    /**
     * Check the numbers deleted.
     *
     * @param newNumbers New numbers
     * @return The numbers that were deleted
     */
    private Collection<String> getNumbersDeleted(Set<String> newNumbers) {
        return AppUtils.difference(numbers, newNumbers);
    }

    /**
     * Set the known numbers
     *
     * @param newNumbers New numbers
     */
    public void setNumbers(Set<String> newNumbers) {
        // Copied so later changes to the caller's set do not alter the baseline.
        this.numbers = new HashSet<>(newNumbers);
    }

    /**
     * Handle address book changes
     */
    public void handleAddressBookChange() {
        // Schedule the new address book changes checking
        if (!hasMessages(ChangesHandler.HANDLER_FLUSH_CHANGES)) {
            // Only one flush is queued at a time. Changes arriving within the 2000 ms window fold
            // into the pending flush and do not push it back.
            sendEmptyMessageDelayed(ChangesHandler.HANDLER_FLUSH_CHANGES,
                    ChangesHandler.CONTACTS_CHECK_ADDRESS_BOOK_CHANGES_TIME_MS);
            Logger.debug(logTag, "New address book checking scheduled in "
                    + ChangesHandler.CONTACTS_CHECK_ADDRESS_BOOK_CHANGES_TIME_MS + " ms");
        }
    }

    /**
     * Contacts changes checker handler class
     * This class is responsible for identifying contacts changes and reporting them
     * in bulk, using a minimum period to group the changes in bulks.
     *
     */
    private static class ChangesHandler extends Handler {
        private final String logTag = "ContactChangesCheckerHandler";
        /**
         * A weak reference so the handler does not keep the checker alive.
         */
        private WeakReference<ContactChangesChecker> checkerRef = null;

        private static final int HANDLER_FLUSH_CHANGES = 1;
        /**
         * Sent once from the constructor to seed the photo and number baselines. The first flush
         * then reports only changes made after that point.
         */
        private static final int HANDLER_INIT_CHECKER_METADATA = 2;

        // Delay before checking address book changes
        private static final int CONTACTS_CHECK_ADDRESS_BOOK_CHANGES_TIME_MS = 2000;

        /**
         * Constructor
         *
         * @param looper  Looper
         * @param checker Contacts changes checker
         */
        public ChangesHandler(Looper looper, ContactChangesChecker checker) {
            super(looper);
            this.checkerRef = new WeakReference<>(checker);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_FLUSH_CHANGES:

                    Logger.info(logTag, "Minimum check period elapsed, notify the listeners that a change occured");

                    // Clear the in-memory bitmap cache
                    BitmapCache2.getInstance().clearMemCache();

                    //Reload cache for thumbnails
                    ContactManager.getInstanceInternal().reloadInitialsPhotosCache();

                    // Photo changes and the old id set must be captured before initialLoadContacts
                    // reloads the cache, so the callback can compare before and after.
                    final Set<Long> changedPhotos = checkerRef.get().getContactsPhotosChanged();
                    final Set<Long> oldIds = ContactManager.getInstanceInternal().getCachedContactsIds();

                    ContactManager.getInstanceInternal().initialLoadContacts();

                    //Check if we have new contact photos
                    if (!changedPhotos.isEmpty()) {
                        Logger.debug(this.logTag, "Photo changes occurred on " + changedPhotos.size() + " contacts");

                        ContactManager.getInstanceInternal().reloadPhotosCache(changedPhotos);
                    }

                    ContactManager.getInstanceInternal().notifyAddressBookUpdate();

                    // Runs once the reloaded cache is available, using the changedPhotos and
                    // oldIds captured above.
                    ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {

                        @Override
                        public void onCacheLoaded() {
                            Map<ContactReference, Integer> contactHashes = checkerRef.get().getContactHashes();
                            //Verify which one of the subscribed contacts was updated
                            for (ContactReference contactRef : contactHashes.keySet()) {
                                Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactRef.getContactId());
                                // A contact missing from the cache or with no numbers is reported
                                // as deleted. It stays subscribed, so it is reported again on
                                // later flushes.
                                if (contact != null && contact.getNumbers() != null  && contact.getNumbersCount() != 0) {
                                    Integer oldHashCode = contactHashes.get(contactRef);
                                    Integer newHashCode = contact.hashCode();

                                    // A null old hash means the reference was unsubscribed
                                    // meanwhile; nothing is reported. On a change, the new hash
                                    // becomes the baseline so the next flush does not report the
                                    // same update.
                                    if (oldHashCode != null && !oldHashCode.equals(newHashCode)) {

                                        Logger.debug(logTag, "Contact updated. Contact=" + contactRef);

                                        //Notify contact changed
                                        ContactManager.getInstanceInternal().notifyContactUpdated(contactRef);
                                        //Set the new hashcode
                                        contactHashes.put(contactRef, newHashCode);
                                    }

                                } else {
                                  Logger.debug(logTag, "Contact deleted. Contact=" + contactRef);
                                  ContactManager.getInstanceInternal().notifyContactDeleted(contactRef);
                                }

                                // Photo updates are reported independently of the hash comparison,
                                // including for contacts just reported deleted.
                                if (changedPhotos.contains(contactRef.getContactId())) {
                                    Logger.debug(logTag, "Contact photo updated. Contact=" + contactRef);
                                    ContactManager.getInstanceInternal().notifyContactPhotoUpdated(contactRef);
                                }
                            }

                            //Detect new contact ids added
                            final Set<Long> newIds = ContactManager.getInstanceInternal().getCachedContactsIds();
                            // addedIds keeps the full new set because newIds is reduced to only
                            // additions in place. Example: old {1,2} and new {2,3} leave newIds
                            // {3} and deletedIds {1}.
                            final Set<Long> addedIds = new HashSet<>(newIds);
                            final Set<Long> deletedIds = new HashSet<>(oldIds);
                            newIds.removeAll(oldIds);

                            //Notify new added contacts
                            for (Long id : newIds) {
                                Contact contact = ContactManager.getInstanceInternal().getCachedContactById(id);
                                if (contact != null) {
                                    ContactManager.getInstanceInternal().notifyContactAdded(contact);
                                }
                            }

                            //Detect contact ids deleted
                            deletedIds.removeAll(addedIds);

                            //Notify deleted contacts
                            for (Long id : deletedIds) {
                                ContactManager.getInstanceInternal().notifyContactDeleted(id);
                            }

                            //Check if we have new descriptor numbers
                            final Set<String> newNumbers =
                                    ContactManager.getInstanceInternal().getCachedPhoneNumbers();

                            // check the numbers added
                            final Collection<String> numbersAdded = checkerRef.get().getNumbersAdded(newNumbers);
                            Logger.debug(logTag, "Numbers added: " + numbersAdded);
                            final Set<URI> uriNumbersAdded = new HashSet<>();
                            for (String number : numbersAdded) {
                                // Invalid numbers are skipped. A URI build failure is logged, so
                                // one bad number does not stop the rest.
                                if (PhoneNumberUtils.isValidNumber(number)) {
                                    try {
                                        URI uri = COMLibApp.comLibInstance().uri().builder(number).build();
                                        uriNumbersAdded.add(uri);
                                    } catch (IllegalArgumentException e) {
                                        Logger.error(logTag, "Error adding number ex: " + e.getMessage());
                                    }
                                }
                            }

                            // Add the new numbers to the capabilities pooling
                            CapabilitiesManager.getInstance().addOrSetPoolingList(uriNumbersAdded);

                            // check the numbers deleted
                            final Collection<String> numbersDeleted = checkerRef.get().getNumbersDeleted(newNumbers);
                            Logger.debug(logTag, "Numbers deleted: " + numbersDeleted);

                            for (String number : numbersDeleted) {
                                if (PhoneNumberUtils.isValidNumber(number)) {
                                    try {
                                        URI uri = COMLibApp.comLibInstance().uri().builder(number).build();
                                        CapabilitiesManager.getInstance().removeFromPooling(uri);
                                    } catch (IllegalArgumentException e) {
                                       Logger.error(logTag, "Error removing number ex: " + e.getMessage());
                                   }
                                }
                            }

                            checkerRef.get().setNumbers(newNumbers);

                            addedIds.clear();
                            deletedIds.clear();
                        }
                    });

                    break;
                case HANDLER_INIT_CHECKER_METADATA:
                    // Initialize / update the contacts descriptors numbers
                    Logger.debug(logTag, "Initializing contacts checker metadata");

                    checkerRef.get().getContactsPhotosChanged();

                    //Check contact descriptor numbers as soon as the contacts cache is loaded
                    ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
                        @Override
                        public void onCacheLoaded() {
                            final Set<String> newNumbers =
                                ContactManager.getInstanceInternal().getCachedPhoneNumbers();
                            checkerRef.get().setNumbers(newNumbers);
                        }
                    });
                    break;

            } //end switch
        }
    }

}
