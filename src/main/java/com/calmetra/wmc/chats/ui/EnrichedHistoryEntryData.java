/*
 * Wraps a history entry's payload together with the entry's enriched entries. Both are captured
 * once in the constructor, and the getters return those stored values instead of asking the parent
 * class again.
 */
package com.calmetra.wmc.chats.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;

import java.util.List;

/**
 * EnrichedHistoryEntryData holds the information of the HistoryEntryData and the enriched data list.
 */
public class EnrichedHistoryEntryData<T> extends HistoryEntryData<T>
{
    private T data;
    private List<HistoryEntry> enrichedEntries;

    public EnrichedHistoryEntryData(@NonNull HistoryEntry entry, @NonNull T data)
    {
        super(entry, data);
        this.data = data;
        // This keeps the list reference the entry returns at construction time. It may be null, as
        // the getter's annotation allows.
        this.enrichedEntries = entry.getEnrichedEntries();
    }

    @NonNull
    @Override
    public T getData()
    {
        return this.data;
    }

    @Nullable
    @Override
    public List<HistoryEntry> getEnrichedEntries()
    {
        return this.enrichedEntries;
    }
}
