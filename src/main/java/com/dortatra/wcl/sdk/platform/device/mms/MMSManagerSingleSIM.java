package com.dortatra.wcl.sdk.platform.device.mms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

/**
 * MMS connectivity of a single-SIM device: the "enableMMS" feature of the mobile network, where
 * the platform still has it. Without it (current platforms carry MMS themselves) the request
 * fails and the MMS goes through the platform's own MMS sending.
 */
class MMSManagerSingleSIM extends MMSManagerBase {
    private static final String TAG = "COMLib.MMSManagerSingleSIM";
    private static final String FEATURE_ENABLE_MMS = "enableMMS";

    private ReflectionMethod<ConnectivityManager, Integer> mStartConnectivity;
    private ReflectionMethod<ConnectivityManager, Integer> mStopConnectivity;

    public MMSManagerSingleSIM(Context context) {
        super(TAG);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            mStartConnectivity = ReflectionMethod.loadInstanceMethod(connManager, "startUsingNetworkFeature", int.class, int.class, String.class);
            mStopConnectivity = ReflectionMethod.loadInstanceMethod(connManager, "stopUsingNetworkFeature", int.class, int.class, String.class);
        } catch (Exception e) {
            ReportManagerAPI.debug(TAG, "network feature methods not available: " + e.getMessage());
        }
    }

    @Override
    public int startConnectivity(int slotId) {
        return invoke(mStartConnectivity);
    }

    @Override
    public int endConnectivity(int slotId) {
        return invoke(mStopConnectivity);
    }

    private static int invoke(ReflectionMethod<ConnectivityManager, Integer> method) {
        if (method == null) {
            return CONNECTIVITY_RESULT_FAILED;
        }
        Integer res = method.invoke(ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);
        return res != null ? res.intValue() : CONNECTIVITY_RESULT_FAILED;
    }
}
