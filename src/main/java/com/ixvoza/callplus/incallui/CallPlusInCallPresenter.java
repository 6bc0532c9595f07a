package com.ixvoza.callplus.incallui;

import android.content.Context;

import com.android.incallui.InCallPresenter;

/**
 * The in-call presenter of the calling plug-in. Getting it makes it the phone's in-call presenter,
 * and the plug-in's call button and answer presenters the ones the in-call screen uses; setUp then
 * runs the in-call screen on the plug-in's call list.
 */
public class CallPlusInCallPresenter extends InCallPresenter {

    private CallPlusInCallPresenter() {
    }

    public static synchronized CallPlusInCallPresenter getInstance() {
        if (!(sInCallPresenter instanceof CallPlusInCallPresenter)) {
            sInCallPresenter = new CallPlusInCallPresenter();
            CallPlusCallButtonPresenter.getInstance();
            new CallPlusAnswerPresenter();
        }
        return (CallPlusInCallPresenter) sInCallPresenter;
    }

    /** The phone bound the in-call service: the in-call UI follows the plug-in's call list. */
    public void setUp(Context context) {
        setUp(context, CallPlusCallList.getInstance());
    }
}
