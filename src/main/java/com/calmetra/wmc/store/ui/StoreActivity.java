/*
 * Hosts the sticker store screen. It sets up the activity's action bar and, on a fresh start only,
 * clears the store-update flag and places a StorePagerFragment into the fl_fragment_root
 * container. Menu-key releases and back presses go first to the fragment held there, and the
 * activity's default handling runs only when that fragment lets them through. Enter and exit
 * animations are paired in onCreate and finish, and run only when Utils.canAnimateActivity allows.
 */
package com.calmetra.wmc.store.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

public class StoreActivity extends AbstractFragActivity {
    private ActionBar mActionBar;

    private StorePagerFragment mFragment;

    @Override
    public void onCreate(Bundle icicle) {
        // The enter transition is overridden before super.onCreate so that it applies to this
        // activity's own opening.
        if (Utils.canAnimateActivity()) {
            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        }

        super.onCreate(icicle);

        setContentView(R.layout.store_activity);

        addActionBar();

        // With a saved state, the fragment manager brings back the earlier fragment, so adding one
        // here would stack a second pager. The update flag is also cleared only on a fresh start.
        if (icicle == null) {
            // Clear store notification
            Preferences.setStickerStoreUpdateAvailable(this, false);

            mFragment = new StorePagerFragment();
            replaceFragment(mFragment, false);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // A true return from the fragment consumes the key. When mFragment is null, as it is
            // after the activity is recreated, the menu key is still consumed by returning true.
            if (mFragment != null && !mFragment.onKeyUp(keyCode, event)) {
                return super.onKeyUp(keyCode, event);
            }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * The current fragment is hidden rather than removed, so its state survives under the new one.
     * When addToBackStack is true, popping the stack undoes both the add and the hide.
     */
    protected void replaceFragment(Fragment fragment, boolean addToBackStack) {
        // Perform the fragment replacement
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // If there is some fragment shown in fragment root, hide it to be replaced
        // by another
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fl_fragment_root);
        if (current != null) {
            ft.hide(current);
        }
        // Add fragment to the root layout element
        ft.add(R.id.fl_fragment_root, fragment);
        // Add to back stack to be possible to return to this state
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // Commit the FragmentTransaction
        ft.commit();
    }

    private void addActionBar() {
        mActionBar = (ActionBar) findViewById(R.id.ab_actionbar);

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowBackEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setTitle(getString(R.string.stickers_store_title));
        mActionBar.setDisplayShowTitleIconEnabled(true);
        mActionBar.setDisplayShowSubtitleEnabled(false);
        mActionBar.hideStatusRollout(false, null, null);

        mActionBar.setTitleIcon(WmcApplication.getAttributeId(R.attr.actionBarVodafoneIcon));
        mActionBar.showLineBelow(true);

        // The up arrow calls onBackPressed, so it passes through the same fragment check as the
        // back key.
        mActionBar.setHomeAsUpAction(new IAction() {
            @Override
            public void performAction(View v) {
                onBackPressed();
            }

            @Override
            public int getDrawable() {
                return 0;
            }
        });
    }

    @Override
    public void finish() {
        // The close animation is set after super.finish, which is the point at which the pending
        // transition for leaving is picked up.
        super.finish();

        if (Utils.canAnimateActivity()) {
            overridePendingTransition(R.anim.activity_open_scale,
                    R.anim.activity_close_translate);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.fl_fragment_root);
        // Default back handling runs when the container is empty, when it holds another fragment
        // type, or when the pager's onBackPressed returns true. A false return means the pager
        // used the back press itself.
        if (fragment == null || !(fragment instanceof StorePagerFragment) ||
                ((StorePagerFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
