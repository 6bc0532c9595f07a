package com.ixvoza.common_library.utils;

import android.location.Address;
import android.support.v4.util.Pair;
import android.text.TextUtils;

public class LocationHelper {

    /**
     * Generate a pair of strings: the first with the street of the address, or the locality when no street
     * is available, and the second with the locality followed by the country name.
     *
     * @param address The address
     * @return The pair of strings on the right order, or null if the address is null
     */
    public static Pair<String, String> getLocationInfo(Address address) {
        // A null address returns null instead of a pair.
        if (address == null) {
            return null;
        }

        String streetLine = getAddressStreet(address);
        String localityName = getAddressLocality(address);
        String countryName = address.getCountryName();

        // The street falls back to the locality. Both may be empty, which leaves an empty primary
        // line.
        String primaryLine = TextUtils.isEmpty(streetLine) ? localityName : streetLine;
        String secondaryLine = localityName;

        // A comma is added only between two non-empty parts: locality "L" and country "C" give "L,
        // C", while an empty locality gives just "C". The line is never null, because
        // getAddressLocality returns "" in place of null.
        if (!TextUtils.isEmpty(countryName)) {
            if (!TextUtils.isEmpty(secondaryLine)) {
                secondaryLine += ", ";
            }
            secondaryLine += countryName;
        }

        return new Pair<>(primaryLine, secondaryLine);
    }

    /**
     * Get the address street, which can be obtained from the address based on the existent data.
     * The data is selected with the following priority:
     * <ul>
     *     <li>Thoroughfare, followed by the sub thoroughfare when present</li>
     *     <li>The first two comma separated parts of the first address line</li>
     * </ul>
     *
     * @param address The address
     * @return The street string
     */
    public static String getAddressStreet(Address address) {
        String street = "";

        // Thoroughfare "T" with sub-thoroughfare "S" gives "T, S". A sub-thoroughfare without a
        // thoroughfare is ignored.
        if (!TextUtils.isEmpty(address.getThoroughfare())) {
            street = address.getThoroughfare();
            if (!TextUtils.isEmpty(address.getSubThoroughfare())) {
                street += ", " + address.getSubThoroughfare();
            }
        }

        // getMaxAddressLineIndex is -1 when the address has no lines.
        if (TextUtils.isEmpty(street) &&
            address.getMaxAddressLineIndex() != -1) {
            String addressLine = address.getAddressLine(0);

            if (!TextUtils.isEmpty(addressLine)) {
                final String DELIMITER = ",";
                String[] separated = addressLine.split(DELIMITER);

                // Keeps at most the first two parts: "A, B, C" splits into "A", " B", " C" and
                // becomes "A, B". A line without a comma is used whole.
                if (separated.length > 1) {
                    StringBuilder sb = new StringBuilder(separated[0]);
                    for (int i = 1; i < separated.length && i < 2; ++i) {
                        sb.append(DELIMITER).append(separated[i]);
                    }

                    addressLine = String.valueOf(sb);
                }

                street = addressLine;
            }
        }

        return street;
    }

    /**
     * Get the address locality, which can be obtained from the address based on the existent data.
     * The data is selected with the following priority:
     * <ul>
     *     <li>Locality</li>
     *     <li>Address line</li>
     * </ul>
     *
     * @param address The address
     * @return The locality string
     */
    public static String getAddressLocality(Address address) {
        String locality = address.getLocality();
        if (TextUtils.isEmpty(locality) && address.getMaxAddressLineIndex() >= 1) {
            locality = address.getAddressLine(1);
        }

        return locality != null ? locality : "";
    }
}
