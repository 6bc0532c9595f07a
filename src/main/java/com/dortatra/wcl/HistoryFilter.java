package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

import java.util.Date;
import java.util.List;

/**
 * The filtering object used to query history entries.
 */
public class HistoryFilter extends Native
{
    /**
     * These are bits for setFlags, addFlag and removeFlag, combined with OR, e.g.
     * FLAG_IGNORE_EMPTY_CALLS | FLAG_INCLUDE_LABELS = 0x101. Each value must stay a single
     * distinct bit.
     */
    public static final int FLAG_IGNORE_EMPTY_CALLS = 0x01; /*!< \brief Call entries that are missed or not established should not be included. */
    public static final int FLAG_INCLUDE_ENRICHED_CALL_DATA = 0x02; /*!< \brief Enriched data are merged to call entries that have enriched data. */
    public static final int FLAG_ONLY_FINAL_STATES = 0x04; /*!< \brief This flag instructs the backend to return only FINAL state chat messages. */
    public static final int FLAG_ONLY_SUCCESSFUL_FINAL_STATES = 0x08; /*!< \brief This flag instructs the backend to return only FINAL SUCCESSFUL state chat messages. */
    public static final int FLAG_IGNORE_BROADCAST_AND_MMS_GC = 0x10; /*!< \brief This flag instructs the backend to ignore broadcast group chat messages */
    public static final int FLAG_IGNORE_CLOSED_GC = 0x20; /*!< \brief This flag instructs the back end to ignore closed (not existing, left) group chats. */
    /**
     * Not the same value as HistoryEntry.FLAGS_SYNC_ARCHIVED (0x01). That one marks a returned
     * entry and this one is a query filter, so the two sets must not be mixed.
     */
    public static final int FLAG_SYNC_ARCHIVED = 0x40; /*!< \brief This flag instructs the backend to return only archived entries. */
    /** \cond internal_use_only */
    public static final int FLAGS_COUNT_REVOCATED_MSGS = 0x80; /*!< This flag instructs the back end to count also revocated chat messages (which are not returned). */
    /** \endcond */
    public static final int FLAG_INCLUDE_LABELS = 0x100; /*!< \brief This flag instructs the back end to return labels for all history entries. */

    /**
     * Case values in fromInt follow declaration order, so the constants can only be reordered
     * together with the cases.
     */
    public enum SpamFilterType
    {
        /* This filter type does not filter any spam entry. It includes spam and non-spam. */
        IGNORE,
        /* This filter type filters the spam entries. It only includes spam entries. */
        SPAM,
        /* This filter type filters the non-spam entries. It does not include spam entries. */
        NON_SPAM;

        /**
         * Values outside 0 to 2 give null rather than a constant.
         */
        private static SpamFilterType fromInt(
            int value
        )
        {
            switch (value)
            {
                case 0:
                    return IGNORE;
                case 1:
                    return SPAM;
                case 2:
                    return NON_SPAM;
            }
            return null;
        }
    };

    /**
     * Same 0 to 2 mapping as SpamFilterType, with IGNORE at 0 leaving group chat entries
     * unfiltered.
     */
    public enum GroupChatFilterType
    {
        /* This filter type does not filter any group chat entry. It includes group chat and non group chat messages. */
        IGNORE,
        /* This filter type filters group chat entries. It only includes group chat entries */
        GROUP_CHAT,
        /* This filter type filters the non group chat entries. It does not include group chat entries. */
        NON_GROUP_CHAT;

        private static GroupChatFilterType fromInt(
            int value
        )
        {
            switch (value)
            {
                case 0:
                    return IGNORE;
                case 1:
                    return GROUP_CHAT;
                case 2:
                    return NON_GROUP_CHAT;
            }
            return null;
        }
    };

    /**
     * Same 0 to 2 mapping. IGNORE keeps hidden and non-hidden entries alike.
     */
    public enum HiddenFilterType
    {
        /* This filter type does not filter any hidden entry. It includes hidden and non hidden messages. */
        IGNORE,
        /* This filter type filters hidden entries. It only includes hidden entries */
        HIDDEN,
        /* This filter type filters the non hidden entries. It does not include hidden entries. */
        NON_HIDDEN;

