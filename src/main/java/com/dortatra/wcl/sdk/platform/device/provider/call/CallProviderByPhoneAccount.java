/*
 * Identifies a call's SIM by the phone account id stored in a call-log column named by the config.
 * TelecomManager's call-capable accounts are queried afresh on every conversion. The slot number
 * is read from each account's short description, so only the column name is kept as state.
 */
package com.dortatra.wcl.sdk.platform.device.provider.call;

import android.annotation.TargetApi;
import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@TargetApi(23)
class CallProviderByPhoneAccount extends CallProviderBase {
	private final String mPhoneAccountColumn;
	
	public CallProviderByPhoneAccount(HashMap<String, ArrayList<DeviceConfigEntry>> deviceConfig, Set<String> callDBColumns) throws Exception {
		super("CallProviderByPhoneAccount");
		
		// Without an entry naming an existing call-log column the constructor throws, and the
		// factory tries the next provider.
		ArrayList<DeviceConfigEntry> phoneAccountEntryList = deviceConfig.get("/telephony/call-provider/dual-sim/db/phone-account");
		DeviceConfigEntry phoneAccountEntry = findValidConfigEntry(phoneAccountEntryList, callDBColumns);
		if (phoneAccountEntry == null) {
			throw new Exception("not supported");
		}
		mPhoneAccountColumn = phoneAccountEntry.get("column");
	}
	
	@Override
	public Integer convertSlotIdFromDBValue(String value) {
		Integer slotId = null;
		TelecomManager telecomManager = (TelecomManager) COMLibApp.getContext().getSystemService(Context.TELECOM_SERVICE);
		// The first account whose id matches and whose PhoneAccount is non-null decides the
		// result. If its description does not parse, null is returned without looking at other
		// accounts.
		for (PhoneAccountHandle phoneAccountHandle : telecomManager.getCallCapablePhoneAccounts()) {
			String phoneAccountId = phoneAccountHandle.getId();
			if (phoneAccountId.equals(value)) {
				PhoneAccount phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
				if (phoneAccount != null) {
					slotId = parseSlotId(phoneAccount);
					break;
				}
			}
		}
		return slotId;
	}
	
	@Override
	public String convertSlotIdToDBValue(int slotId) {
		String value = null;
		TelecomManager telecomManager = (TelecomManager) COMLibApp.getContext().getSystemService(Context.TELECOM_SERVICE);
		// Accounts whose description carries no parseable slot are skipped, and the first account
		// on the requested slot supplies its id.
		for (PhoneAccountHandle phoneAccountHandle : telecomManager.getCallCapablePhoneAccounts()) {
			PhoneAccount phoneAccount = telecomManager.getPhoneAccount(phoneAccountHandle);
			if (phoneAccount == null) {
				continue;
			}
			Integer phoneAccountSlotId = parseSlotId(phoneAccount);
			// The null check comes first because comparing with the int unboxes the Integer.
			if (phoneAccountSlotId != null && phoneAccountSlotId == slotId) {
				value = phoneAccountHandle.getId();
				break;
			}
		}
		return value;
	}
	
	@Override
	public String getSlotIdDBColumnName() {
		return mPhoneAccountColumn;
	}
	
	/**
	 * Expects exactly one colon followed by a number. "SIM: 2" splits into "SIM" and " 2", which
	 * trims to 2. No colon, extra colons or a non-numeric tail give null.
	 */
	private Integer parseSlotId(PhoneAccount phoneAccount) {
		Integer slotId = null;
		if (phoneAccount != null) {
			CharSequence shortDescription = phoneAccount.getShortDescription();
			if (shortDescription != null) {
				String description = shortDescription.toString();
				if (description != null) {
					String[] split = description.split(":");
					if (split.length == 2) {
						try {
							slotId = Integer.parseInt(split[1].trim());
						} catch (NumberFormatException e) {
							// ignore
						}
					}
				}
			}
		}
		return slotId;
	}
}
