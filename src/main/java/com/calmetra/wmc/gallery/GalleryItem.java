/*
 * Holds one gallery entry: path, info, entry type and id, URI, date, MIME type, state flags,
 * estimated size and network id. It moves through a Parcel by writing and reading these fields in
 * the same fixed order. Two items are equal when they share path and entry id, and every other
 * field is ignored by equals. isImageMediaType derives the image check from the MIME type.
 */
package com.calmetra.wmc.gallery;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dortatra.wcl.URI;

import java.util.Date;
import java.util.Locale;

public class GalleryItem implements Parcelable {

    private String path;

    private String info;

    private int entryType;

    private int entryId;

    private URI uri;

    /**
     * Defaults to the time this item was constructed, until setDate replaces it.
     */
    private Date date = new Date();

    private String mimeType;

    private boolean videoResized;

    private boolean selected;

    private boolean mms;

    private boolean sharedDuringACall;

    private boolean fromExternal;

    /**
     * Defaults to true, so a new item shows its actions unless setShowActions(false) is called.
     */
    private boolean showActions = true;

    private long estimatedFileSize;

    private String networkId;

    public GalleryItem() {
    }

    /**
     * Field order here must match writeToParcel exactly. Each boolean is read back from an int,
     * where 1 means true.
     */
    private GalleryItem(Parcel in) {
        path = in.readString();
        info = in.readString();
        entryType = in.readInt();
        entryId = in.readInt();
        // URI and Date travel via Java serialization, so both types must stay Serializable for the
        // round trip to work.
        uri = (URI) in.readSerializable();
        date = (Date) in.readSerializable();
        mimeType = in.readString();
        videoResized = in.readInt() == 1;
        selected = in.readInt() == 1;
        mms = in.readInt() == 1;
        sharedDuringACall = in.readInt() == 1;
        fromExternal = in.readInt() == 1;
        showActions = in.readInt() == 1;
        estimatedFileSize = in.readLong();
        networkId = in.readString();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getEntryType() {
        return entryType;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }

    public int getEntryId() {
        return entryId;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isVideoResized() {
        return videoResized;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setVideoResized(boolean value) {
        videoResized = value;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIsMms(boolean mms) {
        this.mms = mms;
    }

    public boolean isMms() {
        return mms;
    }

    public boolean sharedDuringACall() {
        return sharedDuringACall;
    }

    public void setSharedDuringACall(boolean shared) {
        this.sharedDuringACall = shared;
    }

    public boolean isFromExternal() {
        return fromExternal;
    }

    public void setIsFromExternal(boolean external) {
        this.fromExternal = external;
    }

    /**
     * @return The flag value that indicates whether the item needs to draw the actions or not.
     */
    public boolean showActions() {
        return showActions;
    }

    /**
     * Sets the flag value that indicates whether the item needs to draw the actions or not.
     *
     * @param showActions The flag value that indicates whether the item needs to draw the actions or not.
     */
    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    public boolean isImageMediaType() {
        // Case-insensitive prefix check. "IMAGE/JPEG" lowercases to "image/jpeg" and matches,
        // while null, "" or "video/mp4" give false. Locale.ROOT keeps the lowercasing the same
        // whatever the device language.
        return !TextUtils.isEmpty(mimeType) && mimeType.toLowerCase(Locale.ROOT).startsWith("image/");
    }

    /**
     * @return The estimated file size of the item.
     */
    public long getEstimatedFileSize() {
        return estimatedFileSize;
    }

    /**
     * Sets the estimated file size of the item.
     *
     * @param estimatedFileSize The estimated file size of the item.
     */
    public void setEstimatedFileSize(long estimatedFileSize) {
        this.estimatedFileSize = estimatedFileSize;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(info);
        dest.writeInt(entryType);
        dest.writeInt(entryId);
        // Writes must stay in the same order as the Parcel constructor reads.
        dest.writeSerializable(uri);
        dest.writeSerializable(date);
        dest.writeString(mimeType);
        dest.writeInt(videoResized ? 1 : 0);
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(mms ? 1 : 0);
        dest.writeInt(sharedDuringACall ? 1 : 0);
        dest.writeInt(fromExternal ? 1 : 0);
        dest.writeInt(showActions ? 1 : 0);
        // estimatedFileSize is a long, so it must stay paired with readLong on the reading side.
        dest.writeLong(estimatedFileSize);
        dest.writeString(networkId);
    }

    public static final Parcelable.Creator<GalleryItem> CREATOR = new Parcelable.Creator<GalleryItem>() {
        public GalleryItem createFromParcel(Parcel in) {
            return new GalleryItem(in);
        }

        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two items with path "/a.jpg" and entryId 3 are equal even if their dates or selection
        // differ. o is cast without a type check, and this item's path must be non-null.
        return getPath().equals(((GalleryItem) o).getPath()) && getEntryId() == ((GalleryItem) o).getEntryId();
    }
}
