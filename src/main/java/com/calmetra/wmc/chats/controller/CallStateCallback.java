/*
 * Receives each call state event, plus signals that calls have started or finished.
 */
package com.calmetra.wmc.chats.controller;

import com.dortatra.wcl.Call;

public interface CallStateCallback {
    void onCallStateEvent(Call call);

    void onCallsStarted();

    void onCallsFinished();
}
