/*
 * Keeps registries of contact-change callbacks and forwards address book events to them. There is
 * one list of general callbacks and, for each ContactReference, a list of specific callbacks. Each
 * subscribe and unsubscribe call does its work on a new background thread, so it returns before
 * the registry changes. The first subscription registers a single ContentObserver on the contacts
 * data URI. That observer flags unsubscribed modules as having missed changes and passes each
 * change to a ContactChangesChecker, which is also told of each per-contact subscription. The
 * notify methods are the outbound path, and each waits for the contact manager's cache-loaded
 * callback before calling any listener.
 */
package com.calmetra.wmc.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;

import com.ixvoza.common_library.contacts.cb.IBaseContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.ISpecificContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactReference;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.contacts.loader.ContactChangesChecker;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This object will receive notifications when address book content changes are detected.
 */
public class AddressBookListener {

    /**
     * The registered observer for address book changes
     */
    private AddressBookObserver observer;

    /**
     * True if listening for changes in the address book, false otherwise
     */
    private boolean registered = false;

    /**
     * Flags of unsubscribed modules, by class name, telling whether changes were detected meanwhile
     */
    private Map<String, Boolean> pendingGeneralUpdates;

    /**
     * The list of general contact update callbacks
     */
    private List<IGeneralContactUpdateCallback> generalCallbacks;

    /**
     * The map of specific contact update callbacks
     */
    private Map<ContactReference, List<ISpecificContactUpdateCallback>> specificCallbacks;

    /**
     * The content resolver
     */
    private ContentResolver contentResolver;

    /**
     * Told of each per-contact subscription and of each removal of an emptied contact entry, and
     * given every address book change the observer receives.
     */
    private ContactChangesChecker cacheManager;

    /**
     * Constructor.
     *
     * @param context The application context
     */
    public AddressBookListener(Context context) {
        cacheManager = new ContactChangesChecker();
        contentResolver = context.getContentResolver();
        // Concurrent collections are needed because the background subscription threads change
        // these while notifications iterate them. CopyOnWriteArrayList iterates a snapshot, so a
        // callback removed during a delivery round may still be called in that round.
        generalCallbacks = new CopyOnWriteArrayList<>();
        specificCallbacks = new ConcurrentHashMap<>();
        pendingGeneralUpdates = new ConcurrentHashMap<>();
    }

