package com.dortatra.wcl;

/** Identifies an entry within the chat history.
 */
public class EntryId extends HistoryID {

    /**
     * Both constructors only delegate. EntryId adds no state of its own.
     */
    public EntryId(HistoryID historyID)
    {
        super(historyID);
    }

    public EntryId(int entryType, int entryId)
    {
        super(entryType, entryId);
    }

}
