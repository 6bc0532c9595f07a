package com.calmetra.wmc.emoticons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;

/**
 * Rechecks sticker files whenever external storage is mounted. It does this only after COMLib
 * setup has completed. Earlier broadcasts are logged and dropped, and this class does not retry
 * them.
 */
public class MediaMountedReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Print log to indicate that the SDcard has been mounted
        Logger.debug("MediaMountedReceiver", "SD Card Mounted");
        // Check if the COMLib setup has been completed
        if (!COMLibImpl.isCOMLibSetupCompleted())
        {
            Logger.warn("MediaMountedReceiver", "COMLib setup not completed");
            return;
        }
        // Check for missing files to validate the stickers
        StickerManager.getInstance().checkMissingFiles();
    }
}
