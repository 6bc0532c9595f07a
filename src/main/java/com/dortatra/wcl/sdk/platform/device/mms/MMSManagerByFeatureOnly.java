/*
 * Requests and releases MMS connectivity for each SIM slot by starting or stopping a per-slot
 * network feature on the ConnectivityManager through reflection. Construction builds the
 * slot-to-feature-name list from the feature-only configuration entry. The start and end calls
 * send the slot's name with the mobile network type. A failure to load the reflective methods does
 * not stop construction, but it makes both calls return the failed code.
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

class MMSManagerByFeatureOnly extends MMSManagerBase {
    public static final String TAG = "COMLib.MMSManagerByFeatureOnly";

    private final ConnectivityManager mConnManager;
    private final ArrayList<String> mFeatureNames = new ArrayList<String>();
    private ReflectionMethod<ConnectivityManager, Integer> mStartConnectivity;
    private ReflectionMethod<ConnectivityManager, Integer> mStopConnectivity;

    public MMSManagerByFeatureOnly(Context context, HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig) throws Exception {
        super(TAG);
        // Exactly one entry is accepted under this key. No entry, an empty list or several entries
        // each throw, so this manager is reported as unavailable.
        ArrayList<DeviceConfigEntry> entryList = deviceConfig.get("/mms-manager/dual-sim/feature-only");
        if ((entryList == null) || (entryList.isEmpty())) {
            throw new Exception("not supported");
        }
        else if (entryList.size() != 1) {
            throw new Exception("multiple entries found");
        }

        DeviceConfigEntry entry = entryList.get(0);
        // Slot keys are probed from slot0 upward and stop at the first missing one: with slot0 and
        // slot1 present and slot2 absent, the list holds two names for slot ids 0 and 1.
        int curSlot = 0;
        String fieldName = entry.get("slot"+curSlot);
        if (fieldName == null) {
            throw new Exception("not supported");
        }
        do {
            // The configured string is a static field name on Phone, and the field's String value
            // is what gets stored; if the lookup throws, construction fails.
            mFeatureNames.add(ReflectionField.loadStaticFieldValue(Phone.class, fieldName, String.class));

            curSlot += 1;
            fieldName = entry.get("slot"+curSlot);
        } while (fieldName != null);

        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // These errors are logged but not rethrown, so the manager exists with null method fields,
        // and both calls then return the failed code.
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
        // Slot ids below zero or past the last configured slot are logged and return the failed
        // code; a null from the reflective call also leaves that code in place.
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
