/*
 * Saves the install referrer delivered by broadcast. The referrer extra is URL-decoded as UTF-8
 * and, when non-empty, stored both as the install referrer and as the package that requested the
 * open.
 */
package com.calmetra.wmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.net.URLDecoder;

/**
 * Broadcast Receiver used to capture the install referrer
 */
public class ReferrerReceiver extends BroadcastReceiver {

    private final String tag = "Referrer Receiver";

    public ReferrerReceiver() {
        Logger.info(tag, "Referrer Receiver");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(tag, "Starting service on Referrer Receiver");
        String rawReferrer;
        try {
            // Nothing is stored when the intent or its referrer extra is null.
            if (intent != null && (rawReferrer = intent.getStringExtra("referrer")) != null) {
                String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
                Logger.info(tag, "ReferrerReceiver.onReceive; RawReferrer: " + rawReferrer + " ; Referrer: " + referrer);
                if (!TextUtils.isEmpty(referrer)) {
                    PreferencesHelper.setInstallReferrer(context, referrer);
                    PreferencesHelper.setOpenRequestedByPackage(context, referrer);
               }
            }
        } catch (Exception e) {
            // A malformed percent-encoding makes decode throw and ends here, leaving preferences
            // unchanged.
            Logger.error(tag, "Error getting Referrer");
            e.getStackTrace();
        }
    }

}
