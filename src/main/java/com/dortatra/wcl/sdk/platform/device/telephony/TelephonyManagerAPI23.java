/*
 * Adapts Android's telephony and subscription services to the TelephonyManagerBase contract, using
 * calls that exist from API level 23. Each query first checks READ_PHONE_STATE (and, for cell
 * data, a location permission) against the app-wide context, and returns a fixed fallback value
 * when a permission is missing. Per-slot queries turn a SIM slot index into the active
 * SubscriptionInfo for that slot. They then call TelephonyManager methods that take a subscription
 * id, through ReflectionMethod handles that are resolved once when the object is built.
 * Subscription change events call the inherited hard SIM refresh: monitorSIMCardChanges registers
 * the listener and unmonitorSIMCardChanges removes it.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.data.CellularData;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

import java.util.Collections;
import java.util.List;

/**
 * Marks the class for API 23, so lint accepts calls such as getDeviceId(int); instances should
 * only be created on Marshmallow or later devices.
 */
@TargetApi(Build.VERSION_CODES.M)
class TelephonyManagerAPI23 extends TelephonyManagerBase {

    /**
     * The system telephony service fetched in the constructor; it serves the direct queries and is
     * the target object for every reflective invocation below.
     */
    private final TelephonyManager mTelephonyManager;

    /**
     * The subscription manager
     */
    private final SubscriptionManager mSubscriptionManager;

    /**
     * The subscription changed listener
     */
    private SubscriptionManager.OnSubscriptionsChangedListener mSubChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener() {

        /*
         * (non-Javadoc)
         *
         * @see android.telephony.SubscriptionManager.OnSubscriptionsChangedListener#onSubscriptionsChanged()
         */
        @Override
        public void onSubscriptionsChanged() {
            // The base callback runs first, then the inherited hard SIM list is rebuilt, so
            // insertions and removals reported by SubscriptionManager update the cached SIM data.
            super.onSubscriptionsChanged();

            // Refresh hard SIM card list
            refreshHardSIMs();
        }
    };

    /**
     * Each handle is looked up by method name, return type and a single int parameter when the
     * field is initialised. The per-slot getters below pass a subscription id, not a slot index,
     * to these string handles.
     */
    private final ReflectionMethod<TelephonyManager, String> mGetLine1Number = ReflectionMethod
            .loadClassMethod(TelephonyManager.class, "getLine1NumberForSubscriber", String.class, int.class);

    private final ReflectionMethod<TelephonyManager, String> mGetSimOperator = ReflectionMethod
            .loadClassMethod(TelephonyManager.class, "getSimOperator", String.class, int.class);

    private final ReflectionMethod<TelephonyManager, String> mGetSubscriberId = ReflectionMethod
            .loadClassMethod(TelephonyManager.class, "getSubscriberId", String.class, int.class);

    private final ReflectionMethod<TelephonyManager, String> mGetNetworkOperator = ReflectionMethod
            .loadClassMethod(TelephonyManager.class, "getNetworkOperatorForSubscription", String.class, int.class);

    private final ReflectionMethod<TelephonyManager, String> mGetSimSerialNumber = ReflectionMethod
            .loadClassMethod(TelephonyManager.class, "getSimSerialNumber", String.class, int.class);

    /**
     * Unlike the string handles, this one is invoked in getSIMCardState with the raw slot index
     * rather than a subscription id.
     */
    private final ReflectionMethod<TelephonyManager, Integer> mGetSimState = ReflectionMethod
            .loadClassMethod(TelephonyManager.class, "getSimState", int.class, int.class);

    /**
     * Declared with boxed Integer results; getCellularCallState and getCellularNetworkType unbox
     * the returned value into an int.
     */
    private final ReflectionMethod<TelephonyManager, Integer> mGetCallState = ReflectionMethod
            .loadClassMethod(TelephonyManager.class, "getCallState", int.class, int.class);

    private final ReflectionMethod<TelephonyManager, Integer> mGetNetworkType = ReflectionMethod
            .loadClassMethod(TelephonyManager.class, "getNetworkType", int.class, int.class);

