/*
 * Hosts the speed-dial picker layout and labels it with the chosen slot. Back navigation, the
 * title and the subtitle are set only when the launching intent carries a slot index.
 */
package com.ixvoza.callplus.phone.activity;

import android.os.Bundle;
import android.view.View;

import com.ixvoza.callplus.R;

public class SpeedDialPickerActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.c_speed_dial_picker_layout);

        int speedDialPosition = getIntent().getIntExtra(
                SpeedDialActivity.SPEED_DIAL_ENTRY, -1);
        if (speedDialPosition != -1) {
            getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            getCallplusActionBar().setTitle(R.string.c_speed_dial);
            // The subtitle shows the slot as a one-based number; for example, slot index 0 is
            // shown as "1".
            getCallplusActionBar().setSubTitle(getString(R.string.c_speed_dial_picker_subtitle, Integer.toString(speedDialPosition + 1)));

        }
    }
}
