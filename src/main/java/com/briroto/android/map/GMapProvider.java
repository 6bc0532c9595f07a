package com.briroto.android.map;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;

/**
 * Interface for external map providers. Each external map provider requires a new
 * implementation of this interface, written in native code for the target
 * platform.
 */
public interface GMapProvider extends GCommon {

    /**
     * Sets the listener for receiving notifications about events on the map.
     */
    void setMapProviderListener(GMapProviderListener listener);

    /**
     * Sets the map camera position such that it is centered at the specified
     * latitude and longitude coordinate.
     *
     * @param coord Coordinates of the lat/lng position to center the map on.
     */
    void setCameraCenter(GLatLng coord);

    /**
     * Sets the map camera position such that it is centered at the specified
     * latitude and longitude coordinate and zoom to the span.
     *
     * @param coord Coordinates of the lat/lng position to center the map on.
     * @param latSpan Desired span of the map in degrees latitude.
     * @param lngspan Desired span of the map in degrees longitude.
     */
    void setCameraCenter(GLatLng coord, double latSpan, double lngspan);

    /**
     * Sets the areas that the map's camera should be constrained to. The region
     * provided will not necessarily actually constrain the map, as support for this
     * feature is dependent on the map provider.
     *
     * @param region Map camera bounds region.
     */
    void setCameraBounds(GMapRegion region);

    /**
     * Returns the visible map region.
     *
     * @return The current map region.
     */
    GMapRegion getVisibleMapRegion();

    /**
     * Creates an annotation.
     *
     * @param type The annotation type that can be one of {@code ANNOTATION_TYPE_ARROW},
     *             {@code ANNOTATION_TYPE_IMAGE} or {@code ANNOTATION_TYPE_DESTINATION}.
     *             See {@code GMapConstants} for details.
     *
     * @return Newly created annotation instance.
     */
    GMapAnnotation createAnnotation(int type);

    /**
     * Adds an annotation to the map.
     *
     * @param annotation The annotation to add to the map.
     */
    void addAnnotation(GMapAnnotation annotation);

    /**
     * Removes an annotation from the map.
     *
     * @param annotation The annotation to remove from the map.
     */
    void removeAnnotation(GMapAnnotation annotation);

    /**
     * Creates a new map path.
     *
     * @param type The path type that can be one of the following types defined
     *             in {@code GMapConstants}.
     *             <ul>
     *                 <li>{@code PATH_TYPE_DIRECTIONS}: This type specifies that the path
     *                              represents directions from an origin coordinate to a
     *                              destination. After creating and adding this type of
     *                              path to the map display, set the origin and destination
     *                              using {@code setOrigin} and {@code setDestination}. Then,
     *                              use {@code setDirectionsToUser} or {@code setDirectionsToPlace}
     *                              to make a request to the map provider for updated directions.</li>
     *                  <li>{@code PATH_TYPE_TRAIL}: This type specifies that the path represents
     *                              a sequence of location fixes. To use this path type,
     *                              repeatedly set the current location using {@code setLocation},
     *                              creating and adding additional coordinates to the overall path.
     *                              To show or clear the path, use the {@code setVisible} method or
     *                              the {@code clear} method. The {@code clear} method can be used to
     *                              restart capturing location coordinates without clearing the path
     *                              from the map display.
     *                  </li>
     *             </ul>
     *
     * @return Returns a new map path instance.
     */
    GMapPath createPath(int type);

    /**
     * Adds a {@code GMapPath} instance to the map display. After adding a
     * {@code GMapPath} to the map, use methods on that object to set the
     * layout of the path within the map display.
     *
     * @param path The {@code GMapPath} instance to add to the display.
     */
    void addPath(GMapPath path);

    /**
     * Removes a {@code GMapPath} instance from the map display.
     *
     * @param path The {@code GMapPath} instance to remove from the display.
     */
    void removePath(GMapPath path);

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

    /**
     * Sets the map type.
     * 
     * @param type Map display type that can be one of the following:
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
    void setMapType(int type);

    /**
     * Gets current map type.
     * 
     * @return map type that can be one of the following:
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
     * Verifies if certain map type is supported by map provider.
     * 
     * @return {@code true} if this map type is supported by map provider, {@code false} otherwise.
     */
    boolean isMapTypeSupported(int type);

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
     * Returns a stock image for the specified key. Stock images include predefined map pins,
     * roads and other images that can be shared across layers.
     *
     * @param name The image name.
     *
     * @return Returns a {@code GDrawable} instance containing the specified stock drawable.
     *         If no stock image exists for the specified key, an empty {@code GDrawable}
     *         instance should be returned to allow the caller to determine if the key was
     *         recognized.
     */
    GDrawable getStockDrawable(String name);

    /**
     * Sets the map camera's padding. The padding specifies the interior of the map view
     * where operations such as {@code getVisibleMapRegion} and
     * {@code GMapLayer.getFollowRegion} should operate.
     *
     * @param padding Amount of padding to inset within the map where the map
     *                region calculations used by {@code getVisibleMapRegion}
     *                and {@code GMapLayer.getFollowRegion} will be performed.
     */
    void setPadding(GPrimitive padding);

    /**
     * Recolors the provided drawable.
     *
     * @param source The source drawable to be recolored.
     * @param color Color to be applied to the drawable. Should be a RGB
     *              HTML color specification '#xxxxxx'.
     * @return A recolored drawable. If the recolor operation fails, an empty
     *         GDrawable may be returned. The {@code GDrawable.isValid} method
     *         can be used to determine if the returned drawable instance
     *         is valid.
     */
    GDrawable recolorDrawable(GDrawable source, String color);

    /** Zooms the map in to the next zoom step */
    void zoomIn();

    /** Zooms the map out to the previous zoom step */
    void zoomOut();

    /**
     * Returns the preferred logo position on the map window.
     *
     * @return A constant indicating the desired logo position.
     * @see GMapConstants for available logo positions.
     */
    int getPreferredLogoPosition();
}
