/*
 * Hosts the file transfer settings fragment directly in the activity's content view and leaves
 * without a transition animation on back.
 */
package com.calmetra.wmc.settings;

import android.os.Bundle;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.settings.ui.FileTransferSettingsFragment;

/**
 * Activity to display the file transfers settings options
 */
public class SettingsFileTransfers extends AbstractFragActivity {

    /**
     * File transfer settings fragment
     */
    private FileTransferSettingsFragment transferFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first creation adds the fragment, because after recreation the fragment manager
        // restores it and adding again would stack a second copy.
        if (savedInstanceState == null) {
            transferFragment = new FileTransferSettingsFragment();
            transferFragment.setArguments(getIntent().getExtras());

            // Commit file transfer settings fragment
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, transferFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(0, 0);
    }

}
