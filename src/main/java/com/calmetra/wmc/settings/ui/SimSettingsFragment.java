/*
 * Lets the user choose which of two SIM slots the app uses, and opens a rename screen for either
 * slot. setupViews reads the slot list and closes the screen when fewer than two slots exist.
 * Otherwise it fills both rows through updateSimSlot and wires the radio buttons to selectSim and
 * the edit icons to openSimNameEdit. selectSim checks both the current and the chosen SIM with
 * WmcCommonApplication.isNetworkAllowed. A move to an allowed network is applied at once; a move
 * to one that is not allowed needs confirmation and switches the Rcse preference off.
 * updateSelectedRadios reads the simSlots field again and sets both radios from
 * SimUtils.getSelectedSim.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.SIMManagerAPI;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;

import java.util.List;

/**
 * Settings sim cards fragment to set defaults sim with messaging settings
 */
public class SimSettingsFragment extends BaseFragment {

    /**
     * First sim slot name text view
     */
    private TextView firstSimName;
    /**
     * First sim slot number text view
     */
    private TextView firstSimNumber;
    /**
     * First sim slot radio button view
     */
    private RadioButton firstSimRadio;
    /**
     * Second sim slot name text view
     */
    private TextView secondSimName;
    /**
     * Second sim slot number text view
     */
    private TextView secondSimNumber;
    /**
     * Second sim slot radio button view
     */
    private RadioButton secondSimRadio;
    /**
     * List of all sim slots
     */
    private List<SIMSlotInfo> simSlots;

    /**
     * Stores isCalls under the "calls" argument key; setArguments keeps it when the fragment is
     * re-created.
     */
    public static SimSettingsFragment newInstance(boolean isCalls) {
        SimSettingsFragment simSettingsFragment = new SimSettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("calls", isCalls);

        simSettingsFragment.setArguments(bundle);

        return simSettingsFragment;
    }

    // region ************************************** Fragment Behaviour **************************************

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is not attached here, because the fragment manager adds it to the
        // container itself.
        return inflater.inflate(R.layout.settings_manage_sim_cards, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Wiring happens here, not in onCreateView, because setupViews reads its views through
        // getView, which returns null until onCreateView has returned.
        setupViews();
    }

    // endregion

