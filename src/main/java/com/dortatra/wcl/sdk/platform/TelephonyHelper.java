/*
 * Wraps the platform TelephonyManager so that each query returns a usable value instead of
 * throwing. Every method calls one TelephonyManager method inside a try block, logs any exception
 * through ReportManagerAPI at error level, and falls back to a default. String getters return an
 * empty string on failure or when the platform gives null, int getters return 0, boolean getters
 * return false, and the cell-info and cell-location getters return null. The one TelephonyManager
 * is looked up in the constructor and shared by all methods.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.List;

public class TelephonyHelper {
    private static final String TAG = "TelephonyHelper";

    /**
     * Set once by the constructor; if the context yields no telephony service this stays null, and
     * each call then throws inside its try block and returns the default.
     */
    private TelephonyManager telephonyManager;

    public TelephonyHelper(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getLine1Number() {
        // Both a thrown exception and a null result from the platform end as "", so callers can
        // test with isEmpty and never need a null check; the other String getters follow the same
        // rule.
        String line1Number = null;

        try {
            line1Number = telephonyManager.getLine1Number();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve line1Number:" + ex.getMessage());
        }

        if (line1Number == null) {
            line1Number = "";
        }

        return line1Number;
    }

    public int getNetworkType() {
        // 0 is the failure value but also equals TelephonyManager.NETWORK_TYPE_UNKNOWN, so a
        // failed call and an unknown network read the same to the caller.
        int networkType = 0;

        try {
            networkType = telephonyManager.getNetworkType();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve networkType:" + ex.getMessage());
        }

        return networkType;
    }

    public String getSimOperator() {
        String simOperator = null;

        try {
            simOperator = telephonyManager.getSimOperator();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve simOperator:" + ex.getMessage());
        }

        if (simOperator == null) {
            simOperator = "";
        }

        return simOperator;
    }

    public List<CellInfo> getAllCellInfo() {
        // No fallback is applied here, unlike the String getters: the result is null on failure
        // and may also be null from the platform, so callers must check it.
        List<CellInfo> allCellInfo = null;

        try {
            allCellInfo = telephonyManager.getAllCellInfo();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve allCellInfo:" + ex.getMessage());
        }

        return allCellInfo;
    }

    public int getPhoneType() {
        // A failure reads as 0, the same value as TelephonyManager.PHONE_TYPE_NONE.
        int phoneType = 0;

        try {
            phoneType = telephonyManager.getPhoneType();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve phoneType:" + ex.getMessage());
        }

        return phoneType;
    }

    public CellLocation getCellLocation() {
        // Returns null on failure, with no empty fallback, so callers must check.
        CellLocation cellLocation = null;

        try {
            cellLocation = telephonyManager.getCellLocation();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve cellLocation:" + ex.getMessage());
        }

        return cellLocation;
    }

    public int getCallState() {
        // 0 equals TelephonyManager.CALL_STATE_IDLE, so a failed read reports the idle call state.
        int callState = 0;

        try {
            callState = telephonyManager.getCallState();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve callState:" + ex.getMessage());
        }

        return callState;
    }

    public String getDeviceId() {
        String deviceId = null;

        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve deviceId:" + ex.getMessage());
        }

        if (deviceId == null) {
            deviceId = "";
        }

        return deviceId;
    }

    public String getSubscriberId() {
        String subscriberId = null;

        try {
            subscriberId = telephonyManager.getSubscriberId();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve subscriberId:" + ex.getMessage());
        }

        if (subscriberId == null) {
            subscriberId = "";
        }

        return subscriberId;
    }

    public String getNetworkOperator() {
        String networkOperator = null;

        try {
            networkOperator = telephonyManager.getNetworkOperator();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve networkOperator:" + ex.getMessage());
        }

        if (networkOperator == null) {
            networkOperator = "";
        }

        return networkOperator;
    }

    public boolean isVoiceCapable() {
        // A failure returns false, which a caller cannot tell apart from a device without voice
        // support.
        boolean isVoiceCapable = false;

        try {
            isVoiceCapable = telephonyManager.isVoiceCapable();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve voice capability:" + ex.getMessage());
        }

        return isVoiceCapable;
    }

    public boolean isNetworkRoaming() {
        boolean isNetworkRoaming = false;

        try {
            isNetworkRoaming = telephonyManager.isNetworkRoaming();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve roaming status:" + ex.getMessage());
        }

        return isNetworkRoaming;
    }

    public int getDataState() {
        // 0 equals TelephonyManager.DATA_DISCONNECTED, so a failed read looks like no data
        // connection.
        int dataState = 0;

        try {
            dataState = telephonyManager.getDataState();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve dataState:" + ex.getMessage());
        }

        return dataState;
    }

    public int getSimState() {
        // 0 equals TelephonyManager.SIM_STATE_UNKNOWN, not SIM_STATE_ABSENT, so SubscriberInfo
        // does not treat a failed read as a missing SIM.
        int simState = 0;

        try {
            simState = telephonyManager.getSimState();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve simState:" + ex.getMessage());
        }

        return simState;
    }

    /**
     * Returns true only when the listen call returned without throwing; it says nothing about
     * which events the platform will deliver, and passing LISTEN_NONE as events detaches the
     * listener the same way.
     */
    public boolean listen(PhoneStateListener listener, int events) {
        boolean result = false;

        try {
            telephonyManager.listen(listener, events);

            // Set only after the call returns, so any exception leaves the result false.
            result = true;
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to attach listener:" + ex.getMessage());
        }

        return result;
    }
}
