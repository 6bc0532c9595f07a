package com.dortatra.wcl;

/** Various configuration settings for packing COM-Lib.
 *
 * LIBRARIES lists additional native libraries loaded before COM-Lib.
 */
class COMLibConfig {

    static final String[] LIBRARIES = {
    };

    static final boolean NDEBUG = true;

    /** Archive CRC check switch. */
    static final boolean ENABLE_CRC_CHECK = false;

    private COMLibConfig() {}
}
