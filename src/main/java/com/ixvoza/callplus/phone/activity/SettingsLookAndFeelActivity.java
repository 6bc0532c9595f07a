/*
 * Shows the look-and-feel settings screen with a back navigation and a title, and opens the
 * display-options screen when its row is clicked. Back navigation and the home menu item both
 * finish the activity.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.ixvoza.callplus.R;

public class SettingsLookAndFeelActivity extends BaseFragmentActivity {
    private static final String LOGTAG = SettingsLookAndFeelActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_settings_look_and_feel);

        getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        getCallplusActionBar().setTitle(R.string.c_settings_look_and_feel);

    }

    /**
     * Only the display-option row is handled; clicks from any other view id are ignored.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.settings_display_option) {
            // setFlags replaces all intent flags with FLAG_ACTIVITY_NO_ANIMATION, so the new
            // screen opens without a transition.
            Intent intent = new Intent(getApplicationContext(), SettingsDisplayOptionsActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * The home item finishes the activity; any other item is passed to the base class and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
