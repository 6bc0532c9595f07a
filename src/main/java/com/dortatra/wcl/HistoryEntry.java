package com.dortatra.wcl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The base class for all types of history entries.
 */
public abstract class HistoryEntry
{
    /** No flags are currently set on this entry */
    public static final int FLAGS_NONE = 0x00;
    /** This entry is archived */
    public static final int FLAGS_SYNC_ARCHIVED = 0x01;

    /**
     * Deferred timestamp, flags, relations, enriched entries and labels are not constructor
     * arguments. They start as null or 0.
     */
    public HistoryEntry(URI uri, HistoryID historyID, boolean isGC, String historyPosition,
                        Date historyTimestamp)
    {
        m_uri                = uri;
        m_historyId          = historyID;
        m_isGC               = isGC;
        m_historyPosition    = historyPosition;
        m_historyTimestamp   = historyTimestamp;
    }

    /**
	 * \cond INTERNAL
	 */
    public HistoryEntry(HistoryEntry historyEntry)
    {
        // Copies only the five header fields, sharing their references. The source's deferred
        // timestamp, flags, relations, enriched entries and labels are not copied and stay null or
        // 0.
        m_uri                = historyEntry.m_uri;
        m_historyId          = historyEntry.m_historyId;
        m_isGC               = historyEntry.m_isGC;
        m_historyPosition    = historyEntry.m_historyPosition;
        m_historyTimestamp   = historyEntry.m_historyTimestamp;
    }
    /**
	 * \endcond
	 */

    @Override
    public boolean equals(Object object)
    {
        // Equality rests only on the history id, so entries of different subclasses with the same
        // id are equal. A null id on this entry makes equals and hashCode throw
        // NullPointerException.
        if(this == object)
            return true;
        else if(object == null)
            return false;
        else if(object instanceof HistoryEntry)
        {
            HistoryEntry historyEntry = (HistoryEntry) object;
            return m_historyId.equals(historyEntry.m_historyId);
        }
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        // Kept in step with equals: both use only the history id.
        return m_historyId.hashCode();
    }

    /**
     * Get the URI of the IMF.
     * @return The URI of the IMF.
     */
    public URI getURI()
    {
        return m_uri;
    }

    /**
     * The ID of the entry in the SQLite database.
     * @return The ID.
     */
    public HistoryID getHistoryId()
    {
        return m_historyId;
    }

    /**
     * The History Flags of the entry in the SQLite database.
     * @return The Flags, see FLAGS_*
     */
    public int getFlags()
    {
        // Holds FLAGS_* bits. Test one with (getFlags() & FLAGS_SYNC_ARCHIVED) != 0.
        return m_flags;
    }

    /**
     * The position from the beginning of the history database with IMF messages of the URI.
     * @return The position from the beginning of the history database with IMF messages of the URI.
     */
    public String getHistoryPosition()
    {
        return m_historyPosition;
    }

    /**
     * The timestamp in the history database.
     * @return The timestamp in the history database.
     */
    public Date getHistoryTimestamp()
    {
        return m_historyTimestamp;
    }

    /**
     * The deferred timestamp in the history database.
     * @return The deferred timestamp in the history database.
     */
    public Date getDeferredTimestamp()
    {
        return m_deferredTimestamp;
    }

    /**
     * Indicates if source entry is for group chat.
     * @return If source entry is for group chat.
     */
    public boolean isGC()
    {
        return m_isGC;
    }

    /**
     * The relations object that contains the call ids of all related entries in the timeline.
     * @return The relations object.
     */
    @SuppressWarnings("UseSparseArrays")
    public HashMap<HistoryDefinitions.RelationType, List<Integer>> getRelations()
    {
        return m_relations;
    }

    /**
     * Get the relation entries of a specific type.
     * @param relationType The type.
     * @return The relation entries.
     */
    public List<Integer> getRelations(HistoryDefinitions.RelationType relationType)
    {
        // Gives null for a type with no list. Throws NullPointerException if the relations map was
        // never set.
        return m_relations.get(relationType);
    }

    /**
     * Get the count of the relation entries of a specific type.
     * @param relationType The type.
     * @return The count.
     */
    public int getRelationCount(HistoryDefinitions.RelationType relationType)
    {
        // A missing type counts as 0, but a null map still throws.
        return (m_relations.containsKey(relationType)) ? m_relations.get(relationType).size() : 0;
    }

    /**
     * Get the enriched total entry.
     * @return The enriched total entry.
     */
    public List<HistoryEntry> getEnrichedEntries()
    {
        return m_enrichedEntries;
    }

    /**
     * Get the history entry labels.
     * @return The history entry labels.
     */
    public List<String> getLabels()
    {
        return m_labels;
    }

    private URI m_uri;
    private HistoryID m_historyId;
    private boolean m_isGC;
    private String m_historyPosition;
    private Date m_historyTimestamp;
    private Date m_deferredTimestamp;
    private int m_flags;
    private HashMap<HistoryDefinitions.RelationType, List<Integer>> m_relations;
    private List<HistoryEntry> m_enrichedEntries;
    private List<String> m_labels;
}
