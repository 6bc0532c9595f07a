package com.briroto.android.map;

import com.briroto.android.core.CoreFactory;

/**
 * Some resource keys and names used in the world layer.
 */
public class MapConstants {

    /** Map explorer mode where the map allows free movement and zooming */
    public static final int FOLLOWING_MODE_FREE = 1;
    /** Map explorer mode where the map is centered on all users */
    public static final int FOLLOWING_MODE_ALL = 2;
    /** Map explorer mode where the map is centered on users and destinations */
    public static final int FOLLOWING_MODE_ALL_AND_DESTINATIONS = 3;
    /** Map explorer mode where the map is centered on the user */
    public static final int FOLLOWING_MODE_USER = 4;
    /** Map explorer mode where the map is centered on the user and destination */
    public static final int FOLLOWING_MODE_USER_AND_DESTINATION = 5;
    /** Map explorer mode where the map is centered on destination of specific place */
    public static final int FOLLOWING_MODE_SELECTED_PLACE = 6;

    /** Street map type */
    public static final int MAP_TYPE_STREET = 1;
    /** Satellite photgraph type */
    public static final int MAP_TYPE_SATELLITE = 2;
    /** hybrid map type where street and satellite images are combined */
    public static final int MAP_TYPE_HYBRID = 3;
    /** Terrain map type */
    public static final int MAP_TYPE_TERRAIN = 4;

    /** Ability to control and zoom level of the map.*/
    public static final int FEATURE_CONTROLS_ZOOM = 1;
    /** Ability to enable/disable user interaction */
    public static final int FEATURE_USER_INTERACTION = 2;

    /** Unknown annotation type */
    public static final int ANNOTATION_TYPE_UNKNOWN = 0;
    /** The annotation displays an image */
    public static final int ANNOTATION_TYPE_IMAGE = 1;
    /** The annotation displays an arrow to represent the heading at its location */
    public static final int ANNOTATION_TYPE_ARROW = 2;
    /** The annotation displays a destination image */
    public static final int ANNOTATION_TYPE_DESTINATION = 3;

    /**
     * Names of plain marker drawables. Each is a function, so compare results by value.
     */
    public static String DRAWABLE_DEFAULT_ARROW_COLORABLE() { return CoreFactory.createString("marker_arrow_plain"); }
    public static String DRAWABLE_DEFAULT_DOT_COLORABLE()  { return CoreFactory.createString("marker_dot_plain"); }
    public static String DRAWABLE_DEFAULT_AIRPLANE_COLORABLE()  { return CoreFactory.createString("marker_inflight_plain"); }

    public static String DRAWABLE_DEFAULT_DESTINATION_COLORABLE() { return CoreFactory.createString("marker_destination_plain"); }

    /** Drawable properties */
    public static String DRAWABLE_DEFAULT_BUBBLE () {return CoreFactory.createString("bubble_default");}

    /** Configuration properties */
    public static String CONFIGURATION_SPEED_KEY() { return CoreFactory.createString("config_speed_key"); }
    /**
     * Read as a double, in degrees latitude.
     */
    public static String CONFIGURATION_MINIMUM_SPAN_KEY() { return CoreFactory.createString("config_min_span_key"); }
    public static String CONFIGURATION_TEXT_SIZE_KEY() { return CoreFactory.createString("config_text_size_key"); }
    public static String CONFIGURATION_STALE_USER_MODE_KEY() { return CoreFactory.createString("config_stale_user_mode_key"); }
    /**
     * Per the GMapLayer docs, this parameter is cleared after it is handled.
     */
    public static String CONFIGURATION_HYBRID_MODE_KEY() { return CoreFactory.createString("config_hybrid_mode_key"); }
    /**
     * The layout in GMapLayer.setConfiguration is 10 + 10 + 3 + 9 + 9 = 41 bits, which does not
     * fit in an int.
     */
    public static String CONFIGURATION_LOGO_KEY() { return CoreFactory.createString("config_logo_key"); }

    /**
     * Any value other than KPH or MPH hides the speed, as documented on GMapLayer.
     */
    public static String CONFIGURATION_SPEED_HIDDEN() { return CoreFactory.createString("config_speed_hidden"); }
    public static String CONFIGURATION_SPEED_KPH() { return CoreFactory.createString("config_speed_kph"); }
    public static String CONFIGURATION_SPEED_MPH() { return CoreFactory.createString("config_speed_mph"); }

    /**
     * 0.005 degrees latitude is roughly 0.55 km, since one degree of latitude is about 111 km.
     */
    public static double CONFIGURATION_MINIMUM_SPAN_DEFAULT() { return 0.005; }

    /**
     * Any value other than ALPHA is treated as OFF.
     */
    public static final int CONFIGURATION_STALE_USER_MODE_OFF = 1;
    public static final int CONFIGURATION_STALE_USER_MODE_ALPHA = 2;

    /** Place style properties */
    public static final int PLACE_STATE_DRAWABLE_UNSELECTED = 1;
    public static final int PLACE_STATE_DRAWABLE_SELECTED = 2;

    /** User style properties */
    public static final int USER_STATE_DRAWABLE_NORMAL = 1;
    /**
     * Each EXPIRED state is its base state plus 3: NORMAL 1 becomes 4, NO_HEADING 2 becomes 5, and
     * INFLIGHT 3 becomes 6. Keep this offset if new states are added.
     */
    public static final int USER_STATE_DRAWABLE_NO_HEADING = 2;
    public static final int USER_STATE_DRAWABLE_INFLIGHT = 3;
    public static final int USER_STATE_DRAWABLE_NORMAL_EXPIRED = 4;
    public static final int USER_STATE_DRAWABLE_NO_HEADING_EXPIRED = 5;
    public static final int USER_STATE_DRAWABLE_INFLIGHT_EXPIRED = 6;

