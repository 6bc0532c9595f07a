/*
 * Shows the contact display settings for name format and sort order. Each row opens a
 * DisplayOptionsDialog, mode 0 for name format and 1 for sort order, and two status lines show the
 * values stored under Constants.SP_NAME. The activity registers as a preference listener from
 * onCreate until onDestroy, so a change to either key re-runs refreshStatus.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.dialog.DisplayOptionsDialog;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Constants;

public class SettingsDisplayOptionsActivity extends BaseFragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_settings_display_options);
        getCallplusActionBar().setTitle(R.string.c_setting_display_options);
        getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Mode 0 and the "NAME_FORMAT" tag select the name format choice.
        findViewById(R.id.c_settings_display_options_format_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisplayOptionsDialog
                        .newInstance(0)
                        .show(getFragmentManager(), "NAME_FORMAT");
            }
        });

        // Mode 1 and the "SORT_BY" tag select the sort order choice.
        findViewById(R.id.c_settings_display_options_sort_by).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisplayOptionsDialog
                        .newInstance(1)
                        .show(getFragmentManager(), "SORT_BY");
            }
        });

        // Fills the status lines once from the stored values; later updates come only through the
        // listener.
        refreshStatus();
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        // Registered for the activity's whole lifetime, so changes made while a dialog is on top
        // still refresh the text.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        // Removed in onDestroy to match the registration in onCreate.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Re-reads both keys on every call, so the text reflects the stored values at that moment
     * rather than cached state.
     */
    protected void refreshStatus() {
        TextView nameTextView = (TextView) findViewById(R.id.c_setting_display_options_name_format_status);
        TextView sortTextView = (TextView) findViewById(R.id.c_setting_display_options_sort_by_status);
        SharedPreferences prefs = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
        // A missing key defaults to 0, so the "first" wording shows. Values other than 0 or 1
        // leave the text as it was.
        int mValue = prefs.getInt("SETTINGS_DISPLAY_OPTION_FORMAT_NAME", 0);
        switch (mValue) {
            case 0:
                nameTextView.setText(R.string.c_setting_display_options_name_format_first);
                break;
            case 1:
                nameTextView.setText(R.string.c_setting_display_options_name_format_last);
                break;
        }
        // Same scheme for sort order: 0 or missing shows "first", 1 shows "last", and other values
        // leave the text unchanged.
        mValue = prefs.getInt("SETTINGS_DISPLAY_OPTION_SORT_BY", 0);
        switch (mValue) {
            case 0:
                sortTextView.setText(R.string.c_setting_display_options_sort_by_first);
                break;
            case 1:
                sortTextView.setText(R.string.c_setting_display_options_sort_by_last);
                break;
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key in the same preferences file are ignored.
        if ("SETTINGS_DISPLAY_OPTION_SORT_BY".equals(key) ||
                "SETTINGS_DISPLAY_OPTION_FORMAT_NAME".equals(key)) {
            // The refresh is handed to CallbackManager.runOnUi rather than run directly in this
            // callback.
            CallbackManager.runOnUi(new Runnable() {
                @Override
                public void run() {
                    refreshStatus();
                }
            });
        }
    }

}
