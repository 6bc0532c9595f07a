/*
 * Walks the user through setup as a chain of steps, each shown as one fragment in a single
 * container: default SMS app, phone permission, SIM choice on multi-SIM devices, terms and
 * conditions, then the wizard itself. refreshUI runs on every resume and dispatches on the stored
 * step. Each step method either shows its fragment or, when its condition is already met, calls
 * the next step directly, so one pass can skip several steps. Launches from settings or call plus
 * settings start at the terms step, and the launch flags decide where finishWizard sends the user
 * and whether back is allowed. The step and the call plus flag survive recreation through saved
 * instance state.
 */
package com.calmetra.wmc.oobe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.UserInputImpl;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.permissions.RequestPhonePermissionFragment;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;

public class OobeWizardActivity extends AbstractFragActivity
{

    // current fragment visible: 0 none, 1 SMS default, 2 phone permission,
    // 3 multi SIM, 4 terms and conditions, 5 wizard
    private int currentFragment;

    // launched from Settings
    private boolean startedFromSettings = false;

    // launched with call plus features
    private boolean callPlusWizard = false;

    // launched from call settings
    private boolean startedFromCallPlusSettings = false;

    // launched from external intent
    private boolean fromExternalIntent = false;

    // set when the current fragment must be shown again on the next refresh
    private boolean uiRefreshPending = false;

    /**
     * Intent extras are read first, then saved state overrides callPlusWizard, so after recreation
     * the saved flag wins; the other three flags come only from the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oobe_wizard_activity);

        if (getIntent() != null)
        {
            startedFromSettings = getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.EXTRA_LAUNCHING_OOBE_FROM_SETTINGS", false);
            callPlusWizard = getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false);
            startedFromCallPlusSettings = getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS_SETTINGS", false);
            fromExternalIntent = getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", false);

            // check if the wizard is part of the call plus
            PreferencesHelper.setWizardShownFromCallPlus(this, callPlusWizard);
        }
        if (savedInstanceState == null)
        {
            // Settings launches jump to step 4, and refreshUI in onResume still falls through to
            // the wizard when terms are already accepted; a fresh first-run launch uses 0, which
            // refreshUI treats like 1.
            currentFragment = startedFromSettings || startedFromCallPlusSettings ? 4 : 0;
        } else
        {
            callPlusWizard = savedInstanceState.getBoolean("CALLPLUS_WIZARD", false);
            currentFragment = savedInstanceState.getInt("CURRENT_FRAGMENT", 0);
        }

        showMultipleClientsDialogIfNeeded();
    }

    /**
     * Reuses this instance with new extras; currentFragment is kept, so uiRefreshPending is what
     * forces the terms or wizard fragment to be rebuilt with the new flags on the following
     * onResume.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent != null)
        {
            startedFromSettings = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.EXTRA_LAUNCHING_OOBE_FROM_SETTINGS", false);
            boolean isCallPlus = callPlusWizard;
            callPlusWizard = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false);
            // Example: an instance showing the plain wizard that receives a call plus intent flips
            // the flag from false to true and marks a refresh; the same flags without a settings
            // launch leave the current fragment in place.
            if (isCallPlus != callPlusWizard || startedFromSettings)
            {
                uiRefreshPending = true;
            }
            startedFromCallPlusSettings = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS_SETTINGS", false);
            fromExternalIntent = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", false);

            // check if the wizard is part of the call plus
            PreferencesHelper.setWizardShownFromCallPlus(this, callPlusWizard);
        }
    }

    /**
     * Only sets up the action bar for settings launches; it is called once from onCreate, so flags
     * changed by onNewIntent do not retitle it.
     */
    private void showMultipleClientsDialogIfNeeded()
    {
        initPermissionState();
    }

    @Override
    protected void onResume()
    {
        Logger.debug("OobeWizardActivity", "onResume");
        super.onResume();
        PermissionHelper.refreshUXContext("oobe");
        // Runs the step chain each time the activity returns to the foreground, which is how the
        // screen moves on once a step's condition has been met elsewhere.
        refreshUI();
    }

