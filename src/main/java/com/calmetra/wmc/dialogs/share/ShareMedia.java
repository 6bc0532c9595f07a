/*
 * Holds one media file offered for sharing: its path, media type, date and duration, plus a
 * selection flag the adapter toggles.
 */
package com.calmetra.wmc.dialogs.share;

import com.dortatra.wcl.MediaType;

import java.util.Date;

public class ShareMedia {

    String path;
    MediaType mediaType;
    Date date;
    int duration;
    boolean selected;

    public ShareMedia (String path, MediaType mediaType, Date date, int duration) {
        this.path = path;
        this.mediaType = mediaType;
        this.date = date;
        this.duration = duration;
    }
}
