/*
 * Fallback with no slot mapping: both lookups return -1, and the inherited defaults answer the
 * other queries.
 */
package com.dortatra.wcl.sdk.platform.device.subscription;

public class SubscriptionManagerSingleSIM
        extends SubscriptionManagerBase {
    SubscriptionManagerSingleSIM() {
        super("SubscriptionManagerSingleSIM");
    }

    @Override
    public int getSlotId(final int subscriptionId) {
        return -1;
    }

    @Override
    public int getSubscriptionId(final int slotId) {
        return -1;
    }
}
