/*
 * Stand-in (host): a phone maker's telephony class, present only on that maker's devices and not
 * served as a library. Called members only; it answers like a device with one idle SIM slot.
 */
package android.telephony;

public class MultiSimTelephonyManager {
    private static final MultiSimTelephonyManager sDefault = new MultiSimTelephonyManager();

    public static MultiSimTelephonyManager getDefault() { return sDefault; }
    public static MultiSimTelephonyManager getDefault(int subId) { return sDefault; }

    public int getCallState() { return TelephonyManager.CALL_STATE_IDLE; }
    public int getDataState() { return TelephonyManager.DATA_DISCONNECTED; }
    public int getNetworkType() { return TelephonyManager.NETWORK_TYPE_UNKNOWN; }
    public CellLocation getCellLocation() { return null; }
    public String getDeviceId() { return null; }
    public String getLine1Number() { return null; }
    public String getNetworkOperator() { return ""; }
    public int getPhoneType() { return TelephonyManager.PHONE_TYPE_NONE; }
    public int getSimState() { return TelephonyManager.SIM_STATE_ABSENT; }
    public String getSimOperator() { return ""; }
    public String getSimSerialNumber() { return null; }
    public String getSubscriberId() { return null; }
    public boolean isVoiceCapable() { return false; }
    public boolean isNetworkRoaming() { return false; }
    public void listen(PhoneStateListener listener, int events) { }
}
