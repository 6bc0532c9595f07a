/*
 * Hosts the about screen. On first creation it adds a SettingsAboutFragment to the content area,
 * passing the launching intent's extras as its arguments. Back navigation finishes without a
 * transition animation.
 */
package com.calmetra.wmc.settings;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

public class SettingsAbout extends AbstractFragActivity {

    /* Fragment of this activity */
    private SettingsAboutFragment mSettingsAboutFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mSettingsAboutFragment = new SettingsAboutFragment();
            mSettingsAboutFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mSettingsAboutFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0, 0 removes the exit animation for the finish that the call above starts.
        overridePendingTransition(0, 0);
    }
}
