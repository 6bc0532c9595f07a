/*
 * Maps SIM slot indexes to subscription ids and back through the public active-subscription
 * lookups of SubscriptionManager. It also works out whether the user is asked to pick a SIM per
 * call and which slot is the default for voice. The constructor gets the subscription and telecom
 * services directly, then tries each optional reflected member on its own and leaves its field
 * null when it is absent. The prompt and default-slot queries check those fields and use the first
 * source that is present, with the base class as the last resort. Slot results use -1 for unknown
 * and -2 for no default SIM selected.
 */
package com.dortatra.wcl.sdk.platform.device.subscription;

import android.annotation.TargetApi;
import android.content.Context;
import android.provider.Settings;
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

/**
 * Handle SIM cards subscriptions in API 22+
 */
@TargetApi(value = 22)
public class SubscriptionManagerAPI22 extends SubscriptionManagerBase
{
	private final DeviceController mDeviceController;
	/**
	 * Built from the caller's context and used for the active-subscription lookups in getSlotId
	 * and getSubscriptionId.
	 */
	private final SubscriptionManager mSubscriptionManager;
	String mMultiSimVoicePrompt;
	private TelecomManager mTelecomManager;
	ReflectionMethod<TelecomManager, PhoneAccount> mGetPhoneAccount;
	ReflectionMethod<TelecomManager, PhoneAccountHandle> mGetUserSelectedOutgoingPhoneAccount;
	ReflectionMethod<SubscriptionManager, Boolean> mIsVoicePromptEnabled;
	ReflectionMethod<SubscriptionManager, ? extends Number> mGetDefaultVoiceSubId;
	
	@SuppressWarnings("unchecked")
	public SubscriptionManagerAPI22(Context context, DeviceController deviceController) throws Exception
	{
		super("SubscriptionManagerAPI22");
		
		mDeviceController = deviceController;
		
		mSubscriptionManager = SubscriptionManager.from(context);
				
		// This is fetched outside any try block, so a failure here makes construction throw; the
		// optional loads below all read from it.
		mTelecomManager = (TelecomManager)COMLibApp.getContext().getSystemService(Context.TELECOM_SERVICE);
		
		// Each optional member has its own try block, so a missing one leaves only its own field
		// null.
		try
		{
			// This value may or not exists, depending on the API implementation on the system
			mMultiSimVoicePrompt = ReflectionField.loadOptionalStaticFieldValue(Settings.Global.class,
					"MULTI_SIM_VOICE_PROMPT", String.class);
			if (mMultiSimVoicePrompt != null)
				ReportManagerAPI.info(mTag, "global setting MULTI_SIM_VOICE_PROMPT loaded");
		}
		catch (Exception e)
		{
			// Ignore the error
		}
	
		try
		{
			// This value may or not exists, depending on the API implementation on the system
			mGetPhoneAccount = ReflectionMethod.loadInstanceMethod(mTelecomManager, 
							"getPhoneAccount", PhoneAccount.class, PhoneAccountHandle.class);
			if (mGetUserSelectedOutgoingPhoneAccount != null)
				ReportManagerAPI.info(mTag, "getUserSelectedOutgoingPhoneAccount method loaded");
		}
		catch (Exception e)
		{
			// Ignore the error
		}
		
		try
		{
			// This value may or not exists, depending on the API implementation on the system
			mGetUserSelectedOutgoingPhoneAccount =
					ReflectionMethod.loadInstanceMethod(mTelecomManager, 
							"getUserSelectedOutgoingPhoneAccount", PhoneAccountHandle.class);
			if (mGetUserSelectedOutgoingPhoneAccount != null)
				ReportManagerAPI.info(mTag, "getUserSelectedOutgoingPhoneAccount method loaded");
		}
		catch (Exception e)
		{
			// Ignore the error
		}
		
		try
		{
			// This value may or not exists, depending on the API implementation on the system
			mIsVoicePromptEnabled =
					ReflectionMethod.loadOptionalStaticMethod(SubscriptionManager.class, 
							"isVoicePromptEnabled", boolean.class);
			if (mIsVoicePromptEnabled != null)
				ReportManagerAPI.info(mTag, "isVoicePromptEnabled method loaded");
		}
		catch (Exception e)
		{
			// Ignore the error
		}
		
		try
		{
			// This value may or not exists, depending on the API implementation on the system
			mGetDefaultVoiceSubId = ReflectionMethod.loadStaticMethod(
							SubscriptionManager.class, "getDefaultVoiceSubId", int.class);
			if (mGetDefaultVoiceSubId != null)
				ReportManagerAPI.info(mTag, "getDefaultVoiceSubId method loaded");
		}
		catch (Exception e)
		{
			// Ignore the error
		}
	}
	
	@Override
	public int getSlotId(int subscriptionId)
	{
		// Only active subscriptions are found, so an inactive or unknown id gives -1 instead of a
		// slot index.
		SubscriptionInfo info = mSubscriptionManager.getActiveSubscriptionInfo(subscriptionId);
		return info == null ? -1 : info.getSimSlotIndex();
	}
	
