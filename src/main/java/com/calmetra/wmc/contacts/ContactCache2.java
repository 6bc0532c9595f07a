package com.calmetra.wmc.contacts;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvoza.common_library.contacts.cb.IBaseContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.ISpecificContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.contacts.entities.ContactReference;
import com.dortatra.wcl.URI;

import java.text.Collator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface that describes a cache of the contacts
 */
public interface ContactCache2 {

    /**
     * Gets the initial contact list to be used in the contact lists views
     */
    void initialLoadContacts();

    /**
     * Sets whether the work is paused
     *
     * @param isPaused whether the work is paused
     */
    void setPauseWork(boolean isPaused);

    /**
     * Retrieves all cached contacts
     *
     * @return all the contacts information mapped by contact id
     */
    Map<Long, Contact> getAllcontacts();

    /**
     * Subscribes to contact changes for all contacts
     *
     * @param callback contact change callback subscriber
     */
    void subscribeContactChanges(IGeneralContactUpdateCallback callback);

    /**
     * Subscribes to contact changes for a specific contact
     *
     * @param callback         contact change callback subscriber
     * @param contactReference contact reference to subscribe
     */
    void subscribeContactChanges(ISpecificContactUpdateCallback callback, ContactReference contactReference);

    /**
     * Subscribes to contact changes for all contacts present in the contact cache
     *
     * @param callback contact change callback subscriber
     */
    void subscribeAllContactsChanges(ISpecificContactUpdateCallback callback);

    /**
     * Unsubscribes from contact changes
     */
    void unsubscribeContactChanges(IBaseContactUpdateCallback callback);

    /**
     * Unsubscribes from contact changes for all contacts present in the contacts cache
     */
    void unsubscribeAllContactsChanges(ISpecificContactUpdateCallback callback);

    /**
     * Subscribes to contact cache load
     *
     * @param callback contact cache loaded callback subscriber
     */
    void subscribeCacheLoaded(IContactCacheLoadedCallback callback);

    /**
     * Notifies subscribers of a contact update
     *
     * @param contactRef contact reference to be notified
     */
    void notifyContactUpdated(ContactReference contactRef);

    /**
     * Notifies subscribers of a contact delete
     *
     * @param contactId contact id to be notified
     */
    void notifyContactDeleted(Long contactId);

    /**
     * Notifies subscribers of a contact delete
     *
     * @param contactRef contact reference to be notified
     */
    void notifyContactDeleted(ContactReference contactRef);

    /**
     * Notifies subscribers of a contact photo update
     *
     * @param contactRef contact reference to be notified
     */
    void notifyContactPhotoUpdated(ContactReference contactRef);

    /**
     * Notifies subscribers of a contact addition
     *
     * @param contact contact to be notified
     */
    void notifyContactAdded(Contact contact);

    /**
     * Notifies subscribers of an address book update
     */
    void notifyAddressBookUpdate();

    /**
     * Returns the ids of the contacts held in the cache. Being a Set, each id appears only once.
     */
    Set<Long> getCachedContactsIds();

    /**
     * Returns the cached phone numbers as plain strings, without duplicates. getAllPhoneNumbers
     * gives them as URIs and can normalise them to international format.
     */
    Set<String> getCachedPhoneNumbers();

    /**
     * Returns the cached contact with a given id
     *
     * @param contactId contact id to be verified
     */
    Contact getCachedContactById(long contactId);

    /**
     * Returns a cached list of contacts
     *
     * @return cached list of contacts
     */
    Set<Contact> getCachedContacts();

    /**
     * Returns a cached list of phone numbers
     *
     * @param getInternational get numbers in normalized international format
     * @return cached list of phone numbers
     */
    Set<URI> getAllPhoneNumbers(boolean getInternational);

    /**
     * Returns, for each contact id, an inner map keyed by phone number string with a Short value
     * per number.
     */
    Map<Long, Map<String, Short>> getAllPhoneNumbersById();

    /**
     * Returns the e-mail addresses of each contact, keyed by contact id. Each value is a List, so
     * it can keep order and repeats.
     */
    Map<Long, List<String>> getAllEmailsById();

    /**
     * Loads one Long version value of contact photo data per contact id.
     */
    Map<Long, Long> loadContactPhotoDataVersions();

    /**
     * Finds the cached contact with the given phone number
     *
     * @param phoneNumber phone number to be searched
     * @return list of contacts containing that phone number
     */
    List<Contact> getCachedContactsByNumber(String phoneNumber);

    /**
     * Returns the collator used to sort contact information
     *
     * @return collator used to sort contacts
     */
    Collator getCollator();

    /**
     * Returns contact information for the given id. It also takes a file path argument.
     */
    Contact getContactInfo(long id, String filePath);

    /**
     * Retrieves the contact avatar
     *
     * @param id                contact id to be retrieved
     * @param skipCurrentCache  if forcing the photo to be loaded without looking at the cache
     * @param callback          callback for the photo loading
     * @param requestBigPhoto   {@code true} if photo is to be big size or {@code false} if it's small
     * @param requestDefaultPic if requesting default photo in case none is found
     * @return contact photo bitmap if already cached
     */
    ContactPhotoBitmap getContactPhoto(long id, boolean skipCurrentCache, IContactLoadedCallback callback,
                                       boolean requestBigPhoto, boolean requestDefaultPic);

    /**
     * Caches the contact avatar
     */
    void cacheContactPhoto(long id, ContactPhotoBitmap photo, boolean cacheToMemory, boolean cacheToDisk);

    /**
     * Reloads the photo of a single contact. check and forceReloading are separate flags. Because
     * the method returns nothing, any result can only reach the caller through the callback.
     */
    void reloadCachedPhoto(long id, boolean check, boolean forceReloading, IContactLoadedCallback callback, boolean useBigAvatar);

    /**
     * Loads a contact photo as a plain Bitmap. getContactPhoto, by contrast, returns a
     * ContactPhotoBitmap and takes a callback.
     */
    Bitmap loadContactPhoto(long id, boolean skipCache, boolean useBigAvatars);

    /**
     * Gets or creates a default picture bitmap
     *
     * @param bigPhoto {@code true} if bitmap should be large or {@code false} if it's small
     * @return contact photo bitmap representing the default picture
     */
    ContactPhotoBitmap getDefaultPhoto(boolean bigPhoto);

    /**
     * Renders the default picture at a pixel size chosen by the caller. getDefaultPhoto only
     * chooses between big and small.
     */
    ContactPhotoBitmap getDefaultPhotoRendered(Context context, int photoSizePx);

    /**
     * Creates a bitmap with the initials for the given contact
     *
     * @param context    who's requesting the initials render
     * @param uri        user uri for a one to one
     * @param avatarSize size of the photo to be created
     * @return bitmap with the contact initials
     */
    ContactPhotoBitmap getInitialsPhotoRendered(Context context, URI uri, int avatarSize);

    /**
     * Reloads cached photos for the given contact ids only. reloadInitialsPhotosCache covers the
     * initials avatars of every contact.
     */
    void reloadPhotosCache(Set<Long> contacts);

    /**
     * Reloads the cache with every contact initials avatar
     */
    void reloadInitialsPhotosCache();

    /**
     * Sets a Namek photo for a URI given as a string, whereas getNamekAvatar takes a URI object.
     */
    void setNamekContactPhoto(String uri, Bitmap bmp);

    /**
     * Retrieves the name avatar
     */
    ContactPhotoBitmap getNamekAvatar(Context context, URI uri);
}
