/*
 * Stand-in (host): a phone maker's telephony class, present only on that maker's devices and not
 * served as a library. Called members only; it answers like a device with one idle SIM slot.
 */
package com.mediatek.telephony;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class TelephonyManagerEx {
    private static final TelephonyManagerEx sDefault = new TelephonyManagerEx();

    public static TelephonyManagerEx getDefault() { return sDefault; }

    public int getCallState(int slot) { return TelephonyManager.CALL_STATE_IDLE; }
    public int getDataState(int slot) { return TelephonyManager.DATA_DISCONNECTED; }
    public int getNetworkType(int slot) { return TelephonyManager.NETWORK_TYPE_UNKNOWN; }
    public CellLocation getCellLocation(int slot) { return null; }
    public String getDeviceId(int slot) { return null; }
    public String getLine1Number(int slot) { return null; }
    public String getNetworkOperator(int slot) { return ""; }
    public int getPhoneType(int slot) { return TelephonyManager.PHONE_TYPE_NONE; }
    public int getSimState(int slot) { return TelephonyManager.SIM_STATE_ABSENT; }
    public String getSimOperator(int slot) { return ""; }
    public String getSimSerialNumber(int slot) { return null; }
    public String getSubscriberId(int slot) { return null; }
    public boolean isNetworkRoaming(int slot) { return false; }
    public void listen(PhoneStateListener listener, int events, int slot) { }
}
