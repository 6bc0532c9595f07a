package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.URI;

import java.util.List;
import java.util.Set;

/**
 * Access to peer functions, history of call logs, etc.
 */
public class PeerAPI {

  /**
   * Interface for operation that has been done on a single peer.
   */
  public interface PeerOperationCallback {

    /**
     * Invoked when the operation is completed.
     *
     * @param peerUri The peer that was modified in the operation.
     * @param result True if the peer was added/removed/blocked/unblocked/pinned/unpinned else
     *        false.
     */
    void onOperationFinished(URI peerUri, boolean result);
  }

  /**
   * Interface for operation that has been done on a list of peers.
   */
  public interface PeerListOperationCallback {

    /**
     * Invoked when the operation is completed.
     *
     * @param peerUris List of peers that was modified in the operation.
     * @param result True if the peers was added/removed/hidden/shown else false.
     */
    void onOperationFinished(List<URI> peerUris, boolean result);
  }

  /**
   * Interface for event raised when a peer gets blocked or unblocked.
   */
  public interface EventPeerBlockedStateChangedCallback {

    /**
     * @param peerUri The peer that has been blocked or unblocked.
     * @param blocked True if the peer has been blocked else False.
     *
     * @see PeerAPI#subscribePeerBlockedStateChangedEvent(EventPeerBlockedStateChangedCallback)
     * @see PeerAPI#subscribePeerBlockedStateChangedFilteredEvent(EventPeerBlockedStateChangedCallback,
     *      URI)
     */
    void onPeerBlockedStateChanged(URI peerUri, boolean blocked);
  }

  /**
   * Interface for event raised when a delivery has timed out.
   */
  public interface EventUriDeliveryTimeoutCallback {

    /**
     * @param uri The URI of the peer that has timed out.
     *
     * @see PeerAPI#subscribeUriDeliveryTimeout(EventUriDeliveryTimeoutCallback)
     */
    void onDeliveryTimeout(URI uri);
  }

  /**
   * Interface for event raised when the pinned state in the history has changed.
   *
   * @see PeerAPI#subscribeHistoryPinned(EventHistoryPinnedCallback)
   * @see PeerAPI#historyGetAllPinned()
   */
  public interface EventHistoryPinnedCallback {

    /**
     * Callback function to signal that the pinned status of the peer URI has changed in the history.
     *
     * @param peerUri The URI of the affected peer in the history.
     * @param pinned True if the URI is now pinned, else false.
     */
    void onHistoryPinned(URI peerUri, boolean pinned);
  }

  /**
   * Interface for event raised when the hidden state in the history has changed.
   *
   * @see PeerAPI#subscribeHistoryHidden(EventHistoryHiddenCallback)
   * @see PeerAPI#historyGetAllHidden()
   */
  public interface EventHistoryHiddenCallback {

    /**
     * Callback function to signal that the hidden status of the peer URI has changed in the history.
     *
     * @param peerUris The URIs of the affected peers in the history.
     * @param hidden True if the URIs are now hidden, else false.
     */
    void onHistoryHidden(List<URI> peerUris, boolean hidden);
  }

  /*****************************************************
   * Native methods
   *******************************************/

  /**
   * This blocks a peer. All incoming messages from this peer will be discarded. All presence
   * information form this peer will not be processed further. All calls of this peer will get
   * rejected.
   *
   * @param cb The callback that will be called when the operation is completed.
   * @param peerUri The peer that should be blocked.
   *
   * @see #unblockPeer(PeerOperationCallback, URI)
   * @see #isPeerBlocked(URI)
   * @see #getBlockedPeers()
   */
  public native void blockPeer(PeerOperationCallback cb, URI peerUri);

  /**
   * This unblocks a peer, that means calls, Chat messages, presence information from this peer will
   * be processed. This reverses the blocking effect, see blockPeer.
   *
   * @param cb The callback that will be called when the operation is completed.
   * @param peerUri The peer URI for the peer that should be unblocked.
   *
   * @see #blockPeer(PeerOperationCallback, URI)
   * @see #isPeerBlocked(URI)
   * @see #getBlockedPeers()
   */
  public native void unblockPeer(PeerOperationCallback cb, URI peerUri);

