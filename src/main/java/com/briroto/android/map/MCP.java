package com.briroto.android.map;

import com.briroto.android.core.CoreFactory;

public class MCP {
    /**
     * URL parsing keys for alternate view.
     */
    public static final int ALT_VIEW_TYPE_MAP = 1;
    public static final int ALT_VIEW_TYPE_WEB = 2;
    /**
     * Keys are returned from methods rather than fields. Compare them by value, not by reference.
     */
    public static String ALT_VIEW_KEY_URL() { return CoreFactory.createString("alt_view_key_url"); }
    public static String ALT_VIEW_KEY_INVITE_CODE() { return CoreFactory.createString("alt_view_key_invite_code"); }

    /**
     * Key parsing keys for logos
     */
    public static final int LOGO_TYPE_ROAD = 1;
    public static final int LOGO_TYPE_SATELLITE = 2;

    public static String LOGO_TYPE_KEY() { return CoreFactory.createString("logo_type_key"); }

    /**
     * Colors
     */
    public static String COLOR_BRIROTO_BLUE() { return CoreFactory.createString("#3057a5"); }
    /**
     * Colors are '#rrggbb' hex strings, the form recolorDrawable expects.
     */
    public static String COLOR_BRIROTO_LIGHT_BLUE() { return CoreFactory.createString("#68a9ea"); }
    public static String COLOR_BRIROTO_DARK_BLUE() { return CoreFactory.createString("#0c2358"); }
    public static String COLOR_BRIROTO_ORANGE() { return CoreFactory.createString("#ff8212"); }
    public static String COLOR_BRIROTO_RED() { return CoreFactory.createString("#da1d5d"); }
    public static String COLOR_BRIROTO_WHITE() { return CoreFactory.createString("#f0f0f0"); }
    public static String COLOR_BRIROTO_GREY() { return CoreFactory.createString("#e6e6e6"); }
    public static String COLOR_BRIROTO_MEDIUM_GREY() { return CoreFactory.createString("#a9a9a9"); }
    public static String COLOR_BRIROTO_DARK_GREY() { return CoreFactory.createString("#636363"); }
    public static String COLOR_BRIROTO_BLACK() { return CoreFactory.createString("#333333"); }
    public static String COLOR_BRIROTO_GREEN() { return CoreFactory.createString("#30a546"); }

    /**
     * Trace age limit in milliseconds
     */
    public static final int SEGMENT_LIST_CULL_AGE = 600000; //10 minutes

    /**
     * Total number of segments allowed in segment list .
     */
    public static final int SEGMENT_LIST_MAX_SIZE = 5;

    /**
     * Segment types
     */
    public static final int SEGMENT_TYPE_GAP = 1;
    /**
     * Segments are split by accuracy against THRESHOLD_ACCURATE_LOCATION_M, and a gap type marks
     * breaks between them.
     */
    public static final int SEGMENT_TYPE_HIGH_ACCURACY = 2;
    public static final int SEGMENT_TYPE_LOW_ACCURACY = 3;

    /**
     * Accuracy threshold for adding to the active segment.
     */
    public static final int THRESHOLD_ACCURATE_LOCATION_M = 100;

    /**
     * Connection thresholds used for determing whether a segment is connected to a previous segment.
     */
    public static final int THRESHOLD_CONNECTED_SEGMENT_MS = 7 * 1000;

    /**
     * In milliseconds: 120 * 1000 = 2 minutes.
     */
    public static final int USER_STALENESS_AGE_LIMIT = 120 * 1000;

    /**
     * Default trail width
     */
    public static final float DEFAULT_TRAIL_WIDTH = 5;

    /**
     * Default map region
     */
    public static final double DEFAULT_REGION_TOP_RIGHT_LAT = 45.0;
    /**
     * Top right holds the larger values: the region spans latitude 30 to 45 and longitude -120 to
     * -70. Negative longitudes are west of Greenwich.
     */
    public static final double DEFAULT_REGION_TOP_RIGHT_LNG = -70.0;
    public static final double DEFAULT_REGION_BOTTOM_LEFT_LAT = 30.0;
    public static final double DEFAULT_REGION_BOTTOM_LEFT_LNG = -120.0;

    /**
     * Logo tag for layout
     */
    public static final int LOGO_VIEW_TAG = 0xFF01;
}
