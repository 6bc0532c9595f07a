/*
 * Holds a labelled point with a kind and coordinates that can cross process boundaries as a
 * Parcelable; writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.ixvoza.glympseextension.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SharePoint implements Parcelable {

    private String label;
    private String kind;
    private double longitude;
    private double latitude;

    /**
     * Reads back in writeToParcel's order: label, kind, latitude, longitude. Swapping the two
     * double reads would silently swap the coordinates.
     */
    protected SharePoint(Parcel in) {
        label = in.readString();
        kind = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * Coordinates stay 0.0 until setLatitude and setLongitude are called.
     */
    public SharePoint(String label, String kind) {
        this.label = label;
        this.kind = kind;
    }

    public String getLabel() {
        return label;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getKind() {
        return kind;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Required by Parcelable; it rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<SharePoint> CREATOR = new Creator<SharePoint>() {
        @Override
        public SharePoint createFromParcel(Parcel in) {
            return new SharePoint(in);
        }

        @Override
        public SharePoint[] newArray(int size) {
            return new SharePoint[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(kind);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
