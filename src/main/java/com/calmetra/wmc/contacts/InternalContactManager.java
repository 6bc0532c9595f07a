package com.calmetra.wmc.contacts;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.contacts.entities.ContactReference;
import com.dortatra.wcl.URI;

import java.text.Collator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The contact manager's calls meant for the contacts code and the application's own services
 * (ContactManager.getInstanceInternal()). The same object also serves ContactManagerApi.
 */
public interface InternalContactManager extends ContactManagerApi {

    Collator getCollator();

    Set<URI> getAllPhoneNumbers(boolean ignoreReadAllContactsFlag);

    Map<Long, Map<String, Short>> getAllPhoneNumbersById();

    Map<Long, List<String>> getAllEmailsById();

    Map<Long, Contact> getAllcontacts();

    void subscribeCacheLoaded(IContactCacheLoadedCallback callback);

    Set<Long> getCachedContactsIds();

    Contact getCachedContactById(long contactId);

    Set<String> getCachedPhoneNumbers();

    void initialLoadContacts();

    void reloadPhotosCache(Set<Long> changedContactsIds);

    ContactPhotoBitmap getDefaultPhoto(boolean highRes);

    void setPauseWork(boolean value);

    ContactPhotoBitmap getDefaultPhotoRendered(Context context, int backgroundColor);

    ContactPhotoBitmap getInitialsPhotoRendered(Context context, URI number, int backgroundColor);

    Bitmap loadContactPhoto(long contactId, boolean highRes, boolean removeBackground);

    Map<Long, Long> loadContactPhotoDataVersions();

    void cacheContactPhoto(long contactID, ContactPhotoBitmap photo, boolean highRes, boolean removeBackground);

    void reloadCachedPhoto(long contactId, boolean highRes, boolean removeBackground, IContactLoadedCallback listener,
                           boolean alwaysReload);

    void notifyAddressBookUpdate();

    void notifyContactUpdated(ContactReference contactReference);

    void notifyContactPhotoUpdated(ContactReference contactReference);

    void notifyContactDeleted(ContactReference contactReference);

    void notifyContactDeleted(Long contactId);

    void notifyContactAdded(Contact contact);

    void reloadInitialsPhotosCache();

    ContactPhotoBitmap getNamekAvatar(Context context, URI number);

    void setNamekContactPhoto(String username, Bitmap avatar);

    /**
     * Adds the contacts group to the settings list (SettingsBaseFragment.updateSettings).
     */
    void setContactSettings();
}
