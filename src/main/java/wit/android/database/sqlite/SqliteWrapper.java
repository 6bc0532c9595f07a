/*
 * Wraps the ContentResolver query, update, delete and insert calls. Each call first maps its Uri
 * through an optional authority translator, then handles SQLiteException in one place. A caught
 * exception is reported as an error. If its message is exactly "unable to open database file", it
 * is only warned about and the method returns its failure value; otherwise it is rethrown to the
 * caller. The column translator is used only by translateSlotIdColumnName, and a null translator
 * leaves its input unchanged.
 */
package wit.android.database.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;

public class SqliteWrapper implements ISqliteWrapper {
    private static final String TAG = "COMLib.SqliteWrapper";
    private static final String SQLITE_EXCEPTION_DETAIL_MESSAGE = "unable to open database file";
    /**
     * Either translator may be null; each use checks for null and, if so, returns the input as it
     * is.
     */
    private IContentAuthorityTranslator mAuthorityTranslator;
    private IContentColumnTranslator mColumnTranslator;

    public SqliteWrapper() {
        //default constructor
        mAuthorityTranslator = null;
        mColumnTranslator = null;
    }

    public SqliteWrapper(IContentAuthorityTranslator authorityTranslator, IContentColumnTranslator columnTranslator) {
        mAuthorityTranslator = authorityTranslator;
        mColumnTranslator = columnTranslator;
    }

    /**
     * @see ISqliteWrapper#query(Context, ContentResolver, Uri, String[], String, String[], String)
     */
    @Override
    public Cursor query(Context context, ContentResolver cr, Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {

        uri = translate(uri);
        // Stays null when the exception is swallowed, so callers must handle a null cursor.
        Cursor cursor = null;

        try {
            cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "checkSQLiteException | catch a SQLiteException when query", e);
            checkSQLiteException(e);
        }
        return cursor;

    }

    /**
     * @see ISqliteWrapper#update(Context, ContentResolver, Uri, ContentValues, String, String[])
     */
    @Override
    public int update(Context context, ContentResolver cr, Uri uri, ContentValues values,
                      String where, String[] selectionArgs) {

        uri = translate(uri);

        // Stays -1 only when checkSQLiteException swallowed the exception; any other
        // SQLiteException leaves this method by throwing.
        int result = -1;
        try {
            result = cr.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "checkSQLiteException | catch a SQLiteException when update", e);
            checkSQLiteException(e);
        }
        return result;

    }

    /**
     * @see ISqliteWrapper#delete(Context, ContentResolver, Uri, String, String[])
     */
    @Override
    public int delete(Context context, ContentResolver cr, Uri uri, String where,
                      String[] selectionArgs) {

        uri = translate(uri);

        int result = -1;
        try {
            result = cr.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "checkSQLiteException | catch a SQLiteException when delete", e);
            checkSQLiteException(e);
        }
        return result;

    }

    /**
     * @see ISqliteWrapper#insert(Context, ContentResolver, Uri, ContentValues)
     */
    @Override
    public Uri insert(Context context, ContentResolver cr, Uri uri, ContentValues values) {

        uri = translate(uri);

        // Null here means either the resolver's own null result or a swallowed open failure.
        Uri result = null;
        try {
            result = cr.insert(uri, values);
        } catch (SQLiteException e) {
            ReportManagerAPI.error(TAG, "checkSQLiteException | catch a SQLiteException when insert", e);
            checkSQLiteException(e);
        }
        return result;

    }

    /**
     * @see ISqliteWrapper#translateSlotIdColumnName(String)
     */
    @Override
    public String translateSlotIdColumnName(String columnName) {

        // Uses the column translator, not mAuthorityTranslator; with none set, "slot_id" comes
        // back as "slot_id".
        return (mColumnTranslator != null) ? mColumnTranslator.translate(columnName) : columnName;
    }

    /**
     * @see ISqliteWrapper#translateContentAuthority(Uri)
     */
    @Override
    public Uri translateContentAuthority(Uri contentAuthority) {

        return (mAuthorityTranslator != null) ? mAuthorityTranslator.translate(contentAuthority) : contentAuthority;
    }

    /**
     * Applies the same mapping as translateContentAuthority and runs before each of the four
     * resolver calls.
     */
    private Uri translate(Uri uri) {

        return (mAuthorityTranslator != null) ? mAuthorityTranslator.translate(uri) : uri;
    }

    /**
     * Each caller reports the error before this check, so a rethrown exception is logged once as
     * an error, and a swallowed one also gets a warning.
     */
    private void checkSQLiteException(SQLiteException e) {

        if (isLowMemory(e)) {
            ReportManagerAPI.warn(TAG, "checkSQLiteException | isLowMemory");
        } else {
            throw e;
        }
    }

    private static boolean isLowMemory(SQLiteException e) {
        // Needs an exact, case-sensitive match on the whole message; any extra text means the
        // exception is rethrown.
        return e.getMessage().equals(SQLITE_EXCEPTION_DETAIL_MESSAGE);
    }

}
