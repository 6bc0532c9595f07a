/*
 * Defines the Wallpaper table, which records for each chat_id whether a wallpaper is set and its
 * filename; an upgrade drops the table and recreates it empty.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class WallpaperSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE Wallpaper(" + " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
               " chat_id TEXT NOT NULL, has_wallpaper INTEGER NOT NULL, filename TEXT NOT NULL);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS Wallpaper");
    onCreate(db);
  }

}
