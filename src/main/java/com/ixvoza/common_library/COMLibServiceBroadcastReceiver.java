/*
 * Handles broadcasts only while COMLib is not loaded: it starts COMLibService and has the SIM
 * manager reconfigure, immediately if setup is done or through a setup-complete subscription
 * otherwise.
 */
package com.ixvoza.common_library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;

/**
 * Broadcast receiver for COMLib service events.
 */
public class COMLibServiceBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Kept for the process; once true the SIM check is skipped, while false is checked again on
	 * each broadcast.
	 */
	private static boolean simCardOk = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean running = COMLibApp.isCOMLibLoaded();
		ReportManagerAPI.info("COMLibServiceBroadcastReceiver", "intent: " + intent.getAction() + " running:" + running);

		if (!running) {
			// Not cached, check whether SIM card info is available
			if (!simCardOk) {
				simCardOk = CommonActivityUtils.getMPlusAPI().isSimCardInfoAvailable();
			}

			// Network state only feeds the log line below and plays no part in deciding whether to
			// start.
			boolean connected = PlatformService.getInstance().network().isIPNetworkConnected();
			// The startup-service action starts regardless of SIM state; any other action needs
			// SIM info to be available.
			if (intent.getAction().equals("com.dortatra.wcl.sdk.sms.STARTUP_SERVICE") || simCardOk) {
				ReportManagerAPI.info("COMLibServiceBroadcastReceiver", "Starting service on " + intent.getAction());
				// Start service
				Intent i = new Intent(context, COMLibService.class);
				context.startService(i);
				if(COMLibImpl.isCOMLibSetupCompleted()){
					COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
				}
				else{
					// Each broadcast received before setup adds a new subscriber, none is removed,
					// so setup completion runs one reconfigure for each such broadcast.
					COMLibImpl.subscribeCOMLibSetup(new COMLibImpl.ICOMBLibInitializationCallback() {
						@Override
						public void onCOMLibSetupComplete() {
							COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
						}
					});
				}
			} else {
				ReportManagerAPI.info("COMLibServiceBroadcastReceiver", "Not starting service on " + intent.getAction() +
						" simCard: " + simCardOk + " network:" + connected);
			}
		}
	}
}
