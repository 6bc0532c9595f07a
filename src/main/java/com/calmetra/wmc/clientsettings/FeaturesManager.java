package com.calmetra.wmc.clientsettings;

import android.content.Context;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * FeaturesManager keeps the version of the local features xml and compares it with other versions
 */
public class FeaturesManager {

    /**
     * Log filters
     */
    private static final String TAG = "FeaturesManager";

    /**
     * Singleton instance
     */
    private static volatile FeaturesManager instance = null;

    /**
     * contains the version of the local features xml
     */
    private String version;

    /**
     * Private constructor
     *
     */
    private FeaturesManager() {
    }

    /**
     * Get manager instance
     *
     * @return manager
     */
    public static FeaturesManager getInstance() {
        // Double-checked locking on a volatile field, so the instance is published only once it is
        // fully constructed.
        if (instance == null) {
            synchronized (FeaturesManager.class) {
                if (instance == null) {
                    instance = new FeaturesManager();
                }
            }
        }

        return instance;
    }

    /**
     * Compare XML versions according to their numbers
     *
     * @param xmlPath path of the XML file whose version is compared with the local one
     * @return true if the version of the file is higher, false otherwise
     */
    public boolean isNewerXMLVersion(String xmlPath) {
        String otherVersion = null;
        boolean isHigherVersion = false;

        try {
            FeaturesParser parser = FeaturesParser.getInstance();
            InputStream in = new FileInputStream(xmlPath);

            // parse the other version
            otherVersion = parser.parseVersion(in);
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException ee) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        }

        // if we have no local version to compare, default to true
        if (version == null) {
            // Checked after reading the other file, so the result is true even when that file
            // fails to parse.
            return true;
        }

        if (otherVersion != null) {
            String[] first_version = version.split("\\.");
            String[] second_version = otherVersion.split("\\.");
            int i = 0;
            // Skips the equal leading parts, then compares the first differing part as a number.
            // For example, "2.9" against "2.10" compares 9 with 10 and gives true.
            while ((i < first_version.length) && (i < second_version.length)
                    && first_version[i].equals(second_version[i])) {
                i++;
            }
            if ((i < first_version.length) && (i < second_version.length)) {
                Integer left = Integer.valueOf(first_version[i]);
                Integer right = Integer.valueOf(second_version[i]);
                // compare their contents  
                if (left.compareTo(right) < 0) {
                    isHigherVersion = true;
                } else {
                    isHigherVersion = false;
                }
            } else {
                // All shared parts are equal, so the longer version is newer. For example, "3"
                // against "3.1" gives true.
                int diff = first_version.length - second_version.length;
                if (diff < 0) {
                    isHigherVersion = true;
                } else {
                    isHigherVersion = false;
                }
            }

            Logger.debug(TAG, "isNewerXMLVersion - current version: " + version + ", other version: " + otherVersion
                    + ", result: " + isHigherVersion);
            Logger.debug(TAG, "remote xml version is higher: " + isHigherVersion);
        }

        // False when the other file yields no version.
        return isHigherVersion;
    }

    /**
     * Reads the features version from the local client settings file
     */
    public void updateFeatures() {
        Context ctx = AppContextHolder.getContext();

        File xml = StorageUtils.getClientSettingsInternalFile(ctx, ClientSettingsManager.settingsUrl);
        try {
            FeaturesParser parser = FeaturesParser.getInstance();
            InputStream in = new FileInputStream(xml);
            // On an exception the previous version is kept. If the file has no features element,
            // version becomes null, and every comparison then returns true.
            version = parser.parseVersion(in);
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException ee) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        }
    }
}
