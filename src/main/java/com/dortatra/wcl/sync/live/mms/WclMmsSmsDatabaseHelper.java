package com.dortatra.wcl.sync.live.mms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortatra.wcl.sync.live.LiveDbContract;

/**
 * The database of the MMS sync links (pdu_sync: native id, network id, pending sync), kept in the
 * app's credential-encrypted storage.
 */
public class WclMmsSmsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "wcl_mmssms.db";
    private static final int DATABASE_VERSION = 1;
    private static WclMmsSmsDatabaseHelper sCeInstance;

    private WclMmsSmsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized WclMmsSmsDatabaseHelper getInstanceForCe(Context context) {
        if (sCeInstance == null) {
            sCeInstance = new WclMmsSmsDatabaseHelper(context.getApplicationContext());
        }
        return sCeInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + LiveDbContract.Mms.TABLE_NAME + " ("
                + LiveDbContract.Mms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LiveDbContract.Mms.COLUMN_NAME_NATIVE_ID + " TEXT, "
                + LiveDbContract.Mms.COLUMN_NAME_NETWORK_ID + " TEXT, "
                + LiveDbContract.Mms.COLUMN_NAME_PENDING_SYNC + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one version so far
    }
}
