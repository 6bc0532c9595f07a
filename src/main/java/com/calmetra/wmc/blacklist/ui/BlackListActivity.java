/*
 * Hosts the blocked-contacts screen. On first creation it places a BlackListFragment in the
 * fragment root container; after recreation it looks up the restored fragment instead. It sets up
 * the top action bar with a title and a back button that finishes the activity. Key presses are
 * routed to the fragment: the menu key opens its overflow menu, and the back key leaves its edit
 * mode when that mode is active. Opening and closing use paired transition animations.
 */
package com.calmetra.wmc.blacklist.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.settings.ui.MainSettingsFragment;

/**
 * Displays a list of blocked contacts. The user can edit this list by unblocking selected contacts.
 */
public class BlackListActivity extends AbstractFragActivity {

    /**
     * Held so that key events can reach the fragment. It stays null if the restored fragment in
     * the container is not a BlackListFragment, and then only the default key handling applies.
     */
    private BlackListFragment blackListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The opening transition here is the reverse of the one applied in finish.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // Must follow setContentView, because the action bar it configures is looked up in the
        // inflated layout.
        showMultipleClientsDialogIfNeeded();

        // The fragment is created only on first launch. After recreation the fragment manager
        // restores it, and this field is taken from the fragment manager.
        if (savedInstanceState == null) {
            blackListFragment = new BlackListFragment();
            replaceFragment(blackListFragment);
        } else {
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fl_fragment_root);
            if (restored instanceof BlackListFragment) {
                blackListFragment = (BlackListFragment) restored;
            }
        }
    }

    protected void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // A MainSettingsFragment enters with no animation (resource 0) and gets only exit
        // animations. Any other fragment gets full enter, exit and pop animations.
        if (fragment instanceof MainSettingsFragment) {
            transaction.setCustomAnimations(0, R.anim.exit, 0, R.anim.pop_exit);
        } else {
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit,
                    R.anim.pop_enter, R.anim.pop_exit);
        }
        transaction.replace(R.id.fl_fragment_root, fragment);

        transaction.commit();
    }

    private void showMultipleClientsDialogIfNeeded() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);

        actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));

        actionBar.setTitle(getString(R.string.setting_blocked_list_title));
        actionBar.hideStatusRollout(false, null, null);

        actionBar.setBackAction(new IAction() {
            @Override
            public void performAction(View view) {
                // The flag is set before finish, so it is already in place when the activity
                // pauses.
                setIgnorePauseApplication(true);
                BlackListActivity.this.finish();
            }

            @Override
            public int getDrawable() {
                // Returns no icon resource, because the back icon comes from setBackIcon above.
                return 0;
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Defaults to true, so menu presses and edit-mode back presses are reported as handled and
        // the base activity does not act on them as well.
        boolean result = true;

        // The menu key is consumed even when the fragment reference is null.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (blackListFragment != null) {
                blackListFragment.onOptionsPressed();
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK &&
                blackListFragment != null &&
                blackListFragment.isInEditMode()) {
            // A back press while editing only leaves edit mode and keeps the screen open. A back
            // press outside edit mode goes to the base class handling.
            blackListFragment.hideEditMode();
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so that this closing transition is used. This also covers the
        // finish call made by the back action.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
