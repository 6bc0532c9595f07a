package com.briroto.android.map;

/**
 * A factory class to create a new instance of various map layer types. An instance of each class
 * can be used to manage the various areas of interest for mapping. Internal code will manage
 * fetching and caching any required data in an efficient manner.
 * See the reference of {@code GMapLayer} for common properties between all classes.
 */
public class MapFactory {
  /**
   * Create and return an instance of {@code GMapLayerWorld}. This instance may be used to display
   * the current user and all of their groups.
   * @return Reference to {@code GMapLayer} object.
   */
  public static GMapLayerWorld createMapLayerWorld() {
    // Each factory call constructs a new layer. Nothing is cached or shared between calls, and the
    // layer is returned before start has been called on it.
    return new MapLayerWorld();
  }

  /**
   * Create and return an instance of {@code GMapLayerGroup}.
   * This instance may be used to display a group of users.
   * @return Reference to {@code GMapLayer} object.
   */
  public static GMapLayerGroup createMapLayerGroup() {
    return new MapLayerGroup();
  }

  /**
   * Create and return an instance of {@code GMapLayerConversation}.
   * This instance may be used to display a conversations with users and requests.
   * @return Reference to {@code GMapLayerConversation} object.
   */
  public static GMapLayerConversation createMapLayerConversation() {
    return new MapLayerConversation();
  }

  /**
   * Create and return an instance of {@code GMapLayerPlaces}. The places source should be supplied
   * to this map layer. This layer will display all supplied places and possibly a user for reference.
   * @return Reference to {@code GMapLayer} object.
   */
  public static GMapLayerPlaces createMapLayerPlaces() {
    return new MapLayerPlaces();
  }

  /**
   * Create and return an instance of {@code GMapLayerCustom}.
   * @return Reference to {@code GMapLayer} object.
   */
  public static GMapLayerCustom createMapLayerCustom() {
    return new MapLayerCustom();
  }

  /**
   * Create and return an instance of {@code GMapLayerApp}.
   * This instance may be used to input a custom group or places.
   * Maintains a set of users or places to have custom styling and a similar user access API.
   * @return Reference to {@code GMapLayer} object.
   */
  public static GMapLayerApp createMapLayerApp() {
    // The layer comes back with no group, listener or locked items set. Configure it through the
    // GMapLayerApp setters.
    return new MapLayerApp();
  }

  /**
   * Create and return an instance of {@code GMapLayerMarkers}.
   * This instance may be used to specify markers placed independently from users or places.
   * Maintains a set of markers to have custom styling and a similar marker access API.
   * @return Reference to {@code GMapLayer} object.
   */
  public static GMapLayerMarkers createMapLayerMarkers() {
    return new MapLayerMarkers();
  }
}
