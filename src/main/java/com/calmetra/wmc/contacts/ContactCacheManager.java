package com.calmetra.wmc.contacts;

import android.os.Process;
import android.text.TextUtils;

import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.Email;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.utils.ContactSettings;
import com.calmetra.wmc.utils.ContactUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Caches contacts by id, contact ids by international phone number, and contacts by name initial.
 * Loads run on background threads.
 */
public class ContactCacheManager {

    /**
     * The map of contact names grouped by initial letter
     */
    private Map<String, List<Contact>> contactsByInitial;

    /**
     * True if the contacts cache has been loaded, false otherwise.
     */
    private boolean loaded = false;

    /**
     * True if a contacts cache reload is ongoing, false otherwise.
     */
    private volatile boolean loading = false;

    /**
     * True if another reload should be performed as soon as the current one finishes
     */
    private volatile boolean reloadPending = false;

    /**
     * Object to synchronize access when the indexed numbers map is being used.
     */
    private final Object numbersLock = new Object();

    /**
     * Object to synchronize access when the names index is being used.
     */
    private final Object indexLock = new Object();

    /**
     * The map of contacts by id
     */
    private Map<Long, Contact> contactsById;

    /**
     * The map of contacts by id being built by the running load
     */
    private Map<Long, Contact> loadingContactsById;

    /**
     * The map of contacts' id indexed by phone number
     */
    private Map<String, List<Long>> idsByNumber;

    /**
     * The list of contact cache load callbacks
     */
    private List<IContactCacheLoadedCallback> loadedCallbacks;

    ContactCacheManager() {
        contactsById = new ConcurrentHashMap<>();
        idsByNumber = new ConcurrentHashMap<>();
        loadedCallbacks = new CopyOnWriteArrayList<>();
    }

    /**
     * Load contact id's and phone numbers to cache
     */
    void loadContacts() {
        loadContactData(false, true);
    }

