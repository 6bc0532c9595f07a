/*
 * Background job that requests a GCM registration token for the stored sender value and reports
 * the result through local broadcasts: registration_complete with the token as the "token" extra,
 * or registration_failed.
 */
package com.calmetra.wmc.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.kryptonite.Kryptonite;

public class RegistrationIntentService extends JobIntentService {

	public static void enqueueWork(Context context) {
		// Work is queued under job id 104 for this component, and onHandleWork then runs it off
		// the main thread.
		enqueueWork(context, RegistrationIntentService.class, 104,
				new Intent(context, RegistrationIntentService.class));
	}

	@Override
	protected void onHandleWork(Intent intent) {
		String token;

		try {
			synchronized ("RegistrationIntentService") {
				InstanceID instanceID = InstanceID.getInstance(this);
				token = instanceID.getToken(new Kryptonite().getValue(11), "GCM", null);
				Logger.debug("RegistrationIntentService", "GCM Registration Token: " + token);
			}
		} catch (Exception e) {
			// Any failure while fetching the token sends registration_failed and returns before
			// the success broadcast, so each run sends only one of the two broadcasts.
			Logger.debug("RegistrationIntentService", "Failed to complete token refresh:" + e.getMessage());
			LocalBroadcastManager.getInstance(this).
					sendBroadcast(new Intent("registration_failed"));
			return;
		}

		Intent registrationComplete = new Intent("registration_complete");
		registrationComplete.putExtra("token", token);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
