/*
 * Stores logged events in an SQLite table of id, timestamp, JSON payload and user, through static
 * methods that each take the open SQLiteDatabase from the caller. Rows are inserted with no user,
 * and setUser later stamps every such row with one user, so getLogs with a null user reads the
 * rows not yet assigned. Reads return PersistedEvent arrays whose ids are passed to
 * deletePersistedEvents once handled, while deleteOlderThan and deleteOldest trim the table by
 * timestamp and by row count. create builds the current schema with the USER column, and
 * upgrade1to2 adds that column to a table made by the first schema.
 */
package com.ixvoza.lib.sec.persistence.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.utils.CloseUtils;
import com.ixvoza.lib.sec.utils.JsonUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

public final class LogsTable {
    private static final String TABLE_NAME = "LogsTable";

    /**
     * Matches rows whose TIMESTAMP is below the single bound argument, so a row stamped exactly at
     * the cutoff is kept.
     */
    private static final String SQL_QUERY_WHERE_OLDER_THAN = Columns._id + " IN (SELECT "
            + Columns._id + " FROM " + TABLE_NAME + " WHERE " + Columns.TIMESTAMP + " < ?)";

    /**
     * Picks the rows with the lowest ids, which AUTOINCREMENT hands out in insert order, so the
     * LIMIT argument counts the oldest inserted rows.
     */
    private static final String SQL_QUERY_WHERE_OLDEST_ROWS = Columns._id + " IN (SELECT "
            + Columns._id + " FROM " + TABLE_NAME + " ORDER BY " + Columns._id + " LIMIT ?)";

    /**
     * The order here must follow the Columns ordinals 0, 1 and 2, since the read methods index the
     * cursor by ordinal.
     */
    private static final String[] COLUMNS = {
            LogsTable.Columns._id.toString(),
            LogsTable.Columns.TIMESTAMP.toString(),
            LogsTable.Columns.PAYLOAD.toString()
    };

    private LogsTable() {
        // Intentionally empty for Utility classes
    }

    /**
     * Enum names are used as column names, and ordinals double as cursor indexes into COLUMNS, so
     * reordering the first three constants breaks reads; USER sits last and is never read by
     * index.
     */
    private enum Columns {
        _id,
        TIMESTAMP,
        PAYLOAD,
        USER
    }

    /**
     * Returns false instead of throwing when the CREATE TABLE statement fails, after logging the
     * error.
     */
    public static boolean create(SQLiteDatabase database) {
        boolean result = true;

        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE ");
        sql.append(TABLE_NAME);
        sql.append(" (");
        sql.append(Columns._id);
        sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(Columns.TIMESTAMP);
        sql.append(" INTEGER, ");
        sql.append(Columns.PAYLOAD);
        sql.append(" TEXT, ");
        sql.append(Columns.USER);
        sql.append(" TEXT); ");

        try {
            database.execSQL(sql.toString());
        } catch(SQLException sqlException) {
            LogUtils.e("SQLException", sqlException);
            result = false;
        }

        return result;
    }

