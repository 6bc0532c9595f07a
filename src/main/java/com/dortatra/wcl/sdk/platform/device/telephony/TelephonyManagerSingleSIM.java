/*
 * Implements TelephonyManagerBase for one line on the platform TelephonyManager, ignoring the slot
 * argument in every method. Device ID, line number, SIM serial and subscriber ID first check
 * READ_PHONE_STATE and return "" without calling the platform getter when it is not granted. The
 * SIM count is fixed at construction. It comes from the telephony feature flag or, when that
 * feature is absent, from the permission check and the device ID.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

class TelephonyManagerSingleSIM extends TelephonyManagerBase {
    /**
     * Always 0 or 1 and returned by getSIMCardCount without rechecking, so a permission granted
     * later does not change it.
     */
    private final int mSIMCount;
    private final TelephonyManager mTelephonyManager;

    public TelephonyManagerSingleSIM(Context context, DeviceController deviceController) {
        super("TelephonyManagerSingleSIM", deviceController);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // don't call TelephonyManager.getDeviceId() until we have permission
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // Devices with the telephony feature are counted as having one SIM without checking permissions
            mSIMCount = 1;
        } else {
            // Reached only without the telephony feature. Without the permission the count is 0;
            // with it, a non-empty platform device ID makes it 1.
            int result = ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                mSIMCount = 0;
            } else {
                mSIMCount = TextUtils.isEmpty(mTelephonyManager.getDeviceId()) ? 0 : 1;
            }
        }
    }

    public int getCellularCallState(int slotId) {
        // The slot id is ignored here as in every query; all slots report the single platform
        // line.
        return mTelephonyManager.getCallState();
    }

    public int getCellularNetworkType(int slotId) {
        return mTelephonyManager.getNetworkType();
    }

    public CellLocation getCellLocation(int slotId) {
        return mTelephonyManager.getCellLocation();
    }

    public String getDeviceId(int slotId) {
        // don't call TelephonyManager.getDeviceId() until we have permission
        String deviceId;
        // Checked on every call, so the result follows the current grant: "" while denied, the
        // platform value once granted.
        int result = ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            deviceId = "";
        } else {
            deviceId = mTelephonyManager.getDeviceId();
        }
        return deviceId;
    }

    public String getLine1Number(int slotId) {
        // don't call TelephonyManager.getLine1Number() until we have permission
        String line1Number;
        // Same per-call permission gate as getDeviceId; the SIM serial and subscriber ID getters
        // below repeat it.
        int result = ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            line1Number = "";
        } else {
            line1Number = mTelephonyManager.getLine1Number();
        }
        return line1Number;
    }

    public String getNetworkOperator(int slotId) {
        return mTelephonyManager.getNetworkOperator();
    }

    public int getPhoneType(int slotId) {
        return mTelephonyManager.getPhoneType();
    }

    public int getSIMCardCount() {
        return mSIMCount;
    }

    public int getSIMCardState(int slotId) {
        return mTelephonyManager.getSimState();
    }

    public String getSIMOperator(int slotId) {
        return mTelephonyManager.getSimOperator();
    }

    public String getSIMSerialNumber(int slotId) {
        // don't call TelephonyManager.getSimSerialNumber() until we have permission
        String simSerialNumber;
        int result = ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            simSerialNumber = "";
        } else {
            simSerialNumber = mTelephonyManager.getSimSerialNumber();
        }
        return simSerialNumber;
    }

    public String getSubscriberId(int slotId) {
        // don't call TelephonyManager.getSubscriberId() until we have permission
        String subscriberId;
        int result = ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            subscriberId = "";
        } else {
            subscriberId = mTelephonyManager.getSubscriberId();
        }
        return subscriberId;
    }

    public boolean isNetworkRoaming(int slotId) {
        return mTelephonyManager.isNetworkRoaming();
    }

    @SuppressLint("NewApi")
    public boolean isVoiceCapable() {
        return mTelephonyManager.isVoiceCapable();
    }

    @Override
    public void listen(PhoneStateListener listener, int eventsMask, int slotId) {
        // The slot id is dropped, and the listener is registered for the one platform line.
        mTelephonyManager.listen(listener, eventsMask);
    }
}
