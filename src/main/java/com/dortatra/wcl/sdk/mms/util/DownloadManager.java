package com.dortatra.wcl.sdk.mms.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.dortatra.wcl.sdk.platform.device.DeviceController;

import wit.android.database.sqlite.ISqliteWrapper;

/**
 * Keeps the download state of stored MMS notifications (the status column: 128 unstarted,
 * 129 downloading, 130 transient failure, 135 permanent failure).
 */
public class DownloadManager {
    private static DownloadManager sInstance;

    private final Context mContext;
    private final ISqliteWrapper mSqliteWrapper;

    private DownloadManager(Context context, ISqliteWrapper sqliteWrapper) {
        mContext = context;
        mSqliteWrapper = sqliteWrapper;
    }

    public static synchronized void init(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context, sqliteWrapper);
        }
    }

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    public void markState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.STATUS, state);
        mSqliteWrapper.update(mContext, mContext.getContentResolver(), uri, values, null, null);
    }
}
