/*
 * Snapshot of the SIM read through TelephonyHelper, built only by create: the IMSI, the MCC and
 * MNC split from the SIM operator, and a state code derived from how those values agree.
 */
package com.dortatra.wcl.sdk.platform.subscriber;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.TelephonyHelper;

class SubscriberInfo {
    private int mState;
    private String mIMSI = "";
    private String mMCC = "";
    private String mMNC = "";

    /**
     * State is 2 when the IMSI or operator is empty or the IMSI does not start with the operator;
     * otherwise it is 0 if the SIM is absent and 1 if not. For example, IMSI "001010123456789"
     * with operator "00101" matches the prefix and gives 1 when a SIM is present.
     */
    static SubscriberInfo create(TelephonyHelper tm) {
        SubscriberInfo subscriberInfo = new SubscriberInfo();

        String imsi = tm.getSubscriberId();

        if (imsi != null) {
            subscriberInfo.mIMSI = imsi;
        }

        String simOperator = tm.getSimOperator();

        if (!TextUtils.isEmpty(simOperator)) {
            subscriberInfo.mMCC = simOperator.substring(0, 3);
            // The MNC is everything after the first three characters, so it has two or three
            // digits.
            subscriberInfo.mMNC = simOperator.substring(3);
        }

        if (TextUtils.isEmpty(imsi) || TextUtils.isEmpty(simOperator) || !imsi.startsWith(simOperator)) {
            subscriberInfo.mState = 2;
        } else {
            if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                subscriberInfo.mState = 0;
            } else {
                subscriberInfo.mState = 1;
            }
        }

        return subscriberInfo;
    }

    private SubscriberInfo() {}

    int getSIMCardState() {
        return mState;
    }

    String getMCC() {
        return mMCC;
    }

    String getMNC() {
        return mMNC;
    }

    String getIMSI() {
        return mIMSI;
    }
}
