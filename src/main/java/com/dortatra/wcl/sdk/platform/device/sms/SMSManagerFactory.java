/*
 * Picks one SMS sending implementation by trying candidates in enum order, keeping the first that
 * loads, and then calling setup on it. Platform variants are gated on SDK level. Vendor variants
 * are gated on their listed classes being present and on their constructors not throwing. Any
 * Throwable is logged at debug level and the next candidate is tried. SINGLE_SIM comes last and
 * has no precondition of its own.
 */
package com.dortatra.wcl.sdk.platform.device.sms;

import android.content.Context;
import android.os.Build;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

public class SMSManagerFactory
{
	private static final String TAG = "COMLib.SMSManagerFactory";
	
	/**
	 * Declaration order is the probing priority, because values() returns constants in that order.
	 * Moving a constant changes which implementation wins on devices where more than one could
	 * load.
	 */
	private static enum SMSManager
	{
		API_23,
		API_22,
		MEDIATEK,
		SAMSUNG,
		LG,
		HTC,
		MULTI_SIM,
		MSIM,
		API_21,
		SINGLE_SIM
	}
	
	public static SMSManagerBase newSMSManager(
			final Context context, final DeviceController deviceController, final boolean isMultiSim)
	{
		SMSManagerBase smsManager = null;
		final ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		
		for (SMSManager smsManagerType : SMSManager.values())
		{
			try
			{
				switch(smsManagerType)
				{
					case API_23:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							smsManager = new SMSManagerAPI23(deviceController);
						break;
					
					case API_22:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
							smsManager = new SMSManagerAPI22(deviceController);
						break;
						
					case MEDIATEK:
						// Class.forName with initialize set to false only checks, through the
						// system class loader, that each listed class exists. A
						// ClassNotFoundException is caught below and moves the loop on.
						for (final String className : SMSManagerMediaTek.ClassLoader.DEPENDENCIES)
							Class.forName(className, false, classLoader);
						smsManager = new SMSManagerMediaTek();
						break;
						
					case SAMSUNG:
						for (final String className : SMSManagerSamsung.ClassLoader.DEPENDENCIES)
							Class.forName(className, false, classLoader);
						smsManager = new SMSManagerSamsung(deviceController);
						break;
						
					case LG:
						for (final String className : SMSManagerLG.ClassLoader.DEPENDENCIES)
							Class.forName(className, false, classLoader);
						smsManager = new SMSManagerLG(deviceController);
						break;
						
					case HTC:
						for (final String className : SMSManagerHtc.ClassLoader.DEPENDENCIES)
							Class.forName(className, false, classLoader);
						smsManager = new SMSManagerHtc();
						break;
						
					case MULTI_SIM:
						for (final String className : SMSManagerMultiSim.ClassLoader.DEPENDENCIES)
							Class.forName(className, false, classLoader);
						smsManager = new SMSManagerMultiSim();
						break;
						
					case MSIM:
						for (final String className : SMSManagerMSim.ClassLoader.DEPENDENCIES)
							Class.forName(className, false, classLoader);
						smsManager = new SMSManagerMSim();
						break;
						
					case API_21:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							smsManager = new SMSManagerAPI21(deviceController);
						break;
						
					case SINGLE_SIM:
					default:
						smsManager = new SMSManagerSingleSIM(context);
						break;
				}
			}
			catch (final Throwable t)
			{
				ReportManagerAPI.debug(TAG, "failed to load " + smsManagerType + ": " + t.getMessage());
				continue;
			}
			if (smsManager != null)
			{
				// Unless the device is multi-SIM, any winner other than API_23 or SINGLE_SIM is
				// swapped for the single-SIM implementation. For example, API_22 loading on a
				// single-SIM device is logged and returned as SINGLE_SIM.
				if ((smsManagerType != SMSManager.API_23) && (smsManagerType != SMSManager.SINGLE_SIM) && !isMultiSim)
				{
					smsManagerType = SMSManager.SINGLE_SIM;
					smsManager = new SMSManagerSingleSIM(context);
				}
				ReportManagerAPI.info(TAG, "loaded " + smsManagerType);
				break;
			}
		}
		// setup is called once, only on the instance that was finally chosen.
		smsManager.setup(context);
		return (smsManager);
	}
	
	private SMSManagerFactory()
	{
	}
}
