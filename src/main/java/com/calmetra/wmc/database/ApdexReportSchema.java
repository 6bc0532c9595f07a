/*
 * Defines the ApdexReport table, which records events with an id, a type, start and end times, an
 * in_call flag and optional extra text.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class ApdexReportSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE ApdexReport(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
               " event_id TEXT NOT NULL," + " event_type TEXT NOT NULL," +
               " start_time INTEGER NOT NULL," + " end_time INTEGER NOT NULL," +
               " in_call INTEGER NOT NULL,extra TEXT);");
  }

  /**
   * Any upgrade discards all stored report rows, because the table is dropped before it is
   * recreated empty.
   */
  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS ApdexReport");
    onCreate(db);
  }
}
