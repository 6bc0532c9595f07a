/*
 * Lazily created singleton that decides whether an incoming SMS matches a rule from the whitelist
 * asset, which XmlSmsWhitelistParser loads once.
 */
package com.dortatra.wcl.sdk.sms;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.sms.entities.WhitelistItem;
import com.dortatra.wcl.util.KitKatHelper;

public class SmsWhitelist {
    private static SmsWhitelist instance = null;
    private XmlSmsWhitelistParser whiteListParser;
    private static String TAG = "COMLib.SmsWhiteList";

    public boolean isWhitelisted(Context context, String from, String msg) {
        boolean res = false;

        // On KitKat or later, when this app is the default SMS app, nothing is whitelisted and the
        // rules are not consulted.
        if (!KitKatHelper.supportsKitKat() || !KitKatHelper.isDefaultSmsApp(context)) {

            WhitelistItem item = whiteListParser.getMatch(from, msg);
            if (item != null) {
                ReportManagerAPI.debug(TAG, TAG + " | Received whitelist message: " + item);
            }

            if (item != null) {
                res = true;
            }
        }

        return res;
    }

    private SmsWhitelist(Context context) {
        whiteListParser = new XmlSmsWhitelistParser(context);
    }

    public synchronized static SmsWhitelist getInstance(Context context) {
        if (instance == null) {
            // The first caller's context is used to load the rules; contexts passed on later calls
            // are ignored.
            instance = new SmsWhitelist(context);
        }

        return instance;
    }
}