    private void showFragment(Fragment fragment)
    {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fl_fragment, fragment);
        // commitAllowingStateLoss lets the replace go through even after onSaveInstanceState, at
        // the cost of losing the transaction if the activity is later restored from that state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Refresh the current UI
     */
    public void refreshUI()
    {
        // Cases 0 and 1 both start at the SMS default step; the guard in each step method keeps an
        // already shown fragment from being replaced.
        switch (currentFragment)
        {
            case 0:
            case 1:
                setSmsDefaultUI();
                break;
            case 2:
                setPhonePermissionUI();
                break;
            case 3:
                setMultiSimUI();
                break;
            case 4:
                setTermsAndConditionsUI();
                break;
            case 5:
                setWizardUI();
                break;
            default:
                break;
        }
        // Cleared only after the whole chain, so the first terms or wizard step reached in this
        // pass sees it; a step posted to the looper by setPhonePermissionUI runs later and sees it
        // false.
        uiRefreshPending = false;
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored on a first-run launch, so the wizard cannot be left without finishing;
        // settings launches get normal back behaviour.
        if (startedFromSettings || startedFromCallPlusSettings)
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("CURRENT_FRAGMENT", currentFragment);
        outState.putBoolean("CALLPLUS_WIZARD", callPlusWizard);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Finish the wizard and start the next activity
     */
    protected void finishWizard()
    {
        Logger.debug("OobeWizardActivity", "finishWizard | mCallPlusWizard = " + callPlusWizard + "; mStartedFromCallPlusSettings = " + startedFromCallPlusSettings
                + "; mStartedFromSettings = " + startedFromSettings + "; mFromExternalIntent = " + fromExternalIntent);
        // Set before any branch, so every exit path, including the early return for the call
        // composer, records the wizard as shown.
        PreferencesHelper.setWizardShown();

        // The call plus wizard counts as shown for call plus runs and for first-run launches; a
        // plain run from either settings screen leaves it unset.
        if (callPlusWizard || (!startedFromCallPlusSettings && !startedFromSettings))
        {
            PreferencesHelper.setCallPlusWizardShown(this);
        }

        // An external caller only gets RESULT_OK and no other screen is opened here, though the
        // MSISDN handling below still runs when the launch did not come from settings.
        if (fromExternalIntent)
        {
            setResult(Activity.RESULT_OK);
        } else if (!startedFromSettings && !startedFromCallPlusSettings ||
                callPlusWizard && startedFromSettings ||
                !callPlusWizard && startedFromCallPlusSettings)
        {
            // Reached on a first-run launch, a call plus run started from general settings, or a
            // plain run started from call plus settings. Example: a plain run from general
            // settings matches none of the three, so the activity just finishes back to settings.
            if (callPlusWizard)
            {
                // With both a phone number and a report trigger, the call composer opens and the
                // method returns early, skipping the MSISDN handling and the transition override.
                if (getIntent() != null && getIntent().hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")
                        && getIntent().hasExtra("com.ixvoza.messaging.intent.extra.CALL_PLUS_REPORT_TRIGGER"))
                {
                    Logger.debug("OobeWizardActivity", "finishWizard | launchCallComposer");

                    String number = getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
                    String trigger = getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CALL_PLUS_REPORT_TRIGGER");
                    CommonActivityUtils.getCPlusAPI().launchCallComposer(this, number, trigger);
                    finish();
                    return;
                }
                Logger.debug("OobeWizardActivity", "finishWizard | launchCallPlus");

                CommonActivityUtils.getCPlusAPI().launchCallPlus(this, false);
            } else
            {
                if (startedFromCallPlusSettings)
                {
                    Logger.debug("OobeWizardActivity", "finishWizard | openChatListFromExternal");
                    startActivity(IntentUtils.openChatListFromExternal(this));
                } else
                {
                    Logger.debug("OobeWizardActivity", "finishWizard | openChatList");
                    startActivity(IntentUtils.openChatList(this));
                }
            }
            // Applies the custom animation to whichever screen this block started.
            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        }

        // if the wizard was opened from the settings, the return to the settings
        // doesn't need to occur
        if (!startedFromCallPlusSettings && !startedFromSettings)
        {
            // The two MSISDN branches are split by isSystemApp: a system app answers the pending
            // callback with true and an empty string, resets it and reconfigures the SIM manager
            // with 0, while a non-system app opens the provisioning screen and clears the pending
            // flag.
            if (AppUtils.isSystemApp(this) && UserInputImpl.getPendingMSISDNProviosioning())
            {
                UserInputInterface.MSISDNCallback callback = UserInputImpl.getMSISDNCallback();
                if (callback != null)
                {
                    callback.doMSISDNCallback(true, "");
                }
                UserInputImpl.resetMSISDNCallback();
                COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
            }
            if (UserInputImpl.getPendingMSISDNProviosioning() && !AppUtils.isSystemApp(this))
            {
                Logger.debug("OobeWizardActivity", "finishWizard | openProvisioningMsisdn");

                startActivity(IntentUtils.openProvisioningMsisdn(this, callPlusWizard));
                UserInputImpl.setPendingMSISDNProviosioning(false);
            }
        }

        finish();
    }

    /**
     * Set the current UI to terms and conditions
     */
    protected void setTermsAndConditionsUI()
    {
        Logger.debug("OobeWizardActivity", "setTermsAndConditionsUI");
        // Accepted terms skip straight to the wizard step; otherwise the fragment is shown only
        // when another step is showing or a refresh is pending, so repeated resumes do not rebuild
        // it.
        if (PreferencesHelper.getTermsAndConditionsAcceptance(this))
        {
            setWizardUI();
        } else if (currentFragment != 4 || uiRefreshPending)
        {
            showFragment(OobeTermsAndConditionsFragment.newInstance(callPlusWizard, fromExternalIntent, startedFromCallPlusSettings));
            currentFragment = 4;
        }
    }

    /**
     * Set the current wizard UI
     */
    protected void setWizardUI()
    {
        setWizardUI(callPlusWizard);
    }

    /**
     * Set the current wizard UI
     *
     * @param plus boolean to check if the wizard is already opened with call plus
     */
    protected void setWizardUI(boolean plus)
    {
        // Overwrites the stored call plus flag, so the value passed here also changes how
        // finishWizard routes later.
        callPlusWizard = plus;
        Logger.debug("OobeWizardActivity", "setWizardUI");
        // The wizard step is shown only when some SIM is whitelisted or the selected SIM's network
        // is allowed; otherwise the wizard finishes at once.
        if (!SimUtils.getWhiteListedSims().isEmpty() || WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim()))
        {
            if (currentFragment != 5 || uiRefreshPending)
            {
                showFragment(OobeWizardFragment.newInstance(callPlusWizard, startedFromSettings, startedFromCallPlusSettings));
                currentFragment = 5;
            }
        } else
        {
            finishWizard();
        }
    }

