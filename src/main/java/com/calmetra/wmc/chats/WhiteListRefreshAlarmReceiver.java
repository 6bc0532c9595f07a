/*
 * Broadcast receiver that, on any intent it receives, asks the instance from
 * VideoLibWhiteListManager.getInstance() to load the remote video library whitelist from the
 * server.
 */
package com.calmetra.wmc.chats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WhiteListRefreshAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // refresh remote video lib white list
        VideoLibWhiteListManager whiteListManager = VideoLibWhiteListManager.getInstance();
        whiteListManager.loadRemoteVideoLibWhiteListFromServer();
    }
}