    /**
     * Setup views
     */
    private void setupViews() {
        final View rootView = getView();
        final Activity activity = getActivity();
        // Returns before touching any field when detached or without a view, which leaves simSlots
        // and the view fields unset.
        if (rootView == null || activity == null) {
            return;
        }

        TextView hint = (TextView) rootView.findViewById(R.id.tv_settings_hint);

        firstSimName = (TextView) rootView.findViewById(R.id.tv_first_sim_name);
        firstSimNumber = (TextView) rootView.findViewById(R.id.tv_first_sim_number);
        final ImageView firstEdit = (ImageView) rootView.findViewById(R.id.iv_edit_first_simcard);
        firstSimRadio = (RadioButton) rootView.findViewById(R.id.rb_select_first_simcard);

        secondSimName = (TextView) rootView.findViewById(R.id.tv_second_sim_name);
        secondSimNumber = (TextView) rootView.findViewById(R.id.tv_second_sim_number);
        final ImageView secondEdit = (ImageView) rootView.findViewById(R.id.iv_edit_second_simcard);
        secondSimRadio = (RadioButton) rootView.findViewById(R.id.rb_select_second_simcard);

        // Only the first two entries are used. With fewer than two, the screen closes and returns
        // before any listener is set, so selectSim and updateSelectedRadios never run with a short
        // simSlots list.
        simSlots = SimUtils.getAvailableSimsList();
        if (simSlots.size() < 2) {
            // has only 1 sim slot show
            activity.onBackPressed();//return back because cannot support sim settings with one slot
            return;
        }

        final SIMSlotInfo firstSim = simSlots.get(0);
        final SIMSlotInfo secondSim = simSlots.get(1);

        // update sim slot info
        updateSimSlot(firstSimName, firstSimNumber, firstSim);
        updateSimSlot(secondSimName, secondSimNumber, secondSim);

        hint.setText(R.string.setting_manage_sim_cards_hint);

        // Each radio is checked when its slot's id equals the selected SIM's id, so with two
        // distinct ids at most one is checked.
        firstSimRadio.setChecked(SimUtils.getSelectedSim().getId().equals(firstSim.getId()));
        secondSimRadio.setChecked(SimUtils.getSelectedSim().getId().equals(secondSim.getId()));

        firstSimRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSim(firstSim);
            }
        });
        secondSimRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSim(secondSim);
            }
        });

        firstEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSimNameEdit(firstSim);
            }
        });
        secondEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSimNameEdit(secondSim);
            }
        });

        // use APIs's listener
        COMLibApp.comLibInstance().apis().simManager().loadSIMSlotInfoList(new SIMManagerAPI.LoadSIMSlotInfoListCallback() {
            @Override
            public void onSIMSlotInfoList(List<SIMSlotInfo> list) {
                for (SIMSlotInfo simInfo : list) {
                    if (simInfo.getId().equals(firstSim.getId())) {
                        updateSimSlot(firstSimName, firstSimNumber, simInfo);
                    } else if (simInfo.getId().equals(secondSim.getId())) {
                        updateSimSlot(secondSimName, secondSimNumber, simInfo);
                    }
                }
            }
        }, true);
    }

    /**
     * Update sim slot info
     *
     * @param nameTextView   name text view
     * @param numberTextView number text view
     * @param simInfo        simInfo info
     */
    private void updateSimSlot(@NonNull final TextView nameTextView, @NonNull final TextView numberTextView, @NonNull final SIMSlotInfo simInfo) {
        // The activity is checked before posting and again inside the runnable, because the
        // fragment can detach between the two. A null or empty MSISDN hides the number view; any
        // other value shows it.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                if (TextUtils.isEmpty(simInfo.getMSISDN())) {
                    numberTextView.setVisibility(View.GONE);
                } else {
                    numberTextView.setVisibility(View.VISIBLE);
                    numberTextView.setText(simInfo.getMSISDN());
                }

                nameTextView.setText(SimUtils.getSimName(activity, simInfo));
            }
        });
    }

    /**
     * Clicked open sim name edit.
     *
     * @param simInfo the sim info
     */
    private void openSimNameEdit(@NonNull SIMSlotInfo simInfo) {
        // The host must be a NewSettingsActivity for this cast to work. The edit screen is given
        // the slot id, not the SIM id used elsewhere in this fragment.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ((NewSettingsActivity) activity).replaceFragment(SimNameEditFragment.newInstance(simInfo.getSlotId()),
                R.string.setting_edit_sim_name, true);
    }

    /**
     * Updates base sim slot card
     * Case card exists and current card not the same we show dialog
     *
     * @param simInfo selected sim card
     */
    private void selectSim(@NonNull final SIMSlotInfo simInfo) {
        // Returns early when detached. Nothing is stored and the radios are not refreshed, so a
        // radio checked by the click stays checked.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // current sim
        final SIMSlotInfo selectedSim = SimUtils.getSelectedSim();
        // Clicking the SIM that is already selected changes nothing.
        if (selectedSim.getId().equals(simInfo.getId())) {
            return;
        }

        // Both checks use each SIM's MCC and MNC. The current SIM's result decides whether Rcse is
        // restored, or its state saved, in the branches below.
        final boolean currentSimSignInNetwork = WmcCommonApplication.getWmcApplication().isNetworkAllowed(selectedSim.getMCC(), selectedSim.getMNC());
        final boolean newSimSignInNetwork = WmcCommonApplication.getWmcApplication().isNetworkAllowed(simInfo.getMCC(), simInfo.getMNC());

        // new sim is on an allowed network
        if (newSimSignInNetwork) {
            // When the new SIM is on an allowed network, the selection is stored first, then Rcse
            // may be restored. Rcse is turned back on only when leaving a SIM that is not allowed,
            // when the state saved before that earlier switch was true, and when
            // canEnableRcseService(false) passes.
            PreferencesHelper.setSelectedSim(activity, simInfo.getId());
            if (!currentSimSignInNetwork && PreferencesHelper.getRcseStateBeforeSelectingSim(AppContextHolder.getContext()) &&
                    AppUtils.canEnableRcseService(false)) {
                // the new SIM is on an allowed network. Settings are configured according to the previous selected SIM.
                PreferencesHelper.setRcseState(AppContextHolder.getContext(), true);
            }

            // Reconfigures the SIM manager for the new slot, closes the screen, and reports the
            // old and new MCC/MNC pairs.
            COMLibApp.comLibInstance().apis().simManager().reconfigureNow(0, simInfo.getSlotId());
            activity.onBackPressed();
            UxReportEvents.sendMultiSimSelectionChangeEvent(selectedSim.getMCC(), selectedSim.getMNC(), simInfo.getMCC(),
                    simInfo.getMNC());
        } else {
            // show dialog you want to deleted all messaging states
            String tittle = getString(R.string.multi_sim_dialog_not_vodafone_title);
            // A SIM that is not on an allowed network is only applied after confirmation. Until
            // then the stored selection stays on the current SIM.
            String description = getString(R.string.multi_sim_dialog_not_vodafone_hint);

            // show dialog
            DialogConfig dialog = new DialogConfig.Builder(0, 2)
                    .dialogId("Change SIM confirm")
                    .persistent(false)
                    .title(tittle)
                    .message(description)
                    .addButton(getString(R.string.dialog_ok), 0, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {

                            // The Rcse state is saved only when leaving an allowed SIM, so
                            // switching between two SIMs that are not allowed keeps the value
                            // saved from the last allowed one. As a trace: allowed SIM with Rcse
                            // on, then a SIM that is not allowed, saves true and turns Rcse off.
                            // Picking an allowed SIM later sees a current SIM that is not allowed
                            // and a saved true, so Rcse is turned back on.
                            if (currentSimSignInNetwork) {
                                PreferencesHelper.setRcseStateBeforeSelectingSim(AppContextHolder.getContext(),
                                        PreferencesHelper.isRcseEnabled(AppContextHolder.getContext()));
                            }
                            PreferencesHelper.setRcseState(AppContextHolder.getContext(), false); // disable services on selection of a SIM outside the allowed networks
                            PreferencesHelper.setSelectedSim(AppContextHolder.getContext(), simInfo.getId());
                            // if new sim slot other then current we reconfigure comlib
                            COMLibApp.comLibInstance().apis().simManager().reconfigureNow(0, simInfo.getSlotId());
                            // The web session is logged out only while its token is still valid.
                            if (WebAccessManager.getInstance().isTokenValid()) {
                                WebAccessManager.getInstance().logout();
                            }

                            // The radios are set from the new selection before the screen closes.
                            // The activity is looked up again because the fragment may have
                            // detached while the dialog was open.
                            updateSelectedRadios();

                            // close fragment
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.onBackPressed();
                            }
                            UxReportEvents.sendMultiSimSelectionChangeEvent(selectedSim.getMCC(), selectedSim.getMNC(), simInfo
                                    .getMCC(), simInfo.getMNC());

                            dialogFragment.dismiss();
                        }
                    })
                    .addButton(getString(R.string.dialog_cancel), 1, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            // Cancel leaves the stored selection unchanged. The radios were
                            // already reset after the dialog was created.
                            dialogFragment.dismiss();
                        }
                    })
                    .build();
            // show YES / NO dialog to confirm
            DialogManager.createDialog(dialog);
        }
        // update radio buttons
        updateSelectedRadios();
    }

    /**
     * Sets both radios from the stored selection. A RadioButton checks itself when clicked, so
     * while the confirmation dialog is open this moves the check back to the current SIM; after an
     * allowed change it shows the new SIM. It needs two entries in simSlots, and setupViews only
     * wires the listeners that lead here when that holds.
     */
    private void updateSelectedRadios() {
        if (getActivity() == null) {
            return;
        }
        // current sims
        final SIMSlotInfo firstSim = simSlots.get(0);
        final SIMSlotInfo secondSim = simSlots.get(1);
        // update radio buttons
        firstSimRadio.setChecked(SimUtils.getSelectedSim().getId().equals(firstSim.getId()));
        secondSimRadio.setChecked(SimUtils.getSelectedSim().getId().equals(secondSim.getId()));
    }
}
