/*
 * Tracks which SIM subscriber the app is bound to and compares it with the SIM now in the device.
 * State loads on first use through lazyInit: the device snapshot comes from SubscriberInfo, while
 * the app, last and requested IMSIs come from COMLibPreferences. The reset methods update a field,
 * write it back to preferences and return the old value. As a SIM_STATE_CHANGED receiver it
 * refreshes the snapshot, adopts the current SIM as app subscriber when no operator was known, and
 * forwards state, MCC and MNC to PlatformService.
 */
package com.dortatra.wcl.sdk.platform.subscriber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.TelephonyHelper;
import com.dortatra.wcl.util.COMLibPreferences;

public class SubscriberHandler extends BroadcastReceiver {
    private static final String TAG = "SubscriberHandler";

    /**
     * Device snapshot, replaced on each load and each SIM broadcast; the device getters read it
     * rather than querying live.
     */
    private SubscriberInfo mDeviceInfo;

    private String mAppIMSI;
    private String mAppMCC;
    private String mAppMNC;
    private String mLastIMSI;
    private String mRequestedIMSI;

    private Boolean mLazyInit = false;
    /**
     * True once the app subscriber has both an MCC and an MNC; while false, onReceive adopts a SIM
     * whose state is 1.
     */
    private Boolean mInitialSimInfoAvailable = false;

    private TelephonyHelper mTelephonyHelper;

    public SubscriberHandler() {
        // Calls PlatformService.getInstance() here, so PlatformService must be reachable before
        // this handler is built.
        mTelephonyHelper = PlatformService.getInstance().getTelephonyHelper();
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(this, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }

    // Getters

    public String getAppIMSI() {
        // Each getter calls lazyInit first, so none returns a field before the load has run.
        lazyInit();
        return mAppIMSI;
    }

    public String getAppMCC() {
        lazyInit();
        return mAppMCC;
    }

    public String getAppMNC() {
        lazyInit();
        return mAppMNC;
    }

    public String getDeviceIMSI() {
        lazyInit();
        return mDeviceInfo.getIMSI();
    }

    public String getLastIMSI() {
        lazyInit();
        return mLastIMSI;
    }

    public int getDeviceSIMCardState() {
        lazyInit();
        return mDeviceInfo.getSIMCardState();
    }

    public String getRequestedIMSI() {
        lazyInit();
        return mRequestedIMSI;
    }

    // Setters

    public String resetAppSubscriber() {
        lazyInit();

        String oldAppIMSI = mAppIMSI;

        // Copies the current device snapshot into the app subscriber, replacing whatever was saved
        // before.
        mAppMCC = mDeviceInfo.getMCC();
        mAppMNC = mDeviceInfo.getMNC();
        mAppIMSI = mDeviceInfo.getIMSI();
        mInitialSimInfoAvailable = !TextUtils.isEmpty(mAppMCC) && !TextUtils.isEmpty(mAppMNC);

        COMLibPreferences.putString(COMLib.getContext(), COMLibPreferences.PREFERENCES_APP_IMSI, mAppIMSI);
        // The operator is saved as MCC and MNC joined, e.g. "310" and "260" give "310260", which
        // lazyInit later splits after three characters.
        COMLibPreferences.putString(COMLib.getContext(), COMLibPreferences.PREFERENCES_APP_SIMOPERATOR, mAppMCC + mAppMNC);

        ReportManagerAPI.debug(TAG, "reset app subscriber + preferred app subscriber | oldIMSI=" + oldAppIMSI + ", newIMSI=" + mAppIMSI);

        return oldAppIMSI;
    }

    public String resetLastSubscriber() {
        lazyInit();

        String oldLastIMSI = mLastIMSI;

        // Promotes the current app subscriber to last subscriber; its operator comes from the app
        // MCC and MNC, not from the device.
        mLastIMSI = mAppIMSI;
        COMLibPreferences.putString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_IMSI, mLastIMSI);
        COMLibPreferences.putString(COMLib.getContext(), COMLibPreferences.PREFERENCES_LAST_SIMOPERATOR, mAppMCC + mAppMNC);

        ReportManagerAPI.debug(TAG, "reset last subscriber| oldIMSI=" + oldLastIMSI + ", newIMSI=" + mLastIMSI);

        return oldLastIMSI;
    }

