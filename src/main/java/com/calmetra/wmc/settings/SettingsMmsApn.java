/*
 * Hosts the MMS APN settings fragment in the content view and lets back leave the screen only once
 * that fragment saves its settings.
 */
package com.calmetra.wmc.settings;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

/**
 * Activity to display the MMS service settings options
 */
public class SettingsMmsApn extends AbstractFragActivity {

    /**
     * APN settings fragment
     */
    private SettingsMmsApnFragment apnFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            apnFragment = new SettingsMmsApnFragment();
            apnFragment.setArguments(getIntent().getExtras());

            // Commit APN settings fragment
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, apnFragment).commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // looked up by container id to keep onBackPressed working.
            apnFragment = (SettingsMmsApnFragment) getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        // Back stays on the screen while saveSettings returns false.
        if (apnFragment.saveSettings()) {
            super.onBackPressed();
        }
    }

}
