/*
 * Hosts the phone-permission layout; finish() passes 0 for both animations, so the activity closes
 * with no transition.
 */
package com.calmetra.wmc.permissions;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;

public class RequestPhonePermissionActivity extends AbstractFragActivity
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		setContentView(R.layout.permission_phone_activity);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(0, 0);
	}
}
