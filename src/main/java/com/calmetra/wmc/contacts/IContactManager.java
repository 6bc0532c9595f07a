/*
 * Declares the public operations for resolving contacts from content URIs or id and lookup-key
 * pairs, reading cached contacts and photos, and registering for contact changes. Photo loads can
 * report through a callback. Change listeners come in two kinds: general ones, and specific ones
 * bound to a contact reference.
 */
package com.calmetra.wmc.contacts;

import android.content.Context;
import android.net.Uri;

import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.contacts.cb.IBaseContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.ContactReference;

import java.util.List;
import java.util.Set;

/**
 * Public definition of the ContactManager
 */
public interface IContactManager {

    Contact getContactFromDataUri(final Uri contactData);

    String getNumberFromDataUri(final Uri contactData);

    /**
     * Takes both the numeric id and the lookup key, so callers must supply the pair they obtained
     * together.
     */
    Uri getLookupUri(final long contactId, String lookupKey);

    Contact getContactInfo(final long contactId, final String lookupKey);

    Contact getContactFromRawContactUri(final Uri contactData);

    void setContactStarred(boolean starred, final long contactId, final String lookupKey);

    /**
     * The boolean flags select whether the photo is the contact's own, whether the result is
     * cached and whether loading is asynchronous.
     */
    ContactPhotoBitmap getContactPhoto(final long contactId, final boolean isContactPhoto,
                                       final IContactLoadedCallback callback, final boolean addToCache,
                                       final boolean asyncLoad);

    Set<Contact> getCachedContacts();

    List<Contact> getCachedContactsByNumber(final String number);

    /**
     * Forces the contact manager to update the mime type list
     */
    void updateMimetypeDescriptions();

    void checkMessagePlusContactsLevel();

    /**
     * Forces an update on the application cache of the contact photo
     *
     */
    void refreshContactPhoto(Context context);

    /**
     * Notifies of an update regarding the capabilities
     *
     */
    void updateCapabilities(Capabilities capabilities);

    /**
     * Unlike the contact-specific overload, this one reports a boolean result to the caller.
     */
    boolean subscribeContactChanges(IGeneralContactUpdateCallback callback);

    void subscribeContactChanges(ISpecificContactUpdateCallback callback, ContactReference contact);

    /**
     * Removal is keyed by the same contact reference used when subscribing.
     */
    void unsubscribeContactChanges(ISpecificContactUpdateCallback callback, ContactReference contact);

    void unsubscribeContactChanges(IBaseContactUpdateCallback callback);

    boolean isContactCacheLoading();
}
