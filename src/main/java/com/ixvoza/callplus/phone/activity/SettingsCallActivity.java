/*
 * Builds the call settings screen and keeps each control in step with the Constants.SP_NAME
 * preferences, committing on every change. onCreate decides which sections appear from the
 * device's composer-overlay position, default-dialer status, whether the network is allowed and
 * the client-settings video flags. Several rows hand off to the IMPlusAPI obtained from
 * COMLibImpl; the auto-download row and the OPEN_SERVICE_OPTION_SETTINGS launch path first require
 * StackUtils to report setup complete. The service status line is set from
 * RCSConnectionStateHelper on each resume, then kept current by registration events, which are
 * subscribed in onResume and dropped in onPause. The notification-access row sets a snackbar flag
 * before launching with request code 22, and onActivityResult clears it.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSConnectionStateHelper;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.interfaces.ICPlusSettingsImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.quickmessages.QuickEditorActivity;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.devices.Device;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.api.SessionAPI;

public class SettingsCallActivity extends BaseFragmentActivity implements SessionAPI.EventRegistrationCallback {

    private final static String LOGTAG = SettingsCallActivity.class.getName();
    /**
     * Intent extra read by the video data checkbox listener; it is checked only for being
     * non-empty before the in-call sharing broadcast is sent.
     */
    public static final String EXTRA_INCALL_NUMBER = "EXTRA_INCALL_NUMBER";
    /**
     * Boolean intent extra; when true, toggling the video data checkbox also broadcasts
     * ACTION_OPEN_IN_CALL_SHARING.
     */
    public static final String EXTRA_LAUNCH_INCALL_ACTIVITY = "EXTRA_LAUNCH_INCALL_ACTIVITY";

    private RadioGroup mOverlayRadioGroup;
    private TextView mRCSServiceStatus;
    private CheckBox mEnableSentVia;
    private View mSettingsAutoDownload;
    private View mOverlayTitle;
    private CheckBox mDataLteDataCheckbox;
    private CheckBox mAddReasonSetting;

    private View mEnableRCSService;
    private View mOverlaySettingsContainer;
    private View mVideocallSettings;
    private View mGeneralCallSettings;

    /**
     * Opened once in onCreate and reused by every listener and by onResume.
     */
    SharedPreferences mPrefs;
    /**
     * Kept as a field so onResume can rebuild the checkbox default. A value of 2 hides the video
     * section, 1 makes the checkbox default to checked, and any other value makes it default to
     * unchecked.
     */
    int isVideoEnabledOver3G;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_settings_call);

        getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getCallplusActionBar().setTitle(R.string.c_settings_call_plus);

        mPrefs = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);

        // Overlay settings
        mOverlaySettingsContainer = findViewById(R.id.settings_call_overlay);
        // A non-null, non-empty position for "composer-overlay" means the overlay is placed by the
        // device, so the position choice is hidden.
        Device.Position VBDPosition = ICPlusInitImpl.getDeviceCapsUtils().getPosition("composer-overlay");
        // Given the non-null check on the left, the section is hidden when that position is
        // non-empty or the app is the default dialer, and shown otherwise.
        if (VBDPosition != null && (VBDPosition == null || !VBDPosition.isEmpty()) || PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
            mOverlaySettingsContainer.setVisibility(View.GONE);
        } else {
            mOverlaySettingsContainer.setVisibility(View.VISIBLE);
            mOverlayRadioGroup = (RadioGroup) findViewById(R.id.settings_call_overlay_radiogroup);
            mOverlayTitle = findViewById(R.id.settings_call_overlay_title);
            final RadioButton overlayRadioButton1 = (RadioButton) findViewById(R.id.settings_call_overlay_radio1);
            final RadioButton overlayRadioButton2 = (RadioButton) findViewById(R.id.settings_call_overlay_radio2);
            final RadioButton overlayRadioButton3 = (RadioButton) findViewById(R.id.settings_call_overlay_radio3);

            // With no stored value the default 1 selects the middle button; any stored value
            // outside 0 to 2 also falls to the middle button.
            int mValue = mPrefs.getInt("SETTINGS_CALL_OVERLAY_POSITION", 1);
            switch (mValue) {
                case 0:
                    overlayRadioButton1.setChecked(true);
                    break;
                case 1:
                default:
                    overlayRadioButton2.setChecked(true);
                    break;
                case 2:
                    overlayRadioButton3.setChecked(true);
                    break;
            }

            mOverlayRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Stays -1 if the checked id matches none of the three buttons, and that -1 is
                    // what gets committed.
                    int checkedPosition = -1;
                    if (checkedId == R.id.settings_call_overlay_radio1) {
                        overlayRadioButton1.setChecked(true);
                        checkedPosition = 0;
                    } else if (checkedId == R.id.settings_call_overlay_radio2) {
                        overlayRadioButton2.setChecked(true);
                        checkedPosition = 1;
                    } else if (checkedId == R.id.settings_call_overlay_radio3) {
                        overlayRadioButton3.setChecked(true);
                        checkedPosition = 2;
                    }

                    mPrefs.edit().putInt("SETTINGS_CALL_OVERLAY_POSITION", checkedPosition).commit();
                }
            });

        }

        // Videocall settings
        mVideocallSettings = findViewById(R.id.settings_call_videocall);
        // Call Plus service settings
        mEnableRCSService = findViewById(R.id.c_settings_call_enable_service);

        // When the network is not allowed, the video section, the service row and its divider are
        // all hidden, and the service row gets no click listener.
        if (TelephonyUtils.isNetworkAllowed(getApplicationContext())) {

            // Video call visibility and settings
            int isVideoEnabledInClientSettings = Utility.getClientSettingsParam("settings/features/videoShareEnabled");

            isVideoEnabledOver3G = Utility.getClientSettingsParam("settings/features/videoShareOver3gEnabled");

            // Only a value of exactly 1 shows the video section; any other value hides it.
            if (isVideoEnabledInClientSettings == 1) { // Enabled

                if (isVideoEnabledOver3G == 2) {
                    mVideocallSettings.setVisibility(View.GONE);
                } else {
                    mDataLteDataCheckbox = (CheckBox) findViewById(R.id.settings_call_videocall_3g_data);
                    // The stored choice wins; without one, the default follows the over-3G flag,
                    // so a flag of 1 starts checked and 0 starts unchecked.
                    mDataLteDataCheckbox.setChecked(mPrefs.getBoolean("SETTINGS_CALL_VIDEOCALL_DATA", isVideoEnabledOver3G == 1));
                    mDataLteDataCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mPrefs.edit().putBoolean("SETTINGS_CALL_VIDEOCALL_DATA", isChecked).commit();
                            // Runs after commit, so the new value is already stored when the
                            // change is announced.
                            ICPlusSettingsImpl.notifyVideoshareAllowedNetworksChanged();
                            // The in-call sharing broadcast fires only when the screen was opened
                            // from a call with a non-empty number. The intent carries just the
                            // action, and sendBroadcastSync delivers it before returning.
                            if (getIntent().getBooleanExtra(EXTRA_LAUNCH_INCALL_ACTIVITY, false)) {
                                String mIncallPhone = getIntent().getStringExtra(EXTRA_INCALL_NUMBER);
                                if (!TextUtils.isEmpty(mIncallPhone)) {
                                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                                    broadcastManager.sendBroadcastSync(new Intent(getApplicationContext(), RCSService.class).setAction("ACTION_OPEN_IN_CALL_SHARING"));
                                }
                            }
                        }
                    });
                }
            } else {
                mVideocallSettings.setVisibility(View.GONE);
            }

            mEnableRCSService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the service options page directly; the static helper does no
                    // stack-setup check.
                    openCallPlussServiceSettingPage(SettingsCallActivity.this);
                }
            });
        } else {
            mVideocallSettings.setVisibility(View.GONE);
            mEnableRCSService.setVisibility(View.GONE);
            findViewById(R.id.service_divider).setVisibility(View.GONE);
        }

        mRCSServiceStatus = (TextView) findViewById(R.id.c_settings_call_service_status);
        View notificationAccess = findViewById(R.id.settings_call_notification_access);
        // Notification access
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !(PhoneCapabilitiesUtils.getInstance(getApplicationContext())).amItheDefaultDialer(getApplicationContext())) {
            notificationAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before leaving the app; onActivityResult resets it when request 22
                    // returns.
                    getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("SHOW_ACCESS_NOTIFICATIONS_SNACKBAR", true)
                            .commit();
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    Context context = SettingsCallActivity.this;
                    // If no activity resolves the settings action, the click only logs and the
                    // snackbar flag stays true.
                    if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                        // Request code 22 is the value onActivityResult matches on.
                        startActivityForResult(intent, 22);
                    } else {
                        Logger.e(LOGTAG, "Activity not found: " + intent.getDataString());
                    }
                }
            });
        } else {
            notificationAccess.setVisibility(View.GONE);
        }

        mAddReasonSetting = (CheckBox) findViewById(R.id.settings_call_addreason);
        // Defaults to enabled when nothing is stored yet.
        mAddReasonSetting.setChecked(mPrefs.getBoolean("SETTINGS_CALL_ADD_A_REASON", true));
        mAddReasonSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.edit().putBoolean("SETTINGS_CALL_ADD_A_REASON", isChecked).commit();
            }
        });

        // Auto Download
        mSettingsAutoDownload = findViewById(R.id.settings_call_auto_downl);
        mSettingsAutoDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Until stack setup completes, tapping this row does nothing.
                if (StackUtils.isStackSetupCompleted()) {

                    IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
                    IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
                    mMPLusApi.showAutoDownloadSetting(SettingsCallActivity.this, R.drawable.c_cp_icon_header_padded);
                }
            }
        });

        //Enable sent VIA
        mEnableSentVia = (CheckBox) findViewById(R.id.settings_call_sent_via);
        // Defaults to enabled when nothing is stored yet.
        mEnableSentVia.setChecked(mPrefs.getBoolean("SETTINGS_CALL_SENT_VIA", true));
        mEnableSentVia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.edit().putBoolean("SETTINGS_CALL_SENT_VIA", isChecked).commit();
            }
        });

        //Edit quick messages
        View editQuickMessages = findViewById(R.id.edit_quick_messages_after_call);
        editQuickMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickEditorActivity.startActivity(SettingsCallActivity.this);
            }
        });

        // Lets a caller jump straight into service options. It is skipped silently if the stack is
        // not ready, leaving this screen shown.
        if (getIntent().getBooleanExtra("OPEN_SERVICE_OPTION_SETTINGS", false) &&
                StackUtils.isStackSetupCompleted()) {
            IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
            IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
            mMPLusApi.showServiceOptionsSetting(this, R.drawable.c_cp_icon_header_padded);

        }
    }

    /**
     * Returns whether or not the enable service (RCS Service stuff) is enabled
     *
     * @param context
     * @return true if the RCS service is enabled
     */
    public static boolean isRcsServiceEnabled(Context context) {
        IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
        IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
        return mMPLusApi.isRcsServiceEnabled(context);
    }

    /**
     * Opens the RCS service options setting page
     *
     * @param context activity context launching the setting page
     */
    public static void openCallPlussServiceSettingPage(Context context) {

        IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
        IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
        mMPLusApi.showServiceOptionsSetting(context, R.drawable.c_cp_icon_header_padded);
    }

    // Call web access setting page
    private void callWebAccessSettings() {
        IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
        IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
        mMPLusApi.showWebAccessSetting(this);
    }

    @Override
    protected void onResume() {
        // Sets the status from the current state before subscribing, so the line is correct even
        // if no registration event arrives.
        setSessionState(RCSConnectionStateHelper.getSessionState());
        if (StackUtils.isStackSetupCompleted()) {
            // Subscription happens only once the stack is set up. Otherwise the status line shows
            // the state read on resume and is not updated while the screen stays visible.
            COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(this);
        }

        // The section stays visible only on the path that also assigns mDataLteDataCheckbox, so
        // the checkbox is non-null here. The stored value is re-read to pick up changes made while
        // paused.
        if (mVideocallSettings.getVisibility() == View.VISIBLE) {
            mDataLteDataCheckbox.setChecked(mPrefs.getBoolean("SETTINGS_CALL_VIDEOCALL_DATA", isVideoEnabledOver3G == 1));
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Same stack-setup condition as in onResume, pairing the unsubscribe with its subscribe.
        if (StackUtils.isStackSetupCompleted()) {
            COMLibApp.comLibInstance().apis().session().unsubscribeRegistrationEvent(this);
        }
        super.onPause();
    }

    /**
     * Targets the system phone app's CallFeaturesSetting activity and returns null when no
     * installed activity handles that explicit intent, so callers must check for null.
     */
    private Intent resolveCallSettingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.android.phone", "com.android.phone.CallFeaturesSetting");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // queryIntentActivities returns an empty list when nothing matches, which is the case
        // turned into null.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() <= 0) {
            Logger.d(LOGTAG, "No Activity capable of manage the CallFeaturesSetting intent!!! Call Settings option will be removed");
            intent = null;
        }
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here, by closing the screen; every other item goes to the
        // superclass, whose result is returned.
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * PENDING shows the connecting text, REGISTERED shows the connected text, and every other
     * state, including any added later, shows the disabled text.
     */
    public void setSessionState(RCSConnectionStateHelper.SessionState sessionState) {
        switch (sessionState) {
            case PENDING: {
                mRCSServiceStatus.setText(getString(R.string.c_connecting_to_service));
                break;
            }
            case REGISTERED: {
                mRCSServiceStatus.setText(getString(R.string.c_connected_to_service));
                break;
            }
            default: {
                mRCSServiceStatus.setText(getString(R.string.c_service_disabled));
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Matches only the notification-access request and clears its flag, whatever the result
        // code.
        if (requestCode == 22) {
            getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("SHOW_ACCESS_NOTIFICATIONS_SNACKBAR", false)
                    .commit();
        }
    }

    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int retryAfter, int returnCode) {
        // Copied into a final local so the anonymous Runnable can capture it.
        final Session.SessionState finalState = state;
        // The status text is updated inside a Runnable passed to CallbackManager.runOnUi rather
        // than directly in this callback.
        CallbackManager.runOnUi(new Runnable() {
            @Override
            public void run() {
                // Converts the session state to the helper's SessionState before applying it; the
                // error, retry and return-code arguments are not used.
                setSessionState(RCSConnectionStateHelper.getSessionState(finalState));
            }
        });
    }
}
