/*
 * Receives the result of a network geocode lookup, or null on failure.
 */
package com.calmetra.wmc.location.geocoder;

public interface IGeocodeCallback {
    void onResult(GeocodeInfo geocodeInfo);
}