  /**
   * Check if a peer is blocked.
   *
   * @param PeerUri The peer's URI to check.
   *
   * @return boolean True if the peer is blocked else false.
   *
   * @see #blockPeer(PeerOperationCallback, URI)
   * @see #unblockPeer(PeerOperationCallback, URI)
   * @see #getBlockedPeers()
   */
  public native boolean isPeerBlocked(URI PeerUri);

  /**
   * Get the list of blocked peers.
   *
   * @return Vector of blocked peer URIs.
   *
   * @see #blockPeer(PeerOperationCallback, URI)
   * @see #unblockPeer(PeerOperationCallback, URI)
   * @see #isPeerBlocked(URI)
   */
  public native List<URI> getBlockedPeers();

  /**
   * This adds a Peer URI to the history. Use this to store Peers that are normally not in the
   * History (e.g. Peers added via directory search, contacts UI etc.).
   *
   * @param cb The callback called when the operation is completed.
   * @param peerUri The peer URI to add.
   *
   * @see #removeKnownPeer(PeerOperationCallback, URI)
   */
  public native void addKnownPeer(PeerOperationCallback cb, URI peerUri);

  /**
   * This adds a Peer URI to the history. Use this to store Peers that are normally not in the
   * History (e.g. Peers added via directory search, contacts UI etc.).
   *
   * @param cb The callback called when the operation is completed.
   * @param peerUris The list of peer URIs to add.
   *
   * @see #removeKnownPeer(PeerListOperationCallback, List)
   */
  public native void addKnownPeer(PeerListOperationCallback cb, List<URI> peerUris);

  /**
   * This removes a Peer URI from the history. Use this to remove Peers that are in the History
   * because of earlier communications when they should no longer be shown in the History. Also use
   * this to remove Peers previously added manually via addKnownPeer.
   *
   * @param cb The callback called when the operation is completed.
   * @param peerUri The peer URI to remove.
   *
   * @see #addKnownPeer(PeerOperationCallback, URI)
   */
  public native void removeKnownPeer(PeerOperationCallback cb, URI peerUri);

  /**
   * This removes a Peer URI from the history. Use this to remove Peers that are in the History
   * because of earlier communications when they should no longer be shown in the History. Also use
   * this to remove Peers previously added manually via addKnownPeer.
   *
   * @param cb The callback called when the operation is completed.
   * @param peerUris The list of peer URIs to remove.
   *
   * @see #addKnownPeer(PeerListOperationCallback, List)
   */
  public native void removeKnownPeer(PeerListOperationCallback cb, List<URI> peerUris);

  /**
   * Marks a peer in the history as pinned or unpinned.<br/>
   *
   * @param cb The callback that will be called when the operation is completed.
   * @param peerUri The peer to be pinned or unpinned.
   * @param pinned True if the peer is to be pinned or false if the peer is to unpinned.
   *
   * @see #historyGetPinned(URI)
   * @see #subscribeHistoryPinned(EventHistoryPinnedCallback)
   */
  public native void historySetPinned(PeerOperationCallback cb, URI peerUri, boolean pinned);

  /**
   * Returns the pinned state of a URI in the history.
   *
   * @param peerUri The peer URI to check.
   *
   * @return True if the URI is pinned, else false.
   *
   * @see #historySetPinned(PeerOperationCallback, URI, boolean)
   * @see #subscribeHistoryPinned(EventHistoryPinnedCallback)
   */
  public native boolean historyGetPinned(URI peerUri);

  /**
   * Returns all the pinned peer URIs in the history.
   *
   * @return Vector of all pinned peers.
   *
   * @see #historySetPinned(PeerOperationCallback, URI, boolean)
   * @see #historyGetPinned(URI)
   * @see #subscribeHistoryPinned(EventHistoryPinnedCallback)
   */
  public native List<URI> historyGetAllPinned();

  /**
   * Marks a peer or peers in the history as hidden or not hidden.
   *
   * @param cb The callback that will be called when the operation is completed.
   * @param peerUris The peer URIs to be hidden.
   * @param hidden True if the peer is to be hidden or false if the peer is to be shown.
   *
   * @see #historyGetHidden(URI)
   * @see #historyGetAllHidden()
   * @see #subscribeHistoryHidden(EventHistoryHiddenCallback)
   */
  public native void historySetHidden(PeerListOperationCallback cb, List<URI> peerUris, boolean hidden);

