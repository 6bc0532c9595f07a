/*
 * Defines the schema of a local SQLite database (table and column name constants plus CREATE
 * statements) and the SQLiteOpenHelper that builds and migrates it. onCreate creates six tables
 * directly and a seventh through QuickMessage. onUpgrade starts a fall-through switch at the
 * stored version and runs every later migration step in order; it drops and rebuilds everything
 * for versions it does not list. The static checkValidProjections methods let callers reject query
 * columns that are not keys of an allowed map, such as MISSED_CALL_VALID_PROJECTIONS for the
 * missed-call counter table.
 */
package com.ixvoza.callplus.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.quickmessages.QuickMessage;

import java.util.HashMap;
import java.util.Set;

/**
 * SQLiteOpenHelper calls onCreate when the database file does not exist yet, and onUpgrade when
 * the stored version is lower than DATABASE_VERSION. Both run on the first getWritableDatabase or
 * getReadableDatabase call, inside a transaction that the framework manages.
 */
public class CallPlusSQLiteHelper extends SQLiteOpenHelper {

    private static final int MISSED_CALL_TABLE = 36;
    /**
     * Only the key set is read by checkValidProjections; each value equals its key. The static
     * block below fills it with the two columns of the missed-call counter table.
     */
    public static final HashMap<String, String> MISSED_CALL_VALID_PROJECTIONS = new HashMap<String, String>();
    /**
     * Shared by most tables as the primary key name; Android's CursorAdapter requires a column
     * named _id.
     */
    public static final String COLUMN_ID = "_id";

    /**
     * Upgraded databases append picture_path, picture_upload_id and call_composer_id at the end of
     * this table, while a fresh install places call_composer_id second, so cursor column positions
     * differ between the two; look columns up by name.
     */
    public static final String TABLE_CALLPLUS_EXCHANGED = "callplus_exchanged";
    public static final String CALL_LOG_ID = "call_log_id";
    public static final String CALL_COMPOSER_ID = "call_composer_id";
    public static final String NUMBER = "contact_number";
    /**
     * If an insert omits it, the column defaults to -1; content_shared defaults to 0.
     */
    public static final String IMPORTANCE_LEVEL = "importance_level";
    public static final String SUBJECT = "subject";
    public static final String LOC_LONGITUDE = "location_longitude";
    public static final String LOC_LATITUDE = "location_latitude";
    public static final String LOCATION_ADDRESS = "location_address";
    public static final String PICTURE = "picture";
    public static final String MAP_SNAPSHOT = "map_snapshot";
    public static final String CALL_DATE = "call_date";
    public static final String CONTENT_SHARED = "content_shared";
    public static final String UNANSWERED_REASON = "unanswered_reason";
    public static final String UNANSWERED_VOICEMESSAGE = "unanswered_voicemessage";
    public static final String UNANSWERED_VOICEMESSAGE_SECONDS = "unanswered_voicemessage_seconds";
    public static final String UNANSWERED_VOICEMESSAGE_FORMATTED = "unanswered_voicemessage_formatted";
    public static final String PICTURE_PATH = "picture_path";
    public static final String PICTURE_UPLOAD_ID = "picture_upload_id";

    public static final String GROUPCALL_TABLE = "group_call";
    public static final String GROUPCALL_NUM = "group_call_number";
    public static final String GROUPCALL_CONF_ID = "group_call_confid";
    public static final String GROUPCALL_JOINED = "group_call_joined";
    public static final String GROUPCALL_TOTAL = "group_call_total";
    public static final String GROUPCALL_INTERNAL_UUID = "group_call_internal_uuid";
    public static final String GROUPCALL_ZALVONO = "group_call_zalvono";

    /**
     * Same name as COLUMN_ID, so varmap rows also carry the _id that cursor adapters expect.
     */
    public static final String VARMAP_TABLE = "varmap";
    public static final String VARMAP_ID = "_id";
    public static final String VARMAP_VARKEY = "varkey";
    public static final String VARMAP_VARVALUE = "varvalue";

