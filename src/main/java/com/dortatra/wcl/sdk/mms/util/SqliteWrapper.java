package com.dortatra.wcl.sdk.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content resolver queries that report a failure of the provider as no result (and log it)
 * instead of throwing.
 */
public final class SqliteWrapper {
    private static final wit.android.database.sqlite.SqliteWrapper sWrapper = new wit.android.database.sqlite.SqliteWrapper();

    private SqliteWrapper() {
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        return sWrapper.query(context, resolver, uri, projection, selection, selectionArgs, sortOrder);
    }
}
