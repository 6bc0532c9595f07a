/*
 * Describes one forwarding rule as an id, target, active flag and media type, and defines the
 * forward and media types with their integer codes. New instances start with empty strings,
 * inactive, and with TYPE_UNKNOWN media.
 */
package com.dortatra.wcl.api.suppservices;

public class SuppServDiversionValues {
    public enum ForwardType {
        FW_TYPE_BUSY,
        FW_TYPE_NO_ANSWER,
        FW_TYPE_NOT_REACHABLE,
        FW_TYPE_UNCONDITIONAL,
        FW_TYPE_NOT_REGISTERED;

        /**
         * Maps 0 to 4 onto the constants in declaration order, e.g. 1 gives FW_TYPE_NO_ANSWER;
         * codes outside that range return null without logging.
         */
        private static ForwardType fromInt(int e) {
            ForwardType ret;

            switch (e) {
                case 0:
                    ret = FW_TYPE_BUSY;
                    break;
                case 1:
                    ret = FW_TYPE_NO_ANSWER;
                    break;
                case 2:
                    ret = FW_TYPE_NOT_REACHABLE;
                    break;
                case 3:
                    ret = FW_TYPE_UNCONDITIONAL;
                    break;
                case 4:
                    ret = FW_TYPE_NOT_REGISTERED;
                    break;
                default:
                    ret = null;
                    break;
            }

            return ret;
        }
    }

    public enum MediaType {
        TYPE_ALL,
        TYPE_AUDIO,
        TYPE_VIDEO,
        TYPE_UNKNOWN;

        /**
         * Maps 0 to 3 the same way, e.g. 2 gives TYPE_VIDEO and 3 gives TYPE_UNKNOWN; anything
         * else returns null, which is distinct from TYPE_UNKNOWN.
         */
        private static MediaType fromInt(int e) {
            MediaType ret;

            switch (e) {
                case 0:
                    ret = TYPE_ALL;
                    break;
                case 1:
                    ret = TYPE_AUDIO;
                    break;
                case 2:
                    ret = TYPE_VIDEO;
                    break;
                case 3:
                    ret = TYPE_UNKNOWN;
                    break;
                default:
                    ret = null;
                    break;
            }

            return ret;
        }
    }

    private String mId = "";
    private String mTarget = "";
    private boolean mActive = false;
    /**
     * Starts as TYPE_UNKNOWN, so getMediaType returns null only after setMediaType is given null.
     */
    private MediaType mMediaType = MediaType.TYPE_UNKNOWN;

    public SuppServDiversionValues() {
    }

    public String getId() {
        return mId;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public String getTarget() {
        return mTarget;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setMediaType(MediaType type) {
        mMediaType = type;
    }

    /**
     * No check is made on the target; a null or empty value is stored as given.
     */
    public void setTarget(String target) {
        mTarget = target;
    }

}
