package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * Map events from a GMapProvider. The methods have the same names and parameters as the
 * notifications on GMapLayer.
 */
public interface GMapProviderListener extends GCommon {

    /**
     * Notifies the listener that the user has manually panned or zoomed the map.
     */
    void userMapMovement();

    /**
     * Notifies the listener that a tap was received for an available map annotation.
     *
     * @param annotation The annotation that was tapped.
     */
    void annotationWasSelected(GMapAnnotation annotation);

    /**
     * Notifies the listener that the user has manually tapped on the map.
     *
     * @param location A location within the current displayed region.
     *                 If {@code null}, will be cleared.
     */
    void locationWasTapped(GLatLng location);

    /**
     * Notifies the listener that the map region has been changed.
     *
     * @param isUserInitiated {@code true} if the map region was changed by the user,
     *                        {@code false} otherwise.
     */
    void mapRegionWasChanged(boolean isUserInitiated);
}
