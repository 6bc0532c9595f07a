/*
 * Builds the app's storage folder paths, creates the folders and caches the paths in static fields
 * shared by the whole package. Fixed relative suffixes are normalized first. The temporary and MMS
 * folders are then joined to the app's external files dir, and the received, audio and
 * photos/videos sent folders to the external storage root. initialize() must run
 * setupDirSuffixes() before the setup methods, because they concatenate the suffix fields and
 * would otherwise append the text "null". The received-side folders are set up only when storage
 * permission is granted, after which a one-time migration job may be queued. Path getters call
 * initialize() again while their cached path is still empty.
 */
package com.calmetra.wmc.storage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.File;
import java.io.IOException;

/**
 * Handle storage folder structure and availability.
 */
class StorageFolders {

    // <editor-fold desc="Fields">

    private static boolean storageAvailable = false;

    /* Local base folder */
    private static String externalStorageRoot;

    /* Relative suffixes */
    private static String receivedDirSuffix = null;
    private static String audioDirSuffix = null;
    private static String photosVideosSentDirSuffix = null;
    private static String tempDirSuffix = null;
    private static String tempMmsDirSuffix = null;

    /**
     * Cached absolute paths. An empty string means not set up yet or storage was unavailable at
     * the last attempt, and that makes the matching getter call initialize() again.
     */
    private static String receivedFilesPath = "";
    private static String audioFilesPath = "";
    private static String photosVideosSentFilesPath = "";
    private static String temporaryFilesPath = "";
    private static String temporaryMmsFilesPath = "";

    /**
     * Set by StorageMigrationService for the length of a run and read by enqueueMigrationIfNeeded,
     * so no further job is queued while it is true.
     */
    static boolean migrationRunning;

    // </editor-fold>

    // <editor-fold desc="Private methods">

    /**
     * Build the directory suffixes for files
     */
    private static void setupDirSuffixes() {
        // Build Received Dir Path
        String receivedDirSuffixTmp = "Message+";
        // Gives the suffix a leading and a trailing slash so it can be appended straight to a root
        // path, e.g. "Message+" becomes "/Message+/". Strings of length 0 or 1 are left as they
        // are.
        if (receivedDirSuffixTmp.length() > 1) {
            if (!receivedDirSuffixTmp.startsWith("/")) {
                receivedDirSuffixTmp = "/" + receivedDirSuffixTmp;
            }
            if (!receivedDirSuffixTmp.endsWith("/")) {
                receivedDirSuffixTmp += "/";
            }
        }

        // Build Audio Dir Path
        String audioDirSuffixTmp = "Message+/Audio";
        // "Message+/Audio" becomes "/Message+/Audio/", a subfolder of the received folder.
        if (audioDirSuffixTmp.length() > 1) {
            if (!audioDirSuffixTmp.startsWith("/")) {
                audioDirSuffixTmp = "/" + audioDirSuffixTmp;
            }
            if (!audioDirSuffixTmp.endsWith("/")) {
                audioDirSuffixTmp += "/";
            }
        }

        // Build Photos and Videos Sent Dir Path
        String photosVideosDirSuffixTmp = "DCIM/Message+";
        // "DCIM/Message+" becomes "/DCIM/Message+/".
        if (photosVideosDirSuffixTmp.length() > 1) {
            if (!photosVideosDirSuffixTmp.startsWith("/")) {
                photosVideosDirSuffixTmp = "/" + photosVideosDirSuffixTmp;
            }
            if (!photosVideosDirSuffixTmp.endsWith("/")) {
                photosVideosDirSuffixTmp += "/";
            }
        }

        // Build Temporary Dir Path
        String temporaryDirSuffixTmp = ".mplus";
        // ".mplus" becomes "/.mplus/". StorageMigrationService reuses this suffix, via
        // getTempDirSuffix, to find the old folder under the external storage root.
        if (temporaryDirSuffixTmp.length() > 1) {
            if (!temporaryDirSuffixTmp.startsWith("/")) {
                temporaryDirSuffixTmp = "/" + temporaryDirSuffixTmp;
            }
            if (!temporaryDirSuffixTmp.endsWith("/")) {
                temporaryDirSuffixTmp += "/";
            }
        }

        // Build Temporary Mms Dir Path
        String temporaryMmsDirSuffixTmp = ".mplus/MMS";
        // ".mplus/MMS" becomes "/.mplus/MMS/", nested inside the temporary folder.
        if (temporaryMmsDirSuffixTmp.length() > 1) {
            if (!temporaryMmsDirSuffixTmp.startsWith("/")) {
                temporaryMmsDirSuffixTmp = "/" + temporaryMmsDirSuffixTmp;
            }
            if (!temporaryMmsDirSuffixTmp.endsWith("/")) {
                temporaryMmsDirSuffixTmp += "/";
            }
        }
        // Set the values
        audioDirSuffix = audioDirSuffixTmp;
        photosVideosSentDirSuffix = photosVideosDirSuffixTmp;
        receivedDirSuffix = receivedDirSuffixTmp;
        tempDirSuffix = temporaryDirSuffixTmp;
        tempMmsDirSuffix = temporaryMmsDirSuffixTmp;
    }

