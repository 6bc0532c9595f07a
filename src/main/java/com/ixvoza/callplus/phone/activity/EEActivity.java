/*
 * Shows this app's versionName from its own PackageInfo in the ee_version text view. If the
 * PackageManager lookup throws NameNotFoundException, the field is set to an empty string instead.
 */
package com.ixvoza.callplus.phone.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.ixvoza.callplus.R;

/**
 * Activity showing the application version.
 *
 */
public class EEActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_eeactivity);
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.ee_version)).setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			((TextView) findViewById(R.id.ee_version)).setText("");
		}
	}
}
