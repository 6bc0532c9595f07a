package com.ixvoza.common_library.contacts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ixvoza.common_library.contacts.cb.IBaseContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.cb.ISpecificContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.contacts.entities.ContactReference;
import com.ixvoza.common_library.contacts.entities.ContactSearchResult;
import com.dortatra.wcl.URI;

import java.util.List;
import java.util.Set;

/**
 * An API for accessing the Local Contacts Storage (a.k.a Android Address Book).
 */
public interface IContactsAPI {

    /**
     * Adds a subscription to a particular change in a specific contact.
     *
     * @param cb                         The callback implementation to receive notifications when contacts change.
     * @param cr                         The contact for which change notifications should be received.
     */
    void subscribeContactChanges(@NonNull ISpecificContactUpdateCallback cb, @NonNull ContactReference cr);

    /**
     * Adds a subscription to any contact change
     *
     * @param cb                         The callback implementation to receive notifications when contacts change.
     */
    void subscribeContactChanges(@NonNull IGeneralContactUpdateCallback cb);

    /**
     * Subscribe for an event, when Content has been synchronized from Storage.
     *
     * @param cb                         The callback implementation to fire when the cache of contacts has been loaded.
     */
    void subscribeContactsCacheLoaded(@Nullable IContactCacheLoadedCallback cb);

    /**
     * Removes a subscription to a particular change in a specific contact.
     *
     * @param cb                         The callback implementation to unregister.
     * @param cr                         The contact for which the subscription needs to be removed.
     */
    void unsubscribeContactChanges(@NonNull ISpecificContactUpdateCallback cb, @NonNull ContactReference cr);

    /**
     * Removes a subscription to contact change notifications.
     *
     * @param cb                         The callback implementation to unregister.
     */
    void unsubscribeContactChanges(@NonNull IBaseContactUpdateCallback cb);

    /**
     * Compares two {@link Contact}s.
     *
     * @param a                          The first contact to compare
     * @param b                          The second contact to compare
     * @return                           The result of the comparison, as for {@link Comparable#compareTo(Object)}
     */
    int compare(@NonNull final Contact a, @NonNull final Contact b);

    /**
     * Gets the photo of the contact identified by the specified contact id. If requested, callbacks will be sent to the
     * specified cb when any of the details are updated.
     *
     * @param id                         The id of the contact to retrieve the photo for.
     * @param detailsRequested           A flag indicating if the caller wants to receive a callback containing the details that are not immediately
     *                                   available for the contact (e.g. number types for each of the individual contact numbers).
     * @param photoRequested             A flag indicating if the caller wants to receive a callback containing the contact's photo (full size photo).
     * @param useCache                   A flag indicating if a cached photo should be checked first.
     * @param cb                         The cb implementation to receive notifications when updated contact details are available.
     *
     * @return                           The contact's photo or <code>null</code>.
     */
    @WorkerThread
    @Nullable ContactPhotoBitmap getContactPhoto(long id, boolean detailsRequested, boolean photoRequested, boolean useCache,
                                           @Nullable IContactLoadedCallback cb);

    /**
     * Gets the initials based avatar used to represent the specified contact.
     *
     * @param cont                       The context.
     * @param contactUri                 The contact's URI.
     *
     * @return                           The initials based avatar.
     */
    @NonNull ContactPhotoBitmap getInitialsPhoto(@NonNull final Context cont, @NonNull final URI contactUri);

    /**
     * Gets the specified contact from those cached from the Local Contacts Storage store.
     *
     * @param id                         The id of the contact to retrieve.
     *
     * @return                           The contact or <code>null</code> if contact is not found.
     */
    @Nullable Contact getCachedContactById(long id);

    /**
     * Gets the cached contacts from the Local Contacts Storage store.
     *
     * @return                           A set containing cached Contact objects.
     */
    @NonNull Set<Contact> getCachedContacts();

    /**
     * Gets the cached phone numbers associated with the cached contacts in the Local Contacts Storage store.
     *
     * @return                           A set of the cached phone numbers.
     */
    @NonNull Set<String> getCachedPhoneNumbers();

    /**
     * Retrieves the {@link Contact}s from the cache that match the specified number.
     *
     * @param number                     Requested phone number to search.
     *
     * @return                           A list with all the detected {@link Contact}s.
     */
    @NonNull List<Contact> getCachedContactsByNumber(@NonNull final String number);

    /**
     * Tells whether we are loading contacts from cache now
     *
     * @return                           true if we are loading contacts from cache
     */
    boolean isContactsCacheLoading();

    /**
     * Searches in the cached phone numbers associated with the cached contacts in the Local Contacts Storage store and matches either exactly or partially
     * with the specified phone number.
     *
     * @param number                     The phone number to use for looking up match candidates.
     * @param exactMatch                 A flag indicating if an exact match (i.e. complete match) is to be performed or not (i.e. the specified phone
     *                                   number just needs to be contained within one of the cached set.
     *
     * @return                           A list containing pairs of contacts and their numbers or the list is empty if no match candidates have been found.
     */
    @NonNull List<ContactSearchResult> search(@NonNull final String number, final boolean exactMatch);

    /**
     * Searches in the cached phone numbers corresponding to the list contacts. It matches either exactly or partially with the specified phone number.
     *
     * @param number                     The phone number to use for looking up match candidates.
     * @param exactMatch                 A flag indicating if an exact match (i.e. complete match) is to be performed or not (i.e. the specified phone
     *                                   number just needs to be contained within one of the cached set.
     * @param contacts                   The set of contacts in which to search
     *
     * @return                           A list containing pairs of contacts and their numbers or the list is empty if no match candidates have been found.
     */
    @NonNull List<ContactSearchResult> search(@NonNull final String number, final boolean exactMatch, @NonNull final List<Contact> contacts);

    /**
     * Checks if a contact is RCS capable
     *
     * @param contact The contact to be checked
     * @return true if the contact is RCS, false otherwise
     */
    boolean isRcs(@NonNull Contact contact);

    /**
     * Checks if a contact is registered
     *
     * @param contact The contact to be checked
     * @return true if the contact is registered, false otherwise
     */
    boolean isRegistered(@NonNull Contact contact);
}
