/*
 * Shows the about screen. onCreateView inflates the layout, and once the activity is available
 * onActivityCreated fills in the version line and sets up the action bar. The action bar stays
 * hidden unless a module flag for a full-screen about page is enabled; otherwise it shows a back
 * button and a title. The shared TypedValue holds the resolved back icon, which both the action
 * bar and the back action read.
 */
package com.calmetra.wmc.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.modules.ModuleManager;

public class SettingsAboutFragment extends BaseFragment {

    private FragmentActivity mActivity;

    /**
     * Shared by addActionBar and the back action; its resourceId is only meaningful once
     * addActionBar has resolved the back icon attribute into it.
     */
    private TypedValue tv = new TypedValue();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        TAG = "SettingsAboutFragment";

        return inflater.inflate(R.layout.settings_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();

        if (mActivity != null) {

            setUIComponents();
        }
    }

    private void setUIComponents() {
        addActionBar();

        // Joins the version label and the app version string with a single space between them.
        String vName = getActivity().getString(R.string.setting_about_version) + " "
            + getActivity().getString(R.string.app_name_version);

        TextView tvVersion = (TextView)mActivity.findViewById(R.id.tv_about_version);
        tvVersion.setText(vName);
    }

    private void addActionBar() {
        ActionBar actionBar = (ActionBar)getView().findViewById(R.id.ab_actionbar);

        // The action bar is hidden unless the "settings_full_screen_about_enabled" argument of the
        // "More" module is on; only then are the back button and title configured.
        if(!ModuleManager.isBoolArgumentEnabledName("More",
                "settings_full_screen_about_enabled")){
            actionBar.setVisibility(View.GONE);

        } else {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowBackEnabled(true);
            actionBar.setDisplayShowSubtitleEnabled(false);
            actionBar.setBackAction(createBackAction());
            actionBar.showLineBelow(false);
            this.getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, tv, true);
            actionBar.setBackIcon(tv.resourceId);
            actionBar.setDisplayShowTitleIconEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.setting_about_title));
        }
    }

    private IAction createBackAction() {
        IAction action = new IAction() {

            @Override
            public void performAction(View view) {
                // Routes the back button through the activity, so SettingsAbout's onBackPressed
                // also drops the transition animation.
                mActivity.onBackPressed();
            }

            @Override
            public int getDrawable() {
                // Returns whatever tv last resolved, which is the back icon after addActionBar has
                // run.
                return tv.resourceId;
            }
        };
        return action;
    }
}
