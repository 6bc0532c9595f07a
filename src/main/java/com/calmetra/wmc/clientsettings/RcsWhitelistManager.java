package com.calmetra.wmc.clientsettings;

import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Class responsible for managing the remote RCS whitelist.
 */
@SuppressWarnings("unused")
public class RcsWhitelistManager
{

    private static final String TAG = "RcsWhitelistManager";

    /**
     * volatile so the double-checked lock in getInstance never hands another thread a partly built
     * instance.
     */
    private static volatile RcsWhitelistManager instance = null;

    private List<String> whitelist;

    /**
     * When true, every network is allowed and the list contents are ignored.
     */
    private boolean wildcardAllowed;

    /**
     * Held in memory only and set only by updateWhitelist, so it is null after each process start
     * until the first successful update.
     */
    private String currentVersion;

    /**
     * @return Instance for this class.
     */
    public static RcsWhitelistManager getInstance()
    {
        if (instance == null) {
            synchronized (RcsWhitelistManager.class) {
                if (instance == null) {
                    instance = new RcsWhitelistManager();
                }
            }
        }

        return instance;
    }

    private RcsWhitelistManager()
    {
        whitelist = new ArrayList<>();
        // The stored preference is read at construction, so the first getInstance call does
        // preference I/O.
        loadWhitelist();
    }

    private void loadWhitelist()
    {
        // An empty stored value falls back to the built-in list below. This includes the empty
        // string written when the XML enables no network.
        String networkWhitelist = PreferencesHelper.getNetworkWhitelist(WmcApplication.getContext());

        // Whitelist is empty, load local list
        if (TextUtils.isEmpty(networkWhitelist)) {
            // Built-in fallback, in the same pipe-separated form that WhitelistXmlParser stores.
            networkWhitelist = "26202|23415|23591|21401|21406|26801|22210|27602|50503|23003|23099|60202|62002|20205|21670|40401|40405|40411|40413|40415|40420|40427|40430|40443|40446|40460|40484|40486|40488|40566|40567|405750|405751|405752|405753|405754|405755|405756|27201|27801|53001|42702|22601|65501|28602|23201|20601|28401|73001|21910|28001|24405|20810|45403|45404|63902|41902|27077|22801|25001|29340|22005|29403|52505|28305|23403|23801|24802|28802|24705|24602|24208|24014|25501|41220|44001|50213|51503|45002|46601|52099|43801|42403|45202|21418|26209";
        }

        Logger.debug(TAG, "initializing whitelist");
        // Check if there are networks whitelisted
        if (!TextUtils.isEmpty(networkWhitelist)) {
            // Check if there is a "*", meaning that all networks are allowed and no need to store the whitelist
            if (networkWhitelist.equals("*")) {
                // Any previous list entries are kept but have no effect while the wildcard is set.
                wildcardAllowed = true;
            } else {
                wildcardAllowed = false;
                // Separate the whitelist entries
                String[] networkEntries = networkWhitelist.split("\\|");
                // A fresh list is swapped in under the lock so isNetworkAllowed never sees it half
                // filled.
                synchronized (this) {
                    // Recreate the list and add all items in the splitted array
                    whitelist = new ArrayList<>();
                    Collections.addAll(whitelist, networkEntries);
                }
            }
        }
        Logger.debug(TAG, "whitelist = " + whitelist.toString());
    }

    /**
     * Checks if the version of the new XML fetched is higher than the one currently in use.
     *
     * @param newXMLPath Path to the new XML fetched.
     * @return Boolean indicating if the version of the new XML file is higher than the one currently
     * in use.
     */
    public boolean isNewerXMLVersion(String newXMLPath)
    {
        boolean result = false;
        String newVersion = null;

        try {
            // Check XML's version
            newVersion = WhitelistXmlParser.getInstance().parseVersion(new FileInputStream(newXMLPath));
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException e) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        }

