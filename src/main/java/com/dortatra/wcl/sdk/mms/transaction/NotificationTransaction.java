/*
 * Base for transactions that answer an MMS notification using a transaction id stored in a
 * database row. The constructor parses the content location into mUri, reads that row's tr_id
 * column, and refuses to build when no id is found. Subclasses then send PDUs keyed by
 * mTransactionId.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.device.DeviceController;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.com.google.android.mms.MmsException;

public abstract class NotificationTransaction extends Transaction {

    /**
     * A single column is read, so cursor.getString(0) returns the tr_id value.
     */
    private static final String[] PROJECTION = new String[]{"tr_id"};

    protected final MmsModule mMmsModule;
    protected String mTransactionId;
    protected Uri mUri;

    NotificationTransaction(Context context, MmsModule mmsModule, DeviceController deviceController, ISqliteWrapper sqliteWrapper, TransactionSettings connectionSettings, String contentLocation, int lineId) throws MmsException {
        super(context, deviceController, connectionSettings, lineId, sqliteWrapper);

        mMmsModule = mmsModule;

        mUri = Uri.parse(contentLocation);
        // loadTransactionId returns null when the query finds no row, and the check below then
        // turns that into an MmsException.
        mTransactionId = loadTransactionId(mContext, mSqliteWrapper, mUri);
        if (TextUtils.isEmpty(mTransactionId))
            throw new MmsException("Invalid transactionId, impossible to continue operation");

        // The transaction's mId becomes the loaded tr_id value.
        mId = mTransactionId;

        // Attaches the shared RetryScheduler instance from getInstance.
        attach(RetryScheduler.getInstance(context, deviceController, mSqliteWrapper));
    }

    private String loadTransactionId(Context context, ISqliteWrapper sqliteWrapper, Uri uri) throws MmsException {

        Cursor cursor = null;
        try {
            cursor = sqliteWrapper.query(context, context.getContentResolver(), uri, PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Any query failure is wrapped, so callers deal only with MmsException.
            throw new MmsException("cannot load transactionId from=" + uri, e);
        } finally {
            // The cursor is closed on every path, including the early return.
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void release(Context context) {
        //Nothing to do by default
    }
}
