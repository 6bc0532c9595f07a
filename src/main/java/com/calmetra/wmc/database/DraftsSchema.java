/*
 * Removes the legacy Drafts table during upgrades; this class has no create step.
 */
package com.calmetra.wmc.database;

import android.database.sqlite.SQLiteDatabase;

public class DraftsSchema {

  public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS Drafts");
  }
}
