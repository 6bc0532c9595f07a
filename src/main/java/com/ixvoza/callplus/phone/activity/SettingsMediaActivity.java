/*
 * Media settings screen: it sets the layout, action-bar title and navigation listener, and a click
 * on the clear view opens a ClearConfirmDialog built from title, message, OK and cancel strings.
 * The home item closes the screen; any other menu item goes to the superclass.
 */
package com.ixvoza.callplus.phone.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.dialog.ClearConfirmDialog;

public class SettingsMediaActivity extends ToolbarActivity
{

    private static String className = SettingsMediaActivity.class.getName();
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_settings_media);


        // Up navigation is handled by SettingsNavigationListener, while the home menu item is
        // handled separately in onOptionsItemSelected.
        getCallplusActionBar().setUpNavigation(new SettingsNavigationListener(this));
        getCallplusActionBar().setTitle(R.string.c_general_settings_media);
    }

    public void onClick(View pView)
    {
        if (pView.getId() == R.id.settings_media_clear)
        {
        ClearConfirmDialog aClearConfirmDialog = ClearConfirmDialog.newInstance(getString(R.string.c_settings_media_clear_title),getString(R.string.c_clear_all_content_confirmation),
                    getString(R.string.c_ok_button), getString(R.string.c_cancel));
            // Shown with an empty tag, so it cannot be looked up later by tag.
            aClearConfirmDialog.show(getSupportFragmentManager(), "");
        }
        else if (pView.getId() == R.id.settings_help_tec)
        {
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean aHandle = false;
        switch (item.getItemId())
        {
            // The home item finishes the activity directly and reports the event as handled.
            case android.R.id.home:
                finish();
                aHandle = true;
                break;
            default:
                aHandle = super.onOptionsItemSelected(item);
                break;
        }
        return aHandle;
    }
}
