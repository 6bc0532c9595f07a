package com.calmetra.wmc.settings;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;

/**
 * Hosts the FAQ fragment directly in android.R.id.content, with no layout of its own.
 */
public class SettingsFaqs extends AbstractFragActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState == null) {
            // Create a new Fragment to be placed in the activity layout
            FaqsFragment firstFragment = new FaqsFragment();

            // In case this activity was started with special instructions
            // from an Intent, pass the Intent's extras to the fragment as
            // arguments
            firstFragment.setArguments(getIntent().getExtras());

            // Add the fragment to the activity's content view
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, firstFragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the exit animation so leaving the FAQ screen has no transition; it must follow
        // super.onBackPressed(), which starts the finish.
        overridePendingTransition(0, 0);
    }
}
