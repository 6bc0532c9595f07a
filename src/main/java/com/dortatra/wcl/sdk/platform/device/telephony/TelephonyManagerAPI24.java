/*
 * Exposes telephony and SIM details on API level 24 and above, with each query answered only when
 * the app holds the needed permissions and a fixed fallback returned otherwise. Per-slot queries
 * first map the slot index to its active SubscriptionInfo and then call a TelephonyManager
 * overload keyed by subscription id, mostly through reflective handles declared at the end of the
 * class. Queries without a slot go straight to TelephonyManager for the default subscription. SIM
 * change monitoring adds a SubscriptionManager listener on top of the monitoring the base class
 * does, and each subscription change triggers the inherited refreshHardSIMs.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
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

// API >= 24 : N
@TargetApi(24)
class TelephonyManagerAPI24
    extends TelephonyManagerBase
{
    
    /**
     * Default-subscription TelephonyManager; it serves the direct queries and is also the target
     * object for every reflective call.
     */
    private final TelephonyManager mTelephonyManager;
    /**
     * Maps a SIM slot index to its active subscription and is the source of the
     * subscription-change callbacks.
     */
    private final SubscriptionManager mSubscriptionManager;


    /**
     * Both system services come from the given context, while permission checks use
     * COMLibApp.getContext(). The instance field initializers at the bottom of the class run after
     * super(...) returns and before these two assignments.
     */
    public TelephonyManagerAPI24(final Context context, final DeviceController deviceController) throws Exception
    {
        super("TelephonyManagerAPI24", deviceController);

        mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        mSubscriptionManager = SubscriptionManager.from(context);
    }


    /**
     * Needs READ_PHONE_STATE plus either coarse or fine location. When denied, it returns an
     * immutable empty list rather than null, so callers can iterate that case directly. When
     * granted, it returns whatever the platform gives.
     */
    @Override
    public List<CellInfo> getAllCellInfo()
    {
        List<CellInfo> allCellInfo;
        if ( (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
             ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
              (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) )
        {
            allCellInfo = mTelephonyManager.getAllCellInfo();
        }
        else
        {
            allCellInfo = Collections.emptyList();
        }

        return allCellInfo;
    }


    /**
     * When permission is denied, the result is IDLE, so a caller cannot tell a denial from a phone
     * with no call. Otherwise the platform int goes through the inherited
     * convertCellularCallState.
     */
    @Override
    public CellularData.CellularCallState getCallState()
    {
        CellularData.CellularCallState callState;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            callState = CellularData.CellularCallState.IDLE;
        }
        else
        {
            callState = convertCellularCallState(mTelephonyManager.getCallState());
        }

        return callState;
    }


    /**
     * Path: slot index, then active SubscriptionInfo, then subscription id, then the reflective
     * getCallState(int). For example, slot 1 with no card gives null info and returns 0. Slot 0
     * with subscription id 3 invokes getCallState(3). The platform value comes back raw, unlike
     * getCallState().
     */
    @Override
    public int getCellularCallState(final int SIMSlot)
    {
        int callState = 0;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            SubscriptionInfo subsInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SIMSlot);
            if (subsInfo != null)
            {
                callState = mGetCallState.invoke(mTelephonyManager, subsInfo.getSubscriptionId());
            }
        }

        return callState;
    }


    /**
     * Returns the raw platform data-state int for the default subscription, or 0 when
     * READ_PHONE_STATE is missing.
     */
    @Override
    public int getCellularDataState()
    {
        int dataState = 0;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            dataState = mTelephonyManager.getDataState();
        }

        return dataState;
    }


    /**
     * Returns the raw value from the reflective getNetworkType(subId) with no call to
     * convertCellularNetworkType, so its values are not on the same scale as getNetworkType(). A
     * slot without an active subscription yields 0.
     */
    @Override
    public int getCellularNetworkType(final int SIMSlot)
    {
        int networkType = 0;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            SubscriptionInfo subsInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SIMSlot);
            if (subsInfo != null)
            {
                networkType = mGetNetworkType.invoke(mTelephonyManager, subsInfo.getSubscriptionId());
            }
        }

        return networkType;
    }


    /**
     * Uses the same permission gate as getAllCellInfo, requiring phone state plus one location
     * permission. A denial yields null.
     */
    @Override
    public CellLocation getCellLocation(final int SIMSlot)
    {
        CellLocation cellLocation;
        if ( (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
             ((ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
              (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) )
        {
            cellLocation = mTelephonyManager.getCellLocation();
        }
        else
        {
            cellLocation = null;
        }

        return cellLocation;
    }


    /**
     * Unlike the other per-slot getters, it passes the slot index directly to the platform's
     * getDeviceId(int slotIndex) with no subscription lookup. A slot without an active
     * subscription can therefore still produce a value.
     */
    @Override
    public String getDeviceId(final int SIMSlot)
    {
        String deviceId = null;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            deviceId = mTelephonyManager.getDeviceId(SIMSlot);
        }

        return deviceId;
    }


    /**
     * Reads the phone number through the reflective per-subscription getLine1Number. It yields
     * null when permission is denied or the slot has no active subscription.
     */
    @Override
    public String getLine1Number(final int SIMSlot)
    {
        String line1Number = null;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            SubscriptionInfo subsInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SIMSlot);
            if (subsInfo != null)
            {
                line1Number = mGetLine1Number.invoke(mTelephonyManager, subsInfo.getSubscriptionId());
            }
        }

        return line1Number;
    }


    @Override
    public String getMSISDN()
    {
        String msisdn = null;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            msisdn = mTelephonyManager.getLine1Number();
        }

        return msisdn;
    }


    /**
     * Returns the registered network's numeric operator code for the default subscription, or null
     * when denied.
     */
    @Override
    public String getNetworkOperator()
    {
        String networkOperator = null;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            networkOperator = mTelephonyManager.getNetworkOperator();
        }

        return networkOperator;
    }


    /**
     * This per-slot variant resolves the subscription id first. An inactive slot or a missing
     * permission both give null.
     */
    @Override
    public String getNetworkOperator(final int SIMSlot)
    {
        String networkOperator = null;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            SubscriptionInfo subsInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SIMSlot);
            if (subsInfo != null)
            {
                networkOperator = mGetNetworkOperator.invoke(mTelephonyManager, subsInfo.getSubscriptionId());
            }
        }

        return networkOperator;
    }


    /**
     * Unlike getCellularNetworkType, the platform value is passed through the inherited
     * convertCellularNetworkType. A denial gives 0 before any conversion.
     */
    @Override
    public int getNetworkType()
    {
        int networkType = 0;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            networkType = convertCellularNetworkType(mTelephonyManager.getNetworkType());
        }

        return networkType;
    }


    /**
     * Has no permission check. It reads the inherited count while holding the inherited mHardSIMs
     * monitor, so the read is serialized with any other code locking that object.
     */
    @Override
    public int getNumberOfHardSIMs()
    {
        synchronized(mHardSIMs)
        {
            return mNumberOfHardSIMs;
        }
    }


    /**
     * Returns the phone type reported by the reflective getCurrentPhoneType(subId), or 0 when
     * denied or the slot is inactive.
     */
    @Override
    public int getPhoneType(final int SIMSlot)
    {
        int phoneType = 0;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            SubscriptionInfo subsInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SIMSlot);
            if (subsInfo != null)
            {
                phoneType = mGetCurrentPhoneType.invoke(mTelephonyManager, subsInfo.getSubscriptionId());
            }
        }

        return phoneType;
    }


    /**
     * getActiveSubscriptionInfoCountMax reports how many subscriptions the device can have active
     * at once, not how many cards are inserted. For example, a dual-slot phone holding one SIM
     * still returns 2.
     */
    @Override
    public int getSIMCardCount()
    {
        int simCardCount = 0;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            simCardCount = mSubscriptionManager.getActiveSubscriptionInfoCountMax();
        }

        return simCardCount;
    }


    /**
     * Like getDeviceId, it passes the slot index straight to the reflective getSimState(int)
     * without looking up a subscription, so empty slots still report a state. It returns 0 when
     * denied.
     */
    @Override
    public int getSIMCardState(final int SIMSlot)
    {
        int cardState = 0;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            cardState = mGetSimState.invoke(mTelephonyManager, SIMSlot);
        }

        return cardState;
    }


    /**
     * Returns the serial number from the reflective per-subscription getSimSerialNumber. It is
     * null when denied or no active subscription occupies the slot.
     */
    @Override
    public String getSIMSerialNumber(final int SIMSlot)
    {
        String simSerialNumber = null;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            SubscriptionInfo subsInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SIMSlot);
            if (subsInfo != null)
            {
                simSerialNumber = mGetSimSerialNumber.invoke(mTelephonyManager, subsInfo.getSubscriptionId());
            }
        }

        return simSerialNumber;
    }


    /**
     * Returns the SIM's operator code from the reflective getSimOperator(subId). It is null when
     * denied or the slot is inactive.
     */
    @Override
    public String getSIMOperator(final int SIMSlot)
    {
        String simOperator = null;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            SubscriptionInfo subsInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SIMSlot);
            if (subsInfo != null)
            {
                simOperator = mGetSimOperator.invoke(mTelephonyManager, subsInfo.getSubscriptionId());
            }
        }

        return simOperator;
    }


    /**
     * A missing permission is reported as STATE_ABSENT, the same as an empty tray. Otherwise the
     * platform state goes through the inherited convertSIMSate.
     */
    @Override
    public SIMSlotInfo.SIMState getSIMState()
    {
        SIMSlotInfo.SIMState simState;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            simState = SIMSlotInfo.SIMState.STATE_ABSENT;
        }
        else
        {
            simState = convertSIMSate(mTelephonyManager.getSimState());
        }

        return simState;
    }


    /**
     * Returns the subscriber identity from the reflective getSubscriberId(subId), or null when
     * denied or no subscription occupies the slot.
     */
    @Override
    public String getSubscriberId(final int SIMSlot)
    {
        String subscriberId = null;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            SubscriptionInfo subsInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SIMSlot);
            if (subsInfo != null)
            {
                subscriberId = mGetSubscriberId.invoke(mTelephonyManager, subsInfo.getSubscriptionId());
            }
        }

        return subscriberId;
    }


    /**
     * Gives the roaming flag of the default subscription, and false when permission is missing.
     */
    @Override
    public boolean isNetworkRoaming()
    {
        boolean networkRoaming = false;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            networkRoaming = mTelephonyManager.isNetworkRoaming();
        }

        return networkRoaming;
    }


    /**
     * Uses the public SubscriptionManager.isNetworkRoaming(subId) instead of a reflective handle.
     * It gives false for a denied permission or an inactive slot.
     */
    @Override
    public boolean isNetworkRoaming(final int SIMSlot)
    {
        boolean networkRoaming = false;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            SubscriptionInfo subsInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(SIMSlot);
            if (subsInfo != null)
            {
                networkRoaming = mSubscriptionManager.isNetworkRoaming(subsInfo.getSubscriptionId());
            }
        }

        return networkRoaming;
    }


    /**
     * Returns false when permission is denied, so a denial looks the same as a data-only device.
     */
    @Override
    public boolean isVoiceCapable()
    {
        boolean isVoiceCapable = false;
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            isVoiceCapable = mTelephonyManager.isVoiceCapable();
        }

        return isVoiceCapable;
    }


    /**
     * Registers the listener on the default subscription only when READ_PHONE_STATE is held.
     * Otherwise it returns silently and the listener never receives callbacks.
     */
    @Override
    public void listen(final PhoneStateListener listener, final int events)
    {
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            mTelephonyManager.listen(listener, events);
        }
    }


    @Override
    public void listen(final PhoneStateListener listener, final int events, final int SIMSlot)
    {
        // Not implemented for a specific SIM slot
    }


    /**
     * Base-class monitoring starts first. The subscription listener is added only with
     * READ_PHONE_STATE, so without it only the base mechanism reports changes.
     */
    @Override
    protected final void monitorSIMCardChanges(final Context context)
    {
        super.monitorSIMCardChanges(context);
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            mSubscriptionManager.addOnSubscriptionsChangedListener(mSubChangedListener);
        }
    }


    /**
     * Mirrors monitorSIMCardChanges: base monitoring stops first, then the listener is removed
     * under the same permission check.
     */
    @Override
    protected final void unmonitorSIMCardChanges(final Context context)
    {
        super.unmonitorSIMCardChanges(context);
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            mSubscriptionManager.removeOnSubscriptionsChangedListener(mSubChangedListener);
        }
    }


    /**
     * Created during instance field initialization, so the same object is the one added and
     * removed above. Each subscription change re-runs the inherited refreshHardSIMs.
     */
    private SubscriptionManager.OnSubscriptionsChangedListener mSubChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener()
    {

        @Override
        public void onSubscriptionsChanged()
        {
            super.onSubscriptionsChanged();
            refreshHardSIMs();
        }
    };


    /**
     * Each handle resolves a TelephonyManager method by name that takes one int argument, here a
     * subscription id. The String class argument matches the handle's result type. They are
     * resolved once per instance during construction.
     */
    private final ReflectionMethod<TelephonyManager, String> mGetLine1Number = ReflectionMethod.loadClassMethod(TelephonyManager.class, "getLine1Number", String.class, int.class);
    private final ReflectionMethod<TelephonyManager, String> mGetSimOperator = ReflectionMethod.loadClassMethod(TelephonyManager.class, "getSimOperator", String.class, int.class);
    private final ReflectionMethod<TelephonyManager, String> mGetSubscriberId = ReflectionMethod.loadClassMethod(TelephonyManager.class, "getSubscriberId", String.class, int.class);
    private final ReflectionMethod<TelephonyManager, String> mGetNetworkOperator = ReflectionMethod.loadClassMethod(TelephonyManager.class, "getNetworkOperator", String.class, int.class);
    private final ReflectionMethod<TelephonyManager, String> mGetSimSerialNumber = ReflectionMethod.loadClassMethod(TelephonyManager.class, "getSimSerialNumber", String.class, int.class);
    /**
     * Integer-result handles. Their invoke results are unboxed into the int locals at each call
     * site. mGetSimState is called with a slot index and the rest with subscription ids.
     */
    private final ReflectionMethod<TelephonyManager, Integer> mGetSimState = ReflectionMethod.loadClassMethod(TelephonyManager.class, "getSimState", int.class, int.class);
    private final ReflectionMethod<TelephonyManager, Integer> mGetCallState = ReflectionMethod.loadClassMethod(TelephonyManager.class, "getCallState", int.class, int.class);
    private final ReflectionMethod<TelephonyManager, Integer> mGetNetworkType = ReflectionMethod.loadClassMethod(TelephonyManager.class, "getNetworkType", int.class, int.class);
    private final ReflectionMethod<TelephonyManager, Integer> mGetCurrentPhoneType = ReflectionMethod.loadClassMethod(TelephonyManager.class, "getCurrentPhoneType", int.class, int.class);
}
