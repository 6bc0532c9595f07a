/*
 * Decides which SIM the app works with and keeps that choice current. The telephony manager's slot
 * list is narrowed to ready SIMs with an id, then to those whose MCC/MNC the application allows.
 * The chosen SIM id is stored in preferences: verifySelectedSim fills it in when empty, and
 * getSelectedSim turns it back into a slot, falling back to the SIM manager's active slot.
 * handleSimChange compares the current ready SIMs with a static snapshot and picks a new SIM when
 * the selected one has gone.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.util.ArrayList;
import java.util.List;

public class SimUtils {
    /**
     * Snapshot of the ready SIMs, assigned only in handleSimChange; it starts empty, so the first
     * call after a selection exists counts any present SIM as a change.
     */
    private static List<SIMSlotInfo> lastAvailableSims = new ArrayList<>();

    public static SIMSlotInfo getSelectedSim() {
        // Called first because it may store a default selection as a side effect; if no SIM is
        // ready the id stays empty and the loop below finds no match.
        String selectedSimId = verifySelectedSim();
        List<SIMSlotInfo> availableSims = getAvailableSimsList();

        if (availableSims.size() > 0) {
            for (SIMSlotInfo sim : availableSims) {
                if (sim.getId().equals(selectedSimId)) {
                    Logger.debug("SimUtils", "getSelectedSim | selected sim:  MCC = " + sim.getMCC() + " | MNC = " + sim.getMNC() + " | ID = " + sim.getId());
                    return sim;
                }
            }
        }

        // Reached when no ready SIM carries the stored id, for example when the selected SIM is
        // inserted but not yet READY.
        SIMSlotInfo activeSIMSlotInfo = COMLibApp.comLibInstance().apis().simManager().getActiveSIMSlotInfo();
        Logger.debug("SimUtils", "getSelectedSim | selected sim unavailable / not existent; activeSIMSlotInfo:  MCC = " + activeSIMSlotInfo.getMCC()
                + " | MNC = " + activeSIMSlotInfo.getMNC() + " | ID = " + activeSIMSlotInfo.getId());
        return activeSIMSlotInfo;
    }

    public static String getSimName(final Context context, final SIMSlotInfo simSlot) {
        // A stored alias wins; otherwise the name is built from the zero-based slot id plus one,
        // so slot 0 is formatted with 1 and followed by the carrier name or the unknown-carrier
        // text.
        String simName = PreferencesHelper.getAliasForSimCard(context, simSlot.getId());

        if (TextUtils.isEmpty(simName)) {
            // If no alias was manually set, use the default one
            simName = context.getString(R.string.multi_sim_id, simSlot.getSlotId() + 1) +
                    " " +
                    (TextUtils.isEmpty(simSlot.getCarrierName()) ? context.getString(R.string.multi_sim_unknown_carrier) : simSlot.getCarrierName());
        }
        return simName;
    }

    public static boolean isMultiSim() {
        // Both conditions must hold, so a dual-SIM phone with only one ready SIM returns false.
        return PlatformService.getInstance().deviceController().getTelephonyManager().isMultiSIMDevice() && getAvailableSimsList().size() > 1;

    }

    /**
     * Returns all the available SIMs.
     * Unavailable SIM slots are filtered out.
     */
    public static List<SIMSlotInfo> getAvailableSimsList() {
        List<SIMSlotInfo> simSlotInfoList = PlatformService.getInstance().deviceController().getTelephonyManager().getSIMSlotInfoList();

        List<SIMSlotInfo> availableSims = new ArrayList<>();
        for (SIMSlotInfo sim : simSlotInfoList) {
            // Ids are compared with equals in getSelectedSim and handleSimChange, so slots without
            // an id are kept out here.
            if (sim.getState() == SIMSlotInfo.SIMState.STATE_READY && !TextUtils.isEmpty(sim.getId())) {
                availableSims.add(sim);
            }
        }
        return availableSims;
    }

    /**
     * Returns the available SIMs whose network (MCC / MNC) is allowed
     */
    public static List<SIMSlotInfo> getWhiteListedSims() {
        List<SIMSlotInfo> whiteListedSims = new ArrayList<>();
        List<SIMSlotInfo> availableSims = getAvailableSimsList();

        for (SIMSlotInfo sim : availableSims) {
            Logger.debug("SimUtils", "getWhiteListedSims | MCC = " + sim.getMCC() + " | MNC = " + sim.getMNC());
            // The slot-list order is kept, so index 0, which callers pick first, is the first
            // allowed SIM in that list.
            if (WmcCommonApplication.getWmcApplication().isNetworkAllowed(sim.getMCC(), sim.getMNC())) {
                Logger.debug("SimUtils", "getWhiteListedSims | add whiteListedSims");
                whiteListedSims.add(sim);
            }
        }
        Logger.debug("SimUtils", "getWhiteListedSims | size = " + whiteListedSims.size());
        return whiteListedSims;
    }

    /**
     * Check if the device SIM slot info can be fetched.
     *
     * @return true, if the SIM slot info is present
     */
    public static boolean isAllSimsInfoAvailable() {
        List<SIMSlotInfo> simSlotInfoList = PlatformService.getInstance().deviceController().getTelephonyManager().getSIMSlotInfoList();
        boolean result = true;

        for (SIMSlotInfo simSlotInfo : simSlotInfoList) {
            Logger.debug("SimUtils", "isAllSimsInfoAvailable | state = " + simSlotInfo.getState() + " | ID = " + simSlotInfo.getId() + " | MCC = " + simSlotInfo.getMCC() + " | MNC = " + simSlotInfo.getMNC());

            // Absent slots are skipped; any other state, including not ready, must have id, MCC
            // and MNC, or false is returned early and the report parameters below are not set.
            if (simSlotInfo.getState() != SIMSlotInfo.SIMState.STATE_ABSENT) {
                if (TextUtils.isEmpty(simSlotInfo.getId()) || TextUtils.isEmpty(simSlotInfo.getMCC()) || TextUtils.isEmpty(simSlotInfo.getMNC())) {
                    result = false;
                    Logger.debug("SimUtils", "isAllSimsInfoAvailable = " + result);
                    return result;
                }
            }
        }

        // Runs only when every present slot is complete; the flag is true when more than one
        // allowed SIM is ready.
        UxReportEvents.setMultiSimCommonParams(simSlotInfoList, getWhiteListedSims().size() > 1);

        Logger.debug("SimUtils", "isAllSimsInfoAvailable = " + result);
        return result;
    }

    public static void handleSimChange(final Context context) {
        Logger.info("SimUtils", "handleSimChange");

        // Before any selection this returns without touching the snapshot.
        if (!PreferencesHelper.alreadySelectedSim(context)) {
            Logger.info("SimUtils", "no SIM selected yet");
            return;
        }

        List<SIMSlotInfo> availableSims = getAvailableSimsList();
        // Copied before the snapshot is replaced, so the comparison below still sees the previous
        // state.
        List<SIMSlotInfo> lastAvailableSimsCopy = new ArrayList<>(lastAvailableSims);

        for (SIMSlotInfo newAvailableSim : availableSims)
            Logger.info("SimUtils", "newAvailableSim: " + newAvailableSim.getId());

        for (SIMSlotInfo lastAvailableSim : lastAvailableSimsCopy)
            Logger.info("SimUtils", "lastAvailableSim: " + lastAvailableSim.getId());

        // Updated before the early returns, so the next call compares against this state whatever
        // branch is taken.
        lastAvailableSims = new ArrayList<>(availableSims);

        // Equal sizes plus containsAll, judged by SIMSlotInfo.equals, treat a reordered list as
        // unchanged, e.g. [A, B] against [B, A].
        if (availableSims.size() == lastAvailableSimsCopy.size() && availableSims.containsAll(lastAvailableSimsCopy)) {
            // The newly available sim info is the same as the old one
            Logger.info("SimUtils", "No changes in sims");
            return;
        }

        boolean isProvisioningSimStillPresent = false;

        for (SIMSlotInfo sim : availableSims) {
            // Matches by stored id; the loop does not stop at a match.
            if (sim.getId().equals(PreferencesHelper.getSelectedSim(context))) {
                isProvisioningSimStillPresent = true;
                Logger.info("SimUtils", "Selected provisioning sim present");
            }
        }

        if (!isProvisioningSimStillPresent) {
            Logger.info("SimUtils", "Selected provisioning sim removed");

            List<SIMSlotInfo> whiteListedSims = getWhiteListedSims();

            // Select another whitelisted sim
            if (whiteListedSims.isEmpty()) {
                if (availableSims.size() > 0) {
                    Logger.debug("SimUtils", "No whitelisted sim present");

                    // No allowed SIM remains but one is present: the RCSE state is turned off and
                    // the SIM manager is reconfigured with 0 before the selection moves.
                    PreferencesHelper.setRcseState(WmcApplication.getContext(), false);
                    COMLibApp
                            .comLibInstance()
                            .apis()
                            .simManager()
                            .reconfigure(0);

                    // The first ready SIM is stored even though it is not allowed, so the saved id
                    // still names a present SIM.
                    PreferencesHelper.setSelectedSim(context, availableSims.get(0).getId());

                    // Logout from web
                    if (WebAccessManager.getInstance().isTokenValid()) {
                        WebAccessManager.getInstance().logout();
                    }
                } else {
                    // With no ready SIM at all, the stored selection and configuration are left as
                    // they were.
                    Logger.debug("SimUtils", "No sim present");
                }
            } else {
                Logger.debug("SimUtils", "Other whitelisted sim present");

                // The first allowed SIM becomes the selection, and its slot id is passed to
                // reconfigureNow.
                PreferencesHelper.setSelectedSim(context, whiteListedSims.get(0).getId());

                COMLibApp
                        .comLibInstance()
                        .apis()
                        .simManager()
                        .reconfigureNow(0, whiteListedSims.get(0).getSlotId());
            }
        }
    }

    /**
     * Verifies whether or not there is a SIM already selected and,
     * if there isn't, it's updated with the first available one.
     */
    public static String verifySelectedSim() {
        // Uses the application context rather than a caller's, so callers need no Context.
        String selectedSimId = PreferencesHelper.getSelectedSim(WmcApplication.getContext());

        if (TextUtils.isEmpty(selectedSimId)) {
            Logger.debug("SimUtils", "verifySelectedSim");

            List<SIMSlotInfo> whiteListedSims = getWhiteListedSims();

            // With no allowed SIM, any ready SIM is accepted as the default.
            if (whiteListedSims.isEmpty()) {
                whiteListedSims = getAvailableSimsList();
            }

            // When no SIM is ready nothing is stored and the empty value read above is returned
            // unchanged.
            if (!whiteListedSims.isEmpty()) {
                SIMSlotInfo selectedSim = whiteListedSims.get(0);
                Logger.debug("SimUtils", "verifySelectedSim | selected sim:  MCC = " + selectedSim.getMCC()
                        + " | MNC = " + selectedSim.getMNC() + " | ID = " + selectedSim.getId());

                PreferencesHelper.setSelectedSim(WmcApplication.getContext(), selectedSim.getId());
                selectedSimId = selectedSim.getId();
            }
        }

        return selectedSimId;
    }
}
