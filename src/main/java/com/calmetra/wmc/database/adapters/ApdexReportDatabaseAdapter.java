/*
 * Records timed events in the ApdexReport table. create inserts a row with a start time, and
 * updateEndTime later fills in its end time once. An end_time above zero marks an event as
 * complete for readAllWithEndTime and deleteAllWithEndTime, while an end_time of 0 marks it as
 * still open for deleteOlderReportsWithoutEndTime. Rows are matched by event id and key through
 * readLast2, which picks the row with the highest _id, so repeated events with the same id resolve
 * to the latest one. Every method that touches the database is synchronized on the singleton, so
 * the read-then-write sequences in the update methods do not interleave across threads.
 */
package com.calmetra.wmc.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.ReportDefinitions;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.ApdexReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApdexReportDatabaseAdapter {

    /**
     * Volatile, so a thread reading it outside the lock in getInstance sees a fully constructed
     * adapter.
     */
    private static volatile ApdexReportDatabaseAdapter instance = null;

    private final ApplicationDbHelper database;

    public static ApdexReportDatabaseAdapter getInstance() {
        if (instance == null) {
            synchronized (ApdexReportDatabaseAdapter.class) {
                if (instance == null) {
                    instance = new ApdexReportDatabaseAdapter();
                }
            }
        }
        return instance;
    }

    private ApdexReportDatabaseAdapter() {
        database = ApplicationDbHelper.getInstance();
    }

    public synchronized void create(Object obj) {
        ApdexReport apdexReport = (ApdexReport) obj;
        SQLiteDatabase db = database.getMyWritableDatabase();
        if (db.isOpen()) {
            Logger.debug("ApdexReportDatabaseAdapter", "create" +
                    " | event id = " + apdexReport.getEventId() +
                    ", type = " + apdexReport.getEventKey() +
                    ", startTime = " + apdexReport.getStartTime() +
                    ", inCall = " + apdexReport.isInCall() +
                    ", extra = " + apdexReport.getExtra());

            ContentValues args = new ContentValues();
            args.put("event_id", apdexReport.getEventId());
            // The key is stored by enum name and restored with valueOf in cursorToObject; a stored
            // name with no matching ReportKey constant makes valueOf throw when the row is read.
            args.put("event_type", apdexReport.getEventKey().name());
            args.put("start_time", apdexReport.getStartTime().getTime());
            // getEndTime must be non-null here. A report whose end time is epoch 0 is stored as
            // open and can be closed later by updateEndTime.
            args.put("end_time", apdexReport.getEndTime().getTime());
            // Stored as 1 or 0; cursorToObject treats only 1 as true.
            args.put("in_call", apdexReport.isInCall() ? 1 : 0);
            args.put("extra", apdexReport.getExtra());
            long id = db.insert("ApdexReport", null, args);
            if (id == -1) {
                Logger.error("ApdexReportDatabaseAdapter", "Error inserting");
            }
        } else {
            Logger.warn("ApdexReportDatabaseAdapter", "create - attempted to write while the database is closed");
        }
    }

    public synchronized List<ApdexReport> readAllWithEndTime() {
        SQLiteDatabase db = database.getMyWritableDatabase();
        List<ApdexReport> data = new ArrayList<>();
        if (db.isOpen()) {
            String query = "SELECT  * FROM ApdexReport WHERE end_time > 0";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    ApdexReport apdexReport = (ApdexReport) cursorToObject(cursor);
                    data.add(apdexReport);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            Logger.debug("ApdexReportDatabaseAdapter", "readAll() - attempted to read while the database is closed");
        }
        return data;
    }

    public synchronized void updateLastId(ApdexReport report, String newId) {
        SQLiteDatabase db = database.getMyWritableDatabase();
        Logger.debug("ApdexReportDatabaseAdapter", "updateLastId() | Arguments: " + report.getEventId() + ", " + report.getEventKey());

        // Finds the newest row whose event_id is newId under the report's key, then rewrites that
        // row's event_id to the report's id. The report supplies the replacement id, and newId is
        // the one being replaced.
        ApdexReport apdexReport = readLast2(newId, report.getEventKey());
        if (apdexReport == null) {
            Logger.debug("ApdexReportDatabaseAdapter", "updateLastId() - no event found");
            return;
        }

        if (db.isOpen()) {
            ContentValues updatedCV = new ContentValues();
            updatedCV.put("event_id", report.getEventId());
            // Updating by the found row's _id changes that single row even when older rows share
            // the same event id.
            int numberOfRowsAffected = db.update("ApdexReport",
                    updatedCV,
                    "_id = ?",
                    new String[]{Long.toString(apdexReport.getId())});

            // In case nothing was updated
            if (numberOfRowsAffected == 0) {
                Logger.debug("ApdexReportDatabaseAdapter", "updateLastId() - no event found");
            }
        } else {
            Logger.debug("ApdexReportDatabaseAdapter", "updateLastId() - attempted to write while the database is closed");
        }
    }

    /**
     * Updates the endTime of a event.
     * Only allowed once per event, further changes will be ignored!
     *
     * @return true if an update was made, otherwise false
     */
    public synchronized boolean updateEndTime(ApdexReport report) {
        SQLiteDatabase db = database.getMyWritableDatabase();
        Logger.debug("ApdexReportDatabaseAdapter", "updateEndTime() | Arguments: " + report.getEventId() + ", " + report.getEventKey() + ", " + report.getEndTime());

        // Example: a row created with start 1000 and end 0 gets end 1500 on the first call, which
        // returns true. A second call sees 1500, not 0, and returns false, so the first end time
        // stays. Because only the newest matching row is checked, an older open row with the same
        // id is never closed.
        ApdexReport apdexReport = readLast2(report.getEventId(), report.getEventKey());
        if (apdexReport == null) {
            Logger.debug("ApdexReportDatabaseAdapter", "updateEndTime() - no start event found");
            return false;
        } else if (apdexReport.getEndTime().getTime() != 0) {
            Logger.debug("ApdexReportDatabaseAdapter", "updateEndTime() - already has end time");
            return false;
        }

        if (db.isOpen()) {
            ContentValues updatedCV = new ContentValues();
            updatedCV.put("end_time", report.getEndTime().getTime());
            int numberOfRowsAffected = db.update("ApdexReport",
                    updatedCV,
                    "_id = ?",
                    new String[]{Long.toString(apdexReport.getId())});

            // In case nothing was updated
            if (numberOfRowsAffected == 0) {
                Logger.debug("ApdexReportDatabaseAdapter", "updateEndTime() - no start event found");
                return false;
            }
        } else {
            Logger.debug("ApdexReportDatabaseAdapter", "updateEndTime() - attempted to write while the database is closed");
            return false;
        }
        return true;
    }

    /**
     * Reads the most recent event with the given id and key.
     *
     * @param id  id of the event
     * @param key key of the event
     * @return event if available, either null
     */
    private synchronized ApdexReport readLast2(String id, ReportDefinitions.ReportKey key) {
        SQLiteDatabase db = database.getMyWritableDatabase();
        ApdexReport apdexReport = null;
        if (db.isOpen()) {
            // The parameters are bound, so the id and enum name are not parsed as SQL; LIMIT 1
            // with descending _id yields at most the single highest-_id row.
            String statement = "SELECT * FROM ApdexReport WHERE event_id = ? AND event_type = ? ORDER BY _id DESC LIMIT 1;";
            Cursor cursor = db.rawQuery(statement, new String[]{id, key.name()});

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                apdexReport = (ApdexReport) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            Logger.debug("ApdexReportDatabaseAdapter", "readLast() - attempted to read while the database is closed");
            Logger.debug("ApdexReportDatabaseAdapter", "readLast() - event: " + id + ", " + key.name());
        }

        return apdexReport;
    }

    /**
     * Delete all the reports with end time.
     *
     * @return the number of deleted rows
     */
    public synchronized int deleteAllWithEndTime() {
        SQLiteDatabase db = database.getMyWritableDatabase();
        int deleted = 0;
        if (db.isOpen()) {
            // Uses the same end_time > 0 condition that readAllWithEndTime selects on.
            deleted = db.delete("ApdexReport", "end_time > 0", null);
        } else {
            Logger.debug("ApdexReportDatabaseAdapter", "deleteAllWithEndTime() - attempted to access to a closed database");
        }

        return deleted;
    }

    /**
     * Delete all reports without end time older than a date.
     *
     * @param date start time limit in milliseconds
     * @return the number of deleted rows
     */
    public synchronized int deleteOlderReportsWithoutEndTime(final long date) {
        SQLiteDatabase db = database.getMyWritableDatabase();
        int deleted = 0;

        // date is a long, so concatenating it puts a plain number into the clause. For example,
        // date 5000 removes open rows whose start_time is below 5000, while completed rows are
        // kept whatever their age.
        String where = "start_time < " + date + " AND end_time = 0";

        if (db.isOpen()) {
            deleted = db.delete("ApdexReport", where, null);
        } else {
            Logger.debug("ApdexReportDatabaseAdapter", "deleteOlderReportsWithoutEndTime() - attempted to access to a closed database");
        }

        return deleted;
    }

    public Object cursorToObject(Cursor cursor) {
        // Columns are read by position: _id, event_id, event_type, start_time, end_time, in_call,
        // extra.
        int id = cursor.getInt(0);
        String eventId = cursor.getString(1);
        String eventKey = cursor.getString(2);
        Date startTime = new Date(cursor.getLong(3));
        Date endTime = new Date(cursor.getLong(4));
        boolean inCall = cursor.getInt(5) == 1;
        // The isNull check keeps a SQL NULL extra as null instead of reading it as a string.
        String extra = cursor.isNull(6) ? null : cursor.getString(6);
        return new ApdexReport(id, eventId, ReportDefinitions.ReportKey.valueOf(eventKey), startTime, endTime, inCall, extra);
    }
}