    public static final String SEARCH_TABLE = "search";
    public static final String SEARCH_DISPLAY_NAME = "search_display_name";
    public static final String SEARCH_NUMBER = "search_number";
    public static final String SEARCH_NUMBER_TYPE = "search_number_type";
    public static final String SEARCH_NUMBER_LABEL = "search_number_label";
    public static final String SEARCH_NORMALIZED_NUMBER = "search_norm_number";
    public static final String SEARCH_REAL_NUMBER = "search_real_number";
    public static final String SEARCH_PHOTO_URI = "search_photo_uri";
    public static final String SEARCH_THUMB_URI = "search_thumb_uri";
    public static final String SEARCH_DATA_ID = "search_data_id";
    public static final String SEARCH_CONTACT_ID = "search_contact_id";
    public static final String SEARCH_RAWCONTACT_ID = "search_rawcontact_id";
    public static final String SEARCH_LOOKUP_KEY = "search_lookup_key";
    public static final String SEARCH_NUMBER_LAST_7_NUMBERS = "search_number_last_7";
    public static final String SEARCH_NUMBER_LAST_7_NUMBERS_NORMALIZED = "search_number_last_7_normalized";
    public static final String SEARCH_NAME_LAST = "search_namelast";
    public static final String SEARCH_NAME_NUMBER_LAST = "search_name_numberlast";
    public static final String SEARCH_MOBILE_NUMBER_ORDER_IDX = "search_mobile_number_order_idx";
    public static final String SEARCH_ALPHABETICALLY_ORDER_IDX = "search_alphabetically_order_idx";
    public static final String SEARCH_STARRED = "search_starred";
    public static final String SEARCH_CALLPLUS = "search_callplus";
    public static final String SEARCH_NUMBERS_COUNT = "search_number_count";
    public static final String SEARCH_TEMP_ID = "search_temporary_id";
    public static final String SEARCH_NAME = "search_name";
    public static final String SEARCH_NAME_NUMBER = "search_name_number";
    public static final String SEARCH_NAME1 = "search_name1";
    public static final String SEARCH_NAME2 = "search_name2";
    public static final String SEARCH_NAME3 = "search_name3";
    public static final String SEARCH_NAME4 = "search_name4";
    public static final String SEARCH_NAME5 = "search_name5";
    public static final String SEARCH_NAME_NUMBER1 = "search_name_number1";
    public static final String SEARCH_NAME_NUMBER2 = "search_name_number2";
    public static final String SEARCH_NAME_NUMBER3 = "search_name_number3";
    public static final String SEARCH_NAME_NUMBER4 = "search_name_number4";
    public static final String SEARCH_NAME_NUMBER5 = "search_name_number5";
    public static final String SEARCH_IS_PRIMARY = "search_is_primary";
    public static final String SEARCH_IS_SUPER_PRIMARY = "search_is_super_primary";
    public static final String SEARCH_DISPLAY_NAME_NORMALIZED = "search_display_name_normalized";
    public static final String SEARCH_DISPLAY_NAME_SORTED = "search_display_name_sorted";

    public static final String SPEED_DIAL_TABLE = "speed_dial";
    public static final String SPEED_DIAL_ENTRY_NUMBER = "speed_dial_number";
    public static final String SPEED_DIAL_PHONE_NUMBER = "speed_dial_phone_number";

    /**
     * Its two columns, _id and count, are the only entries in MISSED_CALL_VALID_PROJECTIONS.
     */
    public static final String MISSED_CALL_COUNTER_TABLE = "missed_call_counter_table";
    public static final String MISSED_CALL_COUNTER_COUNT = "count";

    /**
     * Runs once, when the class loads, before any caller can read the map.
     */
    static
    {
        MISSED_CALL_VALID_PROJECTIONS.put(COLUMN_ID, COLUMN_ID);
        MISSED_CALL_VALID_PROJECTIONS.put(MISSED_CALL_COUNTER_COUNT, MISSED_CALL_COUNTER_COUNT);
    }

    /**
     * Check projection
     */
    public static void checkValidProjections(HashMap<String, String> validProjectionMap,
            String[] projection)
    {
        // A null projection skips the check, since in Android queries null means all columns.
        if (projection != null)
        {
            checkValidProjections(validProjectionMap.keySet(), projection);
        }
    }

