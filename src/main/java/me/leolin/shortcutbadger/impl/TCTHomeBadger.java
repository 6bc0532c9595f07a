/*
 * Shows an unread count on the launcher named in getSupportLaunchers. It broadcasts the count
 * along with a fixed target component, then also stores the count in system settings under that
 * component's name plus "_unread".
 */
package me.leolin.shortcutbadger.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.ixvoza.callplus.utils.Logger;

import java.util.Arrays;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public class TCTHomeBadger extends ShortcutBadger {

    private static final String MTK_ACTION_UNREAD_CHANGED = "com.mediatek.action.UNREAD_CHANGED";
    private static final String MTK_EXTRA_UNREAD_NUMBER = "com.mediatek.intent.extra.UNREAD_NUMBER";
    private static final String MTK_EXTRA_UNREAD_COMPONENT = "com.mediatek.intent.extra.UNREAD_COMPONENT";

    public TCTHomeBadger(Context context) {
        super(context);
    }

    @Override
    protected void executeBadge(int badgeCount) throws ShortcutBadgeException {
        Logger.d(TCTHomeBadger.class.getName(), "TCTHomeBadger -> executeBadge: " + badgeCount);

        Intent intent = new Intent(MTK_ACTION_UNREAD_CHANGED);
        intent.putExtra(MTK_EXTRA_UNREAD_NUMBER, badgeCount);

        // The component is fixed rather than taken from mContext, so the badge always targets this
        // one activity, whatever package runs this code.
        ComponentName componentName = new ComponentName("com.ixvoza.messaging",
                "com.ixvoza.callplus.phone.activity.MainActivity");
        intent.putExtra(MTK_EXTRA_UNREAD_COMPONENT, componentName);

        mContext.sendBroadcast(intent);

        // The settings write can throw, for example without permission to change system settings.
        // The exception is logged and ignored, so the broadcast already sent still stands.
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    "com.ixvoza.messaging/com.ixvoza.callplus.phone.activity.MainActivity" + "_unread",
                    badgeCount);
        } catch (Exception e) {
            Logger.d(TCTHomeBadger.class.getName(), "executeBadge -> ", e);
        }
    }

    @Override
    protected List<String> getSupportLaunchers() {
        return Arrays.asList("com.tct.home");
    }
}