    /**
     * Set the current SMS default UI
     */
    protected void setSmsDefaultUI()
    {
        Logger.debug("OobeWizardActivity", "setSmsDefaultUI");

        // When this step is already showing, the call does nothing.
        if (currentFragment != 1)
        {
            // If the app is already the default SMS app, this step is skipped and the chain moves
            // on to the permission step.
            if (KitKatHelper.isDefaultSmsApp(this))
            {
                setPhonePermissionUI();
            } else
            {
                showFragment(OobeSmsDefaultFragment.newInstance(callPlusWizard));
                currentFragment = 1;
            }
        }
    }

    /**
     * Set the current phone permission UI
     */
    public void setPhonePermissionUI()
    {
        Logger.debug("OobeWizardActivity", "setPhonePermissionUI");

        if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_PHONE))
        {
            // Coming from step 1 or 2, the move to the SIM step is posted to the main looper, so
            // it runs after the current call, including refreshUI, has returned; from any other
            // step it runs directly.
            if (currentFragment == 2 ||
                    currentFragment == 1)
            {
                // posted to the main looper instead of switching right away
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setMultiSimUI();
                    }
                });
            } else
            {
                setMultiSimUI();
            }
        } else
        {
            if (currentFragment != 2)
            {
                showFragment(RequestPhonePermissionFragment.newInstance());
                currentFragment = 2;
            }
        }
    }

    /**
     * Set multi sim UI
     */
    public void setMultiSimUI()
    {
        Logger.debug("OobeWizardActivity", "setMultiSimUI | isMultiSIMDevice=" + PlatformService.getInstance().deviceController().getTelephonyManager().isMultiSIMDevice());
        // When step 3 is already showing, nothing happens; on a device that is not multi-SIM, the
        // selected SIM is verified and the chain goes on to terms without showing this step.
        if (currentFragment != 3)
        {
            if (PlatformService.getInstance().deviceController().getTelephonyManager().isMultiSIMDevice())
            {
                showFragment(OobeMultiSimFragment.newInstance());
                currentFragment = 3;
            } else
            {
                SimUtils.verifySelectedSim();
                setTermsAndConditionsUI();
            }
        }
    }

    /**
     * Only for settings launches: shows the action bar with a title chosen by the call plus flag,
     * a back icon taken from the theme attribute, and a back action that finishes the activity;
     * first-run launches leave the bar as the layout defines it.
     */
    private void initPermissionState()
    {
        if (startedFromSettings)
        {
            ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
            if (callPlusWizard)
            {
                actionBar.setTitle(getString(R.string.setting_call_plus_tour_title));
            } else
            {
                actionBar.setTitle(getString(R.string.setting_product_actionbar_title));
            }
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowBackEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowTitleIconEnabled(false);
            actionBar.setDisplayShowSubtitleEnabled(false);
            actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
            actionBar.hideStatusRollout(false, null, null);
            actionBar.setBackAction(new IAction()
            {

                @Override
                public void performAction(View view)
                {
                    OobeWizardActivity.this.finish();
                }

                @Override
                public int getDrawable()
                {
                    return 0;
                }

            });
            actionBar.setVisibility(View.VISIBLE);
        }
    }

}
