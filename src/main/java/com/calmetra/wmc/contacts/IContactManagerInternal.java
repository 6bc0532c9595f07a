package com.calmetra.wmc.contacts;

import android.content.Context;
import android.graphics.Bitmap;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.contacts.cb.IBaseContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.ContactReference;

import java.text.Collator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface has been segregated for maintenance and differentiation purpose,
 * methods here are meant to be used inside the contacts package, do not use
 * this elsewhere.
 */
public interface IContactManagerInternal {

    /**
     * ContactsController calls this from a thread it starts itself and ignores a null result.
     */
    Contact getContactInfo(final long contactId, final String lookupKey);

    /**
     * Same parameters as in IContactManager; ContactsController reloads through this method with a
     * null callback so the reload cannot call back again.
     */
    ContactPhotoBitmap getContactPhoto(final long contactId, final boolean isContactPhoto,
                                       final IContactLoadedCallback callback, final boolean addToCache,
                                       final boolean asyncLoad);

    Set<URI> getAllPhoneNumbers(boolean includePhoneNumbers);

    Set<String> getCachedPhoneNumbers();

    Set<Contact> getCachedContacts();

    /**
     * ContactsController uses only the first element of the result, after checking the list is not
     * empty.
     */
    List<Contact> getCachedContactsByNumber(final String number);

    boolean deleteContact(final Contact contact);

    Contact getCachedContactById(final long id);

    Collator getCollator();

    Map<Long, Contact> getAllcontacts();

    void setContactStarred(boolean starred, final long contactId, final String lookupKey);

    /**
     * Loads the contact photo
     *
     * @param isCircle
     * @param rendered
     * @return contact photo bitmap
     */
    Bitmap loadContactPhoto(final long contactId, final boolean isCircle,
                            final boolean rendered);

    /**
     * @return Map with the phone numbers of every contact, by contact id
     */
    Map<Long, Map<String, Short>> getAllPhoneNumbersById();

    Map<Long, List<String>> getAllEmailsById();

    Map<Long, Long> loadContactPhotoDataVersions();

    /**
     * Replaces the cache of every member in the Address Book
     */
    void fullRawContactsSync();

    /**
     * Replaces the cache of every member in the Address Book, synchronously
     */
    void fullRawContactsSyncSync();

    void deleteAllRcsRawContactsSync();

    /**
     * Loads contacts from the Address Book
     */
    void reloadContactsCache(final boolean includeEmails);

    /**
     * Loads contact photos from the Address Book
     */
    void reloadPhotosCache(final Set<Long> changedContactIds);

    void notifyAddressBookUpdate();

    void notifyContactPhotoUpdated(ContactReference contact);

    void notifyContactDeleted(ContactReference contact);

    void notifyContactUpdated(final ContactReference contact);

    void reloadCachedPhoto(final long id, boolean shapePhoto, boolean notify,
                           final IContactLoadedCallback callback, final boolean reloadFromAB);

    /**
     * ContactsController subscribes and unsubscribes through this interface via
     * getInstanceInternal.
     */
    boolean subscribeContactChanges(IGeneralContactUpdateCallback callback);

    void subscribeContactChanges(ISpecificContactUpdateCallback callback, ContactReference contact);

    /**
     * ContactsController registers here only while the cache is loading, and in onCacheLoaded it
     * resolves its tracked destinations again.
     */
    void subscribeCacheLoaded(IContactCacheLoadedCallback callback);

    void unsubscribeContactChanges(ISpecificContactUpdateCallback callback, ContactReference contact);

    /**
     * Removes a general subscription; ContactsController.pause() calls only this overload.
     */
    void unsubscribeContactChanges(IBaseContactUpdateCallback callback);

    /**
     * Notifies of an update regarding the capabilities, synchronously
     *
     */
    void updateCapabilitiesSync(Capabilities capabilities);

    /**
     * Define contact settings
     */
    void setContactSettings();

    void cacheContactPhoto(long contactId, Bitmap photo, boolean isDefaultBitmap, boolean isRendered);

    /**
     * Return the default rendered contact photo
     *
     * @param renderBackground background color of the rendered photo
     */
    ContactPhotoBitmap getDefaultPhotoRendered(Context context, final int renderBackground);
}
