/*
 * Stand-in (host): a phone maker's telephony class, present only on that maker's devices and not
 * served as a library. Called members only; it answers like a device with one idle SIM slot.
 */
package android.telephony;

public class MSimTelephonyManager {
    public int getPhoneCount() { return 1; }
    public int getCallState(int slot) { return TelephonyManager.CALL_STATE_IDLE; }
    public String getDeviceId(int slot) { return null; }
    public String getLine1Number(int slot) { return null; }
    public String getNetworkOperator(int slot) { return ""; }
    public int getSimState(int slot) { return TelephonyManager.SIM_STATE_ABSENT; }
    public String getSimSerialNumber(int slot) { return null; }
    public String getSubscriberId(int slot) { return null; }
    public boolean isNetworkRoaming(int slot) { return false; }
}
