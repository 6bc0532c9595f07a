package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABDefinitions;
import com.dortatra.wcl.NABFilter;
import com.dortatra.wcl.NABInitialSyncData;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.List;
import java.util.Map;

/**
 * Manages all address book adapters and performs CRUD operations as well as subscriptions to contact changes.
 */
public class NABAPI {

  /**
   * Interface for callback to give information that an attempt to enable/disable NAB service has
   * been done.
   */
  public interface ServiceSwitchCallback {

    /**
     * This callback is called when the enablement/disablement of the service has been done.
     *
     * @param needsRefresh when true the client must refresh the contact list using {@link NABAPI#retrieveContactListFiltered(GetContactsCallback, NABFilter)}
     */
    void onServiceAvailabilityChanged(boolean needsRefresh);
  }

  /**
   * Interface for callback to give information that a contact list operation has been done.
   */
  public interface ContactListChangedCallback {

    /**
     * Callback that will be called after a 'replaceContactList' or 'addContacts' call.
     *
     * @param status Result of the sync operation.
     * @param request The contacts of the request.
     */
    void onContactListChanged(NABDefinitions.NABError status, List<NABContact> request);
  }

  /**
   * Interface for listening to the request, add, or update state of a contact.
   */
  public interface ContactChangedCallback {

    /**
     * Callback for a single contact request.
     *
     * @param status Result of the request operation.
     * @param contact Contact object.
     *
     * @see NABAPI#updateContact(ContactChangedCallback, NABContact)
     * @see NABAPI#addContact(ContactChangedCallback, NABContact)
     */
    void onContactChanged(NABDefinitions.NABError status, NABContact contact);
  }

  /**
   * Interface for listening to remove state of a contact.
   *
   * @see NABAPI#removeContact(ContactRemovedCallback, int)
   */
  public interface ContactRemovedCallback {

    /**
     * Callback for a single contact request.
     *
     * @param status Result of the request operation.
     * @param contactId Id of the removed contact.
     */
    void onContactRemoved(NABDefinitions.NABError status, int contactId);
  }

  /**
   * Interface for listening to the retrieve contact list state requests in filtered mode.
   *
   * @see NABAPI#retrieveContactList(GetContactsCallback)
   */
  public interface GetContactsCallback {

    /**
     * Callback for a filtered request of contacts.
     *
     * @param status Result of the request operation.
     * @param contacts The requested list of contacts.
     */
    void onGetContacts(NABDefinitions.NABError status, List<NABContact> contacts);
  }

  /**
   * Interface for listening to the fetching contact request state.
   *
   * @see NABAPI#retrieveContact(GetContactCallback, int)
   */
  public interface GetContactCallback {

    /**
     * Callback for a single contact request.
     *
     * @param status Result of the request operation.
     * @param contact the requested contact.
     */
    void onGetContact(NABDefinitions.NABError status, NABContact contact);
  }

  /**
   * Interface for callback to give information that a load sync status is complete or failed
   *
   * @see NABAPI#loadSyncStatus(LoadSyncStatusCallback, NABDefinitions.NABTech)
   */
  public interface LoadSyncStatusCallback {

    /**
     * @param technology The technology related to this callback.
     * @param progess percent progression
     * @param status state of synchronise
     * @param reason effective as error case
     */
    void onLoadSyncStatus(NABDefinitions.NABTech technology, int progess, NABDefinitions.NABSyncState status, NABDefinitions.NABSyncStateReason reason);
  }

  /**
   * Interface for Callback to fetch the related contact picture of the provided contact from database.
   *
   * @see NABAPI#fetchContactPicture(NABAPI.FetchContactPictureCallback, int)
   */
  public interface FetchContactPictureCallback {

    /**
     * This callback gets called with the requested contact picture file as FileStorePath.
     *
     * @param status Result of the fetch picture operation.
     * @param id id of the related contact.
     * @param path file path representation
     */
    void onFetchContactPicture(NABDefinitions.NABError status, int id, FileStorePath path);
  }

  /**
   * Interface for listening to the contact list changed event.
   */
  public interface EventContactListChangedCallback {

    /**
     * This event is raised when something in contact list change.
     *
     * @param request Reference of new contacts.
     */
    void onEventContactListChanged(List<NABContact> request);
  }

  /**
   * Interface for listening to the contacts added event.
   */
  public interface EventContactsAddedCallback {

    /**
     * This event is raised when new contacts in contact list has been added.
     *
     * @param contacts Reference of new contacts.
     */
    void onEventContactsAdded(List<NABContact> contacts);
  }

  /**
   * Interface for listening to the contacts updated event.
   */
  public interface EventContactsUpdatedCallback {

    /**
     * Event is raised when the properties of contacts in the contact list change.
     *
     * @param updatedContacts Reference of updated contacts.
     *
     * @see NABAPI#retrieveContact(GetContactCallback, int)
     */
    void onEventContactsUpdated(List<NABContact> updatedContacts);
  }

