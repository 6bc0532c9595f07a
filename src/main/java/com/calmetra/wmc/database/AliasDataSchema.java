/*
 * Defines the AliasData table, which stores one alias and an update time per normalized_number; an
 * upgrade drops the table and recreates it empty.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class AliasDataSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE AliasData(" + " normalized_number TEXT PRIMARY KEY," +
               " alias TEXT NOT NULL default ''," + " updated_timestamp LONG NOT NULL);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS AliasData");
    onCreate(db);
  }
}
