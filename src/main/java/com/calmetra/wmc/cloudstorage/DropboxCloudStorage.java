/*
 * Supplies the Dropbox behaviour behind CloudStorage: a cached app key, the text message that
 * shares a file link, the chooser availability check, the MMS eligibility rule and the download
 * size cap.
 */
package com.calmetra.wmc.cloudstorage;

import android.content.Context;

import com.calmetra.kryptonite.Kryptonite;
import com.calmetra.wmc.R;
import com.calmetra.wmc.cloudstorage.tasks.DropboxChooser;
import com.calmetra.wmc.cloudstorage.objects.DropboxFileInfo;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

/**
 * Dropbox Cloud Storage implementation class.
 */
public class DropboxCloudStorage implements CloudStorage
{

    /**
     * Static, so the key is fetched at most once per process while it stays non-null, and is
     * shared by every instance.
     */
    private static String appKey = null;

    @Override
    public String getDropboxAppKey()
    {
        if (appKey == null) {
            Kryptonite kryptonite = new Kryptonite();
            appKey = kryptonite.getValue(10);
        }

        return appKey;
    }

    @Override
    public String getMessageToSend(Context context, DropboxFileInfo file)
    {
        String messagePrefixResource = context.getString(R.string.dropbox_text_message);
        // Strips U+FEFF (zero-width no-break space) characters from the localized prefix before
        // the link is appended.
        String messagePrefixContent = messagePrefixResource.replaceAll("\\uFEFF", "");
        return messagePrefixContent + "\n\n" + file.getFileUrl() + "\n\n"
                + AppUtils.getFileSizeRegexLabel(file.getSize()) + " " + MediaTypeUtils.getFileExtensionFromUrl(file.getName())
                + "/dropbox-url";
    }

    @Override
    public boolean isDropboxChooserAvailable(Context context)
    {
        return DropboxChooser.isChooserAvailable(context);
    }

    @Override
    public boolean canBeSentByMMS(DropboxFileInfo file, String profile)
    {
        // Only local files qualify; images pass at any size, other files must fit the profile's
        // MMS limit (e.g. 300 KB against a 600 KB limit passes).
        return file.isLocal() && (MediaTypeUtils.isImageMediaType(file.getName()) || file.getSize() <= PreferencesHelper.getMaxMmsSize(profile));
    }

    @Override
    public int getMaxSizeToDownload()
    {
        // 20 × 1024 × 1024 bytes.
        return 20971520; // 20 MB
    }
}
