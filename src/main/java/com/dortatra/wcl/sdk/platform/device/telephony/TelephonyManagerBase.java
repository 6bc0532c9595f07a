/*
 * Adapts the platform TelephonyManager and a set of abstract per-slot reads into the library's
 * ITelephonyManager, turning raw Android codes into library enums and small integer codes.
 * Per-slot queries look up a SIM handler by slot id in a SparseArray, and any slot with no
 * registered handler falls back to a dummy handler that answers null, 0 or ABSENT. Hard SIM
 * handlers are created by refreshHardSIMsInternal, which init posts to COMLibApp's looper and the
 * broadcast receiver calls directly on SIM-state or airplane-mode broadcasts. New handlers are
 * announced, and every existing handler is then checked for changes. init must run before any
 * method that reads mTelephonyManager, and it can take over listeners, handlers and hard SIMs from
 * a previous manager.
 */
package com.dortatra.wcl.sdk.platform.device.telephony;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.ITelephonyManager;
import com.dortatra.wcl.sdk.platform.device.data.CellularData;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
@SuppressLint("MissingPermission")
public abstract class TelephonyManagerBase implements ITelephonyManager {
    /**
     * Default value for every SparseArray lookup, so a slot without a registered handler yields
     * null, radio type 0 or ABSENT instead of a NullPointerException.
     */
    private final DummySIMHandler mDummyHandler = new DummySIMHandler();
    /**
     * Maps slot id to handler. Each read and write holds this map's monitor, because callers read
     * it while registerSIMHandler and init write it. The capacity of 3 is only an initial size
     * hint.
     */
    private final SparseArray<SIMHandlerBase> mSIMHandlers = new SparseArray<>(3);
    private final DeviceController mDeviceController;
    /**
     * Guarded by its own monitor. addSIMSlotChangedListener rejects duplicates by equals, so each
     * listener is notified once per change.
     */
    private final ArrayList<SIMSlotChangedListener> mListeners = new ArrayList<>();
    /**
     * Null until init assigns it. Every method that dereferences it throws NullPointerException if
     * called earlier.
     */
    private TelephonyManager mTelephonyManager;

    /**
     * Lets unmonitorSIMCardChanges unregister only after a matching monitorSIMCardChanges, and
     * only once.
     */
    private boolean mMonitoringSimCardChanges = false;
    private BroadcastReceiver mSIMCardMonitor;
    /**
     * Posted refreshes run one at a time, in posting order, on the thread of COMLibApp's looper.
     */
    private final Handler mUpdateHardSimHandler;

    /**
     * Index i holds the handler for slot i, because refreshHardSIMsInternal appends slots in
     * ascending order starting at the current count. The list only grows, except when init
     * replaces it wholesale.
     */
    protected final ArrayList<HardSIMHandler> mHardSIMs = new ArrayList<>();
    /**
     * Kept equal to mHardSIMs.size() by init and refreshHardSIMsInternal. It is 0 until the first
     * refresh runs, unless init copied it from an old manager.
     */
    protected int mNumberOfHardSIMs;
    private final String mTag;

    /**
     * Raw network-type codes, matched by value in convertCellularNetworkType next to the platform
     * constants.
     */
    private static final int TelephonyManager_NETWORK_TYPE_GSM = 16;
    private static final int TelephonyManager_NETWORK_TYPE_LTE_CA = 19;

