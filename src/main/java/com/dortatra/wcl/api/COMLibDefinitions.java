/*
 * Declares integer bit flags taken by COMLibCore.resetAccount, and a deprecated enum whose
 * constants map to the integers 0 to 4.
 */
package com.dortatra.wcl.api;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface COMLibDefinitions
{
    // flags for COMLibCore.resetAccount
    @IntDef({ResetFlags.RESET_NONE, ResetFlags.RESET_PROVISIONING_DATA, ResetFlags.RESET_REMOTE_DATA})
    @Retention(RetentionPolicy.SOURCE)
    @interface ResetFlags
    {
        int RESET_NONE = 0;
        // Each flag is a distinct bit so they can be OR-ed: RESET_PROVISIONING_DATA |
        // RESET_REMOTE_DATA gives 1 | 2 = 3, requesting both resets.
        int RESET_PROVISIONING_DATA = 1 << 0; //! reset any data from provisioning
        int RESET_REMOTE_DATA = 1 << 1; //! reset the remote data
    }

    @Deprecated
    enum ClearMode
    {
        NONE,
        REMOTE_CONFIG,
        FORCE_REMOTE_CONFIG,
        PROFILE,
        ALL
        ;

        private static ClearMode fromInt(int e)
        {
            switch (e) {
                case 0: return NONE;
                case 1: return REMOTE_CONFIG;
                case 2: return FORCE_REMOTE_CONFIG;
                case 3: return PROFILE;
                case 4: return ALL;
            }
            // Any value outside 0 to 4 yields null, so callers must handle a missing mode.
            return null;
        }
    }
}
