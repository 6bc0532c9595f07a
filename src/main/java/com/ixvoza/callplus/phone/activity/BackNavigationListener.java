package com.ixvoza.callplus.phone.activity;

import android.app.Activity;

/**
 * The up button of a screen: closes it, back to where it came from (as in the settings screens).
 */
public class BackNavigationListener extends SettingsNavigationListener {

    public BackNavigationListener(Activity activity) {
        super(activity);
    }
}
