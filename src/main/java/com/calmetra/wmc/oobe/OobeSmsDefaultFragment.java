/*
 * Asks the user to make this app the default SMS app and then advances the setup flow. The
 * continue button either proceeds straight away when the app is already default, or saves the
 * previous default package, requests the change and, without phone permission, subscribes to SIM
 * slot changes. Each resume runs continueFlow. When the app is default, or the request was made
 * below API 24, continueFlow either opens the chat list outside the wizard or, in the wizard,
 * waits with a progress view for a READY SIM event or a 5-second timeout before moving to the
 * phone-permission step. If the request was made but the app is still not default, the screen is
 * redrawn in an error state with an exit button. dialogShown, listeningForSimChanges and
 * timeoutHandler carry this state between calls; the SIM callback moves to the UI thread before
 * reading or changing them.
 */
package com.calmetra.wmc.oobe;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.ITelephonyManager;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.AppService;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.utils.Values;

/**
 * SMS default application screen.
 */
public class OobeSmsDefaultFragment extends BaseFragment implements ITelephonyManager.SIMSlotChangedListener {

    /**
     * Main-looper handler for the 5-second wait fallback; created at most once per fragment, and
     * its pending callback is cleared when the flow proceeds and in onDestroy.
     */
    private Handler timeoutHandler;

    /**
     * Indicates whether the default SMS app dialog was shown or not.
     */
    private boolean dialogShown;

    /**
     * Boolean that indicates if this fragment is listening for SIM card changes.
     */
    private boolean listeningForSimChanges;

    /**
     * Reference to the hosting activity.
     */
    private Activity activity;

    /**
     * Assigned in setUiComponents from onActivityCreated, which runs before the first onResume, so
     * continueFlow can toggle it.
     */
    private View progressWrapper;

    /**
     * Fragment instance method.
     *
     * @param isCallPlus indicates if this fragment was created from the call plus wizard
     * @return new instance of fragment
     */
    public static OobeSmsDefaultFragment newInstance(boolean isCallPlus) {
        OobeSmsDefaultFragment fragment = new OobeSmsDefaultFragment();

        Bundle args = new Bundle();
        args.putBoolean("call_plus_wizard", isCallPlus);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops listening only if subscribed, and drops any pending timeout so it cannot call
        // continueFlow after the fragment is destroyed.
        if (listeningForSimChanges) {
            unsubscribeSimSlotChanged();
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(), "onResume");

        // Runs on every resume, including the return from the system dialog that changes the
        // default SMS app.
        continueFlow();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.oobe_sms_default, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        setUiComponents();
    }

    /**
     * Method that sets the ui components.
     */
    private void setUiComponents() {
        final View rootView = getView();
        activity = getActivity();


        if (activity == null || rootView == null) {
            return;
        }

        Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(), "setUIComponents");

        progressWrapper = rootView.findViewById(R.id.ll_progress_wrapper);
        final RaisedButton continueButton = (RaisedButton) rootView.findViewById(R.id.b_continue);
        final TextView touWarning = (TextView) rootView.findViewById(R.id.tv_top);
        final ImageView mOobeWizardIcon = ((ImageView) rootView.findViewById(R.id.iv_oobe_wizard));

        continueButton.setText(R.string.oobe_wizard_set_default);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the app is already default no request is needed, so the wizard moves straight
                // to the phone-permission step.
                if (KitKatHelper.isDefaultSmsApp(activity)) {
                    Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                            "is the default sms app | continue");
                    dialogShown = false;

