package com.calmetra.wmc.contacts;

import android.content.Context;
import android.net.Uri;

import com.ixvoza.common_library.contacts.cb.IBaseContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.ISpecificContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.contacts.entities.ContactReference;

import java.util.List;
import java.util.Set;

/**
 * The contact manager as the rest of the application uses it (ContactManager.getInstance()).
 */
public interface ContactManagerApi {

    Contact getContactInfo(long contactId, String username);

    String getNumberFromDataUri(Uri uri);

    Contact getContactFromDataUri(Uri contactUri);

    Contact getContactFromRawContactUri(Uri rawContactUri);

    Uri getLookupUri(long contactId, String lookupKey);

    Set<Contact> getCachedContacts();

    List<Contact> getCachedContactsByInitial(String initial);

    boolean isCachedContactsByInitialInitialized();

    List<Contact> getCachedContactsSortedList();

    List<Contact> getCachedContactsByNumber(String username);

    boolean isContactCacheLoading();

    void checkMessagePlusContactsLevel();

    void refreshContactPhoto(Context context);

    /**
     * Returns the cached photo, or null when it is loaded asynchronously and handed to the listener.
     */
    ContactPhotoBitmap getContactPhoto(long contactID, boolean needVisualLoad, IContactLoadedCallback listener,
                                       boolean highRes, boolean removeBackground);

    void subscribeContactChanges(IGeneralContactUpdateCallback listener);

    void subscribeContactChanges(ISpecificContactUpdateCallback listener, ContactReference reference);

    void unsubscribeContactChanges(ISpecificContactUpdateCallback listener, ContactReference reference);

    void unsubscribeContactChanges(IBaseContactUpdateCallback listener);

    void subscribeAllContactsChanges(ISpecificContactUpdateCallback listener);

    void unsubscribeAllContactsChanges(ISpecificContactUpdateCallback listener);
}