    /**
     * Check projection
     */
    public static void checkValidProjections(Set<String> validProjectionSet, String[] projection)
    {
        if (projection != null)
        {
            // Every requested column must be in the set, otherwise the first unknown one throws.
            // For example {"_id", "foo"} throws "Invalid column: foo", and an empty array passes.
            // Matching uses String equality, so "COUNT" is rejected even though SQLite treats
            // column names case-insensitively.
            for (String column : projection)
            {
                if (!validProjectionSet.contains(column))
                {
                    throw new IllegalArgumentException("Invalid column: " + column);
                }
            }
        }
    }

    private static final String DATABASE_NAME = "callplus.db";
    /**
     * Compared with the version stored in the file. Raising it to 37 without adding a case 36 to
     * onUpgrade sends existing version-36 databases to the default branch, which drops all data.
     */
    private static final int DATABASE_VERSION = 36;
    /**
     * Constants 137 to 145 name stored versions; each one labels the onUpgrade case where
     * migration starts for a database at that version.
     */
    private static final int PRE_8_2_7 = 30;
    private static final int V_8_2_7 = 31;
    private static final int V_8_2_9 = 32;
    private static final int V_8_2_9_B = 33;
    private static final int PRE_9 = 34;
    private static final int V_9_0_1 = 35;
    private static final int SPRINT_13_VERSION_A = 29;
    private static final int SPRINT_11_VERSION = 28;
    private static final int VF_UPDATES_DB_VERSION = 27;
    private static final int IFA_DB_VERSION = 17;

    // Database creation SQL statement
    private static final String CREATE_CALLPLUS_EXCHANGED_TABLE =
            "CREATE TABLE " + TABLE_CALLPLUS_EXCHANGED
                    + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + CALL_LOG_ID + " INTEGER,"
                    + CALL_COMPOSER_ID + " TEXT,"
                    + IMPORTANCE_LEVEL + " INTEGER DEFAULT -1,"
                    + NUMBER + " TEXT,"
                    + SUBJECT + " TEXT,"
                    + LOC_LONGITUDE + " REAL,"
                    + LOC_LATITUDE + " REAL,"
                    + PICTURE + " BLOB,"
                    + MAP_SNAPSHOT + " BLOB,"
                    + LOCATION_ADDRESS + " TEXT,"
                    + CALL_DATE + " INTEGER,"
                    + CONTENT_SHARED + " INTEGER DEFAULT 0,"
                    + UNANSWERED_REASON + " TEXT,"
                    + UNANSWERED_VOICEMESSAGE + " BLOB,"
                    + UNANSWERED_VOICEMESSAGE_SECONDS + " INTEGER,"
                    + UNANSWERED_VOICEMESSAGE_FORMATTED + " TEXT,"
                    + PICTURE_PATH + " TEXT, "
                    + PICTURE_UPLOAD_ID + " TEXT);";

    /**
     * Nothing makes varkey unique, so inserting a key that already exists adds a second row
     * instead of replacing the first.
     */
    private static final String CREATE_VARMAP_TABLE =
            "CREATE TABLE " + VARMAP_TABLE
                    + " (" + VARMAP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + VARMAP_VARKEY + " TEXT,"
                    + VARMAP_VARVALUE + " TEXT);";

    /**
     * All counters here are TEXT, so SQL comparisons or sorting on joined or total compare
     * strings; for example '10' sorts before '9'.
     */
    private static final String CREATE_GROUPCALL_TABLE =
            "CREATE TABLE " + GROUPCALL_TABLE
                    + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + GROUPCALL_INTERNAL_UUID + " TEXT,"
                    + GROUPCALL_NUM + " TEXT,"
                    + GROUPCALL_CONF_ID + " TEXT,"
                    + GROUPCALL_JOINED + " TEXT,"
                    + GROUPCALL_TOTAL + " TEXT, "
                    + GROUPCALL_ZALVONO + " INTEGER DEFAULT 0);";

