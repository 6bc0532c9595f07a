/*
 * Base class for this app's fragment-hosting screens that forwards lifecycle events to shared
 * helpers. On create, the static BaseActivityBridgeUtils and this activity's own
 * StackPermissionHelper each receive the event. On resume, both get the activity, the
 * default-phone-app warning is refreshed, and only then does the framework resume run. On pause,
 * only the bridge is told. Subclasses also get small helpers for the action bar and the
 * notification-listener settings screen.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.CallplusActionBar;
import com.ixvoza.callplus.utils.BaseActivityBridgeUtils;
import com.ixvoza.callplus.utils.devices.DeviceCapsUtils;
import com.ixvoza.callplus.utils.stack.StackPermissionHelper;

public abstract class BaseFragmentActivity extends FragmentActivity {

    /**
     * One helper per activity instance, created with the activity and receiving the create and
     * resume events.
     */
    StackPermissionHelper mStackPermissionHelper = new StackPermissionHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivityBridgeUtils.onCreate();
        mStackPermissionHelper.onCreate(this);
    }

    @Override
    protected void onResume() {
        // The helper, the bridge and the warning refresh all run before super.onResume(), so their
        // work is done before the framework finishes resuming.
        mStackPermissionHelper.onResume(this);

        BaseActivityBridgeUtils.onResume(this);
        refreshDefaultPhoneAppStatus();

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseActivityBridgeUtils.onPause();
    }

    public CallplusActionBar getCallplusActionBar() {
        // Returns null when the current layout has no view with this id, and the cast requires
        // that view to be a CallplusActionBar.
        return (CallplusActionBar) findViewById(R.id.cp_action_bar);
    }

    public void onMenuBtnClick(View view) {
    }

    public void showAccessNotificationSetting() {
        // 22 is the request code that onActivityResult receives back for this settings request.
        startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                22);
    }

    public void refreshDefaultPhoneAppStatus() {
        View whitelistIgnorePhoneDeviceWarning = findViewById(R.id.phone_app_whitelist_disabled);
        // Layouts without the warning view are skipped. Otherwise the view is visible only while
        // DeviceCapsUtils reports the whitelist as ignored.
        if (whitelistIgnorePhoneDeviceWarning != null) {
            whitelistIgnorePhoneDeviceWarning.setVisibility(DeviceCapsUtils.isIgnoreDefaultPhoneAppWhitelist() ? View.VISIBLE : View.GONE);
        }
    }
}
