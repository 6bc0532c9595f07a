/*
 * Defines the RecentRcsContact table of msisdn values with timestamps; an upgrade discards its
 * rows by dropping the table and creating it again.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class RecentRcsContactSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE RecentRcsContact(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
               + " msisdn TEXT NOT NULL, timestamp INTEGER NOT NULL);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS RecentRcsContact");
    onCreate(db);
  }
}
