package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Manages map layers, annotations and paths on a map displayed using an
 * external map provider. Each external map provider requires a new
 * implementation of this interface, written in native code for the target
 * platform.
 */
public interface GMapManager extends GCommon
{
    /**
     * Starts the map manager.
     *
     * @param briroto The {@code GBriroto} instance.
     * @param mapProvider The external map provider.
     */
    void start(GBriroto briroto, GMapProvider mapProvider);

    /**
     * Stops the map manager.
     */
    void stop();

    /**
     * Adds a map layer to the map.
     *
     * @param layer The map layer to add.
     */
    void addMapLayer(GMapLayer layer);

    /**
     * Removes a map layer from the map.
     *
     * @param layer The map layer to remove.
     */
    void removeMapLayer(GMapLayer layer);

    /**
     * Sets various configuration options for this map manager.
     * See {@code GMapLayer.setConfiguration} for details. Configuration
     * values specified for the map manager can be used to specify
     * defaults for {@code GMapLayer} instances created as part of this
     * call.
     *
     * @param config A primitive reference to a primitive struct identifying
     *               configuration values to be set.
     */
    void setConfiguration(GPrimitive config);

    /**
     * Sets the map type. Trying to set type not supported by provider will throw exception.
     * 
     * @param type The new map type that can be one of the following types defined in {@code GMapConstants}.
     *                <ul>
     *                <li>{@code MAP_TYPE_STREET}: This modes specifies that the map provider is to display
     *                             a standard street map.</li>
     *                <li>{@code MAP_TYPE_SATELLITE}: This modes specifies that the map provider is to display
     *                             a map displaying satellite imagery.</li>
     *                <li>{@code MAP_TYPE_HYBRID}: This modes specifies that the map provider is to display
     *                             a map displaying a combination of street or topographical and
     *                             satellite imagery. The use of this mode depends on the capabilities
     *                             of the map provider.</li>
     *                <li>{@code MAP_TYPE_TERRAIN}: This modes specifies that the map provider is to display
     *                             a terrain map. The use of this mode depends on the capabilities
     *                             of the map provider.</li>
     *                </ul>
     */
    void setMapType(int type);

    /**
     * Gets current map type.
     * 
     * @return map type that can be one of the following:<br>
     *          <ul>
     *          <li>{@code MAP_TYPE_STREET}: This modes specifies that the map provider is to display
     *                       a standard street map.</li>
     *          <li>{@code MAP_TYPE_SATELLITE}: This modes specifies that the map provider is to display
     *                       a map displaying satellite imagery.</li>
     *          <li>{@code MAP_TYPE_HYBRID}: This modes specifies that the map provider is to display
     *                       a map displaying a combination of street or topographical and
     *                       satellite imagery. The use of this mode depends on the capabilities
     *                       of the map provider.</li>
     *          <li>{@code MAP_TYPE_TERRAIN}: This modes specifies that the map provider is to display
     *                       a terrain map. The use of this mode depends on the capabilities
     *                       of the map provider.</li>
     *          </ul>
     */
    int getMapType();

    /**
     * Sets the map region. Note that this call is preferred to setting the
     * individual coordinates as calculating the map camera position may
     * require both northeast and southwest coordinates.
     *
     * @param region Map region of interest to display within the map view. Note
     *               that the display may ignore a portion of the map region
     *               across its long (i.e. horizontal) edge to prevent excessive
     *               distortion of the map.
     */
    void setMapRegion(GMapRegion region);

    /**
     * Zooms the map in to the next zoom step.
     */
    void zoomIn();

    /**
     * Zooms the map out to the previous zoom step.
     */
    void zoomOut();

    /**
     * Creates an annotation to be displayed at a latitude/longitude coordinate.
     * 
     * @param type Type of annotation to create. Should be one of
     *             {@code ANNOTATION_TYPE_ARROW}, {@code ANNOTATION_TYPE_IMAGE} or
     *             {@code ANNOTATION_TYPE_DESTINATION}. See {@code GMapConstants}
     *             documentation for details.
     * @return Newly created annotation instance.
     */
    GMapAnnotation createAnnotation(int type);

    /**
     * Creates a new map path.
     *
     * @param type The path type that can be one of the following types defined in {@code GMapConstants}.
     *             <ul>
     *                 <li>{@code PATH_TYPE_DIRECTIONS}: This type specifies that the path represents
     *                              directions from an origin coordinate to a destination. After creating
     *                              and adding this type of path to the map display, set the origin
     *                              and destination using {@code setOrigin} and {@code setDestination}.
     *                              Then, use {@code setDirectionsToUser} or {@code setDirectionsToPlace}
     *                              to make a request to the map provider for updated directions.</li>
     *                  <li>{@code PATH_TYPE_TRAIL}: This type specifies that the path represents a
     *                              sequence of location fixes. To use this path type, repeatedly set
     *                              the current location using {@code setLocation}, creating and adding
     *                              additional coordinates to the overall path. To show or clear the path,
     *                              use the {@code setVisible} method or the {@code clear} method. The
     *                              {@code clear} method can be used to restart capturing location
     *                              coordinates without clearing the path from the map display.
     *                  </li>
     *             </ul>
     * @return Returns a new map path instance.
     */
    GMapPath createPath(int type);

    /**
     * Verifies if certain layer type is supported by map provider.
     *
     * @param layer Specifies the layer type that can be one of the following:
     *              <ul>
     *                  <li>{@code LAYER_TYPE_TRAFFIC}: This type specifies that the map should
     *                               display a traffic layer when traffic conditions are available.
     *                  </li>
     *              </ul>
     *
     * @return Returns {@code true} if the layer type is supported by map provider,
     *         {@code false otherwise}.
     */
    boolean isLayerTypeSupported(int layer);

    /**
     * Verifies if certain layer type is enabled.
     *
     * @param layer  Specifies the layer type that can be one of the following:
     *              <ul>
     *                  <li>{@code LAYER_TYPE_TRAFFIC}: This type specifies that the map should
     *                               display a traffic layer when traffic conditions are available.
     *                  </li>
     *              </ul>
     *
     * @return Returns {@code true} if the layer type is enabled by map provider,
     *         {@code false otherwise}.
     */
    boolean isLayerTypeEnabled(int layer);

    /**
     * Enables or disables certain layer type. Call to {@code setLayerTypeEnabled}
     * on layer type that is not supported will be ignored.
     *
     * @param layer Type of the layer.
     *
     * @param enabled Controls whether the layer will be enabled on the map.
     *                {@code true} if the display layer is to be enabled,
     *                {@code false} if it is to be disabled.
     */
    void setLayerTypeEnabled(int layer, boolean enabled);

    /**
     * Verifies if certain map type is supported by map provider.
     * 
     * @return {@code true} if this map type is supported by map provider, {@code false} otherwise.
     */
    boolean isMapTypeSupported(int type);

    /**
     * Verifies if certain map feature is supported by map provider.
     * 
     * @return {@code true} if this map feature is supported by map provider, {@code false} otherwise.
     */
    boolean isFeatureSupported(int feature);

    /**
     * Enables or disables certain map feature. Call to {@code setFeatureEnabled}
     * on feature that is not supported will be ignored.
     * 
     * @param feature Feature type that is about to be enabled or disabled.
     * @param enabled {@code true} if the UI feature is to be displayed,
     *                {@code false} if it is to be hidden.
     */
    void setFeatureEnabled(int feature, boolean enabled);

    /**
     * Verifies if certain map feature is enabled.
     * 
     * @return {@code true} if this map feature is enabled, {@code false} otherwise.
     */
    boolean isFeatureEnabled(int feature);
}
