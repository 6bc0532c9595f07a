/*
 * Holds one recently shared file's path, video flag and thumbnail bitmap, plus a path lookup used
 * to skip duplicates.
 */
package com.calmetra.wmc.dialogs.objects;

import android.graphics.Bitmap;

import java.util.List;

public class RecentlySharedItem
{
    public String	path;
    public boolean  isVideo;
    public Bitmap	image;

    public RecentlySharedItem(String path, boolean isVideo, Bitmap image)
    {
        this.path = path;
        this.isVideo = isVideo;
        this.image = image;
    }

    /**
     * Compares full paths by equals, so each path appears once.
     */
    public static boolean contains(List<RecentlySharedItem> list, String path)
    {
        for (RecentlySharedItem item : list) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }
}
