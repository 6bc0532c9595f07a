/*
 * Row model and data access for the quick_messages table, which holds short post-call messages.
 * The table is created and seeded directly through SQLiteDatabase. Later reads and writes go
 * through the content provider at CONTENT_URI. A status column separates default messages
 * (original or modified), user-written messages and automatically recorded recent messages. That
 * status decides which rows a reset replaces and which rows the recent-message logic may
 * overwrite. Each instance carries one row: an id of INVALID_ID means it is not stored yet, so
 * saveToDb inserts it, otherwise it updates the row by id.
 */
package com.ixvoza.callplus.quickmessages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.provider.CallPlusProvider;

import java.io.Serializable;

public class QuickMessage implements BaseColumns, Serializable {

  /**
   * Number of rows the editor loads, and the total row count at which saveRecentlyUsed overwrites
   * an existing row instead of inserting one.
   */
  public static final int QUICK_MESSAGES_LIMIT = 6;

  private static final String MESSAGE = "message";
  private static final String COUNTER = "counter";
  private static final String TIMESTAMP = "timestamp";
  private static final String STATUS = "status";
  private static final String TYPE = "type";

  public static final String QUICK_MESSAGES_TABLE_NAME = "quick_messages";

  private static final String CREATE_QUICK_MESSAGES_TABLE = "CREATE TABLE " + QUICK_MESSAGES_TABLE_NAME + " (" + //
      _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + //
      MESSAGE + " TEXT, " + //
      COUNTER + " INTEGER, " + //
      TIMESTAMP + " INTEGER, " + //
      STATUS + " INTEGER, " + //
      TYPE + " INTEGER" + //
      ");";

  private static final String DROP_QUICK_MESSAGES_TABLE = "DROP TABLE IF EXISTS " + QUICK_MESSAGES_TABLE_NAME;

  public static final String WHERE_MESSAGE_IS = MESSAGE + "=?";
  public static final String WHERE_TYPE_IS = TYPE + "=?";
  public static final String WHERE_ID_IS = _ID + "=?";
  /**
   * Matches both default statuses, so a reset also removes defaults the user has edited.
   */
  public static final String WHERE_STATUS_IS_DEFAULT = STATUS + "=" + QuickMessage.STATUS_DEFAULT_ORIGINAL + //
      " OR " + STATUS + "=" + QuickMessage.STATUS_DEFAULT_MODIFIED;
  public static final String WHERE_STATUS_IS_AUTOMATICALLY_INSERTED = STATUS + "=" + QuickMessage.STATUS_AUTOMATICALLY_INSERTED;
  public static final String WHERE_TYPE_IS_POST_CALL_MESSAGE = TYPE + "=" + QuickMessage.TYPE_POST_CALL_MESSAGE;

  public static final String ORDER_BY_COUNTER_DESC = COUNTER + " DESC";
  public static final String ORDER_BY_TIMESTAMP_DESC = TIMESTAMP + " DESC";
  public static final String ORDER_BY_TIMESTAMP_ASC = TIMESTAMP + " ASC";
  public static final String ORDER_BY_STATUS = STATUS + " ASC";
  /**
   * Status ascending and then oldest first: defaults come before user rows, and user rows before
   * automatic ones.
   */
  public static final String ORDER_BY_STATUS_AND_TIMESTAMP = ORDER_BY_STATUS + ", " + ORDER_BY_TIMESTAMP_ASC;

  public static final Uri CONTENT_URI = Uri.withAppendedPath(CallPlusProvider.CONTENT_URI, QUICK_MESSAGES_TABLE_NAME);

  // Specific given to a default message, later used to discern whether a reason is default or not.
  public static final int STATUS_DEFAULT_ORIGINAL = 0;
  // Specific given to a default message that has been modified by the user.
  public static final int STATUS_DEFAULT_MODIFIED = 1;
  // Specific given to the messages inserted by the user.
  public static final int STATUS_USER_INSERTED = 2;
  // Specific given to the reasons inserted automatically as recently used.
  public static final int STATUS_AUTOMATICALLY_INSERTED = 3;

  public static final int TYPE_POST_CALL_MESSAGE = 0;

  /**
   * Marks an instance that has no stored row yet.
   */
  private static final long INVALID_ID = -1;

  private long id = INVALID_ID;
  private String message = "";
  private int counter = 0;
  /**
   * Timestamp defaults to the moment the instance is created.
   */
  private long timestamp = System.currentTimeMillis();
  /**
   * Status and type stay -1 only until a constructor assigns them.
   */
  private int status = -1;
  private int type = -1;

  public static void createQuickMessagesTable(Context context, SQLiteDatabase db) {
    db.execSQL(CREATE_QUICK_MESSAGES_TABLE);
    // Seeding right after creation means every new table starts with three default messages.
    populateTableWithDefaults(context, db);
  }

  public static void dropQuickMessagesTable(SQLiteDatabase db) {
    db.execSQL(DROP_QUICK_MESSAGES_TABLE);
  }