    /**
     * Load all contacts and its information to cache.
     *
     * @param loadPhotos Flag indicating whether contact photos should be loaded.
     * @param loadEmails Flag indicating whether contact emails should be loaded.
     */
    private synchronized void loadContactData(final boolean loadPhotos, final boolean loadEmails) {
        Logger.info("ContactCacheManager", "loadContacts: Loading contact data to cache...");

        // Only one load runs at a time. Any number of requests made during a load collapse into
        // one extra load after it. That extra load uses the flags of the load that just finished.
        if (loading) {
            reloadPending = true;
        } else {
            loading = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // Pre-load all contacts data
                    loadingContactsById = ContactManager.getInstanceInternal().getAllcontacts();

                    // Pre-load all contacts' phone numbers
                    Map<String, List<Long>> newIds = buildPhoneNumberMap();
                    contactsById = loadingContactsById;
                    // With an empty number map, emails are not loaded, yet the cache is still
                    // marked loaded.
                    if (newIds.size() != 0) {
                        synchronized (numbersLock) {
                            idsByNumber = newIds;

                            // Index contact names by initial
                            indexContactNames();
                        }

                        if(loadEmails){
                            loadEmails();
                        }
                        Logger.info("ContactCacheManager", "loadContacts: Phone numbers loaded!");

                        // Loading is done
                        loading = false;
                        // The cache is marked loaded before callbacks are notified and before
                        // photos load. From here on, subscribeCacheLoaded notifies at once.
                        loaded = true;

                        // Pre-load all contacts' photos
                        if (loadPhotos) {
                            loadContactPhotos(contactsById.keySet());
                        }
                    } else {
                        synchronized (numbersLock) {
                            idsByNumber = newIds;

                            // Index contact names by initial
                            indexContactNames();
                        }

                        // Loading is done
                        loading = false;
                        loaded = true;
                    }

                    // Notify callbacks if there is no reload pending
                    if (!reloadPending && !loadedCallbacks.isEmpty()) {
                        for (IContactCacheLoadedCallback callback : loadedCallbacks) {
                            notifyCallback(callback);
                            loadedCallbacks.remove(callback);
                        }
                    }

                    synchronized (ContactCacheManager.this) {
                        if (reloadPending) {
                            reloadPending = false;
                            // loading is normally false here, so this call starts a new load thread.
                            // If another load has already started, it sets reloadPending again.
                            loadContactData(loadPhotos, loadEmails);
                        }
                    }
                }
            }).start();
        }
    }

    private void indexContactNames() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (indexLock) {
                    contactsByInitial = new HashMap<>();
                    for (Contact contact : contactsById.values()) {
                        // Index by first name
                        String firstName = contact.getFirstName();
                        if (!TextUtils.isEmpty(firstName)) {
                            String[] words = firstName.split(" ");
                            for (String word : words) {
                                if (!TextUtils.isEmpty(word)) {
                                    // Every space-separated word is indexed by its lowercased
                                    // first character. For example, "Élodie Ann" goes under "é",
                                    // "e" and "a".
                                    String initial = word.substring(0, 1).toLowerCase();

                                    addToIndex(initial, contact);

                                    // If the initial has accents, index by filtered initial too
                                    String strippedInitial = stripAccents(initial);
                                    // A stripped initial is added only when stripping changed it
                                    // and left something. An initial made entirely of non-ASCII
                                    // characters is indexed under its original form only.
                                    if (!TextUtils.isEmpty(strippedInitial) && !initial.equals(strippedInitial)) {
                                        addToIndex(strippedInitial, contact);
                                    }
                                }
                            }
                        }

                        // Index by surname
                        String surname = contact.getSurname();
                        if (!TextUtils.isEmpty(surname)) {
                            String[] words = surname.split(" ");
                            for (String word : words) {
                                if (!TextUtils.isEmpty(word)) {
                                    String initial = word.substring(0, 1).toLowerCase();

                                    addToIndex(initial, contact);

                                    // If the initial has accents, index by filtered initial too
                                    String strippedInitial = stripAccents(initial);
                                    if (!TextUtils.isEmpty(strippedInitial) && !initial.equals(strippedInitial)) {
                                        addToIndex(strippedInitial, contact);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * This is called only under indexLock on the indexing thread. The lists are plain ArrayLists
     * that get no other synchronization here.
     */
    private void addToIndex(String initial, Contact contact) {
        List<Contact> contacts = contactsByInitial.get(initial);
        if (contacts == null) {
            contacts = new ArrayList<>();
            contactsByInitial.put(initial, contacts);
        }
        contacts.add(contact);
    }

    private String stripAccents(String text) {
        // NFD splits "é" into "e" plus a combining accent. Dropping non-ASCII characters then
        // leaves "e".
        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        return text.replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Build a map of contact numbers indexed by international formatted number.
     * All contacts available on the device address book are added to the phone numbers map.
     *
     * @return The map of contact numbers indexed by international formatted number.
     */
    private Map<String, List<Long>> buildPhoneNumberMap() {
        Map<Long, Map<String, Short>> numbers = ContactManager.getInstanceInternal().getAllPhoneNumbersById();
        Map<String, List<Long>> newIds = new ConcurrentHashMap<>();

        // Iterate through the list of contacts and only keep those that have phone numbers
        Iterator<Long> iterator = loadingContactsById.keySet().iterator();
        long key;
        while (iterator.hasNext()) {
            key = iterator.next();
            // A contact with no phone numbers is removed from loadingContactsById in the else branch.
            if (numbers.containsKey(key) && !numbers.get(key).isEmpty()) {

                // Iterate through the phone numbers of the contact
                for (Map.Entry<String, Short> entry : numbers.get(key).entrySet()) {
                    String strNumber = entry.getKey().trim();
                    // Numbers already on the contact, numbers with a null type, and numbers blank
                    // after trimming are skipped.
                    if (loadingContactsById.get(key).hasNumber(strNumber)
                            || entry.getValue() == null
                            || TextUtils.isEmpty(strNumber)) {
                        continue;
                    }
                    if (!PhoneNumberUtils.isValidNumber(strNumber)) {
                        continue;
                    }

                    PhoneNumber number;
                    try {
                        number = new PhoneNumber(strNumber, entry.getValue());
                    } catch (Exception e) {
                        // A number the PhoneNumber constructor rejects is skipped, not fatal to
                        // the load.
                        continue;
                    }
                    loadingContactsById.get(key).addNumber(number);

                    // Nominal field will give the international formatted number
                    String nominal = number.getInternationalValue();
                    // When the SIM reports a country code, the value is kept as
                    // getInternationalValue returned it. Only an empty SIM code triggers
                    // conversion with the default country code.
                    if (!PhoneNumberUtils.isInternationalNumber(nominal)) {
                        // If the SIM country code is not available, use the default country code
                        String countryIso = COMLibApp.comLibInstance().apis().simManager().getUtilsConfiguration().getCountryCode();
                        if (TextUtils.isEmpty(countryIso)) {
                            countryIso = ContactSettings.getDefaultCountryCode(AppContextHolder.getContext());
                            if (!TextUtils.isEmpty(countryIso)) {
                                nominal = COMLibApp.phoneUtils().toInternationalFormat(nominal, countryIso);
                            }
                        }
                    }

                    // Add the number formatted in 'international' format so we can search all existing numbers on the address book
                    if (!newIds.containsKey(nominal)) {
                        newIds.put(nominal, new ArrayList<Long>());
                    }
                    newIds.get(nominal).add(key);
                }
            } else {
                iterator.remove();
            }
        }

        return newIds;
    }

    /**
     * Add the email addresses to all cached contacts that have them
     */
    private void loadEmails() {
        Map<Long, List<String>> emails = ContactManager.getInstanceInternal().getAllEmailsById();

        for (long key : contactsById.keySet()) {
            if (emails.containsKey(key)) {
                // Iterate through the emails of the contact and add to the contact
                for (String emailAddress : emails.get(key)) {
                    Email email = new Email(emailAddress);
                    contactsById.get(key).addEmail(email);
                }
            }
        }
    }

    /**
     * Load photos of contacts with the specified ids to cache.
     */
    void loadContactPhotos(Set<Long> contactIds) {
        Logger.info("ContactCacheManager", "loadContactPhotos: Loading contact photos...");
        for (long contactId : contactIds) {
            ContactManager.getInstanceInternal().reloadCachedPhoto(contactId, false, false, null, true);
            ContactManager.getInstanceInternal().reloadCachedPhoto(contactId, true, false, null, false);
        }
    }

    /**
     * Subscribe for cache loaded notifications.
     *
     * @param callback the callback
     */
    public void subscribeCacheLoaded(IContactCacheLoadedCallback callback) {
        if (callback != null) {
            // When loaded and not loading, the callback runs immediately on the caller's thread.
            // Otherwise it is queued until the running load finishes. Before any load has started,
            // it waits for loadContacts.
            if (loaded && !loading) {
                notifyCallback(callback);
            } else {
                loadedCallbacks.add(callback);
            }
        }
    }

    /**
     * Notify a callback of cache load.
     *
     * @param callback the callback
     */
    private void notifyCallback(IContactCacheLoadedCallback callback) {
        callback.onCacheLoaded();
    }

    /**
     * Get the cached contacts that match the filter
     *
     * @param filter Filter for the contact list
     * @return The contacts
     */
    public Set<Contact> getCachedContacts(String filter) {
        Set<Contact> contacts;
        if (!TextUtils.isEmpty(filter)) {
            contacts = new HashSet<>();
            for (Contact contact : contactsById.values()) {
                if (ContactUtils.search(filter, contact).getMatchStatus().match()) {
                    contacts.add(contact);
                }
            }
        } else {
            contacts = new HashSet<>(contactsById.values());
        }
        return contacts;
    }

    /**
     * Get the contacts that have the initial specified
     *
     * @param initial The contacts' initials to match
     */
    List<Contact> getContactsByInitial(String initial) {
        List<Contact> contacts;
        // Before the first indexing this returns an empty list. Otherwise the index's own list is
        // returned, not a copy. The lookup is lowercased, so "A" finds "a".
        synchronized (indexLock) {
            if (TextUtils.isEmpty(initial) || contactsByInitial == null) {
                contacts = new ArrayList<>();
            } else {
                String lowerCaseInitial = initial.toLowerCase();
                contacts = contactsByInitial.get(lowerCaseInitial);
                if (contacts == null) {
                    contacts = new ArrayList<>();
                }
            }
        }
        return contacts;
    }

    /**
     * Check if the cached contacts map is already indexed.
     *
     * @return true if the cached contacts map is already indexed, false otherwise.
     */
    boolean isIndexed() {
        synchronized (indexLock) {
            return (contactsByInitial != null);
        }
    }

    /**
     * Get the cached contacts sorted by name
     *
     * @param filter Filter for the contact list
     * @return The contacts
     */
    public List<Contact> getCachedContactsSortedList(String filter) {
        List<Contact> contacts;
        if (!TextUtils.isEmpty(filter)) {
            contacts = new ArrayList<>();
            for (Contact contact : contactsById.values()) {
                if (ContactUtils.search(filter, contact).getMatchStatus().match()) {
                    contacts.add(contact);
                }
            }
        } else {
            contacts = new ArrayList<>(contactsById.values());
        }
        Collections.sort(contacts);
        return contacts;
    }

    /**
     * Obtain the ids of all contacts in cache.
     *
     * @return the set of ids
     */
    public Set<Long> getCachedContactsIds() {
        return new HashSet<>(contactsById.keySet());
    }

    /**
     * Get the contact associated to the id specified
     *
     * @param contactId The id of the contact
     * @return The contact
     */
    public Contact getContactById(long contactId) {
        // Returns null for an id that is not cached.
        return contactsById.containsKey(contactId) ? contactsById.get(contactId) : null;
    }

    /**
     * Get contacts associated to the number given as argument.
     *
     * @param number The phone number.
     * @return A list of contacts.
     */
    public List<Contact> getContactsByNumber(String number) {
        // The query is converted with the one-argument toInternationalFormat. It matches only if
        // that yields the same string as the keys built in buildPhoneNumberMap.
        String toSearch = COMLibApp.phoneUtils().toInternationalFormat(number);
        List<Contact> results = new ArrayList<>();
        synchronized (numbersLock) {
            if (idsByNumber.containsKey(toSearch)) {
                Contact contact;
                for (long id : idsByNumber.get(toSearch)) {
                    contact = getContactById(id);
                    if (contact != null) {
                        results.add(contact);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Get all phone numbers available on the device.
     *
     * @return the set of numbers
     */
    public Set<String> getAllPhoneNumbers() {
        // This is a view of the current map's keys, not a copy. A later load replaces the map, so
        // this set keeps reflecting the old one.
        return idsByNumber.keySet();
    }

    /**
     * Check if the cache is being loaded.
     *
     * @return true if the cache is being loaded, false otherwise.
     */
    public boolean isCachedLoading() {
        // Treat not loaded case as if it is loading
        return (!loaded || loading);
    }

}
