/*
 * Exposes three SQLite tables (tickets, destinations and users) plus a derived full-map view of
 * tickets through content URIs under one authority. Each operation matches the URI to a code and
 * runs against the matching table of the BrirotoDbHelper database. Unknown URIs make insert,
 * update and delete throw, while query returns null for them. Writes notify observers, and ticket
 * writes also notify the full-map URI because it is computed from the tickets table. Query cursors
 * register the requested URI for these notifications so observers refresh after writes.
 */
package com.ixvoza.glympseextension.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * This content provider allows to get tickets, destinations and users data from sqlite database
 */
public class BrirotoContentProvider extends ContentProvider {
    /**
     * Its authority must stay identical to the one used in every addURI call below, or no URI will
     * match.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.ixvoza.glympseextension.database.BrirotoContentProvider.BrirotoExtensionAuthorityNew");
    /**
     * Built with -1 as its no-match value, so unknown URIs reach each switch's default branch.
     */
    private static final UriMatcher URI_MATCHER;
    public static final Uri TICKETS_URI;
    private static final int TICKETS_URI_CODE = 1;

    public static final Uri DESTINATIONS_URI;
    private static final int DESTINATIONS_URI_CODE = 2;

    public static final Uri USERS_URI;
    private static final int USERS_URI_CODE = 3;

    /**
     * Read-only: only query handles this code, so insert, update and delete throw for it.
     */
    public static final Uri FULL_MAP_TICKETS_URI;
    private static final int FULL_MAP_URI_CODE = 4;

    static {

        TICKETS_URI = Uri.withAppendedPath(CONTENT_URI, "ticketlist");
        DESTINATIONS_URI = Uri.withAppendedPath(CONTENT_URI, "destinationslist");
        USERS_URI = Uri.withAppendedPath(CONTENT_URI, "userslist");
        FULL_MAP_TICKETS_URI = Uri.withAppendedPath(CONTENT_URI, "fullmapticketslist");

        URI_MATCHER = new UriMatcher(-1);
        URI_MATCHER.addURI("com.ixvoza.glympseextension.database.BrirotoContentProvider.BrirotoExtensionAuthorityNew", "ticketlist/", TICKETS_URI_CODE);
        URI_MATCHER.addURI("com.ixvoza.glympseextension.database.BrirotoContentProvider.BrirotoExtensionAuthorityNew", "destinationslist/", DESTINATIONS_URI_CODE);
        URI_MATCHER.addURI("com.ixvoza.glympseextension.database.BrirotoContentProvider.BrirotoExtensionAuthorityNew", "userslist/", USERS_URI_CODE);
        URI_MATCHER.addURI("com.ixvoza.glympseextension.database.BrirotoContentProvider.BrirotoExtensionAuthorityNew", "fullmapticketslist/", FULL_MAP_URI_CODE);
    }

