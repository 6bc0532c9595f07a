package com.dortatra.wcl.sdk.platform.device.mms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MMS connectivity on Samsung dual-SIM devices (selected by the device information): the
 * slot's "enableMMS" feature of the mobile network.
 */
class MMSManagerSamsung extends MMSManagerBase {
    private static final String TAG = "COMLib.MMSManagerSamsung";

    public static class ClassLoader {
        public static String[] DEPENDENCIES = {
            "com.samsung.android.telephony.MultiSimManager"
        };
    }

    private final ReflectionMethod<ConnectivityManager, Integer> mStartConnectivity;
    private final ReflectionMethod<ConnectivityManager, Integer> mStopConnectivity;

    public MMSManagerSamsung(Context context, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) throws Exception {
        super(TAG);
        if (deviceConfig.get("/telephony/mms-manager/dual-sim/samsung") == null) {
            throw new Exception("not supported");
        }
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mStartConnectivity = ReflectionMethod.loadInstanceMethod(connManager, "startUsingNetworkFeature", int.class, int.class, String.class, int.class);
        mStopConnectivity = ReflectionMethod.loadInstanceMethod(connManager, "stopUsingNetworkFeature", int.class, int.class, String.class, int.class);
    }

    @Override
    public int startConnectivity(int slotId) {
        Integer res = mStartConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableMMS", slotId);
        ReportManagerAPI.debug(TAG, "startConnectivity | slotId=" + slotId + ", result=" + res);
        return res != null ? res.intValue() : CONNECTIVITY_RESULT_FAILED;
    }

    @Override
    public int endConnectivity(int slotId) {
        Integer res = mStopConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableMMS", slotId);
        ReportManagerAPI.debug(TAG, "endConnectivity | slotId=" + slotId + ", result=" + res);
        return res != null ? res.intValue() : CONNECTIVITY_RESULT_FAILED;
    }
}
