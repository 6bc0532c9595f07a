/*
 * Stand-in (engine): see EngineStandIn. The engine's side of what it puts to the user for its
 * servers: a notification, or a request (with or without a one-time code), raised on the engine's
 * thread through the app's user input; the user's answer handed back to the engine is kept as an
 * event ("end-user-request:" accepted ":" the code).
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.UserInputInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = UserInputInterface.EndUserRequestCallback.class, isInAndroidSdk = false)
public class ShadowEndUserRequestCallback {
    /** The engine tells the user something, with one button to close it. */
    public static void notification(final String header, final String title, final String text, final String button) {
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                COMLibApp.getUserInput().endUserNotification(header, title, text, button);
            }
        });
    }

    /** The engine asks the user to accept a request (after typing the one-time code it sent by SMS, if asked for), for 60 s. */
    public static void request(final String header, final String title, final boolean oneTimeCode) {
        final UserInputInterface.EndUserRequestCallback callback = ReflectionHelpers.callConstructor(
                UserInputInterface.EndUserRequestCallback.class,
                ReflectionHelpers.ClassParameter.from(long.class, EngineStandIn.newPeer()));
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                COMLibApp.getUserInput().endUserRequest(callback, header, title, "Accept", "Decline", oneTimeCode, 60);
            }
        });
    }

    @Implementation
    protected void doEndUserRequestCallback(boolean success, String response) {
        EngineStandIn.event("end-user-request", success + ":" + response);
    }
}
