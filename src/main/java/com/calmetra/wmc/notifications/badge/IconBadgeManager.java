package com.calmetra.wmc.notifications.badge;

import com.calmetra.wmc.WmcApplication;
import com.ixvoza.common_library.messageplus.Logger;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Shows the number of unread messages on the app's launcher icon.
 */
public class IconBadgeManager {

    private static final String TAG = "IconBadgeManager";

    private static volatile IconBadgeManager instance;

    private boolean badgeSupported = true;

    private IconBadgeManager() {
    }

    public static IconBadgeManager getInstance() {
        if (instance == null) {
            synchronized (IconBadgeManager.class) {
                if (instance == null) {
                    instance = new IconBadgeManager();
                }
            }
        }
        return instance;
    }

    /**
     * @return false once the home screen refused a badge
     */
    public boolean isBadgeSupported() {
        return badgeSupported;
    }

    /**
     * Sets the number on the icon (0 removes it).
     */
    public void updateIconNotification(int unreadCount) {
        try {
            ShortcutBadger.setBadge(WmcApplication.getContext(), Math.max(0, unreadCount));
            badgeSupported = true;
        } catch (ShortcutBadgeException e) {
            badgeSupported = false;
            Logger.warn(TAG, "updateIconNotification | badge not supported: " + e.getMessage());
        }
    }
}