    /** Path types */
    public static final int PATH_TYPE_TRAIL = 1;
    public static final int PATH_TYPE_DIRECTIONS = 2;

    /** Destination state **/
    public static final int DESTINATION_STATE_DRAWABLE_NORMAL = 1;

    /** Logo position **/
    public static final int LOGO_POSITION_BOTTOM_RIGHT = 1;
    /**
     * Values returned by GMapProvider.getPreferredLogoPosition.
     */
    public static final int LOGO_POSITION_BOTTOM_LEFT = 2;
    public static final int LOGO_POSITION_TOP_RIGHT = 3;
    public static final int LOGO_POSITION_TOP_LEFT = 4;

    /** Layers types **/
    public final static int LAYER_TYPE_TRAFFIC = 1;

    /** Style keys */
    public static String STYLE_DESTINATION_COLOR_KEY() { return CoreFactory.createString("destination_color"); }
    /**
     * SELF_ keys apply to the self user, and the matching keys without the prefix apply to
     * everyone else.
     */
    public static String STYLE_SELF_DESTINATION_COLOR_KEY() { return CoreFactory.createString("self_destination_color"); }
    public static String STYLE_TRAIL_COLOR_KEY() { return CoreFactory.createString("trail_color"); }
    public static String STYLE_TRAIL_WIDTH_KEY() { return CoreFactory.createString("trail_width"); }
    public static String STYLE_ROUTE_COLOR_KEY() { return CoreFactory.createString("route_color"); }

    public static String STYLE_SELF_TRAIL_COLOR_KEY() { return CoreFactory.createString("self_trail_color"); }
    public static String STYLE_SELF_TRAIL_WIDTH_KEY() { return CoreFactory.createString("self_trail_width"); }
    public static String STYLE_SELF_ROUTE_COLOR_KEY() { return CoreFactory.createString("self_route_color"); }

    public static String STYLE_EXPIRED_COLOR_KEY() { return CoreFactory.createString("expired_color"); }
    public static String STYLE_SELF_EXPIRED_COLOR_KEY() { return CoreFactory.createString("self_expired_color"); }

    public static String STYLE_SELF_USER_ICON_COLOR_KEY() { return CoreFactory.createString("self_icon_color"); }
    public static String STYLE_USER_ICON_COLOR_KEY() { return CoreFactory.createString("icon_color"); }

    public static String STYLE_BUBBLE_COLOR_KEY() { return CoreFactory.createString("bubble_color"); }
    public static String STYLE_BUBBLE_TEXT_COLOR_KEY() { return CoreFactory.createString("bubble_text_color"); }

    // show / hide flags
    public static String STYLE_USER_ICON_VISIBLE_KEY() { return CoreFactory.createString("icon_visible"); }

    /**
     * Visibility flags that show or hide one element per user or destination.
     */
    public static String STYLE_USER_BUBBLE_VISIBLE_KEY() { return CoreFactory.createString("user_bubble_visible"); }
    public static String STYLE_DESTINATION_VISIBLE_KEY() { return CoreFactory.createString("destination_visible"); }
    public static String STYLE_DESTINATION_BUBBLE_VISIBLE_KEY() { return CoreFactory.createString("destination_bubble_visible"); }
    public static String STYLE_TRAIL_VISIBLE_KEY() { return CoreFactory.createString("trail_visible"); }
    public static String STYLE_ROUTE_VISIBLE_KEY() { return CoreFactory.createString("route_visible"); }

    /** Logo packed keys */
    public static String LOGO_POSITION_KEY() { return CoreFactory.createString("logo_position_key"); }
    public static String LOGO_PACKED_SIZE_KEY() { return CoreFactory.createString("logo_size_key"); }
    public static String LOGO_PACKED_PADDING_KEY() { return CoreFactory.createString("logo_padding_key"); }
    public static String LOGO_ALPHA_KEY() { return CoreFactory.createString("logo_alpha_key"); }

    /** Padding keys */
    public static String PADDING_TOP_KEY() { return CoreFactory.createString("padding_top"); }
    public static String PADDING_RIGHT_KEY() { return CoreFactory.createString("padding_right"); }
    public static String PADDING_BOTTOM_KEY() { return CoreFactory.createString("padding_bottom"); }
    public static String PADDING_LEFT_KEY() { return CoreFactory.createString("padding_left"); }

    /**
     * Property ids.
     */
    public static final int PROPERTY_ID_HEADING = 1;
    /**
     * Ids run 1 to 15 with no gaps. A new property takes the next unused number, so existing ids
     * never change meaning.
     */
    public static final int PROPERTY_ID_TITLE = 2;
    public static final int PROPERTY_ID_IS_VISIBLE = 3;
    public static final int PROPERTY_ID_ARROW_IMAGE = 4;
    public static final int PROPERTY_ID_DOT_IMAGE = 5;
    public static final int PROPERTY_ID_TRAVEL_MODE = 6;
    public static final int PROPERTY_ID_IMAGE = 7;
    public static final int PROPERTY_ID_HEX_COLOR_STRING = 8;
    public static final int PROPERTY_ID_ALPHA = 9;
    public static final int PROPERTY_ID_SUBTITLE = 10;
    public static final int PROPERTY_ID_BUBBLE_IS_VISIBLE = 11;
    public static final int PROPERTY_ID_TEXT_SIZE = 12;
    public static final int PROPERTY_ID_TEXT_COLOR = 13;
    public static final int PROPERTY_ID_BUBBLE_IMAGE = 14;
    public static final int PROPERTY_ID_TRAIL_WIDTH = 15;
}
