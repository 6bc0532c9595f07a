/*
 * Stand-in (engine): see EngineStandIn. The engine's peer store: blocked, known, pinned and hidden
 * peers are kept as given, operations are called back as done, and blocked-state, pinned and
 * hidden changes go to the subscribers; the peers of a new polling list are polled for their
 * capabilities.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.PeerAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(value = PeerAPI.class, isInAndroidSdk = false)
public class ShadowPeerAPI {
    private static final int EVENT_PEER = 0x61;

    private final Set<URI> mBlocked = new LinkedHashSet<>();
    private final Set<URI> mKnown = new LinkedHashSet<>();
    private final Set<URI> mPinned = new LinkedHashSet<>();
    private final Set<URI> mHidden = new LinkedHashSet<>();
    private final Set<URI> mPolling = new LinkedHashSet<>();
    private final Map<EventSubscription, Object> mSubscribers = new LinkedHashMap<>();
    private final Map<EventSubscription, URI> mFilters = new LinkedHashMap<>();
    private final Map<EventSubscription, Class<?>> mKinds = new LinkedHashMap<>();

    private synchronized List<Object> subscribers(Class<?> type, URI peer) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<EventSubscription, Object> e : mSubscribers.entrySet()) {
            URI filter = mFilters.get(e.getKey());
            if (mKinds.get(e.getKey()) == type && (filter == null || filter.equals(peer))) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    private synchronized EventSubscription subscribe(Object cb, URI filter, Class<?> kind) {
        EventSubscription subscription = EngineStandIn.newSubscription(EVENT_PEER);
        mSubscribers.put(subscription, cb);
        mKinds.put(subscription, kind);
        if (filter != null) {
            mFilters.put(subscription, filter);
        }
        return subscription;
    }

    private void setBlocked(PeerAPI.PeerOperationCallback cb, URI peerUri, boolean blocked) {
        synchronized (this) {
            if (blocked) {
                mBlocked.add(peerUri);
            } else {
                mBlocked.remove(peerUri);
            }
        }
        if (cb != null) {
            cb.onOperationFinished(peerUri, true);
        }
        for (Object s : subscribers(PeerAPI.EventPeerBlockedStateChangedCallback.class, peerUri)) {
            ((PeerAPI.EventPeerBlockedStateChangedCallback) s).onPeerBlockedStateChanged(peerUri, blocked);
        }
    }

    @Implementation
    protected void blockPeer(PeerAPI.PeerOperationCallback cb, URI peerUri) {
        setBlocked(cb, peerUri, true);
    }

    @Implementation
    protected void unblockPeer(PeerAPI.PeerOperationCallback cb, URI peerUri) {
        setBlocked(cb, peerUri, false);
    }

    @Implementation
    protected synchronized boolean isPeerBlocked(URI peerUri) {
        return mBlocked.contains(peerUri);
    }

    @Implementation
    protected synchronized List<URI> getBlockedPeers() {
        return new ArrayList<>(mBlocked);
    }

    @Implementation
    protected void addKnownPeer(PeerAPI.PeerOperationCallback cb, URI peerUri) {
        synchronized (this) {
            mKnown.add(peerUri);
        }
        if (cb != null) {
            cb.onOperationFinished(peerUri, true);
        }
    }

    @Implementation
    protected void addKnownPeer(PeerAPI.PeerListOperationCallback cb, List<URI> peerUris) {
        synchronized (this) {
            mKnown.addAll(peerUris);
        }
        if (cb != null) {
            cb.onOperationFinished(peerUris, true);
        }
    }

    @Implementation
    protected void removeKnownPeer(PeerAPI.PeerOperationCallback cb, URI peerUri) {
        synchronized (this) {
            mKnown.remove(peerUri);
        }
        if (cb != null) {
            cb.onOperationFinished(peerUri, true);
        }
    }

    @Implementation
    protected void removeKnownPeer(PeerAPI.PeerListOperationCallback cb, List<URI> peerUris) {
        synchronized (this) {
            mKnown.removeAll(peerUris);
        }
        if (cb != null) {
            cb.onOperationFinished(peerUris, true);
        }
    }

    @Implementation
    protected void historySetPinned(PeerAPI.PeerOperationCallback cb, URI peerUri, boolean pinned) {
        synchronized (this) {
            if (pinned) {
                mPinned.add(peerUri);
            } else {
                mPinned.remove(peerUri);
            }
        }
        if (cb != null) {
            cb.onOperationFinished(peerUri, true);
        }
        for (Object s : subscribers(PeerAPI.EventHistoryPinnedCallback.class, null)) {
            ((PeerAPI.EventHistoryPinnedCallback) s).onHistoryPinned(peerUri, pinned);
        }
    }

    @Implementation
    protected synchronized boolean historyGetPinned(URI peerUri) {
        return mPinned.contains(peerUri);
    }

    @Implementation
    protected synchronized List<URI> historyGetAllPinned() {
        return new ArrayList<>(mPinned);
    }

    @Implementation
    protected void historySetHidden(PeerAPI.PeerListOperationCallback cb, List<URI> peerUris, boolean hidden) {
        synchronized (this) {
            if (hidden) {
                mHidden.addAll(peerUris);
            } else {
                mHidden.removeAll(peerUris);
            }
        }
        if (cb != null) {
            cb.onOperationFinished(peerUris, true);
        }
        for (Object s : subscribers(PeerAPI.EventHistoryHiddenCallback.class, null)) {
            ((PeerAPI.EventHistoryHiddenCallback) s).onHistoryHidden(peerUris, hidden);
        }
    }

    @Implementation
    protected synchronized boolean historyGetHidden(URI peerUri) {
        return mHidden.contains(peerUri);
    }

    @Implementation
    protected synchronized List<URI> historyGetAllHidden() {
        return new ArrayList<>(mHidden);
    }

    @Implementation
    protected synchronized void setPollingList(Set<URI> peerUris) {
        mPolling.clear();
        if (peerUris != null) {
            mPolling.addAll(peerUris);
        }
        ShadowCapabilityAPI.poll(mPolling);
    }

    @Implementation
    protected synchronized void addToPollingList(URI peerUri) {
        mPolling.add(peerUri);
    }

    @Implementation
    protected synchronized void removeFromPollingList(URI peerUri) {
        mPolling.remove(peerUri);
    }

    @Implementation
    protected EventSubscription subscribePeerBlockedStateChangedEvent(PeerAPI.EventPeerBlockedStateChangedCallback cb) {
        return subscribe(cb, null, PeerAPI.EventPeerBlockedStateChangedCallback.class);
    }

    @Implementation
    protected EventSubscription subscribePeerBlockedStateChangedFilteredEvent(PeerAPI.EventPeerBlockedStateChangedCallback cb, URI peerUri) {
        return subscribe(cb, peerUri, PeerAPI.EventPeerBlockedStateChangedCallback.class);
    }

    @Implementation
    protected EventSubscription subscribeUriDeliveryTimeout(PeerAPI.EventUriDeliveryTimeoutCallback cb) {
        return subscribe(cb, null, PeerAPI.EventUriDeliveryTimeoutCallback.class);
    }

    @Implementation
    protected EventSubscription subscribeHistoryPinned(PeerAPI.EventHistoryPinnedCallback cb) {
        return subscribe(cb, null, PeerAPI.EventHistoryPinnedCallback.class);
    }

    @Implementation
    protected EventSubscription subscribeHistoryHidden(PeerAPI.EventHistoryHiddenCallback cb) {
        return subscribe(cb, null, PeerAPI.EventHistoryHiddenCallback.class);
    }

    @Implementation
    protected synchronized void unsubscribe(EventSubscription evtSubs) {
        mSubscribers.remove(evtSubs);
        mFilters.remove(evtSubs);
        mKinds.remove(evtSubs);
    }
}
