/*
 * Gives the app one helper and one shared writable connection to application.db at schema version
 * 17, which holds the tables of the schema classes in this package. onCreate has each schema class
 * create its table, and onUpgrade replays the schema steps from the stored version onward.
 * getInstance first moves a legacy drafts.db into place; finish and close tear everything down so
 * the next getInstance rebuilds it.
 */
package com.calmetra.wmc.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcApplication;

import java.io.File;

public class ApplicationDbHelper extends SQLiteOpenHelper {

  /**
   * Application Database object (Singleton)
   */
  private static volatile ApplicationDbHelper instance = null;

  /**
   * Shared database object
   */
  private static SQLiteDatabase sharedDatabase = null;

  private ApplicationDbHelper(Context context) {
    super(context, "application.db", null, 17);
  }

  /**
   * Singleton
   * @return instance
   */
  public static ApplicationDbHelper getInstance() {
    // Double-checked locking: the volatile field makes a fully built helper visible to other
    // threads, and the inner check stops two threads that both saw null from building it twice.
    if (instance == null) {
      synchronized (ApplicationDbHelper.class) {
        if (instance == null) {
          // The rename has to happen before the helper opens the file, or the helper would create
          // a new empty application.db instead of opening the moved file.
          migrateDraftsDatabase(WmcApplication.getContext());
          instance = new ApplicationDbHelper(WmcApplication.getContext());
          sharedDatabase = instance.getWritableDatabase();
        }
      }
    }
    return instance;
  }

  /**
   * Create database for the first time
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    WallpaperSchema.onCreate(db);
    TellAFriendSchema.onCreate(db);
    TellAFriendRequestSchema.onCreate(db);
    GCMuteNotificationSchema.onCreate(db);
    StickerLibrarySchema.onCreate(db);
    RecentRcsContactSchema.onCreate(db);
    BatchInvitesSchema.onCreate(db);
    PluginsSchema.onCreate(db);
    UnreadSchema.onCreate(db);
    PluginFtInfoSchema.onCreate(db);
    ApdexReportSchema.onCreate(db);
    PluginDataSchema.onCreate(db);
    AliasDataSchema.onCreate(db);
  }

  /**
   * Update database version
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger.warn(getClass().getSimpleName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion);
    // No case ends in break, so execution starts at the case for the stored version and runs every
    // later step, and each schema receives the original oldVersion. For oldVersion 14, the
    // ApdexReport, PluginData and AliasData steps run; version 12 has no step of its own and
    // continues into 13.
    switch (oldVersion) {
      case 1:
        WallpaperSchema.onUpgrade(db, oldVersion, newVersion);
      case 2:
        TellAFriendSchema.onUpgrade(db, oldVersion, newVersion);
        TellAFriendRequestSchema.onUpgrade(db, oldVersion, newVersion);
      case 3:
        DraftsSchema.onUpgrade(db, oldVersion, newVersion);
      case 4:
        GCMuteNotificationSchema.onUpgrade(db, oldVersion, newVersion);
      case 5:
        StickerLibrarySchema.onUpgrade(db, oldVersion, newVersion);
      case 6:
        RecentRcsContactSchema.onUpgrade(db, oldVersion, newVersion);
      case 7:
        BatchInvitesSchema.onUpgrade(db, oldVersion, newVersion);
      case 8:
        PluginsSchema.onUpgrade(db, oldVersion, newVersion);
      case 9:
        UnreadSchema.onUpgrade(db, oldVersion, newVersion);
      case 10:
        UnreadSchema.onUpgrade(db, oldVersion, newVersion);
        StickerLibrarySchema.onUpgrade(db, oldVersion, newVersion);
      case 11:
        PluginFtInfoSchema.onUpgrade(db, oldVersion, newVersion);
      case 12:
      case 13:
        TellAFriendSchema.onUpgrade(db, oldVersion, newVersion);
      case 14:
        ApdexReportSchema.onUpgrade(db, oldVersion, newVersion);
      case 15:
        PluginDataSchema.onUpgrade(db, oldVersion, newVersion);
      case 16:
        AliasDataSchema.onUpgrade(db, oldVersion, newVersion);
    }
  }

  /**
   * Get Writable database.
   * @return database
   */
  public synchronized SQLiteDatabase getMyWritableDatabase() {
    // A connection that is closed or was never opened, for example after finish, is replaced by a
    // new one from the helper; synchronization makes concurrent callers share one connection.
    if (sharedDatabase == null || !sharedDatabase.isOpen()) {
      sharedDatabase = getWritableDatabase();
    }
    return sharedDatabase;
  }

  /**
   * Close Application Database connection & reset instance
   */
  public static synchronized void finish() {
    // Closes the shared connection, then the helper, whose close override clears the singleton,
    // and finally drops the connection reference.
    if (sharedDatabase != null && sharedDatabase.isOpen()) {
      sharedDatabase.close();
    }
    if (instance != null) {
      instance.close();
    }
    if (sharedDatabase != null) {
      sharedDatabase.close();
      sharedDatabase = null;
    }

  }

  @Override
  public synchronized void close() {
    // Clearing instance makes the next getInstance build a new helper and rerun the drafts
    // migration check.
    super.close();

    instance = null;
  }

  /**
   * Drafts are now stored in the ApplicationDatabase.
   * This method migrates legacy sql to new location.
   */
  private static void migrateDraftsDatabase(Context context) {
    File draftsDatabase = context.getDatabasePath("drafts.db");
    if (draftsDatabase.exists()) {
      draftsDatabase.renameTo(new File(draftsDatabase.getParentFile(),
                                       "application.db"));
      File draftsDatabaseJournal = context.getDatabasePath("drafts.db-journal");
      if (draftsDatabaseJournal.exists()) {
        draftsDatabaseJournal.renameTo(new File(draftsDatabaseJournal.getParentFile(),
                                                "application.db-journal"));
      }
    }
  }
}
