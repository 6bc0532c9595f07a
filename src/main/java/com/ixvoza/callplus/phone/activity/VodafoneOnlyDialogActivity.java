/*
 * Blocking dialog screen that stays open until Utils.isCatchcallDefaultApp returns true, which is
 * checked on every resume. On Android M and later it shows an action button that either opens a
 * chooser of other dial apps or launches the current default dialer, depending on
 * DeviceUtils.canSelectDefaultPhoneApp; before M it shows only a message with no action button.
 * The emergency view launches an emergency call screen, and the exit view closes the activity.
 * Views and the emergency view's layout params are looked up once in onCreate and then changed by
 * the show methods on each resume.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.Utils;
import com.ixvoza.callplus.phone.adapter.PhoneAppListAdapter;
import com.ixvoza.callplus.phone.dialog.PhoneAppChooserDialog;
import com.ixvoza.callplus.utils.devices.DeviceUtils;
import com.ixvoza.common_library.COMLibImpl;

import java.util.Iterator;
import java.util.List;

public class VodafoneOnlyDialogActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String className = VodafoneOnlyDialogActivity.class.getName();
    private TextView subtitleView;
    private TextView emergencyButton;
    private TextView exitButton;
    private Button actionButton;
    /**
     * Kept from onCreate so each show method can change the emergency view's gravity in place on
     * the same params object.
     */
    private FrameLayout.LayoutParams emergencyLayoutParams;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_vodafone_only_dialog);
        subtitleView = (TextView) findViewById(R.id.c_change_phone_app_subtitle);
        actionButton = (Button) findViewById(R.id.c_change_phone_app_button);
        emergencyButton = (TextView) findViewById(R.id.c_change_phone_app_emergency_btn);
        emergencyLayoutParams = (FrameLayout.LayoutParams) emergencyButton.getLayoutParams();
        exitButton = (TextView) findViewById(R.id.c_change_phone_app_exit_btn);

        exitButton.setOnClickListener(this);
        emergencyButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override protected void onResume()
    {
        super.onResume();

        // Checked on every resume, so when the user leaves, changes the setting and comes back,
        // the screen closes as soon as this returns true.
        if(Utils.isCatchcallDefaultApp(this))
        {
            finish();
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            showDefaultAppPrompt();
        }
        else
        {
            showNonVodafoneSimMessage();
        }
    }

    private void showNonVodafoneSimMessage()
    {
        String one = getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m);
        // The emergency view is centered because the action button is hidden in this case.
        emergencyLayoutParams.gravity = Gravity.CENTER;
        actionButton.setVisibility(View.GONE);
        subtitleView.setText(one);
    }

    @NonNull private void showDefaultAppPrompt()
    {
        actionButton.setVisibility(View.VISIBLE);

        boolean isSelectableDefaultApp = DeviceUtils.getInstance(this).canSelectDefaultPhoneApp(this);

        if(isSelectableDefaultApp)
        {
            showSelectPhoneAppPrompt();
        }
        else
        {
            showOtherPhoneAppPrompt();
        }
    }

    private void showOtherPhoneAppPrompt()
    {
        // Message is the base subtitle, a line break, then the first part, the default dialer's
        // label and the second part, joined with spaces.
        String one = getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m) + "\n" +
                getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m_other_phone_app_1) + " " + getDefaultPhoneAppLabel() + " " + getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m_other_phone_app_2);

        subtitleView.setText(one);
        actionButton.setText(R.string.c_open_default_phone_app);
        // With the exit view also shown here, the emergency view is moved to the left and centered
        // vertically.
        emergencyLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        exitButton.setVisibility(View.VISIBLE);
    }

    private String getDefaultPhoneAppLabel()
    {
        // Returned unchanged when the package manager throws NameNotFoundException for the dialer
        // package.
        String appLabel = "(unknown)";
        try
        {
            Context context = getApplicationContext();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getDefaultDialerPackage2(), 0);
            appLabel = pm.getApplicationLabel(ai).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return appLabel;
    }

    private void showSelectPhoneAppPrompt()
    {
        // Joined without any separator, unlike the other prompt, which puts a line break between
        // its parts.
        String one = getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m) + getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m_select_phone_app);
        actionButton.setText(R.string.c_change_phone_app);
        emergencyLayoutParams.gravity = Gravity.CENTER;
        exitButton.setVisibility(View.GONE);
        subtitleView.setText(one);
    }

    @Override public void onClick(View view)
    {
        // View.equals is identity comparison, so each branch matches only the exact view stored in
        // onCreate.
        if (view.equals(emergencyButton))
        {
            COMLibImpl.getCPlusCommonApp().getAppAPIInterface().launchEmergencyCallScreen(this);
        }
        else if (view.equals(actionButton))
        {
            // Queried again rather than stored from showDefaultAppPrompt, so the chosen action
            // follows the device state at click time.
            boolean isCustomDefaultApp = DeviceUtils.getInstance(this).canSelectDefaultPhoneApp(this);
            if(isCustomDefaultApp)
            {
                showPhoneAppChooser();
            }
            else
            {
                openDefaultPhoneApp();
            }
        }
        else if (view.equals(exitButton))
        {
            finish();
        }
    }

    private void openDefaultPhoneApp()
    {
        String dialerPackage = getDefaultDialerPackage2();
        // A null package gives a null intent, and a package with no launch activity also yields
        // null; in both cases nothing is started.
        Intent launchIntent = dialerPackage == null ? null : getPackageManager().getLaunchIntentForPackage(dialerPackage);
        if (launchIntent != null)
        {
            startActivity(launchIntent);
        }
    }

    private String getDefaultDialerPackage2()
    {
        TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        return tm.getDefaultDialerPackage();
    }

    private void showPhoneAppChooser()
    {
        // Collects every activity that handles ACTION_DIAL, which includes this app.
        List<ResolveInfo> phoneAppInfoList = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0);

        // Leave this app out of the list of phone apps to choose from
        Iterator<ResolveInfo> iterator = phoneAppInfoList.iterator();
        while(iterator.hasNext())
        {
            if(iterator.next().activityInfo.packageName.equals(getPackageName()))
            {
                // Removing through the iterator lets the list be changed during the loop without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }

        PhoneAppListAdapter listAdapter = new PhoneAppListAdapter(phoneAppInfoList, COMLibImpl.getContext());

        PhoneAppChooserDialog dialog = PhoneAppChooserDialog.newInstance(null, R.string.c_phone_app_dialog_title, listAdapter);
        // The tag identifies the dialog in the support fragment manager.
        dialog.show(getSupportFragmentManager(), "CHOOSE_PHONE_APP");
    }


}
