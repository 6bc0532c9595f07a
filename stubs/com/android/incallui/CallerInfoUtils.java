/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.content.Context;

/**
 * Caller information for a call of the list.
 */
public class CallerInfoUtils {

    /** Starts the contact lookup of the call's number; returns what is known before it ends. */
    public static CallerInfo getCallerInfoForCall(Context context, Call call,
            CallerInfoAsyncQuery.OnQueryCompleteListener listener) {
        CallerInfo info = new CallerInfo();
        info.phoneNumber = call.getNumber();
        CallerInfoAsyncQuery.startQuery(0, context, call.getNumber(), listener, call);
        return info;
    }
}
