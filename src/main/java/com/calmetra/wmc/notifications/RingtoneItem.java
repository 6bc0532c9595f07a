/*
 * Value object for one entry in a sound picker list: its URI, display name, selection flag and
 * whether it is the device's default notification sound. The three constructors differ only in
 * which of the last two fields they set; the field they leave out gets false or -1.
 */
package com.calmetra.wmc.notifications;

import android.net.Uri;

/**
 * Ringtone item class.
 */
public class RingtoneItem {

    private Uri ringToneUri;
    private String name;
    private boolean selected;
    private boolean defaultRingTone;
    /**
     * Holds the raw resource id when the item is built with the int constructor, and -1 otherwise.
     */
    private int resourceId;

    public RingtoneItem(Uri uri, String name, boolean selected) {
        this.ringToneUri = uri;
        this.name = name;
        this.selected = selected;
        defaultRingTone = false;
        resourceId = -1;
    }

    public RingtoneItem(Uri uri, String name, boolean selected, int resource) {
        this.ringToneUri = uri;
        this.name = name;
        this.selected = selected;
        defaultRingTone = false;
        resourceId = resource;
    }

    public RingtoneItem(Uri uri, String name, boolean selected, boolean defaultRingTone) {
        this.ringToneUri = uri;
        this.name = name;
        this.selected = selected;
        this.defaultRingTone = defaultRingTone;
        resourceId = -1;
    }

    public Uri getRingToneUri() {
        return ringToneUri;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Converts the URI to a string on each call. NotificationSoundUtils compares this string with
     * the saved preference.
     */
    public String getUriString() {
        return ringToneUri.toString();
    }

    public boolean isDefaultRingTone() {
        return defaultRingTone;
    }
}
