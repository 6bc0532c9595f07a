/*
 * Keeps the state of the parsed client settings. updateSettings parses the internal settings file
 * through SettingsXmlParser and records its version. isNewerXMLVersion compares another file's
 * version against that recorded one. One lazily created instance is shared. Until updateSettings
 * has succeeded, currentVersion is null and isNewerXMLVersion returns true for any path.
 */
package com.calmetra.wmc.clientsettings;

import android.content.Context;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ChatbotsSettingsManager {

    private static final String TAG = "ChatbotsSettingsManager";

    // Instance
    private static volatile ChatbotsSettingsManager instance = null;
    /**
     * Set only after a full parse succeeds, so a failed update keeps the previous version.
     */
    private String currentVersion;

    /**
     * It's class constructor
     */
    private ChatbotsSettingsManager(){}

    /**
     * Getter method that returns the current instance of ChatbotsSettingsManager class.
     *
     * @return the current instance of ChatbotsSettingsManager class
     */
    public static ChatbotsSettingsManager getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check stops two threads from each creating one.
        if (instance == null) {
            synchronized (ChatbotsSettingsManager.class) {
                if (instance == null)
                    instance = new ChatbotsSettingsManager();
            }
        }
        return instance;
    }

    /**
     * Returns true when the version in otherPath is higher, comparing dot-separated parts as
     * integers at the first part that differs. For example, current "1.2.3" and other "1.10": the
     * first parts match, then 2 < 10 gives true. If the other version cannot be read while a
     * current version exists, the result is false.
     */
    public boolean isNewerXMLVersion(final String otherPath) {
        boolean result = false;
        String otherVersion = null;

        try {
            // Parse the xml from inputstream
            otherVersion = SettingsXmlParser.getInstance().parseVersion(new FileInputStream(otherPath));
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException e) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        }

        // Version does not exist! This will always return true
        if (currentVersion == null) {
            // This holds even when otherPath failed to parse.
            result = true;
        } else if (otherVersion != null) {
            // Test if version is lower than other
            String[] current = currentVersion.split("\\.");
            String[] other = otherVersion.split("\\.");

            // Skip all identical digits
            int i = 0;
            while (i < current.length && i < other.length && current[i].equals(other[i])) {
                i++;
            }
            // When both arrays still have a part at i, those two parts differ and decide the
            // result; a non-numeric part makes Integer.valueOf throw NumberFormatException to the
            // caller.
            if (i < current.length && i < other.length) {
                int diff = Integer.valueOf(current[i]).compareTo(Integer.valueOf(other[i]));

                result = diff < 0 ? true : false;
            } else {
                // One version is a prefix of the other, so the longer one counts as newer: "1.2"
                // against "1.2.1" gives true, and equal versions give false.
                int diff = current.length - other.length;
                result = diff < 0 ? true : false;
            }

            Logger.debug(TAG, "isNewerXMLVersion - current version: " + currentVersion
                    + ", other version: " + otherVersion
                    + ", result: " + result);
            Logger.debug(TAG, "remote xml version is higher: " + result);
        }
        return result;
    }

    /**
     * Method used to update the ClientSettings.
     */
    public synchronized void updateSettings() {
        Context context = AppContextHolder.getContext();
        // Get internal file path
        File file = StorageUtils.getClientSettingsInternalFile(context, ClientSettingsManager.getInstance(context).getSettingsXmlUrl());
        try {
            Logger.debug(TAG, "updateSettings starting parse");
            // Parse the content of the file
            SettingsXmlParser.getInstance().parse(new FileInputStream(file));

            // The file is opened again because the first parse consumed its own stream.
            currentVersion = SettingsXmlParser.getInstance().parseVersion(new FileInputStream(file));
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException e) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        }
    }

    public boolean hasSmsFallback() {
        return SettingsXmlParser.getInstance().hasSmsFallback();
    }
}