    /**
     * Check if storage is available and create the temporary files paths.
     */
    private static boolean setupTemporaryDirs() {
        // Build temp dir path
        String temporaryPath = null;
        String temporaryMmsPath = null;
        // Obtain the valid dir path if the storage is available
        if (Environment.MEDIA_MOUNTED.equals(getStorageState())) {
            Logger.info("StorageFolders", "The storage is available");
            // Rebuild the temporary paths dynamically due to storage configuration changes
            temporaryPath = WmcApplication.getContext().getExternalFilesDir(null) + tempDirSuffix;
            temporaryMmsPath = WmcApplication.getContext().getExternalFilesDir(null) + tempMmsDirSuffix;

            storageAvailable = true;
        } else {
            Logger.warn("StorageFolders", "The storage is not available");
            storageAvailable = false;
        }

        // Create the temp dir
        boolean createdTemporaryDir = false;
        if (storageAvailable) {
            File temporaryDir = new File(temporaryPath);
            // Counts as available when the directory already exists or mkdirs succeeds. A plain
            // file at that path makes both checks fail.
            if ((temporaryDir.exists() && temporaryDir.isDirectory())
                    || temporaryDir.mkdirs()) {
                createdTemporaryDir = true;
            } else {
                Logger.warn("StorageFolders", "Create temporary dir in sdcard failed");
            }

            // A failure here is only logged and changes neither the stored preference nor the
            // return value.
            File temporaryMmsDir = new File(temporaryMmsPath);
            if (!((temporaryMmsDir.exists() && temporaryMmsDir.isDirectory())
                    || temporaryMmsDir.mkdirs())) {
                Logger.warn("StorageFolders", "Create temporary MMS dir in sdcard failed");
            }

            // Create .nomedia file
            if (createdTemporaryDir) {
                // temporaryPath already ends with a slash, so .nomedia lands inside the folder,
                // where Android's media scanner skips its contents.
                File nomedia_file = new File(temporaryPath + ".nomedia");
                if (!nomedia_file.exists()) {
                    try {
                        if (!nomedia_file.createNewFile()) {
                            Logger.warn("StorageFolders", "Create nomedia file in sdcard failed");
                        }
                    } catch (IOException e) {
                        Logger.warn("StorageFolders", "Create nomedia file in sdcard failed");
                    }
                }
            }

            // Store the temporary files path
            if (createdTemporaryDir) {
                // Stores null when the folder could not be created. When storage is not mounted
                // this block is skipped and the preference keeps its old value.
                PreferencesHelper.setTemporaryFilesPath(temporaryPath);
            } else {
                PreferencesHelper.setTemporaryFilesPath(null);
            }
        }

        // When storage is unmounted both cached paths become empty, so the getters try
        // initialize() again on their next call.
        String tempPath = temporaryPath == null ? "" : temporaryPath;
        String tempMmsPath = temporaryMmsPath == null ? "" : temporaryMmsPath;

        // Set the paths and return
        temporaryFilesPath = tempPath.trim();
        temporaryMmsFilesPath = tempMmsPath.trim();

        return storageAvailable;
    }