	@Override
	public int getSubscriptionId(int slotId)
	{
		// Returns -1 when no active subscription is in that slot.
		SubscriptionInfo info = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotId);
		return info == null ? -1 : info.getSubscriptionId();
	}
	
	@Override
	public boolean isVoicePromptEnabled()
	{
		// When defined and present, the global setting decides on its own: a stored 1 means
		// prompt, and any other value means a SIM is preset. A missing setting falls through.
		if (mMultiSimVoicePrompt != null)
		{
			try
			{
				ReportManagerAPI.info(mTag, "isVoicePromptEnabled | Going to try global setting");
				return Settings.Global.getInt(COMLibApp.getContext().getContentResolver(), mMultiSimVoicePrompt) == 1;
			}
			catch (Settings.SettingNotFoundException e)
			{
			}
		}

		boolean promptEnabled = true;
		// A null handle means no outgoing account is selected, so it is read as prompting being
		// on; this check comes before the reflected isVoicePromptEnabled.
		if (mGetUserSelectedOutgoingPhoneAccount != null)
		{
			ReportManagerAPI.info(mTag, "isVoicePromptEnabled | Going to try getUserSelectedOutgoingPhoneAccount method");
			PhoneAccountHandle phoneAccountHandle = mGetUserSelectedOutgoingPhoneAccount.invoke();
			promptEnabled = phoneAccountHandle == null;
		}
		else if (mIsVoicePromptEnabled != null)
		{
			ReportManagerAPI.info(mTag, "isVoicePromptEnabled | Going to try isVoiceEnabled method");
			promptEnabled = mIsVoicePromptEnabled.invoke();
		}
		else
			promptEnabled = super.isVoicePromptEnabled();
		
		return promptEnabled;
	}
	
	/**
	 * Returns the slot of the user-selected outgoing account, -2 when none is selected, or -1 when
	 * it cannot be worked out, which lets getDefaultVoiceSlotId fall back.
	 */
	private int getDefaultVoiceSlotIdByPhoneAccount()
	{
		int slotId = -1;
		
		if (mGetUserSelectedOutgoingPhoneAccount != null)
		{
			PhoneAccountHandle phoneAccountHandle = mGetUserSelectedOutgoingPhoneAccount.invoke();
			if (phoneAccountHandle == null)
			{
				ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdByPhoneAccount | There is no selected SIM");
				slotId = -2;
			}
			else
			{
				// The selected account's id is read through reflection
				ReflectionMethod<PhoneAccountHandle, String> getId;
				try
				{
					getId =
							ReflectionMethod.loadInstanceMethod(phoneAccountHandle, "getId", String.class);
					if (getId == null)
						return slotId;
				}
				catch (Exception e)
				{
					ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdByPhoneAccount | no method getId");
					return slotId;
				}
				String phoneAccountId = getId.invoke(phoneAccountHandle, new Object[0]);
				// Ids made only of digits go to the call provider; other ids need the slot parsed
				// from the account's short description.
				if (!TextUtils.isDigitsOnly(phoneAccountId))
				{
					// Non-numeric id: parse the slot from the account's short description ("...:<slot>")
					if (mGetPhoneAccount == null)
						return slotId;
					PhoneAccount phoneAccount = mGetPhoneAccount.invoke(new Object[] { phoneAccountHandle });
					ReflectionMethod<PhoneAccount, String> getShortDescription;
					try
					{
						getShortDescription =
								ReflectionMethod.loadInstanceMethod(phoneAccount, "getShortDescription", String.class);
					}
					catch (Exception e)
					{
						ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdByPhoneAccount | no method getShortDescription");
						return slotId;
					}
					CharSequence desc = getShortDescription.invoke();
					if (desc == null)
						ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdByPhoneAccount | slotId=-1");
					else
					{
						// The description must split into exactly two parts. "SIM:1" gives slot 1;
						// "a:b:1" (three parts) and "SIM:" (one part, since the trailing empty
						// part is dropped) leave -1.
						String[] subStr = desc.toString().split(":");
						if (subStr.length != 2)
							ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdByPhoneAccount | slotId=-1");
						else
						{					
							try
							{
								// The trim accepts "SIM: 2" as slot 2; a non-numeric tail throws
								// NumberFormatException, which is caught and leaves -1.
								slotId = Integer.parseInt(subStr[1].trim());
							}
							catch (NumberFormatException e)
							{
								ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdByPhoneAccount | slotId=-1");
							}
						}
					}
				}
				else
				{
					// Numeric id: convert it through the call provider
					Integer witSlotId = mDeviceController.getCallProvider().convertSlotIdFromDBValue(phoneAccountId);
					// A null from the call provider means the id has no known slot, and the result
					// stays -1.
					if (witSlotId == null)
						ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdByPhoneAccount | slotId=-1");
					else
					{
						ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdByPhoneAccount | slotId=" + witSlotId);
						slotId = witSlotId.intValue();
					}
				}
			}
			
		}
		
		return slotId;
	}
	
	/**
	 * Returns -1 when getDefaultVoiceSubId is unavailable and -2 for a negative default
	 * subscription id. Otherwise it returns the slot from the active-subscription lookup, which is
	 * -1 if that subscription is not active.
	 */
	private int getDefaultVoiceSlotIdBySubId()
	{
		int slotId;
		if (mGetDefaultVoiceSubId == null)
		{
			ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdBySubId | slotId=-1");
			slotId = -1;
		}
		else
		{
			int subId = mGetDefaultVoiceSubId.invoke().intValue();
			if (subId < 0)
			{
				ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdBySubId | slotId=-2");
				slotId = -2;
			}
			else
			{
				slotId = getSlotId(subId);
				ReportManagerAPI.info(mTag, "getDefaultVoiceSlotIdBySubId | slotId=" + slotId);
			}
		}
		
		return slotId;
	}
	
	@Override
	public int getDefaultVoiceSlotId()
	{
		// Only -1 triggers the subscription-id fallback; -2 from the phone-account path is kept,
		// so "no SIM selected" is not replaced.
		int slotId = getDefaultVoiceSlotIdByPhoneAccount();
		if (slotId == -1)
			slotId = getDefaultVoiceSlotIdBySubId();
		return slotId;
	}
}