    /**
     * Under SQLite's type-affinity rules, the LONG columns get NUMERIC affinity, and integer
     * values are stored as integers. The last four columns match the order that onUpgrade appends
     * them in, so fresh and upgraded search tables line up.
     */
    private static final String CREATE_SEARCH_TABLE = "CREATE TABLE " + SEARCH_TABLE
            + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + SEARCH_DISPLAY_NAME + " TEXT,"
            + SEARCH_NUMBER + " TEXT,"
            + SEARCH_NUMBER_TYPE + " TEXT,"
            + SEARCH_NUMBER_LABEL + " TEXT,"
            + SEARCH_NORMALIZED_NUMBER + " TEXT,"
            + SEARCH_REAL_NUMBER + " TEXT,"
            + SEARCH_PHOTO_URI + " TEXT,"
            + SEARCH_THUMB_URI + " TEXT,"
            + SEARCH_DATA_ID + " LONG,"
            + SEARCH_CONTACT_ID + " LONG,"
            + SEARCH_RAWCONTACT_ID + " LONG,"
            + SEARCH_LOOKUP_KEY + " TEXT,"
            + SEARCH_NAME_NUMBER + " TEXT,"
            + SEARCH_NAME1 + " TEXT,"
            + SEARCH_NAME2 + " TEXT,"
            + SEARCH_NAME3 + " TEXT,"
            + SEARCH_NAME4 + " TEXT,"
            + SEARCH_NAME5 + " TEXT,"
            + SEARCH_NAME_LAST + " TEXT,"
            + SEARCH_NAME_NUMBER1 + " TEXT,"
            + SEARCH_NAME_NUMBER2 + " TEXT,"
            + SEARCH_NAME_NUMBER3 + " TEXT,"
            + SEARCH_NAME_NUMBER4 + " TEXT,"
            + SEARCH_NAME_NUMBER5 + " TEXT,"
            + SEARCH_NAME_NUMBER_LAST + " TEXT,"
            + SEARCH_STARRED + " INTEGER DEFAULT 0,"
            + SEARCH_CALLPLUS + " INTEGER DEFAULT 0,"
            + SEARCH_TEMP_ID + " LONG DEFAULT 0,"
            + SEARCH_IS_PRIMARY + " INTEGER DEFAULT 0,"
            + SEARCH_IS_SUPER_PRIMARY + " INTEGER DEFAULT 0,"
            + SEARCH_DISPLAY_NAME_NORMALIZED + " TEXT,"
            + SEARCH_DISPLAY_NAME_SORTED + " TEXT"
            + ");";

    /**
     * INTEGER PRIMARY KEY without AUTOINCREMENT aliases the rowid, so SQLite may reuse the id of a
     * deleted row.
     */
    private static final String CREATE_SPEED_DIAL_TABLE = "CREATE TABLE " + SPEED_DIAL_TABLE
            + " (" + COLUMN_ID + " INTEGER PRIMARY KEY,"
            + SPEED_DIAL_ENTRY_NUMBER + " INTEGER,"
            + SPEED_DIAL_PHONE_NUMBER + " TEXT);";

    /**
     * Created both here and by the final upgrade step, so fresh and migrated databases both have
     * the table.
     */
    private static final String CREATE_MISSED_CALL_COUNTER_TABLE = "CREATE TABLE " + MISSED_CALL_COUNTER_TABLE
            + " (" + COLUMN_ID + " INTEGER PRIMARY KEY,"
            + MISSED_CALL_COUNTER_COUNT + " INTEGER);";

    /**
     * Kept because onCreate and onUpgrade run long after construction and need it for QuickMessage
     * and for resource lookups.
     */
    private Context mContext;

    /**
     * Constructor to instantiate Database
     */
    public CallPlusSQLiteHelper(Context context)
    {
        // Passing null for the cursor factory uses the default cursor. The database is not opened
        // here; it opens lazily when it is first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Creates Callplus database
     */
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        // Runs inside the framework's transaction, so if any statement throws, the whole creation
        // is rolled back and onCreate runs again on the next open.
        database.execSQL(CREATE_CALLPLUS_EXCHANGED_TABLE);
        database.execSQL(CREATE_VARMAP_TABLE);
        database.execSQL(CREATE_GROUPCALL_TABLE);
        database.execSQL(CREATE_SEARCH_TABLE);
        database.execSQL(CREATE_SPEED_DIAL_TABLE);
        // The same call creates this table during the upgrade from version 33, so both paths share
        // one definition.
        QuickMessage.createQuickMessagesTable(mContext, database);
        database.execSQL(CREATE_MISSED_CALL_COUNTER_TABLE);
    }

