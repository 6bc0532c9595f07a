/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.content.Context;
import android.telecom.CallAudioState;

/**
 * Drives the in-call buttons from the call state. The presenter made last is the one the button
 * fragment uses (getCurrent).
 */
public class CallButtonPresenter implements InCallPresenter.InCallStateListener, AudioModeProvider.AudioModeListener {

    /** The button screen the presenter drives. */
    public interface CallButtonUi {
        void showButton(int buttonId, boolean show);

        void enableButton(int buttonId, boolean enable);

        void setEnabled(boolean on);

        void setMute(boolean on);

        void setAudio(int mode);

        void updateButtonStates();

        Context getContext();
    }

    public static final int BUTTON_AUDIO = 0;
    public static final int BUTTON_MUTE = 1;
    public static final int BUTTON_DIALPAD = 2;
    public static final int BUTTON_HOLD = 3;
    public static final int BUTTON_SWAP = 4;
    public static final int BUTTON_ADD_CALL = 8;
    public static final int BUTTON_MERGE = 9;

    private static CallButtonPresenter sCurrent;

    private CallButtonUi mUi;
    private Call mCall;

    protected CallButtonPresenter() {
        sCurrent = this;
    }

    static synchronized CallButtonPresenter getCurrent() {
        if (sCurrent == null) {
            new CallButtonPresenter();
        }
        return sCurrent;
    }

    public void onUiReady(CallButtonUi ui) {
        mUi = ui;
        AudioModeProvider.getInstance().addListener(this);
        InCallPresenter.getInstance().addListener(this);
        CallList callList = InCallPresenter.getInstance().getCallList();
        InCallPresenter.InCallState state = InCallPresenter.getInstance().getInCallState();
        onStateChange(state, state, callList != null ? callList : CallList.getInstance());
    }

    public void onUiUnready(CallButtonUi ui) {
        InCallPresenter.getInstance().removeListener(this);
        AudioModeProvider.getInstance().removeListener(this);
        mUi = null;
    }

    public CallButtonUi getUi() {
        return mUi;
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        Call call = null;
        if (newState == InCallPresenter.InCallState.OUTGOING) {
            call = callList.getOutgoingCall();
        } else if (newState == InCallPresenter.InCallState.INCALL) {
            call = callList.getActiveCall();
            if (call == null) {
                call = callList.getBackgroundCall();
            }
        } else if (newState == InCallPresenter.InCallState.INCOMING) {
            call = callList.getActiveCall();
        }
        mCall = call;
        if (mUi != null) {
            mUi.setEnabled(call != null);
            if (call != null) {
                updateButtonsState(call);
            }
        }
    }

    /** Which buttons a call shows. */
    protected void updateButtonsState(Call call) {
        CallButtonUi ui = getUi();
        if (ui == null) {
            return;
        }
        boolean active = call.getState() == Call.State.ACTIVE || call.getState() == Call.State.ONHOLD;
        ui.showButton(BUTTON_AUDIO, true);
        ui.showButton(BUTTON_MUTE, true);
        ui.showButton(BUTTON_DIALPAD, true);
        ui.showButton(BUTTON_ADD_CALL, active);
        ui.updateButtonStates();
    }

    @Override
    public void onAudioMode(int newMode) {
        if (mUi != null) {
            mUi.setAudio(newMode);
        }
    }

    @Override
    public void onSupportedAudioMode(int modeMask) {
    }

    @Override
    public void onMute(boolean muted) {
        if (mUi != null) {
            mUi.setMute(muted);
        }
    }

    public void muteClicked(boolean checked) {
        TelecomAdapter.getInstance().mute(checked);
    }

    /** Speaker on when it is off, earpiece otherwise. */
    public void toggleSpeakerphone() {
        int route = AudioModeProvider.getInstance().getAudioMode() == CallAudioState.ROUTE_SPEAKER
                ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER;
        TelecomAdapter.getInstance().setAudioRoute(route);
    }

    public void holdClicked(boolean checked) {
        if (mCall != null && mCall.getTelecommCall() != null) {
            if (checked) {
                mCall.getTelecommCall().hold();
            } else {
                mCall.getTelecommCall().unhold();
            }
        }
    }

    public void addCallClicked() {
        TelecomAdapter.getInstance().addCall();
    }
}
