/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.ixvoza.callplus.utils.incall.MaterialPalette;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the in-call state from the call list and tells the in-call screen and its listeners.
 */
public class InCallPresenter implements CallList.Listener {

    /** The state of the in-call UI. */
    public enum InCallState {
        NO_CALLS, INCOMING, INCALL, WAITING_FOR_ACCOUNT, PENDING_OUTGOING, OUTGOING;
    }

    public interface InCallStateListener {
        void onStateChange(InCallState oldState, InCallState newState, CallList callList);
    }

    public interface IncomingCallListener {
        void onIncomingCall(InCallState oldState, InCallState newState, Call call);
    }

    protected static InCallPresenter sInCallPresenter;

    public StatusBarNotifier mStatusBarNotifier;
    private final List<InCallStateListener> mListeners = new ArrayList<>();
    private final List<IncomingCallListener> mIncomingCallListeners = new ArrayList<>();
    private Context mContext;
    private CallList mCallList;
    private InCallActivity mInCallActivity;
    private InCallState mInCallState = InCallState.NO_CALLS;
    private boolean mServiceBound;
    private boolean mIsShowingInCallUi;
    private MaterialPalette mThemeColors;

    protected InCallPresenter() {
    }

    public static synchronized InCallPresenter getInstance() {
        if (sInCallPresenter == null) {
            sInCallPresenter = new InCallPresenter();
        }
        return sInCallPresenter;
    }

    /** Called when the phone binds the in-call service. */
    public void setUp(Context context, CallList callList) {
        mContext = context.getApplicationContext();
        mCallList = callList;
        mStatusBarNotifier = new StatusBarNotifier(mContext);
        mServiceBound = true;
        mCallList.addListener(this);
    }

    public void tearDown() {
        if (mCallList != null) {
            mCallList.removeListener(this);
        }
        mServiceBound = false;
        mCallList = null;
    }

    public boolean isServiceBound() {
        return mServiceBound;
    }

    public CallList getCallList() {
        return mCallList;
    }

    public InCallActivity getActivity() {
        return mInCallActivity;
    }

    void setActivity(InCallActivity activity) {
        mInCallActivity = activity;
    }

    void unsetActivity(InCallActivity activity) {
        if (mInCallActivity == activity) {
            mInCallActivity = null;
        }
    }

    public InCallState getInCallState() {
        return mInCallState;
    }

    public void addListener(InCallStateListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(InCallStateListener listener) {
        mListeners.remove(listener);
    }

    public void addIncomingCallListener(IncomingCallListener listener) {
        if (listener != null && !mIncomingCallListeners.contains(listener)) {
            mIncomingCallListeners.add(listener);
        }
    }

    public void removeIncomingCallListener(IncomingCallListener listener) {
        mIncomingCallListeners.remove(listener);
    }

    private InCallState computeState(CallList callList) {
        if (callList == null) {
            return InCallState.NO_CALLS;
        }
        if (callList.getIncomingCall() != null) {
            return InCallState.INCOMING;
        }
        if (callList.getPendingOutgoingCall() != null) {
            return InCallState.WAITING_FOR_ACCOUNT;
        }
        if (callList.getOutgoingCall() != null) {
            return InCallState.OUTGOING;
        }
        if (callList.getActiveCall() != null || callList.getBackgroundCall() != null
                || callList.getDisconnectingCall() != null) {
            return InCallState.INCALL;
        }
        return InCallState.NO_CALLS;
    }

    @Override
    public void onCallListChange(CallList callList) {
        InCallState oldState = mInCallState;
        mInCallState = computeState(callList);
        for (InCallStateListener listener : new ArrayList<>(mListeners)) {
            listener.onStateChange(oldState, mInCallState, callList);
        }
        if (mStatusBarNotifier != null) {
            mStatusBarNotifier.refreshNotification();
        }
        attemptFinishActivity();
    }

    @Override
    public void onIncomingCall(Call call) {
        InCallState oldState = mInCallState;
        mInCallState = InCallState.INCOMING;
        for (IncomingCallListener listener : new ArrayList<>(mIncomingCallListeners)) {
            listener.onIncomingCall(oldState, mInCallState, call);
        }
    }

    @Override
    public void onUpgradeToVideo(Call call) {
    }

    @Override
    public void onDisconnect(Call call) {
        attemptFinishActivity();
    }

    /** A dialog of the in-call screen went away: the screen closes once nothing holds it. */
    public void onDismissDialog() {
        attemptFinishActivity();
    }

    private void attemptFinishActivity() {
        if (mInCallActivity != null && mInCallState == InCallState.NO_CALLS
                && !mInCallActivity.hasPendingDialogs()) {
            mInCallActivity.finish();
        }
    }

    public void onUiShowing(boolean showing) {
        mIsShowingInCallUi = showing;
    }

    public MaterialPalette getThemeColors() {
        if (mThemeColors == null) {
            mThemeColors = new MaterialPalette(Color.rgb(0x00, 0x7C, 0x92), Color.rgb(0x00, 0x5A, 0x6A));
        }
        return mThemeColors;
    }

    public void answerIncomingCall(Context context, int videoState) {
        Call call = mCallList == null ? null : mCallList.getIncomingCall();
        if (call != null && call.getTelecommCall() != null) {
            call.getTelecommCall().answer(videoState);
        }
    }

    public void declineIncomingCall(Context context) {
        Call call = mCallList == null ? null : mCallList.getIncomingCall();
        if (call != null && call.getTelecommCall() != null) {
            call.getTelecommCall().reject(false, null);
        }
    }

    public void hangUpOngoingCall(Context context) {
        if (mCallList == null) {
            return;
        }
        Call call = mCallList.getOutgoingCall();
        if (call == null) {
            call = mCallList.getActiveCall();
        }
        if (call == null) {
            call = mCallList.getBackgroundCall();
        }
        if (call != null && call.getTelecommCall() != null) {
            call.getTelecommCall().disconnect();
        }
    }

    /** Brings the in-call screen to the front, with the dial pad when asked. */
    public void bringToForeground(boolean showDialpad) {
        if (mInCallActivity != null) {
            mInCallActivity.displayDialpad(showDialpad);
            Intent intent = new Intent(mInCallActivity, mInCallActivity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mInCallActivity.startActivity(intent);
        }
    }
}
