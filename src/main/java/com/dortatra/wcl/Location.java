package com.dortatra.wcl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public class Location extends FileTransferInfo
{
    /**
     * GEOLOCATION and BROADCAST are the values getLocationServiceType reports.
     */
    public final static int GEOLOCATION = 0;
    public final static int BROADCAST = 1;

    /**
     * ServiceType has SOURCE retention and no members, so nothing restricts an annotated int to 0
     * or 1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ServiceType
    {}

    public enum LocationType
    {
        LOC_UNKNOWN,
        LOC_OWN_LOCATION,
        LOC_PLACE;

        private static LocationType fromInt(
            int value
        )
        {
            // Case values follow declaration order.
            switch (value)
            {
                case 0:
                    return LOC_UNKNOWN;
                case 1:
                    return LOC_OWN_LOCATION;
                case 2:
                    return LOC_PLACE;
            }
            // Unknown values give LOC_UNKNOWN, so this method never returns null.
            return LOC_UNKNOWN; // default to unknown
        }
    }

    /**
     * Creates a new location. The private pointer constructor below instead wraps an existing
     * native object.
     */
    public Location()
    {
    }

    /**
     * The latitude of the location that is shared.
     * @return Latitude of the shared location
     */
    public native double getLatitude();

    /**
     * Set the latitude of the location that is shared.
     * @param latitude
     */
    public native void setLatitude(
        double latitude
    );

    /**
     * The longitude of the location that is shared.
     * @return Longitude of the shared location
     */
    public native double getLongitude();

    /**
     * Sets longitude of the location that is shared.
     * @param longitude
     */
    public native void setLongitude(
        double longitude
    );

    /**
     * The precision of the location that is shared.
     * @return Precision of the shared location
     */
    public native double getPrecision();

    /**
     * Sets precision of the shared location.
     * @param iPrecision
     */
    public native void setPrecision(
        double iPrecision
    );

    /**
     * The expiration date of the location that is shared.
     * @return Expiration date of the shared location
     */
    public native Date getValidity();

    /**
     * Sets the expiration date of the location that is shared.
     * @param pTime
     */
    public native void setValidity(
        Date pTime
    );

    /**
     * Gets the peer text information describing the location (paris, france)
     * @return The description of the location
     */
    public native String getLocationLabel();

    /**
     * Sets the peer text information describing the location.
     * @param pText
     */
    public native void setLocationLabel(
        String pText
    );

    /**
     * Gets the provider address of the location
     * @return The address of the location
     */
    public native String getAddress();

    /**
     * Sets the provider address of the location.
     * @param pAddress
     */
    public native void setAddress(
        String pAddress
    );

    /**
     * Gets the location type, see LocationType
     * @return Type of the location
     */
    public native LocationType getLocationType();

    /**
     * Sets the location type, see LocationType.
     * @param pType
     */
    public native void setLocationType(
        LocationType pType
    );

    /**
     * Gets if location content-type was part of content share
     * @return boolean
     */
    public native boolean isFromContentShare();

    /**
     * Sets the location OpaqueTag
     * @param pOpaqueTag
     */
    public native void setOpaqueTag(
        String pOpaqueTag
    );

    /**
     * Gets the location OpaqueTag
     * @return null if not available
     */
    @Override
    public native String getOpaqueTag();

    /**
     * Map link shown with the location.
     */
    public native String getUrl();

    public native void setUrl(String url);


    /**
     * Gets the location type (geolocation: 0 or broadcast: 1)
     * @return 0 or 1, see ServiceType
     */
    public native @ServiceType int getLocationServiceType();

    /**
     * \cond INTERNAL
     */
    @Override
    protected native long jniCtor();

    @Override
    protected native void jniDtor(
        long nativePtr
    );

    /**
     * Wraps the existing native object at nativePtr through FileTransferInfo.
     */
    private Location(
        long nativePtr
    )
    {
        super(nativePtr);
    }
    /**
     * \endcond
     */
}
