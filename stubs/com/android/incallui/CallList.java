/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The calls the in-call UI knows of, with their listeners. The list made last is the one in use
 * (getInstance).
 */
public class CallList {

    /** Told of changes to the list. */
    public interface Listener {
        void onIncomingCall(Call call);

        void onUpgradeToVideo(Call call);

        void onCallListChange(CallList callList);

        void onDisconnect(Call call);
    }

    /** Told of changes to one call. */
    public interface CallUpdateListener {
        void onCallChanged(Call call);
    }

    private static CallList sInstance;

    protected final HashMap<String, Call> mCallById = new HashMap<>();
    protected final HashMap<android.telecom.Call, Call> mCallByTelecommCall = new HashMap<>();
    private final List<Listener> mListeners = new ArrayList<>();
    private final HashMap<String, List<CallUpdateListener>> mCallUpdateListenerMap = new HashMap<>();

    protected CallList() {
        sInstance = this;
    }

    public static synchronized CallList getInstance() {
        if (sInstance == null) {
            new CallList();
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        if (listener != null) {
            listener.onCallListChange(this);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /** A new incoming call. */
    public void onIncoming(Call call) {
        updateCallInMap(call);
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onIncomingCall(call);
        }
        notifyGenericListeners();
    }

    /** A call was added or changed. */
    public void onUpdate(Call call) {
        updateCallInMap(call);
        notifyCallUpdateListeners(call);
        if (call.getState() == Call.State.DISCONNECTED) {
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onDisconnect(call);
            }
        }
        notifyGenericListeners();
    }

    private void updateCallInMap(Call call) {
        if (call.getState() == Call.State.DISCONNECTED || call.getState() == Call.State.IDLE) {
            mCallById.remove(call.getId());
            if (call.getTelecommCall() != null) {
                mCallByTelecommCall.remove(call.getTelecommCall());
            }
        } else {
            mCallById.put(call.getId(), call);
            if (call.getTelecommCall() != null) {
                mCallByTelecommCall.put(call.getTelecommCall(), call);
            }
        }
    }

    public void notifyCallUpdateListeners(Call call) {
        List<CallUpdateListener> list = mCallUpdateListenerMap.get(call.getId());
        if (list != null) {
            for (CallUpdateListener listener : new ArrayList<>(list)) {
                listener.onCallChanged(call);
            }
        }
    }

    public void notifyGenericListeners() {
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onCallListChange(this);
        }
    }

    public Call getCallByTelecommCall(android.telecom.Call telecommCall) {
        return mCallByTelecommCall.get(telecommCall);
    }

    public Call getCallWithState(int state) {
        return getCallWithState(state, 0);
    }

    /** The (positionToFind + 1)-th call in the given state, or null. */
    public Call getCallWithState(int state, int positionToFind) {
        int position = 0;
        for (Call call : mCallById.values()) {
            if (call.getState() == state) {
                if (position >= positionToFind) {
                    return call;
                }
                position++;
            }
        }
        return null;
    }

    public Call getIncomingCall() {
        Call call = getCallWithState(Call.State.INCOMING);
        return call != null ? call : getCallWithState(Call.State.CALL_WAITING);
    }

    public Call getOutgoingCall() {
        Call call = getCallWithState(Call.State.CONNECTING);
        if (call == null) {
            call = getCallWithState(Call.State.DIALING);
        }
        return call != null ? call : getCallWithState(Call.State.REDIALING);
    }

    public Call getPendingOutgoingCall() {
        return getCallWithState(Call.State.SELECT_PHONE_ACCOUNT);
    }

    public Call getActiveCall() {
        return getCallWithState(Call.State.ACTIVE);
    }

    public Call getBackgroundCall() {
        return getCallWithState(Call.State.ONHOLD);
    }

    public Call getSecondBackgroundCall() {
        return getCallWithState(Call.State.ONHOLD, 1);
    }

    public Call getDisconnectingCall() {
        return getCallWithState(Call.State.DISCONNECTING);
    }

    public Call getDisconnectedCall() {
        return getCallWithState(Call.State.DISCONNECTED);
    }

    /** The call to show first: incoming, outgoing, active, held, then disconnecting. */
    public Call getFirstCall() {
        Call result = getIncomingCall();
        if (result == null) {
            result = getPendingOutgoingCall();
        }
        if (result == null) {
            result = getOutgoingCall();
        }
        if (result == null) {
            result = getActiveCall();
        }
        if (result == null) {
            result = getBackgroundCall();
        }
        if (result == null) {
            result = getDisconnectingCall();
        }
        return result;
    }
}