  /**
   * When a new table is created, we need to insert the default reasons to it.
   */
  private static void populateTableWithDefaults(Context context, SQLiteDatabase db) {
    String reason0 = context.getString(R.string.c_reason_default_0);
    String reason1 = context.getString(R.string.c_reason_default_1);
    String reason2 = context.getString(R.string.c_reason_default_2);
    insertDefault(db, reason0, TYPE_POST_CALL_MESSAGE);
    insertDefault(db, reason1, TYPE_POST_CALL_MESSAGE);
    insertDefault(db, reason2, TYPE_POST_CALL_MESSAGE);
  }

  /**
   * When the predefined reasons are reset (e.g. on a locale change),
   * we need to insert the default reasons of the current locale.
   */
  private static void populateTableWithDefaults(Context context) {
    String reason0 = context.getString(R.string.c_reason_default_0);
    String reason1 = context.getString(R.string.c_reason_default_1);
    String reason2 = context.getString(R.string.c_reason_default_2);
    insertDefault(context, reason0, TYPE_POST_CALL_MESSAGE);
    insertDefault(context, reason1, TYPE_POST_CALL_MESSAGE);
    insertDefault(context, reason2, TYPE_POST_CALL_MESSAGE);
  }

  /**
   * Writes straight into the given database, for use while the table is being created. The Context
   * overload below goes through the content resolver instead.
   */
  private static void insertDefault(SQLiteDatabase db, String message, int type) {
    ContentValues cv = buildValues(message, type);
    db.insert(QUICK_MESSAGES_TABLE_NAME, null, cv);
  }

  private static void insertDefault(Context context, String message, int type) {
    ContentValues cv = buildValues(message, type);
    context.getContentResolver().insert(CONTENT_URI, cv);
  }

  private static ContentValues buildValues(String message, int type) {
    // Capacity 5 matches the five columns put below. New defaults start with counter 0, the
    // current time and STATUS_DEFAULT_ORIGINAL.
    ContentValues cv = new ContentValues(5);
    cv.put(QuickMessage.MESSAGE, message);
    cv.put(QuickMessage.COUNTER, 0);
    cv.put(QuickMessage.TIMESTAMP, System.currentTimeMillis());
    cv.put(QuickMessage.STATUS, QuickMessage.STATUS_DEFAULT_ORIGINAL);
    cv.put(QuickMessage.TYPE, type);
    return cv;
  }

  public static void resetPredefined(Context context) {
    // Both default statuses are deleted, then three defaults are reinserted from the current
    // resources. User and automatic rows are kept, but a user's edit to a default is lost.
    context.getContentResolver().delete(CONTENT_URI, WHERE_STATUS_IS_DEFAULT, null);
    populateTableWithDefaults(context);
  }

  public static CursorLoader buildNewCursorLoader(Context context, int type, int limit) {
    String where = WHERE_TYPE_IS;
    String[] args = new String[]{Integer.toString(type)};
    // The LIMIT is appended to the sort string: with limit 6, the string becomes "status ASC,
    // timestamp ASC LIMIT 6".
    String sort = QuickMessage.ORDER_BY_STATUS_AND_TIMESTAMP + " LIMIT " + limit;
    return new CursorLoader(context, QuickMessage.CONTENT_URI, null, where, args, sort);
  }

