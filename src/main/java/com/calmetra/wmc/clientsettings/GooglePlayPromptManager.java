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
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * GooglePlayPromptManager checks for the client settings xml file to parse its values
 */
public class GooglePlayPromptManager {

    /**
     * Log filters
     */
    private static final String TAG = "GooglePlayPromptManager";

    /**
     * Singleton instance
     */
    private static volatile GooglePlayPromptManager instance = null;

    /**
     * contains the version of the local blacklist
     */
    private String version;

    /**
     * is model parsed
     */
    private boolean parsed = false;

    /**
     * GooglePlayPromptListener set
     */
    private final Set<GooglePlayPromptListener> listeners = new HashSet<GooglePlayPromptListener>();

    /**
     * Private constructor
     *
     */
    private GooglePlayPromptManager() {
    }

    /**
     * Get manager instance
     *
     * @return manager
     */
    public static GooglePlayPromptManager getInstance() {
        // Double-checked locking on a volatile field, so the instance is published only once it is
        // fully constructed.
        if (instance == null) {
            synchronized (GooglePlayPromptManager.class) {
                if (instance == null) {
                    instance = new GooglePlayPromptManager();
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
            GooglePlayPromptParser parser = GooglePlayPromptParser.getInstance();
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
            // For example, "1.9" against "1.10" gives true.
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
                // All shared parts are equal, so the version with more parts is newer. Equal
                // versions give false.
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
     * Parse the blacklist and its version from the local client settings file and notify listeners
     */
    public synchronized void updateBlacklist() {
        Context context = AppContextHolder.getContext();
        ClientSettingsManager csManager = ClientSettingsManager.getInstance(context);

        File xml = StorageUtils.getClientSettingsInternalFile(context, csManager.getSettingsXmlUrl());
        try {
            Logger.debug(TAG, "updateBlacklist starting parse");
            GooglePlayPromptParser parser = GooglePlayPromptParser.getInstance();
            InputStream in = new FileInputStream(xml);
            // The parser closes each stream, so the version pass opens the file again.
            parser.parse(in);

            in = new FileInputStream(xml);
            version = parser.parseVersion(in);

            // Must be set before notifyListeners. That method and isBlacklisted both check the
            // flag, and isBlacklisted would otherwise start another update.
            parsed = true;
            // Listeners are called on every successful update, not only the first, while this
            // manager's monitor is held.
            notifyListeners();
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "error parsing base XML file");
        } catch (IOException ee) {
            Logger.debug(TAG, "error parsing base XML file (IOE)");
        }
    }

    /**
     * Get the state of the parser
     *
     * @return the state of the parser
     */
    public boolean isParsed() {
        // False until one update has completed without a parse error.
        return parsed;
    }

    /**
     * Check if google play prompt is blacklisted
     *
     * @return true if this device is blacklisted
     */
    public boolean isBlacklisted() {
        // Parses lazily. If the parse fails, the parser's current flag is returned, which is false
        // until a matching device entry has been read.
        if (!parsed)
            updateBlacklist();

        GooglePlayPromptParser parser = GooglePlayPromptParser.getInstance();
        return parser.isBlacklisted();
    }

    /**
     * Subscribe to property updates
     *
     * @param listener listener to add
     */
    public void subscribeGooglePlayPromptUpdates(GooglePlayPromptListener listener) {
        synchronized (this.listeners) {
            // A listener already subscribed is ignored. A new listener is called at once if the
            // blacklist is already parsed, so it does not miss the ready event.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
                // If a subscriber enters after the manager initialization, let's notify him
                if (this.parsed) {
                    // The callback runs while the listeners lock is held.
                    listener.onGooglePlayPromptManagerReady(isBlacklisted());
                }
            }
        }
    }

    /**
     * Unsubscribe to property updates
     *
     * @param listener listener to remove
     */
    public void unsubscribeGooglePlayPromptUpdates(GooglePlayPromptListener listener) {
        synchronized (this.listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Notify listeners that the manager is ready
     */
    private void notifyListeners() {
        if (parsed) {
            Set<GooglePlayPromptListener> snapshot;
            synchronized (this.listeners) {
                snapshot = new HashSet<GooglePlayPromptListener>(this.listeners);
            }
            for (GooglePlayPromptListener listener : snapshot) {
                // Each listener receives the current blacklisted state of this device.
                listener.onGooglePlayPromptManagerReady(isBlacklisted());
            }
        }
    }

    /**
     * GooglePlayPromptListener
     */
    public interface GooglePlayPromptListener {

        /**
         * Notifies that the blacklist was parsed
         *
         * @param blacklisted whether this device is blacklisted
         */
        void onGooglePlayPromptManagerReady(boolean blacklisted);
    }
}
