/*
 * Holds a file's name, link, thumbnail link, size and a flag for whether its content is stored on
 * the device, and lets that data pass through an Android Parcel. writeToParcel writes the five
 * fields in a fixed order. The Parcel constructor, reached through CREATOR, reads them back in
 * that same order, so the two methods must change together.
 */
package com.calmetra.wmc.cloudstorage.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data representation with Dropbox file information
 */
public class DropboxFileInfo implements Parcelable {

    /**
     * File name
     */
    private String name;
    /**
     * File Url
     */
    private String fileUrl;
    /**
     * File's thumbnail Url
     */
    private String thumbnailUrl;

    /**
     * Flag to inform if the file content is locally store on the device
     */
    private boolean local;

    /**
     * File size
     */
    private int size;

    /**
     * Constructor
     */
    public DropboxFileInfo() {
    }

    /**
     * Constructor receiving the parcelable
     */
    protected DropboxFileInfo(Parcel in) {
        // Each read must match the position of the same field in writeToParcel; reading out of
        // order would shift every later value into the wrong field.
        name = in.readString();
        fileUrl = in.readString();
        thumbnailUrl = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        local = in.readByte() != 0;
        size = in.readInt();
    }

    /**
     * Parcelable CREATOR to be implemented by the
     * receiving process
     */
    public static final Parcelable.Creator<DropboxFileInfo> CREATOR = new Parcelable.Creator<DropboxFileInfo>() {
        @Override
        public DropboxFileInfo createFromParcel(Parcel in) {
            return new DropboxFileInfo(in);
        }

        @Override
        public DropboxFileInfo[] newArray(int size) {
            // Only allocates the array; its slots stay null until filled.
            return new DropboxFileInfo[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public boolean isLocal() {
        return local;
    }

    public void setIsLocal(boolean local) {
        this.local = local;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int describeContents() {
        // Zero means the written contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(fileUrl);
        dest.writeString(thumbnailUrl);
        // Packs the flag into one byte to match the readByte in the Parcel constructor.
        dest.writeByte((byte) (local ? 1 : 0));
        dest.writeInt(size);
    }

}
