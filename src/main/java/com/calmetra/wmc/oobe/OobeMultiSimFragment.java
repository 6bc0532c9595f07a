/*
 * Lets the user choose which whitelisted SIM to use during setup, then hands control to the next
 * screen. onCreate and onResume first run checkPrerequisites, which redirects to a
 * phone-permission step and stops when the permission is missing. onCreate skips the choice when
 * all SIM info is known and at most one SIM is whitelisted; otherwise onResume calls updateSimUi.
 * updateSimUi either waits on a SIM slot listener until all SIM info is known and then re-runs
 * itself, or fills two rows for the first two whitelisted SIMs, falling back to handleSingleSim.
 * Tapping a row opens a confirmation dialog showing a snapshot of that row; confirming stores the
 * SIM, reconfigures to its slot and moves on, either inside OobeWizardActivity or by starting the
 * chat list or terms screen and finishing the host.
 */
package com.calmetra.wmc.oobe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.ITelephonyManager;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;

import java.util.List;

/**
 * Fragment responsible to show and handle Multi SIM information
 */
public class OobeMultiSimFragment extends BaseFragment {

    /**
     * Telephony listener kept only while SIM info is incomplete; non-null means it is registered,
     * which stops updateSimUi from adding a second one, and both updateSimUi and onDestroy remove
     * it and reset it to null.
     */
    private ITelephonyManager.SIMSlotChangedListener simSlotListener;

