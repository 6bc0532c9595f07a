/*
 * Collects Video Share constants: feature descriptor strings, one bit mask per share type plus
 * their union, and the VideoShareType enum with an int-to-enum lookup.
 */
package com.dortatra.wcl;

public class VideoShareDefinitions {
    public static final String FeatureVideoShareDescriptor = "GSMAVIDEOSHARE";

    public static final String FeatureVideoShareOutsideCallDescriptorIARI = "GSMAVIDEOSHAREOUTSIDECALLIARI";
    public static final String FeatureVideoShareOutsideCallDescriptorICSI = "GSMAVIDEOSHAREOUTSIDECALLICSI";
    public static final String FeatureVideoShareOutsideCall2WayDescriptorICSI = "GSMAVIDEOSHAREOUTSIDECALL2WAY";

    /**
     * Each type owns one bit, so masks combine with | and test with &; ALL is 1|2|4 = 7.
     */
    public static final int VIDEOSHARETYPEMASK_INSIDECALL = 0x0001;
    public static final int VIDEOSHARETYPEMASK_OUTSIDECALL = 0x0002;
    public static final int VIDEOSHARETYPEMASK_OUTSIDECALL2WAY = 0x0004;
    public static final int VIDEOSHARETYPEMASK_ALL = (VIDEOSHARETYPEMASK_INSIDECALL | VIDEOSHARETYPEMASK_OUTSIDECALL | VIDEOSHARETYPEMASK_OUTSIDECALL2WAY);

    /**
     * Defines the Video Share types
     */
    public enum VideoShareType {
        /**
         * Inside Call Video Share
         */
        VIDEOSHARETYPE_INSIDECALL,
        /**
         * Outside Call Video Share
         */
        VIDEOSHARETYPE_OUTSIDECALL,
        /**
         * Outside Call with Bi-Directional Video Share
         */
        VIDEOSHARETYPE_OUTSIDECALL2WAY;

        /**
         * Maps 0, 1 and 2 to the constants in declaration order. These are positions, not the bit
         * masks above: mask 0x0002 (outside call) passed here yields
         * VIDEOSHARETYPE_OUTSIDECALL2WAY.
         */
        private static VideoShareType fromInt(int type)
        {
            VideoShareType e = null;
            switch (type)
            {
                case 0:
                    e = VIDEOSHARETYPE_INSIDECALL;
                    break;
                case 1:
                    e = VIDEOSHARETYPE_OUTSIDECALL;
                    break;
                case 2:
                    e = VIDEOSHARETYPE_OUTSIDECALL2WAY;
                    break;
            }
            // When no case matches, e stays null and is returned, so a caller passing 4 gets null.
            return e;
        }
    }
}
