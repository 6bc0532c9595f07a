/*
 * Runs as a queued background job that moves the entries of the http and https subfolders of the
 * old temporary folder under the external storage root into the same subfolders of the new
 * temporary path from StorageFolders. It works only when no run is flagged, storage is mounted and
 * storage permission is granted. Otherwise it returns without setting the completion preference,
 * so enqueueMigrationIfNeeded can queue it again later. After a run the completion preference is
 * set even if some entries could not be moved or the old folder did not exist.
 */
package com.calmetra.wmc.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.JobIntentService;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.File;

public class StorageMigrationService extends JobIntentService {

    public static void enqueueWork(Context context) {
        // JobIntentService needs the same job id, here 103, on every enqueue for this service
        // class.
        enqueueWork(context, StorageMigrationService.class, 103,
                new Intent(context, StorageMigrationService.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (!StorageFolders.migrationRunning
                && Environment.MEDIA_MOUNTED.equals(StorageFolders.getStorageState())
                && PermissionHelper.hasPermission(WmcApplication.getContext(), PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            // Read by StorageFolders.enqueueMigrationIfNeeded, which queues no further job while
            // this is true.
            StorageFolders.migrationRunning = true;
            // obtain old .mplus dir in the external storage root
            File temporaryDir = new File(StorageFolders.getExternalStorageRoot()
                    + StorageFolders.getTempDirSuffix());

            // if it exists
            if (temporaryDir.exists() && temporaryDir.isDirectory()) {
                // obtain old http and https dirs
                File oldRCSHttpDir = new File(temporaryDir.getAbsolutePath() + File.separator + "http");
                File oldRCSHttpsDir = new File(temporaryDir.getAbsolutePath() + File.separator + "https");

                // if http dir exists
                if (oldRCSHttpDir.exists() && oldRCSHttpDir.isDirectory()) {
                    // obtain files and move them to new dir
                    File[] files = oldRCSHttpDir.listFiles();
                    // listFiles returns null when the path cannot be read as a directory, and then
                    // nothing is moved.
                    if (files != null) {
                        // set dir path to new dir
                        String newDirPath =
                                StorageFolders.getTemporaryFilesPath() + File.separator + "http";
                        File newRCSHttpDir = new File(newDirPath);
                        if (!newRCSHttpDir.exists()) {
                            newRCSHttpDir.mkdirs();
                        }
                        int numIgnoredFiles = 0;
                        int numMovedFiles = 0;
                        for (File file : files) {
                            // renameTo reports failure by returning false rather than throwing.
                            // Such entries stay in the old folder and are only counted in the log.
                            if (file.renameTo(new File(newDirPath + File.separator + file.getName()))) {
                                numMovedFiles++;
                            } else {
                                numIgnoredFiles++;
                            }
                        }
                        Logger.debug("StorageMigrationService", "Ignore files count = " + numIgnoredFiles + " | Moved files count = " + numMovedFiles);

                    }
                }

                // Same steps as for http, targeting the https subfolder.
                if (oldRCSHttpsDir.exists() && oldRCSHttpsDir.isDirectory()) {
                    File[] files = oldRCSHttpsDir.listFiles();
                    if (files != null) {
                        // set dir path to new dir
                        String newDirPath =
                                StorageFolders.getTemporaryFilesPath() + File.separator + "https";
                        File newRCSHttpsDir = new File(newDirPath);
                        if (!newRCSHttpsDir.exists()) {
                            newRCSHttpsDir.mkdirs();
                        }
                        int numIgnoredFiles = 0;
                        int numMovedFiles = 0;
                        for (File file : files) {
                            if (file.renameTo(new File(newDirPath + File.separator + file.getName()))) {
                                numMovedFiles++;
                            } else {
                                numIgnoredFiles++;
                            }
                        }
                        Logger.debug("StorageMigrationService", "Ignore files count = " + numIgnoredFiles + " | Moved files count = " + numMovedFiles);
                    }
                }
            }
            // Reached whether or not the old folder existed, so the completion preference stops
            // any later queuing.
            StorageFolders.migrationRunning = false;
            PreferencesHelper.setStorageMigrationCompleted(WmcApplication.getContext());
        }
    }
}
