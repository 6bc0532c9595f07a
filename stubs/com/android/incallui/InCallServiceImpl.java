/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.content.Intent;
import android.os.IBinder;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import com.ixvoza.callplus.incallui.CallPlusCall;
import com.ixvoza.callplus.incallui.CallPlusCallList;
import com.ixvoza.callplus.incallui.CallPlusInCallActivity;
import com.ixvoza.callplus.incallui.CallPlusInCallPresenter;

/**
 * The service the phone binds while this app is the default phone app: it runs the in-call UI on
 * the calling plug-in's presenter and call list, and shows the in-call screen for each new call.
 */
public class InCallServiceImpl extends InCallService {

    private final android.telecom.Call.Callback mCallCallback = new android.telecom.Call.Callback() {
        @Override
        public void onStateChanged(android.telecom.Call telecomCall, int state) {
            Call call = CallPlusCallList.getInstance().getCallByTelecommCall(telecomCall);
            if (call != null) {
                call.update();
                CallPlusCallList.getInstance().onUpdate(call);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        CallPlusInCallPresenter.getInstance().setUp(getApplicationContext());
        TelecomAdapter.getInstance().setInCallService(this);
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        TelecomAdapter.getInstance().setInCallService(null);
        InCallPresenter.getInstance().tearDown();
        return super.onUnbind(intent);
    }

    @Override
    public void onCallAdded(android.telecom.Call telecomCall) {
        CallPlusCall call = new CallPlusCall(telecomCall);
        telecomCall.registerCallback(mCallCallback);
        if (call.getState() == Call.State.INCOMING) {
            CallPlusCallList.getInstance().onIncoming(call);
        } else {
            CallPlusCallList.getInstance().onUpdate(call);
        }
        Intent intent = new Intent(this, CallPlusInCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCallRemoved(android.telecom.Call telecomCall) {
        telecomCall.unregisterCallback(mCallCallback);
        Call call = CallPlusCallList.getInstance().getCallByTelecommCall(telecomCall);
        if (call != null) {
            call.setState(Call.State.DISCONNECTED);
            CallPlusCallList.getInstance().onUpdate(call);
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        AudioModeProvider.getInstance().onAudioModeChanged(audioState.getRoute());
        AudioModeProvider.getInstance().onMuteChanged(audioState.isMuted());
    }
}
