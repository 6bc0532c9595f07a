/*
 * Maps telephony service state callbacks onto PlatformService.ServiceState and caches the result,
 * which getState returns. The service is notified only when the mapped state differs from the
 * cached one.
 */
package com.dortatra.wcl.sdk.platform;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

class ServiceStatusListener extends PhoneStateListener {
	/** cache the current phone state */
	private PlatformService.ServiceState currentState = PlatformService.ServiceState.IN_SERVICE;

	private PlatformService service;

	public ServiceStatusListener(PlatformService service) {
		this.service = service;
	}

	/* (non-Javadoc)
	 * @see android.telephony.PhoneStateListener#onServiceStateChanged(android.telephony.ServiceState)
	 */
	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		PlatformService.ServiceState newState;

		// Example: STATE_POWER_OFF maps to POWER_OFF; any state code not listed here is treated as
		// OUT_OF_SERVICE.
		switch (serviceState.getState()) {
		case ServiceState.STATE_EMERGENCY_ONLY:
			newState = PlatformService.ServiceState.EMERGENCY_ONLY;
			break;
		case ServiceState.STATE_IN_SERVICE:
			newState = PlatformService.ServiceState.IN_SERVICE;
			break;
		case ServiceState.STATE_OUT_OF_SERVICE:
			newState = PlatformService.ServiceState.OUT_OF_SERVICE;
			break;
		case ServiceState.STATE_POWER_OFF:
			newState = PlatformService.ServiceState.POWER_OFF;
			break;
		default:
			newState = PlatformService.ServiceState.OUT_OF_SERVICE;
		}

		// The cache starts at IN_SERVICE, so a first callback reporting in service sends no
		// notification, while a first callback with any other state does.
		if (newState != currentState) {
			currentState = newState;

			// The callback carries no argument; currentState is already updated, so a getState
			// call made during it sees the new value.
			this.service.onServiceStateChanged();
		}

		super.onServiceStateChanged(serviceState);
	}

	/**
	 * Get the last known Service state
	 * @return last known Service state
	 */
	public PlatformService.ServiceState getState() {
		return currentState;
	}
}
