/*
 * Builds the item list behind a contacts RecyclerView, drawing on one of three sources chosen by
 * the host's list filter: the contact cache, a chatbot search, or the most-used contacts from
 * history. setData starts the load. The asynchronous callback then filters candidates by
 * `searchCriteria` and the filter code, and turns the surviving id-to-name pairs into sorted
 * ContactItems with per-letter first/last flags. It then replaces the inherited `items` on the UI
 * thread, inserts the optional header at index 0 and notifies the listener. Later info and
 * capability events either refresh the view or rebuild the list, using the subclass's
 * isContactVisible to decide.
 */
package com.calmetra.wmc.contacts.ui;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryMostUsedContactsFilter;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;
import com.calmetra.botmanagement.cb.IChatbotsSearchCallback;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.R;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.chatbots.ChatbotsManagerProvider;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactManagerApi;
import com.calmetra.wmc.contacts.ContactUtils;
import com.calmetra.wmc.contacts.ContactUtils.ContactNameField;
import com.calmetra.wmc.contacts.b.ChatbotItem;
import com.calmetra.wmc.contacts.b.ContactItem;
import com.calmetra.wmc.contacts.b.ContactItemList;
import com.calmetra.wmc.contacts.b.LetterHeaderItem;
import com.calmetra.wmc.contacts.b.ListItem;
import com.calmetra.wmc.contacts.a.ContactListLoadedListener;
import com.calmetra.wmc.contacts.a.ContactListView;
import com.calmetra.wmc.tellafriend.BatchInvitesManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Adapter for contacts list
 */
public abstract class AbstractContactsListAdapter extends BaseContactsListAdapter {

    /**
     * Text filter read by matchesSearch, by isSearchFilterActive and by the candidate selection in
     * onCacheLoaded. For the chatbot source it is read when setData runs; for cache sources it is
     * read when the cache callback fires. It must therefore be set before setData to take effect.
     */
    private String searchCriteria;
    /**
     * Overwritten by the constructor argument. getMostUsedContactItems declares a parameter of the
     * same name, so inside that method this field is shadowed.
     */
    boolean separatorsEnabled = true;

