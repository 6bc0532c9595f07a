package com.ixvoza.lib.sec.persistence.datatypes;

import java.util.Map;

/**
 * Datatype used internally for dealing with events
 * retrieved from the database.
 */
public final class PersistedEvent {
    /**
     * Row key; deletePersistedEvents matches events only by this.
     */
    public long _id;
    public long timestamp;
    public Map<String, String> payload;
}
