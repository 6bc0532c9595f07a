/*
 * Defines the TellAFriend table of msisdn entries with recognized and invited flags and two
 * timestamps, and upgrades it according to the stored version.
 */
package com.calmetra.wmc.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class TellAFriendSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE TellAFriend(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
               + " msisdn TEXT NOT NULL, recognized INTEGER NOT NULL,"
               + "invited INTEGER NOT NULL," + "timestamp INTEGER NOT NULL,"
               + "invited_timestamp INTEGER NOT NULL);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Cursor cursor = null;
    // Up to version 2 the table is rebuilt empty; versions 3 to 13 keep their rows and only gain
    // invited_timestamp; later versions are left alone.
    if (oldVersion <= 2) {
      db.execSQL("DROP TABLE IF EXISTS TellAFriend");
      onCreate(db);
    }
    else if (oldVersion <= 13) {
      // Check that the expected column exists in the table and add it if missing.
      // If the check fails, the table is destroyed and created again.
      try {
        cursor = db.rawQuery("SELECT * FROM TellAFriend LIMIT 0,1", null);
        if (cursor != null) {
          if (cursor.getColumnIndex("invited_timestamp") == -1) {
            // The added column needs DEFAULT 0 because SQLite rejects a NOT NULL column without a
            // default; existing rows then read 0.
            db.execSQL("ALTER TABLE TellAFriend "
                       + "ADD COLUMN invited_timestamp INTEGER NOT NULL DEFAULT 0");
          }
        }
        else {
          db.execSQL("ALTER TABLE TellAFriend "
                     + "ADD COLUMN invited_timestamp INTEGER NOT NULL DEFAULT 0");
        }
      } catch (SQLException e) {
        db.execSQL("DROP TABLE IF EXISTS TellAFriend");
        onCreate(db);
      } finally {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      }
    }
  }
}
