/*
 * Reports whether the app runs as the device's system user, using UserManager.isSystemUser, which
 * exists from Android M.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.ixvoza.common_library.messageplus.Logger;

public class UserManagerUtils {

    public static boolean isSystemUser(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UserManager userManager = (UserManager) context
                    .getSystemService(Context.USER_SERVICE);

            if (userManager != null) {
                boolean isUserOwner = userManager.isSystemUser();
                Logger.debug("UserManagerUtils", "isSystemUser " + isUserOwner);
                return isUserOwner;
            } else {
                Logger.debug("UserManagerUtils", "userManager is null");
            }
        }
        // Below M, or when no UserManager is available, the method defaults to true and treats the
        // caller as the system user.
        Logger.debug("UserManagerUtils", "isSystemUser true");
        return true;
    }
}
