/*
 * Maps SIM slot indexes to subscription ids and back using the platform SubscriptionManager. It
 * also decides whether outgoing calls need a SIM choice, and resolves the slot behind the default
 * outgoing voice account. Optional members are found by reflection in the constructor, and
 * isVoicePromptEnabled falls back through them in order. Lookups return negative values for
 * failure.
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

@TargetApi(24)
public class SubscriptionManagerAPI24
        extends SubscriptionManagerBase {
    /*
     * The global setting that indicates additional information is needed to place an outgoing call.
     */
    String mMultiSimVoicePrompt;
    /**
     * Static SubscriptionManager method found by reflection; it may be null when not found.
     */
    ReflectionMethod<SubscriptionManager, Boolean> mIsVoicePromptEnabled;
    /**
     * TelecomManager method giving the user-selected outgoing account; it stays null if it or the
     * TelecomManager could not be obtained.
     */
    ReflectionMethod<TelecomManager, PhoneAccountHandle> mGetUserSelectedOutgoingPhoneAccount;

    private final SubscriptionManager mSubscriptionManager = SubscriptionManager.from(COMLibApp.getContext());
    /**
     * Set inside the constructor's try; getDefaultVoiceSlotId depends on it.
     */
    private TelecomManager mTelecomManager;
    /**
     * Provides the call provider that converts an all-digit account id into a slot.
     */
    private final DeviceController mDeviceController;

    public SubscriptionManagerAPI24(Context context, DeviceController deviceController) throws Exception {
        super("SubscriptionManagerAPI24");

        mDeviceController = deviceController;

        // This lookup and the isVoicePromptEnabled lookup below are outside any try, so an
        // exception from either escapes the constructor. The factory then skips this class and
        // tries the next candidate.
        mMultiSimVoicePrompt = ReflectionField.loadOptionalStaticFieldValue(Settings.Global.class, "MULTI_SIM_VOICE_PROMPT", String.class);
        if (mMultiSimVoicePrompt != null) {
            ReportManagerAPI.info(mTag, "global setting MULTI_SIM_VOICE_PROMPT loaded");
        }

        // Only the TelecomManager fetch and its method lookup are guarded; a failure here just
        // leaves the handle null.
        try {
            mTelecomManager = (TelecomManager) COMLibApp.getContext().getSystemService(Context.TELECOM_SERVICE);
            mGetUserSelectedOutgoingPhoneAccount = ReflectionMethod.loadInstanceMethod(mTelecomManager, "getUserSelectedOutgoingPhoneAccount", PhoneAccountHandle.class);
            if (mGetUserSelectedOutgoingPhoneAccount != null) {
                ReportManagerAPI.info(mTag, "getUserSelectedOutgoingPhoneAccount method loaded");
            }
        } catch (Exception ignored) { }

        mIsVoicePromptEnabled = ReflectionMethod.loadOptionalStaticMethod(SubscriptionManager.class, "isVoicePromptEnabled", boolean.class);
        if (mIsVoicePromptEnabled != null) {
            ReportManagerAPI.info(mTag, "isVoicePromptEnabled method loaded");
        }
    }

    @Override
    public int getSlotId(final int subscriptionId) {
        // Returns -1 without READ_PHONE_STATE or when no active subscription has this id.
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
        // Returns -1 without the permission or when the slot has no active subscription.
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
        // Without READ_PHONE_STATE the result is false and no source is consulted.
        if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            result = false;
        } else {
            // If the setting name was loaded and the setting exists, a value of 1 means true and
            // anything else means false, and the method returns at once. If the setting is absent,
            // SettingNotFoundException drops through to the next source.
            if (mMultiSimVoicePrompt != null) {
                try {
                    ReportManagerAPI.info(mTag, "isVoicePromptEnabled | Going to try global setting");
                    result = Settings.Global.getInt(COMLibApp.getContext().getContentResolver(), mMultiSimVoicePrompt) == 1;
                    return result;
                } catch (final Settings.SettingNotFoundException ignored) { }
            }
            // A null user-selected account means no SIM is preset for calls, so the prompt is on.
            // Only the first available source below is consulted, with the base default false as
            // the last resort.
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

        // tel is tried before sip; sip is used only when tel has no default.
        PhoneAccountHandle accountHandle = mTelecomManager.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL);
        if (accountHandle == null) {
            accountHandle = mTelecomManager.getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_SIP);
        }

        // -2 signals that no default outgoing account exists; -1 is kept for an account that
        // yields no slot.
        if (accountHandle == null) {
            slotId = -2;
            ReportManagerAPI.info(mTag, "getDefaultVoiceSlotId | slotId=" + slotId);
        } else {
            final PhoneAccount phoneAccount = mTelecomManager.getPhoneAccount(accountHandle);
            // An account TelecomManager does not know, or one that is not a SIM subscription,
            // gives -1.
            if (phoneAccount == null || !phoneAccount.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                slotId = -1;
                ReportManagerAPI.info(mTag, "getDefaultVoiceSlotId | slotId=" + slotId);
            } else {
                // A non-numeric id falls back to the short description, which must split on ':'
                // into exactly two parts with an integer second part. For example "SIM:2" gives 2,
                // while "SIM" or "x:y:z" gives -1.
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
                    // becomes -1.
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