    /**
     * Notify all general listeners of a contact update
     */
    public void notifyContactsUpdate() {
        // Delivery waits for subscribeCacheLoaded to call back. If the cache is not ready yet,
        // listeners are called later, on whatever thread runs that callback.
        ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                for (IGeneralContactUpdateCallback callback : generalCallbacks) {
                    callback.onContactsChanged();
                }
            }
        });

    }

    /**
     * Notify all specific listeners of a contact update
     *
     * @param contactReference The contact that just changed
     */
    public void notifyContactUpdate(final ContactReference contactReference) {
        ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                // The lookup uses the equals and hashCode of ContactReference, so the reference
                // must match the one used at subscription. A contact nobody subscribed to gives
                // null, and nothing is delivered.
                List<ISpecificContactUpdateCallback> callbacks = specificCallbacks.get(contactReference);
                if (callbacks != null) {
                    for (ISpecificContactUpdateCallback callback : callbacks) {
                        // Specific listeners get only the numeric contact id here. The delete
                        // overload below passes the whole reference instead.
                        callback.onContactChanged(contactReference.getContactId());
                    }
                }
            }
        });

    }

    /**
     * Notify all specific listeners of a contact photo update
     *
     * @param contactReference The contact that just changed
     */
    public void notifyContactPhotoUpdate(final ContactReference contactReference) {
        ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {

                List<ISpecificContactUpdateCallback> callbacks = specificCallbacks.get(contactReference);
                if (callbacks != null) {
                    for (ISpecificContactUpdateCallback callback : callbacks) {
                        callback.onContactPhotoChanged(contactReference.getContactId());
                    }
                }
            }
        });

    }

    /**
     * Notify all specific listeners of a contact delete
     */
    public void notifyContactDeleted(final ContactReference contactReference) {
        ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                List<ISpecificContactUpdateCallback> callbacks = specificCallbacks.get(contactReference);
                if (callbacks != null) {
                    for (ISpecificContactUpdateCallback callback : callbacks) {
                        // This overload reaches only the listeners registered for this contact.
                        // The long-id overload further down reaches only general listeners.
                        callback.onContactDeleted(contactReference);
                    }
                }
            }
        });

    }

    /**
     * Notify all general listeners of a contact add
     *
     * @param contact The new contact
     */
    public void notifyContactAdded(final Contact contact) {
        ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                for (IGeneralContactUpdateCallback callback : generalCallbacks) {
                    callback.onContactAdded(contact);
                }
            }
        });

    }

    /**
     * Notify all general listeners of a contact delete
     *
     * @param contactId The id of the contact that was deleted
     */
    public void notifyContactDeleted(final long contactId) {
        ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                for (IGeneralContactUpdateCallback callback : generalCallbacks) {
                    callback.onContactDeleted(contactId);
                }
            }
        });

    }

    /**
     * Registers for general content changes on the WMC Contact Manager
     */
    public void subscribeContactChanges(final IGeneralContactUpdateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // The class name, not the instance, is the key for missed-change tracking, so a
                // new instance of a module picks up a flag left by an earlier instance of the same
                // class.
                String moduleClass = callback.getClass().getName();

                Logger.debug("AddressBookListener", "Subscribing module for general contact changes: " + moduleClass);
                // CopyOnWriteArrayList accepts duplicates: subscribing the same callback twice
                // makes it notified twice per event.
                generalCallbacks.add(callback);
                startMonitoringIfNeeded();
                Logger.debug("AddressBookListener", "Module subscribed. Modules listening for general contact changes: " + generalCallbacks);

                // Notify general content changes if necessary
                boolean changesWereDetected = false;
                if (pendingGeneralUpdates != null && pendingGeneralUpdates.containsKey(moduleClass)) {
                    try {
                        // Unboxing a null value throws if another thread removed the key after
                        // containsKey; the catch then leaves changesWereDetected false.
                        changesWereDetected = pendingGeneralUpdates.get(moduleClass);
                    } catch (Exception e) {
                    }

                    // Removing the key ends tracking for this module, because the observer only
                    // flips flags that already exist.
                    pendingGeneralUpdates.remove(moduleClass);
                }
                if (changesWereDetected) {
                    // Example: a module unsubscribes, storing false; the address book changes, and
                    // the observer sets it to true; on resubscription this one catch-up call is
                    // made.
                    callback.onContactsChanged();
                }

            }
        }).start();
    }

    /**
     * Un-registers for general content changes on the WMC Contact Manager
     */
    public void unsubscribeContactChanges(final IBaseContactUpdateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                String moduleClass = callback.getClass().getName();
                Logger.debug("AddressBookListener", "Unsubscribing module for general contact changes: " + moduleClass);

                // Stop listening for general contact changes
                if (generalCallbacks.contains(callback)) {
                    // Only modules that were general subscribers get a tracking flag, initialised
                    // to false so that only changes after this point count.
                    pendingGeneralUpdates.put(moduleClass, false);
                    generalCallbacks.remove(callback);
                }
                // Remove this module from all specific content changes listeners
                for (Map.Entry<ContactReference, List<ISpecificContactUpdateCallback>> entry : specificCallbacks.entrySet()) {
                    // The same callback object is also removed from every per-contact list, so one
                    // call detaches a module from both kinds of registration.
                    if (entry.getValue() != null && entry.getValue().contains(callback)) {
                        entry.getValue().remove(callback);
                    }
                }
                // Entries emptied above are dropped here, which also unsubscribes those contacts
                // from cacheManager.
                removeEmptySpecificCallbacks();
                startMonitoringIfNeeded();
            }
        }).start();
    }

    /**
     * Registers for specific contact changes on the WMC Contact Manager
     */
    public void subscribeContactChanges(final ISpecificContactUpdateCallback callback, final ContactReference contactReference) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Logger.debug("AddressBookListener", "Subscribing module for specific contact changes: " + callback.getClass().getName() + "; Contact=" + contactReference);

                // Holding the map lock makes create-then-add atomic with respect to
                // removeEmptySpecificCallbacks, which holds the same lock. Otherwise a freshly
                // created empty list could be removed just before the add, and the subscription
                // would be lost.
                synchronized (specificCallbacks) {
                    if (!specificCallbacks.containsKey(contactReference)) {
                        specificCallbacks.put(contactReference, new CopyOnWriteArrayList<ISpecificContactUpdateCallback>());
                    }
                    List<ISpecificContactUpdateCallback> callbacks = specificCallbacks.get(contactReference);
                    if (callbacks != null) {
                        callbacks.add(callback);
                    }
                }

                Logger.debug("AddressBookListener", "Module subscribed. Modules listening for specific contact changes: " + specificCallbacks);
                startMonitoringIfNeeded();

                // cacheManager learns about the contact only after the callback list exists, so
                // any change it reports has a listener entry to reach.
                cacheManager.subscribeContactChanges(contactReference);

            }
        }).start();
    }

    /**
     * Un-registers for specific contact changes on the WMC Contact Manager
     */
    public void unsubscribeContactChanges(final ISpecificContactUpdateCallback callback, final ContactReference contactReference) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Logger.debug("AddressBookListener", "Unsubscribing module for specific contact changes: " + callback.getClass().getName() + "; Contact=" + contactReference);

                List<ISpecificContactUpdateCallback> callbacks = specificCallbacks.get(contactReference);
                if (callbacks != null) {
                    // Only one occurrence is removed, so a callback subscribed twice to the same
                    // contact stays registered once.
                    callbacks.remove(callback);
                }
                removeEmptySpecificCallbacks();
                startMonitoringIfNeeded();
            }
        }).start();
    }

    /**
     * Registers for content changes on all contacts
     */
    public void subscribeAllContactsChanges(final ISpecificContactUpdateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Logger.debug("AddressBookListener", "Subscribing module for all contacts changes: " + callback.getClass().getName());

                List<ISpecificContactUpdateCallback> callbacks;
                // Only contacts in the cache when this thread runs are covered; the loop registers
                // the callback under each contact's reference.
                for (Contact contact : ContactManager.getInstanceInternal().getCachedContacts()) {
                    synchronized (specificCallbacks) {
                        callbacks = specificCallbacks.get(contact.getReference());
                        if (callbacks == null) {
                            callbacks = new CopyOnWriteArrayList<>();
                            specificCallbacks.put(contact.getReference(), callbacks);
                        }
                        callbacks.add(callback);
                    }
                    // The contact's current hashCode is handed to cacheManager together with the
                    // reference.
                    cacheManager.subscribeContactChanges(contact.getReference(), contact.hashCode(), false);
                }

                startMonitoringIfNeeded();
                Logger.debug("AddressBookListener", "Module subscribed. Modules listening for all contacts changes");
            }
        }).start();
    }

    /**
     * Un-registers for content changes on all contacts
     */
    public void unsubscribeAllContactsChanges(final ISpecificContactUpdateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("AddressBookListener", "Unsubscribing module for all contacts changes: " + callback.getClass().getName());
                List<ISpecificContactUpdateCallback> callbacks;
                // Walks the current cache, so a contact that has since left the cache keeps this
                // callback in its list.
                for (Contact contact : ContactManager.getInstanceInternal().getCachedContacts()) {
                    callbacks = specificCallbacks.get(contact.getReference());
                    if (callbacks != null) {
                        callbacks.remove(callback);
                    }
                }
                removeEmptySpecificCallbacks();
                startMonitoringIfNeeded();
            }
        }).start();
    }

    /**
     * Remove empty references to contacts that are no longer listened
     */
    private void removeEmptySpecificCallbacks() {
        // Remove addresses that are no longer needed
        List<ISpecificContactUpdateCallback> callbacks;
        // The ConcurrentHashMap key-set iterator is weakly consistent, so it throws no
        // ConcurrentModificationException, and iterator.remove deletes the whole entry.
        Iterator<ContactReference> iterator = specificCallbacks.keySet().iterator();
        ContactReference ref;
        synchronized (specificCallbacks) {
            while (iterator.hasNext()) {
                ref = iterator.next();
                callbacks = specificCallbacks.get(ref);
                // A null list is skipped; only a present but empty list is dropped, which also
                // tells cacheManager to stop watching that contact.
                if (callbacks != null && callbacks.isEmpty()) {
                    iterator.remove();
                    cacheManager.unsubscribeContactChanges(ref);
                }
            }
        }
    }

    /**
     * Start monitoring address book changes if necessary
     */
    private void startMonitoringIfNeeded() {
        // The unlocked read of registered is only a fast path; startMonitoring checks again under
        // the object lock, so threads that race here still register one observer.
        if (!registered && (!specificCallbacks.isEmpty() || !generalCallbacks.isEmpty())) {
            startMonitoring();
        }
    }

    /**
     * Start monitoring address book changes
     */
    private synchronized void startMonitoring() {
        Logger.debug("AddressBookListener", "Starting Address Book Monitoring [registered=" + registered + "]");
        if (!registered) {
            // Register the observer for all address book changes
            observer = new AddressBookObserver();
            // With notifyForDescendants set to false, only notifications for this exact URI reach
            // the observer. registered is only ever set to true, so every later call after this
            // point does nothing.
            contentResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, false, observer);
            registered = true;
        }
    }

    /**
     * Listens for changes to the address book
     */
    private class AddressBookObserver extends ContentObserver {

        /**
         * Constructor.
         */
        public AddressBookObserver() {
            // A Handler on the main looper makes onChange run on the main thread.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // The content has changed. Handle the changes.
            for (String module : pendingGeneralUpdates.keySet()) {
                // Only modules that already have a flag, meaning they unsubscribed from general
                // changes, are marked. Currently subscribed modules have no entry and are not
                // affected here.
                pendingGeneralUpdates.put(module, true);
            }
            // The change is passed on after the flags are set.
            cacheManager.handleAddressBookChange();
        }
    }

}
