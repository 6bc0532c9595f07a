/*
 * Handles each non-null intent on the service's worker thread: hands this service to SecLib as its
 * context, runs a blocking log upload, then cancels any alarm and pending intent set for this
 * service, logging and swallowing an IllegalStateException.
 */
package com.ixvoza.lib.sec.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.lib.sec.utils.LogUtils;

public class LoggerService extends IntentService
{
	public LoggerService() {
		super("WorkerIntentService");
	}
	
	@Override
	public final void onHandleIntent(Intent intent) {
		
		LogUtils.v("LoggerService.onHandleIntent()");

		try
		{
			if (intent != null) {
				SecLib.setContext(this);
				SecLib.blockingLogUpload();			
				Intent i = new Intent(this, LoggerService.class);
		        // An intent equal to one already wrapped finds the existing PendingIntent, so the
		        // cancels below act on that one.
		        PendingIntent p = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
				if (p != null) {
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarmManager.cancel(p);
					p.cancel();
			    }
			}

		}
		catch (IllegalStateException e)
		{
			// ignore
			LogUtils.d("Ignoring IllegalStateException: "+e.getMessage());
		}
	}
}
