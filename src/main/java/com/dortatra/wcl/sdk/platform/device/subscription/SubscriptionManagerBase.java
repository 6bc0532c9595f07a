/*
 * Holds the log tag shared by the subscription managers and supplies defaults for the two queries
 * a subclass may leave alone: no voice prompt, and -1 for the default voice slot.
 */
package com.dortatra.wcl.sdk.platform.device.subscription;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.ISubscriptionManager;

public abstract class SubscriptionManagerBase
        implements ISubscriptionManager {
    protected final String mTag;

    SubscriptionManagerBase(String tag) {
        mTag = "COMLib." + tag;
    }

    @Override
    public boolean isVoicePromptEnabled() {
        ReportManagerAPI.info(mTag, "isVoicePromptEnabled | Returning default value");
        return false;
    }

    @Override
    public int getDefaultVoiceSlotId() {
        ReportManagerAPI.info(mTag, "getVoiceSelectedSimSlot | Returning default value");
        return -1;
    }
}
