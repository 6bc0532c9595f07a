package com.calmetra.wmc.cloudstorage.tasks;

import android.content.Context;
import android.content.pm.PackageManager;

import com.calmetra.wmc.utils.IntentUtils;

/**
 * The Dropbox app's file chooser, reached through the intent that IntentUtils.openDropboxChooser
 * builds.
 */
public class DropboxChooser
{
    /**
     * True when an installed app answers the chooser intent.
     */
    public static boolean isChooserAvailable(Context context)
    {
        return !context.getPackageManager()
                .queryIntentActivities(IntentUtils.openDropboxChooser(), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
