package com.calmetra.wmc.settings;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

public class SettingsCache extends AbstractFragActivity {

    /* Fragment of this activity */
    private SettingsCacheFragment mSettingsCacheFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First creation adds the fragment. After recreation the reference is looked up again.
        if (savedInstanceState == null) {
            mSettingsCacheFragment = new SettingsCacheFragment();
            mSettingsCacheFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mSettingsCacheFragment).commit();
        } else {
            mSettingsCacheFragment = (SettingsCacheFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment reference is restored when the activity is recreated
        if (mSettingsCacheFragment == null || mSettingsCacheFragment.saveSettings()) {
            // saveSettings in the shown code always returns true, so back always finishes once a
            // fragment reference exists.
            super.onBackPressed();
        }
    }

}
