/*
 * Defines the StickerLibrary table and migrates it according to the stored version: older layouts
 * are rebuilt empty, and newer ones gain the is_new and timestamp columns in place.
 */
package com.calmetra.wmc.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class StickerLibrarySchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE StickerLibrary(" + " _id TEXT PRIMARY KEY NOT NULL,"
               + " tab_order INTEGER NOT NULL, downloaded INTEGER NOT NULL,"
               + " preview_version TEXT," + " sticker_version TEXT,"
               + " is_new INTEGER NOT NULL DEFAULT 0,"
               + " timestamp INTEGER NOT NULL DEFAULT 0);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Cursor cursor = null;
    // An oldVersion above 10 matches no case and leaves the table unchanged.
    switch (oldVersion) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        // Versions 1 to 5 lose all their rows, because the table is rebuilt in the current layout.
        db.execSQL("DROP TABLE IF EXISTS StickerLibrary");
        onCreate(db);
        break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        try {
          // Fetching at most one row is enough to learn the column names, which the cursor reports
          // even when the table is empty.
          cursor = db.rawQuery("SELECT * FROM StickerLibrary LIMIT 0,1", null);
          if (cursor != null) {
            if (cursor.getColumnIndex("is_new") == -1) {
              // SQLite adds a NOT NULL column only if it has a default, so DEFAULT 0 is required
              // and also fills existing rows.
              db.execSQL("ALTER TABLE StickerLibrary "
                         + "ADD COLUMN is_new INTEGER NOT NULL DEFAULT 0");
            }
            if (cursor.getColumnIndex("timestamp") == -1) {
              db.execSQL("ALTER TABLE StickerLibrary "
                         + "ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
            }
          }
          else {
            db.execSQL("ALTER TABLE StickerLibrary " + "ADD COLUMN is_new INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE StickerLibrary "
                       + "ADD COLUMN timestamp INTEGER NOT NULL DEFAULT 0");
          }
        } catch (SQLException e) {
          // A failed probe or ALTER, such as one on a missing table, falls back to a full rebuild
          // without the old rows.
          db.execSQL("DROP TABLE IF EXISTS StickerLibrary");
          onCreate(db);
        } finally {
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }
        break;
    }
  }
}
