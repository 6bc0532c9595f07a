/*
 * Receives active-call start and end notifications and every raw call-state event.
 */
package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.Call;

public interface CallControllerCallback {
    void onCallsStarted();
    void onCallsFinished();
    void onCallStateEvent(Call call);
}
