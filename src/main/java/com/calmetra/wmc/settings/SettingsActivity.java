package com.calmetra.wmc.settings;

import android.os.Bundle;
import android.util.TypedValue;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;

/**
 * Activity to display the settings options
 */
public class SettingsActivity extends AbstractFragActivity {

    /**
     * Action bar
     */
    private ActionBar actionBar;

    /**
     * Settings fragment
     */
    private SettingsFragment settingsFragment;

    /**
     * Resolved back icon attribute
     */
    private TypedValue backIconValue = new TypedValue();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the instance made by the field initializer, so each creation resolves into a
        // fresh value.
        backIconValue = new TypedValue();
        setContentView(R.layout.settings_activity);

        // Init action bar view
        initActionBar();

        // On recreation the fragment manager restores the fragment itself, and adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            // Init fragment
            initFragment();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Verify if settings fragment is defined
        if (settingsFragment == null) {
            // After recreation onCreate skipped initFragment, so the restored fragment is taken
            // from the fragment manager (also while a page opened from it is shown), and a new
            // one is created only when none exists.
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("Settings");
            if (settingsFragment == null) {
                initFragment();
            }
        }

    }

    /**
     * Method to init settings fragment
     */
    private void initFragment() {
        settingsFragment = new SettingsFragment();
        // Extras may be null, in which case the fragment gets no arguments.
        settingsFragment.setArguments(getIntent().getExtras());

        // Commit settings fragment
        getSupportFragmentManager().beginTransaction().add(R.id.fl_fragment_root, settingsFragment, "Settings")
                .commit();
    }

    /**
     * Method to init action bar view
     */
    private void initActionBar() {
        actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setTitle(getString(R.string.dialog_settings));
        actionBar.hideStatusRollout(false, null, null);

        // When the theme lacks the attribute the value stays untouched, so resourceId stays 0.
        getTheme().resolveAttribute(R.attr.actionBarBackIcon, backIconValue, true);
        actionBar.setBackIcon(backIconValue.resourceId);
    }

    /**
     * Method to set an action on the back button
     *
     * @param action action
     */
    public void setActionBarBackAction(IAction action) {
        actionBar.setBackAction(action);
    }

    /**
     * Method to update title
     */
    public void setTitle(String title) {
        actionBar.setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // The back action proceeds only when the fragment reports true. Otherwise it has handled
        // back internally.
        if (settingsFragment.updateBackState()) {
            super.onBackPressed();
        }
    }

}