    /**
     * Check if storage is available and create received files path.
     */
    private static boolean setupReceivedDirs() {
        // Build receive dir path
        String receivedPath = null;
        String audioPath = null;
        String photosVideosSentPath = null;

        // Obtain the valid dir path if the storage is available
        if (Environment.MEDIA_MOUNTED.equals(getStorageState())) {
            Logger.info("StorageFolders", "The storage is available");
            storageAvailable = true;
            // Rebuild receivedFilesPath and audioFilesPath dynamically due to storage configuration changes
            String externalStorageRootPath = getExternalStorageRoot();

            // The suffixes start with a slash, so the joined path is <root>/Message+/ and so on.
            receivedPath = externalStorageRootPath + receivedDirSuffix;
            audioPath = externalStorageRootPath + audioDirSuffix;
            photosVideosSentPath = externalStorageRootPath + photosVideosSentDirSuffix;
        } else {
            Logger.warn("StorageFolders", "The storage is not available");
            storageAvailable = false;
            // Falls back to the last stored received path. Because storageAvailable is false, no
            // folder is created, and the audio and photos paths stay null.
            receivedPath = PreferencesHelper.getReceivedFilesPathFromSharedPreferences();
        }

        // Create the received dir
        boolean createdReceivedDir = false;
        if (storageAvailable) {
            File receivedDir = new File(receivedPath);
            if ((receivedDir.exists() && receivedDir.isDirectory())
                    || receivedDir.mkdirs()) {
                createdReceivedDir = true;
            } else {
                Logger.warn("StorageFolders", "Create received dir in sdcard failed");
            }

            // Create the audio dir
            File audioDir = new File(audioPath);
            // Audio and photos-sent folder failures are only logged. Only the received folder
            // decides the stored preference.
            if (!((audioDir.exists() && audioDir.isDirectory()) || audioDir.mkdirs())) {
                Logger.warn("StorageFolders", "Create audio dir in sdcard failed");
            }

            // Create the photos and videos sent dir
            File photosVideosSentDir = new File(photosVideosSentPath);
            if (!((photosVideosSentDir.exists() && photosVideosSentDir.isDirectory())
                    || photosVideosSentDir.mkdirs())) {
                Logger.warn("StorageFolders", "Create photos and videos sent dir in sdcard failed");
            }

            // Store the received files path
            if (createdReceivedDir) {
                PreferencesHelper.setReceivedFilesPath(receivedPath);
            } else {
                PreferencesHelper.setReceivedFilesPath(null);
            }
        }

        // When storage is unmounted, audio and photos become empty, while received keeps the
        // stored preference value if one exists.
        String photosVideosSentPathTmp = TextUtils.isEmpty(photosVideosSentPath) ? "" : photosVideosSentPath;
        String receivedPathTmp = TextUtils.isEmpty(receivedPath) ? "" : receivedPath;
        String audioPathTmp = TextUtils.isEmpty(audioPath) ? "" : audioPath;

        // Set the paths and return
        photosVideosSentFilesPath = photosVideosSentPathTmp.trim();
        receivedFilesPath = receivedPathTmp.trim();
        audioFilesPath = audioPathTmp.trim();

        return storageAvailable;
    }

    // </editor-fold>

    // <editor-fold desc="Default access methods">

    /**
     * Initialize the storage by creating the folder structure and ensuring availability.
     *
     * @return Is the storage available
     */
    synchronized static boolean initialize() {
        setupDirSuffixes();
        // The temporary folders live under the app's own external files dir, so they are set up
        // before the permission check. Without storage permission this returns false and leaves
        // the received, audio and photos paths as they were.
        storageAvailable = setupTemporaryDirs();
        if (!PermissionHelper.hasPermission(WmcApplication.getContext(), PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            return false;
        }

        storageAvailable = setupReceivedDirs();
        // Runs after storageAvailable is refreshed, because the migration check reads it.
        enqueueMigrationIfNeeded();
        return storageAvailable;
    }

    synchronized static void enqueueMigrationIfNeeded() {
        Context context = WmcApplication.getContext();
        // Queues the migration only while storage is available, no run is flagged, the completion
        // preference is unset and storage permission is granted.
        if (storageAvailable && !migrationRunning && !PreferencesHelper.wasStorageMigrationCompleted(context) &&
                PermissionHelper.hasPermission(context, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
           StorageMigrationService.enqueueWork(context);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Getters">

    static String getStorageState() {
        return Environment.getExternalStorageState();
    }

    static String getExternalStorageRoot() {
        // Looked up lazily and cached. A null or blank value is looked up again on the next call.
        if(externalStorageRoot == null || externalStorageRoot.trim().length() == 0) {
            externalStorageRoot = AppUtils.getExternalStorageDirectory();
        }
        return externalStorageRoot;
    }

    static boolean isStorageAvailable() {
        return storageAvailable;
    }

    static String getReceivedFilesPath() {
        // initialize() may leave the path empty, e.g. without storage permission, so callers can
        // still receive "".
        if (TextUtils.isEmpty(receivedFilesPath)) {
            initialize();
        }
        return receivedFilesPath;
    }

    static String getPhotosVideosSentFilesPath() {
        if (TextUtils.isEmpty(photosVideosSentFilesPath)) {
            initialize();
        }
        return photosVideosSentFilesPath;
    }

    static String getTemporaryFilesPath() {
        // Re-initializing also refreshes the temporary MMS path and the received-side paths.
        if (TextUtils.isEmpty(temporaryFilesPath)) {
            initialize();
        }
        return temporaryFilesPath;
    }

    static String getTemporaryMmsFilesPath() {
        if (TextUtils.isEmpty(temporaryMmsFilesPath)) {
            initialize();
        }
        return temporaryMmsFilesPath;
    }

    static String getAudioFilesPath() {
        if (TextUtils.isEmpty(audioFilesPath)) {
            initialize();
        }
        return audioFilesPath;
    }

    /**
     * Null until setupDirSuffixes has run through initialize().
     */
    static String getTempDirSuffix() {
        return tempDirSuffix;
    }

    // </editor-fold>
}
