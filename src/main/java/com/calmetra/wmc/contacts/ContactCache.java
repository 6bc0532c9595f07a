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
 * Read and notification surface over the cached contacts. Contacts can be looked up by initial, by
 * phone number, or from a data or raw contact URI, and the photo call takes a listener for loading
 * completion. There are two kinds of subscription: a general callback receives contact changes,
 * while a specific callback is tied to one ContactReference. Unsubscribing with only the base
 * callback type ends all of that callback's contact changes, whereas the overload with a reference
 * ends updates for that one contact. Callers can check isContactCacheLoading and
 * isCachedContactsByInitialInitialized before relying on the cached sets and lists.
 */
public interface ContactCache {

  /**
   * Get all contacts
   *
   * @return all contacts
   */
  Set<Contact> getCachedContacts();

  /**
   * Get a list of cached contacts with given initial
   *
   * @param initial Initial letter
   * @return List of contacts
   */
  List<Contact> getCachedContactsByInitial(String initial);

  /**
   * Get a list of cached contacts by number
   *
   * @param number Phone number
   * @return List of contacts
   */
  List<Contact> getCachedContactsByNumber(String number);

  /**
   * Retrieves a contact's number from it's data URI
   *
   * @param uri Contact data URI
   * @return Contact's number or null
   */
  String getNumberFromDataUri(Uri uri);

  /**
   * Retrieves the contact's data associated with a URI
   *
   * @param uri Contact URI
   * @return Contact or null
   */
  Contact getContactFromDataUri(Uri uri);

  /**
   * Retrieves a contact's data associated with a raw contact URI
   *
   * @param uri Raw contact URI
   * @return Contact or null
   */
  Contact getContactFromRawContactUri(Uri uri);

  /**
   * Retrieves a list with cached contacts sorted by name
   *
   * @return List with contacts sorted by name
   */
  List<Contact> getCachedContactsSortedList();

  /**
   * Retrieves a contact photo by given its contact id
   *
   * @param contactId Contact id
   * @param useCache Whether the photo may be taken from the memory cache
   * @param listener Listener for photo loading completion
   * @param thumbnail Whether a thumbnail or the full size image is wanted
   * @param isHighres Flag indicating whether the photo's highest resolution image should be returned or not
   * @return ContactPhotoBitmap or null
   */
  ContactPhotoBitmap getContactPhoto(long contactId, boolean useCache, IContactLoadedCallback listener, boolean thumbnail,
      boolean isHighres);

  /**
   * Subscribe for contact changes
   *
   * @param callback callback for receiving contact updates
   */
  void subscribeContactChanges(IGeneralContactUpdateCallback callback);

  /**
   * Subscribe for contact changes from a specific contact
   *
   * @param callback callback for receiving contact updates
   * @param contactReference Contact reference to receive updates from
   */
  void subscribeContactChanges(ISpecificContactUpdateCallback callback, ContactReference contactReference);

  /**
   * Unsubscribe for all contact changes
   *
   * @param callback callback for receiving updates
   */
  void unsubscribeContactChanges(IBaseContactUpdateCallback callback);

  /**
   * Unsubscribe for contact changes from a specific contact
   *
   * @param callback callback for receiving updates
   * @param contactReference Contact reference to receive updates from
   */
  void unsubscribeContactChanges(ISpecificContactUpdateCallback callback, ContactReference contactReference);

  /**
   * Refresh the contact photo cache
   */
  void refreshContactPhoto(Context context);

  /**
   * Get a flag indicating whether the cache is being loaded
   *
   * @return True if the cache is being loaded, False otherwise
   */
  boolean isContactCacheLoading();

  /**
   * Get a flag indicating whether the local cache is initialized or not
   *
   * @return True if it is initialized, False otherwise
   */
  boolean isCachedContactsByInitialInitialized();

  /**
   * Check the Message+ contacts level
   */
  void checkMessagePlusContactsLevel();

}
