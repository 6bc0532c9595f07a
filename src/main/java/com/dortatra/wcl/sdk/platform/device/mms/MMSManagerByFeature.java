/*
 * Requests and releases MMS connectivity per SIM slot by starting or stopping a named network
 * feature on the ConnectivityManager through reflection. The constructor turns one configuration
 * entry into a list of feature names indexed by slot. The start and end calls look up the slot's
 * name and pass it with the mobile network type. If the reflective methods cannot be loaded,
 * construction still succeeds, but every later call returns the failed code.
 */
package com.dortatra.wcl.sdk.platform.device.mms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.internal.telephony.Phone;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionField;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.ArrayList;
import java.util.HashMap;

class MMSManagerByFeature extends MMSManagerBase {
    public static final String TAG = "COMLib.MMSManagerByFeatureOnly";

    private final ConnectivityManager mConnManager;
    private final ArrayList<String> mFeatureNames = new ArrayList<String>();
    private ReflectionMethod<ConnectivityManager, Integer> mStartConnectivity;
    private ReflectionMethod<ConnectivityManager, Integer> mStopConnectivity;

    public MMSManagerByFeature(Context context, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) throws Exception {
        super(TAG);
        // The key must map to exactly one entry. A missing list, an empty list and a list of two
        // or more all abort construction by throwing.
        ArrayList<DeviceConfigEntry> entryList = deviceConfig.get("/telephony/mms-manager/dual-sim/feature");
        if ((entryList == null) || (entryList.isEmpty())) {
            throw new Exception("not supported");
        }
        else if (entryList.size() != 1) {
            throw new Exception("multiple entries found");
        }

        DeviceConfigEntry entry = entryList.get(0);
        // Keys are read as slot0, slot1 and so on until the first absent one, so a gap ends the
        // list: slot0, slot1 and slot3 give two names, and only slots 0 and 1 are usable.
        int curSlot = 0;
        String fieldName = entry.get("slot"+curSlot);
        if (fieldName == null) {
            throw new Exception("not supported");
        }
        do {
            // Each configured value names a static String field on Phone, and the field's value is
            // stored rather than the name; a failed lookup propagates and aborts construction.
            mFeatureNames.add(ReflectionField.loadStaticFieldValue(Phone.class, fieldName, String.class));

            curSlot += 1;
            fieldName = entry.get("slot"+curSlot);
        } while (fieldName != null);

        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A load failure here is only logged, leaving the method fields null, so start and end
        // return the failed code instead of the constructor throwing.
        try {
            mStartConnectivity = ReflectionMethod.loadInstanceMethod(mConnManager, "startUsingNetworkFeature", int.class, int.class, String.class);
            mStopConnectivity = ReflectionMethod.loadInstanceMethod(mConnManager, "stopUsingNetworkFeature", int.class, int.class, String.class);
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "unable to load network methods", e);
        }
    }

    @Override
    public int startConnectivity(int slotId) {
        int result = CONNECTIVITY_RESULT_FAILED;
        // A slot id outside the list is logged and gets the failed code, as does a null return
        // from the reflective call; any other return is passed through unchanged.
        if ((slotId >= 0) && (slotId < mFeatureNames.size())) {
            if (mStartConnectivity != null) {
                Integer res = mStartConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, mFeatureNames.get(slotId));
                if (res != null) {
                    result = res.intValue();
                    ReportManagerAPI.debug(TAG, "startConnectivity | feature=" + mFeatureNames.get(slotId) + ", slotId=" + slotId + ", result=" + result);
                }
            }
        }
        else {
            ReportManagerAPI.error(TAG, "unexpected slotId: " + slotId);
        }

        return result;
    }

    @Override
    public int endConnectivity(int slotId) {
        int result = CONNECTIVITY_RESULT_FAILED;
        if ((slotId >= 0) && (slotId < mFeatureNames.size())) {
            if (mStopConnectivity != null) {
                Integer res = mStopConnectivity.invoke(ConnectivityManager.TYPE_MOBILE, mFeatureNames.get(slotId));
                if (res != null) {
                    result = res.intValue();
                    ReportManagerAPI.debug(TAG, "endConnectivity | feature=" + mFeatureNames.get(slotId) + ", slotId=" + slotId + ", result=" + result);
                }
            }
        }
        else {
            ReportManagerAPI.error(TAG, "unexpected slotId: " + slotId);
        }

        return result;
    }
}
