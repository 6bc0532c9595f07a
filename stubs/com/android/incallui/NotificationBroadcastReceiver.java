/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.callplus.notifications.MissedCallNotifications;

/**
 * Carries out the actions of the call notifications' buttons.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_DECLINE_INCOMING_CALL = "com.android.incallui.ACTION_DECLINE_INCOMING_CALL";
    public static final String ACTION_HANG_UP_ONGOING_CALL = "com.android.incallui.ACTION_HANG_UP_ONGOING_CALL";
    public static final String ACTION_ANSWER_VOICE_INCOMING_CALL = "com.android.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL";
    public static final String ACTION_MUTE_REQUEST = "com.android.incallui.ACTION_MUTE_REQUEST";
    /** The missed-call notification's buttons (the plug-in's own). */
    public static final String ACTION_CALL_BACK = "com.android.incallui.ACTION_CALL_BACK";
    public static final String ACTION_SEND_MESSAGE = "com.android.incallui.ACTION_SEND_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_ANSWER_VOICE_INCOMING_CALL.equals(action)) {
            InCallPresenter.getInstance().answerIncomingCall(context, 0);
        } else if (ACTION_DECLINE_INCOMING_CALL.equals(action)) {
            InCallPresenter.getInstance().declineIncomingCall(context);
        } else if (ACTION_HANG_UP_ONGOING_CALL.equals(action)) {
            InCallPresenter.getInstance().hangUpOngoingCall(context);
        } else if (ACTION_MUTE_REQUEST.equals(action)) {
            TelecomAdapter.getInstance().mute(!AudioModeProvider.getInstance().getMute());
        } else if (ACTION_CALL_BACK.equals(action)) {
            MissedCallNotifications.callBackButtonClick(context, intent.getStringExtra("MISSED_CALL_NUMBER"));
        } else if (ACTION_SEND_MESSAGE.equals(action)) {
            MissedCallNotifications.sendMessageButtonClick(context, intent.getStringExtra("MISSED_CALL_NUMBER"));
        }
    }
}
