/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The answer controls of a ringing call.
 */
public class AnswerFragment extends Fragment implements GlowPadWrapper.AnswerListener {

    private AnswerPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = AnswerPresenter.getCurrent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GlowPadWrapper glowPad = new GlowPadWrapper(inflater.getContext());
        glowPad.setAnswerListener(this);
        return glowPad;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onUiReady();
    }

    @Override
    public void onPause() {
        mPresenter.onUiUnready();
        super.onPause();
    }

    @Override
    public void onAnswer() {
        InCallPresenter.getInstance().answerIncomingCall(getActivity(), 0);
    }

    @Override
    public void onDecline() {
        InCallPresenter.getInstance().declineIncomingCall(getActivity());
    }
}
