/*
 * Turns a single bar into whichever permission or settings prompt a caller asks for. Each
 * set*StickyBar method makes the bar visible, fills the image, message and button children it
 * finds by id, and replaces the click listener of the whole bar with the action for that prompt. A
 * method does not clear what it does not set, so a later prompt keeps what an earlier one left
 * unless it sets that part again; examples are the orange background from the notification warning
 * and an image or button hidden by removeImage or removeBtn. The layout must already contain those
 * child ids before any setter runs.
 */
package com.ixvoza.callplus.component;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.SettingsCallActivity;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.devices.DeviceCapsUtils;

import java.lang.ref.SoftReference;

public class PermissionStickyBar extends LinearLayout {

    private static final String LOGTAG = PermissionStickyBar.class.getSimpleName();

    public PermissionStickyBar(Context context) {
        super(context);
    }

    public PermissionStickyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PermissionStickyBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This also makes the image visible again, undoing removeImage from an earlier prompt.
     */
    public void setImage(final int imageRes) {
        final ImageView image = (ImageView) findViewById(R.id.permission_sticky_bar_image);
        image.setImageResource(imageRes);
        image.setVisibility(View.VISIBLE);
    }

    private void removeImage() {
        findViewById(R.id.permission_sticky_bar_image).setVisibility(View.GONE);
    }

    public void setMessage(final int messageRes) {
        ((TextView) findViewById(R.id.permission_sticky_bar_message)).setText(messageRes);
    }

    /**
     * This also makes the button visible, undoing removeBtn. The click actions are set on the bar
     * itself, not on this button.
     */
    private void setBtnText(final int btnText) {

        final TextView stickyBarBtn = ((TextView) findViewById(R.id.permission_sticky_bar_btn));
        stickyBarBtn.setText(btnText);
        stickyBarBtn.setVisibility(View.VISIBLE);
    }

    private void removeBtn() {
        findViewById(R.id.permission_sticky_bar_btn).setVisibility(View.GONE);
    }

    private void setHeight(final int heightResId) {
        getLayoutParams().height = getResources().getDimensionPixelSize(heightResId);
    }

