/*
 * Starts and stops the MMS network feature for a SIM slot through a reflective ConnectivityManager
 * call that takes the slot id as an extra argument. Construction fails unless the slot-id key is
 * present and both methods load.
 */
package com.dortatra.wcl.sdk.platform.device.mms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.ArrayList;
import java.util.HashMap;

class MMSManagerBySlotId extends MMSManagerBase {
    public static final String TAG = "COMLib.MMSManagerBySlotId";

    private final ConnectivityManager mConnManager;
    final ReflectionMethod<ConnectivityManager, Integer> mStartConnectivity;
    final ReflectionMethod<ConnectivityManager, Integer> mStopConnectivity;

    public MMSManagerBySlotId(Context context, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) throws Exception {
        super(TAG);
        ArrayList<DeviceConfigEntry> entryList = deviceConfig.get("/telephony/mms-manager/dual-sim/slot-id");
        // Only a missing key is rejected; an empty entry list still enables this manager.
        if (entryList == null) {
            throw new Exception("not supported");
        }

        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A load failure is not caught here, so the constructor throws and the factory moves on to
        // its next candidate.
        mStartConnectivity = ReflectionMethod.loadInstanceMethod(mConnManager, "startUsingNetworkFeature", int.class, int.class, String.class, int.class);
        mStopConnectivity = ReflectionMethod.loadInstanceMethod(mConnManager, "stopUsingNetworkFeature", int.class, int.class, String.class, int.class);
    }

    @Override
    public int startConnectivity(int slotId) {
        // The feature name is fixed and the slot id selects the SIM; a null return becomes the
        // failed code.
        Integer result = mStartConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableMMS", slotId);
        ReportManagerAPI.debug(TAG, "startConnectivity | slotId=" + slotId + ", result=" + result);
        return result == null ? CONNECTIVITY_RESULT_FAILED : result;
    }

    @Override
    public int endConnectivity(int slotId) {
        Integer result = mStopConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, "enableMMS", slotId);
        ReportManagerAPI.debug(TAG, "endConnectivity | slotId=" + slotId + ", result=" + result);
        return result == null ? CONNECTIVITY_RESULT_FAILED : result;
    }
}
