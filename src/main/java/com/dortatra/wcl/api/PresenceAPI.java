package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.PresenceDefinitions;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Use this API in order to get local user presence data information, update own presence data,
 * and to retrieve presence data information of a given list of peers.
 * {@link com.dortatra.wcl.PresenceData PresenceData} can be retrieved via the
 * {@link #retrievePresenceData(com.dortatra.wcl.api.PresenceAPI.PresenceDataCallback, com.dortatra.wcl.URI)
 * retrievePresenceData} function or the presence data updated event.
 */
public class PresenceAPI {

  /*****************************************************
   * Interfaces
   *******************************************/

  /**
   * Interface for presence data operation like self retrieve.
   */
  public interface PresenceDataCallback {

    /**
     * @param presenceData the retrieved presence data. Null if failed.
     * @param result Result of the request.
     * @see PresenceAPI#retrievePresenceData(PresenceDataCallback, URI)
     * @see PresenceAPI#updateOwnPresenceData(PresenceDataCallback, PresenceData)
     */
    void onPresenceData(PresenceData presenceData, PresenceDefinitions.PresenceDataResult result);
  }

  /**
   * Interface for presence data operation like peer retrieve.
   */
  public interface PresenceDataListCallback {

    /**
     * @param presenceDataList List of the retrieved presence data.
     * @see PresenceAPI#retrievePresenceDataList(PresenceDataListCallback, ArrayList)
     */
    void onPresenceDataList(ArrayList<PresenceData> presenceDataList);
  }

  /**
   * Interface for event for peer presence data update.
   *
   * @see PresenceAPI#subscribePresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback)
   */
  public interface EventPresenceDataUpdatedCallback {

    /**
     * @see PresenceDefinitions
     *
     * @param presenceData the presence data object
     * @param resourcesChange What was changed for the resource of a peer.
     */
    void onEventPresenceDataUpdated(PresenceData presenceData, int resourcesChange);
  }

  /*****************************************************
   * Native methods
   *******************************************/

  /**
   * Retrieve the own presence data.
   *
   * @return The own presence data.
   *
   * @see #retrievePresenceData(PresenceDataCallback, URI)
   * @see #subscribePresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback)
   */
  public native PresenceData getOwnPresenceData();

  /**
   * Retrieve the up to date presence data of a peer.
   *
   * @param cb Callback used for the retrieved presence data.<br/>
   * @param presenceUri the peer presence URI to retrieve.
   *
   * @see #updateOwnPresenceData(PresenceDataCallback, PresenceData)
   */
  public native void retrievePresenceData(PresenceDataCallback cb, URI presenceUri);

  /**
   * Retrieve the up to date presence data of a list of peers.
   *
   * @param cb Callback used for the retrieved presence data.<br/>
   * @param presenceUris the peers presence URIs to retrieve.
   *
   * @see #updateOwnPresenceData(PresenceDataCallback, PresenceData)
   */
  public native void retrievePresenceDataList(PresenceDataListCallback cb, ArrayList<URI> presenceUris);

  /**
   * Update the own presence data.<br/>
   *
   * @param cb Callback used for the result of the update.
   *
   * @param presenceData the presence data to update and save.
   *
   * @see #retrievePresenceData(PresenceDataCallback, URI)
   * @see #subscribePresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback)
   */
  public native void updateOwnPresenceData(PresenceDataCallback cb, PresenceData presenceData);

  /*****************************************************
   * Event Subscriptions
   *******************************************/

  /**
   * Subscribe to presence events.
   *
   * &nbsp;<b>Callback Function:</b>
   * {@link EventPresenceDataUpdatedCallback#onEventPresenceDataUpdated(PresenceData, int)
   * onEventPresenceDataUpdated}
   *
   * @param cb Callback for the Presence data updated event.
   *
   * @return Subscription handle. This is needed to unsubscribe.
   *
   * @see #unsubscribe(EventSubscription)
   */
  public native EventSubscription subscribePresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback cb);

  /**
   * Subscribe to presence events of a specific peer.
   *
   * &nbsp;<b>Callback Function:</b>
   * {@link EventPresenceDataUpdatedCallback#onEventPresenceDataUpdated(PresenceData, int)
   * onEventPresenceDataUpdated}
   *
   * @param cb Callback for the Presence data updated event.
   * @param presenceUri Filter to use for this event subscription.
   *
   * @return Subscription handle. This is needed to unsubscribe.
   *
   * @see #unsubscribe(EventSubscription)
   */
  public native EventSubscription subscribeFilteredPresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback cb, URI presenceUri);

  /**
   * Unsubscribe from a previous event subscription.
   *
   * @param eventSubscription The subscription info object to remove from the service.
   */
  public native void unsubscribe(EventSubscription eventSubscription);

  private HashMap<EventPresenceDataUpdatedCallback, Long> presenceDataUpdatedEventSubscriptions = new HashMap<EventPresenceDataUpdatedCallback, Long>();
  private FilteredEventCallbackCollection<EventPresenceDataUpdatedCallback, URI, Void> presenceDataFilteredUpdatedEventSubscriptions = new FilteredEventCallbackCollection<EventPresenceDataUpdatedCallback, URI, Void>();

  private COMLib m_comlib;

  /**
   * The constructor is package-private. Subscriptions in this class are made natively and return
   * an EventSubscription, which unsubscribe takes back.
   */
  PresenceAPI(COMLib comlib) {
    m_comlib = comlib;
  }
}
