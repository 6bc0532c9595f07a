/*
 * Maps slots and subscription ids through MIUI's SimInfoManager, and works only where that class
 * loads.
 */
package com.dortatra.wcl.sdk.platform.device.subscription;

import android.content.Context;

import miui.telephony.SimInfoManager;

public class SubscriptionManagerMIUI
        extends SubscriptionManagerBase {
    private final Context mContext;

    public SubscriptionManagerMIUI(Context context) {
        super("SubscriptionManagerMIUI");
        mContext = context;

        // The result is discarded; any error this call throws escapes the constructor, so the
        // factory skips this candidate.
        SimInfoManager.getAllSimCount(context);
    }

    @Override
    public int getSlotId(final int subscriptionId) {
        return SimInfoManager.getSlotIdBySimInfoId(mContext, subscriptionId);
    }

    @Override
    public int getSubscriptionId(final int slotId) {
        // The cast narrows the returned id to int.
        return (int) SimInfoManager.getSimIdBySlotId(mContext, slotId);
    }

    public static class ClassLoader {
        /**
         * Class names the factory resolves before it constructs this class.
         */
        public static String[] DEPENDENCIES = {"miui.telephony.SimInfoManager" };
    }
}
