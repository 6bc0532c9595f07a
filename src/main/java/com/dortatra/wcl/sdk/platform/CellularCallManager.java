package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.data.CellularData;

import java.util.HashSet;
import java.util.Set;

public class CellularCallManager {
	private static final String TAG = "COMLib.CellularCallManager";

	private final DeviceController mDeviceController;

	// mState is used to describe the current cellular call state.
	private CellularData.CellularCallState mState;

	// mActiveNumber is used to record the number of current active cellular call.
	private String mActiveNumber = null;
    
    // mActiveIncoming is used to record if the active cellular call is an incoming call.
    private boolean mActiveIncoming = false;
    
    // mActiveCalls is used to maintain the call number that we have received from various
    // cellular call intent.
    // Note: This set is used only for notification purposes, not for other use.
    private Set<String> mActiveCalls = new HashSet<String>();

	// mWaitForIdle is used to distinguish the multiple call scenario from other usual scenario.
	// It is set to true when a multiple call scenario is detected and cleared when the
	// cellular call changes to IDLE state.
	private boolean mWaitForIdle = false;

	// mTriggeredMultiple records whether the multiple call state has already been notified.
	// It is reset to false when the cellular call changes to IDLE state.
	private boolean mTriggeredMultiple = false;

	/**
	 * Seeds mState from the current telephony state so a call already in progress at construction
	 * is not taken as IDLE; unrecognised values count as IDLE.
	 */
	public CellularCallManager(DeviceController deviceController) {
		// Initialize the device controller.
		mDeviceController = deviceController;

		// Initialize the current cellular call state.
		TelephonyManager telephonyManager = (TelephonyManager) COMLibApp.getContext()
			.getSystemService(Context.TELEPHONY_SERVICE);
		int callState = telephonyManager.getCallState();

		switch (callState) {
		case TelephonyManager.CALL_STATE_RINGING:
			mState = CellularData.CellularCallState.RINGING;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			mState = CellularData.CellularCallState.OFFHOOK;
			break;
		case TelephonyManager.CALL_STATE_IDLE:
		default:
			mState = CellularData.CellularCallState.IDLE;
			break;
		}
	}

	/**
	 * A missing or unrecognised extra counts as IDLE, which ends whatever call is tracked.
	 */
	private static CellularData.CellularCallState convert(String state) {
		if (state == null) {
			return CellularData.CellularCallState.IDLE;
		}

		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			return CellularData.CellularCallState.IDLE;
		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			 return CellularData.CellularCallState.RINGING;
		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			return CellularData.CellularCallState.OFFHOOK;
		}

