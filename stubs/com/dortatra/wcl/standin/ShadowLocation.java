/*
 * Stand-in (engine): see EngineStandIn. A location keeps the values set on it and its getters
 * answer them (the engine keeps them in its own object); one that the engine makes for a share
 * (make) is also a file transfer of the stand-in with its own id, peer and state.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.UUID;

@Implements(value = Location.class, isInAndroidSdk = false)
public class ShadowLocation extends ShadowFileTransferInfo {
    private double mLatitude;
    private double mLongitude;
    private double mPrecision;
    private Date mValidity;
    private String mLabel = "";
    private String mAddress = "";
    private Location.LocationType mType = Location.LocationType.LOC_UNKNOWN;
    private String mOpaqueTag = "";
    private String mUrl = "";

    /** The engine's own copy of a location the app shares with a peer: outgoing, in the given state. */
    static Location make(URI peer, Location location, Location.LocationType type, FileTransferInfo.State state) {
        long handle = EngineStandIn.newPeer();
        Location made = ReflectionHelpers.callConstructor(Location.class,
                ReflectionHelpers.ClassParameter.from(long.class, handle));
        ShadowLocation from = Shadow.extract(location);
        ShadowLocation shadow = Shadow.extract(made);
        shadow.mId = (int) handle;
        shadow.mPeer = peer;
        shadow.mState = state;
        shadow.mNetworkId = UUID.randomUUID().toString();
        shadow.mLatitude = from.mLatitude;
        shadow.mLongitude = from.mLongitude;
        shadow.mPrecision = from.mPrecision;
        shadow.mValidity = from.mValidity;
        shadow.mLabel = from.mLabel;
        shadow.mAddress = from.mAddress;
        shadow.mType = type;
        shadow.mOpaqueTag = from.mOpaqueTag;
        shadow.mUrl = from.mUrl;
        return made;
    }

    @Implementation
    protected double getLatitude() {
        return mLatitude;
    }

    @Implementation
    protected void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    @Implementation
    protected double getLongitude() {
        return mLongitude;
    }

    @Implementation
    protected void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    @Implementation
    protected double getPrecision() {
        return mPrecision;
    }

    @Implementation
    protected void setPrecision(double precision) {
        mPrecision = precision;
    }

    @Implementation
    protected Date getValidity() {
        return mValidity;
    }

    @Implementation
    protected void setValidity(Date time) {
        mValidity = time;
    }

    @Implementation
    protected String getLocationLabel() {
        return mLabel;
    }

    @Implementation
    protected void setLocationLabel(String text) {
        mLabel = text;
    }

    @Implementation
    protected String getAddress() {
        return mAddress;
    }

    @Implementation
    protected void setAddress(String address) {
        mAddress = address;
    }

    @Implementation
    protected Location.LocationType getLocationType() {
        return mType;
    }

    @Implementation
    protected void setLocationType(Location.LocationType type) {
        mType = type;
    }

    @Implementation
    protected boolean isFromContentShare() {
        return false;
    }

    @Implementation
    protected void setOpaqueTag(String opaqueTag) {
        mOpaqueTag = opaqueTag;
    }

    @Implementation
    protected String getOpaqueTag() {
        return mOpaqueTag;
    }

    @Implementation
    protected String getUrl() {
        return mUrl;
    }

    @Implementation
    protected void setUrl(String url) {
        mUrl = url;
    }

    @Implementation
    protected int getLocationServiceType() {
        return Location.GEOLOCATION;
    }
}
