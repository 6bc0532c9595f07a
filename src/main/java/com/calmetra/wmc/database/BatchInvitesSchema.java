/*
 * Defines the BatchInvites table, one row per msisdn with an integer state and a timestamp; an
 * upgrade drops and recreates it, discarding all rows.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class BatchInvitesSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE BatchInvites(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
               " msisdn TEXT NOT NULL, state INTEGER NOT NULL," +
               "timestamp INTEGER NOT NULL);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS BatchInvites");
    onCreate(db);
  }

}