    /**
     * Each tap wraps the activity in a new SoftReference and hands it to
     * launchDrawOverOtherSetting.
     */
    public void setOverlayStickyBar(final Activity activity) {
        setVisibility(View.VISIBLE);
        setImage(R.drawable.cp_icon_permission_bar_floating);
        setMessage(R.string.c_enable_overlay_permission_descr);
        setBtnText(R.string.c_enable);

        setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewPermissionModelUtils.launchDrawOverOtherSetting(new SoftReference<>(activity));
                    }
                });
    }


    public void setContactsStickyBar(final Activity activity, final String smapiContext) {

        // The listener captures only this SoftReference and smapiContext, not the activity itself,
        // and NewPermissionModelUtils receives the reference.
        final SoftReference<Activity> softActivity = new SoftReference<>(activity);

        setVisibility(View.VISIBLE);
        setImage(R.drawable.cp_icon_permission_bar_contact);
        setMessage(R.string.c_enable_contacts_permission_descr);
        setBtnText(R.string.c_allow);

        setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Read and write contacts are requested together, with 78 and the caller's
                        // smapiContext passed along unchanged.
                        NewPermissionModelUtils.requestPermissions(softActivity, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                                78, smapiContext);
                    }
                });
    }

    public void setPhoneStickyBar(final Activity activity, final String smapiContext) {

        final SoftReference<Activity> softActivity = new SoftReference<>(activity);

        setVisibility(View.VISIBLE);
        setImage(R.drawable.cp_icon_permission_bar_phone);
        setMessage(R.string.c_enable_phone_permission_descr);
        setBtnText(R.string.c_allow);

        setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // CALL_PHONE is requested alone, through the overload that takes a single
                        // permission string, with 81.
                        NewPermissionModelUtils.requestPermissions(softActivity, Manifest.permission.CALL_PHONE,
                                81, smapiContext);
                    }
                });
    }

    /**
     * This prompt has no image and no button: only the message is shown, and a tap anywhere on the
     * bar opens the service settings page.
     */
    public void setCallPlusServiceStickyBar(final Context context) {
        setVisibility(View.VISIBLE);
        setMessage(R.string.c_enable_callplus_service);
        removeImage();
        removeBtn();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsCallActivity.openCallPlussServiceSettingPage(context);
            }
        });
    }

    public void setNotificationWarningStickyBar(final Context context) {
        setVisibility(View.VISIBLE);
        // Only this prompt sets a background, and none of the other setters changes it back.
        setBackgroundResource(R.color.c_orange_ff5400);
        setMessage(R.string.c_notification_warning);
        setImage(R.drawable.cp_ic_notifications_white_40);
        removeBtn();

        setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();

                        // The settings screen is chosen by API level. Above N_MR1 (API 26 and up)
                        // it is the app notification screen with EXTRA_APP_PACKAGE. From LOLLIPOP
                        // through N_MR1 (21 to 25) it is the same action with "app_package" and
                        // "app_uid" extras. Below 21 it is the app's details page, addressed by a
                        // package URI.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra("app_package", context.getPackageName());
                            intent.putExtra("app_uid", context.getApplicationInfo().uid);
                        } else {
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                        }
                        // If no activity handles the chosen intent, the general settings screen is
                        // opened instead.
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Logger.w(LOGTAG, "Unable to launch notification settings. Launching generic settings");
                            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                    }
                });
    }

    public void setComposerSMSStickyBar(final Activity activity, final String smapiContext) {

        // When SEND_SMS is already granted, the bar is hidden and its click listener is left
        // unchanged.
        boolean hasPermission = NewPermissionModelUtils.checkSendSMSPermission(activity);

        if (hasPermission) {
            setVisibility(View.GONE);
        } else {
            final SoftReference<Activity> softActivity = new SoftReference<>(activity);

            setVisibility(View.VISIBLE);
            setImage(R.drawable.cp_icon_permission_bar_sms);
            setMessage(R.string.c_enable_sms_permission_descr);
            setBtnText(R.string.c_allow);
            setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When isDontAskMeAgain reports true, the tap opens settings instead
                            // of requesting again.
                            if (NewPermissionModelUtils.isDontAskMeAgain(softActivity, Manifest.permission.SEND_SMS)) {

                                //Try to open the messaging app's details settings
                                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // This targets the details page of the messaging package named in
                                // the URI, not the details page of this app.
                                intent.setData(Uri.parse("package:com.ixvoza.messaging"));

                                final Activity activity = softActivity.get();
                                // The activity may already have been collected through the
                                // SoftReference; in that case the tap does nothing.
                                if (activity != null) {
                                    try {
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        // Fallback order: the details page of that package, then
                                        // the general application settings list, then a short
                                        // toast if neither screen can be opened.
                                        try {
                                            //Try to open the application settings
                                            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                            activity.startActivity(settingsIntent);
                                        } catch (ActivityNotFoundException e1) {
                                            Toast.makeText(activity, R.string.c_settings_intent_error, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                            } else {
                                // Otherwise SEND_SMS and RECEIVE_SMS are requested together, with
                                // 80.
                                NewPermissionModelUtils.requestPermissions(softActivity, new String[]{Manifest.permission.SEND_SMS,
                                        Manifest.permission.RECEIVE_SMS}, 80, smapiContext);
                            }
                        }
                    });
        }

    }

    /**
     * There are three outcomes. When areWeEnabledAsDefaultPhoneApp() returns true, the default-app
     * prompt is shown. Otherwise, if overlay is not supported, the overlay prompt is shown
     * instead. In the remaining case the bar is hidden.
     */
    public void setDefaultPhoneAppStickyBar(final Activity activity) {
        if (DeviceCapsUtils.areWeEnabledAsDefaultPhoneApp()) {
            setVisibility(View.VISIBLE);
            setImage(R.drawable.cp_icon_default_cp_large);
            // The short message is used when overlay is supported, and the long one when it is
            // not.
            if (NewPermissionModelUtils.isOverlaySupported(activity)) {
                setMessage(R.string.c_default_app_permission_short_descr);
            } else {
                setMessage(R.string.c_default_app_permission_long_descr);
            }
            setBtnText(R.string.c_allow);


            setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the bar's own context rather than the activity argument, and
                            // passes this app's package name.
                            Utility.changeDefaultPhoneApp(getContext(), getContext().getPackageName());
                        }
                    });

        } else if (!NewPermissionModelUtils.isOverlaySupported(activity)) {
            setOverlayStickyBar(activity);
        } else {
            setVisibility(View.GONE);
        }
    }
}
