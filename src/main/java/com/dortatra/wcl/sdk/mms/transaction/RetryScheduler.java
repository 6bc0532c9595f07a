package com.dortatra.wcl.sdk.mms.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import wit.android.database.sqlite.ISqliteWrapper;

/**
 * Puts failed transactions back in the pending list with a later due time (up to a number of
 * tries), and wakes the TransactionService when the next one is due.
 */
public class RetryScheduler implements Observer {
    private static final String TAG = "COMLib.Sync.Live.RetryScheduler";
    private static final Uri PENDING_URI = Telephony.MmsSms.PendingMessages.CONTENT_URI;
    private static RetryScheduler sInstance;

    private final Context mContext;
    private final ISqliteWrapper mSqliteWrapper;

    /** Waits 1, 2, 4, 8 minutes ... between tries, up to 5 tries. */
    private static final class DefaultRetryScheme extends AbstractRetryScheme {
        DefaultRetryScheme(int retriedTimes) {
            super(retriedTimes);
        }

        @Override
        public int getRetryLimit() {
            return 5;
        }

        @Override
        public long getWaitingInterval() {
            return 60 * 1000L << Math.min(mRetriedTimes, 10);
        }
    }

    private RetryScheduler(Context context, ISqliteWrapper sqliteWrapper) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSqliteWrapper = sqliteWrapper;
    }

    public static synchronized RetryScheduler getInstance(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper) {
        if (sInstance == null) {
            sInstance = new RetryScheduler(context, sqliteWrapper);
        }
        return sInstance;
    }

    @Override
    public void update(Observable observable) {
        Transaction transaction = (Transaction) observable;
        TransactionState state = transaction.getState();
        Uri uri = state.getContentUri();
        if (state.getState() != TransactionState.FAILED || uri == null) {
            return;
        }
        Cursor cursor = mSqliteWrapper.query(mContext, mContext.getContentResolver(), PENDING_URI, null,
                Telephony.MmsSms.PendingMessages.MSG_ID + " = ?", new String[] {uri.getLastPathSegment()}, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                long pendingId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.MmsSms.PendingMessages._ID));
                int retried = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.MmsSms.PendingMessages.RETRY_INDEX)) + 1;
                DefaultRetryScheme scheme = new DefaultRetryScheme(retried);
                ContentValues values = new ContentValues();
                if (retried < scheme.getRetryLimit()) {
                    values.put(Telephony.MmsSms.PendingMessages.RETRY_INDEX, retried);
                    values.put(Telephony.MmsSms.PendingMessages.DUE_TIME, System.currentTimeMillis() + scheme.getWaitingInterval());
                } else {
                    // given up: a permanent failure is not tried again
                    values.put(Telephony.MmsSms.PendingMessages.ERROR_TYPE, Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT);
                }
                mSqliteWrapper.update(mContext, mContext.getContentResolver(), PENDING_URI, values,
                        Telephony.MmsSms.PendingMessages._ID + " = ?", new String[] {String.valueOf(pendingId)});
            }
        } finally {
            cursor.close();
        }
        setRetryAlarm(mContext, null, mSqliteWrapper);
    }

    /**
     * Sets an alarm that starts the TransactionService when the next pending message is due.
     */
    public static void setRetryAlarm(Context context, DeviceController deviceController, ISqliteWrapper sqliteWrapper) {
        Cursor cursor = sqliteWrapper.query(context, context.getContentResolver(), PENDING_URI,
                new String[] {Telephony.MmsSms.PendingMessages.DUE_TIME},
                Telephony.MmsSms.PendingMessages.ERROR_TYPE + " < ?", new String[] {String.valueOf(Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT)},
                Telephony.MmsSms.PendingMessages.DUE_TIME);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                long retryAt = cursor.getLong(0);
                Intent service = new Intent(context, TransactionService.class);
                PendingIntent operation = PendingIntent.getService(context, 0, service, PendingIntent.FLAG_IMMUTABLE);
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, retryAt, operation);
                ReportManagerAPI.debug(TAG, "setRetryAlarm | next retry at " + retryAt);
            }
        } finally {
            cursor.close();
        }
    }
}
