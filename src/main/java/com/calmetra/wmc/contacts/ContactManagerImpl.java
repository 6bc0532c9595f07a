/*
 * Implements the contact manager by handing each request to a helper: contact, number, email and
 * raw photo queries go to a database handler; cached contact lists go to a cache manager; photos
 * go to an in-memory photo cache plus an asynchronous loader; and change notifications go to an
 * address-book listener. The constructor creates these helpers, makes sure a sync account of the
 * app's type exists, and subscribes to configuration changes. When the country code from the SIM
 * configuration changes, the contact cache is reloaded. Several queries read the show-all-contacts
 * preference on each call to choose which query to run.
 */
package com.calmetra.wmc.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.BaseAdapter;

import com.ixvoza.common_library.contacts.cb.IBaseContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.ISpecificContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.contacts.entities.ContactReference;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.UtilsConfiguration;
import com.dortatra.wcl.api.CapabilityAPI;
import com.dortatra.wcl.api.ConfigAPI;
import com.calmetra.wmc.contacts.loader.ContactPhotoLoader;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.database.adapters.RecentRcsContactAdapter;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.UtilsHolder;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.Values;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.settings.Setting;
import com.calmetra.wmc.settings.SettingsManager;
import com.ixvoza.messaging.R;

import java.text.Collator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ContactManagerImpl implements ContactManagerApi, InternalContactManager {

    private static final String TAG = "ContactManager";

    /**
     * Source for contact rows, numbers, emails, photo data versions and raw photo bitmaps. Every
     * query below that is not served from a cache goes here.
     */
    private ContactsDBHandler dataSource;
    private ContactCacheManager contactCache;
    private ContactPhotoManager photoManager;
    private ContactPhotoLoader photoLoader;
    /**
     * Holds the subscribers for contact changes. Every subscribe, unsubscribe and notify method in
     * this class is forwarded to it.
     */
    private AddressBookListener changeNotifier;

    /**
     * Handed to callers through getCollator so that contact names are all compared by one rule.
     * PRIMARY strength treats strings that differ only in case or accents as equal, e.g. "Éva" and
     * "eva".
     */
    private Collator collator;

    /* Sync adapter */
    private Account account;

    ContactManagerImpl() {
        Context context = WmcApplication.getContext();

        dataSource = new ContactsDBHandler(context);
        changeNotifier = new AddressBookListener(context);
        contactCache = new ContactCacheManager();
        photoLoader = new ContactPhotoLoader();
        photoManager = new ContactPhotoManager(context);

        collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);

        // Its type is the same one ensureAccount searches for, so later starts find the existing
        // account instead of adding another.
        account = new Account("Message+", "com.ixvoza.messaging");
        // Runs before logSyncStatus, so the logged auto-sync flag covers an account that was just
        // created and enabled here.
        ensureAccount();
        logSyncStatus();

        /* Subscribe to config alterations */
        COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(new ConfigAPI.ConfigChangedEventCallback() {
            @Override
            public void onConfigChangedEvent(Configuration configuration, boolean first) {
                Context context = WmcApplication.getContext();

                // Gather country code
                UtilsConfiguration utilsConfiguration = COMLibApp.comLibInstance().apis().simManager().getUtilsConfiguration();
                String countryCode = utilsConfiguration.getCountryCode();

                Logger.debug(TAG, "Country Code=" + countryCode +
                        " | domain=" + utilsConfiguration.getDefaultDomain() +
                        " | int=" + utilsConfiguration.getIntNumberSchema().asString() +
                        " | nat="  + utilsConfiguration.getNatNumberSchema().asString() +
                        " | enfInt=" + utilsConfiguration.getUriEnforceInternationalFormat());

                // A reload runs on the first event or when the stored default country code differs
                // from the current one. For example, stored "34" with current "44" stores "44" and
                // reloads. An empty code is never stored, but the reload still runs, and the old
                // stored code is kept for the next comparison.
                if (first || !PreferencesHelper.getDefaultCountryCode(context).equals(countryCode)) {
                    if (!TextUtils.isEmpty(countryCode)) {
                        PreferencesHelper.setDefaultCountryCode(context, countryCode);
                    }

                    contactCache.loadContacts();
                }
            }
        });
    }

    /**
     * Gets the current collator used for contact name comparison.
     *
     * @return The current collator.
     */
    @Override
    public Collator getCollator() {
        return collator;
    }

    /**
     * Checks the status of sync auto-update setting and logs it.
     */
    private void logSyncStatus() {
        Logger.debug(TAG, "checkSyncStatus: enabled?" + ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
    }

    /**
     * Checks if the account needs to be created and creates it if necessary. Also enables syncing.
     *
     * @return True if account creation is not necessary or if it has been created successfully.
     */
    private boolean ensureAccount() {
        // Check if the Account already exists
        AccountManager accountManager = AccountManager.get(WmcApplication.getContext());
        if (accountManager == null)
            return false;

        boolean accountCreated = false;

        // Only an empty result leads to creation. A null result goes to the else branch and is
        // reported as an existing account.
        Account[] accountArray = accountManager.getAccountsByType("com.ixvoza.messaging");
        if (accountArray != null && accountArray.length == 0) {
            try {
                // addAccountExplicitly returns false when the account could not be added. An
                // exception is logged and also leaves accountCreated false.
                accountCreated = accountManager.addAccountExplicitly(account, UtilsHolder.NONE_VALUE, null);
            } catch (Exception e) {
                Logger.warn(TAG, "Error trying to add acount: " + e.getMessage());
            }

            if (!accountCreated) {
                Logger.warn(TAG, "Account could not be created");
                return accountCreated;
            }

            Logger.debug(TAG, "Account created");
            // Automatic sync for the contacts authority is switched on only for an account created
            // here. An account that already existed keeps its current sync setting.
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        } else {
            Logger.debug(TAG, "Account already exists");
            accountCreated = true;
        }

        return accountCreated;
    }

    /**
     * Method to check if the pool has reached 'contacts' level
     */
    @Override
    public void checkMessagePlusContactsLevel() {
        // Check number of MessagePlus up to date friends
        COMLibApp.comLibInstance().apis().capability().loadPollingProgress(new CapabilityAPI.CapabilitiesPollingProgressCallback() {
            @Override
            public void onCapabilitiesPollingProgress(CapabilitiesDefinitions.CapabilitiesTech capabilitiesTech, long errorCode, long totalNumberOfContactsInPendingProcesses) {
                // Acts only once no contacts remain pending in capability polling, so the count
                // reflects finished polling. A non-zero pending count changes nothing.
                if (0 == totalNumberOfContactsInPendingProcesses) {
                    Context context = WmcApplication.getContext();

                    int contactsCount = RecentRcsContactAdapter.getInstance().count();

                    // Get last stored message plus number of contacts
                    int lastContactsCount = PreferencesHelper.getLastMessagePlusContactsCount(context);

                    // Compare levels between recorded number of contacts and current
                    if (hasReachedContactsThreshold(lastContactsCount, contactsCount)) {
                        Logger.debug(TAG, "----> reached new friends count threshold --- " +
                                "previous level: " + AppUtils.getLevelForContactsCount(lastContactsCount) + ';' +
                                "current level: " + AppUtils.getLevelForContactsCount(contactsCount));
                    }

                    // The stored count only ever grows, so later thresholds are measured against
                    // the highest count seen. For example, stored 40 with current 30 keeps 40, and
                    // a later 45 is compared with 40.
                    if (contactsCount > lastContactsCount)
                        // Persist current number of contacts
                        PreferencesHelper.setLastMessagePlusContactsCount(context, contactsCount);
                }
            }
        }, CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);
    }

    /**
     * Method to check if the current Message+ contacts count reaches a higher level than the previous one
     */
    private boolean hasReachedContactsThreshold(int previousMsgPlusCount, int currentMsgPlusCount) {
        // True only when the level strictly rises. An equal or lower level, including one caused
        // by a drop in count, gives false.
        return (AppUtils.getLevelForContactsCount(previousMsgPlusCount) < AppUtils.getLevelForContactsCount(currentMsgPlusCount));
    }

    //////////////////
    // CONTACT API
    //////////////////

    @Override
    public Contact getContactInfo(long contactId, String username) {
        return dataSource.getContactInfo(contactId, username);
    }

    @Override
    public String getNumberFromDataUri(Uri uri) {
        return dataSource.getNumberFromDataUri(uri);
    }

    @Override
    public Contact getContactFromDataUri(Uri contactUri) {
        long contactId = dataSource.getContactIdFromDataUri(contactUri);

        // -1 from the handler means the data row matched no contact, so no cache lookup is made.
        // Otherwise the contact is read from the cache, not from a fresh query.
        return contactId == -1 ? null : getCachedContactById(contactId);
    }

    @Override
    public Uri getLookupUri(long contactId, String lookupKey) {
        return ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
    }

    @Override
    public Contact getContactFromRawContactUri(Uri rawContactUri) {
        long contactId = dataSource.getContactIdFromRawContactUri(rawContactUri);

        // Uses the same -1 rule as getContactFromDataUri, but resolves the id from a raw contact
        // URI.
        return contactId == -1 ? null : getCachedContactById(contactId);
    }

    @Override
    public Set<URI> getAllPhoneNumbers(boolean ignoreReadAllContactsFlag) {
        return dataSource.getAllPhoneNumbers(
                // It is required to check whether the read all contacts flag is active or not in order
                // to know which query to execute
                PreferencesHelper.isShowAllContactsEnabled(WmcApplication.getContext()),
                ignoreReadAllContactsFlag);
    }

    @Override
    public Map<Long, Map<String, Short>> getAllPhoneNumbersById() {
        return dataSource.getAllPhoneNumbersById(
                // It is required to check whether the read all contacts flag is active or not in order
                // to know which query to execute
                PreferencesHelper.isShowAllContactsEnabled(WmcApplication.getContext())
        );
    }

    @Override
    public Map<Long, List<String>> getAllEmailsById() {
        return dataSource.getAllEmailsById(
                // It is required to check whether the read all contacts flag is active or not in order
                // to know which query to execute
                PreferencesHelper.isShowAllContactsEnabled(WmcApplication.getContext())
        );
    }

    @Override
    public Map<Long, Contact> getAllcontacts() {
        return dataSource.getAllContacts(
                // It is required to check whether the read all contacts flag is active or not in order
                // to know which query to execute
                PreferencesHelper.isShowAllContactsEnabled(WmcApplication.getContext())
        );
    }

    @Override
    public void subscribeCacheLoaded(IContactCacheLoadedCallback callback) {
        contactCache.subscribeCacheLoaded(callback);
    }

    @Override
    public Set<Contact> getCachedContacts() {
        return contactCache.getCachedContacts(null);
    }

    @Override
    public List<Contact> getCachedContactsByInitial(String initial) {
        return contactCache.getContactsByInitial(initial);
    }

    @Override
    public boolean isCachedContactsByInitialInitialized() {
        return contactCache.isIndexed();
    }

    @Override
    public List<Contact> getCachedContactsSortedList() {
        return contactCache.getCachedContactsSortedList(null);
    }

    @Override
    public Set<Long> getCachedContactsIds() {
        return contactCache.getCachedContactsIds();
    }

    @Override
    public List<Contact> getCachedContactsByNumber(String username) {
        return contactCache.getContactsByNumber(username);
    }

    @Override
    public Contact getCachedContactById(long contactId) {
        return contactCache.getContactById(contactId);
    }

    @Override
    public Set<String> getCachedPhoneNumbers() {
        return contactCache.getAllPhoneNumbers();
    }

    @Override
    public void initialLoadContacts() {
        // The configuration callback and the show-all-contacts setting also reach loadContacts on
        // the cache manager, so every reload in this class goes through it.
        contactCache.loadContacts();
    }

    @Override
    public void reloadPhotosCache(Set<Long> changedContactsIds) {
        contactCache.loadContactPhotos(changedContactsIds);
    }

    @Override
    public void refreshContactPhoto(Context context) {
        photoManager.refreshDefaultPhotos(context);
    }

    @Override
    public boolean isContactCacheLoading() {
        return contactCache.isCachedLoading();
    }

    @Override
    public ContactPhotoBitmap getContactPhoto(long contactID, boolean needVisualLoad, IContactLoadedCallback listener, boolean highRes, boolean removeBackground) {
        // check if the contact id is not valid
        ContactPhotoBitmap defaultPhoto = null;
        // Ids of zero or less are treated as having no contact. They get the low- or
        // high-resolution default photo, and no load is started.
        if (contactID > 0) {

            // contains also returns true for ids recorded as having no avatar. For those ids, get
            // returns a default photo and no load is started.
            if (photoManager.contains(contactID, highRes, removeBackground)) {
                defaultPhoto = photoManager.get(contactID, highRes, removeBackground);
                // If contains reports the photo present but get yields null, an asynchronous load
                // is started and the caller receives null.
                if (defaultPhoto == null)
                    photoLoader.loadContactPhoto(contactID, needVisualLoad, listener, highRes, removeBackground);
            } else {
                // Not cached: the listener is handed to the loader, which fetches the photo
                // asynchronously, and null is returned now. Callers must handle a null result.
                photoLoader.loadContactPhoto(contactID, needVisualLoad, listener, highRes, removeBackground);
            }
        } else {
            defaultPhoto = photoManager.getDefaultPhoto(highRes);
        }

        // Holds a cached or default photo, or null when a load was started.
        return defaultPhoto;
    }

    @Override
    public ContactPhotoBitmap getDefaultPhoto(boolean highRes) {
        return photoManager.getDefaultPhoto(highRes);
    }

    @Override
    public void setPauseWork(boolean value) {
        photoLoader.setPauseWork(value);
    }

    @Override
    public ContactPhotoBitmap getDefaultPhotoRendered(Context context, int backgroundColor) {
        return photoManager.getDefaultRenderedPhoto(backgroundColor);
    }

    @Override
    public ContactPhotoBitmap getInitialsPhotoRendered(Context context, URI number, int backgroundColor) {
        return photoManager.getInitialsPhotoRendered(number, backgroundColor);
    }

    @Override
    public Bitmap loadContactPhoto(long contactId, boolean highRes, boolean removeBackground) {
        // Reads the bitmap directly from the contacts data and bypasses the memory caches. Storing
        // the result is the separate cacheContactPhoto step.
        return dataSource.getContactPhoto(contactId, highRes, removeBackground);
    }

    @Override
    public Map<Long, Long> loadContactPhotoDataVersions() {
        return dataSource.loadContactPhotosDataVersion();
    }

    @Override
    public void cacheContactPhoto(long contactID, ContactPhotoBitmap photo, boolean highRes, boolean removeBackground) {
        // A photo whose avatar bitmap is null is not stored. Instead it marks the contact as
        // having no avatar, which later makes getContactPhoto return the default photo.
        photoManager.add(contactID, photo, highRes, removeBackground);
    }

    @Override
    public void reloadCachedPhoto(long contactId, boolean highRes, boolean removeBackground, IContactLoadedCallback listener, boolean alwaysReload) {
        // Without alwaysReload, only photos that contains reports as present are reloaded. That
        // includes contacts marked as having no avatar. The load passes needVisualLoad as false.
        if (alwaysReload || photoManager.contains(contactId, highRes, removeBackground)) {
            photoLoader.loadContactPhoto(contactId, false, listener, highRes, removeBackground);
        }
    }

    @Override
    public void subscribeContactChanges(IGeneralContactUpdateCallback listener) {
        changeNotifier.subscribeContactChanges(listener);
    }

    @Override
    public void unsubscribeContactChanges(IBaseContactUpdateCallback listener) {
        changeNotifier.unsubscribeContactChanges(listener);
    }

    @Override
    public void subscribeContactChanges(ISpecificContactUpdateCallback listener, ContactReference reference) {
        changeNotifier.subscribeContactChanges(listener, reference);
    }

    @Override
    public void unsubscribeContactChanges(ISpecificContactUpdateCallback listener, ContactReference reference) {
        changeNotifier.unsubscribeContactChanges(listener, reference);
    }

    @Override
    public void subscribeAllContactsChanges(ISpecificContactUpdateCallback listener) {
        changeNotifier.subscribeAllContactsChanges(listener);
    }

    @Override
    public void unsubscribeAllContactsChanges(ISpecificContactUpdateCallback listener) {
        changeNotifier.unsubscribeAllContactsChanges(listener);
    }

    //////////////////
    // INTERNAL API
    //////////////////

    @Override
    public void notifyAddressBookUpdate() {
        changeNotifier.notifyContactsUpdate();
    }

    @Override
    public void notifyContactUpdated(ContactReference contactReference) {
        changeNotifier.notifyContactUpdate(contactReference);
    }

    @Override
    public void notifyContactPhotoUpdated(ContactReference contactReference) {
        changeNotifier.notifyContactPhotoUpdate(contactReference);
    }

    @Override
    public void notifyContactDeleted(ContactReference contactReference) {
        changeNotifier.notifyContactDeleted(contactReference);
    }

    @Override
    public void notifyContactDeleted(Long contactId) {
        // Unboxes the id, so a null contactId throws NullPointerException before the listener is
        // reached.
        changeNotifier.notifyContactDeleted(contactId.longValue());
    }

    @Override
    public void notifyContactAdded(Contact contact) {
        changeNotifier.notifyContactAdded(contact);
    }

    @Override
    public void reloadInitialsPhotosCache() {
        photoManager.reloadInitialsPhotosCache();
    }

    @Override
    public ContactPhotoBitmap getNamekAvatar(Context context, URI number) {
        return photoManager.getNamekAvatar(number);
    }

    @Override
    public void setNamekContactPhoto(String username, Bitmap avatar) {
        photoManager.setNamekContactPhoto(username, avatar);
    }

    @Override
    public void setContactSettings() {
        final Context context = WmcApplication.getContext();

        // Header row for the contacts group in settings. It has no layout, no state and no action.
        SettingsManager.getInstance().addSetting(new Setting(context.getString(R.string.contacts_setting_header),
                null, null, -1, -1, 0, Values.SETTINGS_PRIORITY_CONTACTS, Values.SETTINGS_GROUP_SEPARATOR,
                null, null, false, ""));

        // "show_all_contacts" is what isShowAllContactsEnabled reads when the contacts are loaded
        SettingsManager.getInstance().addSetting(new Setting(context.getString(R.string.contacts_setting_show_all_title),
                null, context.getString(R.string.contacts_setting_show_all_hint), -1, R.layout.checkbox,
                PreferencesHelper.isShowAllContactsEnabled(context) ? 1 : 0, Values.SETTINGS_PRIORITY_CONTACTS,
                Values.SETTINGS_GROUP_ITEM, new SparseArray<Setting>(), new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                        // Stores the new checkbox value, then reloads the contact cache. Queries
                        // that read isShowAllContactsEnabled and the cached lists therefore follow
                        // the new choice. The action then returns true.
                        PreferencesHelper.putBoolean(context, "show_all_contacts", (Boolean) obj);
                        initialLoadContacts();
                        return true;
                    }
                }, false, ""));
    }
}
