/*
 * Asks for phone permission and, once it is granted, moves the user on to the next screen.
 * updateUi runs on every resume, so coming back from the system permission dialog or from app
 * settings re-checks the state. With the permission, it hands off to the setup wizard or starts
 * Call Plus, the chat list or the terms screen. Without it, it shows either an intro layout or a
 * retry layout. The permissionRequested flag chooses between those two layouts, and it survives
 * recreation because it is written into the fragment's arguments.
 */
package com.calmetra.wmc.permissions;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.AppService;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.Values;

public class RequestPhonePermissionFragment extends BaseFragment
{
    private static final String TAG = "RequestPhonePermissionFragment";
    /**
     * The key under which permissionRequested is kept in the arguments bundle.
     */
    private static final String PERMISSION_REQUESTED_KEY = "permission_requested";
    /**
     * Set when the user taps continue; once it is true, a screen without the permission shows the
     * error image and a close button instead of the intro.
     */
    private boolean permissionRequested;

    public static RequestPhonePermissionFragment newInstance()
    {
        RequestPhonePermissionFragment fragment = new RequestPhonePermissionFragment();
        // Attaches an empty arguments bundle so onSaveInstanceState has somewhere to write the
        // flag; without arguments, the flag is lost on recreation.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.permission_phone, container, false);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // On first creation the key is absent, so getBoolean returns false.
            permissionRequested = getArguments().getBoolean(PERMISSION_REQUESTED_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // The flag goes into the arguments rather than outState, because the framework keeps a
        // fragment's arguments across recreation and onCreate reads them back. Clearing the bundle
        // first leaves this key as the only entry.
        if (getArguments() != null)
        {
            Bundle savedState = new Bundle();
            savedState.putBoolean(PERMISSION_REQUESTED_KEY, permissionRequested);

            getArguments().clear();
            getArguments().putAll(savedState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        updateUi();
    }

    private void updateUi()
    {
        final Activity context = getActivity();
        View rootView = getView();
        // Does nothing when the fragment has no view or no activity.
        if (rootView != null && context != null)
        {
            final ImageView permissionImage = (ImageView) rootView.findViewById(R.id.iv_permission);
            LinearLayout buttonsContainer = (LinearLayout) rootView.findViewById(R.id.ll_buttons);
            RaisedButton continueButton = (RaisedButton) rootView.findViewById(R.id.b_continue);
            final Button closeButton = (Button) rootView.findViewById(R.id.b_exit);

            TextView titleTextView = (TextView) rootView.findViewById(R.id.tv_top);

            // Returns quietly if the inflated layout lacks any of these views.
            if (permissionImage == null || buttonsContainer == null || continueButton == null || closeButton == null || titleTextView == null)
            {
                return;
            }

            if (PermissionHelper.hasPermission(context, PermissionHelper.PermissionType.PERMISSION_PHONE))
            {
                Logger.debug(TAG, "Phone permission available");
                // Inside OobeWizardActivity, only setMultiSimUI is called and the activity stays
                // open; otherwise this fragment starts the next screen itself and finishes the
                // activity.
                if (context instanceof OobeWizardActivity)
                {
                    ((OobeWizardActivity) context).setMultiSimUI();
                }
                else
                {
                    // A launch intent with FROM_CALL_PLUS set to true goes back to Call Plus.
                    if (context.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false))
                    {
                        CommonActivityUtils.getCPlusAPI().launchCallPlus(context, false);
                    }
                    else
                    {
                        // Example: the user accepted the terms, but neither wizard has been shown
                        // yet, so the terms screen opens instead of the chat list.
                        if (PreferencesHelper.getTermsAndConditionsAcceptance(context) && (PreferencesHelper.hasWizardBeenShown(context) || PreferencesHelper.hasCallPlusWizardBeenShown(context)))
                        {
                            startActivity(IntentUtils.openChatList(context));
                        }
                        else
                        {
                            startActivity(IntentUtils.openTerms(context, context.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false)));
                        }
                    }

                    // Finishes in each of the three standalone branches, so back does not return
                    // to this screen.
                    context.finish();
                }
            }
            else
            {
                Logger.debug(TAG, "Phone permission required");
                // If the user tapped continue, then denied, the next resume lands here and shows
                // the error title, the error image and a close button.
                if (permissionRequested)
                {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Close sends MSG_TERMINATE_ACTIVITY_SERVICE to AppService instead of
                            // finishing only this activity.
                            AppService.send(Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY_SERVICE));
                        }
                    });

                    titleTextView.setText(AppUtils.enrichText(context, context.getString(R.string.phone_permissions_screen_title)));
                    permissionImage.setImageResource(R.drawable.vf_cp_mp_error_hand);
                }
                else
                {
                    // Normal disclaimer
                    titleTextView.setText(AppUtils.enrichText(context, context.getString(R.string.phone_permissions_screen_heading)));

                    closeButton.setVisibility(View.GONE);
                    permissionImage.setImageResource(R.drawable.vf_cp_mp_intro_hand);
                }

                continueButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Fetched again at click time, because the fragment may have been detached
                        // since updateUi ran.
                        final FragmentActivity context = getActivity();
                        if (context != null)
                        {
                            // Set before the request, so the next onResume, after the system
                            // dialog or settings closes, shows the retry layout if the permission
                            // is still missing.
                            permissionRequested = true;

                            // When PermissionHelper reports the permission as explicitly disabled,
                            // the user is sent to the app's settings page instead of the request
                            // dialog.
                            if (PermissionHelper.isPermissionExplicitlyDisabled(context, PermissionHelper.PermissionType.PERMISSION_PHONE))
                            {
                                PermissionHelper.openAppSettings(context);
                            }
                            else
                            {
                                PermissionHelper.requestPermission(context, PermissionHelper.PermissionType.PERMISSION_PHONE);
                            }
                        }
                    }
                });
            }
        }
    }
}
