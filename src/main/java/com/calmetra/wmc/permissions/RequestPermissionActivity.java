/*
 * Shows a blocking screen while SMS or storage permission is missing. It puts a permissions-denied
 * fragment in its content area and adds a more action to the action bar that leads to settings.
 * onCreate sets up the action bar and adds the fragment on a fresh start, and onResume re-checks
 * the permissions each time the user returns. The settingsDialogOpen flag is shared between the
 * more action and the dialog's listeners. Back either leaves normally or sends the task to the
 * background, depending on the same two permissions.
 */
package com.calmetra.wmc.permissions;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.AbstractAction;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.settings.ui.MainSettingsFragment;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;

public class RequestPermissionActivity extends AbstractFragActivity
{
    /**
     * Set when the more action opens the settings dialog and cleared by the dialog's item or
     * dismiss listener; while it is true, taps on the more action do nothing.
     */
    private boolean settingsDialogOpen = false;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Plays the enter animation pair; finish() plays the matching exit pair.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permissions_missing_activity);

        showMultipleClientsDialogIfNeeded();

        // Runs only on a fresh start; after recreation, the fragment manager restores the fragment
        // already in the container.
        if (savedInstanceState == null)
        {
            replaceFragment(new PermissionsDeniedFragment());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        PermissionHelper.refreshUXContext("oobe");

        // Closes the screen once both SMS and storage are granted, for example after the user
        // grants them in system settings and comes back; below Android M this check never passes,
        // so the screen stays open.
        if (AppUtils.hasAndroidM() && PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_SMS) && PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE))
        {
            finish();
        }
    }

    /**
     * Swaps the fragment in fl_fragment_root. The settings fragment gets 0, meaning no animation,
     * for enter and pop-enter and keeps only the exit animations; any other fragment gets the full
     * enter, exit and pop animation set.
     */
    protected void replaceFragment(Fragment fragment)
    {
        // Create fragment transaction
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // check if it's the settings fragment and apply the appropriate animation
        if (fragment instanceof MainSettingsFragment)
        {
            transaction.setCustomAnimations(0, R.anim.exit, 0, R.anim.pop_exit);
        }
        else
        {
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        }

        // Replace fragment
        transaction.replace(R.id.fl_fragment_root, fragment);

        // Commit transaction
        transaction.commit();
    }

    /**
     * Runs only if the layout has an action bar. It shows just the app name as title, hides home,
     * up, back, title icon and subtitle, and adds the more action.
     */
    private void showMultipleClientsDialogIfNeeded()
    {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowBackEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowTitleIconEnabled(false);
            actionBar.setDisplayShowSubtitleEnabled(false);
            actionBar.setTitle(getString(R.string.m_app_name));
            actionBar.hideStatusRollout(false, null, null);

            TypedValue tv = new TypedValue();
            // Resolves the theme attribute to a drawable resource id, so the more icon follows the
            // current theme; passing true follows attribute references through to the final
            // resource.
            getTheme().resolveAttribute(R.attr.actionBarMoreIcon, tv, true);
            actionBar.addAction(createMoreAction(actionBar, tv.resourceId));
        }
    }

    private IAction createMoreAction(final ActionBar actionBar, final int moreIconResId)
    {
        IAction action = new AbstractAction(moreIconResId)
        {
            @Override
            public void performAction(View v)
            {
                // Ignores the tap while the action bar's search is showing or a settings dialog is
                // already open.
                if (!actionBar.isSearchVisible() && !settingsDialogOpen)
                {
                    settingsDialogOpen = true;
                    showSettingsDialog(actionBar);
                }
            }
        };

        return action;
    }

    private void showSettingsDialog(final ActionBar actionBar)
    {
        // Builds a non-persistent, top-placed dialog with event subscription, one Settings item
        // and a dismiss action.
        final DialogConfig.Builder builder = new DialogConfig.Builder(3, 2)
                .dialogId("Chat list action bar actions").persistent(false).setEventSubscription(true)
                .setChoiceMode(3).setDialogOnTop(true).setDialogOnMiddle(false);

        builder.addItem(getString(R.string.options_settings), new SelectionListener()
        {
            @Override
            public void onSelection(final DialogFragment fragment)
            {
                // Dismisses the dialog before opening settings; settings open only when the action
                // bar reference is non-null.
                DialogManager.dismissDialog(fragment);
                // Cleared here and by the dismiss action below.
                settingsDialogOpen = false;

                if (actionBar != null)
                {
                    actionBar.animateShowLineBelow(true);

                    // Open settings
                    startActivity(IntentUtils.openSettings(RequestPermissionActivity.this));
                }
            }
        });
        // However the dialog goes (back, a tap outside, a pause), the more action opens it again.
        builder.setDismissAction(new SelectionListener()
        {
            @Override
            public void onSelection(final DialogFragment fragment)
            {
                DialogManager.dismissDialog(fragment);
                settingsDialogOpen = false;
            }
        });

        settingsDialogOpen = true;

        // Display dialog
        DialogManager.createDialog(builder.build());
        actionBar.animateShowLineBelow(true);

    }

    @Override
    public void onBackPressed()
    {
        // Back behaves normally only when both permissions are granted. Otherwise moveTaskToBack
        // moves the whole task to the background without finishing this activity, so the screen is
        // still there when the app returns.
        if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_SMS) && PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE))
        {
            super.onBackPressed();
        }
        else
        {
            moveTaskToBack(true);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish so the exit animation pair replaces the default transition.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }
}