    /**
     * Brings a first-schema table up to what create builds by adding the USER column, which stays
     * null on existing rows until setUser fills it.
     */
    public static void upgrade1to2(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + LogsTable.Columns.USER
                + " TEXT");
    }

    /**
     * The row is stored without a user; a null database or payload throws
     * IllegalArgumentException, while a failed insert is logged and gives false.
     */
    public static boolean insert(SQLiteDatabase database, long timestamp, String payload) {
        boolean result = false;

        if(database == null) {
            throw new IllegalArgumentException("database must not be NULL");
        }

        if(payload == null) {
            throw new IllegalArgumentException("payload must not be NULL");
        }

        LogUtils.v("LogsTable.create() "
                + "timestamp[" + timestamp + "] "
                + "payload[" + payload + "]");

        ContentValues values = new ContentValues();
        values.put(Columns.TIMESTAMP.toString(), timestamp);
        values.put(Columns.PAYLOAD.toString(), payload);

        try {
            // insertOrThrow reports failure by throwing SQLException; both that path and a -1
            // result leave result false.
            result = database.insertOrThrow(TABLE_NAME, null, values) != -1;
        } catch(SQLException sqlException) {
            LogUtils.e("SQLException", sqlException);
        }

        return result;
    }

    /**
     * Deletes by id in one statement by joining the ids with commas, e.g. ids 4, 7 and 9 give "_id
     * IN (4, 7, 9)"; returns true only when at least one row was removed.
     */
    public static boolean deletePersistedEvents(SQLiteDatabase database, PersistedEvent[] events) {
        StringBuilder idListBuilder = new StringBuilder();

        for(PersistedEvent event : events) {
            if(idListBuilder.length() != 0) {
                idListBuilder.append(", ");
            }
            idListBuilder.append(event._id);
        }

        int rows = database.delete(TABLE_NAME, Columns._id + " IN (" + idListBuilder.toString() + ")", null);

        LogUtils.d("LogsTable.deleteById() Deleted[" + rows + "] row(s)");
        return rows > 0;
    }

    /**
     * Returns true when at least one row with a timestamp below the given one was removed.
     */
    public static boolean deleteOlderThan(SQLiteDatabase database, long timestamp) {
        String[] parameters = new String[] { String.valueOf(timestamp) };
        int affectedRows = database.delete(TABLE_NAME, SQL_QUERY_WHERE_OLDER_THAN, parameters);

        LogUtils.d("LogsTable.deleteOlderThan() "
                + "Deleted [" + affectedRows + "] row(s) "
                + "older than [" + timestamp + "]");

        return affectedRows > 0;
    }

    public static void deleteOldest(SQLiteDatabase database, long maximumElementsInDatabase) {
        // Clamped at zero so a table at or under the limit loses nothing, e.g. 1200 rows with a
        // maximum of 1000 give 200, while 800 rows give LIMIT 0.
        long rowsToDelete = Math.max(0,
                DatabaseUtils.queryNumEntries(database, TABLE_NAME) - maximumElementsInDatabase);
        String[] parameters = new String[] { String.valueOf(rowsToDelete) };

        database.delete(TABLE_NAME, SQL_QUERY_WHERE_OLDEST_ROWS, parameters);

        LogUtils.d("LogsTable.deleteOldest() Deleted the [" + rowsToDelete + "] oldest row(s),");
    }

    public static void deleteAll(SQLiteDatabase database) {
        database.delete(TABLE_NAME, null, null);

        LogUtils.d("LogsTable.database() Deleted all rows in database");
    }

    /**
     * Only rows whose USER is still null are changed, so rows already tied to a user keep it.
     */
    public static void setUser(SQLiteDatabase database, String user) {
        ContentValues values = new ContentValues();

        values.put(Columns.USER.toString(), user);

        database.update(TABLE_NAME, values, Columns.USER + " IS NULL", null);
    }

    public static String[] getUsers(SQLiteDatabase database) {
        String[] users;
        Cursor cursor = null;

        try {
            // Grouping by USER yields one row per distinct non-null user, so the array holds no
            // duplicates and is empty when no row has a user.
            cursor = database.query(TABLE_NAME,
                    new String[] { Columns.USER.toString() },
                    Columns.USER + " IS NOT NULL",
                    null,
                    Columns.USER.toString(),
                    null,
                    null,
                    null
            );

            users = new String[cursor.getCount()];

            int index = 0;
            while(cursor.moveToNext()) {
                users[index++] = cursor.getString(0);
            }
        } finally {
            CloseUtils.close(cursor);
        }

        return users;
    }

    /**
     * Returns up to limit events in id order, or null instead of an empty array when nothing
     * matches.
     */
    public static PersistedEvent[] getLogs(SQLiteDatabase database, String user, int limit) {
        PersistedEvent[] events;
        Cursor cursor = null;

        try {
            String query;
            String[] queryArgs;

            // A null user cannot be bound as an argument, and "= NULL" matches nothing in SQL, so
            // IS NULL is used to select the rows not yet given a user.
            if(user == null) {
                query = Columns.USER + " IS NULL";
                queryArgs = null;
            } else {
                query = Columns.USER + " = ?";
                queryArgs = new String[] { user };
            }

            cursor = database.query(TABLE_NAME,
                    COLUMNS,
                    query,
                    queryArgs,
                    null,
                    null,
                    Columns._id.toString(),
                    String.valueOf(limit)
            );

            if(cursor.getCount() <= 0) {
                return null;
            }

            events = new PersistedEvent[cursor.getCount()];

            int index = 0;
            while(cursor.moveToNext()) {
                PersistedEvent event = new PersistedEvent();
                // Cursor positions follow COLUMNS, which lines up with the Columns ordinals.
                event._id = cursor.getLong(Columns._id.ordinal());
                event.timestamp = cursor.getLong(Columns.TIMESTAMP.ordinal());
                event.payload = JsonUtils.jsonStringToMap(cursor.getString(Columns.PAYLOAD.ordinal()));

                events[index++] = event;
            }
        } finally {
            CloseUtils.close(cursor);
        }

        return events;
    }

    /**
     * Returns up to limit events, in id order, stamped before now minus maximumAge, or null when
     * none qualify.
     */
    public static PersistedEvent[] getOldLogs(SQLiteDatabase database, long maximumAge, int limit) {
        PersistedEvent[] events;
        Cursor cursor = null;

        try {
            // The cutoff is computed once and written into the SQL as a number, e.g. now 10000 and
            // maximumAge 3000 give TIMESTAMP<7000.
            cursor = database.query(TABLE_NAME,
                    COLUMNS,
                    Columns.TIMESTAMP + "<" + (SystemTime.currentTimeMillis() - maximumAge),
                    null,
                    null,
                    null,
                    Columns._id.toString(),
                    String.valueOf(limit)
            );

            if(cursor.getCount() <= 0) {
                return null;
            }

            events = new PersistedEvent[cursor.getCount()];

            int index = 0;
            while(cursor.moveToNext()) {
                PersistedEvent event = new PersistedEvent();
                event._id = cursor.getLong(Columns._id.ordinal());
                event.timestamp = cursor.getLong(Columns.TIMESTAMP.ordinal());
                event.payload = JsonUtils.jsonStringToMap(cursor.getString(Columns.PAYLOAD.ordinal()));

                events[index++] = event;
            }
        } finally {
            CloseUtils.close(cursor);
        }

        return events;
    }
}