    /**
     * Constructor
     */
    public TelephonyManagerAPI23(Context context, DeviceController deviceController) throws Exception {
        // Passes a fixed tag and the device controller to the base class before the platform
        // services are fetched.
        super("TelephonyManagerAPI23", deviceController);

        // The constructor context is used only to obtain the two services. Permission checks
        // throughout use COMLibApp.getContext() instead.
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The subscription manager maps slot indexes to active subscriptions and supplies roaming
        // state and change events.
        mSubscriptionManager = SubscriptionManager.from(context);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getAllCellInfo()
     */
    @Override
    public List<CellInfo> getAllCellInfo() {
        List<CellInfo> allCellInfos;

        // Rule: READ_PHONE_STATE is required, plus at least one of coarse or fine location.
        // Example: phone state granted, coarse denied, fine granted gives false || (true &&
        // false), which is false, so the platform call runs.
        if ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ||
            ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
             (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
            // Returns an empty immutable list instead of null when permission is missing, so
            // callers can iterate without a null check.
            allCellInfos = Collections.emptyList();
        } else {
            allCellInfos = mTelephonyManager.getAllCellInfo();
        }

        return allCellInfos;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getCallState()
     */
    @Override
    public CellularData.CellularCallState getCallState() {
        CellularData.CellularCallState callState;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // A missing permission is reported as IDLE, the same value a device with no call in
            // progress would give.
            callState = CellularData.CellularCallState.IDLE;
        } else {
            // The inherited convertCellularCallState maps the platform's integer call state to the
            // CellularCallState enum.
            callState = convertCellularCallState(mTelephonyManager.getCallState());
        }

        return callState;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getCellularCallState(int)
     */
    @Override
    public int getCellularCallState(int slot) {
        // Stays 0, the platform's idle call state, when permission is missing or the slot has no
        // active subscription.
        int callState = 0;
        SubscriptionInfo info;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Returns null for an empty slot or a slot with no active subscription, which leaves
            // the default in place.
            info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info != null) {
                // The subscription id, not the slot, is passed to the reflective call state
                // lookup.
                callState = mGetCallState.invoke(mTelephonyManager, info.getSubscriptionId());
            }
        }

        return callState;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getCellularDataState()
     */
    @SuppressWarnings("deprecation")
    @Override
    public int getCellularDataState() {
        int dataState;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without permission the data connection is reported as disconnected rather than
            // raising a security error.
            dataState = TelephonyManager.DATA_DISCONNECTED;
        } else {
            dataState = mTelephonyManager.getDataState();
        }

        return dataState;
    }

