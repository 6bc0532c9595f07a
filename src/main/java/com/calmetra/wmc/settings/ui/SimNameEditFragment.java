/*
 * Screen for renaming one SIM slot. newInstance stores the slot info id in the arguments.
 * setupViews looks that slot up, backs out at once if it is missing, and otherwise sets up a
 * ten-character name field with a remaining-characters counter, a saved-name prefill, a hint built
 * from slot number and carrier, and the soft keyboard. OK stores the typed text as the slot's
 * alias and goes back. An asynchronous reload of the SIM list then refreshes the hint with the
 * latest carrier name, and onDestroy hides the keyboard again.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.SIMManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;

import java.util.List;

public class SimNameEditFragment extends BaseFragment {

    private EditText simNameEdit;

    private TextView counterText;

    /**
     * The id passed in is looked up later with getSIMSlotInfo.
     */
    public static SimNameEditFragment newInstance(int simSlotInfoId) {
        SimNameEditFragment fragment = new SimNameEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("slot_id", simSlotInfoId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_edit_sim_name, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
    }

    private void setupViews() {
        final View view = getView();
        final Activity activity = getActivity();

        if (null != view && null != activity) {

            final SIMSlotInfo slotInfo;

            if (null != getArguments()) {
                // getInt returns 0 if the key is absent, and that is then looked up like any other
                // id.
                int simSlotInfoId = getArguments().getInt("slot_id");
                slotInfo = PlatformService.getInstance().deviceController().getTelephonyManager().
                        getSIMSlotInfo(simSlotInfoId);
            } else {
                slotInfo = null;
            }

            if (null == slotInfo) {
                // Leaving here keeps simNameEdit null, which the check in onDestroy relies on.
                getActivity().onBackPressed();
            } else {
                RaisedButton buttonOK = (RaisedButton) view.findViewById(R.id.b_ok);
                simNameEdit = (EditText) view.findViewById(R.id.et_sim_card_name);
                counterText = (TextView) view.findViewById(R.id.tv_counter);

                // The length cap of 10 and the 10 in the counter below must change together.
                simNameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                // The watcher is attached before the prefill below, so setText also updates the
                // counter. With no saved alias, the counter is not set by this code.
                simNameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Not used
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Not used
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The counter shows the characters left. For example, 4 typed characters
                        // gives "6", and a full field gives "0".
                        String counter = "" + (10 - editable.length());
                        counterText.setText(counter);
                    }
                });

                // The field is prefilled only when an alias is saved for this slot id. The text
                // itself comes from SimUtils.getSimName.
                if (!TextUtils.isEmpty(PreferencesHelper.getAliasForSimCard(activity, slotInfo.getId())))
                    simNameEdit.setText(SimUtils.getSimName(activity, slotInfo));

                // The hint numbers slots from 1, so slot index 0 is shown as 1. It is followed by
                // the carrier name, or the unknown-carrier text when the name is empty.
                simNameEdit.setHint(activity.getString(R.string.multi_sim_id,
                        (slotInfo.getSlotId() + 1)) + " "
                        + (TextUtils.isEmpty(slotInfo.getCarrierName())
                        ? activity.getString(R.string.multi_sim_unknown_carrier)
                        : slotInfo.getCarrierName()));

                // Focus is requested first so the soft keyboard opens attached to this field.
                simNameEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(simNameEdit, 0);

                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity fragmentActivity = getActivity();
                        if (null != fragmentActivity) {
                            // The text is saved as typed, including an empty string, under the
                            // slot's id.
                            PreferencesHelper.setAliasForSimCard(WmcApplication.getContext(), slotInfo.getId(),
                                    simNameEdit.getText().toString());
                            fragmentActivity.onBackPressed();
                        }
                    }
                });

                // The callback may run off the UI thread. The view change is therefore posted with
                // runOnUiThread, and the activity is checked again inside because the fragment may
                // have detached by then.
                COMLibApp.comLibInstance().apis().simManager().loadSIMSlotInfoList(new SIMManagerAPI.LoadSIMSlotInfoListCallback() {
                    @Override
                    public void onSIMSlotInfoList(final List<SIMSlotInfo> simSlotInfoList) {
                        FragmentActivity activity = getActivity();
                        if (null != activity) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Activity fragmentActivity = getActivity();
                                    if (null != fragmentActivity) {
                                        for (SIMSlotInfo simInfo : simSlotInfoList) {
                                            // Entries are matched by id. The hint keeps the
                                            // original slot index and takes only the fresh carrier
                                            // name.
                                            if (simInfo.getId().equals(slotInfo.getId())) {
                                                simNameEdit.setHint(fragmentActivity.getString(R.string.multi_sim_id,
                                                        (slotInfo.getSlotId() + 1)) + " "
                                                        + (TextUtils.isEmpty(simInfo.getCarrierName())
                                                        ? fragmentActivity.getString(R.string.multi_sim_unknown_carrier)
                                                        : simInfo.getCarrierName()));
                                            }
                                        }
                                    }
                                }
                            });

                        }
                    }
                }, true);

            }
        }
    }

    @Override
    public void onDestroy() {
        // The edit field is never set up when no SIM slot info was found
        if (null != getActivity() && null != simNameEdit) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The decor view's window token is used, so the keyboard is hidden for the whole
            // window.
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
        super.onDestroy();
    }
}