		return CellularData.CellularCallState.IDLE;
	}

	public BroadcastReceiver getCellularCallReceiver() {
		return mCellularCallReceiver;
	}

	public BroadcastReceiver getOutgoingCellularCallReceiver() {
		return mOutgoingCellularCallReceiver;
	}

	// Note: This function is implemented in native code.
	private native void onCellularCallStateChanged(CellularData.CellularCallState state,
		CellularData.CellularCallDirection direction, String phoneNumber, String networkMCC, int slotId);

	/**
	 * Outgoing-call broadcast. In IDLE it only records the dialled number and leaves mState alone,
	 * so the following OFFHOOK state broadcast reports the call as OUTGOING. The state fields are
	 * unsynchronized, so both receivers must be delivered on one thread.
	 */
	private final BroadcastReceiver mOutgoingCellularCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CellularData.CellularCallState currState = mState;
			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Integer slotId = mDeviceController.getCallIntentReader().getSlotIdFromIntent(intent);

			int simSlot = -1;
			if (slotId != null) {
				simSlot = slotId.intValue();
			}

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
			String networkMCC = telephonyManager.getNetworkOperator();
			if (!TextUtils.isEmpty(networkMCC)) {
				// The network operator string starts with the three-digit MCC, so "310260" gives
				// "310".
				networkMCC = networkMCC.substring(0, 3);
			}
			ReportManagerAPI.info(TAG, "enter state | mState=" + mState +
				", activeNumber=" + mActiveNumber +
				", activeIncoming=" + mActiveIncoming +
				", waitForIdle=" + mWaitForIdle);
			ReportManagerAPI.info(TAG, "outgoing call | number=" + number + ", networkMCC=" + networkMCC +
				", slotId=" + simSlot);

			switch (currState) {
			case IDLE:
				// Add the cellular call number into current active call set, this is used for notification purposes.
				if (!TextUtils.isEmpty(number) && !mActiveCalls.contains(number)) {
					mActiveCalls.add(number);
				}

				mActiveNumber = number;
				mActiveIncoming = false;
				break;
			case RINGING:
				// Dialling while a call rings means two calls, so MULTIPLE is sent once and IDLE
				// is awaited. mActiveNumber is cleared before the notice, so the notice carries
				// the cleared number.
				mWaitForIdle = true;
				mActiveNumber = null;
				mActiveIncoming = false;
				mTriggeredMultiple = true;

				// Record the current cellular call state and notify the new cellular call state.
				onCellularCallStateChanged(CellularData.CellularCallState.OFFHOOK, CellularData.CellularCallDirection.MULTIPLE,
					PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
				mState = CellularData.CellularCallState.OFFHOOK;
				break;
			case OFFHOOK:
				// A multi-call episode is already running; MULTIPLE is reported at most once until
				// IDLE.
				if (mWaitForIdle) {
					if (!mTriggeredMultiple) {
						mTriggeredMultiple = true;

						// Notify the new cellular call state.
						onCellularCallStateChanged(CellularData.CellularCallState.OFFHOOK, CellularData.CellularCallDirection.MULTIPLE,
							PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
					}
					return;
				}

				// Check whether there are two or more calls occur at same time,
				// as we cannot process it as normal case .
				if (mActiveNumber != null && mActiveNumber.equals(number)) {
					// The same number again is a repeated broadcast for the tracked call, so
					// nothing changes.
					return;
				} else if (mActiveNumber == null) {
					// Add the cellular call number into current active call set, this is used for notification purposes.
					if (!TextUtils.isEmpty(number) && !mActiveCalls.contains(number)) {
						mActiveCalls.add(number);
					}

					// Record the cellular call number of this cellular call and notify the new cellular call state.
					mActiveNumber = number;

					// Notify the new cellular call state.
					onCellularCallStateChanged(CellularData.CellularCallState.OFFHOOK, CellularData.CellularCallDirection.OUTGOING,
						PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
					return;
				} else {
					// A different number while another call is active is a second call.
					mWaitForIdle = true;
					mActiveNumber = null;
					mActiveIncoming = false;
					mTriggeredMultiple = true;

					// Record the current cellular call state and notify the new cellular call state.
					onCellularCallStateChanged(CellularData.CellularCallState.OFFHOOK, CellularData.CellularCallDirection.MULTIPLE,
						PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
				}
				break;
			default:
				ReportManagerAPI.info(TAG, "unexpected state | mState=" + mState);
				break;
			}

			ReportManagerAPI.info(TAG, "leave state | mState=" + mState +
				", activeNumber=" + mActiveNumber +
				", activeIncoming=" + mActiveIncoming +
				", waitForIdle=" + mWaitForIdle);
		}
	};

	private final BroadcastReceiver mCellularCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CellularData.CellularCallState currState = mState;
			String stateString = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			CellularData.CellularCallState state = convert(stateString);
			// Only a RINGING broadcast supplies a number; other states leave it null.
			String number = (state == CellularData.CellularCallState.RINGING) ?
				intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) : null;

			// Add the cellular call number into current active call set, this is used for notification purposes.
			if (!TextUtils.isEmpty(number) && !mActiveCalls.contains(number)) {
				mActiveCalls.add(number);
			}

			Integer slotId = mDeviceController.getCallIntentReader().getSlotIdFromIntent(intent);

			int simSlot = -1;
			if (slotId != null) {
				simSlot = slotId.intValue();
			}

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
			String networkMCC = telephonyManager.getNetworkOperator();
			if (!TextUtils.isEmpty(networkMCC)) {
				networkMCC = networkMCC.substring(0, 3);
			}
			ReportManagerAPI.info(TAG, "enter state | mState=" + mState +
				", activeNumber=" + mActiveNumber +
				", activeIncoming=" + mActiveIncoming +
				", waitForIdle=" + mWaitForIdle);
			ReportManagerAPI.info(TAG, "call state changed | state=" + state +
				", incomingNumber=" + number + ", networkMCC=" + networkMCC +
				", slotId=" + simSlot);

			// A number recorded by the outgoing receiver belongs to the OFFHOOK that follows it;
			// any other state while IDLE means that dial never went off-hook, so the number is
			// dropped.
			if (currState == CellularData.CellularCallState.IDLE && mActiveNumber != null) {
				if (state != CellularData.CellularCallState.OFFHOOK) {
					mActiveNumber = null;
				}
			}

			switch (state) {
			case RINGING:
				switch (currState) {
				case IDLE:
					// Record the cellular call number of this cellular call and notify the new cellular call state.
					mActiveIncoming = true;
					mActiveNumber = number;

					// Notify the new cellular call state.
					onCellularCallStateChanged(CellularData.CellularCallState.RINGING, CellularData.CellularCallDirection.INCOMING,
						PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
					mState = CellularData.CellularCallState.RINGING;
					break;
				case RINGING:
					// Check whether there are two or more incoming calls occur at same time.
					if (mActiveNumber != null && mActiveNumber.equals(number)) {
						// A repeated RINGING broadcast for the same caller.
						return;
					}

					// End the current cellular call and notify the cellular call end state.
					onCellularCallStateChanged(CellularData.CellularCallState.IDLE, CellularData.CellularCallDirection.INCOMING,
						PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);

					// Record the cellular call number of new incoming call and notify the new cellular call state.
					mActiveNumber = number;
					mActiveIncoming = true;
					onCellularCallStateChanged(CellularData.CellularCallState.RINGING, CellularData.CellularCallDirection.INCOMING,
						PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
					break;
				case OFFHOOK:
					// Record the cellular call number of this cellular call and notify the new cellular call state.
					if (!mActiveIncoming) {
						// The held call was outgoing, so the ringing call becomes tracked and
						// mState stays OFFHOOK. mTriggeredMultiple stays false so answering it
						// (OFFHOOK while OFFHOOK) sends MULTIPLE once. The notice below carries
						// the ringing caller's number either way.
						mActiveNumber = number;
						mActiveIncoming = true;
						mWaitForIdle = true;
						mTriggeredMultiple = false;
					} else if (mActiveNumber != null && mActiveNumber.equals(number)) {
						return;
					}

					// Notify the new cellular call state.
					onCellularCallStateChanged(CellularData.CellularCallState.RINGING, CellularData.CellularCallDirection.INCOMING,
						PhoneNumberUtils.extractNetworkPortion(number), networkMCC, simSlot);
					break;
				default:
					ReportManagerAPI.info(TAG, "unexpected state | mState=" + mState);
					return;
				}
				break;
			case OFFHOOK:
				switch (currState) {
				case IDLE:
					// Notify only if an outgoing call number has been recorded.
					if (mActiveNumber != null) {
						onCellularCallStateChanged(CellularData.CellularCallState.OFFHOOK, CellularData.CellularCallDirection.OUTGOING,
							PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
					}

					mState = CellularData.CellularCallState.OFFHOOK;
					break;
				case RINGING:
					// Notify the new cellular call state.
					onCellularCallStateChanged(CellularData.CellularCallState.OFFHOOK, CellularData.CellularCallDirection.INCOMING,
						PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
					mState = CellularData.CellularCallState.OFFHOOK;
					break;
				case OFFHOOK:
					// The waiting call was answered: report MULTIPLE once and stop tracking a
					// single number.
					if (mWaitForIdle) {
						if (!mTriggeredMultiple) {
							mTriggeredMultiple = true;
							mActiveNumber = null;
							mActiveIncoming = false;

							// Notify the new cellular call state.
							onCellularCallStateChanged(CellularData.CellularCallState.OFFHOOK, CellularData.CellularCallDirection.MULTIPLE,
								PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
						}
						return;
					}
					break;
				default:
					ReportManagerAPI.info(TAG, "unexpected state | mState=" + mState);
					return;
				}
				break;
			case IDLE:
				// A repeated IDLE only drops numbers of dials that never connected, without logging.
				if (currState == CellularData.CellularCallState.IDLE) {
					mActiveCalls.clear();
					return;
				}

				CellularData.CellularCallDirection callDirection;
				// One direction applies to every ended call; any multi-call episode makes all of
				// them MULTIPLE.
				if (mWaitForIdle) {
					callDirection = CellularData.CellularCallDirection.MULTIPLE;
				} else {
					if (mActiveIncoming) {
						callDirection = CellularData.CellularCallDirection.INCOMING;
					} else {
						// Calls not marked as incoming are reported as outgoing.
						callDirection = CellularData.CellularCallDirection.OUTGOING;
					}
				}
				// Every number seen since the last IDLE gets its own end notice, then all tracking
				// is reset so the next call starts clean.
				for (String call : mActiveCalls) {
					onCellularCallStateChanged(CellularData.CellularCallState.IDLE, callDirection,
						PhoneNumberUtils.extractNetworkPortion(call), networkMCC, simSlot);
				}
				if (mActiveCalls.isEmpty()) {
					onCellularCallStateChanged(CellularData.CellularCallState.IDLE, callDirection,
						PhoneNumberUtils.extractNetworkPortion(mActiveNumber), networkMCC, simSlot);
				}
				mActiveCalls.clear();

				mWaitForIdle = false;
				mActiveNumber = null;
				mActiveIncoming = false;
				mTriggeredMultiple = false;
				mState = CellularData.CellularCallState.IDLE;
				break;
			default:
				ReportManagerAPI.info(TAG, "unexpected state | state=" + stateString);
				return;
			}

			ReportManagerAPI.info(TAG, "leave state | mState=" + mState +
				", activeNumber=" + mActiveNumber +
				", activeIncoming=" + mActiveIncoming +
				", waitForIdle=" + mWaitForIdle);
		}
	};
}
