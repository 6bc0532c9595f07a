/*
 * Passes system call broadcasts on to PhoneStatusService as explicit service intents. An
 * outgoing-call broadcast becomes an outgoing action carrying the dialled number. Every other
 * broadcast becomes a state-change action carrying the telephony state when it is present.
 */
package com.ixvoza.callplus.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixvoza.callplus.phone.service.PhoneStatusService;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver
{

	private static final String	LOGTAG	= PhoneStateBroadcastReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ( Intent.ACTION_NEW_OUTGOING_CALL.equals( action ) )
		{
			String callUser = intent.getStringExtra( Intent.EXTRA_PHONE_NUMBER );
			
			// The action strings are plain literals, not the platform constants, so
			// PhoneStatusService has to match these exact values.
			Intent phoneStatusIntent = new Intent( context, PhoneStatusService.class ).setAction( "ACTION_NEW_OUTGOING_CALL" )
			        .putExtra( PhoneStatusService.EXTRA_CALL_USER, callUser );
			context.startService( phoneStatusIntent );
		}
		else
		{
			String phoneState = intent.getStringExtra( TelephonyManager.EXTRA_STATE );
			
			Intent phoneStatusIntent = new Intent( context, PhoneStatusService.class ).setAction( "ACTION_PHONE_STATE_CHANGED" );
			// With no EXTRA_STATE the service is still started, only without the status extra.
			if ( phoneState != null )
			{
				phoneStatusIntent.putExtra( PhoneStatusService.EXTRA_CALL_STATUS, phoneState );
			}
			context.startService( phoneStatusIntent );
		}
	}
}