    /**
     * Created in onCreate; every operation opens its database from this helper.
     */
    private transient BrirotoDbHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int code = URI_MATCHER.match(uri);
        int rowsDeleted = -1;
        switch (code) {
            case TICKETS_URI_CODE: {
                // A null selection deletes every row; the return value is the number of rows
                // removed.
                rowsDeleted = db.delete("tickets_table",
                                        selection,
                                        selectionArgs);
                getContext().getContentResolver().notifyChange(FULL_MAP_TICKETS_URI, null);
                break;
            }
            case DESTINATIONS_URI_CODE: {
                rowsDeleted = db.delete("destinations_table",
                                        selection,
                                        selectionArgs);
                break;
            }
            case USERS_URI_CODE: {
                rowsDeleted = db.delete("users_table",
                                        selection,
                                        selectionArgs);
                break;
            }
            default:
                throw new UnsupportedOperationException("Delete for uri " + uri + " not supported!");

        }
        // The given URI is notified; ticket deletions also notify the full-map view above.
        if (uri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int code = URI_MATCHER.match(uri);
        Uri rowUri = null;
        // SQLiteDatabase.insert returns -1 on failure, which leaves rowUri null and sends no
        // notification.
        long rowId;
        switch (code) {
            case TICKETS_URI_CODE: {
                rowId = db.insert("tickets_table", null, values);
                if (rowId >= 0) {
                    // Example: a ticket stored with row id 7 yields ".../ticketlist/7";
                    // destination and user inserts return the list URI itself.
                    rowUri = Uri.withAppendedPath(uri, rowId + "");
                    getContext().getContentResolver().notifyChange(TICKETS_URI, null);
                    getContext().getContentResolver().notifyChange(FULL_MAP_TICKETS_URI, null);
                }
                break;
            }

            case DESTINATIONS_URI_CODE: {
                rowId = db.insert("destinations_table", null, values);
                if (rowId >= 0) {
                    rowUri = uri;
                    getContext().getContentResolver().notifyChange(DESTINATIONS_URI, null);
                }
                break;
            }

            case USERS_URI_CODE: {
                rowId = db.insert("users_table", null, values);
                if (rowId >= 0) {
                    rowUri = uri;
                    getContext().getContentResolver().notifyChange(USERS_URI, null);
                }
                break;
            }

            default:
                throw new UnsupportedOperationException("Insert for uri " + uri + " not supported!");

        }
        return rowUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new BrirotoDbHelper(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Strict mode makes the builder check the selection clause before the query is run.
        queryBuilder.setStrict(true);
        final SQLiteDatabase dataBase = dbHelper.getReadableDatabase();
        int code = URI_MATCHER.match(uri);
        Cursor cursor = null;
        switch (code) {
            case TICKETS_URI_CODE: {
                queryBuilder.setTables("tickets_table");
                cursor = queryBuilder.query(dataBase, projection, selection, selectionArgs, null,
                                            null, sortOrder);
                break;
            }

            case DESTINATIONS_URI_CODE: {
                queryBuilder.setTables("destinations_table");
                cursor = queryBuilder.query(dataBase, projection, selection, selectionArgs, null,
                                            null, sortOrder);
                break;
            }

            case USERS_URI_CODE: {
                queryBuilder.setTables("users_table");
                cursor = queryBuilder.query(dataBase, projection, selection, selectionArgs, null,
                                            null, sortOrder);
                break;
            }

            case FULL_MAP_URI_CODE: {
                // the latest ticket of every sender/receiver pair
                queryBuilder.setTables("(SELECT max("
                        + "entry_insertion_time"
                        + ") as max_insertion_time, entry_sender as max_sender, entry_receiver as max_receiver FROM " + "tickets_table"
                        + " GROUP BY "
                        + "entry_sender" + ", "
                        + "entry_receiver" + ") as x"
                        + " INNER JOIN " + "tickets_table" + " as y"
                        + " ON x.max_insertion_time = y."
                        + "entry_insertion_time"
                        + " AND x.max_sender IS y.entry_sender"
                        + " AND x.max_receiver IS y.entry_receiver");
                // An empty projection becomes null (all columns), and an empty selection or sort
                // order becomes null, so no WHERE or ORDER BY clause is added.
                cursor = queryBuilder.query(dataBase,
                                            (projection != null && projection.length > 0) ? projection : null,
                                            TextUtils.isEmpty(selection) ? null : selection,
                                            selectionArgs, null,
                                            null,
                                            TextUtils.isEmpty(sortOrder) ? null : sortOrder);

                break;
            }
        }
        if (cursor != null) {
            // The cursor watches the URI it was queried with, so a full-map cursor refreshes on
            // the extra FULL_MAP_TICKETS_URI notifications sent by ticket writes.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int code = URI_MATCHER.match(uri);
        int rowsUpdated = -1;
        switch (code) {
            case TICKETS_URI_CODE:
                rowsUpdated = db.update("tickets_table",
                                        contentValues,
                                        s,
                                        strings);
                // Ticket changes can alter which row is the latest for a pair, so the full-map
                // view is notified as well.
                getContext().getContentResolver().notifyChange(FULL_MAP_TICKETS_URI, null);
                break;


            case DESTINATIONS_URI_CODE:
                rowsUpdated = db.update("destinations_table",
                                        contentValues,
                                        s,
                                        strings);
                break;

            case USERS_URI_CODE:
                rowsUpdated = db.update("users_table",
                                        contentValues,
                                        s,
                                        strings);
                break;

            default:
                throw new UnsupportedOperationException("Update for uri " + uri + " not supported!");
        }
        if (uri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }
}
