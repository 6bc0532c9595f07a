/*
 * Defines the TellAFriendRequest table of msisdn values with timestamps; on upgrade the table and
 * its rows are dropped, and the table is created again.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class TellAFriendRequestSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE TellAFriendRequest(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
               + " msisdn TEXT NOT NULL, timestamp INTEGER NOT NULL);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS TellAFriendRequest");
    onCreate(db);
  }
}
