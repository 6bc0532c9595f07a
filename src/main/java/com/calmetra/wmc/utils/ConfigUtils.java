/*
 * Prepares the messaging library's init configuration. First it renames database files whose names
 * start with "sim." to use "user" instead. It then fills the config with the early-init flag, a
 * local password, the device info file path, a database key, a list of older keys and a CA
 * certificate asset path. The key derivations read the local password back from the config, so it
 * must be set before them.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.IMPlusInit;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.dortatra.wcl.util.CryptUtils;
import com.calmetra.kryptonite.Kryptonite;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.config.DeviceConfigManagerUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ConfigUtils {

    /**
     * matches() needs the whole file name to fit, so "sim.db" is picked and "mysim.db" is not.
     */
    private static final Pattern SIM_DB_PATTERN = Pattern.compile("sim\\..*");

    private static final String LOG_TAG = "ConfigUtils";

    /**
     * Sets the initialization parameters of Messaging plus
     *
     * @param context Application context
     * @param config  Initialization configuration
     */
    public static void setBaseInitConfiguration(Context context, IMPlusInit.InitConfig config) {
        // The database files are renamed before any other config step runs.
        migrateSimDatabases(context);

        Kryptonite kpt = new Kryptonite();

        config.setAllowEarlyInit(ContactSettings.getTermsAndConditionsAcceptance(context));
        // Every SHA-1 key built below appends this value, read back through getLocalConfigPwd, so
        // it is set first.
        config.setLocalConfigPwd(kpt.getValue(5));

        DeviceConfigManagerUtils.setupEarlyDeviceConfig(context);
        FileStorePath path = new FileStorePath(WmcApplication.getDeviceInfoFileAbsolutePath());
        config.setDeviceInfoFilePath(path);

        String phone_imei = ContactSettings.getPhoneImei(context);
        Logger.debug(LOG_TAG, "Getting from preferences DeviceID = " + phone_imei);
        // A raw list that gathers old keys in order: at most one key from a second SIM slot, then
        // the three fixed entries added below.
        List dbOldKeys = new ArrayList<>();
        // The stored value wins; otherwise AppUtils is tried, then slot 0 of the SIM list. The
        // result is saved back even when it is still empty.
        if (TextUtils.isEmpty(phone_imei)) {
            phone_imei = AppUtils.getIMEI();
            if (TextUtils.isEmpty(phone_imei)) {
                List<SIMSlotInfo> simSlotsInfo = PlatformService.getInstance().deviceController()
                        .getTelephonyManager().getSIMSlotInfoList();
                if (simSlotsInfo != null && simSlotsInfo.size() > 0) {
                    phone_imei = simSlotsInfo.get(0).getIMEI();
                    // Only with two or more slots does slot 1's value give an extra old key: SHA-1
                    // of that value followed by the local password.
                    if (simSlotsInfo.size() > 1) {
                        String simICCID = simSlotsInfo.get(1).getIMEI();
                        String all = simICCID + config.getLocalConfigPwd();
                        dbOldKeys.add(CryptUtils.getSHA1(all.getBytes()));
                    }
                }
            }
            ContactSettings.setPhoneImei(context, phone_imei);
            Logger.debug(LOG_TAG, "Empty stored DeviceID, system query value= " + phone_imei);
        }

        // Set the database key
        config.setDBKey(CryptUtils.getSHA1((kpt.getValue(12) + config.getLocalConfigPwd()).getBytes()));

        // Set the old keys
        dbOldKeys.add(CryptUtils.getSHA1((phone_imei + config.getLocalConfigPwd()).getBytes()));
        dbOldKeys.add(kpt.getValue(6));
        dbOldKeys.add(CryptUtils.getSHA1(config.getLocalConfigPwd().getBytes()));
        // The final order is the optional slot-1 key, then the device-ID hash, the Kryptonite
        // value and the hash of the password alone.
        config.setDBOldKeys(dbOldKeys);

        String caCertPath = "comlib/cacert.pem";

        // The CA cert asset is used only when CaCertificateValidator validates it; otherwise the path is set to
        // an empty string.
        if (CaCertificateValidator.isCACertsValid(context, caCertPath)) {
            config.setCACertsAssetPath(caCertPath);
        } else {
            config.setCACertsAssetPath("");
        }
    }

    private static void migrateSimDatabases(Context context) {
        Logger.debug(LOG_TAG, "migrateDbNameSimToUser.");

        // If this directory does not exist, listFiles returns null and the null check below skips
        // the migration.
        String filename = context.getFilesDir().getAbsolutePath() + "/databases/";
        File db_dir = new File(filename);
        File[] files = db_dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return SIM_DB_PATTERN.matcher(filename).matches();
            }
        });

        if (files != null) {

            // When no names match, the full unfiltered listing is logged to show what the
            // directory does hold.
            if (files.length == 0) {
                Logger.debug(LOG_TAG, "migrateDbNameSimToUser. No database files to migrate. "
                        + "unfilteredFiles=" + Arrays.toString(db_dir.list()));

            } else {

                String filesPrefix = "sim";
                String newFilesPrefix = "user";
                for (File file : files) {
                    // replaceAll swaps every "sim" in the name, not just the prefix, so
                    // "sim.simdata.db" becomes "user.userdata.db".
                    String newFileName = file.getName().replaceAll(filesPrefix, newFilesPrefix);
                    File newFile = new File(file.getParent(), newFileName);
                    Logger.debug(LOG_TAG, "migrateVersionCodeMultiUserDbSupportRemoved. Renaming "
                            + file + " to " + newFile);

                    // A failed rename is only logged; the old file keeps its name and the loop
                    // goes on to the next file.
                    if (!file.renameTo(newFile)) {
                        Logger.error(LOG_TAG, "migrateDbNameSimToUser. renameTo failed!");
                    }
                }
            }
        }
    }

}
