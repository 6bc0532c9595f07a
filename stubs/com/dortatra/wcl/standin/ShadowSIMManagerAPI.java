/*
 * Stand-in (engine): see EngineStandIn. The engine's SIM manager: the SIM slots are the ones the
 * SDK's platform layer reads from the phone, else the device's SIM with the MCC and MNC of its
 * operator; the active one is the first ready slot, else none (a slot with the invalid slot id:
 * the SIM out or locked). The manager's state is that of the phone's SIM (no active SIM, not
 * configured while the SIM is not ready, enabled), its event subscriptions are accepted, and the
 * number settings (country calling code) are those of the SIM's country, else the network's, else
 * the device locale's. When the account starts, and when the phone's SIM changes after that, the
 * subscribers of its state changes of that moment hear its state on the engine's thread.
 */
package com.dortatra.wcl.standin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.UtilsConfiguration;
import com.dortatra.wcl.api.SIMManagerAPI;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(value = SIMManagerAPI.class, isInAndroidSdk = false)
public class ShadowSIMManagerAPI {
    private static final int EVENT_SIM = 0x51;
    /** The subscribers of state changes, by subscription. */
    private static final Map<EventSubscription, SIMManagerAPI.StateChangedEventCallback> sSubscribers = new LinkedHashMap<>();
    /** The started account's SIM manager (null until the account starts). */
    private static SIMManagerAPI sStarted;

    @Resetter
    public static synchronized void reset() {
        sSubscribers.clear();
        sStarted = null;
    }

    /** The account starts: the SIM manager reaches its state and tells the subscribers it has now. */
    static void started(final SIMManagerAPI simManager) {
        final List<SIMManagerAPI.StateChangedEventCallback> subscribers;
        synchronized (ShadowSIMManagerAPI.class) {
            sStarted = simManager;
            subscribers = new ArrayList<>(sSubscribers.values());
        }
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                for (SIMManagerAPI.StateChangedEventCallback callback : subscribers) {
                    callback.onStateChanged(simManager.getState(), simManager.getStateReason());
                }
            }
        });
    }

    /** The phone's SIM changed: once the account has started, its state's subscribers hear it again. */
    static void simChanged() {
        final SIMManagerAPI simManager;
        synchronized (ShadowSIMManagerAPI.class) {
            simManager = sStarted;
        }
        if (simManager != null) {
            started(simManager);
        }
    }

    private static List<SIMSlotInfo> slots() {
        List<SIMSlotInfo> slots = new ArrayList<>();
        try {
            for (SIMSlotInfo slot : PlatformService.getInstance().deviceController().getTelephonyManager().getSIMSlotInfoList()) {
                if (slot != null) {
                    slots.add(slot);
                }
            }
        } catch (RuntimeException e) {
            // platform layer not up: one empty slot below
        }
        if (slots.isEmpty()) {
            // the device's SIM: its operator is MCC (3 digits) then MNC
            Context context = COMLibApp.getContext();
            TelephonyManager tm = context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
            String operator = tm != null && tm.getSimOperator() != null ? tm.getSimOperator() : "";
            SIMSlotInfo slot = new SIMSlotInfo();
            slot.setSlotId(0);
            slot.setId("0");
            slot.setMCC(operator.length() > 3 ? operator.substring(0, 3) : "");
            slot.setMNC(operator.length() > 3 ? operator.substring(3) : "");
            slot.setState(tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY
                    ? SIMSlotInfo.SIMState.STATE_READY : SIMSlotInfo.SIMState.STATE_NOT_READY);
            slots.add(slot);
        }
        return slots;
    }

    @Implementation
    protected SIMSlotInfo getActiveSIMSlotInfo() {
        for (SIMSlotInfo slot : slots()) {
            if (slot.getState() == SIMSlotInfo.SIMState.STATE_READY) {
                return slot;
            }
        }
        return new SIMSlotInfo();
    }

    @Implementation
    protected void loadSIMSlotInfoList(SIMManagerAPI.LoadSIMSlotInfoListCallback callback, boolean forceReload) {
        if (callback != null) {
            callback.onSIMSlotInfoList(slots());
        }
    }

    @Implementation
    protected UtilsConfiguration getUtilsConfiguration() {
        SIMSlotInfo sim = slots().get(0);
        String region = "";
        Context context = COMLibApp.getContext();
        TelephonyManager tm = context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
        if (tm != null) {
            region = !TextUtils.isEmpty(tm.getSimCountryIso()) ? tm.getSimCountryIso() : tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        int callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.ROOT));
        UtilsConfiguration config = new UtilsConfiguration();
        ReflectionHelpers.setField(config, "m_mcc", sim.getMCC() != null ? sim.getMCC() : "");
        ReflectionHelpers.setField(config, "m_countryCode", callingCode > 0 ? String.valueOf(callingCode) : "");
        ReflectionHelpers.setField(config, "m_networkMCC", sim.getNetworkMCC() != null ? sim.getNetworkMCC() : "");
        ReflectionHelpers.setField(config, "m_networkCountryCode", callingCode > 0 ? String.valueOf(callingCode) : "");
        ReflectionHelpers.setField(config, "m_defaultDomain", URIUtils.getDefaultHost() != null ? URIUtils.getDefaultHost() : "");
        ReflectionHelpers.setField(config, "m_intNumberSchema", URI.Schema.SCHEMA_TEL);
        ReflectionHelpers.setField(config, "m_natNumberSchema", URI.Schema.SCHEMA_TEL);
        ReflectionHelpers.setField(config, "m_internationalDialPrefixes", new ArrayList<String>());
        ReflectionHelpers.setField(config, "m_internationalReplaceByCountryCode", new ArrayList<String>());
        ReflectionHelpers.setField(config, "m_shortCodeRegex", "");
        return config;
    }

    /** The phone's SIM: none (no active SIM), there but not ready yet (not configured), ready (enabled). */
    @Implementation
    protected SIMManagerDefinitions.State getState() {
        switch (((TelephonyManager) COMLibApp.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                return SIMManagerDefinitions.State.ENABLED;
            case TelephonyManager.SIM_STATE_ABSENT:
                return SIMManagerDefinitions.State.NO_ACTIVE_SIM;
            default:
                return SIMManagerDefinitions.State.NOT_CONFIGURED;
        }
    }

    @Implementation
    protected SIMManagerDefinitions.Reason getStateReason() {
        return SIMManagerDefinitions.Reason.NONE;
    }

    @Implementation
    protected EventSubscription subscribeActiveSIMCardChangedEvent(SIMManagerAPI.ActiveSIMCardChangedCallback eventCallback) {
        return EngineStandIn.newSubscription(EVENT_SIM);
    }

    @Implementation
    protected EventSubscription subscribeStateChangedEvent(SIMManagerAPI.StateChangedEventCallback eventCallback) {
        EventSubscription subscription = EngineStandIn.newSubscription(EVENT_SIM);
        synchronized (ShadowSIMManagerAPI.class) {
            sSubscribers.put(subscription, eventCallback);
        }
        return subscription;
    }

    @Implementation
    protected void unsubscribe(EventSubscription subscription) {
        synchronized (ShadowSIMManagerAPI.class) {
            sSubscribers.remove(subscription);
        }
    }

    @Implementation
    protected EventSubscription subscribeUtilsConfigChangedEvent(SIMManagerAPI.UtilsConfigChangedEventCallback eventCallback) {
        return EngineStandIn.newSubscription(EVENT_SIM);
    }
}
