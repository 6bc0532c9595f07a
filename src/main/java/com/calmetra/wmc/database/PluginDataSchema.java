/*
 * Defines the PluginData table, which maps a mime type to an inbox icon and a name, both
 * defaulting to empty text; an upgrade recreates the table empty.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class PluginDataSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE PluginData(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
               + " mime_type TEXT NOT NULL, inbox_icon TEXT NOT NULL default '',"
               + " name TEXT NOT NULL default '');");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS PluginData");
    onCreate(db);
  }

}
