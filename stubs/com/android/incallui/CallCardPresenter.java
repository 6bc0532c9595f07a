/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

/**
 * The call card's presenter: only its emergency-call hook type is named by the plug-in.
 */
public class CallCardPresenter {

    /** Told when the shown call is an emergency call. */
    public interface EmergencyCallListener {
        void onCallUpdated(boolean isEmergency);
    }
}