    /**
     * Updates Callplus database
     */
    @SuppressWarnings("fallthrough")
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Cases deliberately fall through, so each step applies the changes of the next version
        // and flows into the later ones. For example, oldVersion 31 adds call_composer_id, adds
        // search_display_name_sorted, creates the quick-messages table, trims long type-0 messages
        // and creates the counter table, then breaks. oldVersion 35 only creates the counter
        // table. newVersion is not read.
        switch (oldVersion)
        {
            case 25:
            case 26:
                database.execSQL("ALTER TABLE " + SEARCH_TABLE +
                        " ADD " + SEARCH_IS_PRIMARY + " INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE " + SEARCH_TABLE +
                        " ADD " + SEARCH_IS_SUPER_PRIMARY + " INTEGER DEFAULT 0");
            // Versions 25 and 26 reach this after gaining the two primary flags, and version 27
            // starts here.
            case VF_UPDATES_DB_VERSION:
                database.execSQL(CREATE_SPEED_DIAL_TABLE);
            case SPRINT_11_VERSION:
                database.execSQL("ALTER TABLE " + TABLE_CALLPLUS_EXCHANGED +
                        " ADD " + PICTURE_PATH + " TEXT");
            case SPRINT_13_VERSION_A:
                database.execSQL("ALTER TABLE " + SEARCH_TABLE +
                        " ADD " + SEARCH_DISPLAY_NAME_NORMALIZED + " TEXT");
            case PRE_8_2_7:
                database.execSQL("ALTER TABLE " + TABLE_CALLPLUS_EXCHANGED +
                        " ADD " + PICTURE_UPLOAD_ID + " TEXT");
            case V_8_2_7:
                database.execSQL("ALTER TABLE " + TABLE_CALLPLUS_EXCHANGED +
                        " ADD " + CALL_COMPOSER_ID + " TEXT");
            case V_8_2_9:
                database.execSQL("ALTER TABLE " + SEARCH_TABLE +
                        " ADD " + SEARCH_DISPLAY_NAME_SORTED + " TEXT");
            case V_8_2_9_B:
                QuickMessage.createQuickMessagesTable(mContext, database);
            // The limit comes from an integer resource read through mContext at upgrade time, so
            // changing that resource only affects databases that migrate through this step
            // afterwards.
            case PRE_9:
                // Delete quick messages of type 0 that exceed the configured maximum length
                QuickMessage.deleteMessagesTypeLongerThan(database, 0,
                        mContext.getResources().getInteger(R.integer.c_max_subject_after_call_chars));
            case V_9_0_1:
                database.execSQL(CREATE_MISSED_CALL_COUNTER_TABLE);
                // This is the only exit from the chain that keeps existing data; without it,
                // execution would fall into default and wipe everything.
                break;
            // Any oldVersion not listed, such as 24 or lower, ends up here and loses all stored
            // data.
            default:
                // IF EXISTS keeps the drops from failing when an old schema never had a table,
                // such as speed_dial before version 27.
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLPLUS_EXCHANGED);
                database.execSQL("DROP TABLE IF EXISTS " + VARMAP_TABLE);
                database.execSQL("DROP TABLE IF EXISTS " + GROUPCALL_TABLE);
                database.execSQL("DROP TABLE IF EXISTS " + SEARCH_TABLE);
                database.execSQL("DROP TABLE IF EXISTS " + SPEED_DIAL_TABLE);
                database.execSQL("DROP TABLE IF EXISTS " + MISSED_CALL_COUNTER_TABLE);
                QuickMessage.dropQuickMessagesTable(database);
                // Rebuilds the current schema from scratch, so after this branch the database
                // matches a fresh install.
                onCreate(database);
                break;
        }

    }
}
