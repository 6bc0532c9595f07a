package wit.android.database.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public interface ISqliteWrapper {

    /**
     * Query the given URI, returning a {@link Cursor} over the result set.
     *
     * @param context the Context
     * @param cr      the ContentResolver to query
     * @param uri     the Uri presenting the database table.
     * @return the Cursor which the returned database query.
     */
    Cursor query(Context context, ContentResolver cr, Uri uri,
                 String[] projection, String selection, String[] selectionArgs,
                 String sortOrder);

    /**
     * Update the given Uri. the Context, ContentResolver and Uri.
     *
     * @param context       the Context
     * @param cr            the ContentResolver to query
     * @param uri           the Uri presenting the database table.
     * @param values        the ContentValues for updating the database record
     * @param where         the SQLite where statement
     * @param selectionArgs The arguments to the where clause of SQLite where statement
     * @return the number of rows updated or -1 if error occurs.
     */
    int update(Context context, ContentResolver cr, Uri uri,
               ContentValues values, String where, String[] selectionArgs);

    /**
     * Delete the given Uri. the Context, ContentResolver to delete the database
     * rows.
     *
     * @param context       the Context
     * @param cr            the ContentResolver to query
     * @param uri           the Uri presenting the database table.
     * @param where         the SQLite where statement
     * @param selectionArgs The arguments to the where clause of SQLite where
     *                      statement
     * @return the number of rows deleted or -1 if error occurs.
     */
    int delete(Context context, ContentResolver cr, Uri uri,
               String where, String[] selectionArgs);

    /**
     * Insert a database record to the database. the Context, ContentResolver to
     * insert the rows.
     *
     * @param context the Context
     * @param cr      the ContentResolver to query
     * @param uri     the Uri presenting the database table.
     * @param values  the ContentValues for updating the database record
     * @return the Uri for the row or NULL if any error occurs
     */
    Uri insert(Context context, ContentResolver cr, Uri uri, ContentValues values);


    /**
     * Translate Column of content authority to the Column provided by Content Provider application.
     *
     * @param columnName Column Name
     * @return the translated Column Name
     */
    String translateSlotIdColumnName(String columnName);

    /**
     * Translate the URI of content authority.
     *
     * @param contentAuthority URI of content authority.
     * @return the translated URI of content authority
     */
    Uri translateContentAuthority(Uri contentAuthority);

}
