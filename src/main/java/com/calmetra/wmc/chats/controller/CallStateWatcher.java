/*
 * Tracks which peers have a live call by subscribing to the shared call API and turning its
 * per-call events into two coarser signals. A call counts as live while calling, connecting,
 * ringing or connected. A listener gets onCallsStarted when the first live peer appears,
 * onCallsFinished when a non-live event leaves no live peer, and then the raw event. resume must
 * be called before any events arrive.
 */
package com.calmetra.wmc.chats.controller;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CallAPI;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/*
 * Call state handler for chats
 */

public class CallStateWatcher implements CallAPI.CallStateEventCallback {

    /**
     * Keyed by peer URI, so repeated live events from one peer count only once.
     */
    private Set<URI> activePeers = new CopyOnWriteArraySet<>();

    private CallStateCallback listener;

    public CallStateWatcher(CallStateCallback listener) {
        this.listener = listener;
    }

    /**
     * Request call state notifications
     */
    public void resume(URI uri) {
        COMLibApp.comLibInstance().apis().call()
                    .subscribeCallStateFilterEvent(this, uri);
    }

    /**
     * Request call state notifications
     */
    public void resume() {
        COMLibApp.comLibInstance().apis().call().
                subscribeCallStateEvent(this);
    }

    /**
     * Drops both subscription kinds, whichever resume overload was used.
     */
    public void pause() {
        COMLibApp.comLibInstance().apis().call()
                    .unsubscribeCallStateFilterEvent(this);
        COMLibApp.comLibInstance().apis().call()
                    .unsubscribeCallStateEvent(this);
    }

    /**
     * Synchronized so the empty check and the set update act as one step per event.
     */
    @Override public synchronized void onCallStateEvent(Call call) {
        Logger.debug("CallController", "onCallStateEvent" +
                    " peer=" + call.getPeer() +
                    " state=" + call.getState());

        if (call.getState() == Call.State.STATE_CALLING
                    || call.getState() == Call.State.STATE_CONNECTED
                    || call.getState() == Call.State.STATE_CONNECTING
                    || call.getState() == Call.State.STATE_RINGING) {
            // Checked before adding, so peer A ringing and then connected fires onCallsStarted
            // only once.
            if (activePeers.isEmpty()) {
                listener.onCallsStarted();
            }
            activePeers.add(call.getPeer());
        } else {
            activePeers.remove(call.getPeer());
            // Also fires when the set was already empty, such as for an ended call never seen
            // live.
            if (activePeers.isEmpty()) {
                listener.onCallsFinished();
            }
        }
        // Sent after the started or finished notice, so listeners already know the overall state.
        listener.onCallStateEvent(call);
    }
}
