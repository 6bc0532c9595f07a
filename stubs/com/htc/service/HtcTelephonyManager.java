/*
 * Stand-in (host): a phone maker's telephony class, present only on that maker's devices and not
 * served as a library. Called members only; it answers like a device with one idle SIM slot.
 */
package com.htc.service;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

public class HtcTelephonyManager {
    private static final HtcTelephonyManager sDefault = new HtcTelephonyManager();
    private static int sMainPhoneType = TelephonyManager.PHONE_TYPE_GSM;

    public static HtcTelephonyManager getDefault() { return sDefault; }
    public static boolean dualPhoneEnable() { return false; }
    public static boolean dualGSMPhoneEnable() { return false; }
    public static int getDefMainPhoneType() { return TelephonyManager.PHONE_TYPE_GSM; }
    public static int getDefSubPhoneType() { return TelephonyManager.PHONE_TYPE_NONE; }
    public static void setMainPhoneType(int phoneType) { sMainPhoneType = phoneType; }

    public int getCallStateExt(int phoneType) { return TelephonyManager.CALL_STATE_IDLE; }
    public int getDataStateExt(int phoneType) { return TelephonyManager.DATA_DISCONNECTED; }
    public int getNetworkTypeExt(int phoneType) { return TelephonyManager.NETWORK_TYPE_UNKNOWN; }
    public CellLocation getCellLocationExt(int phoneType) { return null; }
    public String getDeviceIdExt(int phoneType) { return null; }
    public String getLine1NumberExt(int phoneType) { return null; }
    public String getNetworkOperatorExt(int phoneType) { return ""; }
    public String getSubscriberIdExt(int phoneType) { return null; }
    public boolean isNetworkRoamingExt(int phoneType) { return false; }
    public int getIccState(int slot) { return TelephonyManager.SIM_STATE_ABSENT; }
    public String getIccOperator(int slot) { return ""; }
    public String getIccSerialNumber(int slot) { return null; }
}