        // With no version applied yet, the file counts as newer even if its version could not be
        // read. Otherwise an unreadable version gives false.
        if (currentVersion == null) {
            result = true;
        }
        else if (newVersion != null) {
            int i = 0;
            String[] versionCurrentSplit = currentVersion.split("\\.");
            String[] versionNewSplit = newVersion.split("\\.");

            // Check until where the versions share the same value
            while (i < versionCurrentSplit.length && i < versionNewSplit.length) {
                if (versionCurrentSplit[i].equals(versionNewSplit[i])) {
                    i++;
                } else {
                    break;
                }
            }

            // Compare the version values for each level, starting at the beginning
            if (i < versionCurrentSplit.length && i < versionNewSplit.length) {
                int diff;
                diff = Integer.valueOf(versionCurrentSplit[i]).compareTo(Integer.valueOf(versionNewSplit[i]));
                result = diff < 0;
            } else {
                // The versions share values in the same positions
                // (i.e. 1.2.3 and 1.2.3.4) - the one with more items is the one with a higher version
                int lengthsDiff = versionCurrentSplit.length - versionNewSplit.length;
                result = lengthsDiff < 0;
            }
            Logger.debug(TAG, "isNewerXMLVersion - current version: " + currentVersion + ", other version: " + newVersion + ", result: " + result);

            Logger.debug(TAG, "remote xml version is higher: " + result);
        }

        return result;
    }

    /**
     * Updates the whitelist.
     */
    public synchronized void updateWhitelist()
    {
        // Captured before parsing so a change in the selected SIM's status can be detected
        // afterwards.
        boolean previousAllowed = WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim());
        Logger.debug(TAG, "updateWhitelist current sim was whitelisted = " + previousAllowed);
        // parse and parseVersion each close their stream, so the file is opened once for each.
        File xmlFile = StorageUtils.getClientSettingsInternalFile(WmcApplication.getContext(), ClientSettingsManager.getInstance(WmcApplication.getContext()).getSettingsXmlUrl());

        // Any parse error skips both the reaction and the version store below. currentVersion then
        // keeps its old value, and isNewerXMLVersion still reports the file as newer.
        try {
            // parse writes the networks to preferences and loadWhitelist reads them back, so this
            // order must be kept.
            Logger.debug(TAG, "updateWhitelist starting parse");
            // Parse the new whitelist
            WhitelistXmlParser.getInstance().parse(new FileInputStream(xmlFile));
            // Load the now parsed whitelist
            loadWhitelist();

            // Check if the current network is now whitelisted or not
            SIMSlotInfo simInfo = SimUtils.getSelectedSim();
            boolean isNetAllowed = WmcCommonApplication.getWmcApplication().isNetworkAllowed(simInfo);
            // Services are touched only when the allowed state flips; a SIM that stays allowed or
            // stays blocked is left alone.
            if (isNetAllowed != previousAllowed) {
                if (isNetAllowed) {
                    Logger.debug(TAG, "sim is now whitelisted with remote settings mcc = " + simInfo.getMCC() + "; mnc = " + simInfo.getMNC());
                    // The current network is now whitelisted and it wasn't
                    ControlManager.getInstance().activateService(WmcApplication.getContext());
                } else {
                    // Losing the whitelist turns RCS off, reconfigures the SIM slot and ends any
                    // valid Web Access session.
                    Logger.debug(TAG, "sim is now not whitelisted with remote settings mcc = " + simInfo.getMCC() + "; mnc = " + simInfo.getMNC());
                    // The current network is now not whitelisted and it was
                    PreferencesHelper.setRcseState(WmcApplication.getContext(), false);
                    // Reconfigure the selected SIM
                    COMLibApp.comLibInstance().apis().simManager().reconfigureNow(0, simInfo.getSlotId());
                    // Logout from Web Access if token is valid
                    if (WebAccessManager.getInstance().isTokenValid()) {
                        WebAccessManager.getInstance().logout();
                    }
                }
            }

            // Store the new whitelist's version
            currentVersion = WhitelistXmlParser.getInstance().parseVersion(new FileInputStream(xmlFile));

            Logger.debug(TAG, "updateWhitelist parse ended");
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException e) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        }
    }

    /**
     * Checks if the network is whitelisted.
     *
     * @param mcc Mobile Country Code.
     * @param mnc Mobile Network Code.
     * @return Boolean indicating if the network is whitelisted or not.
     */
    public boolean isNetworkAllowed(String mcc, String mnc)
    {
        // The lookup key is mcc and mnc joined with no separator, e.g. "123" and "45" give
        // "12345". The lock pairs with the list swap in loadWhitelist.
        synchronized (this) {
            // Check if all networks are allowed or if this network is contained in the whitelist
            boolean allowed = wildcardAllowed || whitelist.contains(mcc + mnc);
            Logger.debug(TAG, "isNetworkAllowed allowed = " + allowed + "; mcc = " + mcc + "; mnc = " + mnc + "; list = " + whitelist.toString());
            return allowed;
        }
    }
}