    AbstractContactsListAdapter(ContactListView contactsHost, boolean separatorsEnabled) {
        super(contactsHost);
        // Used as the log tag by Logger calls in this class; subclasses overwrite it after calling
        // super.
        tag = "AbstractContactsListAdapter";
        this.separatorsEnabled = separatorsEnabled;
        // RecyclerView calls onChanged for notifyDataSetChanged, not for range notifications. Only
        // full refreshes, such as those in applyInfoChanges and applyCapabilityChanges, reach this
        // hook.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // The empty-state check applies only to Android-backed filters; chatbot-filter
                // changes do not trigger it.
                if (ContactUtils.fromAndroid(AbstractContactsListAdapter.this.contactsHost.getListFilter())) {
                    AbstractContactsListAdapter.this.contactsHost.checkNoContactsVisibility();
                }
            }
        });
    }

    /**
     * Set data for this adapter
     *
     * @param callback the callback to be notified when the data has been loaded
     */
    public void setData(final ContactListLoadedListener callback) {
        // Filters other than Android-backed ones and 11 start no load, so the listener is never
        // called for them.
        if (ContactUtils.fromAndroid(contactsHost.getListFilter())) {
            ContactManager.getInstanceInternal().subscribeCacheLoaded(createCacheLoadedCallback(callback));
        } else if (contactsHost.getListFilter() == 11) {
            // The query uses whatever searchCriteria holds at this moment; a later
            // setSearchCriteria does not affect a search already started.
            ChatbotsManagerProvider.getInstance()
                    .getBotAPI()
                    .search(searchCriteria,
                            20,
                            0,
                            false,
                            createChatbotSearchCallback(callback));
        }
    }

    /**
     * Create the callback which will pair this class with the chatbots search
     *
     * @param callback the listener callback to be notified when the chatbots search started in {@link #setData(ContactListLoadedListener)} is completed.
     * @return the callback which will pair this class with the chatbots search
     */
    private IChatbotsSearchCallback createChatbotSearchCallback(final ContactListLoadedListener callback) {
        return new IChatbotsSearchCallback() {
            @Override
            public void onSearchResultSuccess(String query, @NonNull List<Chatbot> results) {
                // The result list is built before posting so the UI-thread runnable only swaps a
                // finished list.
                final List<ListItem> items = new ArrayList<>(results.size());
                for (Chatbot chatbot : results) {
                    items.add(new ChatbotItem(chatbot));
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is replaced, not mutated. Because the header goes in at index
                        // 0 afterwards, getContactsCount subtracts one while headerVisible is
                        // true.
                        AbstractContactsListAdapter.this.items = items;
                        if (headerVisible) {
                            AbstractContactsListAdapter.this.items.add(0, new ListItem(4));
                        }
                        if (callback != null) {
                            callback.onContactListLoaded();
                        }
                    }
                });
            }

            @Override
            public void onSearchResultFailed(String query) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed search still yields a list, empty except for the optional
                        // header, and still calls the listener, so the host is not left waiting.
                        AbstractContactsListAdapter.this.items = new ArrayList<>(1);
                        if (headerVisible) {
                            AbstractContactsListAdapter.this.items.add(0, new ListItem(4));
                        }
                        if (callback != null) {
                            callback.onContactListLoaded();
                        }
                    }
                });
            }
        };
    }

    /**
     * Create the callback which will notify UI thread when the filtered contacts were processed
     *
     * @param callback the ContactListLoadedListener to be notified on the UI thread
     * @return the callback which will notify UI thread when the filtered contacts were processed
     */
    private IContactCacheLoadedCallback createCacheLoadedCallback(final ContactListLoadedListener callback) {
        return new IContactCacheLoadedCallback() {
            @SuppressLint("WrongConstant")
            @Override
            public void onCacheLoaded() {
                // Maps contact id to {first name, surname}. Putting the same id twice keeps one
                // entry, so a contact reached through several initials appears once. sortContacts
                // consumes this map.
                final LongSparseArray<String[]> result = new LongSparseArray<>();
                Set<Contact> contacts;
                ContactManagerApi contactManager = ContactManager.getInstance();

                // The whole cache is scanned when there is no text, when the text is a valid phone
                // number, or when the by-initial index is not ready. Otherwise only contacts
                // indexed under each word's first character are gathered. For example, "ann smi"
                // collects the "a" and "s" buckets, and matchesSearch then narrows them.
                if (TextUtils.isEmpty(searchCriteria) || PhoneNumberUtils.isValidNumber(searchCriteria) || !contactManager.isCachedContactsByInitialInitialized()) {
                    contacts = ContactManager.getInstance().getCachedContacts();
                } else {
                    contacts = new HashSet<>();
                    // Splitting on single spaces yields empty strings for repeated spaces; these
                    // are skipped because substring(0, 1) would fail on them.
                    for (String word : searchCriteria.split(" ")) {
                        if (word.isEmpty()) {
                            continue;
                        }
                        contacts.addAll(ContactManager.getInstance().getCachedContactsByInitial(word.substring(0, 1)));
                    }
                }
                // In list mode 4, filters 1, 4 and 10 leave out RCS contacts.
                final boolean filterOwn = contactsHost.getListMode() == 4;
                switch (contactsHost.getListFilter()) {
                    // These filters add nothing, so the shared tail below publishes an empty list,
                    // apart from the header.
                    case -1:
                    case 3:
                    case 5:
                        break;
                    // RCS contacts that match the search, except those that only stand for the
                    // current user.
                    case 0:
                        for (Contact contact : contacts) {
                            if (contact.isRcs()
                                    && matchesSearch(contact)
                                    && !isSelfOnlyContact(contact)) {
                                result.put(contact.getId(),
                                        new String[]{contact.getFirstName(), contact.getSurname()});
                            }
                        }
                        break;
                    // Every candidate that matches the search, subject to the filterOwn exclusion.
                    case 1:
                        for (Contact contact : contacts) {
                            if (matchesSearch(contact)) {
                                if (!filterOwn || !contact.isRcs()) {
                                    result.put(contact.getId(),
                                            new String[]{contact.getFirstName(), contact.getSurname()});
                                }
                            }
                        }
                        break;
                    // Starred contacts that match the search.
                    case 2:
                        for (Contact contact : contacts) {
                            if (contact.isStarred()
                                    && matchesSearch(contact)) {
                                result.put(contact.getId(),
                                        new String[]{contact.getFirstName(), contact.getSurname()});
                            }
                        }
                        break;
                    // Matching contacts with at least one email address, subject to the filterOwn
                    // exclusion.
                    case 4:
                        for (Contact contact : contacts) {
                            if (matchesSearch(contact)
                                    && contact.getEmailsCount() > 0) {
                                if (!filterOwn || !contact.isRcs()) {
                                    result.put(contact.getId(),
                                            new String[]{contact.getFirstName(), contact.getSurname()});
                                }
                            }
                        }
                        break;
                    // Up to 10 most-used contacts from history, RCS or not. The list is published
                    // from the history callback, so this case returns instead of reaching the
                    // shared tail.
                    case 6:
                        HistoryMostUsedContactsFilter mostUsedfilterMms = new HistoryMostUsedContactsFilter();
                        mostUsedfilterMms.setValidPeriod(720L);
                        COMLibApp.comLibCoreInstance().apis().history().searchMostUsedContacts(new HistoryAPI.MostUsedContactsCallback() {
                            @Override
                            public void onContactsLoaded(List<URI> contacts) {
                                final List<ListItem> items = getMostUsedContactItems(contacts, 10, false, true);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AbstractContactsListAdapter.this.items = items;
                                        if (headerVisible) {
                                            AbstractContactsListAdapter.this.items.add(0, new ListItem(4));
                                        }
                                        if (callback != null) {
                                            callback.onContactListLoaded();
                                        }
                                    }
                                });
                            }
                        }, mostUsedfilterMms);
                        return;
                    // Like case 6, but passes excludeNonRcsItems = true, so only RCS contacts that
                    // do not stand solely for the user are kept.
                    case 7:
                        HistoryMostUsedContactsFilter mostUsedfilter = new HistoryMostUsedContactsFilter();
                        mostUsedfilter.setValidPeriod(720L);
                        COMLibApp.comLibCoreInstance().apis().history().searchMostUsedContacts(new HistoryAPI.MostUsedContactsCallback() {
                            @Override
                            public void onContactsLoaded(List<URI> contacts) {
                                final List<ListItem> items = getMostUsedContactItems(contacts, 10, true, true);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AbstractContactsListAdapter.this.items = items;
                                        if (headerVisible) {
                                            AbstractContactsListAdapter.this.items.add(0, new ListItem(4));
                                        }
                                        if (callback != null) {
                                            callback.onContactListLoaded();
                                        }
                                    }
                                });
                            }
                        }, mostUsedfilter);
                        return;
                    // Builds ContactItems directly instead of going through sortContacts. It
                    // therefore sets no per-letter flags, no blocked state, and does not skip
                    // contacts with an empty first name.
                    case 8:
                        final List<ListItem> items = new ArrayList<>();
                        for (Contact contact : contacts) {
                            if (contact.isRcs() && matchesSearch(contact) && !isSelfOnlyContact(contact)) {
                                ContactItem item
                                        = new ContactItem(contact.getId(),
                                        contact.getFirstName(),
                                        contact.getSurname());
                                items.add(item);
                            }
                        }
                        // If no comparator exists for the stored sort mode, the items stay in
                        // candidate-set iteration order.
                        Comparator comp = com.calmetra.wmc.utils.ContactUtils.getComparator(PreferencesHelper.getContactsSortMode(activity));
                        if (comp != null) {
                            Collections.sort(items, comp);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AbstractContactsListAdapter.this.items = items;
                                if (headerVisible) {
                                    AbstractContactsListAdapter.this.items.add(0, new ListItem(4));
                                }
                                if (callback != null) {
                                    callback.onContactListLoaded();
                                }
                            }
                        });
                        return;
                    // Requires the host activity to be a ContactPickerActivity; the cast throws
                    // otherwise. The list has two separately sorted groups. The first holds
                    // contacts for the numbers the picker supplies; the second holds inviteable
                    // numbers not in the first group and whose invite state is neither 2 nor 3.
                    case 9:
                        for (URI number : ((ContactPickerActivity) activity).getNumbers()) {
                            Contact contact = com.calmetra.wmc.utils.ContactUtils.getCachedContact(number.getUsername());
                            if (contact != null) {
                                if (matchesSearch(contact)) {
                                    result.put(contact.getId(), new String[]{contact.getFirstName(), contact.getSurname()});
                                }
                            }
                        }
                        // Sorted on its own so its letter flags restart; the second group gets its
                        // own flags when appended.
                        final List<ListItem> items2 = sortContacts(result);
                        LongSparseArray<String[]> nonSelectedResult = new LongSparseArray<>();
                        for (String number : BatchInvitesManager.getInstance().getAllInviteableNumbers()) {
                            Contact contact = com.calmetra.wmc.utils.ContactUtils.getCachedContact(number);
                            int invitationStatus = BatchInvitesManager.getInstance().getState(number);
                            // Filtering on result's keys keeps a contact already in the first
                            // group out of the second.
                            if (contact != null && matchesSearch(contact) && result.indexOfKey(contact.getId()) < 0 && invitationStatus != 3 && invitationStatus != 2) {
                                nonSelectedResult.put(contact.getId(), new String[]{contact.getFirstName(), contact.getSurname()});
                            }
                        }
                        items2.addAll(sortContacts(nonSelectedResult));
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AbstractContactsListAdapter.this.items = items2;
                                if (headerVisible) {
                                    AbstractContactsListAdapter.this.items.add(0, new ListItem(4));
                                }
                                if (callback != null) {
                                    callback.onContactListLoaded();
                                }
                            }
                        });
                        return;
                    // Builds up to two titled sections. When there is no search text, a most-used
                    // section of at most 4 contacts comes first, shown only if non-empty. An
                    // all-contacts section with every matching cached contact follows if any
                    // match.
                    case 10:
                        HistoryMostUsedContactsFilter mostUsedfilterAll = new HistoryMostUsedContactsFilter();
                        mostUsedfilterAll.setValidPeriod(720L);
                        COMLibApp.comLibCoreInstance().apis().history().searchMostUsedContacts(new HistoryAPI.MostUsedContactsCallback() {
                            @Override
                            public void onContactsLoaded(List<URI> contacts) {
                                final List<ListItem> items = new ArrayList<>();
                                final String[] titles = activity.getResources().getStringArray(R.array.contacts_list_page_titles);
                                if (TextUtils.isEmpty(searchCriteria)) {
                                    final ContactItemList mostUsedSection = getMostUsedContactSection(contacts, 4, false);
                                    if (!mostUsedSection.getItems().isEmpty()) {
                                        items.add(new LetterHeaderItem(titles[6]));
                                        items.add(mostUsedSection);
                                    }
                                }
                                // Iterates the full cache, not the initial-based candidate set
                                // chosen above, and fills `result` inside the history callback.
                                for (Contact contact : ContactManager.getInstanceInternal().getCachedContacts()) {
                                    if (matchesSearch(contact)) {
                                        if (!filterOwn || !contact.isRcs()) {
                                            result.put(contact.getId(), new String[]{contact.getFirstName(), contact.getSurname()});
                                        }
                                    }
                                }
                                if (result.size() > 0) {
                                    items.add(new LetterHeaderItem(titles[1]));
                                    items.addAll(sortContacts(result));
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AbstractContactsListAdapter.this.items = items;
                                        if (headerVisible) {
                                            AbstractContactsListAdapter.this.items.add(0, new ListItem(4));
                                        }
                                        if (callback != null) {
                                            callback.onContactListLoaded();
                                        }
                                    }
                                });
                            }
                        }, mostUsedfilterAll);
                        return;
                    // An unknown filter is logged and falls through to the shared tail with an
                    // empty result.
                    default:
                        Logger.warn(tag, "Invalid list mode: " + contactsHost.getListFilter());
                        break;
                }

                // Shared tail for filters -1, 0, 1, 2, 3, 4, 5 and unknown values.
                final List<ListItem> items = sortContacts(result);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AbstractContactsListAdapter.this.items = items;
                        if (headerVisible) {
                            AbstractContactsListAdapter.this.items.add(0, new ListItem(4));
                        }
                        if (callback != null) {
                            callback.onContactListLoaded();
                        }
                    }
                });
            }
        };
    }

    /**
     * Check if the contact holds the current user's number and none of its other numbers is RCS capable
     *
     * @param contact the contact to be verified
     * @return {@code true} if the contact only stands for the current user, {@code false} otherwise
     */
    private boolean isSelfOnlyContact(Contact contact) {
        // Null input yields false. Only the first number equal to the user's own triggers the
        // check, and the loop then stops. For example, a contact holding the user's number plus
        // one RCSe-capable number returns false; one holding only the user's number returns true.
        boolean isSelfOnlyContact = false;
        if (contact != null) {
            URI myNumber = AppUtils.getMyPhoneNumber();
            for (PhoneNumber contactNumber : contact.getNumbers()) {
                if (myNumber.equals(contactNumber.getInternationalValue())) {
                    boolean isRemainingNumbersRCSe = false;
                    for (PhoneNumber number : contact.getNumbers()) {
                        if (!myNumber.equals(number.getInternationalValue())) {
                            // A number whose capabilities are null counts as not RCSe.
                            Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(number, false, null);
                            if (caps != null && caps.isRCSe()) {
                                isRemainingNumbersRCSe = true;
                            }
                        }
                    }
                    isSelfOnlyContact = !isRemainingNumbersRCSe;
                    break;
                }
            }
        }
        return isSelfOnlyContact;
    }

    /**
     * Get the most used contacts items
     *
     * @param contacts           the list of most used contacts to be searched
     * @param maxCount           the maximum number of most used contacts
     * @param excludeNonRcsItems excludes non RCS contacts and contacts standing only for the current user
     * @param separatorsEnabled  whether the created items show a separator
     * @return list of most used contacts items
     */
    @NonNull
    private List<ListItem> getMostUsedContactItems(List<URI> contacts, int maxCount, boolean excludeNonRcsItems, boolean separatorsEnabled) {
        // Walks history entries in their given order, so earlier entries win the limited slots.
        List<ListItem> items = new ArrayList<>();
        for (URI contactNumber : contacts) {
            // Only the first cached contact for a number is used; numbers with no cached contact
            // are skipped.
            List<Contact> cachedContacts = ContactManager.getInstance().getCachedContactsByNumber(contactNumber.getUsername());
            if (cachedContacts != null && cachedContacts.size() > 0) {
                Contact contact = cachedContacts.get(0);
                boolean exists = false;
                // Linear scan by contact id, so two history numbers belonging to one contact
                // produce one item. The cast holds because only ContactItems are added here.
                for (int i = 0; i < items.size(); i++) {
                    if (((ContactItem) items.get(i)).getContactId() == contact.getId()) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    if (!excludeNonRcsItems || contact.isRcs()) {
                        if (matchesSearch(contact)) {
                            // Blocked contacts are left out regardless of the RCS flag.
                            if (!BlacklistManager.getInstance().isBlocked(contact)) {
                                if (!excludeNonRcsItems || !isSelfOnlyContact(contact)) {
                                    ContactItem item = new ContactItem(contact.getId(), contact.getFirstName(), contact.getSurname());
                                    item.setSeparatorEnabled(separatorsEnabled);
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
            }
            // Checked after every history entry, so the walk stops as soon as maxCount items are
            // kept. With maxCount 10, an 11th match is never examined.
            if (items.size() >= maxCount) break;
        }
        return items;
    }

    /**
     * Get the most used contacts section
     *
     * @param contacts           the list of most used contacts to be searched
     * @param maxCount           the maximum number of most used contacts
     * @param excludeNonRcsItems excludes non RCS contacts and contacts standing only for the current user
     * @return section containing the most used contacts
     */
    @NonNull
    private ContactItemList getMostUsedContactSection(List<URI> contacts, int maxCount, boolean excludeNonRcsItems) {
        // Same selection rules as getMostUsedContactItems, but collects into a single
        // ContactItemList section and leaves the separator flag at its default.
        ContactItemList mostUsedSection = new ContactItemList();
        for (URI contactNumber : contacts) {
            List<Contact> cachedContacts = ContactManager.getInstance().getCachedContactsByNumber(contactNumber.getUsername());
            if (cachedContacts != null && cachedContacts.size() > 0) {
                Contact contact = cachedContacts.get(0);
                boolean exists = false;
                for (int i = 0; i < mostUsedSection.getItems().size(); i++) {
                    if (mostUsedSection.getItems().get(i).getContactId() == contact.getId()) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    if (!excludeNonRcsItems || contact.isRcs()) {
                        if (matchesSearch(contact)) {
                            if (!BlacklistManager.getInstance().isBlocked(contact)) {
                                if (!excludeNonRcsItems || !isSelfOnlyContact(contact)) {
                                    ContactItem item = new ContactItem(contact.getId(), contact.getFirstName(), contact.getSurname());
                                    mostUsedSection.getItems().add(item);
                                }
                            }
                        }
                    }
                }
            }
            if (mostUsedSection.getItems().size() >= maxCount) break;
        }
        return mostUsedSection;
    }

    /**
     * Check if search field matches the contact
     *
     * @param contact the contact to be checked
     * @return {@code true} if search field matches the contact, {@code false} otherwise
     */
    private boolean matchesSearch(Contact contact) {
        // Delegates entirely to the utility search; how empty criteria are treated is decided
        // there.
        return com.calmetra.wmc.utils.ContactUtils.search(searchCriteria, contact)
                .getMatchStatus()
                .match();
    }

    /**
     * @param searchCriteria the search field criteria
     */
    public void setSearchCriteria(String searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    /**
     * Check if the adapter is assigned to a search field
     *
     * @return {@code true} if the adapter is assigned to a search field, {@code false} otherwise
     */
    public boolean isSearchFilterActive() {
        // True for any non-empty text, including text containing only spaces.
        return !TextUtils.isEmpty(searchCriteria);
    }

    /**
     * Apply the changes from the contacts info change event
     *
     * @param changedContacts set of contacts ids with changed data
     */
    public void applyInfoChanges(Set<Long> changedContacts) {
        // Refreshes only when the subclass reports a changed contact inside the visible range;
        // off-screen changes are picked up on the next bind.
        if (isContactVisible(changedContacts) != -1) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Apply the changes from the capability change event
     *
     * @param changeList set of contacts ids with changed data
     */
    public void applyCapabilityChanges(Set<Long> changeList) {
        // Only Android-backed filters react. Filter 0, the RCS-only list, is rebuilt. Other
        // filters only refresh when a changed contact is visible.
        boolean shouldRefresh = false;
        if (ContactUtils.fromAndroid(contactsHost.getListFilter())) {
            if (contactsHost.getListFilter() == 0) {
                // Rebuilds from the current list by keeping only contact items, so the header is
                // dropped here and added back after sorting.
                LongSparseArray<String[]> newResults = removeContactHeaders(items);
                for (long contactId : changeList) {
                    Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactId);
                    // A contact no longer in the cache (null) takes the removal branch, like one
                    // that lost RCS.
                    if (contact != null && contact.isRcs() && (!isSelfOnlyContact(contact))) {
                        // Contact has RCS support. If it is already in the list there is nothing to do.
                        if (newResults.indexOfKey(contactId) < 0 && matchesSearch(contact)) {
                            // add contact to list
                            newResults.put(contactId, new String[]{contact.getFirstName(), contact.getSurname()});
                            shouldRefresh = true;
                        }
                    } else {
                        // Contact doesn't have RCS support or only stands for the current user. Remove it from the list.
                        if (newResults.indexOfKey(contactId) > -1) {
                            newResults.remove(contactId);
                            // Tells the host so it can react to the removal, for example by
                            // dropping a selection of that id.
                            contactsHost.contactRemoved(contactId);
                            shouldRefresh = true;
                        }
                    }
                }
                if (shouldRefresh) {
                    // only resort if list will be rebuilt
                    final List<ListItem> items = sortContacts(newResults);
                    // Posted before the notify runnable below. Both either run in order on the UI
                    // thread or are queued in order, so the new items are in place before the
                    // refresh.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AbstractContactsListAdapter.this.items = items;
                            if (headerVisible) {
                                AbstractContactsListAdapter.this.items.add(0, new ListItem(4));
                            }
                        }
                    });
                }
            } else {
                // For filters other than 0, membership never changes; a visible affected contact
                // only needs a redraw.
                shouldRefresh = isContactVisible(changeList) != -1;
            }
            if (shouldRefresh) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Sort a list of contacts
     *
     * @param results list of contacts to be sorted
     * @return a sorted list of contacts
     */
    private List<ListItem> sortContacts(LongSparseArray<String[]> results) {
        // Turns id-to-name pairs into ContactItems, sorts them and marks group boundaries by
        // initial. Entries with an empty first name or no longer in the cache are skipped. Without
        // a comparator, order is ascending contact id, the sparse array's key order.
        long startTime = System.currentTimeMillis();
        Logger.debug(tag, "sortContacts: Sorting contacts by name");
        List<ListItem> sortedItems = new ArrayList<>();
        ContactNameField sortMode = PreferencesHelper.getContactsSortMode(activity);
        List<String> blockedNumbers = BlacklistManager.getInstance().getBlockedStringNumbers();

        // Add contacts to sort list
        for (int i = 0; i < results.size(); i++) {
            long contactId = results.keyAt(i);
            String[] contactName = results.valueAt(i);
            if (!TextUtils.isEmpty(contactName[0])) {
                Contact dbContact = ContactManager.getInstanceInternal().getCachedContactById(contactId);
                if (dbContact != null) {
                    boolean isBlocked = false;
                    // A contact counts as blocked if any of its number values appears in the
                    // blocked list.
                    for (String contactNumber : dbContact.getNumberValues(true)) {
                        if (contactNumber != null) {

                            if (blockedNumbers.contains(contactNumber)) {
                                isBlocked = true;
                                break;
                            }
                        }
                    }

                    sortedItems.add(new ContactItem(contactId, contactName[0], contactName[1], isBlocked));
                }
            }
        }

        Comparator comp = com.calmetra.wmc.utils.ContactUtils.getComparator(sortMode);
        if (comp != null) {
            Collections.sort(sortedItems, comp);
        }
        // The first and last items are always flagged. In between, a new group starts at a change
        // from a non-letter to a letter, or between two different letters. A change from a letter
        // to a non-letter is no boundary, so such items join the previous group. For example,
        // initials A, A, B flag first on items 0 and 2 and last on items 1 and 2.
        if (!sortedItems.isEmpty()) {
            ContactItem item = (ContactItem) sortedItems.get(0);
            item.setFirstStartingWithSortedLetter(true);
            // The initial comes from the first name when sorting by first name or when the surname
            // is empty, otherwise from the surname. It is upper-cased and passed through toAscii.
            // charAt(0) on the first name is safe because empty first names were skipped above.
            char cLetter = (sortMode == ContactNameField.FIRST_NAME || TextUtils.isEmpty(item.getSurname())) ? AppUtils.toAscii(Character.toUpperCase(item.getFirstName().charAt(0))) : AppUtils.toAscii(Character.toUpperCase(item.getSurname().charAt(0)));
            ContactItem previous = item;
            for (int i = 1; i < sortedItems.size(); i++) {
                item = (ContactItem) sortedItems.get(i);
                char pLetter = cLetter;
                cLetter = (sortMode == ContactNameField.FIRST_NAME || TextUtils.isEmpty(item.getSurname()))
                        ? AppUtils.toAscii(Character.toUpperCase(item.getFirstName().charAt(0)))
                        : AppUtils.toAscii(Character.toUpperCase(item.getSurname().charAt(0)));
                // check previous letter
                if ((!Character.isLetter(pLetter) && Character.isLetter(cLetter))
                        || (Character.isLetter(pLetter) && Character.isLetter(cLetter) && pLetter != cLetter)) {
                    // update last item from the previous letter and first from the actual
                    previous.setLastStartingWithSortedLetter(true);
                    item.setFirstStartingWithSortedLetter(true);
                }
                previous = item;
            }
            item = (ContactItem) sortedItems.get(sortedItems.size() - 1);
            item.setLastStartingWithSortedLetter(true);
        }

        Logger.debug(tag, "sortContacts: " + results.size() + " contacts sorted in " + (System.currentTimeMillis() - startTime) + " millisecons");
        return sortedItems;
    }

    /**
     * Remove all the contact headers from the list of items and return a LongSparseArray with the contacts.
     *
     * @param items the list of items to be parsed.
     * @return LongSparseArray with all the contacts from the list.
     */
    private LongSparseArray<String[]> removeContactHeaders(List<ListItem> items) {
        long startTime = System.currentTimeMillis();
        Logger.debug(tag, "removeContactHeaders: Removing contact headers");
        LongSparseArray<String[]> resultsHeadLess = new LongSparseArray<>();
        // Keeps only type-1 items, which are cast to ContactItem. Headers and any other item types
        // are discarded.
        for (ListItem item : items) {
            if (item.getType() == 1) {
                ContactItem contactItem = (ContactItem) item;
                resultsHeadLess.put(contactItem.getContactId(), new String[]{contactItem.getFirstName(), contactItem.getSurname()});
            }
        }
        Logger.debug(tag, "removeContactHeaders: " + resultsHeadLess.size() + " contacts obtained in " + (System.currentTimeMillis() - startTime) + " millisecons");
        return resultsHeadLess;
    }

    /**
     * Checks if a contact is visible
     *
     * @param contactIds changed contacts set
     * @return position of the first visible item whose contact changed, -1 otherwise
     */
    protected abstract int isContactVisible(Set<Long> contactIds);

    /**
     * @param position the position of the item
     * @return the contact item in the desired position
     */
    public ListItem getContactListItem(int position) {
        // Returns null instead of throwing for positions outside the list.
        return position >= 0 && items.size() > position ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever items move and do not identify contacts.
        return position;
    }

    /**
     * @return the number of elements in the adapter, except the current number header
     */
    public int getContactsCount() {
        // Subtracts the header inserted at index 0 when headerVisible is true.
        return items.size() - (headerVisible ? 1 : 0);
    }
}