    public String resetRequestedIMSI(String imsi) {
        lazyInit();

        String oldRequestedIMSI = mRequestedIMSI;

        // Stored and persisted exactly as passed; no check against the device or app IMSI is made.
        mRequestedIMSI = imsi;
        COMLibPreferences.putString(COMLib.getContext(), COMLibPreferences.PREFERENCES_REQUESTED_IMSI, mRequestedIMSI);

        ReportManagerAPI.debug(TAG, "reset requested IMSI | oldIMSI=" + oldRequestedIMSI + ", newIMSI=" + imsi);

        return oldRequestedIMSI;
    }

    // Lazy initialization

    public void reset() {
        ReportManagerAPI.debug(TAG, "reset");

        synchronized (this) {
            // Only clears the flag; the fields keep their values until the next getter or
            // broadcast runs lazyInit and reloads them.
            mLazyInit = false;
        }
    }

    private void lazyInit() {
        synchronized (this) {
            if (!mLazyInit) {
                ReportManagerAPI.debug(TAG, "lazyInit begin");

                if (!mLazyInit) {
                    // Set before resetAppSubscriber runs below, because that method calls lazyInit
                    // again; with the flag still false the load would recurse. The monitor is
                    // reentrant, so that nested call does not block.
                    mLazyInit = true;

                    Context context = COMLib.getContext();

                    // Must be taken before resetAppSubscriber, which copies the app fields from
                    // this snapshot.
                    mDeviceInfo = SubscriberInfo.create(mTelephonyHelper);

                    mLastIMSI = COMLibPreferences.getString(context, COMLibPreferences.PREFERENCES_LAST_IMSI, "");
                    mRequestedIMSI = COMLibPreferences.getString(context, COMLibPreferences.PREFERENCES_REQUESTED_IMSI, "");
                    mAppIMSI = COMLibPreferences.getString(context, COMLibPreferences.PREFERENCES_APP_IMSI, "");

                    // With no saved app IMSI, the SIM now in the device becomes the app subscriber
                    // and is persisted.
                    if (TextUtils.isEmpty(mAppIMSI)) {
                        resetAppSubscriber();
                    } else {
                        String mccmnc = COMLibPreferences.getString(context, COMLibPreferences.PREFERENCES_APP_SIMOPERATOR, "");

                        // Splits the saved operator after three characters: "310260" gives MCC
                        // "310" and MNC "260", while "23415" gives "234" and "15".
                        mAppMCC = !TextUtils.isEmpty(mccmnc) ? mccmnc.substring(0, 3) : "";
                        mAppMNC = !TextUtils.isEmpty(mccmnc) ? mccmnc.substring(3) : "";
                    }

                    // Recomputed here because the branch that reads saved values does not pass
                    // through resetAppSubscriber.
                    mInitialSimInfoAvailable = !TextUtils.isEmpty(mAppMCC) && !TextUtils.isEmpty(mAppMNC);

                    ReportManagerAPI.debug(
                            TAG,
                            "lazyInit | "
                                    + "IMSI=" + mAppIMSI + ", "
                                    + "MCC=" + mAppMCC + ", "
                                    + "MNC=" + mAppMNC + ", "
                                    + "lastIMSI=" + mLastIMSI + ", "
                                    + "requestedIMSI=" + mRequestedIMSI + ", "
                                    + "appIMSI=" + mAppIMSI);
                }
            }
        }
    }

    // Broadcast receiver

    @Override
    public void onReceive(Context context, Intent intent) {
        // Adopt the current SIM card (state=1) as app subscriber if none was known during lazy init

        lazyInit();

        // A fresh snapshot is taken on every broadcast, so the device getters then reflect the SIM
        // at this event.
        mDeviceInfo = SubscriberInfo.create(mTelephonyHelper);

        // Adoption happens once: resetAppSubscriber sets mInitialSimInfoAvailable when the SIM has
        // both MCC and MNC, so later broadcasts keep that subscriber.
        if (!mInitialSimInfoAvailable && mDeviceInfo.getSIMCardState() == 1) {
            resetAppSubscriber();
        }

        ReportManagerAPI.debug(
                TAG,
                "SIM card state changed | "
                        + "state=" + mDeviceInfo.getSIMCardState() + ", "
                        + "IMSI=" + mDeviceInfo.getIMSI() + ", "
                        + "MCC=" + mDeviceInfo.getMCC() + ", "
                        + "MNC=" + mDeviceInfo.getMNC());

        // Forwarded on every broadcast, whether or not the subscriber was adopted above.
        PlatformService.getInstance().onSIMCardStateChangedCallback(mDeviceInfo.getSIMCardState(), mDeviceInfo.getMCC(), mDeviceInfo.getMNC());
    }
}