  public static void saveRecentlyUsed(final Context context, final String message) {
    // Each call starts its own thread and returns immediately; no result or error is reported
    // back.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        saveRecentlyUsedInternal(context, message);
      }
    });
    thread.start();
  }

  private static void saveRecentlyUsedInternal(Context context, String message) {
    // Empty or null text is never recorded.
    if (TextUtils.isEmpty(message)) {
      return;
    }

    Cursor cursor = null;
    try {
      ContentResolver contentResolver = context.getContentResolver();
      String sort = QuickMessage.ORDER_BY_TIMESTAMP_ASC;
      // The query has no type filter, so the count below includes rows of every type.
      cursor = contentResolver.query(QuickMessage.CONTENT_URI, null, null, null, sort);
      if (cursor == null) {
        return;
      }

      // If a row with the same text already exists, it is refreshed in place, whatever its status,
      // so no duplicate is created.
      if (replaceEntry(context, message)) {
        return;
      }

      // With a limit of 6, a table of six rows takes the overwrite path and one of five gets a new
      // row. If no automatic row exists, replaceOlderEntry stores nothing.
      if (cursor.getCount() >= QuickMessage.QUICK_MESSAGES_LIMIT) {
        replaceOlderEntry(cursor, context, message);
      } else {
        insertNewEntry(context, message);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns true when a row with exactly this text exists. The first match gets its counter raised
   * by one and its timestamp set to now. A null cursor or no match returns false.
   */
  private static boolean replaceEntry(Context context, String message) {
    Cursor cursor = null;
    try {
      ContentResolver contentResolver = context.getContentResolver();
      String where = QuickMessage.WHERE_MESSAGE_IS;
      String[] args = new String[]{message};
      cursor = contentResolver.query(QuickMessage.CONTENT_URI, null, where, args, null);
      if (cursor == null) {
        return false;
      }
      if (!cursor.moveToFirst()) {
        return false;
      }
      QuickMessage qm = createFromCursor(cursor);
      qm.setCounter(qm.getCounter() + 1);
      qm.setTimestamp(System.currentTimeMillis());
      qm.saveToDb(context);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return true;
  }

  private static void replaceOlderEntry(Cursor cursor, Context context, String message) {
    // Rewinds to before the first row so the walk starts at the oldest row, since the cursor is
    // sorted by timestamp ascending.
    cursor.moveToPosition(-1);
    while (cursor.moveToNext()) {
      QuickMessage qm = createFromCursor(cursor);
      // Only automatic rows are overwritten, and only the oldest one; its counter is kept
      // unchanged.
      if (!qm.isDefault() && !qm.isUserInserted()) {
        qm.setMessage(message);
        qm.setTimestamp(System.currentTimeMillis());
        qm.saveToDb(context);
        break;
      }
    }
  }

  private static void insertNewEntry(Context context, String message) {
    // The new automatic row has INVALID_ID, so saveToDb inserts it.
    QuickMessage qm = QuickMessage.createEmpty(QuickMessage.STATUS_AUTOMATICALLY_INSERTED, QuickMessage.TYPE_POST_CALL_MESSAGE);
    qm.setMessage(message);
    qm.saveToDb(context);
  }

  public static QuickMessage createFromCursor(Cursor c) {
    return new QuickMessage(c);
  }

  public static QuickMessage createEmpty(int state, int type) {
    return new QuickMessage(state, type);
  }

  /**
   * Deletes every message of the given type whose text is longer than maxLength characters.
   */
  public static void deleteMessagesTypeLongerThan(SQLiteDatabase db, int type, int maxLength) {
    String typeString = String.valueOf(type);
    String maxLengthString = String.valueOf(maxLength);
    String having = "length(" + MESSAGE + ") > " + maxLengthString;
    // Grouping by _ID gives one group per row, which lets HAVING test each message's length: with
    // maxLength 40, a 41-character message is deleted and a 40-character one stays.
    Cursor cursor = db.query(QUICK_MESSAGES_TABLE_NAME, null, WHERE_TYPE_IS, new String[]{typeString}, _ID, having, null);
    if (cursor != null) {
      while (cursor.moveToNext()) {
        String id = cursor.getString(cursor.getColumnIndex(_ID));
        db.delete(QUICK_MESSAGES_TABLE_NAME, WHERE_ID_IS, new String[]{id});
      }
      cursor.close();
    }
  }

  /**
   * Reads all six columns by name, so the cursor must include every one of them.
   */
  private QuickMessage(Cursor c) {
    id = c.getLong(c.getColumnIndex(_ID));
    message = c.getString(c.getColumnIndex(MESSAGE));
    counter = c.getInt(c.getColumnIndex(COUNTER));
    timestamp = c.getLong(c.getColumnIndex(TIMESTAMP));
    status = c.getInt(c.getColumnIndex(STATUS));
    type = c.getInt(c.getColumnIndex(TYPE));
  }

  private QuickMessage(int state, int type) {
    // Other fields keep their initial values: INVALID_ID, empty message, counter 0 and the current
    // time.
    this.status = state;
    this.type = type;
  }

  //region PUBLIC BEAN METHODS
  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public int getCounter() {
    return counter;
  }

  public void setCounter(int counter) {
    this.counter = counter;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }
  //endregion

  //region OPERATIONS WITH DATABASE
  public void deleteFromDb(Context context) {
    // An unsaved message has no row, so the call does nothing and sends no change notification.
    if (id != INVALID_ID) {
      Uri uriToDelete = Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
      context.getContentResolver().delete(uriToDelete, null, null);
      context.getContentResolver().notifyChange(CONTENT_URI, null);
    }
  }

  public void saveToDb(Context context) {
    ContentValues cv = new ContentValues(5);
    cv.put(MESSAGE, message);
    cv.put(COUNTER, counter);
    cv.put(TIMESTAMP, timestamp);
    cv.put(STATUS, status);
    cv.put(TYPE, type);
    // The URI returned by insert is not read back, so id stays INVALID_ID on this instance after
    // an insert.
    if (id == INVALID_ID) {
      context.getContentResolver().insert(CONTENT_URI, cv);
    } else {
      Uri uriToUpdate = Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
      context.getContentResolver().update(uriToUpdate, cv, null, null);
    }
    // Both paths notify the base table URI, not the row URI.
    context.getContentResolver().notifyChange(CONTENT_URI, null);
  }
  //endregion

  public boolean isDefault() {
    return (status == STATUS_DEFAULT_ORIGINAL) || (status == STATUS_DEFAULT_MODIFIED);
  }

  public boolean isUserInserted() {
    return status == STATUS_USER_INSERTED;
  }

}
