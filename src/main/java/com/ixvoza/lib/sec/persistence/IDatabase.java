package com.ixvoza.lib.sec.persistence;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;

/**
 * Rows start with no user; getLogs with a null user reads them until setUser assigns one. Read
 * methods in this contract return null, not an empty array, when nothing matches.
 */
public interface IDatabase {
    /**
     * Logs an event to the database for later upload.
     */
    void logEvent(Event event);
    /**
     * Assigns the given user to logged data that currently is associated
     * with no user.
     */
    void setUser(String email);
    /**
     * Retrieves an array containing all distinct users.
     */
    String[] getUsers();
    /**
     * Retrieves up to [limit] logged events of the given user.
     */
    PersistedEvent[] getLogs(String user, int limit);
    /**
     * Iterates through logged data not younger than [maximumAge] and picks
     * [limit] number of events for processing.
     */
    PersistedEvent[] getOldLogs(long maximumAge, int limit);
    /**
     * Deletes the given events.
     */
    void deletePersistedEvents(PersistedEvent[] events);

    /**
     * Cleans the events database.
     */
    void deleteAllLogs();
    /**
     * Performs periodical cleaning in the database to keep it
     * within the restrictions on age and number of events.
     */
    void houseKeeping();
    /**
     * Performs pre-setup for the database to ensure first-access
     * functionality when uploading data.
     */
    void preSetup();
    /**
     * Closes the database.
     */
    void close();
}
