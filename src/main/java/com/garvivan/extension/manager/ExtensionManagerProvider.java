/*
 * Stores extension, session, message and anonymizer rows in a local SQLite database and exposes
 * them through a content provider, and also serves files named by encoded paths. The UriMatcher
 * maps a URI's single path segment to a table code, and each CRUD method opens the database
 * through the helper built in onCreate and switches on that code. encodeFilePath and getFilePath
 * are a matching pair: the first hides a file path inside an "ext-" segment, and the second
 * recovers it for openFile. openAssetFile tries the app's assets first and, when the asset is
 * missing, falls back through the base class to openFile.
 */
package com.garvivan.extension.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Base64;
import android.util.Log;

import com.garvivan.extension.library.utils.CharsetHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExtensionManagerProvider extends ContentProvider {

    /**
     * Database name
     */
    private final static String DB_NAME = "extension_manager.db";

    /**
     * DB Version
     */
    private final static int DB_VERSION = 5;

    /**
     * Databases older than this version lose all rows on upgrade; from this version on, upgrading
     * keeps existing rows and only adds the tables that are missing.
     */
    private static final int DB_VERSION_BEFORE_ANONYMIZER = 4;

    /**
     * URIs
     */
    private final static int EXTENSIONS = 1;
    private final static int SESSIONS = 2;
    /**
     * Match codes only need to be distinct from each other; ANONYMIZER is 4 while MESSAGES is 3,
     * so declaration order carries no meaning.
     */
    private final static int ANONYMIZER = 4;
    private final static int MESSAGES = 3;
    /**
     * These segments are also the public URI suffixes, because ManifestParser appends them to the
     * provider authority; renaming one changes the URIs that clients use.
     */
    final static String MESSAGE_PATH = "message";
    final static String SESSION_PATH = "session";
    final static String EXTENSION_PATH = "extension";
    final static String ANONYMIZER_PATH = "anonymizer";

    /**
     * The "*" authority lets each path match whatever authority the provider is declared with in
     * the manifest. Each pattern has exactly one segment and no "#", so a URI with an extra
     * segment, such as one ending in a row id, matches no pattern.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("*", EXTENSION_PATH, EXTENSIONS);
        sUriMatcher.addURI("*", SESSION_PATH, SESSIONS);
        sUriMatcher.addURI("*", MESSAGE_PATH, MESSAGES);
        sUriMatcher.addURI("*", ANONYMIZER_PATH, ANONYMIZER);
    }

    /**
     * Column names for session rows; like the other tables, it also gets _ID from BaseColumns,
     * which the CREATE statements make the integer primary key.
     */
    public static final class SessionTable implements BaseColumns {
        public static final String _TABLE_NAME = "session";
        /**
         * Title
         */
        public static final String TITLE = "session_title";

        /**
         * User
         */
        public static final String USER = "session_user";

        /**
         * SubTitle
         */
        public static final String SUBTITLE = "session_subtitle";

        /**
         * Text
         */
        public static final String TEXT = "session_text";

        /**
         * Icon
         */
        public static final String ICON = "session_icon";

        /**
         * Mime type
         */
        public static final String MIMETYPE = "session_mimetype";

        /**
         * Session
         */
        public static final String SESSION_ID = "session_id";
    }

    /**
     * Column names for anonymizer rows: extension package, user and result, all stored as TEXT.
     */
    public static final class AnonymizerTable implements BaseColumns {
        public static final String _TABLE_NAME = "anonymizer";

        /**
         * Result
         */
        public static final String RESULT = "anon_result";

        /**
         * Extension package
         */
        public static final String PACKAGE = "anon_ext_package_name";

        /**
         * User
         */
        public static final String USER = "anon_user";
    }

    /**
     * Column names for message rows; unlike SessionTable.ICON, which is an INTEGER, the message
     * icon is stored as TEXT.
     */
    public static final class MessageTable implements BaseColumns {
        public static final String _TABLE_NAME = "message";
        /**
         * Consumer
         */
        public static final String CONSUMER_ID = "consumer_id";

        /**
         * Consumer uri
         */
        public static final String CONSUMER_URI = "consumer_uri";

        /**
         * Extension
         */
        public static final String EXTENSION_ID = "extension_id";

        /**
         * User / contact
         */
        public static final String USER = "message_user";

        /**
         * Title
         */
        public static final String TITLE = "message_title";

        /**
         * SubTitle
         */
        public static final String SUBTITLE = "message_subtitle";

        /**
         * Text
         */
        public static final String TEXT = "message_text";

        /**
         * Fallback
         */
        public static final String FALLBACK = "message_fallback";

        /**
         * Icon
         */
        public static final String ICON = "message_icon";

        /**
         * Mime type
         */
        public static final String MIMETYPE = "message_mimetype";
    }

    /**
     * Column names for extension rows; ENABLED is stored as an INTEGER column.
     */
    public static final class ExtensionTable implements BaseColumns {
        public static final String _TABLE_NAME = "extension";
        /**
         * Mime type
         */
        public static final String MIMETYPE = "ext_mimetype";

        /**
         * Package name
         */
        public static final String PACKAGE = "package_name";

        /**
         * Enable
         */
        public static final String ENABLED = "enabled";

    }

    /**
     * Every CREATE statement uses IF NOT EXISTS, so onCreate can be rerun from onUpgrade over an
     * existing database without failing on tables that are still there.
     */
    private static final String SQL_CREATE_ANONYMIZER_TABLE = "CREATE TABLE IF NOT EXISTS "
            + AnonymizerTable._TABLE_NAME + " ( " + AnonymizerTable._ID
            + " INTEGER PRIMARY KEY, " + AnonymizerTable.PACKAGE + " TEXT, " + AnonymizerTable.USER
            + " TEXT, " + AnonymizerTable.RESULT + " TEXT )";

    private static final String SQL_CREATE_EXTENSION_TABLE = "CREATE TABLE IF NOT EXISTS "
            + ExtensionTable._TABLE_NAME + " ( " + ExtensionTable._ID + " INTEGER PRIMARY KEY, "
            + ExtensionTable.MIMETYPE + " TEXT, " + ExtensionTable.PACKAGE + " TEXT, "
            + ExtensionTable.ENABLED + " INTEGER )";

    /**
     * Session icons are INTEGER with a default of 0, so a row inserted without an icon reads back
     * 0 rather than null.
     */
    private static final String SQL_CREATE_SESSION_TABLE = "CREATE TABLE IF NOT EXISTS "
            + SessionTable._TABLE_NAME + " ( " + SessionTable._ID + " INTEGER PRIMARY KEY, "
            + SessionTable.MIMETYPE + " TEXT, " + SessionTable.SESSION_ID + " TEXT, "
            + SessionTable.USER + " TEXT, " + SessionTable.TITLE + " TEXT, " + SessionTable.SUBTITLE
            + " TEXT, " + SessionTable.TEXT + " TEXT, " + SessionTable.ICON
            + " INTEGER DEFAULT 0 )";

    private static final String SQL_CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + MessageTable._TABLE_NAME + " ( " + MessageTable._ID + " INTEGER PRIMARY KEY, "
            + MessageTable.MIMETYPE + " TEXT, " + MessageTable.CONSUMER_ID + " TEXT, "
            + MessageTable.CONSUMER_URI + " TEXT, " + MessageTable.EXTENSION_ID + " TEXT, "
            + MessageTable.USER + " TEXT, " + MessageTable.TITLE + " TEXT, "
            + MessageTable.SUBTITLE + " TEXT, " + MessageTable.TEXT + " TEXT, "
            + MessageTable.FALLBACK + " TEXT, " + MessageTable.ICON + " TEXT )";

    /**
     * The DROP statements use IF EXISTS, so they succeed on a database that lacks some of the
     * tables, for example one created before the anonymizer table existed.
     */
    private static final String SQL_DROP_EXTENSION_TABLE = "DROP TABLE IF EXISTS "
            + ExtensionTable._TABLE_NAME;

    private static final String SQL_DROP_SESSION_TABLE = "DROP TABLE IF EXISTS "
            + SessionTable._TABLE_NAME;

    private static final String SQL_DROP_MESSAGE_TABLE = "DROP TABLE IF EXISTS "
            + MessageTable._TABLE_NAME;

    private static final String  SQL_DROP_ANONYMIZER_TABLE = "DROP TABLE IF EXISTS "
            + AnonymizerTable._TABLE_NAME;

    /**
     * Database helper class
     */
    private static class ExtensionManagerDbHelper extends SQLiteOpenHelper {

        /**
         * SQLiteOpenHelper compares DB_VERSION with the version stored in the file when the
         * database is first opened and then calls onCreate or onUpgrade.
         */
        public ExtensionManagerDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_EXTENSION_TABLE);
            db.execSQL(SQL_CREATE_SESSION_TABLE);
            db.execSQL(SQL_CREATE_MESSAGE_TABLE);
            db.execSQL(SQL_CREATE_ANONYMIZER_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion > oldVersion) {
                Log.d(getClass().getName(), "Upgrading db from version " + oldVersion + " to "
                        + newVersion);
                // Trace: going from 3 to 5 drops all four tables, and onCreate recreates them
                // empty. Going from 4 to 5 drops nothing; onCreate then only adds the anonymizer
                // table, because IF NOT EXISTS skips the other three.
                if (oldVersion < DB_VERSION_BEFORE_ANONYMIZER) {
                    db.execSQL(SQL_DROP_EXTENSION_TABLE);
                    db.execSQL(SQL_DROP_SESSION_TABLE);
                    db.execSQL(SQL_DROP_MESSAGE_TABLE);
                    db.execSQL(SQL_DROP_ANONYMIZER_TABLE);
                }
                onCreate(db);
            } else if (newVersion < oldVersion) {
                Log.w(getClass().getName(), "Older db from version " + oldVersion + " to " + newVersion
                        + ", resetting infos");
                db.execSQL(SQL_DROP_EXTENSION_TABLE);
                db.execSQL(SQL_DROP_SESSION_TABLE);
                db.execSQL(SQL_DROP_MESSAGE_TABLE);
                db.execSQL(SQL_DROP_ANONYMIZER_TABLE);
                onCreate(db);
            } else {
                Log.d(getClass().getName(), "Same db version " + oldVersion + ", doing nothing");
            }
        }

    }

    /**
     * Database helper
     */
    private ExtensionManagerDbHelper mDbHelper;

    /**
     * Constructor
     */
    public ExtensionManagerProvider() {
        super();
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here. The database file is opened on the first
        // getReadableDatabase or getWritableDatabase call in a CRUD method, which keeps provider
        // startup cheap.
        mDbHelper = new ExtensionManagerDbHelper(getContext());
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetFileDescriptor afd;
        // When the asset is missing, the base ContentProvider implementation is used instead, and
        // it goes through openFile below with its encoded path.
        try {
            // The leading "/" is stripped, so a path of /img/a.png opens the asset entry
            // img/a.png.
            String assetFile = uri.getPath().substring(1);
            afd = getContext().getAssets().openFd(assetFile);
        }  catch (IOException e) {
            // The asset file doesn't exist. Try with normal files anyway
            afd = super.openAssetFile(uri, mode);
        }
        return afd;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI must end in an "ext-" segment built by encodeFilePath; otherwise getFilePath
        // throws FileNotFoundException.
        String filePath = getFilePath(uri);
        File file = new File(filePath);
        String canonicalPath;
        String dataDir;
        try {
            // Canonical paths resolve ".." and symbolic links, so the check below compares where
            // the file really is, not how its path is spelled.
            canonicalPath = file.getCanonicalPath();
            dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot find file " + uri);
        }
        // Files under this app's own data directory are refused. Appending the separator keeps a
        // sibling such as /data/data/pkgx from matching the prefix /data/data/pkg/.
        if (canonicalPath.startsWith(dataDir + File.separator)) {
            throw new FileNotFoundException("Cannot find file " + uri);
        }
        // The file is opened read-only whatever mode the caller asked for.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
        return pfd;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        // A selection and its arguments are both required, so a call with a null selection cannot
        // empty a table; an empty argument array still passes this check.
        if ((selection == null) || (selectionArgs == null)) {
            // Prevent the deletion of a whole table
            throw new UnsupportedOperationException("Not supported by this provider");
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Only extension, session and message rows can be deleted here; an anonymizer or unmatched
        // URI falls to default and returns 0.
        switch (sUriMatcher.match(uri)) {
            case EXTENSIONS: {
                result = db.delete(ExtensionTable._TABLE_NAME, selection, selectionArgs);
                break;
            }
            case SESSIONS: {
                result = db.delete(SessionTable._TABLE_NAME, selection, selectionArgs);
                break;
            }
            case MESSAGES: {
                result = db.delete(MessageTable._TABLE_NAME, selection, selectionArgs);
                break;
            }
            default:
                break;
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String result = null;
        // Anonymizer and unmatched URIs get a null type.
        switch (sUriMatcher.match(uri)) {
            case EXTENSIONS:
                result = "vnd.android.cursor.dir/extension";
                break;
            case SESSIONS:
                result = "vnd.android.cursor.dir/session";
                break;
            case MESSAGES:
                result = "vnd.android.cursor.dir/messages";
                break;
            default:
                break;
        }
        return result;

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // SQLiteDatabase.insert also returns -1 when an insert fails, so an unmatched URI and a
        // failed insert both end with a null result.
        long rowId = -1;
        switch (sUriMatcher.match(uri)) {
            case EXTENSIONS:
                rowId = db.insert(ExtensionTable._TABLE_NAME, null, values);
                break;

            case SESSIONS:
                rowId = db.insert(SessionTable._TABLE_NAME, null, values);
                break;

            case MESSAGES:
                rowId = db.insert(MessageTable._TABLE_NAME, null, values);
                break;

            case ANONYMIZER:
                rowId = db.insert(AnonymizerTable._TABLE_NAME, null, values);
                break;
            default:
                break;
        }
        if (rowId >= 0) {
            result = Uri.withAppendedPath(uri, Long.toString(rowId));
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor result = null;
        // Unmatched URIs return a null cursor, so callers must check for null; a returned cursor
        // belongs to the caller, who must close it.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        switch (sUriMatcher.match(uri)) {
            case EXTENSIONS: {
                result = db.query(ExtensionTable._TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }
            case SESSIONS: {
                result = db.query(SessionTable._TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }
            case MESSAGES: {
                result = db.query(MessageTable._TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }
            case ANONYMIZER: {
                result = db.query(AnonymizerTable._TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }
            default:
                break;
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowCount = 0;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Unlike delete, this passes a null selection through, which updates every row of the
        // matched table; unmatched URIs return 0.
        switch (sUriMatcher.match(uri)) {
            case EXTENSIONS: {
                rowCount = db.update(ExtensionTable._TABLE_NAME, values, selection, selectionArgs);
                break;
            }
            case SESSIONS: {
                rowCount = db.update(SessionTable._TABLE_NAME, values, selection, selectionArgs);
                break;
            }
            case MESSAGES: {
                rowCount = db.update(MessageTable._TABLE_NAME, values, selection, selectionArgs);
                break;
            }
            case ANONYMIZER: {
                rowCount = db.update(AnonymizerTable._TABLE_NAME, values, selection, selectionArgs);
                break;
            }
            default:
                break;
        }
        return rowCount;
    }

    /**
     * Prefix of the path segment holding an encoded file path
     */
    private static final String FILE_URI_PREFIX = "ext-";

    /**
     * Encode and return the URI
     */
    public static Uri encodeFilePath(Uri uri, String providerAuthority) {
        Uri providerUri = Uri.parse("content://" + providerAuthority);
        // The leading "/" is dropped before encoding, and getFilePath does not put it back.
        String filePath = uri.getPath().substring(1);
        byte[] buffer = Base64.encode(filePath.getBytes(CharsetHelper.getUtf8Charset()),
                Base64.NO_PADDING | Base64.NO_WRAP);
        String encoded = FILE_URI_PREFIX + new String(buffer, CharsetHelper.getUtf8Charset());
        // Standard Base64 can contain "/" and "+", so Uri.encode escapes them to keep the whole
        // encoded path in one path segment.
        return Uri.withAppendedPath(providerUri, Uri.encode(encoded));
    }

    /**
     * Decode and return the filepath
     */
    public static String getFilePath(Uri uri) throws FileNotFoundException {
        // getLastPathSegment returns the segment already percent-decoded, which undoes the
        // Uri.encode step in encodeFilePath.
        String lastSegment = uri.getLastPathSegment();
        if (!lastSegment.startsWith(FILE_URI_PREFIX)) {
            throw new FileNotFoundException("Cannot find file " + uri);
        }
        byte[] buffer = lastSegment.substring(FILE_URI_PREFIX.length()).getBytes(
                CharsetHelper.getUtf8Charset());
        // The flags match the ones used for encoding, so "YQ" decodes back to "a". Malformed
        // Base64 makes decode throw IllegalArgumentException rather than FileNotFoundException.
        byte[] decoded = Base64.decode(buffer, Base64.NO_PADDING | Base64.NO_WRAP);
        return new String(decoded, CharsetHelper.getUtf8Charset());
    }
}
