/*
 * Holds the address parts taken from one geocoding reply and turns them into a short display
 * address. The manager fills it through the setters while parsing and uses getSize to weigh it in
 * the memory cache. Callers read the result through getAddress and getLocality.
 */
package com.calmetra.wmc.location.geocoder;

import android.text.TextUtils;

public class GeocodeInfo {

    private String mFormattedAddress;
    private String mStreetNumber;
    private String mRoute;
    private String mLocality;
    private String mAdministrativeAreaLevel1;
    private String mCountry;
    private String mPostalCode;

    /**
     * Sums the byte lengths of every non-empty field, using the platform default charset. This
     * total is the entry's weight against the memory cache's byte budget. With all fields null or
     * empty the result is 0.
     */
    public int getSize() {
        int size = 0;
        if (!TextUtils.isEmpty(mFormattedAddress))
            size += mFormattedAddress.getBytes().length;
        if (!TextUtils.isEmpty(mStreetNumber))
            size += mStreetNumber.getBytes().length;
        if (!TextUtils.isEmpty(mRoute))
            size += mRoute.getBytes().length;
        if (!TextUtils.isEmpty(mLocality))
            size += mLocality.getBytes().length;
        if (!TextUtils.isEmpty(mAdministrativeAreaLevel1))
            size += mAdministrativeAreaLevel1.getBytes().length;
        if (!TextUtils.isEmpty(mCountry))
            size += mCountry.getBytes().length;
        if (!TextUtils.isEmpty(mPostalCode))
            size += mPostalCode.getBytes().length;
        return size;
    }

    /**
     * Without a locality, the formatted address is returned as is. Otherwise it builds route, a
     * space, the street number, then a comma and the postal code: "Main St", "12" and "10115" give
     * "Main St 12, 10115". If both route and number are empty, it falls back to the formatted
     * address, which may be null.
     */
    public String getAddress() {
        String address;
        if (TextUtils.isEmpty(mLocality)) {
            address = mFormattedAddress;
        } else {
            address = mRoute != null ? mRoute : "";
            if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(mStreetNumber)) {
                address += " ";
            }
            if (!TextUtils.isEmpty(mStreetNumber)) {
                address += mStreetNumber;
            }
            if (TextUtils.isEmpty(address)) {
                address = mFormattedAddress;
            } else {
                if (!TextUtils.isEmpty(mPostalCode)) {
                    address += ", " + mPostalCode;
                }
            }
        }
        return address;
    }

    public String getLocality() {
        return mLocality;
    }

    public void setFormattedAddress(String formattedAddress) {
        mFormattedAddress = formattedAddress;
    }

    public void setStreetNumber(String streetNumber) {
        mStreetNumber = streetNumber;
    }

    public void setRoute(String route) {
        mRoute = route;
    }

    public void setLocality(String locality) {
        mLocality = locality;
    }

    public void setAdministrativeAreaLevel1(String administrativeAreaLevel1) {
        mAdministrativeAreaLevel1 = administrativeAreaLevel1;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }
}
