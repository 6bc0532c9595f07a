/*
 * Shows the first-run terms screen, lets the user accept the terms, then starts client setup and
 * waits for registration or SIM state events before asking the hosting OobeWizardActivity to show
 * the wizard UI. Launch flags and checkbox state travel in the arguments bundle: onCreate reads
 * them, and onSaveInstanceState writes the current values back so a recreated fragment restores
 * them. setupContent runs on every onResume and rebuilds the view state from these flags and
 * stored preferences. It also subscribes once to session registration and SIM state events, which
 * onDestroy releases. The accept listener stores acceptance, initializes and activates services
 * and switches the screen to its in-progress state.
 */
package com.calmetra.wmc.oobe;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.api.SIMManagerAPI;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.dortatra.wcl.api.SessionAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.tasks.UpdateManager;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.JoynClientUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;

/**
 * This fragment will represent OOBE terms and conditionsScreen fragment
 */
public class OobeTermsAndConditionsFragment extends BaseFragment implements SIMManagerAPI.StateChangedEventCallback, SessionAPI.EventRegistrationCallback
{

    /**
     * Argument keys written by createArguments and read back in onCreate.
     */
    private static final String EXTRA_PARAM_CALL_PLUS_WIZARD = "call_plus_wizard";

    private static final String EXTRA_PARAM_EXTERNAL_INTENT = "from_external_intent";

    private static final String EXTRA_PARAM_CALL_PLUS_SETTINGS = "started_from_call_plus_settings";

    private static final String EXTRA_PARAM_TERMS_CHECKED = "terms_is_checked";

    private static final String EXTRA_PARAM_TERMS_ACCEPT = "terms_already_accepted";

    private boolean fromExternalIntent;

    /**
     * Mirrors the checkbox; its change listener updates it, and onSaveInstanceState saves it.
     */
    private boolean termsChecked;

    /**
     * When true the checkbox is shown disabled; the accept listener sets it.
     */
    private boolean termsAlreadyAccepted;

    /**
     * Set at launch, but on accept it can be overwritten by the button pressed or by whether
     * CallPlus is installed; the value is then passed to setWizardUI.
     */
    private boolean callPlusWizard;

    private boolean startedFromCallPlusSettings;

    /**
     * Cached host activity, refreshed in onActivityCreated, setupContent and the accept listener;
     * the event callbacks and the button helpers read it without refreshing it.
     */
    private Activity activity;

    /**
     * Null until setupContent subscribes; it then stops repeated subscriptions on later resumes.
     */
    private EventSubscription simStateSubscription;

    /**
     * Instantiates a new OobeTermsConditionsFragment and returns it
     *
     * @param callPlusWizard             True if wizard is being launched as a CallPlus wizard or False if as a MessagePlus.
     * @param fromExternalIntent         True if wizard is being initiated from an external intent or False otherwise.
     * @param startedFromCallPlusSettings Set to true when terms screen is being opened as a result of a user action clicking on the terms preference inside the CallPlus settings activity
     * @return {@link OobeTermsAndConditionsFragment} instance.
     */
    public static OobeTermsAndConditionsFragment newInstance(boolean callPlusWizard,
                                                             boolean fromExternalIntent,
                                                             boolean startedFromCallPlusSettings)
    {
        final OobeTermsAndConditionsFragment fragment = new OobeTermsAndConditionsFragment();
        // A new instance starts with the checkbox checked and the terms not yet accepted.
        fragment.setArguments(createArguments(callPlusWizard, fromExternalIntent, startedFromCallPlusSettings, true, false));
        return fragment;
    }

