package com.ixvoza.callplus.phone.activity;

import android.app.Activity;
import android.view.View;

/**
 * The up button of a settings screen: closes the screen, back to the settings list.
 */
public class SettingsNavigationListener implements View.OnClickListener {

    private final Activity mActivity;

    public SettingsNavigationListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        mActivity.finish();
    }
}
