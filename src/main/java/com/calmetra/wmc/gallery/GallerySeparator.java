/*
 * Holds a date and an info label that cannot change after construction, since there are no
 * setters. It parcels them as a serialized Date followed by the info string.
 */
package com.calmetra.wmc.gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class GallerySeparator implements Parcelable {

    private Date date;

    private String info;

    public GallerySeparator(Date date, String info) {
        this.date = date;
        this.info = info;
    }

    /**
     * Reads date, then info, matching the order writeToParcel writes them.
     */
    private GallerySeparator(Parcel in) {
        date = (Date) in.readSerializable();
        info = in.readString();
    }

    public Date getDate() {
        return date;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(date);
        dest.writeString(info);
    }

    public static final Parcelable.Creator<GallerySeparator> CREATOR = new Parcelable.Creator<GallerySeparator>() {
        public GallerySeparator createFromParcel(Parcel in) {
            return new GallerySeparator(in);
        }

        public GallerySeparator[] newArray(int size) {
            return new GallerySeparator[size];
        }
    };
}
