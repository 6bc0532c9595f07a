/*
 * Tracks whether write-storage permission is held and, on a resume after it was missing, reports
 * the grant once. onCreate seeds the state and must run before onResume.
 */
package com.ixvoza.callplus.utils.stack;

import android.Manifest;
import android.content.Context;

import com.ixvoza.callplus.utils.NewPermissionModelUtils;

public class StackPermissionHelper {
    /**
     * Once this is true it stays true, so later resumes skip the check.
     */
    boolean storagePermissionState = false;

    public void onCreate(Context context) {
        storagePermissionState = NewPermissionModelUtils.checkWriteStoragePermission(context);
    }

    public void onResume(Context context) {
        if (!storagePermissionState) {
            // notify once when the storage permission was granted while paused
            if (NewPermissionModelUtils.checkWriteStoragePermission(context)) {
                NewPermissionModelUtils.notifyPermissionGranted(Manifest.permission_group.STORAGE);
                storagePermissionState = true;
            }
        }
    }
}
