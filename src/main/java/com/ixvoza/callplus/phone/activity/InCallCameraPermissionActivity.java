/*
 * Screen shown when the camera permission is needed. Its button opens this app's system
 * application-details settings page and closes the screen; its back control just closes it. The
 * explanatory text comes from an HTML string resource and is set in onResume, so it is rebuilt
 * each time the screen returns to the foreground.
 */
package com.ixvoza.callplus.phone.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.callplus.R;

public class InCallCameraPermissionActivity extends Activity {
    private TextView enablePermissionText;
    private Button enablePermissionButton;
    private LinearLayout backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.c_incall_camera_permission);
        enablePermissionText = (TextView) findViewById(R.id.enable_camera_permission_text);
        enablePermissionButton = (Button) findViewById(R.id.enable_camera_permission_button);
        backButton = (LinearLayout) findViewById(R.id.enable_camera_permission_back);
        enablePermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package-scheme URI built from this app's own package name makes
                // ACTION_APPLICATION_DETAILS_SETTINGS open the details page of this app, where its
                // permissions can be changed.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                finish();
            }
        });
        backButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        ((TextView)enablePermissionText.findViewById(R.id.enable_camera_permission_text)).setText(Html.fromHtml(getResources().getString(R.string.c_camera_permissions_menu)));
        super.onResume();
    }
}