  /**
   * Interface for listening to the contacts removed event.
   */
  public interface EventContactsRemovedCallback {

    /**
     * Event is raised when the contacts has been removed from the contact list.
     *
     * @param removedContactIds List of removed contact ids.
     */
    void onEventContactsRemoved(List<Integer> removedContactIds);
  }

  /**
   * Interface for listening to the contact picture has changed event.
   *
   * @see NABAPI#subscribeEventContactPictureChanged(NABAPI.EventContactPictureChangedCallback)
   */
  public interface EventContactPictureChangedCallback {

    /**
     * Event is raised when a contact picture has been modified.
     *
     * @param contactId The contact ID which picture has been updated.
     * @param path The new picture which has been updated (could be invalid).
     */
    void onEventContactPictureChanged(int contactId, FileStorePath path);
  }

  /**
   * Interface to provide event to sync status update.
   *
   * @see NABAPI#subscribeEventSyncStatusUpdate(NABAPI.EventSyncStatusUpdateCallback, NABDefinitions.NABTech)
   */
  public interface EventSyncStatusUpdateCallback {

    /**
     * This event is raised when sync status is updated.
     *
     * @param technology the technology that is related with the sync status.
     * @param progess the percentage of the sync.
     * @param status the synchronisation status
     * @param reason the reason of the synchronisation status
     */
    void onEventSyncStatusUpdate(NABDefinitions.NABTech technology, int progess, NABDefinitions.NABSyncState status, NABDefinitions.NABSyncStateReason reason);
  }

  /**
   * Interface to provide event to initial sync has been completed.
   *
   * @see NABAPI#subscribeEventInitialSyncDone(NABAPI.EventInitialSyncDoneCallback)
   */
  public interface EventInitialSyncDoneCallback {

    /**
     * This event is raised when initial sync is completed on different technologies.
     *
     * @param eventData Initial sync data per technology.
     */
    void onEventInitialSyncDone(Map<NABDefinitions.NABTech, NABInitialSyncData> eventData);
  }

  /*****************************************************
   * Native methods
   *******************************************/

  /**
   * Enable the NAB services.
   *
   * @param cb Callback to retrieved services availability.
   *
   * @see NABAPI.ServiceSwitchCallback
   */
  public native void enableService(ServiceSwitchCallback cb);

  /**
   * Disable the NAB services.
   *
   * @param cb Callback to retrieved services availability.
   *
   * @see NABAPI.ServiceSwitchCallback
   */
  public native void disableService(ServiceSwitchCallback cb);

  /**
   * Replace the actual contact list with the list from the sync operation.
   * The sync operation contains all contacts from the related technology (all contact list).
   *
   * <p/><b>Warning:</b> This operation has an important impact on controller and UI. The contact list
   * may have thousand of contacts and so synchronise the client data with them has a big loading
   * process (complete contact list re-creation). This operation must be perform carefully and
   * controlled by client.
   *
   * @param contactCollection Sync operation collection containing some contacts.
   *
   * @param cb The callback function to synchronise contact list on client side.
   *
   * @see NABAPI.ContactListChangedCallback
   */
  public native void replaceContactList(ContactListChangedCallback cb, List<NABContact> contactCollection);

  /**
   * Add a list of contacts from the sync operation.
   * The sync operation contains only the new contacts.
   *
   * @param contactCollection Sync collection containing some contacts or null.
   *
   * @param cb The callback function to synchronise contact list on client side.
   *
   * @see NABAPI.ContactListChangedCallback
   */
  public native void addContacts(ContactListChangedCallback cb, List<NABContact> contactCollection);

  /**
   * Add a contact in all contact lists.
   *
   * @param cb The callback function to synchronise contact list on client side.
   * @param contact The contact value to add in contact lists.<br/>
   *
   * @see NABAPI.ContactChangedCallback
   */
  public native void addContact(ContactChangedCallback cb, NABContact contact);

  /**
   * This modifies the contact. The contact must already be in one local address book.
   *
   * @param contact The new user informations of the contact.<br/>
   *
   * @param cb The callback function to modify contact.<br/>
   *
   * @see NABAPI.ContactChangedCallback
   */
  public native void updateContact(ContactChangedCallback cb, NABContact contact);

  /**
   * This removes the contact associated with this ID.
   * The contact must already be in one local address book.
   *
   * @param id The contact id to remove.
   *
   * @param cb The callback function to delete contact cache on contacts.<br/>
   *
   * @see NABAPI.ContactRemovedCallback
   */
  public native void removeContact(ContactRemovedCallback cb, int id);

  /**
   * Use this method when you want to retrieve the contact list.
   *
   * @param cb The callback function to get all cached contacts information.<br/>
   *
   * @see #retrieveContact(NABAPI.GetContactCallback, int)
   */
  public native void retrieveContactList(GetContactsCallback cb);

