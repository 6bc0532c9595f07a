/*
 * Describes one barring entry as an id and an allowed flag, defaulting to empty and false, and
 * defines the barring types with their integer codes.
 */
package com.dortatra.wcl.api.suppservices;

public class SuppServBarringValues {
    public enum BarringType {
        BARRING_ROAMING,
        BARRING_INTERNATIONAL,
        BARRING_UNCONDITIONAL,
        BARRING_INTERNATIONAL_EXHC;

        /**
         * Maps 0 to 3 onto the constants in declaration order, e.g. 2 gives BARRING_UNCONDITIONAL;
         * any other code silently returns null.
         */
        private static BarringType fromInt(int e) {
            BarringType ret;

            switch (e) {
                case 0:
                    ret = BARRING_ROAMING;
                    break;
                case 1:
                    ret = BARRING_INTERNATIONAL;
                    break;
                case 2:
                    ret = BARRING_UNCONDITIONAL;
                    break;
                case 3:
                    ret = BARRING_INTERNATIONAL_EXHC;
                    break;
                default:
                    ret = null;
                    break;
            }

            return ret;
        }
    }

    private String mId = "";
    private boolean mAllowed = false;

    public SuppServBarringValues() {
    }

    public String getId() {
        return mId;
    }

    public boolean isAllowed() {
        return mAllowed;
    }

    public void setAllowed(boolean allowed) {
        mAllowed = allowed;
    }

    /**
     * Accepts null, which getId then returns in place of the empty default.
     */
    public void setId(String id) {
        mId = id;
    }

}
