package com.calmetra.wmc.clientsettings;

import android.content.Context;

import com.ixvoza.common_library.clientsettings.entities.Value;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * DefaultPhoneAppManager will check for the client settings xml file to parse its values
 */
public class DefaultPhoneAppManager {

    // whitelist versioning
    private static final String DEFAULT_PHONE_APP_WHITELIST_TAG = "default-phone-app-whitelist";
    // blacklist versioning
    private static final String DEFAULT_PHONE_APP_BLACKLIST_TAG = "default-phone-app-blacklist";
    /**
     * Both stay null until updateDefaultPhoneApp reads them. A null version makes
     * isNewerXMLVersion return true for that tag.
     */
    protected String whitelistVersion;
    protected String blacklistVersion;

    /**
     * Log filters
     */
    private static final String TAG = "DefaultPhoneAppManager";

    /**
     * Singleton instance
     */
    private static volatile DefaultPhoneAppManager instance = null;

    /**
     * lists are parsed
     */
    private boolean parsed = false;

    /**
     * Private constructor
     */
    private DefaultPhoneAppManager() {
    }

    /**
     * Get manager instance
     *
     * @return manager
     */
    public static DefaultPhoneAppManager getInstance() {
        // Double-checked locking. The volatile field lets other threads see the instance only once
        // it is fully constructed.
        if (instance == null) {
            synchronized (DefaultPhoneAppManager.class) {
                if (instance == null) {
                    instance = new DefaultPhoneAppManager();
                }
            }
        }

        return instance;
    }

    /**
     * Compare XML versions according to their numbers
     *
     * @param xmlPath path of the XML file whose versions are compared with the local ones
     * @return true if the whitelist or blacklist version of the file is higher, false otherwise
     */
    public boolean isNewerXMLVersion(String xmlPath) {
        // Short-circuits, so the blacklist version is not read from the file when the whitelist
        // version is already newer.
        return (isNewerXMLVersion(xmlPath, DEFAULT_PHONE_APP_WHITELIST_TAG) || isNewerXMLVersion(xmlPath, DEFAULT_PHONE_APP_BLACKLIST_TAG));
    }

    /**
     * Compare XML versions according to their numbers
     *
     * @param xmlPath path of the XML file whose version is compared with the local one
     * @param tag      parse settings by tag
     * @return true if the version of the file is higher, false otherwise
     */
    public boolean isNewerXMLVersion(String xmlPath, String tag) {
        String otherVersion = null;
        boolean isHigherVersion = false;

        try {
            DefaultPhoneAppParser parser = DefaultPhoneAppParser.getInstance();
            InputStream in = new FileInputStream(xmlPath);

            // parse the other version
            otherVersion = parser.parseVersion(in, tag);
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException ee) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        }

        // if we have no local version to compare, default to true
        boolean noNeedToParse = (DEFAULT_PHONE_APP_WHITELIST_TAG.equals(tag) && whitelistVersion == null) ||
                                (DEFAULT_PHONE_APP_BLACKLIST_TAG.equals(tag) && blacklistVersion == null);

        // This check comes after the other file is read, so a missing local version gives true
        // even when that file could not be parsed.
        if (noNeedToParse) {
            return true;
        }

        if (otherVersion != null) {
            String[] first_version = null;
            if (DEFAULT_PHONE_APP_WHITELIST_TAG.equals(tag)) {
                first_version = whitelistVersion.split("\\.");
            } else {
                first_version = blacklistVersion.split("\\.");
            }

            String[] second_version = otherVersion.split("\\.");
            int i = 0;
            // Skips the leading parts that are equal as text. The first part that differs is
            // compared as a number, e.g. local "1.2.9" against "1.10" compares 2 with 10 and gives
            // true.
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
                // All shared parts are equal, so the version with more parts is newer. For
                // example, local "1.2" against "1.2.1" gives true, and equal versions give false.
                int diff = first_version.length - second_version.length;
                if (diff < 0) {
                    isHigherVersion = true;
                } else {
                    isHigherVersion = false;
                }
            }

            Logger.debug(TAG, "isNewerXMLVersion - current version: " + ((DEFAULT_PHONE_APP_WHITELIST_TAG.equals(tag)) ? whitelistVersion : blacklistVersion)
                    + ", other version: " + otherVersion + ", result: " + isHigherVersion);
            Logger.debug(TAG, "remote xml version is higher: " + isHigherVersion);
        }

        // Stays false when the other file yields no version, either through a parse error or
        // because it has no version element.
        return isHigherVersion;
    }

    /**
     * Parse the default phone app lists and their versions from the local client settings file
     */
    public synchronized void updateDefaultPhoneApp() {
        Context context = AppContextHolder.getContext();
        ClientSettingsManager csManager = ClientSettingsManager.getInstance(context);

        File xml = StorageUtils.getClientSettingsInternalFile(context, csManager.getSettingsXmlUrl());
        try {
            Logger.debug(TAG, "updateDefaultPhoneApp starting parse");

            DefaultPhoneAppParser parser = DefaultPhoneAppParser.getInstance();
            InputStream in = new FileInputStream(xml);
            // The parser closes each stream it is given, so every pass opens a new FileInputStream
            // and the file is read four times.
            parser.parse(in, DEFAULT_PHONE_APP_WHITELIST_TAG);

            in = new FileInputStream(xml);
            parser.parse(in, DEFAULT_PHONE_APP_BLACKLIST_TAG);

            in = new FileInputStream(xml);
            whitelistVersion = parser.parseVersion(in, DEFAULT_PHONE_APP_WHITELIST_TAG);

            in = new FileInputStream(xml);
            blacklistVersion = parser.parseVersion(in, DEFAULT_PHONE_APP_BLACKLIST_TAG);

            // Set only when all four passes succeed. After a failure the getters parse again on
            // their next call, and values already assigned by earlier passes are kept.
            parsed = true;
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException ee) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        }
    }

    /**
     * Get the list of the devices which are whitelisted
     *
     * @return the list of the devices which are whitelisted
     */
    public List<Value> getDevicesWhitelist() {
        // Parses lazily. The list is null while no devices element has been read under the
        // whitelist element.
        if (!parsed)
            updateDefaultPhoneApp();

        DefaultPhoneAppParser parser = DefaultPhoneAppParser.getInstance();
        return parser.getDevicesWhitelist();
    }

    /**
     * Get the list of the devices which are blacklisted
     *
     * @return the list of the devices which are blacklisted
     */
    public List<Value> getDevicesBlacklist() {
        if (!parsed)
            updateDefaultPhoneApp();

        DefaultPhoneAppParser parser = DefaultPhoneAppParser.getInstance();
        return parser.getDevicesBlacklist();
    }

    /**
     * Invalidate the parse, the next getter method call (getDevicesWhitelist for example) will re-parse the local XML file
     */
    public void invalidateParse() {
        // Only clears the flag. The current lists and versions stay until the next parse replaces
        // them.
        parsed = false;
    }
}