        private static HiddenFilterType fromInt(
            int value
        )
        {
            switch (value)
            {
                case 0:
                    return IGNORE;
                case 1:
                    return HIDDEN;
                case 2:
                    return NON_HIDDEN;
            }
            return null;
        }
    };

    /**
     * The type of elements to filter for (see HISTORY_ENTRY_[TYPE] flags).
     * @return The type.
     */
    public native int getTypes();
    /**
     * The type of elements to filter for (see HISTORY_ENTRY_[TYPE] flags).
     */
    public native void setTypes(int types);

    /**
     * Restricts the entries to those of one conversation (peer or group chat).
     */
    public native void setUri(URI uri);

    /**
     * The offset of the first element relative to the beginning of the query.
     * @return The offset of the first element.
     */
    public native long getOffset();
    /**
     * The offset of the first element relative to the beginning of the query.
     */
    public native void setOffset(long offset);

    /**
     * The count of the entries to return.
     * @return The count of the entries.
     */
    public native long getCount();
    /**
     * The count of the entries to return.
     */
    public native void setCount(long count);

    /**
     * Specific start time to filter from.
     * @return The start time.
     */
    public native Date getStartTime();
    /**
     * Specific start time to filter from.
     */
    public native void setStartTime(Date startTime);

    /**
     * Specific end time to filter till.
     * @return The end time.
     */
    public native Date getEndTime();
    /**
     * Specific end time to filter till.
     */
    public native void setEndTime(Date endTime);

    /**
     * Specific flags for the backend call.
     * @return The flags
     */
    public native int getFlags();
    /**
     * Specific flags for the backend call.
     */
    public native void setFlags(int flags);
    /**
      * Adds the following flag ( FLAGS_ ) to the last flags. If the value is already there, it does nothing
      * @param flag - One of the FLAGS_ values
      * @return returns the new flags value
      */
    public native int addFlag(int flag);
    /**
      * Removes the following flag ( FLAGS_ ) from the last flags. If the value isn't there, it does nothing
      * @param flag - One of the FLAGS_ values
      * @return returns the new flags value
      */
    public native int removeFlag(int flag);


    /**
     *  This filter type filters the spam entries.
     *  @return The filter type used for Spam filtration
     */
    public native SpamFilterType getSpamFilter();

    /**
     *  Set the filter type used for getting spam.
     *  @param filter The filter type to be used
     */
    public native void setSpamFilter(SpamFilterType filter);

    /**
     *  This filter type filters the group chat entries.
     *  @return The filter type used for group chat filtration
     */
    public native GroupChatFilterType getGroupChatFilter();

    /**
     *  Set the filter type used for getting group chat.
     *  @param filter The filter type to be used
     */
    public native void setGroupChatFilter(GroupChatFilterType filter);

    /**
     *  This filter type filters the hidden entries.
     *  @return The filter type used for hidden filtration
     */
    public native HiddenFilterType getHiddenFilter();

    /**
     *  Set the filter type used for getting hidden.
     *  @param filter The filter type to be used
     */
    public native void setHiddenFilter(HiddenFilterType filter);

    /**
     *  Get the relation types that we want to retrieve.
     */
    public native List<HistoryDefinitions.RelationType> getRelationTypes();

    /**
     *  Set the relation types that we want to retrieve.
     *  @param relationTypes The type to be used
     */
    public native void setRelationTypes(List<HistoryDefinitions.RelationType> relationTypes);

    /**
     * Checks if is return messages in a reverse order.
     */
    public native boolean getReverseOrder();
    /**
     * Toggles if is return messages in a reverse order.
     */
    public native void setReverseOrder(boolean reverseOrder);

    /**
     * \cond INTERNAL
     */
    @Override
    protected native long jniCtor();

    @Override
    protected native void jniDtor(long nativePtr);
    /**
     * \endcond
     */
}
