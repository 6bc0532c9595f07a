package com.dortatra.wcl.sdk.mms.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import wit.android.database.sqlite.ISqliteWrapper;

/**
 * Limits how many multimedia messages are sent per hour: each sent message is recorded in the MMS
 * store's rate table.
 */
public class RateController {
    private static final int RATE_LIMIT = 100;
    private static final long ONE_HOUR = 60 * 60 * 1000L;
    private static RateController sInstance;

    private final Context mContext;
    private final ISqliteWrapper mSqliteWrapper;

    private RateController(Context context, ISqliteWrapper sqliteWrapper) {
        mContext = context;
        mSqliteWrapper = sqliteWrapper;
    }

    public static synchronized void init(Context context, ISqliteWrapper sqliteWrapper) {
        if (sInstance == null) {
            sInstance = new RateController(context, sqliteWrapper);
        }
    }

    public static synchronized RateController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    /** Records one sent message. */
    public void update() {
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.Rate.SENT_TIME, System.currentTimeMillis());
        mSqliteWrapper.insert(mContext, mContext.getContentResolver(), Telephony.Mms.Rate.CONTENT_URI, values);
    }

    /** @return true when the limit of messages sent in the last hour is reached */
    public boolean isLimitSurpassed() {
        long oneHourAgo = System.currentTimeMillis() - ONE_HOUR;
        Cursor c = mSqliteWrapper.query(mContext, mContext.getContentResolver(), Telephony.Mms.Rate.CONTENT_URI,
                new String[] {"COUNT(*) AS rate"}, Telephony.Mms.Rate.SENT_TIME + " > ?",
                new String[] {String.valueOf(oneHourAgo)}, null);
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst() && c.getInt(0) >= RATE_LIMIT;
        } finally {
            c.close();
        }
    }

    /**
     * @return whether the user allowed sending beyond the limit; no one is asked, so never
     */
    public boolean isAllowedByUser() {
        return false;
    }
}
