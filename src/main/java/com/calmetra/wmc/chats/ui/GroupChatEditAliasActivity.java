/*
 * Shows a GroupChatAliasFragment inside base_layout's root container, and fades out when finished.
 */
package com.calmetra.wmc.chats.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;

public class GroupChatEditAliasActivity extends AbstractFragActivity {

    @Override
    public void onCreate(final Bundle savedInstanceStateParam) {
        super.onCreate(savedInstanceStateParam);
        setContentView(R.layout.base_layout);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, so no second copy is stacked.
        if (savedInstanceStateParam == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            final GroupChatAliasFragment settingsFragment = new GroupChatAliasFragment();
            fragmentTransaction.replace(R.id.rl_root, settingsFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation (0) for the screen below, and a fade-out for this one.
        this.overridePendingTransition(0, android.R.anim.fade_out);
    }
}
