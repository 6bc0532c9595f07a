/*
 * Maps between SIM slot indexes and subscription ids through the platform SubscriptionManager. It
 * also decides whether the user must pick a SIM for each outgoing call, and finds the slot of the
 * default outgoing voice account. The constructor looks up three optional platform members by
 * reflection, and each field stays null when its lookup fails. isVoicePromptEnabled then tries
 * these members in a fixed order. Lookups report failure as a negative value instead of throwing.
 */
package com.dortatra.wcl.sdk.platform.device.subscription;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.ContextCompat;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionField;
import com.dortatra.wcl.sdk.platform.device.utils.ReflectionMethod;

@TargetApi(23)
public class SubscriptionManagerAPI23
        extends SubscriptionManagerBase {
    /*
     * The global setting that indicates additional information is needed to place an outgoing call.
     */
    String mMultiSimVoicePrompt;
    /**
     * Handle to a static SubscriptionManager method found by reflection; it is null when the
     * lookup returned nothing or threw.
     */
    ReflectionMethod<SubscriptionManager, Boolean> mIsVoicePromptEnabled;
    /**
     * Handle to a TelecomManager method that returns the account the user picked for outgoing
     * calls; a null result from it is read as no account picked.
     */
    ReflectionMethod<TelecomManager, PhoneAccountHandle> mGetUserSelectedOutgoingPhoneAccount;

    /**
     * Set by the field initialiser, which runs before the constructor body, so the reflection
     * lookup there already has an instance.
     */
    private TelecomManager mTelecomManager = (TelecomManager) COMLibApp.getContext().getSystemService(Context.TELECOM_SERVICE);
    private final SubscriptionManager mSubscriptionManager = SubscriptionManager.from(COMLibApp.getContext());
    /**
     * Supplies the call provider that turns an all-digit account id into a slot index.
     */
    private final DeviceController mDeviceController;

    public SubscriptionManagerAPI23(Context context, DeviceController deviceController) throws Exception {
        super("SubscriptionManagerAPI23");

        mDeviceController = deviceController;

        // Each lookup has its own try, so one absent member does not stop the others from loading;
        // a failure leaves that field null.
        try {
            mMultiSimVoicePrompt = ReflectionField.loadOptionalStaticFieldValue(Settings.Global.class, "MULTI_SIM_VOICE_PROMPT", String.class);
            if (mMultiSimVoicePrompt != null) {
                ReportManagerAPI.info(mTag, "global setting MULTI_SIM_VOICE_PROMPT loaded");
            }
        } catch (Exception ignored) { }

        try {
            mGetUserSelectedOutgoingPhoneAccount = ReflectionMethod.loadInstanceMethod(mTelecomManager, "getUserSelectedOutgoingPhoneAccount", PhoneAccountHandle.class);
            if (mGetUserSelectedOutgoingPhoneAccount != null) {
                ReportManagerAPI.info(mTag, "getUserSelectedOutgoingPhoneAccount method loaded");
            }
        } catch (Exception ignored) { }

        try {
            mIsVoicePromptEnabled = ReflectionMethod.loadOptionalStaticMethod(SubscriptionManager.class, "isVoicePromptEnabled", boolean.class);
            if (mIsVoicePromptEnabled != null) {
                ReportManagerAPI.info(mTag, "isVoicePromptEnabled method loaded");
            }
        } catch (Exception ignored) { }
    }

    @Override
    public int getSlotId(final int subscriptionId) {
        // Returns -1 when READ_PHONE_STATE is not granted or when no active subscription has this
        // id.
        int result = -1;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            final SubscriptionInfo info = mSubscriptionManager.getActiveSubscriptionInfo(subscriptionId);
            if (info != null) {
                result = info.getSimSlotIndex();
            }
        }
        return result;
    }

    @Override
    public int getSubscriptionId(final int slotId) {
        // The same rules apply in the other direction: -1 without the permission, or when the slot
        // holds no active subscription.
        int result = -1;

        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            final SubscriptionInfo info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
            if (info != null) {
                result = info.getSubscriptionId();
            }
        }
        return result;
    }

    @Override
    public boolean isVoicePromptEnabled() {
        boolean result = true;
        // Without READ_PHONE_STATE the answer is false and no source is consulted.
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            result = false;
        } else {
            // The global setting wins when its name was loaded and the setting exists: a stored 1
            // gives true, anything else gives false, and the method returns at once. A missing
            // setting throws SettingNotFoundException, which falls through to the next source.
            if (mMultiSimVoicePrompt != null) {
                try {
                    ReportManagerAPI.info(mTag, "isVoicePromptEnabled | Going to try global setting");
                    result = Settings.Global.getInt(COMLibApp.getContext().getContentResolver(), mMultiSimVoicePrompt) == 1;
                    return result;
                } catch (final Settings.SettingNotFoundException ignored) { }
            }
            // When no outgoing account is picked the user will be asked, so a null result means
            // true. Only one of the remaining sources is used, in this order, and the base default
            // is the last resort.
            if (mGetUserSelectedOutgoingPhoneAccount != null) {
                ReportManagerAPI.info(mTag, "isVoicePromptEnabled | Going to try getUserSelectedOutgoingPhoneAccount method");
                result = mGetUserSelectedOutgoingPhoneAccount.invoke() == null;
            } else if (mIsVoicePromptEnabled != null) {
                ReportManagerAPI.info(mTag, "isVoicePromptEnabled | Going to try isVoiceEnabled method");
                result = mIsVoicePromptEnabled.invoke();
            } else {
                result = super.isVoicePromptEnabled();
            }
        }
        return result;
    }

    @Override
    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    public int getDefaultVoiceSlotId() {
        // Get the phone account to be used for voice
        int slotId = -1;

        // The tel scheme is tried first; sip is tried only when tel has no default account.
        PhoneAccountHandle accountHandle = mTelecomManager.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL);
        if (accountHandle == null) {
            accountHandle = mTelecomManager.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_SIP);
        }

        // -2 means there is no default outgoing account at all, which sets it apart from -1, an
        // account that exists but yields no slot.
        if (accountHandle == null) {
            slotId = -2;
            ReportManagerAPI.info(mTag, "getDefaultVoiceSlotId | slotId=" + slotId);
        } else {
            final android.telecom.PhoneAccount phoneAccount = mTelecomManager.getPhoneAccount(accountHandle);
            // An account unknown to TelecomManager, or one without the SIM subscription
            // capability, gives -1.
            if (phoneAccount == null || !phoneAccount.hasCapabilities(android.telecom.PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                slotId = -1;
                ReportManagerAPI.info(mTag, "getDefaultVoiceSlotId | slotId=" + slotId);
            } else {
                // A non-numeric handle id falls back to the short description, which must split on
                // ':' into exactly two parts with an integer after the colon. For example "SIM:1"
                // gives slot 1, while "SIM" or "a:b:c" gives -1.
                if (!TextUtils.isDigitsOnly(accountHandle.getId())) {
                    final CharSequence desc = phoneAccount.getShortDescription();
                    if (desc == null) {
                        slotId = -1;
                        ReportManagerAPI.info(mTag, "getDefaultVoiceSlotId | slotId=" + slotId);
                    } else {
                        final String[] subStr = desc.toString().split(":");
                        if (subStr.length != 2) {
                            slotId = -1;
                            ReportManagerAPI.info(mTag, "getDefaultVoiceSlotId | slotId=" + slotId);
                        } else {
                            try {
                                slotId = Integer.parseInt(subStr[1].trim());
                            } catch (final NumberFormatException e) {
                                slotId = -1;
                                ReportManagerAPI.info(mTag, "getDefaultVoiceSlotId | slotId=" + slotId);
                            }
                        }
                    }
                } else {
                    // An all-digit id goes to the call provider's conversion, and a null result
                    // from it becomes -1.
                    final Integer result = mDeviceController.getCallProvider().convertSlotIdFromDBValue(accountHandle.getId());

                    if (result == null) {
                        slotId = -1;
                        ReportManagerAPI.info(mTag, "getDefaultVoiceSlotId | slotId=" + slotId);
                    } else {
                        slotId = result;
                        ReportManagerAPI.info(mTag, "getDefaultVoiceSlotId | slotId=" + slotId);
                    }
                }
            }
        }
        return slotId;
    }
}
