/*
 * Defines the unread table, an autoincrement _id with a non-null count, and exposes its two column
 * names as projection for queries; upgrades drop and recreate it empty.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class UnreadSchema {

  /**
   * Columns of the unread table.
   */
  public static final String[] projection = new String[] { "_id", "count" };

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("create table unread(" + "_id integer primary key autoincrement,"
               + " count integer not null);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS unread");
    onCreate(db);
  }

}
