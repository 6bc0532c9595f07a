/*
 * Defines the GCMuteNotification table, which records a timestamp and a mute duration per peer;
 * upgrading drops the table and recreates it empty, losing existing mute entries.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class GCMuteNotificationSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE GCMuteNotification("
               + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
               + " peer TEXT NOT NULL, timestamp INTEGER NOT NULL,"
               + " mute_duration INTEGER NOT NULL);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS GCMuteNotification");
    onCreate(db);
  }
}