    /**
     * Fragment instance method.
     *
     * @return new instance of fragment
     */
    public static OobeMultiSimFragment newInstance() {
        OobeMultiSimFragment fragment = new OobeMultiSimFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkPrerequisites returns false it may already have started another activity and
        // finished the host, so nothing else runs here.
        if (checkPrerequisites()) {
            final Activity activity = getActivity();

            if (activity != null) {
                List<SIMSlotInfo> mWhiteListSimSlots = SimUtils.getWhiteListedSims();

                // Decides early only when the data is final: with all SIM info available and zero
                // or one whitelisted SIM there is nothing to choose, so the screen is skipped
                // before any view exists; if SIM info is still incomplete the decision is left to
                // updateSimUi in onResume.
                if (SimUtils.isAllSimsInfoAvailable() && mWhiteListSimSlots.size() <= 1) {
                    Logger.debug(OobeMultiSimFragment.class.getSimpleName(),
                            "handleNotMultiSim onCreate");
                    handleSingleSim(mWhiteListSimSlots);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.oobe_multi_sim, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the permission step re-checks the permission
        // before the SIM UI is built.
        if (checkPrerequisites()) {
            updateSimUi();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Unregisters before the fragment goes away so the telephony manager no longer calls
        // updateSimUi through this listener.
        if (simSlotListener != null) {
            PlatformService.getInstance()
                    .deviceController()
                    .getTelephonyManager()
                    .removeSIMSlotChangedListener(simSlotListener);
            simSlotListener = null;
        }

        super.onDestroy();
    }

    /**
     * Proceeds the flow when there is only a single whitelisted SIM.
     */
    private void handleSingleSim(List<SIMSlotInfo> whitelistedSims) {
        // Without a host activity nothing is stored and the flow is not advanced.
        final Activity activity = getActivity();

        if (activity != null) {
            // Only exactly one whitelisted SIM is stored; with none, the selection is left alone
            // but the flow below still advances.
            if (whitelistedSims != null && whitelistedSims.size() == 1) {
                String msisdn = PreferencesHelper.getSelectedSim(activity);

                // An existing selection is kept even if it differs from the single whitelisted
                // SIM, so the SIM is stored and the slot reconfigured only when nothing was
                // selected before.
                if (TextUtils.isEmpty(msisdn)) {
                    Logger.debug(OobeMultiSimFragment.class.getSimpleName(),
                            "Only one whitelisted SIM available");
                    PreferencesHelper.setSelectedSim(activity, whitelistedSims.get(0).getId());

                    // In case the whitelisted SIM is not the active one, reconfigure
                    if (COMLibApp.comLibInstance()
                            .apis()
                            .simManager()
                            .getActiveSIMSlotInfo()
                            .getSlotId() != whitelistedSims.get(0).getSlotId()) {
                        // Runs only when the active slot differs, for example a whitelisted SIM in
                        // slot 1 while slot 0 is active, so an already matching setup is not
                        // reconfigured.
                        COMLibApp.comLibInstance()
                                .apis()
                                .simManager()
                                .reconfigureNow(0, whitelistedSims.get(0).getSlotId());
                    }

                } else {
                    Logger.debug(OobeMultiSimFragment.class.getSimpleName(), "Already selected SIM");
                }
            } else {
                Logger.debug(OobeMultiSimFragment.class.getSimpleName(),
                        "No whitelisted SIM available");
            }

            // Inside the wizard the next wizard step is shown and the activity stays open; outside
            // it a new screen is started and the host finishes.
            if (activity instanceof OobeWizardActivity) {
                ((OobeWizardActivity) activity).setTermsAndConditionsUI();
            } else {
                // The chat list opens only when terms are accepted and either wizard has been
                // shown; any other combination goes to the terms screen.
                if (PreferencesHelper.getTermsAndConditionsAcceptance(activity)
                        && (PreferencesHelper.hasWizardBeenShown(activity)
                        || PreferencesHelper.hasCallPlusWizardBeenShown(activity))) {
                    startActivity(IntentUtils.openChatList(activity));
                } else {
                    // CLEAR_TOP with SINGLE_TOP brings an existing terms activity in the task to
                    // the front instead of stacking a new one, and NO_ANIMATION drops the
                    // transition; the call-plus extra from the host intent is passed on,
                    // defaulting to false.
                    startActivity(
                            IntentUtils.openTerms(activity,
                                    activity.getIntent().getBooleanExtra(
                                            "com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false))
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                }

                // Finishing removes this host from the back stack so Back does not return to the
                // SIM screen.
                activity.finish();
            }
        }
    }

    /**
     * Called from onResume and from the slot listener; builds the selection UI once all SIM info
     * is known, otherwise waits for slot changes.
     */
    private void updateSimUi() {
        final FragmentActivity activity = getActivity();
        final View rootView = getView();

        // The listener can fire after the view is gone, so a missing activity or view ends the
        // call with no change.
        if (activity == null || rootView == null) {
            return;
        }

        if (!SimUtils.isAllSimsInfoAvailable()) {
            // SIM information not available yet, update UI once its state is known
            Logger.debug(OobeMultiSimFragment.class.getSimpleName(), "Missing SIM info");

            // Registers only once, so repeated resumes while waiting do not stack listeners; the
            // callback ignores which slot changed and re-checks availability for all SIMs.
            if (simSlotListener == null) {
                PlatformService.getInstance()
                        .deviceController()
                        .getTelephonyManager()
                        .addSIMSlotChangedListener(simSlotListener =
                                new ITelephonyManager.SIMSlotChangedListener() {
                                    @Override
                                    public void onSIMSlotChanged(SIMSlotInfo simSlotInfo) {
                                        if (SimUtils.isAllSimsInfoAvailable()) {
                                            Logger.debug(
                                                    OobeMultiSimFragment.class.getSimpleName(),
                                                    "All SIM info is now available");
                                            updateSimUi();

                                        } else {
                                            Logger.debug(
                                                    OobeMultiSimFragment.class.getSimpleName(),
                                                    "Still missing SIM info");
                                        }
                                    }
                                });
            }

        } else {
            Logger.debug(OobeMultiSimFragment.class.getSimpleName(), "All SIM info available");

            // The listener is removed before building the UI so later slot changes do not rebuild
            // it or re-run handleSingleSim.
            if (simSlotListener != null) {
                PlatformService.getInstance()
                        .deviceController()
                        .getTelephonyManager()
                        .removeSIMSlotChangedListener(simSlotListener);
                simSlotListener = null;
            }

            final LinearLayout mDualSimTopContainer =
                    (LinearLayout) rootView.findViewById(R.id.ll_dual_sim_top_container);
            final TextView mTvTop = (TextView) rootView.findViewById(R.id.tv_top);
            final TextView mTvBottom = (TextView) rootView.findViewById(R.id.tv_bottom);

            final RelativeLayout mFirstSimSlot =
                    (RelativeLayout) rootView.findViewById(R.id.rl_first_sim);
            final TextView mFirstSimName = (TextView) rootView.findViewById(R.id.tv_first_sim_name);
            final TextView mFirstSimNumber =
                    (TextView) rootView.findViewById(R.id.tv_first_sim_number);

            final RelativeLayout mSecondSimSlot =
                    (RelativeLayout) rootView.findViewById(R.id.rl_second_sim);
            final TextView mSecondSimName =
                    (TextView) rootView.findViewById(R.id.tv_second_sim_name);
            final TextView mSecondSimNumber =
                    (TextView) rootView.findViewById(R.id.tv_second_sim_number);

            // If the layout lacks any of these views the UI is left untouched and no SIM decision
            // is made.
            if (mDualSimTopContainer == null
                    || mFirstSimSlot == null
                    || mFirstSimName == null
                    || mFirstSimNumber == null
                    || mSecondSimSlot == null
                    || mSecondSimName == null
                    || mSecondSimNumber == null
                    || mTvTop == null
                    || mTvBottom == null) {
                return;
            }

            final List<SIMSlotInfo> mWhiteListSimSlots = SimUtils.getWhiteListedSims();
            final int mWhiteListSims = mWhiteListSimSlots.size();

            // With two or more whitelisted SIMs only the first two get rows; a third one cannot be
            // chosen here.
            if (mWhiteListSims >= 2) {
                Logger.debug(OobeMultiSimFragment.class.getSimpleName(),
                        "Whitelisted SIMs available: " + mWhiteListSims);

                final SIMSlotInfo sim1 = mWhiteListSimSlots.get(0);
                final SIMSlotInfo sim2 = mWhiteListSimSlots.get(1);

                // The subtitle prefers the MSISDN, then the carrier name, and is hidden when both
                // are empty; for example a SIM with no number but a carrier name shows the carrier
                // name.
                if (!TextUtils.isEmpty(sim1.getMSISDN())) {
                    mFirstSimNumber.setVisibility(View.VISIBLE);
                    mFirstSimNumber.setText(sim1.getMSISDN());
                } else if (!TextUtils.isEmpty(sim1.getCarrierName())) {
                    mFirstSimNumber.setVisibility(View.VISIBLE);
                    mFirstSimNumber.setText(sim1.getCarrierName());
                } else {
                    mFirstSimNumber.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(sim2.getMSISDN())) {
                    mSecondSimNumber.setVisibility(View.VISIBLE);
                    mSecondSimNumber.setText(sim2.getMSISDN());
                } else if (!TextUtils.isEmpty(sim2.getCarrierName())) {
                    mSecondSimNumber.setVisibility(View.VISIBLE);
                    mSecondSimNumber.setText(sim2.getCarrierName());
                } else {
                    mSecondSimNumber.setVisibility(View.GONE);
                }

                // Slot ids are zero-based, so slot 0 is passed to the multi_sim_id format as 1 and
                // slot 1 as 2.
                mFirstSimName.setText(getString(R.string.multi_sim_id, sim1.getSlotId() + 1));
                mSecondSimName.setText(getString(R.string.multi_sim_id, sim2.getSlotId() + 1));

                mDualSimTopContainer.setVisibility(View.VISIBLE);

                // Each row captures its list position, so it confirms the same SIM that filled its
                // labels.
                mFirstSimSlot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Show dialog confirmation using selected sim information
                        confirmSimSelection(v, mWhiteListSimSlots.get(0));
                    }
                });

                mSecondSimSlot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Show dialog confirmation using selected sim information
                        confirmSimSelection(v, mWhiteListSimSlots.get(1));
                    }
                });
                mTvTop.setText(R.string.multi_sim_select_sim_title);
                mTvBottom.setText(R.string.multi_sim_select_sim_hint);
                mTvBottom.setVisibility(View.VISIBLE);

            } else {
                // Fewer than two whitelisted SIMs means no choice, so handleSingleSim stores the
                // single SIM if any and advances the flow.
                Logger.debug(OobeMultiSimFragment.class.getSimpleName(),
                        "handleNotMultiSim setUiComponents");
                handleSingleSim(mWhiteListSimSlots);
            }
        }
    }

    /**
     * Show dialog so user can confirm provisioning with selected SIM.
     *
     * @param view the clicked SIM view, shown as image in the dialog
     * @param foundedSim the selected SIM
     */
    private void confirmSimSelection(View view, final SIMSlotInfo foundedSim) {
        // Renders the tapped row into its drawing cache so the dialog can show a picture of the
        // chosen SIM.
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        view.buildDrawingCache();
        Bitmap bitmap = null;

        // createBitmap copies the cache so the cache can be destroyed below; if the cache is null
        // or memory runs out, bitmap stays null and the dialog is built without a usable image.
        try {
            bitmap = Bitmap.createBitmap(view.getDrawingCache());
        } catch (OutOfMemoryError e) {
            Logger.warn(OobeMultiSimFragment.class.getSimpleName(),
                    "OutOfMemoryError getting DrawingCache");
        } catch (NullPointerException e) {
            Logger.warn(OobeMultiSimFragment.class.getSimpleName(),
                    "NullPointerException getting DrawingCache");
        }

        // Releases the cache and turns caching off whether or not the copy succeeded.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(false);

        // The OK button commits the choice and advances the flow; the go-back button only
        // dismisses so the user can pick again.
        DialogConfig dialogConfig =
                new DialogConfig.Builder(0, 2)
                        .dialogId("Multi SIM select dialog").persistent(false)
                        .title(getString(R.string.multi_sim_provision_dialog_title)).image(bitmap)
                        .addButton(getString(R.string.dialog_ok),
                                0,
                                new SelectionListener() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        // The dialog is dismissed first; the fragment may have
                                        // lost its activity meanwhile, in which case nothing is
                                        // stored.
                                        dialog.dismiss();
                                        final Activity activity = getActivity();

                                        if (activity != null) {
                                            // Unlike handleSingleSim, this always overwrites the
                                            // stored selection and always reconfigures, even when
                                            // the chosen slot is already active.
                                            PreferencesHelper.setSelectedSim(activity,
                                                    foundedSim.getId());

                                            COMLibApp.comLibInstance()
                                                    .apis()
                                                    .simManager()
                                                    .reconfigureNow(0, foundedSim.getSlotId());

                                            // Same routing as handleSingleSim: the next wizard
                                            // step inside the wizard, otherwise the chat list or
                                            // the terms screen and then finish.
                                            if (activity instanceof OobeWizardActivity) {
                                                ((OobeWizardActivity) activity).setTermsAndConditionsUI();
                                            } else {
                                                if (PreferencesHelper.getTermsAndConditionsAcceptance(activity) &&
                                                        (PreferencesHelper.hasWizardBeenShown(activity) ||
                                                                PreferencesHelper.hasCallPlusWizardBeenShown(activity))) {
                                                    startActivity(IntentUtils.openChatList(activity));
                                                } else {
                                                    startActivity(IntentUtils.openTerms(activity,
                                                            activity.getIntent().getBooleanExtra(
                                                                    "com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false)));
                                                }

                                                activity.finish();
                                            }
                                        }
                                    }
                                })
                        .addButton(getString(R.string.dialog_go_back),
                                1,
                                new SelectionListener() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        dialog.dismiss();
                                    }
                                })
                        .build();

        DialogManager.createDialog(dialogConfig);
    }

    /**
     * Returns true when the SIM flow may go on. It returns false when there is no activity, or
     * when the phone permission is missing inside the wizard (the wizard switches to its
     * permission step) or outside it after terms were accepted (the permission activity starts and
     * the host finishes). Outside the wizard with terms not accepted, it returns true even without
     * the permission.
     */
    private boolean checkPrerequisites() {
        final Activity activity = getActivity();

        if (activity == null) {
            return false;
        }

        if (activity instanceof OobeWizardActivity) {
            if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_PHONE)) {
                ((OobeWizardActivity) activity).setPhonePermissionUI();
                return false;
            }

        } else if (PreferencesHelper.getTermsAndConditionsAcceptance(activity)
                && !PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_PHONE)) {
            Logger.debug(OobeMultiSimFragment.class.getSimpleName(),
                    "Phone permission not available");
            startActivity(IntentUtils.openPhonePermissionActivity(activity, activity.getIntent()
                    .getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false)));
            activity.finish();
            return false;
        }

        return true;
    }
}
