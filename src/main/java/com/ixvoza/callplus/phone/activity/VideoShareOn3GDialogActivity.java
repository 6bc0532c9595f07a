/*
 * A dialog-styled prompt shown when video over mobile data is turned off. OK stores the setting as
 * enabled in the app's private preferences, notifies settings listeners, sends a local broadcast
 * and closes. "Not now" closes without changing anything.
 */
package com.ixvoza.callplus.phone.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusSettingsImpl;
import com.ixvoza.callplus.utils.Constants;

public class VideoShareOn3GDialogActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The title must be removed before setContentView, because Android rejects window feature
        // requests made after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.c_dialog_simple_request);

        final TextView title = (TextView) findViewById(R.id.dialog_simple_request_title);
        title.setText(getString(R.string.c_video_setting3g_disabled_dialog_title));

        final TextView message = (TextView) findViewById(R.id.dialog_simple_request_message);
        message.setText(getString(R.string.c_video_setting3g_disabled_dialog_description));

        final TextView okButton = (TextView) findViewById(R.id.dialog_simple_request_positive_btn);
        okButton.setText(getString(R.string.c_ok_button));
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE);
                // commit() writes synchronously, so the stored value is already in place before
                // the notification and broadcast that follow.
                sp.edit().putBoolean("SETTINGS_CALL_VIDEOCALL_DATA", true).commit();
                ICPlusSettingsImpl.notifyVideoshareAllowedNetworksChanged();

                // The broadcast goes through LocalBroadcastManager, so only receivers registered
                // with it in this process get it.
                final Intent i = new Intent("ACTION_VIDEOSHARE_ICON_CLICK");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                finish();
            }
        });

        final TextView cancelButton = (TextView) findViewById(R.id.dialog_simple_request_negative_btn);
        cancelButton.setText(getString(R.string.c_video_setting3g_disabled_dialog_not_now_button));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

}
