package com.dortatra.wcl.sync.live;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;

/**
 * Picks the cursor class for each query from the edit table.
 */
public class DbCryptCursorFactory implements SQLiteDatabase.CursorFactory {
    
    private final String mAlias;
    private final String mPadding;
    private final Context mContext;
    private final ArrayList<String> mEncryptedTables;
    private final ArrayList<String> mEncryptedColumns;
    
    public DbCryptCursorFactory(Context context, String alias, String padding, ArrayList<String> encryptedColumns, ArrayList<String> encryptedTables) {
        mAlias = alias;
        mContext = context;
        mPadding = padding;
        mEncryptedTables = encryptedTables;
        mEncryptedColumns = encryptedColumns;
    }
    
    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
        return mEncryptedTables.contains(editTable) ? new DbCryptCursor(mContext, masterQuery, editTable, query, mAlias, mPadding,
                mEncryptedColumns) : new SQLiteCursor(masterQuery, editTable, query);
    }
    
}
