/*
 * Creates and migrates the SQLite file holding tickets_table, destinations_table and users_table.
 * SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the stored version is below 19
 * and onDowngrade when it is above. Only an upgrade from 18 keeps data, copying tickets and
 * destinations out of the older entry and destinations tables. Every other version change drops
 * and recreates all three tables and loses their rows. The helper runs each callback inside a
 * transaction, so a failing statement rolls that step back and leaves the stored version
 * unchanged.
 */
package com.ixvoza.glympseextension.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoza.glympseextension.util.AppLog;

/**
 * Opens briroto.db at schema version 19. The three CREATE statements are repeated in onCreate,
 * onDowngrade and both upgrade branches, and must stay identical.
 */
public class BrirotoDbHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = BrirotoDbHelper.class.getName();

    public BrirotoDbHelper(Context context) {
        // No CursorFactory is passed, so default cursors are used. If 19 is raised without a
        // matching case in onUpgrade, installs at 19 fall into the default branch and lose their
        // data.
        super(context, "briroto.db", null, 19);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // entry_uri is the only NOT NULL column, so every ticket insert must supply it.
        // entry_status and entry_expire_time default to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS tickets_table (_id INTEGER PRIMARY KEY, entry_uri TEXT NOT NULL, entry_status INTEGER DEFAULT 0, entry_object_id TEXT, entry_sender TEXT, entry_receiver TEXT, entry_expire_time INTEGER DEFAULT 0, entry_insertion_time INTEGER, entry_code TEXT, entry_last_location_lat REAL, entry_last_location_lon REAL, entry_expire_on_arrival INTEGER);");

        // Coordinates are TEXT columns, so BrirotoDao matches them by their string form.
        db.execSQL("CREATE TABLE IF NOT EXISTS destinations_table (_id INTEGER PRIMARY KEY, destination_place TEXT,destination_latitude TEXT,destination_longitude TEXT,destination_address TEXT,destination_insertion_time INTEGER, destination_receiver TEXT );");

        // users_id has no UNIQUE constraint; BrirotoDao's update-then-insert is what avoids a
        // second row for an id.
        db.execSQL("CREATE TABLE IF NOT EXISTS users_table (_id INTEGER PRIMARY KEY, users_id TEXT, users_alias TEXT, users_groupid TEXT );");

        AppLog.logDebug(LOG_TAG, "DB created!", false);
    }

    /**
     * Any downgrade discards all rows. The default SQLiteOpenHelper downgrade throws, while this
     * override drops and recreates the three tables.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // delete all tables
        db.execSQL("DROP TABLE IF EXISTS tickets_table");
        db.execSQL("DROP TABLE IF EXISTS destinations_table");
        db.execSQL("DROP TABLE IF EXISTS users_table");

        // recreate the tables
        db.execSQL("CREATE TABLE IF NOT EXISTS tickets_table (_id INTEGER PRIMARY KEY, entry_uri TEXT NOT NULL, entry_status INTEGER DEFAULT 0, entry_object_id TEXT, entry_sender TEXT, entry_receiver TEXT, entry_expire_time INTEGER DEFAULT 0, entry_insertion_time INTEGER, entry_code TEXT, entry_last_location_lat REAL, entry_last_location_lon REAL, entry_expire_on_arrival INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS destinations_table (_id INTEGER PRIMARY KEY, destination_place TEXT,destination_latitude TEXT,destination_longitude TEXT,destination_address TEXT,destination_insertion_time INTEGER, destination_receiver TEXT );");

        db.execSQL("CREATE TABLE IF NOT EXISTS users_table (_id INTEGER PRIMARY KEY, users_id TEXT, users_alias TEXT, users_groupid TEXT );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches on the stored version alone; newVersion is the 19 given to the constructor.
        switch (oldVersion) {
            case 18: {
                String createTicketsString = "CREATE TABLE IF NOT EXISTS tickets_table (_id INTEGER PRIMARY KEY, entry_uri TEXT NOT NULL, entry_status INTEGER DEFAULT 0, entry_object_id TEXT, entry_sender TEXT, entry_receiver TEXT, entry_expire_time INTEGER DEFAULT 0, entry_insertion_time INTEGER, entry_code TEXT, entry_last_location_lat REAL, entry_last_location_lon REAL, entry_expire_on_arrival INTEGER);";
                AppLog.logDebug(LOG_TAG, "creation of tables:" + createTicketsString, false);
                db.execSQL(createTicketsString);

                // Copies only the seven columns the old entry table shares, so entry_code, the
                // last-location columns and entry_expire_on_arrival stay NULL in migrated rows.
                // The entry table must exist, or the SELECT fails and the transaction rolls back.
                String insertDataString = "INSERT INTO tickets_table (" +
                        "entry_uri, entry_status, entry_object_id, entry_sender, entry_receiver, entry_insertion_time, entry_expire_time" +
                        ") SELECT " +
                        "entry_uri, entry_status, entry_object_id, entry_sender, entry_receiver, entry_insertion_time, entry_expire_time" +
                        " FROM " +
                        "entry";
                db.execSQL(insertDataString);

                // The old table is dropped only after the copy, which reads from it.
                db.execSQL("DROP TABLE IF EXISTS entry");

                String createDestinationStrings = "CREATE TABLE IF NOT EXISTS destinations_table (_id INTEGER PRIMARY KEY, destination_place TEXT,destination_latitude TEXT,destination_longitude TEXT,destination_address TEXT,destination_insertion_time INTEGER, destination_receiver TEXT );";
                db.execSQL(createDestinationStrings);

                // _id is not copied, so migrated destinations get new ids.
                String insertDestString = "INSERT INTO destinations_table (" +
                        "destination_address, destination_latitude, destination_longitude, destination_place, destination_receiver, destination_insertion_time" +
                        ") SELECT " +
                        "destination_address, destination_latitude, destination_longitude, destination_place, destination_receiver, destination_insertion_time" +
                        " FROM " +
                        "destinations";
                db.execSQL(insertDestString);

                db.execSQL("DROP TABLE IF EXISTS destinations");
                // Nothing is copied from group_participants_dest before it is dropped, and
                // users_table starts empty on this path.
                db.execSQL("DROP TABLE IF EXISTS group_participants_dest");

                db.execSQL("CREATE TABLE IF NOT EXISTS users_table (_id INTEGER PRIMARY KEY, users_id TEXT, users_alias TEXT, users_groupid TEXT );");
                break;
            }
            // Any stored version other than 18, including older ones, loses every row because the
            // three tables are dropped and recreated.
            default: {
                // delete all tables
                db.execSQL("DROP TABLE IF EXISTS tickets_table");
                db.execSQL("DROP TABLE IF EXISTS destinations_table");
                db.execSQL("DROP TABLE IF EXISTS users_table");

                // recreate the tables
                String createTicketsString = "CREATE TABLE IF NOT EXISTS tickets_table (_id INTEGER PRIMARY KEY, entry_uri TEXT NOT NULL, entry_status INTEGER DEFAULT 0, entry_object_id TEXT, entry_sender TEXT, entry_receiver TEXT, entry_expire_time INTEGER DEFAULT 0, entry_insertion_time INTEGER, entry_code TEXT, entry_last_location_lat REAL, entry_last_location_lon REAL, entry_expire_on_arrival INTEGER);";
                db.execSQL(createTicketsString);

                String createDestinationStrings = "CREATE TABLE IF NOT EXISTS destinations_table (_id INTEGER PRIMARY KEY, destination_place TEXT,destination_latitude TEXT,destination_longitude TEXT,destination_address TEXT,destination_insertion_time INTEGER, destination_receiver TEXT );";
                db.execSQL(createDestinationStrings);

                db.execSQL("CREATE TABLE IF NOT EXISTS users_table (_id INTEGER PRIMARY KEY, users_id TEXT, users_alias TEXT, users_groupid TEXT );");
                break;
            }
        }
    }
}