    /*
     * 
     * (non-Javadoc)
     * 
     * @see
     * com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#
     * getCellularNetworkType(int)
     */
    @Override
    public int getCellularNetworkType(int slot) {
        // Stays 0, the platform's unknown network type, on missing permission or no active
        // subscription. The per-slot value is returned raw, unlike getNetworkType(), which
        // converts its result.
        int networkType = 0;
        SubscriptionInfo info;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info != null) {
                networkType = mGetNetworkType.invoke(mTelephonyManager, info.getSubscriptionId());
            }
        }

        return networkType;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getCellLocation(int)
     */
    @Override
    public CellLocation getCellLocation(int slot) {
        CellLocation cellLocation;

        // Uses the same permission rule as getAllCellInfo: READ_PHONE_STATE and at least one
        // location permission. Otherwise it returns null.
        if ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ||
            ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
             (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
            cellLocation = null;
        } else {
            cellLocation = mTelephonyManager.getCellLocation();
        }

        return cellLocation;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getDeviceId(int)
     */
    @Override
    public String getDeviceId(int slot) {
        String deviceId;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            deviceId = null;
        } else {
            // The slot-indexed getDeviceId overload takes the slot directly, so no subscription
            // lookup is needed here.
            deviceId = mTelephonyManager.getDeviceId(slot);
        }

        return deviceId;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getLine1Number(int)
     */
    @Override
    public String getLine1Number(int slot) {
        // Null is returned both when permission is missing and when the slot has no active
        // subscription; callers cannot tell these cases apart.
        String line1Number = null;
        SubscriptionInfo info;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info != null) {
                line1Number = mGetLine1Number.invoke(mTelephonyManager, info.getSubscriptionId());
            }
        }

        return line1Number;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getMSISDN()
     */
    @Override
    public String getMSISDN() {
        // Reads the number of the default subscription, unlike getLine1Number(int), which resolves
        // a specific slot.
        return ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? null : mTelephonyManager.getLine1Number());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getNetworkOperator()
     */
    @Override
    public String getNetworkOperator() {
        // Returns the operator of the default subscription's registered network, or null without
        // permission.
        return ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? null : mTelephonyManager.getNetworkOperator());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getNetworkOperator(int)
     */
    @Override
    public String getNetworkOperator(int slot) {
        String networkOperator = null;
        SubscriptionInfo info;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info != null) {
                networkOperator = mGetNetworkOperator.invoke(mTelephonyManager, info.getSubscriptionId());
            }
        }

        return networkOperator;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getNetworkType()
     */
    @Override
    public int getNetworkType() {
        // Falls back to 0 without permission. Otherwise the platform type is passed through the
        // inherited convertCellularNetworkType.
        return ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? 0 : convertCellularNetworkType(mTelephonyManager.getNetworkType()));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getNumberOfHardSIMs()
     */
    @Override
    public int getNumberOfHardSIMs() {
        // Reads the inherited count while holding the monitor of the inherited mHardSIMs object,
        // so it sees writes made under that same lock.
        synchronized(mHardSIMs) {
            return mNumberOfHardSIMs;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getPhoneType(int)
     */
    @Override
    public int getPhoneType(int slot) {
        // Returns the device-wide phone type, or PHONE_TYPE_NONE when permission is missing.
        return ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? TelephonyManager.PHONE_TYPE_NONE : mTelephonyManager.getPhoneType());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getSIMCardCount()
     */
    @SuppressWarnings("deprecation")
    @Override
    public int getSIMCardCount() {
        // getActiveSubscriptionInfoCountMax gives how many active subscriptions the device
        // supports, not how many cards are inserted. Example: a dual-SIM phone holding one card
        // returns 2.
        return ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? 0 : mSubscriptionManager.getActiveSubscriptionInfoCountMax());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getSIMCardState(int)
     */
    @Override
    public int getSIMCardState(int slot) {
        // Falls back to SIM_STATE_UNKNOWN without permission. Otherwise the reflective getSimState
        // is called with the slot index itself.
        return ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? TelephonyManager.SIM_STATE_UNKNOWN : mGetSimState.invoke(mTelephonyManager, slot));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getSIMSerialNumber(int)
     */
    @Override
    public String getSIMSerialNumber(int slot) {
        // Null unless permission is granted and the slot has an active subscription, in which case
        // the serial number is read for that subscription id.
        String serialNumber = null;
        SubscriptionInfo info;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info != null) {
                serialNumber = mGetSimSerialNumber.invoke(mTelephonyManager, info.getSubscriptionId());
            }
        }

        return serialNumber;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getSIMOperator(int)
     */
    @Override
    public String getSIMOperator(int slot) {
        // Same lookup pattern: slot to active subscription to the reflective getSimOperator with
        // its subscription id, and null otherwise.
        String simOperator = null;
        SubscriptionInfo info;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info != null) {
                simOperator = mGetSimOperator.invoke(mTelephonyManager, info.getSubscriptionId());
            }
        }

        return simOperator;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getSIMState()
     */
    @Override
    public SIMSlotInfo.SIMState getSIMState() {
        // Reports an absent SIM without permission. Otherwise the inherited convertSIMSate maps
        // the default SIM state to the SIMState enum.
        return ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? SIMSlotInfo.SIMState.STATE_ABSENT : convertSIMSate(mTelephonyManager.getSimState()));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#getSubscriberId(int)
     */
    @Override
    public String getSubscriberId(int slot) {
        // Returns the subscriber id for the slot's active subscription, or null when permission or
        // an active subscription is missing.
        String subscriberId = null;
        SubscriptionInfo info;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info != null) {
                subscriberId = mGetSubscriberId.invoke(mTelephonyManager, info.getSubscriptionId());
            }
        }

        return subscriberId;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#isNetworkRoaming()
     */
    @Override
    public boolean isNetworkRoaming() {
        // Roaming state of the default subscription; false when permission is missing.
        return ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? false : mTelephonyManager.isNetworkRoaming());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#isNetworkRoaming(int)
     */
    @Override
    public boolean isNetworkRoaming(int slot) {
        // Defaults to false, so a missing permission, an empty slot or a non-roaming subscription
        // all give the same answer.
        boolean isRoaming = false;
        SubscriptionInfo info;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            // The null check comes first so that isNetworkRoaming is only reached with a real
            // subscription id, thanks to short-circuit evaluation.
            if ((info != null) && (mSubscriptionManager.isNetworkRoaming(info.getSubscriptionId()))) {
                isRoaming = true;
            }
        }

        return isRoaming;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#isVoiceCapable()
     */
    @Override
    public boolean isVoiceCapable() {
        // Reports false without permission, the same as a device that cannot make voice calls.
        return ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? false : mTelephonyManager.isVoiceCapable());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#listen(android.telephony.PhoneStateListener, int)
     */
    @Override
    public void listen(PhoneStateListener listener, int events) {
        // Without permission the listener is not registered and no error is raised, so the caller
        // simply receives no callbacks.
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mTelephonyManager.listen(listener, events);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#listen(android.telephony.PhoneStateListener, int, int)
     */
    @Override
    public void listen(PhoneStateListener listener, int events, int slot) {

    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#monitorSIMCardChanges(android.content.Context)
     */
    @Override
    protected final void monitorSIMCardChanges(Context context) {
        // The base setup runs first. The subscription listener is added only if READ_PHONE_STATE
        // is granted at this moment; otherwise no change events arrive until monitoring is started
        // again.
        super.monitorSIMCardChanges(context);

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mSubscriptionManager.addOnSubscriptionsChangedListener(mSubChangedListener);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase#unmonitorSIMCardChanges(android.content.Context)
     */
    @Override
    protected final void unmonitorSIMCardChanges(Context context) {
        super.unmonitorSIMCardChanges(context);

        // Uses the same permission condition and the same listener instance as the registration,
        // so a listener added in monitorSIMCardChanges is the one removed here.
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mSubscriptionManager.removeOnSubscriptionsChangedListener(mSubChangedListener);
        }
    }
}
