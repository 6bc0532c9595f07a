/*
 * Gathers shared history constants: enums for tech, call and relation filters, an unread-count
 * type and a last-history type, integer label operations, and bit flags for history entry types.
 * Each fromInt maps 0 upward to constants in declaration order and returns null for any number
 * outside that range, so callers must handle null.
 */
package com.dortatra.wcl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HistoryDefinitions
{
     public enum TechFilter
     {
        NONE,
        XMS,
        NON_XMS;

        private static TechFilter fromInt(
            int value
        )
        {
            switch (value)
            {
            case 0:
                return NONE;
            case 1:
                return XMS;
            case 2:
                return NON_XMS;
            }
            return null;
        }
    };

    /** Which unread entries a count covers. */
    public enum UnreadCountType
    {
        ALL
    }

    /** Which end of the history a "last history" load starts from. */
    public enum LastHistoryType
    {
        NEWEST
    }

    public enum CallsFilter
    {
        NONE,
        MISSED,
        TERMINATED;

        private static CallsFilter fromInt(
            int value
        )
        {
            switch (value)
            {
            case 0:
                return NONE;
            case 1:
                return MISSED;
            case 2:
                return TERMINATED;
            }
            return null;
        }
    };

    public enum RelationType
    {
        ON_CALL,
        ON_CALL_SAME_PEER,
        ON_CALL_END,
        ON_CALL_END_SAME_PEER;

        /**
         * Four cases here, so 3 maps to ON_CALL_END_SAME_PEER and 4 already gives null.
         */
        private static RelationType fromInt(
            int value
        )
        {
            switch (value)
            {
            case 0:
                return ON_CALL;
            case 1:
                return ON_CALL_SAME_PEER;
            case 2:
                return ON_CALL_END;
            case 3:
                return ON_CALL_END_SAME_PEER;
            }
            return null;
        }
    };

    /**
     * SOURCE retention means the annotation is dropped at compile time; only its int constants,
     * which are implicitly public static final, remain usable at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LabelRelation
    {
        int ADD = 0;
        int REMOVE = 1;
        int SET = 2;
    }

    /**
     * Each type flag is a distinct single bit, so types combine with bitwise OR and are tested
     * with AND; for example CHAT | CALL is 0x0001 | 0x0008 = 0x0009.
     */
    public static final int HISTORY_ENTRY_CHAT                             = 0x0001;
    public static final int HISTORY_ENTRY_FILE_TRANSFER                    = 0x0002;
    public static final int HISTORY_ENTRY_FILE_TRANSFER_BUNDLE             = 0x0004;
    public static final int HISTORY_ENTRY_CALL                             = 0x0008;
    public static final int HISTORY_ENTRY_CALL_ANCHOR_BEGIN                = 0x0010;
    public static final int HISTORY_ENTRY_CALL_ANCHOR_END                  = 0x0020;
    public static final int HISTORY_ENTRY_CONFERENCE_CALL                  = 0x0040;
    public static final int HISTORY_ENTRY_CONFERENCE_CALL_INFO             = 0x0080;
    public static final int HISTORY_ENTRY_CHAT_BOT                         = 0x0100;
    public static final int HISTORY_ENTRY_GC_INFO                          = 0x0200;
    public static final int HISTORY_ENTRY_GC_ACTION                        = 0x0400;
    public static final int HISTORY_ENTRY_IMAGE_SHARE                      = 0x0800;
    public static final int HISTORY_ENTRY_VIDEO_SHARE                      = 0x1000;
    /**
     * Declared out of numeric order: DRAFT is bit 15 and LOCATION below it is bit 14.
     */
    public static final int HISTORY_ENTRY_DRAFT                            = 0x8000;
    public static final int HISTORY_ENTRY_LOCATION                         = 0x4000;
    public static final int HISTORY_ENTRY_ENRICHEDCALLING_CALLCOMPOSER     = 0x10000;
    public static final int HISTORY_ENTRY_ENRICHEDCALLING_POSTCALL         = 0x20000;
    public static final int HISTORY_ENTRY_ENRICHEDCALLING_SHAREDMAP        = 0x40000;
    public static final int HISTORY_ENTRY_ENRICHEDCALLING_SHAREDSKETCH     = 0x80000;
    public static final int HISTORY_ENTRY_CONVERSATION_ACTION              = 0x100000;
    /**
     * Has the low 21 bits (0 through 20) set, so it includes every flag above up to
     * CONVERSATION_ACTION at 0x100000, and ANDing it with any combination of them leaves that
     * combination unchanged.
     */
    public static final int HISTORY_ENTRY_ALL                              = 0x1FFFFF;
}
