package com.ixvoza.callplus.utils.incall;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telecom.Call.Details;

import com.android.incallui.Call;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

import java.util.Locale;

/**
 * Telephony helpers for in-call code. The country ISO comes from PhoneNumberUtilsWrapper, and
 * fallbackLocale is ignored. The voicemail alpha tag is always null. Wi-Fi calling is read from
 * the PROPERTY_WIFI flag in the telecom call's details.
 */
public class TelephonyManagerUtils {

    public static String getCurrentCountryIso(Context context, Locale fallbackLocale) {
        return PhoneNumberUtilsWrapper.getCurrentCountryIso(context);
    }

    public static String getVoiceMailAlphaTag(Context context) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isWifiCall(Call call) {
        boolean res = false;
        try {
            // A null anywhere along the call, telecom call or details chain throws
            // NullPointerException. That exception is logged, and the result stays false.
            res = call.getTelecommCall().getDetails().hasProperty(Details.PROPERTY_WIFI);
        } catch (NullPointerException e) {
            Logger.d(TelephonyManagerUtils.class.getName(), "Cannot get isWifiCall info");
        }
        return res;
    }

}
