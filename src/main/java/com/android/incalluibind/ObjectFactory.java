/*
 * Static factory whose methods all return null, so callers get no phone number service, no
 * emergency call listener and no broadcast intents; the Context arguments are never read.
 */
package com.android.incalluibind;

import android.content.Context;
import android.content.Intent;

import com.android.incallui.CallCardPresenter;
import com.android.incallui.service.PhoneNumberService;

public class ObjectFactory {

    public static PhoneNumberService newPhoneNumberService(Context context) {
        return null;
    }

    public static CallCardPresenter.EmergencyCallListener newEmergencyCallListener() {
        return null;
    }

    public static Intent getUiReadyBroadcastIntent(Context context) {
        return null;
    }

    public static Intent getCallStateButtonBroadcastIntent(Context context) {
        return null;
    }
}
