/*
 * Defines the PluginFtInfo table, which keys rows by the integer ft_id and stores a stream_id and
 * an extension_mimetype for each; upgrades drop and recreate it empty.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class PluginFtInfoSchema {

  public static void onCreate(SQLiteDatabase db) {
    db.execSQL("create table PluginFtInfo("
               + "ft_id integer primary key not null,"
               + " stream_id TEXT not null,"
               + " extension_mimetype TEXT not null);");
  }

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS PluginFtInfo");
    onCreate(db);
  }
}
