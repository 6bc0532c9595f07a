/*
 * Maps a SIM slot to its subscription id through the DeviceController. It then starts or stops the
 * MMS network feature for that subscription through reflective ConnectivityManager calls.
 * Construction needs the subscription key in the configuration and both methods, and a failure to
 * load either method propagates as an exception.
 */
package com.dortatra.wcl.sdk.platform.device.mms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.ArrayList;
import java.util.HashMap;

class MMSManagerBySubscription extends MMSManagerBase {
    public static final String TAG = "COMLib.MMSManagerBySubscription";

    private final ConnectivityManager mConnManager;
    private final DeviceController mDeviceController;
    final ReflectionMethod<ConnectivityManager, Integer> mStartConnectivity;
    final ReflectionMethod<ConnectivityManager, Integer> mStopConnectivity;

    public MMSManagerBySubscription(Context context, DeviceController deviceController,
            HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) throws Exception {
        super(TAG);
        ArrayList<DeviceConfigEntry> entryList = deviceConfig.get("/telephony/mms-manager/dual-sim/subscription");
        // Only an absent key disables this manager; an empty entry list is accepted.
        if (entryList == null) {
            throw new Exception("not supported");
        }

        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mDeviceController = deviceController;
        mStartConnectivity = ReflectionMethod.loadInstanceMethod(mConnManager, "startUsingNetworkFeatureForSubscription", int.class, int.class, String.class, String.class);
        mStopConnectivity = ReflectionMethod.loadInstanceMethod(mConnManager, "stopUsingNetworkFeatureForSubscription", int.class, int.class, String.class, String.class);
    }

    @Override
    public int startConnectivity(int slotId) {
        // Starts at -1, the same value as the failed code, so a slot without a subscription
        // returns failure without calling the platform.
        int result = -1;
        int subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
        if (subId != -1) {
            // The subscription id is sent as its decimal string, so subId 2 becomes "2"; a null
            // return is turned into the failed code.
            Integer res = mStartConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableMMS", Integer.toString(subId));
            result = res == null ? CONNECTIVITY_RESULT_FAILED : res;
            ReportManagerAPI.debug(TAG, "startConnectivity | slotId=" + slotId + ", subId=" + subId + ", result=" + result);
        }

        return result;
    }

    @Override
    public int endConnectivity(int slotId) {
        // As in startConnectivity, a subscription id of -1 skips the reflective call and returns
        // -1.
        int result = -1;
        int subId = mDeviceController.getSubscriptionManager().getSubscriptionId(slotId);
        if (subId != -1) {
            Integer res = mStopConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableMMS", Integer.toString(subId));
            result = res == null ? CONNECTIVITY_RESULT_FAILED : res;
            ReportManagerAPI.debug(TAG, "endConnectivity | slotId=" + slotId + ", subId=" + subId + ", result=" + result);
        }

        return result;
    }
}
