/*
 * Defines the Plugins table, one row per mime type with an is_new integer flag; any upgrade drops
 * it and recreates it with no rows.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class PluginsSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE Plugins(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
               + " mime_type TEXT NOT NULL, is_new INTEGER NOT NULL);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS Plugins");
    onCreate(db);
  }
}