    /**
     * Create a new Bundle with the passed arguments and returns it.
     *
     * @param callPlusWizard             True if wizard is being launched as a CallPlus wizard or False if as a MessagePlus.
     * @param fromExternalIntent         True if wizard is being initiated from an external intent or False otherwise.
     * @param startedFromCallPlusSettings Set to true when terms screen is being opened as a result of a user action clicking on the terms preference inside the CallPlus settings activity
     * @param termsChecked               True if terms and conditions acceptance checkbox is checked or false if not
     * @param termsAlreadyAccepted       True if terms and conditions have already been accepted at some previous moment in time or false otherwise
     * @return The new Bundle with the passed arguments.
     */
    private static Bundle createArguments(boolean callPlusWizard,
                                          boolean fromExternalIntent,
                                          boolean startedFromCallPlusSettings,
                                          boolean termsChecked,
                                          boolean termsAlreadyAccepted)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_PARAM_CALL_PLUS_WIZARD, callPlusWizard);
        bundle.putBoolean(EXTRA_PARAM_EXTERNAL_INTENT, fromExternalIntent);
        bundle.putBoolean(EXTRA_PARAM_CALL_PLUS_SETTINGS, startedFromCallPlusSettings);
        bundle.putBoolean(EXTRA_PARAM_TERMS_CHECKED, termsChecked);
        bundle.putBoolean(EXTRA_PARAM_TERMS_ACCEPT, termsAlreadyAccepted);
        return bundle;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments every flag keeps its default of false.
        if (getArguments() != null)
        {
            callPlusWizard = getArguments().getBoolean(EXTRA_PARAM_CALL_PLUS_WIZARD);
            fromExternalIntent = getArguments().getBoolean(EXTRA_PARAM_EXTERNAL_INTENT);
            startedFromCallPlusSettings = getArguments().getBoolean(EXTRA_PARAM_CALL_PLUS_SETTINGS);
            termsChecked = getArguments().getBoolean(EXTRA_PARAM_TERMS_CHECKED);
            termsAlreadyAccepted = getArguments().getBoolean(EXTRA_PARAM_TERMS_ACCEPT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (getArguments() != null)
        {
            // The current state is written into the arguments rather than outState, so onCreate of
            // a recreated fragment reads the latest checkbox and acceptance values; clearing first
            // drops the old entries.
            getArguments().clear();
            getArguments().putAll(createArguments(callPlusWizard, fromExternalIntent, startedFromCallPlusSettings, termsChecked, termsAlreadyAccepted));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The views are rebuilt on every resume, so acceptance, install and system-app state
        // changed while the fragment was paused is applied again.
        setupContent();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the two subscriptions that setupContent made.
        COMLibApp.comLibInstance().apis().session().unsubscribeRegistrationEvent(this);
        COMLibApp.comLibInstance().apis().simManager().unsubscribe(simStateSubscription);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.oobe_terms_and_conditions, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }

    private void setupContent()
    {
        final View content = getView();
        activity = getActivity();

        // If the fragment is detached or has no view, nothing is bound and nothing is subscribed.
        if (activity == null || content == null)
        {
            return;
        }

        View emergencyContainer = content.findViewById(R.id.ll_terms_emergency_container);
        final TextView termsCheckboxText = (TextView) content.findViewById(R.id.tv_terms_checkbox);
        final CheckBox termsCheckBox = (CheckBox) content.findViewById(R.id.cb_terms);
        final RaisedButton startButton = (RaisedButton) content.findViewById(R.id.b_terms_start);
        final LinearLayout startContainer = (LinearLayout) content.findViewById(R.id.ll_terms_start_container);
        // The progress indicator sits inside the single start container, so it is hidden whenever
        // that container is hidden.
        final View progressView = startContainer.findViewById(R.id.p_terms_start);
        final Button callPlusButton = (Button) content.findViewById(R.id.b_oobe_wizard_start_call_plus);
        final ImageView visualImage = (ImageView) content.findViewById(R.id.iv_terms);
        TextView termsText = (TextView) content.findViewById(R.id.tv_terms);
        final Button messagePlusButton = (Button) content.findViewById(R.id.b_oobe_wizard_start_message_plus);

        // Emergency options appear only in the CallPlus wizard when it was not opened from
        // CallPlus settings and the app is a system app and the default dialer; opened from
        // settings, they stay hidden even for the default dialer.
        boolean hasEmergencyContainer = callPlusWizard
                && !startedFromCallPlusSettings
                && AppUtils.isSystemApp(activity)
                && CommonActivityUtils.getCPlusAPI().isDefaultPhoneDialer(activity);

        // if it is a system app we should show emergency call when it is the default phone dialer.
        if (hasEmergencyContainer)
        {
            emergencyContainer.setVisibility(View.VISIBLE);
            final FontButton emergencyCall = (FontButton) content.findViewById(R.id.b_oobe_wizard_start_emergency_call);
            final FontButton notNow = (FontButton) content.findViewById(R.id.b_oobe_wizard_not_now);

            emergencyCall.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CommonActivityUtils.getCPlusAPI().launchEmergencyCallScreen(activity);
                }
            });

            notNow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Launches CallPlus without going through the terms acceptance on this screen.
                    CommonActivityUtils.getCPlusAPI().launchCallPlus(activity, true);
                }
            });
        }

        // Two start buttons (CallPlus and MessagePlus) are offered only in the MessagePlus wizard
        // of a non-system app with CallPlus installed, when it was not opened from an external
        // intent; in every other case the single start button is used.
        final boolean multipleStart = !callPlusWizard
                && AppUtils.isCallPlusInstalled(activity)
                && !AppUtils.isSystemApp(activity)
                && !fromExternalIntent;

        // Order of the welcome texts: the external-share text comes first, then the CallPlus
        // wizard text, then the MessagePlus text, which depends on whether CallPlus is installed.
        if (fromExternalIntent)
        {
            //The user is opening the app to share something specific
            termsText.setText(AppUtils.enrichText(activity, getResources().getString(R.string.oobe_wizard_welcome_from_external_share)));
        } else if (callPlusWizard) {
            termsText.setText(AppUtils.enrichText(activity, getResources().getString(R.string.oobe_wizard_welcome)));
        } else {
            int welcomeMsg = AppUtils.isCallPlusInstalled(activity) ? R.string.oobe_wizard_welcome
                    : R.string.oobe_wizard_welcome_without_callplus;
            termsText.setText(AppUtils.enrichText(activity, getResources().getString(welcomeMsg)));
        }

        if (AppUtils.isCallPlusInstalled(activity))
        {
            visualImage.setImageResource(R.drawable.vf_oobe_visual_screen_01);
        }
        else
        {
            visualImage.setImageResource(R.drawable.vf_oobe_visual_screen_01b);
        }

        // Joining an empty string with the CharSequence label gives a String, which can then be
        // upper-cased.
        callPlusButton.setText(("" + callPlusButton.getText()).toUpperCase());
        messagePlusButton.setText(("" + messagePlusButton.getText()).toUpperCase());

        if (multipleStart)
        {
            //Not a system app and CallPlus is installed: the user chooses
            // whether to start CallPlus or MessagePlus
            content.findViewById(R.id.ll_terms_start_multiple_container).setVisibility(View.VISIBLE);
            startContainer.setVisibility(View.GONE);
        }
        else
        {
            content.findViewById(R.id.ll_terms_start_multiple_container).setVisibility(View.GONE);
            startContainer.setVisibility(View.VISIBLE);
        }

        //Make the terms and privacy links clickable
        termsCheckboxText.setMovementMethod(LinkMovementMethod.getInstance());
        // The [1] and [2] placeholders in the string resource are replaced with the terms and
        // privacy URLs before HTML parsing, which gives the links that LinkMovementMethod makes
        // clickable.
        int termsString = AppUtils.isSystemApp(activity) ? R.string.terms_system_app_accept : R.string.terms_accept;
        termsCheckboxText.setText(Html.fromHtml(getString(termsString)
                .replace("[1]", AppUtils.getTermsUrl())
                .replace("[2]", AppUtils.getPrivacyUrl())));

        //Restore current state
        termsCheckBox.setChecked(termsChecked);
        // Once the terms are accepted, the checkbox can no longer be unchecked.
        termsCheckBox.setEnabled(!termsAlreadyAccepted);
        // Toggling the box enables or disables whichever start buttons are in use, so nothing can
        // be started until the box is checked.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                termsChecked = isChecked;

                if (multipleStart)
                {
                    setButtonsEnabled(termsChecked, callPlusButton, messagePlusButton);
                }
                else
                {
                    setStartButtonsEnabled(termsChecked, startContainer, startButton);
                }
            }
        });

        // If acceptance is already stored, every accept control and the progress wrapper are
        // hidden, and no accept listener is attached.
        if (PreferencesHelper.getTermsAndConditionsAcceptance(activity))
        {
            //Terms already accepted
            content.findViewById(R.id.ll_progress_wrapper).setVisibility(View.GONE);
            content.findViewById(R.id.ll_terms_start_multiple_container).setVisibility(View.GONE);
            startContainer.setVisibility(View.GONE);
            termsCheckBox.setVisibility(View.GONE);
            termsCheckboxText.setVisibility(View.GONE);
        }
        else
        {
            // One listener serves the single start button and both multi-start buttons; the
            // clicked view v tells which button was pressed.
            final View.OnClickListener onTermsConditionsAcceptListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    View wizard = getView();
                    activity = getActivity();
                    // The view and activity are fetched again, since the click can arrive after
                    // the fragment has been detached.
                    if (activity == null || wizard == null)
                    {
                        return;
                    }

                    PreferencesHelper.setSmsInterceptMode(activity, true);
                    SimUtils.verifySelectedSim();

                    // Initialize the whole system
                    if (ControlManager.getInstance().requiresInit())
                    {
                        ControlManager.getInstance().initialize();
                    }

                    // Disable any further click
                    termsCheckBox.setEnabled(false);
                    // onSaveInstanceState saves this flag, so the checkbox stays disabled after
                    // recreation.
                    termsAlreadyAccepted = true;

                    if (multipleStart)
                    {
                        // The listeners are removed so that a second tap cannot run the acceptance
                        // again.
                        callPlusButton.setOnClickListener(null);
                        messagePlusButton.setOnClickListener(null);

                        setButtonsEnabled(false, callPlusButton, messagePlusButton);
                        wizard.findViewById(R.id.ll_progress_wrapper).setVisibility(View.VISIBLE);

                        // In multi-start mode the pressed button decides the wizard type: the
                        // CallPlus button gives true and the MessagePlus button gives false.
                        callPlusWizard = v.equals(callPlusButton);
                    }
                    else
                    {
                        startButton.setOnClickListener(null);
                        startButton.setText(R.string.terms_setting_up);

                        setStartButtonsEnabled(false, startContainer, startButton);
                        progressView.setVisibility(View.VISIBLE);

                        // For a non-system app that was not opened from an external intent, the
                        // wizard type follows whether CallPlus is installed; for example, a
                        // MessagePlus launch with CallPlus present becomes the CallPlus wizard.
                        if (!fromExternalIntent && !AppUtils.isSystemApp(activity))
                        {
                            callPlusWizard = AppUtils.isCallPlusInstalled(activity);
                        }
                    }

                    if (callPlusWizard)
                    {
                        PreferencesHelper.setWizardShownFromCallPlus(activity, true);
                    }

                    // Everything is ok, store preferences
                    PreferencesHelper.setTermsAndConditions(activity, true);

                    // Acceptance is stored before updates start and before the service is
                    // activated, so SIM state events that arrive afterwards pass the check in
                    // onStateChanged.
                    UpdateManager.getInstance().start();

                    // Store the timestamp when user has accepted the Terms
                    PreferencesHelper.setTermsAndConditionsLastAccepted(activity, System.currentTimeMillis());

                    // Depending on the device screen density we set the chatheads. Devices with low screen densitity like 160dpi, shouldn't show chatheads by default
                    applyChatHeadsSetting();

                    PreferencesHelper.setSplashScreenShown(activity);

                    // In the system-app flow the wizard UI is shown at once when service
                    // activation returns false or when several joyn clients are enabled; otherwise
                    // the event callbacks advance it.
                    if (AppUtils.shouldUseSystemAppFlow(activity))
                    {
                        if (!JoynClientUtils.hasMultipleJoynClientsEnabled(activity))
                        {
                            // Start service WMC as a system app
                            if (!ControlManager.getInstance().activateService(activity))
                            {
                                ((OobeWizardActivity) activity).setWizardUI(callPlusWizard);
                            }
                        }
                        else
                        { //Multiple joyn clients enabled: skip the service activation
                            ((OobeWizardActivity) activity).setWizardUI(callPlusWizard);
                        }

                        NotificationHelper.removeWelcomeNotification(activity);
                    }
                    else
                    {
                        // Outside the system-app flow the activation result is ignored, and the UI
                        // advances only through the registration and SIM callbacks.
                        if (!JoynClientUtils.hasMultipleJoynClientsEnabled(activity))
                        {
                            // Activate the service
                            ControlManager.getInstance().activateService(activity);
                        }
                    }


                    // A system app finishes the wizard at once; any other app switches the picture
                    // to the setup image while it waits for events.
                    if (AppUtils.isSystemApp(activity))
                    {
                        ((OobeWizardActivity) activity).finishWizard();
                    }
                    else
                    {
                        visualImage.setImageResource(R.drawable.vf_oobe_visual_screen_03);
                    }

                    // On multi-SIM devices a SIM selection event is reported with empty first
                    // values and the selected SIM's MCC and MNC; on single-SIM devices with a SIM
                    // the application does not allow, reconfigure(0) forces a state change so that
                    // configuration can start.
                    if (PlatformService.getInstance().deviceController().getTelephonyManager().isMultiSIMDevice())
                    {
                        SIMSlotInfo sim = SimUtils.getSelectedSim();
                        UxReportEvents.sendMultiSimSelectionChangeEvent("", "", sim.getMCC(), sim.getMNC());
                    }
                    else if (!WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim()))
                    {
                        Logger.debug("OobeTermsAndConditionsFragment", "Terms accepted with a non whitelisted sim card");
                        // A non-whitelisted SIM card is inserted. A change state is needed to start to configure the client.
                        COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
                    }
                }
            };

            // Finally add listeners to receive user click
            if (multipleStart)
            {
                // The buttons start enabled only if the checkbox is already checked.
                setButtonsEnabled(termsChecked, callPlusButton, messagePlusButton);
                callPlusButton.setOnClickListener(onTermsConditionsAcceptListener);
                messagePlusButton.setOnClickListener(onTermsConditionsAcceptListener);
            }
            else
            {
                setStartButtonsEnabled(termsChecked, startContainer, startButton);
                // Without the emergency container, the bullets container shrinks to the width of
                // its content.
                if (!hasEmergencyContainer)
                {
                    content.findViewById(R.id.ll_oobe_bullets_container)
                            .getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                startButton.setOnClickListener(onTermsConditionsAcceptListener);

                // A system app gets the continue label and no divider; a non-system app with no
                // whitelisted SIMs gets the generic continue label.
                if (AppUtils.isSystemApp(activity))
                {
                    startButton.setText(R.string.terms_system_app_continue);
                    //Hide the divider line
                    View v = content.findViewById(R.id.v_line_below);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                else if (SimUtils.getWhiteListedSims().isEmpty())
                {
                    startButton.setText(R.string.dialog_continue);
                }
            }
        }

        // simStateSubscription serves as the subscribed flag, so the two subscriptions happen only
        // once per fragment even though setupContent runs on every resume.
        if (simStateSubscription == null)
        {
            // Subscribe for Registration event
            COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(this);

            // Subscribe for SIM state event;
            simStateSubscription = COMLibApp.comLibInstance().apis().simManager().subscribeStateChangedEvent(this);
        }
    }

    /**
     * Single-button mode: enables the button and its container together and sets the text to white
     * or to the disabled colour; it reads the cached activity for the colours, so activity must be
     * set first.
     */
    private void setStartButtonsEnabled(boolean enabled, LinearLayout layout, RaisedButton raisedButton)
    {
        raisedButton.setEnabled(enabled);
        layout.setEnabled(enabled);

        if (enabled)
        {
            raisedButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
        }
        else
        {
            raisedButton.setTextColor(ContextCompat.getColor(activity, R.color.vf_text_field_color_disabled));
        }
    }

    /**
     * Multi-start mode: both buttons get the same enabled state, with the button colour when
     * enabled and the disabled text colour otherwise.
     */
    private void setButtonsEnabled(boolean enabled, Button firstButton, Button secondButton)
    {
        if (enabled)
        {
            firstButton.setTextColor(ContextCompat.getColor(activity, R.color.vf_button_red));
            firstButton.setEnabled(true);
            secondButton.setTextColor(ContextCompat.getColor(activity, R.color.vf_button_red));
            secondButton.setEnabled(true);
        }
        else
        {
            firstButton.setTextColor(ContextCompat.getColor(activity, R.color.vf_text_field_color_disabled));
            firstButton.setEnabled(false);
            secondButton.setTextColor(ContextCompat.getColor(activity, R.color.vf_text_field_color_disabled));
            secondButton.setEnabled(false);
        }
    }

    /**
     * Applies the chat heads.
     */
    private void applyChatHeadsSetting()
    {
        // Only devices with a density above mdpi (160dpi) get chat heads enabled
        float density = getResources().getDisplayMetrics().density;
        // Density is 1.0 at 160 dpi, so such a device gets false; a 240 dpi device has density 1.5
        // and gets true.
        boolean highDensityDevice = density > 1;
        PreferencesHelper.setNotificationChatHeads(activity, highDensityDevice);
    }

    /**
     * APIs.Session method
     */
    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int reasonCause, int sipStatusCode)
    {
        Logger.debug("OobeTermsAndConditionsFragment", "onEventRegistration state=" + state + "; error=" + error + "; reasonCause= " + reasonCause + "; sipStatusCode= " + sipStatusCode);
        // Uses the cached activity, so events that arrive before it is set are dropped; idle
        // registration states are ignored, and any other state moves the wizard on.
        if (activity == null || state == Session.SessionState.REG_STATE_IDLE)
        {
            return;
        }

        // setWizardUI touches views, so it is posted to the UI thread instead of running on the
        // callback's thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ((OobeWizardActivity) activity).setWizardUI(callPlusWizard);
            }
        });
    }

    /**
     * Ignored until acceptance is stored; after that, any state other than NOT_STARTED,
     * NOT_CONFIGURED or CONFIGURING shows the wizard UI. For example, CONFIGURING is ignored, and
     * a state outside these three then advances the wizard.
     */
    @Override
    public void onStateChanged(SIMManagerDefinitions.State state, SIMManagerDefinitions.Reason reason)
    {
        //We wait until terms are accepted
        if (activity == null || !PreferencesHelper.getTermsAndConditionsAcceptance(activity))
        {
            return;
        }

        // Wait for state change; terms have been accepted
        if (state != SIMManagerDefinitions.State.NOT_STARTED &&
                state != SIMManagerDefinitions.State.NOT_CONFIGURED &&
                state != SIMManagerDefinitions.State.CONFIGURING)
        {
            // Posted to the UI thread because setWizardUI changes views.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((OobeWizardActivity) activity).setWizardUI(callPlusWizard);
                }
            });
        }
    }
}
