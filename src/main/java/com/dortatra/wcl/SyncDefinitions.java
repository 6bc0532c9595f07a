/*
 * Holds integer constants for the kinds of sync entry and an enum of archive entry kinds, whose
 * private fromInt turns a code back into a constant.
 */
package com.dortatra.wcl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SyncDefinitions
{
    @Retention(RetentionPolicy.SOURCE)
    public @interface EntryType
    {
        int SMS = 0;
        int MMS = 1;
        int CALL = 2;
    }

    public enum ArchiveEntryType
    {
        CHAT_MSG, // Native code expects this numbering
        GROUP_CHAT_MSG,
        FILE_TRANSFER;

        /**
         * Codes 0, 1 and 2 give the constants in declaration order; any other code returns null.
         */
        private static ArchiveEntryType fromInt(int i)
        {
            ArchiveEntryType e = null;
            switch (i)
            {
                case 0: e = CHAT_MSG; break;
                case 1: e = GROUP_CHAT_MSG; break;
                case 2: e = FILE_TRANSFER; break;
                default: break;
            }
            return e;

        }
    }
}
