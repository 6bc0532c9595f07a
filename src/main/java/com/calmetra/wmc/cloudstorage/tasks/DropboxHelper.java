package com.calmetra.wmc.cloudstorage.tasks;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the files that the Dropbox chooser hands back.
 */
public class DropboxHelper
{
    /**
     * One chosen file: its name, size in bytes, link and thumbnail links by size ("640x480" …),
     * as the chooser's result bundle gives them ("name", "bytes", "uri", "thumbnails").
     */
    public static class FileEntry
    {
        private final String name;
        private final long size;
        private final Uri link;
        private final Map<String, Uri> thumbnails = new HashMap<>();

        public FileEntry(Bundle result)
        {
            name = result.getString("name");
            size = result.getLong("bytes");
            link = result.getParcelable("uri");
            Bundle thumbs = result.getBundle("thumbnails");
            if (thumbs != null)
            {
                for (String key : thumbs.keySet())
                {
                    Object value = thumbs.get(key);
                    if (value instanceof Uri)
                        thumbnails.put(key, (Uri) value);
                }
            }
        }

        public String getName()
        {
            return name;
        }

        public long getSize()
        {
            return size;
        }

        public Uri getLink()
        {
            return link;
        }

        public Map<String, Uri> getThumbnails()
        {
            return thumbnails;
        }
    }
}