  /**
   * Returns the hidden state of a URI in the history.
   *
   * @param peerUri The peer URI to check.
   *
   * @return True if the URI is hidden, else false.
   *
   * @see #historySetHidden(PeerListOperationCallback, List, boolean)
   * @see #historyGetAllHidden()
   * @see #subscribeHistoryHidden(EventHistoryHiddenCallback)
   */
  public native boolean historyGetHidden(URI peerUri);

  /**
   * Returns all the hidden peer URIs in the history.
   *
   * @return Vector of all hidden peers.
   *
   * @see #historySetHidden(PeerListOperationCallback, List, boolean)
   * @see #historyGetHidden(URI)
   * @see #subscribeHistoryHidden(EventHistoryHiddenCallback)
   */
  public native List<URI> historyGetAllHidden();

  /**
   * Sets the polling list.
   *
   * @param peerUris The vector of peers to be polled.
   *
   * @see #addToPollingList(URI)
   * @see #removeFromPollingList(URI)
   */
  public native void setPollingList(Set<URI> peerUris);

  /**
   * Adds a peer to the polling list.
   *
   * @param peerUri The peer to be polled.
   *
   * @see #setPollingList(Set)
   * @see #removeFromPollingList(URI)
   */
  public native void addToPollingList(URI peerUri);

  /**
   * Removes a peer from the polling list.
   *
   * @param peerUri The peer to be removed from the polling list.
   *
   * @see #addToPollingList(URI)
   * @see #setPollingList(Set)
   */
  public native void removeFromPollingList(URI peerUri);

  /*****************************************************
   * Event Subscriptions
   *******************************************/

  /**
   * Registers a callback to get informed about changes in the blocked state of peers.
   *
   * @param cb Callback for the {@link EventPeerBlockedStateChangedCallback} event.
   *
   * @return Handle for the subscription, needed to unsubscribe.
   *
   * @see #unsubscribe(EventSubscription)
   * @see #subscribePeerBlockedStateChangedFilteredEvent(EventPeerBlockedStateChangedCallback, URI)
   */
  public native EventSubscription subscribePeerBlockedStateChangedEvent(EventPeerBlockedStateChangedCallback cb);

  /**
   * Registers a callback to get informed about changes in the blocked state of a select peer only.
   *
   * @param cb Callback for the {@link EventPeerBlockedStateChangedCallback} event.
   * @param peerUri Filter to use for this event subscription.
   *
   * @return Handle for the subscription, needed to unsubscribe.
   *
   * @see #unsubscribe(EventSubscription)
   * @see #subscribePeerBlockedStateChangedEvent(EventPeerBlockedStateChangedCallback)
   */
  public native EventSubscription subscribePeerBlockedStateChangedFilteredEvent(EventPeerBlockedStateChangedCallback cb, URI peerUri);

  /**
   * Registers a callback for delivery timeouts.
   *
   * @param cb Callback for the {@link EventUriDeliveryTimeoutCallback} event.
   *
   * @return EventSubscription, the handle for the subscription.
   *
   * @see #unsubscribe(EventSubscription)
   */
  public native EventSubscription subscribeUriDeliveryTimeout(EventUriDeliveryTimeoutCallback cb);

  /**
   * Subscribe to the events raised when the pinned state of a peer in history has changed.
   *
   * @param cb Callback for the {@link EventHistoryPinnedCallback} event.
   *
   * @return EventSubscription, the handle for the subscription.
   */
  public native EventSubscription subscribeHistoryPinned(EventHistoryPinnedCallback cb);

  /**
   * Subscribe to the events raised when the hidden state of peers in history has changed.
   *
   * @param cb Callback for the {@link EventHistoryHiddenCallback} event.
   *
   * @return EventSubscription, the handle for the subscription.
   */
  public native EventSubscription subscribeHistoryHidden(EventHistoryHiddenCallback cb);

  /**
   * Unsubscribe from a previous event subscription.
   *
   * @param evtSubs The subscription info object to remove from the service.
   */
  public native void unsubscribe(EventSubscription evtSubs);

  /**
   * This API holds a COMLibCore rather than a COMLib. Subscriptions are cancelled by passing the
   * returned EventSubscription to unsubscribe, and no callback table is kept in Java, so a lost
   * handle cannot be unsubscribed from here.
   */
  private COMLibCore m_core;

  /**
   * The constructor is package-private, so instances are created only from within com.dortatra.wcl.api.
   */
  PeerAPI(COMLibCore comlibCore) {
    m_core = comlibCore;
  }
}
