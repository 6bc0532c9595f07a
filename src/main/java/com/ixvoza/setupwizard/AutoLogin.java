package com.ixvoza.setupwizard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.UserInputInterface;
import com.calmetra.wmc.UserInputImpl;
import com.calmetra.wmc.utils.PreferencesHelper;

/**
 * This service is responsible for executing auto-login procedure without showing any UI.
 */
public class AutoLogin extends JobIntentService {
	/**
	 * Convenience static method for enqueuing work
	 *
	 * @param context {@link android.content.Context}, which will be used for enqueuing work.
	 */
	public static void enqueueWork(Context context) {
		enqueueWork(context, AutoLogin.class, 106, new Intent(context, AutoLogin.class));
	}

	@Override
	protected void onHandleWork(Intent intent) {
		Logger.trace("AutoLogin", "New Intent received...");

		String callerPackage = null;
		if (intent != null) {
			callerPackage = intent.getStringExtra("package");
		}

		// Check caller package
		if (callerPackage == null || (callerPackage.equals("com.ixvoza.vodafone360updates") || callerPackage.equals("com.ixvoza.autologinstub"))) {

			if (callerPackage == null) {
				Logger.trace("AutoLogin", "Dropping Intent request | Reason: Received intent without package");
				return;
			}

			Logger.trace("AutoLogin", "Processing Intent...");

			String result = "";
			String resultDesc = "";

			// Get parcelable extra
			Credentials credentials = intent.getParcelableExtra("object");
			if (credentials == null) {
				result = "error";
				resultDesc = "Credentials object is null";
			} else {
				switch (validateCredentials(credentials)) {
					case 0:
						storeCredentials(credentials);
						performRegistration(credentials.getMsisdn());
						return;
					case 1:
						result = "error";
						resultDesc = "Received incorrect MSISDN parameter";
						break;
					case 2:
						result = "error";
						resultDesc = "Received incorrect EMAIL parameter";
						break;
					case 3:
						result = "error";
						resultDesc = "Could not store TOKEN parameter";
						break;
					case 4:
						result = "error";
						resultDesc = "Could not store PIN parameter";
						break;
				}
			}

			sendLoginResult(result, -1, resultDesc);
		} else {
			Logger.warn("AutoLogin", "Dropping Intent request | Reason: Incorrect package name: " + callerPackage);
		}
	}

	/**
	 * Validation of the credentials parameters.
	 *
	 * @param credentials {@code Credentials} object, containing encrypted credentials.
	 *
	 * @return code of validation status. E.g. 0 - if everything is fine.
	 */
	private int validateCredentials(Credentials credentials) {
		boolean valid = true;

		String msisdn = credentials.getMsisdn();
		if (TextUtils.isEmpty(msisdn) || !PhoneNumberUtils.isValidNumber(msisdn)) {
			valid = false;
		}

		return valid ? 0 : 1;
	}

	private void storeCredentials(Credentials credentials) {
		PreferencesHelper.storeMSISDN(this, credentials.getMsisdn());
		PreferencesHelper.storeAutoLoginEmail(this, credentials.getEmail());
		PreferencesHelper.storeAutoLoginToken(this, credentials.getToken());
		PreferencesHelper.storeAutoLoginPin(this, credentials.getPin());
	}

	/**
	 * Performs registration with certain MSISDN.
	 *
	 * @param msisdn Phone number of the user to be used for registration.
	 */
	private void performRegistration(String msisdn) {
		Logger.trace("AutoLogin", "Performing registration...");

		// Do register - mimic setup wizard implicit registration

		UserInputInterface.MSISDNCallback msisdnCallback = UserInputImpl.getMSISDNCallback();
		if (msisdnCallback != null) {
			msisdnCallback.doMSISDNCallback(true, msisdn);
		}

		UserInputImpl.resetRegisterTries();
		UserInputImpl.resetMSISDNCallback();

		// Broadcast auto-login
		PreferencesHelper.broadcastToAutoLogin(this, true);

		Logger.trace("AutoLogin", "Waiting for registration to complete...");
	}

	/**
	 * Send result of auto-login operation to client app.
	 *
	 * @param result     Status code of the auto-login operation.
	 * @param resultCode Result code of the operation.
	 * @param resultDesc Description of how the operation was completed.
	 */
	private void sendLoginResult(String result, int resultCode, String resultDesc) {
		Intent resultIntent = new Intent("com.ixvoza.setupwizard.LOGINRESULT");
		resultIntent.putExtra("package", getPackageName());
		resultIntent.putExtra("result", result);
		resultIntent.putExtra("result_code", resultCode);
		resultIntent.putExtra("result_desc", resultDesc);

		sendBroadcast(resultIntent);

		Logger.trace("AutoLogin", "Broadcasting result...");
	}
}
