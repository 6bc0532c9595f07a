package com.calmetra.wmc.namek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Manager class responsible for loading the App namek contacts information
 * 
 */
public class NamekContactsManager {

    private static final String LOG_TAG = "NamekContactsManager";

    /**
     * Timestamp of the last XML accepted as newer; null until the first one.
     */
    private Date currentXmlDate;

    private static volatile NamekContactsManager instance = null;

    public static NamekContactsManager getInstance() {
        if (instance == null) {
            synchronized (NamekContactsManager.class) {
                if (instance == null) {
                    instance = new NamekContactsManager();
                }
            }
        }
        return instance;
    }

    private HashMap<String, String> avatarPaths = new HashMap<>();

    /**
     * Constructor
     */
    private NamekContactsManager() {
        // Registered on the application context and never unregistered. A locale change reparses
        // the settings file because the avatar chosen depends on the locale.
        WmcApplication.getContext().getApplicationContext().registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateNamekContactsManager();

            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Method to check if internal saved XML file is the most recent version
     * 
     * @param path path of the XML file to check
     * @return true if the file is newer than the current one
     */
    public boolean isNewerXMLVersion(String path) {

        // Side effect: returning true records the new date, so the same file gives true once and
        // false afterwards.
        boolean isNewer = false;
        Date remoteXmlDate = null;
        String timestamp = null;

        // Let us read the newest one
        try {
            // Obtain stored XML's timestamp
            timestamp = NamekContactsParser.getInstance().parseTimestamp(new FileInputStream(path));
            // A missing attribute leaves remoteXmlDate null, which never counts as newer once a
            // date is set.
            if (timestamp != null) {
                remoteXmlDate = AppUtils.getDateFromString(timestamp, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            }

        } catch (IOException ex) {
            Logger.debug(LOG_TAG, "error parsing base XML file");
        }

        Logger.debug(LOG_TAG, "isNewerXMLVersion " + "mCurrentXMLDate: " + currentXmlDate + " " + "remoteXMLDate: " + remoteXmlDate);
        // Validate interval
        if (currentXmlDate == null || (remoteXmlDate != null && remoteXmlDate.after(currentXmlDate))) {
            // The first call always passes; if its timestamp was unreadable, currentXmlDate stays
            // null and the next call passes again.
            currentXmlDate = remoteXmlDate;
            isNewer = true;
            Logger.debug(LOG_TAG, "isNewerXMLVersion " + "mCurrentXMLDate: " + currentXmlDate);
        }

        return isNewer;
    }

    /**
     * Update method used to trigger the XML processing.
     */
    public void updateNamekContactsManager() {
        // Reads the locally stored copy of the client settings file; parse errors are only logged,
        // and avatars already set stay in place.
        File file = StorageUtils.getClientSettingsInternalFile(WmcApplication.getContext(),
                com.calmetra.wmc.settings.ClientSettingsManager.settingsUrl);
        try {
            NamekContactsParser.getInstance().parse(new FileInputStream(file));
        } catch (XmlPullParserException e) {
            Logger.debug(LOG_TAG, "Reason: error parsing base XML file");
        } catch (IOException e) {
            Logger.debug(LOG_TAG, "IOException | Reason: error parsing base XML file");
        }

    }

    /**
     * Method used to reload (changes in contact's settings screen) and save contact's avatar in cache
     * 
     * @param contactId
     */
    public void reloadContactAvatarAndSaveInCache(URI contactId) {
        Logger.debug(LOG_TAG, "reloadContactAvatar");

        // Only usernames recorded by saveContactPhoto are reloaded; any other contact is ignored.
        boolean known;
        String path;
        synchronized (avatarPaths) {
            known = avatarPaths.containsKey(contactId.getUsername());
            path = avatarPaths.get(contactId.getUsername());
        }
        if (known) {
            saveContactPhoto(contactId.getUsername(), path);
        }

    }

    /**
     * Method used to save on the cache, the name k contact avatar
     * 
     * @param contactId Contact id
     * @param imagePath Avatar's path
     */
    void saveContactPhoto(String contactId, String imagePath) {
        Logger.debug(LOG_TAG, "saveContactPhoto" + " " + "contactId: " + contactId + " " + "path: " + imagePath);
        // decodeFile returns null when the file is missing or not an image, and that null is
        // passed on.
        String tempFileName = FileStore.fullpath(new FileStorePath(imagePath, FileStorePath.View.ORIGINAL));
        Logger.debug(LOG_TAG, "saveContactPhoto" + " " + "tempFileName: " + tempFileName);
        Bitmap bitmap = BitmapFactory.decodeFile(tempFileName);
        ContactManager.getInstanceInternal().setNamekContactPhoto(contactId, bitmap);
        // Recorded so reloadContactAvatarAndSaveInCache can redo it by username; this also runs on
        // the parser's download threads.
        synchronized (avatarPaths) {
            avatarPaths.put(contactId, imagePath);
        }
    }

}
