/*
 * Listens for SIM state broadcasts and reports a state code to PlatformService, together with the
 * MCC and MNC split out of the SIM operator string. The filter is built in the constructor and
 * exposed by getIntents, so whoever registers the receiver must use it; onReceive then re-reads
 * the SIM state from TelephonyManager on each broadcast rather than relying on the intent's
 * extras.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * This class listen SIM card state Android broadcasts and
 * notify to Callback with such changes
 */
class SIMCardBroadcastReceiver extends BroadcastReceiver 
{
    private static final String ANDROID_INTENT_ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private IntentFilter intents;
    private PlatformService service;

    public SIMCardBroadcastReceiver(PlatformService serv, Context context) 
    {
        super();
        service = serv;
        intents = new IntentFilter();
        intents.addAction(ANDROID_INTENT_ACTION_SIM_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        if(action.equals(ANDROID_INTENT_ACTION_SIM_STATE_CHANGED))
        {
        	onSIMCardChanged(context);
        }
        
    }
    
    private void onSIMCardChanged(Context context)
    {
    	// State codes passed to simCardStateChanged are 0 when the SIM is absent, 1 when an
    	// operator code is known and 2 when a SIM is present without one. MCC and MNC stay empty
    	// except in state 1.
    	int state = 0;
    	String mnc = "";
    	String mcc = "";
    	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	if(tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
    	{
    		state = 0;
    	}
    	else
    	{
    		String operator = tm.getSimOperator();
    		if(!TextUtils.isEmpty(operator))
    		{
    			state = 1;
    			// The first three characters are the MCC and the rest is the MNC; for example, an
    			// operator string of 12345 gives MCC 123 and MNC 45.
    			mnc = operator.substring(3);
    			mcc = operator.substring(0,3);
    		}
    		else
    		{
    			state = 2;
    		}
    	}
    	service.simCardStateChanged(state, mnc, mcc);
    }

    public IntentFilter getIntents() 
    {
        return intents;
    }

}
