/*
 * Builds and holds the device abstraction layer. init creates the subscription manager, telephony
 * manager, call intent reader, SMS and MMS managers, and the call, SMS and MMS providers through
 * their factories; the getters hand them out as interfaces. The SIM count of the new telephony
 * manager decides whether the messaging managers and providers are built as multi-SIM variants,
 * and several factories also receive the device configuration database. Every method synchronizes
 * on this instance, so a getter called from another thread waits for a running init to finish.
 * Before init has run, the getters return null.
 */
package com.dortatra.wcl.sdk.platform.device;

import android.content.Context;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.device.intentreader.call.CallIntentReaderBase;
import com.dortatra.wcl.sdk.platform.device.intentreader.call.CallIntentReaderFactory;
import com.dortatra.wcl.sdk.platform.device.mms.MMSManagerBase;
import com.dortatra.wcl.sdk.platform.device.mms.MMSManagerFactory;
import com.dortatra.wcl.sdk.platform.device.provider.call.CallProviderBase;
import com.dortatra.wcl.sdk.platform.device.provider.call.CallProviderFactory;
import com.dortatra.wcl.sdk.platform.device.provider.mms.MMSProviderBase;
import com.dortatra.wcl.sdk.platform.device.provider.mms.MMSProviderFactory;
import com.dortatra.wcl.sdk.platform.device.provider.sms.SMSProviderBase;
import com.dortatra.wcl.sdk.platform.device.provider.sms.SMSProviderFactory;
import com.dortatra.wcl.sdk.platform.device.sms.SMSManagerBase;
import com.dortatra.wcl.sdk.platform.device.sms.SMSManagerFactory;
import com.dortatra.wcl.sdk.platform.device.subscription.SubscriptionManagerBase;
import com.dortatra.wcl.sdk.platform.device.subscription.SubscriptionManagerFactory;
import com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerBase;
import com.dortatra.wcl.sdk.platform.device.telephony.TelephonyManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceController {

	private SubscriptionManagerBase mSubscriptionManager;
	private TelephonyManagerBase mTelephonyManager;
	private SMSManagerBase mSMSManager;
	private MMSManagerBase mMMSManager;
	private CallProviderBase mCallProvider;
	private SMSProviderBase mSMSProvider;
	private MMSProviderBase mMMSProvider;
	private CallIntentReaderBase mCallIntentReader;

	/**
	 * The telephony manager must exist before the SIM count is read, and every factory after it
	 * depends on that count.
	 */
	public synchronized void init(HashMap<String, ArrayList<DeviceConfigEntry>> deviceDatabase) {

		final Context context = COMLibApp.getContext();

		mSubscriptionManager = SubscriptionManagerFactory.newSubscriptionManager(context, this);

		// On a repeated call, the previous telephony manager is deinitialised before its
		// replacement is built, and it is then passed to the new one's init.
		if (mTelephonyManager != null) {
			mTelephonyManager.deinit(context);
		}

		final TelephonyManagerBase oldTelephonyManager = mTelephonyManager;
		mTelephonyManager = TelephonyManagerFactory.newTelephonyManager(context, this);
		mTelephonyManager.init(context, oldTelephonyManager);
		// Example: a count of 2 sets the flag to true; a count of 1 or 0 sets it to false.
		final boolean isMultiSIMDevice = mTelephonyManager.getSIMCardCount() > 1;
		mCallIntentReader = CallIntentReaderFactory.newCallIntentReader(context, this, deviceDatabase);
		mSMSManager = SMSManagerFactory.newSMSManager(context, this, isMultiSIMDevice);
		mMMSManager = MMSManagerFactory.newMMSManager(context, this, deviceDatabase, isMultiSIMDevice);
		mCallProvider = CallProviderFactory.newCallProvider(context, this, deviceDatabase, isMultiSIMDevice);
		mSMSProvider = SMSProviderFactory.newSMSProvider(context, this, deviceDatabase, isMultiSIMDevice);
		mMMSProvider = MMSProviderFactory.newMMSProvider(context, this, deviceDatabase, isMultiSIMDevice);
	}

	public synchronized ICallIntentReader getCallIntentReader() {
		return mCallIntentReader;
	}

	public synchronized ICallProvider getCallProvider() {
		return mCallProvider;
	}

	public synchronized IMMSManager getMMSManager() {
		return mMMSManager;
	}

	public synchronized IMMSProvider getMMSProvider() {
		return mMMSProvider;
	}

	public synchronized ISMSManager getSMSManager() {
		return mSMSManager;
	}

	public synchronized ISMSProvider getSMSProvider() {
		return mSMSProvider;
	}

	public synchronized ISubscriptionManager getSubscriptionManager() {
		return mSubscriptionManager;
	}

	public synchronized ITelephonyManager getTelephonyManager() {
		return mTelephonyManager;
	}

	/**
	 * Asks the current telephony manager on each call; the flag passed to the factories in init
	 * came from getSIMCardCount, a separate call.
	 */
	public synchronized boolean isMultiSIMDevice() {
		return mTelephonyManager.isMultiSIMDevice();
	}
}
