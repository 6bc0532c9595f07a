package com.dortatra.wcl;

/**
 * This class contains the enum of feature specific blacklist tags.
 */
public class BlackListDefinitions
{
    /**
     * Specify blacklist tags.
     *
     */
    public enum BlackListTags
    {
        /**
         * Each tag is a single bit, so tags combine with bitwise OR into one long mask; 0 means no
         * tag at all.
         */
        BLACKLIST_NO_TAGS(0x0000000000000000), // no tag

        // incoming/outgoing audio/video calls
        BlackListTagVoIPCallIncoming(0x0000000000000001),
        BlackListTagVoIPCallOutgoing(0x0000000000000002),

        // incoming/outgoing file transfers
        BlacklistTagFileTransferIncoming(0x0000000000000004),
        BlacklistTagFileTransferOutgoing(0x0000000000000008),

        // incoming/outgoing chat
        BlacklistTagChatIncoming(0x0000000000000010),
        BlacklistTagChatOutgoing(0x0000000000000020),

        // incoming/outgoing video call
        BlackListTagVideoCallIncoming(0x0000000000000040),
        BlackListTagVideoCallOutgoing(0x0000000000000080),

        /**
         * Uses bit 10 (0x400); no tag here uses bits 8 and 9.
         */
        BlackListTagLastUsedFeature(0x0000000000000400),

        /**
         * -1L has all 64 bits set, so this value contains every tag.
         */
        BLACKLIST_ALL_TAGS(-1L); // all tag

        // Members
        private long mValue;

        ///// Enum constructor
        BlackListTags(long value)
        {
            mValue = value;
        }

        ///// Enum constructor
        BlackListTags(BlackListTags... others)
        {
            // Combines the given tags with bitwise OR. With no arguments the value stays 0, the
            // same as BLACKLIST_NO_TAGS.
            mValue = 0;
            for (BlackListTags tag : others)
            {
                mValue |= tag.value();
            }
        }

        // Getter
        public long value()
        {
            return mValue;
        }
    }

}