  /**
   * Use this method when you want to retrieve the contact list according to a filter.
   *
   * @param cb The callback function to get all cached contacts information.
   * @param filter The contact filter value.
   *
   * @see #retrieveContact(NABAPI.GetContactCallback, int)
   */
  public native void retrieveContactListFiltered(GetContactsCallback cb, NABFilter filter);

  /**
   * Use this method when you want to retrieve contact information by its id.
   *
   * @param cb The callback function to get contact information.
   * @param contactId The unid of the contact to fetch in the cache.
   *
   * @see #retrieveContactList(NABAPI.GetContactsCallback)
   */
  public native void retrieveContact(GetContactCallback cb, int contactId);

  /**
   * Load the sync status of a technology.
   *
   * @param technology the technology to load the sync status for.
   * @param cb notify sync update status change
   */
  public native void loadSyncStatus(LoadSyncStatusCallback cb, NABDefinitions.NABTech technology);

  /**
   * Request to NAB to synchronise local contacts.
   *
   * @param tech Technology to synchronize contacts.
   * @param isTypeFull true to reset the local native contact list and then refill it with all contacts.
   *                   Otherwise, only modifications and new contacts will generate update to contact list.
   *
   * @see #replaceContactList(ContactListChangedCallback, List)
   */
  public native void syncContactList(NABDefinitions.NABTech tech, boolean isTypeFull);

  /**
   * Request to NAB to synchronise local contacts everywhere.
   */
  public native void syncContactList();

  /**
   * Use this method to retrieve filesystem path of contact picture.
   * The result of this operation is returned in the fetchContactPicture callback.
   *
   * @param cb callback on fetching contact picture on database.
   * @param contactId The unid of the contact to fetch in the cache.
   */
  public native void fetchContactPicture(FetchContactPictureCallback cb, int contactId);

  /**
   * Process an initial synchronisation action on the contact list.
   *
   * @param syncEvent enum action to apply on sync contact list.
   */
  public native void processInitialSyncEvent(NABDefinitions.NABInitialSyncAction syncEvent);

  /*****************************************************
   * Event Subscriptions
   *******************************************/

  /**
   * Fired when contact list has changed.
   *
   * @param cb Callback for the {@link NABAPI.EventContactListChangedCallback} event.
   *
   * @return EventSubscription, Handle for the subscription, needed to unsubscribe.
   */
  public native EventSubscription subscribeEventContactListChanged(EventContactListChangedCallback cb);

  /**
   * Fired when contacts have been added to the contact list.
   *
   * @param cb Callback for the {@link NABAPI.EventContactsAddedCallback} event.
   *
   * @return EventSubscription, Handle for the subscription, needed to unsubscribe.
   */
  public native EventSubscription subscribeEventContactsAdded(EventContactsAddedCallback cb);

  /**
   * Fired when contacts have been updated in the contact list.
   *
   * @param cb Callback for the {@link NABAPI.EventContactsUpdatedCallback} event.
   *
   * @return EventSubscription, Handle for the subscription, needed to unsubscribe.
   */
  public native EventSubscription subscribeEventContactsUpdated(EventContactsUpdatedCallback cb);

  /**
   * Fired when contacts has been removed.
   *
   * @param cb Callback for the {@link NABAPI.EventContactsRemovedCallback} event.
   *
   * @return EventSubscription, handle for the subscription, needed to unsubscribe.
   */
  public native EventSubscription subscribeEventContactsRemoved(EventContactsRemovedCallback cb);

  /**
   * Fired when contact picture has changed.
   *
   * @param cb Callback for the {@link NABAPI.EventContactPictureChangedCallback} event.
   *
   * @return EventSubscription, handle for the subscription, needed to unsubscribe.
   */
  public native EventSubscription subscribeEventContactPictureChanged(EventContactPictureChangedCallback cb);

  /**
   * Subscribe to initial sync succeed/failed event.
   *
   * @param cb The callback that will be called when the initial sync is done.
   *
   * @return EventSubscription, Handle for the call to unsubscribe.
   */
  public native EventSubscription subscribeEventInitialSyncDone(EventInitialSyncDoneCallback cb);

  /**
   * Subscribe to sync status update event.
   *
   * @param cb The callback that will be called when the sync status of a technology changes.
   * @param technology The technology to listen to.
   *
   * @return EventSubscription Handle for the call to unsubscribe.
   */
  public native EventSubscription subscribeEventSyncStatusUpdate(EventSyncStatusUpdateCallback cb, NABDefinitions.NABTech technology);

  /**
   * Unsubscribe from a previous event subscription.
   *
   * @param subscription The subscription info object to remove from the service.
   */
  public native void unsubscribe(EventSubscription subscription);

  /**
   * This class keeps no Java-side subscription table. Each subscribe method returns an
   * EventSubscription from native code, and unsubscribe takes that handle rather than the
   * callback, so callers must keep the handle to cancel the subscription.
   */
  private COMLib m_comlib;

  /**
   * The constructor is package-private, so instances are created only from within com.dortatra.wcl.api.
   */
  NABAPI(COMLib comlib) {
    m_comlib = comlib;
  }
}
