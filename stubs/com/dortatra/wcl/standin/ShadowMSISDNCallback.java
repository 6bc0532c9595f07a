/*
 * Stand-in (engine): see EngineStandIn. The engine's provisioning asks the app for the user's
 * number when the device gives none (requestNumber, once the account is loaded and the app listens to it), as a first
 * request. The answers the app hands back are kept as "<success>:<number>" in answers() (apart from
 * EngineStandIn.events(), as the request comes at any time during the start); with a number,
 * provisioning completes (nothing is sent to a server): the number is the account's public user
 * identity (identity(): the line's number, else the last number confirmed), the configuration goes
 * again to its subscribers (ShadowConfigAPI) and the engine tells the app that its request is over.
 */
package com.dortatra.wcl.standin;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.UserInputInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(value = UserInputInterface.MSISDNCallback.class, isInAndroidSdk = false)
public class ShadowMSISDNCallback {
    private static final List<String> sAnswers = new ArrayList<String>();

    /** The app's answers so far (a copy). */
    public static List<String> answers() {
        synchronized (sAnswers) {
            return new ArrayList<String>(sAnswers);
        }
    }

    /** The account's public user identity ("tel:" and the number), or null while none is known. */
    static String identity() {
        String number = ((TelephonyManager) COMLibApp.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        synchronized (sAnswers) {
            for (int i = sAnswers.size() - 1; TextUtils.isEmpty(number) && i >= 0; i--) {
                number = sAnswers.get(i).startsWith("true:") ? sAnswers.get(i).substring(5) : null;
            }
        }
        return TextUtils.isEmpty(number) ? null : "tel:" + number;
    }

    /** Forgets the answers (after each test). */
    @Resetter
    public static void reset() {
        synchronized (sAnswers) {
            sAnswers.clear();
        }
    }

    /** Asks the app for the user's number, on the engine's thread, if the device's line has none. */
    static void requestNumber(final UserInputInterface userInput) {
        TelephonyManager telephony = (TelephonyManager) COMLibApp.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (userInput == null || !TextUtils.isEmpty(telephony.getLine1Number())) {
            return;
        }
        final UserInputInterface.MSISDNCallback callback = ReflectionHelpers.callConstructor(
                UserInputInterface.MSISDNCallback.class,
                ReflectionHelpers.ClassParameter.from(long.class, EngineStandIn.newPeer()));
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                userInput.requestMSISDN(callback, UserInputInterface.MSISDNRequestType.Default);
            }
        });
    }

    @Implementation
    protected void doMSISDNCallback(boolean success, String msisdn) {
        synchronized (sAnswers) {
            sAnswers.add(success + ":" + msisdn);
        }
        if (success && !TextUtils.isEmpty(msisdn)) {
            ShadowConfigAPI.loaded();
            new Handler(COMLibApp.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    COMLibApp.getUserInput().cancelRequestMSISDN();
                }
            });
        }
    }
}
