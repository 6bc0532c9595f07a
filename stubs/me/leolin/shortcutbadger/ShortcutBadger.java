/*
 * Stand-in for the ShortcutBadger library (me.leolin:ShortcutBadger) at its old API, where a badger
 * extends the ShortcutBadger class (TCTHomeBadger does); the versions served (1.1.x) have another
 * API. A small working replacement. Called members only.
 */
package me.leolin.shortcutbadger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.List;

import me.leolin.shortcutbadger.impl.TCTHomeBadger;

/**
 * Sets the number on the app's launcher icon, through the badger of the home screen in use.
 */
public abstract class ShortcutBadger {

    protected final Context mContext;

    protected ShortcutBadger(Context context) {
        mContext = context;
    }

    protected abstract void executeBadge(int badgeCount) throws ShortcutBadgeException;

    /** The home screen packages this badger serves. */
    protected abstract List<String> getSupportLaunchers();

    /** Sets the badge to badgeCount (0 clears it). */
    public static void setBadge(Context context, int badgeCount) throws ShortcutBadgeException {
        getBadger(context).executeBadge(badgeCount);
    }

    private static ShortcutBadger getBadger(Context context) {
        String launcher = currentHomePackage(context);
        ShortcutBadger tct = new TCTHomeBadger(context);
        if (launcher != null && tct.getSupportLaunchers().contains(launcher)) {
            return tct;
        }
        return new DefaultBadger(context);
    }

    private static String currentHomePackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }

    /** Any other home screen: the common badge-count broadcast. */
    private static class DefaultBadger extends ShortcutBadger {

        DefaultBadger(Context context) {
            super(context);
        }

        @Override
        protected void executeBadge(int badgeCount) throws ShortcutBadgeException {
            Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            if (launch == null || launch.getComponent() == null) {
                throw new ShortcutBadgeException("No launcher activity for " + mContext.getPackageName());
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", mContext.getPackageName());
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
            mContext.sendBroadcast(intent);
        }

        @Override
        protected List<String> getSupportLaunchers() {
            return Collections.emptyList();
        }
    }
}
