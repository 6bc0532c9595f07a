/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

/**
 * Shows the answer controls while a call rings. The presenter made last is the one the answer
 * fragment uses (getCurrent).
 */
public class AnswerPresenter implements InCallPresenter.InCallStateListener, InCallPresenter.IncomingCallListener {

    private static AnswerPresenter sCurrent;

    public AnswerPresenter() {
        sCurrent = this;
    }

    static synchronized AnswerPresenter getCurrent() {
        if (sCurrent == null) {
            new AnswerPresenter();
        }
        return sCurrent;
    }

    void onUiReady() {
        InCallPresenter.getInstance().addListener(this);
        InCallPresenter.getInstance().addIncomingCallListener(this);
    }

    void onUiUnready() {
        InCallPresenter.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeIncomingCallListener(this);
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList) {
        if (newState != InCallPresenter.InCallState.INCOMING) {
            showAnswerUi(false);
        }
    }

    @Override
    public void onIncomingCall(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, Call call) {
        showAnswerUi(true);
    }

    /** Shows or hides the answer fragment; false when there is no in-call screen. */
    protected boolean showAnswerUi(boolean show) {
        InCallActivity activity = InCallPresenter.getInstance().getActivity();
        if (activity == null) {
            return false;
        }
        activity.showAnswerFragment(show);
        return true;
    }
}
