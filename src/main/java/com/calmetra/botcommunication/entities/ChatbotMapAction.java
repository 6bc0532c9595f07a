/*
 * Holds a map suggestion action: either a location to show, with coordinates, label and fallback
 * URL, or a request for the user's location. It moves across Android Parcels. The Parcel
 * constructor restores fields in the same order that writeToParcel emits them after the base-class
 * fields, so the two methods must change together. CREATOR is what Android uses to rebuild
 * instances.
 */
package com.calmetra.botcommunication.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChatbotMapAction extends ChatbotActionBase {

    /**
     * Boxed Double so a coordinate can be absent; writeValue and readValue keep null through the
     * Parcel round trip.
     */
    private Double mLatitude;
    private Double mLongitude;
    private String mLabel;
    private String mFallbackUrl;
    private boolean mRequestLocation;
    @MapActionType
    private int mType;

    public ChatbotMapAction(String displayText, String postback, Double latitude, Double longitude, String label, String fallbackUrl, boolean requestLocation, @MapActionType int type) {
        // Passes the fixed value 4 to the base constructor; the settings and URL actions pass 5
        // and 6.
        super(displayText, postback, 4);
        mLatitude = latitude;
        mLongitude = longitude;
        mLabel = label;
        mFallbackUrl = fallbackUrl;
        mRequestLocation = requestLocation;
        mType = type;
    }

    /**
     * MapActionType has source retention, so nothing checks this value at runtime; any int read
     * from a Parcel is returned as is.
     */
    @MapActionType
    public int getMapActionType() {
        return mType;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getFallbackUrl() {
        return mFallbackUrl;
    }

    public boolean isRequestLocation() {
        return mRequestLocation;
    }

    protected ChatbotMapAction(Parcel in) {
        super(in);
        // Reads must follow the write order exactly: base fields, latitude, longitude, label,
        // fallback URL, the boolean byte, then the type.
        mLatitude = (Double) in.readValue(Double.class.getClassLoader());
        mLongitude = (Double) in.readValue(Double.class.getClassLoader());
        mLabel = in.readString();
        mFallbackUrl = in.readString();
        // The boolean travels as one byte; any non-zero byte reads as true.
        mRequestLocation = in.readByte() != 0;
        //noinspection WrongConstant
        mType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mLatitude);
        dest.writeValue(mLongitude);
        dest.writeString(mLabel);
        dest.writeString(mFallbackUrl);
        dest.writeByte((byte) (mRequestLocation ? 1 : 0));
        dest.writeInt(mType);
    }

    /**
     * Android looks up this static field by name to unmarshal the class.
     */
    public static final Parcelable.Creator<ChatbotMapAction> CREATOR = new Parcelable.Creator<ChatbotMapAction>() {
        @Override
        public ChatbotMapAction createFromParcel(Parcel in) {
            return new ChatbotMapAction(in);
        }

        @Override
        public ChatbotMapAction[] newArray(int size) {
            return new ChatbotMapAction[size];
        }
    };

    /**
     * Interface used to define the different types of map actions.
     * @see IntDef
     */
    @IntDef({MapActionType.SHOW_LOCATION, MapActionType.REQUEST_LOCATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MapActionType {
        /**
         * Indicates that the action for the map is to show the location requested.
         */
        int SHOW_LOCATION = 0;
        /**
         * Indicates that the action for the map is to request the user location and not show.
         */
        int REQUEST_LOCATION = 1;
    }
}
