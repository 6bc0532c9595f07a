package com.ixvoza.callplus.utils.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.widget.EditText;

import com.ixvoza.callplus.utils.Logger;

/**
 * Codes typed in the dialer that are not numbers to call: secret codes (*#*#code#*#*) go to the
 * apps that listen for them, other codes (MMI, such as *#21#) to the phone.
 */
public class SpecialCharSequenceMgr {

    private static final String LOGTAG = SpecialCharSequenceMgr.class.getName();
    private static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";

    /**
     * Handles the code; true when it was one (the dialer's text is then cleared), false when it
     * is to be dialled or the phone refused it.
     */
    public static boolean handleChars(Activity activity, String code, EditText textField) {
        boolean handled = handleSecretCode(activity, code) || handleMmi(activity, code);
        if (handled && textField != null) {
            textField.getText().clear();
        }
        return handled;
    }

    static boolean handleSecretCode(Context context, String code) {
        int len = code.length();
        if (len > 8 && code.startsWith("*#*#") && code.endsWith("#*#*")) {
            Intent intent = new Intent(SECRET_CODE_ACTION, Uri.parse("android_secret_code://" + code.substring(4, len - 4)));
            context.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    private static boolean handleMmi(Context context, String code) {
        if (!(code.startsWith("*") || code.startsWith("#")) || !code.endsWith("#")) {
            return false;
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        try {
            return telecomManager != null && telecomManager.handleMmi(code);
        } catch (SecurityException e) {
            Logger.w(LOGTAG, "Not allowed to handle MMI codes", e);
            return false;
        }
    }
}
