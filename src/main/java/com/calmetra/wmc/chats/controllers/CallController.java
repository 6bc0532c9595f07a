/*
 * Tracks which peers have calls in progress and forwards each call-state event to a view callback.
 * It signals when the first active call begins and when the last one ends. resume subscribes
 * either to events for one URI or to all calls, and pause drops both subscriptions.
 */
package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CallController implements CallAPI.CallStateEventCallback{

    private CallControllerCallback mView;
    private URI mUri;
    private Set<URI> mCurrentCalls = new CopyOnWriteArraySet<>();


    public CallController(CallControllerCallback view){
        this.mView = view;
    }

    public void resume(URI uri){
        mUri = uri;
        CallAPI.subscribeCallStateFilterEvent(this, uri);
    }

    public void resume(){
        CallAPI.subscribeCallStateEvent(this);
    }

    public void pause(){
        CallAPI.unsubscribeCallStateFilterEvent(this);
        CallAPI.unsubscribeCallStateEvent(this);
    }


    @Override
    public synchronized void onCallStateEvent(Call call){
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CallController", "onCallStateEvent peer=" + call.getPeer() + " state=" + call.getState());
        // Calling, connecting, ringing and connected count as active; onCallsStarted fires only if
        // the set was empty before this peer is added.
        if (call.getState() == Call.State.STATE_CALLING || call.getState() == Call.State.STATE_CONNECTED || call.getState() == Call.State.STATE_CONNECTING
                || call.getState() == Call.State.STATE_RINGING){
            if (mCurrentCalls.isEmpty()){
                mView.onCallsStarted();
            }
            mCurrentCalls.add(call.getPeer());

        } else {
            // Any other state removes the peer, and onCallsFinished fires whenever the set is
            // empty afterwards, even for a peer never tracked.
            mCurrentCalls.remove(call.getPeer());
            if (mCurrentCalls.isEmpty()){
                mView.onCallsFinished();
            }
        }
        mView.onCallStateEvent(call);
    }
}
