/*
 * Stand-in (host): the platform's internal telephony interface, not part of the public SDK. The
 * code reads its feature-name constants by reflection (the device information names which).
 */
package com.android.internal.telephony;

public interface Phone {
    String FEATURE_ENABLE_MMS = "enableMMS";
}
