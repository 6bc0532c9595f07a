/*
 * Stand-in (host): a phone maker's telephony class, present only on that maker's devices and not
 * served as a library. Called members only; it answers like a device with one idle SIM slot.
 */
package com.samsung.android.telephony;

public class MultiSimManager {
    private static final java.util.HashMap<Integer, Long> sDefaultSubIds = new java.util.HashMap<Integer, Long>();

    public static int getSimSlotCount() { return 1; }

    public static void setDefaultSubId(int type, long subId) {
        synchronized (sDefaultSubIds) {
            sDefaultSubIds.put(type, subId);
        }
    }
}
