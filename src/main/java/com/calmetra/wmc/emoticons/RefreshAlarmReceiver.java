package com.calmetra.wmc.emoticons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;

/**
 * Reloads stickers from the store on each alarm. While COMLib setup is incomplete, the alarm is
 * logged and ignored, with no retry from here.
 */
public class RefreshAlarmReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Check if the whole setup has been completed
        if (!COMLibImpl.isCOMLibSetupCompleted())
        {
            Logger.warn("RefreshAlarmReceiver", "COMLib setup not completed");
            return;
        }
        // Load the stickers from the store
        StickerManager.getInstance().loadStickersFromStore();
    }
}
