/*
 * Holds one gallery folder: its path, thumbnail, display info, contained GalleryItems, and remote
 * and image flags. It moves them through a Parcel in a fixed field order. Folders sort by info,
 * ignoring case.
 */
package com.calmetra.wmc.gallery;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.calmetra.wmc.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryFolder implements Parcelable, Comparable {

    private String path;

    private String thumbnailPath;

    private String info;

    /**
     * Null until set for a folder built with the no-arg constructor. A parceled copy always gets a
     * fresh list.
     */
    private List<GalleryItem> items;

    private boolean remoteFolder;

    private boolean imageFolder;

    public GalleryFolder() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other misaligns every later field.
     */
    private GalleryFolder(Parcel in) {
        path = in.readString();
        thumbnailPath = in.readString();
        info = in.readString();
        items = new ArrayList<>();
        // The GalleryItem class loader lets readList rebuild each item through
        // GalleryItem.CREATOR.
        in.readList(items, GalleryItem.class.getClassLoader());
        // Booleans travel as ints: 1 reads back as true, any other value as false.
        remoteFolder = in.readInt() == 1;
        imageFolder = in.readInt() == 1;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<GalleryItem> getItems() {
        return items;
    }

    public void setItems(List<GalleryItem> items) {
        this.items = items;
    }

    /**
     * Sets whether this folder is a remote folder; a remote folder gets the other galleries label as info.
     */
    public void setIsRemoteFolder(Context context, boolean remoteFolder) {
        // Turning remote on overwrites info with the other-galleries label. Turning it off leaves
        // info as it was.
        if (remoteFolder) {
            // Update info with new value
            setInfo(context.getString(R.string.gallery_other_galleries));
            this.remoteFolder = true;
        } else
            this.remoteFolder = false;
    }

    public boolean isRemoteFolder() {
        return remoteFolder;
    }

    public void setImageFolder(boolean imageFolder) {
        this.imageFolder = imageFolder;
    }

    public boolean isImageFolder() {
        return imageFolder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(thumbnailPath);
        dest.writeString(info);
        dest.writeList(items);
        dest.writeInt(remoteFolder ? 1 : 0);
        dest.writeInt(imageFolder ? 1 : 0);
    }

    public static final Parcelable.Creator<GalleryFolder> CREATOR = new Parcelable.Creator<GalleryFolder>() {
        public GalleryFolder createFromParcel(Parcel in) {
            return new GalleryFolder(in);
        }

        public GalleryFolder[] newArray(int size) {
            return new GalleryFolder[size];
        }
    };

    @Override
    public int compareTo(@NonNull Object another) {
        GalleryFolder item = (GalleryFolder) another;
        // Sorts by info ignoring case, so "Camera" and "camera" compare as 0. The argument must be
        // a GalleryFolder, and both folders need a non-null info.
        return info.compareToIgnoreCase(item.getInfo());
    }
}
