/*
 * Exposes the app's SQLite tables to other components as a ContentProvider, resolving each
 * incoming URI through a static UriMatcher to an integer code that every CRUD method switches on
 * to pick a table and a WHERE clause. Single-row URIs carry their key (row id, varmap key or speed
 * dial slot) as the last path segment, while collection URIs pass the caller's selection through.
 * Reads of the search table add a search_temporary_id = 0 condition and a computed alphabetical
 * bucket column used for ordering. Image and audio rows are served as file descriptors by
 * re-running query and spooling the blob to a temporary cache file. Cursors are registered for
 * change notifications on the queried URI, and update and delete notify that URI whenever rows
 * changed; insert notifies only for CALLPLUS_EXCHANGED rows. mDbHelper is created in onCreate,
 * which the framework runs before any other call, and every method opens its database from it.
 */
package com.ixvoza.callplus.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class CallPlusProvider extends ContentProvider {
    /**
     * Every public URI below is built on this authority, so it must equal the authority the
     * provider is registered under, and changing it changes every client URI.
     */
    public static final String AUTHORITY = "com.ixvoza.callplus.provider.authority";
    private static final String LOGTAG = CallPlusProvider.class.getName();
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    private static final int VARMAPS = 5;
    private static final int VARMAP = 6;
    private static final int CALLPLUS_EXCHANGED = 1;
    private static final int CALLPLUS_EXCHANGED_SINGLE_ROW = 2;
    private static final int CALLPLUS_EXCHANGED_IMAGE_SINGLE_ROW = 3;
    private static final int CALLPLUS_EXCHANGED_AUDIO_SINGLE_ROW = 4;
    private static final int SEARCH_CONTACT = 10;
    private static final int SEARCH_CONTACT_MULTIPLE = 9;
    private static final int SEARCH_DIALER = 12;
    private static final int SEARCH_DIALER_MULTIPLE = 11;
    private static final int SPEED_DIAL = 14;
    private static final int SPEED_DIALS = 15;
    private static final int SEARCH_NUMBER = 16;
    private static final int SEARCH_CONTACT_NUMBER = 17;
    private static final int QUICK_MESSAGE = 18;
    private static final int QUICK_MESSAGES = 19;
    private static final int SEARCH_CONTACT_EXPANDABLE_ONLY = 13;
    private static final int GROUP_CALLS = 7;
    private static final int GROUP_CALL = 8;

    /**
     * These paths serve both to register matcher patterns and to build the public URIs, so a
     * change here must keep both in step; the search paths share the "search/" prefix of
     * SEARCH_URI.
     */
    private static final String CALLPLUS_PATH = "callplus";
    private static final String VARMAP_PATH = "varmap";
    private static final String IMAGE_PATH = "image";
    private static final String AUDIO_PATH = "audio";
    private static final String SEARCH_PATH = "search";
    private static final String SEARCH_CONTACT_PATH = "search/search_contact";
    private static final String SEARCH_NUMBER_PATH = "search/search_number";
    private static final String SEARCH_CONTACT_NUMBER_PATH = "search/search_contact_number";
    private static final String SEARCH_CONTACT_PATH_EXPANDABLE_ONLY = "search/search_contact_distinct";
    private static final String SEARCH_DIALER_PATH = "search/search_dialer";
    private static final String SPEED_DIAL_PATH = "speed_dial";

    /**
     * With NO_MATCH as the root code, an unregistered URI matches -1 and falls into each method's
     * default branch.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        //UriMatcher gestores
        mUriMatcher.addURI(AUTHORITY, VARMAP_PATH + "/", VARMAPS);
        // "*" matches exactly one segment of any text, so a URI such as varmap/theme resolves to
        // VARMAP and the key "theme" is read back with getLastPathSegment.
        mUriMatcher.addURI(AUTHORITY, VARMAP_PATH + "/*", VARMAP);
        mUriMatcher.addURI(AUTHORITY, CALLPLUS_PATH + "/", CALLPLUS_EXCHANGED);
        mUriMatcher.addURI(AUTHORITY, CALLPLUS_PATH + "/*", CALLPLUS_EXCHANGED_SINGLE_ROW);
        mUriMatcher.addURI(AUTHORITY, IMAGE_PATH + "/*", CALLPLUS_EXCHANGED_IMAGE_SINGLE_ROW);
        mUriMatcher.addURI(AUTHORITY, AUDIO_PATH + "/*", CALLPLUS_EXCHANGED_AUDIO_SINGLE_ROW);
        mUriMatcher.addURI(AUTHORITY, SEARCH_CONTACT_PATH + "/", SEARCH_CONTACT_MULTIPLE);
        mUriMatcher.addURI(AUTHORITY, SEARCH_CONTACT_PATH + "/*", SEARCH_CONTACT);
        mUriMatcher.addURI(AUTHORITY, SEARCH_DIALER_PATH + "/", SEARCH_DIALER_MULTIPLE);
        mUriMatcher.addURI(AUTHORITY, SEARCH_DIALER_PATH + "/*", SEARCH_DIALER);
        mUriMatcher.addURI(AUTHORITY, SEARCH_CONTACT_NUMBER_PATH + "/", SEARCH_CONTACT_NUMBER);
        mUriMatcher.addURI(AUTHORITY, SEARCH_CONTACT_NUMBER_PATH + "/*", SEARCH_CONTACT_NUMBER);

        mUriMatcher.addURI(AUTHORITY, SEARCH_CONTACT_PATH_EXPANDABLE_ONLY + "/", SEARCH_CONTACT_EXPANDABLE_ONLY);
        mUriMatcher.addURI(AUTHORITY, SPEED_DIAL_PATH + "/", SPEED_DIALS);
        mUriMatcher.addURI(AUTHORITY, SPEED_DIAL_PATH + "/*", SPEED_DIAL);

        // Only the single-segment form is registered, so this search is always reached with a
        // trailing segment.
        mUriMatcher.addURI(AUTHORITY, SEARCH_NUMBER_PATH + "/*", SEARCH_NUMBER);

        // Unlike the other table paths these two are registered without a trailing slash.
        mUriMatcher.addURI(AUTHORITY, "quick_messages/*", QUICK_MESSAGE);
        mUriMatcher.addURI(AUTHORITY, "quick_messages", QUICK_MESSAGES);
    }

    public static final Uri CALLPLUS_URI = Uri.withAppendedPath(CONTENT_URI, CALLPLUS_PATH);
    public static final Uri VARMAP_URI = Uri.withAppendedPath(CONTENT_URI, VARMAP_PATH);
    public static final Uri IMAGE_URI = Uri.withAppendedPath(CONTENT_URI, IMAGE_PATH);
    public static final Uri AUDIO_URI = Uri.withAppendedPath(CONTENT_URI, AUDIO_PATH);
    public static final Uri SEARCH_URI = Uri.withAppendedPath(CONTENT_URI, SEARCH_PATH);
    public static final Uri SEARCH_CONTACT_URI = Uri.withAppendedPath(CONTENT_URI, SEARCH_CONTACT_PATH);
    public static final Uri SEARCH_CONTACT_NUMBER_URI = Uri.withAppendedPath(CONTENT_URI, SEARCH_CONTACT_NUMBER_PATH);

    public static final Uri SEARCH_CONTACT_URI_EXPANDABLE_ONLY = Uri.withAppendedPath(CONTENT_URI, SEARCH_CONTACT_PATH_EXPANDABLE_ONLY);
    public static final Uri SEARCH_DIALER_URI = Uri.withAppendedPath(CONTENT_URI, SEARCH_DIALER_PATH);
    public static final Uri SPEED_DIAL_URI = Uri.withAppendedPath(CONTENT_URI, SPEED_DIAL_PATH);

    public static final Uri SEARCH_NUMBER_URI = Uri.withAppendedPath(CONTENT_URI, SEARCH_NUMBER_PATH);

    /**
     * Shared by every operation; each call asks it for a readable or writable database instead of
     * holding a database reference.
     */
    protected transient CallPlusSQLiteHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // Returning true reports a successful load; the helper is only constructed here, and the
        // database itself is opened by the first getReadableDatabase or getWritableDatabase call.
        mDbHelper = new CallPlusSQLiteHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        assert db != null;
        Cursor cursor;

        // For the search branches this is the decoded text or number the user typed, for example
        // "ann smi" from search/search_contact/ann%20smi.
        String lastPathSeg = (uri==null)?null:uri.getLastPathSegment();

        // Fragments for the CASE expressions below; each expression ends with an AS alias so it
        // can sit in a column list and be named in ORDER BY.
        final String CASE_WHEN_PREF = "CASE WHEN ";
        final String CASE_WHEN_MID = " THEN ";
        final String CASE_WHEN_ELSE = " ELSE ";
        final String CASE_WHEN_SUF = " END ";

        final String NAMESORT = "search_display_name_sorted";
        //filtro para contactos que queremos que este expandidos por solicitar onlyexpandables
        final String NUMAP_COUNT = "COUNT(search_number)";
        final String AS = " AS ";
        final String numAp = NUMAP_COUNT+AS+"search_number_count";
        // names starting with '+' get order 1, with a digit order 2, anything else order 0
        final String alphabeticallyCaseProj =  CASE_WHEN_PREF + "UPPER(substr("+NAMESORT+",1,1)) LIKE '+%'" +CASE_WHEN_MID +"1 WHEN UPPER(substr("+NAMESORT+",1,1)) BETWEEN '0' AND '9'"+ CASE_WHEN_MID +"2" +CASE_WHEN_ELSE +"0"+CASE_WHEN_SUF+"AS search_alphabetically_order_idx";
        // super primary numbers get 3, mobile numbers 1, anything else 0
        final String mobileCaseProj =  CASE_WHEN_PREF + "search_is_super_primary >0" +CASE_WHEN_MID +"3 WHEN search_number_type=2"
                + CASE_WHEN_MID +"1"
                + CASE_WHEN_ELSE +"0"+CASE_WHEN_SUF+"AS search_mobile_number_order_idx";

        // Pieces of the raw SELECT built in the expandable-only branch, where TABLE_ORDERED is the
        // alias of the inner subquery.
        final String projPrefix = "SELECT *, ";
        final String fromPrefix = " FROM ";
        final String TABLE_ORDERED = "TABLE_ORDERED";
        // Every branch that reads the search table alone restricts it to rows whose
        // search_temporary_id equals 0, bound as the string "0" from Long.toString(0L).
        final String param_temporary_id = "search_temporary_id";
        switch (mUriMatcher.match(uri)) {
            case VARMAPS:
                // Collection form: the caller's selection, arguments and order are passed to the
                // varmap table unchanged.
                cursor = db.query("varmap", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case VARMAP:
                // Single key form: any caller selection is replaced by an equality test on varkey
                // with the key from the URI.
                cursor = db.query("varmap", projection, "varkey = ?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
                break;

            case CALLPLUS_EXCHANGED:
                cursor = db.query("callplus_exchanged", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case CALLPLUS_EXCHANGED_SINGLE_ROW:
                cursor = db.query("callplus_exchanged", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
                break;

            case CALLPLUS_EXCHANGED_IMAGE_SINGLE_ROW: {
                Logger.d(LOGTAG, "Querying image... " + uri);
                // A null projection defaults to contact_number and picture; createPfdFromUri
                // queries with a null projection and relies on this default to find the blob
                // column.
                String[] imageProjection = (projection == null) ? new String[] { "contact_number", "picture" } : projection;
                cursor = db.query("callplus_exchanged", imageProjection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null, sortOrder);
                break;
            }

            case CALLPLUS_EXCHANGED_AUDIO_SINGLE_ROW: {
                Logger.d(LOGTAG, "Querying audio... " + uri);
                // A null projection defaults to the single voice message column, which
                // createPfdFromUri then reads as the blob.
                String[] audioProjection = (projection == null) ? new String[] { "unanswered_voicemessage" } : projection;
                cursor = db.query("callplus_exchanged", audioProjection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null, sortOrder);
                break;
            }

            case SEARCH_CONTACT: {
                // The term is split with StringUtils.splitSpaces; two or more pieces take the
                // per-term AND branch, otherwise the whole segment is used as one term.
                String[] terms = (lastPathSeg == null) ? null : StringUtils.splitSpaces(lastPathSeg);
                LinkedList<String> ar_param = new LinkedList<>();
                String where;
                // Example: "ann smi" yields "(<six name LIKEs> AND <six name LIKEs>) AND
                // search_temporary_id=?" bound to six "ann%", six "smi%" and "0", 13 arguments in
                // all.
                if (terms != null && terms.length >= 2) {
                    // every term has to match the start of one of the name parts
                    String singleWhere = "((search_name1 LIKE ?) OR (search_name2 LIKE ?) OR (search_name3 LIKE ?) OR (search_name4 LIKE ?) OR (search_name5 LIKE ?) OR (search_namelast LIKE ?))";
                    StringBuilder sb = new StringBuilder();
                    for (String term : terms) {
                        if (sb.length() == 0) {
                            sb.append('(');
                        } else {
                            sb.append(" AND ");
                        }
                        sb.append(singleWhere);
                        // Six arguments per term because singleWhere has six placeholders; if the
                        // columns in singleWhere change, this count must change too or every later
                        // binding shifts.
                        for (int i = 0; i < 6; i++) {
                            ar_param.add(term + "%");
                        }
                    }
                    sb.append(')');
                    sb.append(" AND ");
                    sb.append(param_temporary_id);
                    sb.append("=?");
                    // The last argument always binds the search_temporary_id placeholder, so it
                    // must be added after all term arguments.
                    ar_param.add(Long.toString(0L));
                    where = sb.toString();
                } else {
                    where = "((search_display_name_normalized LIKE ?) OR ((search_number LIKE ?) OR (search_norm_number LIKE ?))) AND (search_temporary_id=?)";
                    // Single-term path: the trimmed text is matched anywhere in the normalized
                    // display name, the number or the normalized number, so "600" binds "%600%"
                    // three times and then "0".
                    String likePar = (lastPathSeg == null) ? null : lastPathSeg.trim();
                    for (int i = 0; i < 3; i++) {
                        ar_param.add("%" + likePar + "%");
                    }
                    ar_param.add(Long.toString(0L));
                }
                String[] multiprojection_selectcontactbynumber;
                // A null projection becomes "*" plus the bucket CASE column; a given projection
                // gets the CASE column appended. The column must always be present because orderBy
                // refers to its alias.
                if (projection == null) {
                    multiprojection_selectcontactbynumber = new String[] { "*",alphabeticallyCaseProj } ;
                } else {
                    LinkedList<String> ar_proj = new LinkedList<>(Arrays.asList(projection));
                    ar_proj.add(alphabeticallyCaseProj);
                    multiprojection_selectcontactbynumber = ar_proj.toArray(new String[0]);
                }
                Logger.d(LOGTAG, "Contact search query using WHERE '" + where + "' and parameters (" + Arrays.toString(ar_param.toArray(new String[0])) + ")");
                // Rows sort first by bucket, letters (0) before '+' (1) before digits (2), and the
                // caller's sortOrder only breaks ties inside a bucket.
                String orderBy = "search_alphabetically_order_idx ASC"+ (sortOrder!=null ? ", "+sortOrder:"");

                cursor = db.query("search", multiprojection_selectcontactbynumber, where, ar_param.toArray(new String[0]), null, null,orderBy);
                break;
            }

            case SEARCH_DIALER: {
                String[] terms = (lastPathSeg == null) ? null : StringUtils.splitSpaces(lastPathSeg);
                // Dialer matching is substring based ("%term%") over the number and seven
                // name-number columns, unlike the prefix match on names used by SEARCH_CONTACT.
                String singleWhere = "((search_number LIKE ?) OR (search_name_number1 LIKE ?) OR (search_name_number2 LIKE ?) OR (search_name_number3 LIKE ?) OR (search_name_number4 LIKE ?) OR (search_name_number5 LIKE ?) OR (search_name_numberlast LIKE ?))";
                LinkedList<String> ar_param = new LinkedList<>();
                String where;
                if (terms != null && terms.length >= 2) {
                    // every term has to appear in the number or in one of the name parts
                    StringBuilder sb = new StringBuilder();
                    for (String term : terms) {
                        if (sb.length() == 0) {
                            sb.append('(');
                        } else {
                            sb.append(" AND ");
                        }
                        sb.append(singleWhere);
                        // Seven arguments per term to fill singleWhere's seven placeholders; "12
                        // ab" gives seven "%12%", seven "%ab%" and "0", 15 arguments in all.
                        for (int i = 0; i < 7; i++) {
                            ar_param.add("%" + term + "%");
                        }
                    }
                    sb.append(')');
                    sb.append(" AND ");
                    sb.append(param_temporary_id);
                    sb.append("=?");
                    ar_param.add(Long.toString(0L));
                    where = sb.toString();
                } else {
                    where = "(" + singleWhere + ") AND (" + param_temporary_id + "=?)";
                    // Single-term path uses the segment as is, without trimming: seven copies of
                    // "%<segment>%" and then "0", eight arguments.
                    for (int i = 0; i < 7; i++) {
                        ar_param.add("%" + lastPathSeg + "%");
                    }
                    ar_param.add(Long.toString(0L));
                }
                String[] multiprojection_selectcontactbynumber;
                if (projection == null) {
                    multiprojection_selectcontactbynumber = new String[] { "*",alphabeticallyCaseProj } ;
                } else {
                    LinkedList<String> ar_proj = new LinkedList<>(Arrays.asList(projection));
                    ar_proj.add(alphabeticallyCaseProj);
                    multiprojection_selectcontactbynumber = ar_proj.toArray(new String[0]);
                }
                Logger.d(LOGTAG, "Dialer search query using WHERE '" + where + "' and parameters (" + Arrays.toString(ar_param.toArray(new String[0])) + ")");
                String orderBy = "search_alphabetically_order_idx ASC"+ (sortOrder!=null ? ", "+sortOrder:"");

                cursor = db.query("search", multiprojection_selectcontactbynumber, where, ar_param.toArray(new String[0]), null, null,orderBy);
                break;
            }

            case SEARCH_CONTACT_MULTIPLE:
            case SEARCH_DIALER_MULTIPLE:{
                String[] multiprojection_selectcontactbynumber;
                // The caller's clause gets " AND " appended so the temporary id test can follow
                // it; an empty or null selection starts from an empty string.
                String selectionwhere1 = TextUtils.isEmpty(selection)? "" : selection+" AND ";
                String[] paramselection1 = selectionArgs;

                //Añadir en query search_temporary_id
                if (!selectionwhere1.contains(param_temporary_id)) {
                    // Example: selection "search_contact_id=?" with ["5"] becomes
                    // "search_contact_id=? AND search_temporary_id=?" with ["5", "0"]; a null
                    // selection gives "search_temporary_id=?" with ["0"].
                    selectionwhere1 +=param_temporary_id+"=?";
                    ArrayList<String> ar_par = ((selectionArgs != null)?new ArrayList<String>(Arrays.asList(selectionArgs)):new ArrayList<String>());
                    ar_par.add(Long.toString(0L));
                    paramselection1 = ar_par.toArray(new String[0]);
                }else{
                    // The check is a plain text search, so any selection that mentions
                    // search_temporary_id, such as "search_temporary_id>0", is passed through
                    // untouched and no "0" argument is added.
                    selectionwhere1 = selection;
                    paramselection1 = selectionArgs;
                }
                if (projection == null) {
                    multiprojection_selectcontactbynumber = new String[] { "*",alphabeticallyCaseProj } ;
                } else {
                    LinkedList<String> ar_proj = new LinkedList<>(Arrays.asList(projection));
                    ar_proj.add(alphabeticallyCaseProj);
                    multiprojection_selectcontactbynumber = ar_proj.toArray(new String[0]);
                }
                Logger.d(LOGTAG, "Contact query using WHERE '" + selectionwhere1 + "' and parameters (" + Arrays.toString(paramselection1) + ")");
                String orderBy = "search_alphabetically_order_idx ASC"+ (sortOrder!=null ? ", "+sortOrder:"");

                cursor = db.query("search", multiprojection_selectcontactbynumber, selectionwhere1, paramselection1, null, null,orderBy);
                break;}

            // Returns one row per contact, with the number of search rows that contact has, for
            // the expandable contact list.
            case SEARCH_CONTACT_EXPANDABLE_ONLY:
            {
                String selectionwhere1 = TextUtils.isEmpty(selection)? "" : selection+" AND ";
                String[] paramselection1 = selectionArgs;

                //Añadir en query search_temporary_id
                if (!selectionwhere1.contains(param_temporary_id)) {
                    selectionwhere1 +=param_temporary_id+"=?";
                    ArrayList<String> ar_par = ((selectionArgs != null)?new ArrayList<String>(Arrays.asList(selectionArgs)):new ArrayList<String>());
                    ar_par.add(Long.toString(0L));
                    paramselection1 = ar_par.toArray(new String[0]);
                }else{
                    selectionwhere1 = selection;
                    paramselection1 = selectionArgs;
                }

                String contactGr = "search_contact_id";

                // The inner query takes every search row plus both index columns; "WHERE 0=0"
                // matches all rows, so all filtering happens in the outer query, and the rows are
                // pre-sorted by contact and mobile index.
                String inq = "SELECT *," + alphabeticallyCaseProj+","+ mobileCaseProj + " FROM search WHERE 0=0 ORDER BY search_contact_id,search_mobile_number_order_idx ASC";
                // The outer query applies the caller's selection plus the temporary id test to
                // TABLE_ORDERED, groups by contact to produce search_number_count, and sorts by
                // bucket and then by sorted name with COLLATE LOCALIZED, the locale-aware
                // collation Android's SQLite provides. This branch builds its own column list and
                // order, so projection and sortOrder have no effect here.
                String comp_queq = projPrefix + numAp + fromPrefix+
                        "("+ inq + ") AS " + TABLE_ORDERED + " WHERE " + selectionwhere1+" GROUP BY "+ TABLE_ORDERED + "."+ contactGr
                        +" ORDER BY "+ TABLE_ORDERED + ".search_alphabetically_order_idx ASC, " + TABLE_ORDERED + "." + NAMESORT + " COLLATE LOCALIZED ASC";

                cursor = db.rawQuery(comp_queq, paramselection1);
                break;
            }
            case SPEED_DIAL: {
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                // LEFT OUTER keeps speed dial slots whose stored phone number matches no search
                // row; for those slots the search columns come back null.
                queryBuilder.setTables("speed_dial LEFT OUTER JOIN search ON speed_dial_phone_number=search_number");

                // Grouping by speed_dial_number gives one row per slot even when several search
                // rows share the number; the slot comes from the last segment and any caller
                // selection is replaced.
                cursor = queryBuilder.query(db, projection, "speed_dial_number = ?", new String[] { uri.getLastPathSegment() }, "speed_dial_number", null, sortOrder);
                break;
            }

            case SPEED_DIALS: {
                SQLiteQueryBuilder queryBuilder2 = new SQLiteQueryBuilder();
                queryBuilder2.setTables("speed_dial LEFT OUTER JOIN search ON speed_dial_phone_number=search_number");

                // The same join over all slots, filtered by the caller's selection and still
                // grouped so each slot appears once.
                cursor = queryBuilder2.query(db, projection, selection, selectionArgs, "speed_dial_number", null, sortOrder);
                break;
            }

            case GROUP_CALLS:
                // group_call rows are read with the caller's arguments unchanged.
                cursor = db.query("group_call", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case GROUP_CALL:
                cursor = db.query("group_call", projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
                break;

            case SEARCH_NUMBER:
                // The same temporary id handling as the listing branches, but the caller's
                // projection and order go to the search table as given, with no bucket column.
                String selectionwhere2 = TextUtils.isEmpty(selection)? "" : selection+" AND ";
                String[] paramselection2 = selectionArgs;

                //Añadir en query search_temporary_id
                if (!selectionwhere2.contains(param_temporary_id)) {
                    selectionwhere2 +=param_temporary_id+"=?";
                    ArrayList<String> ar_par = ((selectionArgs != null)?new ArrayList<String>(Arrays.asList(selectionArgs)):new ArrayList<String>());
                    ar_par.add(Long.toString(0L));
                    paramselection2 = ar_par.toArray(new String[0]);
                }else{
                    selectionwhere2 = selection;
                    paramselection2 = selectionArgs;
                }

                cursor = db.query("search", projection, selectionwhere2, paramselection2, null, null, sortOrder);
                break;

            case SEARCH_CONTACT_NUMBER:
                LinkedList<String> selArgs = new LinkedList<String>();
                // A null or empty segment logs an error and leaves cursor null, which also skips
                // setNotificationUri below.
                if (!TextUtils.isEmpty(lastPathSeg)) {
                    String searchLast7 = null;
                    String normalizedSearchLast7 = null;
                    String subSelection;
                    // Numbers longer than seven characters are compared on their last seven only:
                    // "+34600123456" becomes "0123456" and is tested against substr(search_number,
                    // -7) and substr(search_norm_number, -7). Shorter numbers must equal either
                    // column exactly.
                    if(lastPathSeg.length()>7){ //Check the last 7 numbers
                        lastPathSeg=lastPathSeg.substring(lastPathSeg.length()-7);
                        searchLast7 = "substr(" + "search_number" + ", -7)"+ AS+"search_number_last_7";
                        normalizedSearchLast7 = "substr(" + "search_norm_number" + ", -7)"+ AS+"search_number_last_7_normalized";
                        // The WHERE uses the result aliases defined in the raw SELECT below, which
                        // SQLite resolves; that is why this path uses rawQuery with the substr
                        // columns in the column list.
                        subSelection = "(search_number_last_7 = ? OR search_number_last_7_normalized = ? )AND (search_temporary_id=?)";

                    }else{
                        subSelection = "(" + "search_number" + " = ? OR " + "search_norm_number" + " = ? )AND (search_temporary_id=?)";
                    }
                    // Two copies of the number fill the raw and normalized comparisons, then "0"
                    // binds search_temporary_id.
                    for (int i = 0; i < 2; i++) {
                        selArgs.add(lastPathSeg);
                    }
                    selArgs.add(Long.toString(0L));

                    Logger.d(LOGTAG, "Contact query using WHERE '" + subSelection + "' and parameters (" + Arrays.toString(selArgs.toArray(new String[0])) + ")");
                    if(TextUtils.isEmpty(searchLast7)) { //Không cần check 7 số cuối
                        // The exact-match path goes through db.query, so the caller's projection
                        // applies; a null sortOrder is passed as an empty string.
                        cursor = db.query("search", projection, subSelection, selArgs.toArray(new String[0]), null, null, (sortOrder == null ? "" : sortOrder));
                    }else{
                        Logger.d(LOGTAG, "Contact query using the last 7 numbers!");
                        // The raw path selects every column plus both last-7 alias columns, so the
                        // caller's projection has no effect, and sortOrder is appended after the
                        // WHERE.
                        String sql = "SELECT *," + searchLast7 + "," + normalizedSearchLast7+ " FROM " + "search" + " WHERE " + subSelection + (sortOrder == null ? "" : "ORDER BY " + sortOrder);

                        cursor = db.rawQuery(sql,selArgs.toArray(new String[selArgs.size()]));

                    }
                }else{
                    Logger.e(LOGTAG, "The SEARCH_CONTACT_NUMBER_URI must be used with the number!!!");
                    cursor = null;

                }
                break;

            case QUICK_MESSAGES:
            {
                // Quick messages are read with the caller's selection and order through a query
                // builder over the single table.
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("quick_messages");

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            default:
                // Reached for -1 and for any match code that has no branch in this switch.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        if (cursor != null) {
            // The cursor reports changes when a notifyChange is sent for this uri, or for a URI
            // under it, as update, delete and the CALLPLUS_EXCHANGED insert do.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rows = 0;
        switch (mUriMatcher.match(uri)) {
            case SEARCH_CONTACT_MULTIPLE:
                if (values != null && values.length > 0) {

                    SQLiteDatabase db = mDbHelper.getWritableDatabase();
                    // All inserts share one transaction so the batch is kept or discarded as a
                    // whole; the non-exclusive mode still lets other connections read during it.
                    db.beginTransactionNonExclusive();
                    try {
                        for (ContentValues val : values) {
                            if (db.insert("search", null, val) < 0) {
                                // A failed insert resets the count to 0 and stops the loop, so
                                // setTransactionSuccessful is skipped and endTransaction rolls
                                // back earlier rows too: with three values and a failing second
                                // one, nothing is kept and 0 is returned.
                                rows = 0;
                                break;
                            }
                            rows++;
                        }

                        if (rows > 0) {
                            db.setTransactionSuccessful();
                        }
                    } finally {
                        // Ending the transaction in finally closes it even when insert throws.
                        db.endTransaction();
                    }
                    break;
                }
                // no values: handled by the default implementation
            default:
                // The framework's default bulkInsert calls insert once per value and returns the
                // count, so an empty search batch returns 0 without opening a transaction.
                rows = super.bulkInsert(uri, values);
        }
        return rows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri = null;
        long id;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        switch (mUriMatcher.match(uri)) {
            case VARMAPS:
                // replace first removes any row that conflicts on a unique or primary key, so
                // writing an existing key again overwrites that entry.
                id = db.replace("varmap", null, values);
                newUri = Uri.withAppendedPath(uri, id + "");
                break;

            case CALLPLUS_EXCHANGED:
                id = db.replace("callplus_exchanged", null, values);
                // Only this branch checks the id and sends a notification, and it sends it on the
                // new row URI rather than on the table URI.
                if (id >= 0) {
                    newUri = Uri.withAppendedPath(uri, id + "");
                    ContentResolver cr = getContext().getContentResolver();
                    cr.notifyChange(newUri, null);
                }
                break;
            case QUICK_MESSAGES:
                // Plain insert: a conflicting row makes insert return -1 instead of being
                // replaced.
                id = db.insert("quick_messages", null, values);
                newUri = Uri.withAppendedPath(uri, id + "");
                break;
            case GROUP_CALLS:
                id = db.replace("group_call", null, values);
                newUri = Uri.withAppendedPath(uri, id + "");
                break;
            case SPEED_DIALS:
                id = db.replace("speed_dial", null, values);
                newUri = Uri.withAppendedPath(uri, id + "");
                break;

            case SEARCH_CONTACT_MULTIPLE:
                // Search rows are written one at a time through the listing URI, the same URI
                // bulkInsert uses for batches.
                id = db.replace("search", null, values);
                newUri = Uri.withAppendedPath(uri, id + "");
                break;
            default:
                throw new UnsupportedOperationException("Insert for uri " + uri + " not supported!");
        }
        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int ris = 0;
        switch (mUriMatcher.match(uri)) {
            case VARMAPS:
                ris = db.update("varmap", values, selection, selectionArgs);
                break;

            case VARMAP:
                // The key in the URI is bound as an argument, so keys containing SQL characters
                // are matched literally.
                ris = db.update("varmap", values, "varkey= ?", new String[] { uri.getLastPathSegment() });
                break;

            case CALLPLUS_EXCHANGED:
                ris = db.update("callplus_exchanged", values, selection, selectionArgs);
                break;

            case CALLPLUS_EXCHANGED_SINGLE_ROW:
                ris = db.update("callplus_exchanged", values, "_id= ?", new String[] { uri.getLastPathSegment() });
                break;
            case QUICK_MESSAGE:
                ris = db.update("quick_messages", values, "_id=?", new String[] { uri.getLastPathSegment() });
                break;
            case GROUP_CALLS:
                ris = db.update("group_call", values, selection, selectionArgs);
                break;
            case GROUP_CALL:
                ris = db.update("group_call", values, "_id= ?", new String[] { uri.getLastPathSegment()} );
                break;
            case SPEED_DIALS:
                ris = db.update("speed_dial", values, selection, selectionArgs);
                break;
            case SPEED_DIAL:
                ris = db.update("speed_dial", values, "speed_dial_number= ?", new String[] { uri.getLastPathSegment() });
                break;
            case SEARCH_CONTACT_MULTIPLE:
                ris = db.update("search", values, selection, selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException("Update for uri " + uri + " not supported!");
        }

        // Observers are told only when rows actually changed, and only about the URI as given, so
        // an observer on a parent URI hears it only if it registered for descendants.
        if (ris > 0) {
            ContentResolver cr = getContext().getContentResolver();
            cr.notifyChange(uri, null);
        }
        return ris;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        switch (mUriMatcher.match(uri)) {
            case CALLPLUS_EXCHANGED:
                result = db.delete("callplus_exchanged", selection, selectionArgs);
                break;

            case CALLPLUS_EXCHANGED_SINGLE_ROW:
                result = db.delete("callplus_exchanged", "_id =?", new String[] { uri.getLastPathSegment()});
                break;

            case VARMAPS:
                result = db.delete("varmap", selection, selectionArgs);
                break;

            case VARMAP:
                result = db.delete("varmap", "varkey =?", new String[] { uri.getLastPathSegment()});
                break;
            case GROUP_CALLS:
                result = db.delete("group_call", selection, selectionArgs);
                break;
            case GROUP_CALL:
                result = db.delete("group_call", "_id= ?", new String[] { uri.getLastPathSegment()} );
                break;

            case SPEED_DIALS:
                result = db.delete("speed_dial", selection, selectionArgs);
                break;

            case SPEED_DIAL:
                result = db.delete("speed_dial", "speed_dial_number =?", new String[]{uri.getLastPathSegment()});
                break;

            case SEARCH_CONTACT_MULTIPLE:
                result = db.delete("search", selection, selectionArgs);
                break;
            case QUICK_MESSAGE:
                result = db.delete("quick_messages", "_id =?", new String[]{uri.getLastPathSegment()});
                break;
            case QUICK_MESSAGES:
                result = db.delete("quick_messages", selection, selectionArgs);
                break;

            default:
                // Search terms, image and audio URIs and unmatched URIs all end here.
                throw new UnsupportedOperationException("Cannot delete " + uri.toString());
        }

        if (result > 0) {
            ContentResolver cr = getContext().getContentResolver();
            cr.notifyChange(uri, null);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        String result = null;
        switch (mUriMatcher.match(uri)) {
            case CALLPLUS_EXCHANGED:
                result = "vnd.android.cursor.dir/st-callplus";
                break;

            case CALLPLUS_EXCHANGED_IMAGE_SINGLE_ROW:
                // Single image rows are always reported as image/png; getStreamTypes offers a
                // wider list for the same URI.
                result = "image/png";
                break;

            case CALLPLUS_EXCHANGED_AUDIO_SINGLE_ROW:
                result = "audio/m4a";
                break;

            case VARMAPS:
                result = "vnd.android.cursor.dir/st-varmap";
                break;

            case VARMAP:
                result = "vnd.android.cursor.item/st-varmap";
                break;

            case SEARCH_CONTACT:
            case SEARCH_CONTACT_MULTIPLE:
                result = "vnd.android.cursor.dir/st-search_contact";
                break;

            case SEARCH_DIALER:
            case SEARCH_DIALER_MULTIPLE:
                result = "vnd.android.cursor.dir/st-search_dialer";
                 break;

            case SPEED_DIALS:
                result = "vnd.android.cursor.dir/st-speed_dial";
                 break;
            case SPEED_DIAL:
                result = "vnd.android.cursor.item/st-speed_dial";
                break;
            case GROUP_CALLS:
                result = "vnd.android.cursor.dir/st-groupcall";
                break;

            case GROUP_CALL:
                result = "vnd.android.cursor.item/st-groupcall";
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Logger.d(LOGTAG, "Opening file... " + uri);
        if (mode.equals("r")) {
            switch (mUriMatcher.match(uri)) {
                case CALLPLUS_EXCHANGED_IMAGE_SINGLE_ROW:
                    return createPfdFromUri(uri, "callcomposer_picture");

                case CALLPLUS_EXCHANGED_AUDIO_SINGLE_ROW:
                    return createPfdFromUri(uri, "unanswered_voice_message");
            }
        }
        // The default ContentProvider.openFile throws FileNotFoundException.
        return super.openFile(uri, mode);
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        String[] result;
        switch (mUriMatcher.match(uri)) {
            case CALLPLUS_EXCHANGED_IMAGE_SINGLE_ROW:
                result = new String[] { "image/png", "image/jpg", "image/jpeg" };
                break;

            case CALLPLUS_EXCHANGED_AUDIO_SINGLE_ROW:
                result = new String[] { "audio/amr", "audio/mp4", "audio/mpeg", "audio/amr_wb", "audio/amr_nb", "audio/mp3", "audio/aac", "audio/3gpp",
                        "audio/3gp", "audio/m4a" };
                break;

            default:
                return super.getStreamTypes(uri, mimeTypeFilter);
        }
        return result;
    }

    /**
     * Copies the single blob of one image or audio row into a readable descriptor; returns null
     * when the row is missing or duplicated, holds no blob, or the file cannot be written.
     */
    private ParcelFileDescriptor createPfdFromUri(Uri uri, String field) {
        ParcelFileDescriptor result = null;
        Logger.d(LOGTAG, "Creating PFD... " + uri);

        byte[] data;
        // A null projection lets the image or audio branch of query choose its default columns.
        Cursor cursor = this.query(uri, null, null, null, null);
        // A URI that matches zero rows or more than one gives no descriptor.
        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are scanned in order and the first one holding a BLOB wins; text columns
                // such as contact_number are skipped.
                if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                    data = cursor.getBlob(i);
                    Logger.d(LOGTAG, "Blob found, length = " + ((data == null) ? 0 : data.length));
                    // The cursor is closed as soon as the bytes are copied out, before any file
                    // work; the isClosed check at the end prevents closing it twice.
                    DBUtils.closeCursor(cursor);
                    if (data != null) {
                        // spool the blob to a cache file; the descriptor stays valid after the file is deleted
                        File tempFile = null;
                        OutputStream outputStream = null;
                        try {
                            // The name comes from elapsedRealtime in milliseconds, so two calls in
                            // the same millisecond share a file name.
                            tempFile = new File(getContext().getCacheDir(), "filename_" + Long.toString(SystemClock.elapsedRealtime()));

                            // A leftover file with the same name is recreated and made readable by
                            // all; a new name is simply created by FileOutputStream.
                            if (tempFile.exists()) {
                                tempFile.delete();
                                tempFile.createNewFile();
                                tempFile.setReadable(true, false);
                            }
                            // The 16 KiB buffer lets the blob be written in a few large writes.
                            outputStream = new BufferedOutputStream(new FileOutputStream(tempFile), 16 * 1024);
                            outputStream.write(data);
                            outputStream.flush();
                            outputStream.close();
                            // The descriptor is opened only after the stream is flushed and
                            // closed, so every byte is on disk when readers start.
                            result = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
                        } catch (IOException e) {
                            // On an I/O error result stays null unless the descriptor was already
                            // opened.
                            Logger.e(LOGTAG, "Error creating temp file", e);
                        } finally {
                            try {
                                if (outputStream != null) {outputStream.close();}
                            } catch (Throwable ignored) {}
                            // The file is deleted in finally, after success as well as failure, so
                            // no copies build up in the cache directory.
                            if (tempFile != null){tempFile.delete();}
                        }
                    }
                    // The scan stops at the first BLOB column even if its value was null, so later
                    // columns are never tried.
                    break;
                }
            }
        }
        if (!cursor.isClosed()) {
            DBUtils.closeCursor(cursor);
        }
        // The caller receives a read-only descriptor or null; no exception leaves this method for
        // I/O errors.
        return result;
    }

    /**
     * Joins column names into a SQL column list: {"a", "b"} becomes "a, b, " and then "a, b"; a
     * null array gives "*".
     */
    public static String projectionToString(String[] projection) {
        String result;
        if (projection == null) {
            result = "*";
        } else
        {
            String projectionString = "";
            for (final String field : projection) {
                projectionString += field + ", ";
            }
            // The last two characters removed are the trailing ", "; an empty array leaves an
            // empty string, so substring gets end -2 and throws StringIndexOutOfBoundsException.
            result = projectionString.substring(0, projectionString.length() - 2);
        }
        return result;
    }
}
