package com.calmetra.wmc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calmetra.wmc.utils.PreferencesHelper;

/**
 * This activity will receive intents with the action "com.calmetra.wmc.intent.action.WIZARD_STATE"
 * and return an intent result with the state of the setup wizard and of the provisioning.
 */
public class ExternalInformation extends AbstractFragActivity {
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			// Any other action gets no result and just finishes, so this activity never shows UI.
			if (!TextUtils.isEmpty(action) && action.equals("com.calmetra.wmc.intent.action.WIZARD_STATE")) {
				intent = new Intent();				
				// Unaccepted terms always report wizard_not_initiated, whether or not the wizard
				// has been shown.
				if (!PreferencesHelper.getTermsAndConditionsAcceptance(this)) {
					intent.putExtra("extra_wizard_state", "wizard_not_initiated");
				} else if (PreferencesHelper.hasWizardBeenShown(this)) {
					intent.putExtra("extra_wizard_state", "wizard_finished");
				} else {
					intent.putExtra("extra_wizard_state", "wizard_initiated");
				}
				// The provisioning state is a boolean: whether remote configuration has been
				// received.
				intent.putExtra("extra_provisioning_state", PreferencesHelper.wasRemoteConfigurationReceived());
				setResult(RESULT_OK, intent);
                finish();
			}
		}
        finish();
	}
	
}
