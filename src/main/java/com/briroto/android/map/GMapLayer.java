package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;

/**
 * Base interface for map layers.
 */
public interface GMapLayer extends GCommon {

    /**
     * Gets a map region that can be used to frame the content of this layer in the
     * map.
     *
     * @return the map region
     */
    GMapRegion getFollowRegion();

    /**
     * Starts the map layer.
     * 
     * @param briroto The {@code GBriroto} instance.
     * @param mapProvider The external map provider.
     */
    void start(GBriroto briroto, GMapProvider mapProvider);

    /**
     * Stops the map layer.
     */ 
    void stop();

    /**
     * Sets the listener for receiving notifications about map layer events.
     * 
     * @param listener map layer listener instance
     */
    void setLayerListener(GMapLayerListener listener);

    /**
     * Indicates that the user has manually panned or zoomed the map.
     */
    void userMapMovement();

    /**
     * Indicates that a map annotation has been selected.
     *
     * @param annotation The annotation that was selected.
     */
    void annotationWasSelected(GMapAnnotation annotation);

    /**
     * Indicates that the user has tapped on the map.
     *
     * @param location The tapped location.
     */
    void locationWasTapped(GLatLng location);

    /**
     * Indicates that the map region has been changed.
     *
     * @param isUserInitiated true if the map region was changed by the user,
     *                        false otherwise
     */
    void mapRegionWasChanged(boolean isUserInitiated);

    /**
     * Sets the following mode for this map layer. Following the map refers to
     * adjusting the center point of the map to follow particular locations
     * and/or annotations, as well as adjusting the map's zoom level.
     *
     * @param mode Follweing mode to use. Note that not all layers support all
     *             following modes. See {@code GMapConstants} for details.
     */
    void setFollowingMode(int mode);

    /**
     * Gets the current following mode, as set in {@code setFollowingMode}.
     *
     * @return Following mode that was set in {@code setFollowingMode}.
     */
    int getFollowingMode();

    /**
     * Sets various configuration options for this map layer.
     * <ul>
     *     <li><em>{@code constants.CONFIGURATION_SPEED_KEY()}</em>: Mode for
     *                 displaying speed. Recognized values are:
     *         <ul>
     *             <li><em>{@code constants.CONFIGURATION_SPEED_MPH()}</em>: Display
     *                                speed in miles/hour.</li>
     *             <li><em>{@code constants.CONFIGURATION_SPEED_KPH()}</em>: Display
     *                                speed in kilometers/hour.</li>
     *             <li><em>{@code constants.CONFIGURATION_SPEED_HIDDEN()}</em> or any
     *                 other value: Don't display speed.</li>
     *         </ul>
     *         This option is recognized by {@code GMapLayerWorld} and
     *         {@code GMapLayerGroup}.</li>
     *     <li><em>{@code constants.CONFIGURATION_MINIMUM_SPAN_KEY()}</em> : The
     *                minimum span, in degress latitude, that will be used in positioning
     *                the map when focusing on a small area. A double-precision value
     *                expected. This option is recognized by {@code GMapLayerWorld} and
     *                {@code GMapLayerGroup}</li>
     *     <li><em>{@code constants.CONFIGURATION_TEXT_SIZE_KEY()}</em> : The
     *                desired size for the text shown on map annotation, as a floating
     *                point number of DIPs. This option is recognized by
     *                {@code GMapLayerWorld} and {@code GMapLayerGroup}.</li>
     *     <li><em>{@code constants.CONFIGURATION_STALE_USER_MODE_KEY()}</em> : How stale
     *                 users should be displayed. Recognized values are:
     *         <ul>
     *             <li><em> {@code constants.CONFIGURATION_STALE_USER_MODE_ALPHA}</em> :
     *                       Reduce the displayed alpha (transparency) of stalled user annotation.</li>
     *             <li><em> {@code constants.CONFIGURATION_STALE_USER_MODE_OFF}</em> or
     *                      any other value: Show stale users the same as active users</li>
     *         </ul>
     *         This option is recognized by {@code GMapLayerWorld} and
     *         {@code GMapLayerGroup}.</li>
     *     <li><em> {@code constants.CONFIGURATION_LOGO_KEY()}</em> : A map logo packed data.
     *                Data is layout as 10 bits(1023 vals) - x, 10 bits - y, 3 bits(8 vals) - anchor
     *                [0,0][0, 0.5][0, 1][0.5, 0][0.5, 0.5]...[1, 1],
     *                9 bits(511 vals) - width (dp), 9 bits - height (dp)</li>
     *     <li><em> {@code constants.CONFIGURATION_HYBRID_MODE_KEY()}</em> : Returns switcher
     *                on hybrid view if map provider has hybrid mode.
     *                Parameter is cleared.</li>
     * </ul>
     * @param config primitive containing configuration for map layer
     */
    void setConfiguration(GPrimitive config);
}