                    ((OobeWizardActivity) activity).setPhonePermissionUI();

                } else {
                    Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                            "is not the default sms app | showing setDefaultSmsApp dialog");
                    dialogShown = true;
                    // The previous default package and the chooser flag are saved before
                    // requesting the change; dialogShown makes the next resume treat this as the
                    // return from that request.
                    PreferencesHelper.setKitKatOriginalDefaultApp(activity, KitKatHelper.getDefaultSmsAppPackageName(activity));
                    PreferencesHelper.setKitKatDialogChooser(activity, true);
                    KitKatHelper.setDefaultSmsApp(activity);

                    //If we don't have the phone permission we need to wait for the sim's to finish loading
                    if (!PermissionHelper.hasPermission(activity, PermissionHelper
                            .PermissionType.PERMISSION_PHONE) && !listeningForSimChanges) {
                        Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                                "no phone permission | subscribeSIMSlotChangedEvent");
                        // Subscribes only once; while subscribed, continueFlow waits for a READY
                        // SIM or the timeout instead of leaving the step at once.
                        subscribeSimSlotChanged();
                    }
                }
            }
        });

        // dialogShown is true only after a request, so this branch is the redraw continueFlow does
        // when the app is still not default: exit button, error icon and a different title; the
        // first display uses the intro icon and heading.
        if (dialogShown) {
            final Button exitButton = (Button) rootView.findViewById(R.id.b_exit);
            exitButton.setVisibility(View.VISIBLE);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exit asks AppService to terminate by sending it
                    // MSG_TERMINATE_ACTIVITY_SERVICE.
                    AppService.send(Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY_SERVICE));
                }
            });

            mOobeWizardIcon.setImageResource(R.drawable.vf_cp_mp_error_hand);
            touWarning.setText(AppUtils.enrichText(activity, activity.getString(R.string.default_sms_app_screen_title)));

        } else {
            mOobeWizardIcon.setImageResource(R.drawable.vf_cp_mp_intro_hand);
            touWarning.setText(AppUtils.enrichText(activity, activity.getString(R.string.default_sms_app_screen_heading)));
        }
    }

    /**
     * Proceeds the flow after default sms configuration.
     */
    private void continueFlow() {
        activity = getActivity();

        if (activity == null) {
            return;
        }

        //Proceed with the flow if it is the default sms app, or if the dialog was shown below API 24
        if (KitKatHelper.isDefaultSmsApp(activity) || (dialogShown && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
            // Check if OOBE wizard activity or not
            if (activity instanceof OobeWizardActivity) {
                Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(), "OobeWizardActivity");

                /* wait for the SIM state */
                if (listeningForSimChanges) {
                    // Still subscribed means no READY SIM has arrived yet, so the step stays on
                    // screen with the progress view instead of advancing.
                    Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                            "OobeWizardActivity | showing loading");
                    progressWrapper.setVisibility(View.VISIBLE);

                    // Only the first wait creates the timer, so later resumes while waiting do not
                    // restart it and the 5000 ms count runs from the first wait.
                    if (timeoutHandler == null) {
                        Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                                "OobeWizardActivity | creating timeout fallback");
                        timeoutHandler = new Handler(Looper.getMainLooper());
                        timeoutHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                                        "OobeWizardActivity | timeout exceeded");
                                // If a SIM event already ended the wait the flag is false and this
                                // does nothing; otherwise it stops listening and re-runs
                                // continueFlow, which with the flag cleared takes the proceed
                                // branch.
                                if (listeningForSimChanges) {
                                    unsubscribeSimSlotChanged();
                                    continueFlow();
                                }
                            }
                        }, 5000);
                    }
                } else {
                    Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                            "OobeWizardActivity | continue");
                    // Cancels a pending timeout so it cannot run continueFlow a second time after
                    // the flow has moved on.
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                    }
                    progressWrapper.setVisibility(View.GONE);
                    unsubscribeSimSlotChanged();
                    ((OobeWizardActivity) activity).setPhonePermissionUI();
                }

            } else {
                Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                        "not the OobeWizardActivity | open chat list");
                // Outside the wizard, being default is enough: the chat list opens and the host
                // finishes.
                activity.startActivity(IntentUtils.openChatList(activity));
                activity.finish();
            }
        } else {
            // Before any request nothing happens here, so the screen stays as first drawn.
            if (dialogShown) {
                Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(), "mSMSDefaultDialog");

                /* stop waiting for the SIM state */
                if (listeningForSimChanges) {
                    // The request ended without the app becoming default, so waiting for the SIM
                    // is pointless; listening stops and the progress view is hidden.
                    unsubscribeSimSlotChanged();
                }
                progressWrapper.setVisibility(View.GONE);
                setUiComponents();
            }
        }
    }

    /**
     * Method that subscribes the SIM slot change.
     */
    private void subscribeSimSlotChanged() {
        Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(), "subscribeSIMSlotChangedEvent");

        // Add SimCard listener
        PlatformService.getInstance()
                .deviceController()
                .getTelephonyManager()
                .addSIMSlotChangedListener(this);
        // Set after registering; the click handler reads it to avoid a second registration and
        // continueFlow reads it to decide whether to wait.
        listeningForSimChanges = true;
    }

    /**
     * Method that unsubscribes the SIM slot change.
     */
    private void unsubscribeSimSlotChanged() {
        Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                "unsubscribeSIMSlotChangedEvent");

        // Remove SimCard listener
        PlatformService.getInstance()
                .deviceController()
                .getTelephonyManager()
                .removeSIMSlotChangedListener(this);
        listeningForSimChanges = false;
    }

    /**
     * Events with null info or a state other than READY are ignored, so the wait continues until a
     * READY slot or the timeout.
     */
    @Override
    public void onSIMSlotChanged(SIMSlotInfo simSlotInfo) {
        if (simSlotInfo != null) {
            Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                    "onSIMSlotChanged " + simSlotInfo.toString());
            if (simSlotInfo.getState() == SIMSlotInfo.SIMState.STATE_READY) {
                // The flag is checked and cleared on the UI thread together with continueFlow,
                // because continueFlow changes views. An event arriving after
                // unsubscription does nothing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The worker thread only posts the real work to the UI thread.
                        Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                                "onSIMSlotChanged | thread");

                        /* continue with the flow */
                        UiThreadUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listeningForSimChanges) {
                                    Logger.debug(OobeSmsDefaultFragment.class.getSimpleName(),
                                            "onSIMSlotChanged | a valid sim card check was performed");

                                    /* unsubscribe sim state updates */
                                    unsubscribeSimSlotChanged();

                                    // With the flag now cleared, continueFlow in the wizard hides
                                    // the progress view, cancels the timeout and moves to the
                                    // phone-permission step, provided the app is default or the
                                    // request was made below API 24.
                                    continueFlow();
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }
}
