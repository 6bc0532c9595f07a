/*
 * Stand-in (host): a phone maker's telephony class, present only on that maker's devices and not
 * served as a library. Called members only; it answers like a device with one idle SIM slot.
 */
package miui.telephony;

import android.content.Context;

public class SimInfoManager {
    public static int getAllSimCount(Context context) { return 1; }
    public static int getSlotIdBySimInfoId(Context context, long simInfoId) { return simInfoId == 1 ? 0 : -1; }
    public static long getSimIdBySlotId(Context context, int slotId) { return slotId == 0 ? 1 : -1; }
}