    protected TelephonyManagerBase(String tag, DeviceController deviceController) {
        mTag = "COMLib." + tag;
        mDeviceController = deviceController;
        // Runs the refresh synchronously inside onReceive instead of posting it to
        // mUpdateHardSimHandler.
        mSIMCardMonitor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshHardSIMsInternal();
            }
        };

        // Built at construction time, so COMLibApp.getLooper() must already return a looper when
        // any subclass is created.
        mUpdateHardSimHandler = new Handler(COMLibApp.getLooper());
    }

    /**
     * Raw Android data-state code. getDataState wraps it into the library enum.
     */
    public int getCellularDataState() {
        return mTelephonyManager.getDataState();
    }

    @Override
    public final void addSIMSlotChangedListener(SIMSlotChangedListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public final void removeSIMSlotChangedListener(SIMSlotChangedListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public List<CellInfo> getAllCellInfo() {
        // Both coarse and fine location must be granted. If either is missing, an empty immutable
        // list is returned without calling the platform.
        int permissionCheck = ContextCompat.checkSelfPermission(COMLibApp.getContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // ACCESS_FINE_LOCATION is also required
            permissionCheck = ContextCompat.checkSelfPermission(COMLibApp.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                return mTelephonyManager.getAllCellInfo();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public CellularData.CellularCallState getCallState() {
        // Uses the default TelephonyManager. The per-slot overload below uses the subclass's
        // getCellularCallState instead.
        return convertCellularCallState(mTelephonyManager.getCallState());
    }

    @Override
    public final CellularData.CellularCallState getCallState(int slotId) {
        return convertCellularCallState(getCellularCallState(slotId));
    }

    @Override
    public final CellularData.CellularDataState getDataState() {
        return convertCellularDataState(getCellularDataState());
    }

    @Override
    public final String getIMEI(int slotId) {
        SIMHandlerBase handler;
        synchronized (mSIMHandlers) {
            // The lock covers only the lookup. The handler call runs outside it, so a slow handler
            // never blocks registerSIMHandler or init.
            handler = mSIMHandlers.get(slotId, mDummyHandler);
        }
        return handler.getIMEI();
    }

    @Override
    public final String getIMSI(int slotId) {
        SIMHandlerBase handler;
        synchronized (mSIMHandlers) {
            handler = mSIMHandlers.get(slotId, mDummyHandler);
        }
        return handler.getIMSI();
    }

    @Override
    public final String getMCC(int slotId) {
        SIMHandlerBase handler;
        synchronized (mSIMHandlers) {
            handler = mSIMHandlers.get(slotId, mDummyHandler);
        }
        return handler.getMCC();
    }

    @Override
    public final String getMNC(int slotId) {
        SIMHandlerBase handler;
        synchronized (mSIMHandlers) {
            handler = mSIMHandlers.get(slotId, mDummyHandler);
        }
        return handler.getMNC();
    }

    @Override
    @SuppressLint("HardwareIds")
    public String getMSISDN() {
        // Raw platform value, which may be empty. The per-slot overload goes through the handler,
        // and HardSIMHandler turns an empty number into null.
        return mTelephonyManager.getLine1Number();
    }

    @Override
    public final String getMSISDN(int slotId) {
        SIMHandlerBase handler;
        synchronized (mSIMHandlers) {
            handler = mSIMHandlers.get(slotId, mDummyHandler);
        }
        return handler.getMSISDN();
    }

    @Override
    public String getNetworkOperator() {
        return mTelephonyManager.getNetworkOperator();
    }

    @Override
    public int getNetworkType() {
        // Collapses the platform code into 0 to 5 through convertCellularNetworkType.
        return convertCellularNetworkType(mTelephonyManager.getNetworkType());
    }

    @Override
    public final int getNetworkType(int slotId) {
        return convertCellularNetworkType(getCellularNetworkType(slotId));
    }

    @Override
    public int getNumberOfHardSIMs() {
        // Returns the number of hard handlers created so far, not a live count. Because init posts
        // the refresh, this can still show the old value right after init returns.
        return mNumberOfHardSIMs;
    }

    @Override
    public final int getNumberOfSIMs() {
        synchronized (mSIMHandlers) {
            // Counts every registered handler, whatever its type, so this can differ from
            // getNumberOfHardSIMs.
            return mSIMHandlers.size();
        }
    }

    @Override
    public final SIMSlotInfo getSIMSlotInfo(int slotId) {
        SIMHandlerBase handler;
        synchronized (mSIMHandlers) {
            handler = mSIMHandlers.get(slotId, mDummyHandler);
        }
        return handler.getSIMSlotInfo();
    }

    @Override
    public final List<SIMSlotInfo> getSIMSlotInfoList() {
        // Copies the handlers while holding the lock, then asks each for its info after releasing
        // it. SparseArray keeps keys sorted, so the list is in ascending slot order.
        List<SIMHandlerBase> handlers;
        synchronized (mSIMHandlers) {
            final int size = mSIMHandlers.size();
            handlers = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                handlers.add(mSIMHandlers.valueAt(i));
            }
        }

        final ArrayList<SIMSlotInfo> simList = new ArrayList<>(handlers.size());
        for (SIMHandlerBase s : handlers) {
            simList.add(s.getSIMSlotInfo());
        }

        return simList;
    }

    @Override
    @SIMSlotInfo.RadioType
    public int getSIMRadioType(int slotId) {
        SIMHandlerBase handler;
        synchronized (mSIMHandlers) {
            handler = mSIMHandlers.get(slotId, mDummyHandler);
        }
        return handler.getRadioType();
    }

    @Override
    public SIMSlotInfo.SIMState getSIMState() {
        return convertSIMSate(mTelephonyManager.getSimState());
    }

    @Override
    public final SIMSlotInfo.SIMState getSIMState(int slotId) {
        SIMHandlerBase handler;
        synchronized (mSIMHandlers) {
            handler = mSIMHandlers.get(slotId, mDummyHandler);
        }
        return handler.getState();
    }

    @Override
    public final int getSlotIdByIMSI(String imsi) {
        if (!TextUtils.isEmpty(imsi)) {
            // Only slots 0 to the hard-SIM count minus 1 are searched, and the first match wins. A
            // null or empty imsi returns -1 at once. A slot served by the dummy handler yields
            // null and never matches.
            int numberOfSIMs = getNumberOfHardSIMs();
            for (int slot = 0; slot < numberOfSIMs; slot++) {
                if (imsi.equals(getIMSI(slot))) {
                    return slot;
                }
            }
        }
        return -1;
    }

    @Override
    public final int getSlotIdBySIMSerialNumber(String serialNumber) {
        if (!TextUtils.isEmpty(serialNumber)) {
            int numberOfSIMs = getNumberOfHardSIMs();
            for (int slot = 0; slot < numberOfSIMs; slot++) {
                if (serialNumber.equals(getSIMSerialNumber(slot))) {
                    return slot;
                }
            }
        }
        return -1;
    }

    @Override
    public final int getSlotIdBySIMSerialNumberIMSI(String serialNumberImsi) {
        if (!TextUtils.isEmpty(serialNumberImsi)) {
            int numberOfSIMs = getNumberOfHardSIMs();
            for (int slot = 0; slot < numberOfSIMs; slot++) {
                // The key is the serial number followed directly by the IMSI, with no separator.
                // For example, serial "89" and IMSI "310" give "89310". Java string concatenation
                // turns a null part into "null".
                if (serialNumberImsi.equals(getSIMSerialNumber(slot) + getIMSI(slot))) {
                    return slot;
                }
            }
        }
        return -1;
    }

    @Override
    public int getSlotIdFromIntentSlot(int simSlotId) {
        // Identity mapping here. The method is non-final, so subclasses can translate intent slot
        // ids.
        return simSlotId;
    }

    @Override
    public int getPhoneType() {
        return mTelephonyManager.getPhoneType();
    }

    @Override
    public final boolean isAirplaneModeOn() {
        // A missing setting reads as 0, which means off.
        return Settings.Global.getInt(COMLibApp.getContext().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    public final boolean isMultiSIMDevice() {
        // Based on the hard-SIM count, so this returns false until a refresh has created at least
        // two hard handlers.
        return getNumberOfHardSIMs() > 1;
    }

    @Override
    public boolean isNetworkRoaming() {
        return mTelephonyManager.isNetworkRoaming();
    }

    @Override
    public void listen(PhoneStateListener listener, int events) {
        mTelephonyManager.listen(listener, events);
    }

    protected void monitorSIMCardChanges(Context context) {
        // The same receiver is registered under two filters, so either broadcast triggers
        // refreshHardSIMsInternal.
        COMLibApp.register(mSIMCardMonitor,
                new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
        COMLibApp.register(mSIMCardMonitor,
                new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        // Set after registering, so deinit knows there is something to unregister.
        mMonitoringSimCardChanges = true;
    }

    protected void unmonitorSIMCardChanges(Context context) {
        if (mMonitoringSimCardChanges) {
            COMLibApp.unregister(mSIMCardMonitor);
            mMonitoringSimCardChanges = false;
        }
    }

    /**
     * Slot-level reads each platform variant supplies. HardSIMHandler builds its answers from
     * them, and getSIMCardCount also drives refreshHardSIMsInternal and the factory's fallback
     * decision.
     */
    public abstract String getDeviceId(int slotId);
    public abstract int getCellularCallState(int slotId);
    public abstract int getSIMCardCount();
    public abstract int getSIMCardState(int slotId);
    public abstract String getSIMOperator(int slotId);
    public abstract String getSubscriberId(int slotId);
    public abstract String getLine1Number(int slotId);

    public void init(Context context, TelephonyManagerBase oldManager) {
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // monitor before getting the initial SIM card slots
        monitorSIMCardChanges(context);

        // The copied handlers are the old manager's objects. HardSIMHandler instances are inner
        // objects of oldManager, so their queries still go through oldManager's abstract methods.
        if (oldManager != null) {
            synchronized (oldManager.mListeners) {
                mListeners.addAll(oldManager.mListeners);
            }

            synchronized (mSIMHandlers) {
                synchronized (oldManager.mSIMHandlers) {
                    int size = oldManager.mSIMHandlers.size();
                    for (int i = 0; i < size; i++) {
                        int key = oldManager.mSIMHandlers.keyAt(i);
                        mSIMHandlers.put(key, oldManager.mSIMHandlers.get(key));
                    }
                }
            }

            // Clearing first keeps index i equal to slot i. After this copy, the refresh only adds
            // slots beyond the old count.
            mHardSIMs.clear();
            mHardSIMs.addAll(oldManager.mHardSIMs);
            mNumberOfHardSIMs = oldManager.mNumberOfHardSIMs;
        }
        // Posted rather than run inline, so on a fresh manager no hard SIM handler exists yet when
        // init returns.
        refreshHardSIMs();
    }

    public void deinit(Context context) {
        unmonitorSIMCardChanges(context);
    }

    protected final void refreshHardSIMs() {
        mUpdateHardSimHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshHardSIMsInternal();
            }
        });
    }

    private void refreshHardSIMsInternal() {
        // Example: if the count is 1 and getSIMCardCount returns 2, one handler for slot 1 is
        // created, the count becomes 2, that handler is triggered, and then both handlers are
        // checked. A lower card count removes nothing, and existing handlers are only checked.
        final int numberOfSIMs = this.getSIMCardCount();
        if (mNumberOfHardSIMs < numberOfSIMs) {
            ArrayList<HardSIMHandler> changedHandlers =
                    new ArrayList<>(numberOfSIMs - mNumberOfHardSIMs);

            for (int i = mNumberOfHardSIMs; i < numberOfSIMs; i++) {
                HardSIMHandler handler = new HardSIMHandler(i);
                mHardSIMs.add(handler);
                changedHandlers.add(handler);
            }
            // Updated before any trigger call, so code reached from those calls already sees the
            // new count.
            mNumberOfHardSIMs = numberOfSIMs;

            for (HardSIMHandler handler : changedHandlers) {
                handler.triggerSIMSlotChanged();
            }
        }

        // these HardSIMs should be checked no matter whether there are
        // added hard SIM cards
        for (HardSIMHandler handler : mHardSIMs) {
            handler.checkSIMSlotChanged();
        }
    }

    /**
     * Package-private registration point. A second handler for the same slot replaces the first
     * one.
     */
    void registerSIMHandler(int simSlotId, SIMHandlerBase handler) {
        synchronized (mSIMHandlers) {
            mSIMHandlers.put(simSlotId, handler);
        }
    }

    void triggerSIMSlotChanged(SIMHandlerBase handler) {
        // Listeners are copied under the lock and notified outside it. This lets a listener add or
        // remove listeners during the callback without a ConcurrentModificationException and
        // without holding mListeners.
        ArrayList<SIMSlotChangedListener> listeners = new ArrayList<>();
        synchronized (mListeners) {
            listeners.addAll(mListeners);
        }

        // Slot info is computed once and the same object is passed to every listener.
        SIMSlotInfo simSlotInfo = handler.getSIMSlotInfo();
        for (SIMSlotChangedListener listener : listeners) {
            listener.onSIMSlotChanged(simSlotInfo);
        }
    }

    protected CellularData.CellularCallState convertCellularCallState(int androidState) {
        final CellularData.CellularCallState callState;
        // Any code other than OFFHOOK or RINGING, including an unknown one, becomes IDLE.
        switch (androidState) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callState = CellularData.CellularCallState.OFFHOOK;
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                callState = CellularData.CellularCallState.RINGING;
                break;

            default: // TelephonyManager.CALL_STATE_IDLE:
                callState = CellularData.CellularCallState.IDLE;
                break;
        }
        return callState;
    }

    private CellularData.CellularDataState convertCellularDataState(int androidState) {
        final CellularData.CellularDataState dataState;
        // Any code other than CONNECTED, CONNECTING or SUSPENDED becomes DISCONNECTED.
        switch (androidState) {
            case TelephonyManager.DATA_CONNECTED:
                dataState = CellularData.CellularDataState.CONNECTED;
                break;

            case TelephonyManager.DATA_CONNECTING:
                dataState = CellularData.CellularDataState.CONNECTING;
                break;

            case TelephonyManager.DATA_SUSPENDED:
                dataState = CellularData.CellularDataState.SUSPENDED;
                break;

            default: // TelephonyManager.DATA_DISCONNECTED
                dataState = CellularData.CellularDataState.DISCONNECTED;
                break;
        }
        return dataState;
    }

    protected int convertCellularNetworkType (int cellularNetworkType) {
        final int networkType;
        // Mapping: EDGE and 1xRTT give 1; GPRS, CDMA, IDEN and raw GSM give 2; UMTS, EVDO 0/A and
        // EHRPD give 3; the HSPA family and EVDO B give 4; LTE gives 5. UNKNOWN and unrecognised
        // codes give 0 and log a warning.
        switch (cellularNetworkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                ReportManagerAPI.warn(mTag, "Cellular Network Type UNKNOWN: "
                        + cellularNetworkType);
                networkType = 0;
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager_NETWORK_TYPE_GSM:
                networkType = 2;
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkType = 1;
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkType = 3;
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkType = 4;
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = 5;
                break;

            default:
                // TD-SCDMA, IWLAN and the raw LTE_CA code are recognised only from N_MR1 on.
                // On older releases they are logged and mapped to 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                        && cellularNetworkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
                    networkType = 3;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                        && (cellularNetworkType == TelephonyManager.NETWORK_TYPE_IWLAN
                        || cellularNetworkType == TelephonyManager_NETWORK_TYPE_LTE_CA)) {
                    networkType = 5;
                } else {
                    ReportManagerAPI.warn(mTag, "Cellular Network Type UNKNOWN: "
                            + cellularNetworkType);
                    networkType = 0;
                }
                break;
        }
        return networkType;
    }

    protected SIMSlotInfo.SIMState convertSIMSate(int androidState) {
        final SIMSlotInfo.SIMState simState;
        switch (androidState) {
            // PIN-, PUK- and network-locked SIMs count as present but not ready.
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                simState = SIMSlotInfo.SIMState.STATE_NOT_READY;
                break;

            case TelephonyManager.SIM_STATE_READY:
                // A ready SIM is reported as ABSENT while airplane mode is on. The global setting
                // is read again on every call.
                if (isAirplaneModeOn()) {
                    simState = SIMSlotInfo.SIMState.STATE_ABSENT;
                } else {
                    simState = SIMSlotInfo.SIMState.STATE_READY;
                }
                break;

            default: // TelephonyManager.SIM_STATE_ABSENT, etc
                simState = SIMSlotInfo.SIMState.STATE_ABSENT;
                break;
        }
        return simState;
    }

    /**
     * Base hard SIM handler
     */
    private class HardSIMHandler extends SIMHandlerBase {
        /**
         * The slot id is fixed for the handler's lifetime, and the type is always hard SIM.
         */
        HardSIMHandler(int simSlotId) {
            super(mDeviceController, simSlotId, SIMSlotInfo.SIMType.TYPE_HARD_SIM);
        }

        @Override
        public String getId() {
            // The handler's id is the slot's SIM serial number.
            return getSIMSerialNumber(mSlotId);
        }

        @Override
        public String getMCC() {
            // MCC is returned only when the SIM operator string has at least four characters and
            // is a prefix of the IMSI. For example, operator "12345" with IMSI "123456789012345"
            // gives "123", and getMNC gives "45". Otherwise the result is null.
            final String operator = getSIMOperator(mSlotId);
            final String imsi = getIMSI();
            if (imsi != null && operator != null && operator.length() >= 4 && imsi.startsWith(operator)) {
                return operator.substring(0, 3);
            }
            return null;
        }

        @Override
        public String getNetworkMCC() {
            // Unlike getMCC, there is no IMSI check: any network operator string of four or more
            // characters yields its first three characters.
            final String networkOperator = getNetworkOperator(mSlotId);
            if (networkOperator != null && networkOperator.length() >= 4) {
                return networkOperator.substring(0, 3);
            }
            return null;
        }

        @Override
        public String getMNC() {
            final String operator = getSIMOperator(mSlotId);
            final String imsi = getIMSI();
            if (imsi != null && operator != null && operator.length() >= 4 && imsi.startsWith(operator)) {
                return operator.substring(3);
            }
            return null;
        }

        @Override
        public String getIMEI() {
            return getDeviceId(mSlotId);
        }

        @Override
        public String getIMSI() {
            return getSubscriberId(mSlotId);
        }

        @Override
        public String getMSISDN() {
            final String line1Number = getLine1Number(mSlotId);
            // An empty line number is normalised to null, so callers only need to check for null.
            return TextUtils.isEmpty(line1Number) ? null : line1Number;
        }

        @Override
        @SIMSlotInfo.RadioType
        public int getRadioType() {
            @SIMSlotInfo.RadioType final int phoneType;
            // GSM gives 1, NONE gives 0, CDMA gives 2, SIP gives 3, and any other phone type gives
            // 4.
            switch (getPhoneType(mSlotId)) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneType = 1;
                    break;

                case TelephonyManager.PHONE_TYPE_NONE:
                    phoneType = 0;
                    break;

                case TelephonyManager.PHONE_TYPE_SIP:
                    phoneType = 3;
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneType = 2;
                    break;

                default:
                    phoneType = 4;
                    break;
            }
            return phoneType;
        }

        @Override
        public SIMSlotInfo.SIMState getState() {
            // Goes through convertSIMSate, so the airplane-mode rule applies per slot as well.
            return convertSIMSate(getSIMCardState(mSlotId));
        }

        @Override
        public String getCarrierName() {
            return null;
        }
    }

    /**
     * Dummy SIM data structure to avoid null checks everywhere...
     */
    private class DummySIMHandler extends SIMHandlerBase {
        DummySIMHandler() {
            super(mDeviceController);
        }

        @Override
        public String getId() {
            return null;
        }

        @Override
        public String getMCC() {
            return null;
        }

        @Override
        public String getNetworkMCC() {
            return null;
        }

        @Override
        public String getMNC() {
            return null;
        }

        @Override
        public String getIMEI() {
            return null;
        }

        @Override
        public String getIMSI() {
            return null;
        }

        @Override
        public String getMSISDN() {
            return null;
        }

        @Override
        @SIMSlotInfo.RadioType
        public int getRadioType() {
            // Same radio code HardSIMHandler returns for PHONE_TYPE_NONE.
            return 0;
        }

        @Override
        public SIMSlotInfo.SIMState getState() {
            return SIMSlotInfo.SIMState.STATE_ABSENT;
        }

        @Override
        public String getCarrierName() {
            return null;
        }
    }
}
