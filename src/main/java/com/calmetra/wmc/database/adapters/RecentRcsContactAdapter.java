/*
 * Records recently seen RCS contacts in the RecentRcsContact table as an msisdn with a timestamp
 * kept as epoch milliseconds. A lazily created singleton shares the ApplicationDbHelper. create()
 * stores a MsisdnDate, count() reports the number of rows, and read() looks up one msisdn and
 * rebuilds it through cursorToObject. Each database method logs a warning instead of acting when
 * the database is closed.
 */
package com.calmetra.wmc.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.database.entities.MsisdnDate;

import java.util.Date;

public class RecentRcsContactAdapter {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed adapter
     * to other threads.
     */
    private static volatile RecentRcsContactAdapter instance = null;
    private final ApplicationDbHelper database = ApplicationDbHelper.getInstance();

    public static RecentRcsContactAdapter getInstance() {
        if (instance == null) {
            synchronized (RecentRcsContactAdapter.class) {
                if (instance == null) {
                    instance = new RecentRcsContactAdapter();
                }
            }
        }
        return instance;
    }

    private RecentRcsContactAdapter() {
    }

    /**
     * The Date is stored through getTime(), as milliseconds since the epoch. A null timestamp
     * already throws NullPointerException in the debug log line, before anything is written. The
     * argument must be a MsisdnDate or the cast throws.
     */
    public synchronized void create(Object object) {
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        MsisdnDate rcsContact = (MsisdnDate) object;

        Logger.debug("RecentRcsContactAdapter", "create() | SQL Statement: INSERT INTO RecentRcsContact('msisdn', 'timestamp')  VALUES (?,?) | Arguments: " + rcsContact.getMsisdn() + " " + rcsContact.getTimestamp().getTime());
        if(myWritableDatabase.isOpen()){

            myWritableDatabase.execSQL("INSERT INTO RecentRcsContact('msisdn', 'timestamp')  VALUES (?,?)", new Object[]{rcsContact.getMsisdn(),rcsContact.getTimestamp().getTime()});
            Logger.debug("RecentRcsContactAdapter", "create() - database cursor closed");

        } else {
            Logger.warn("RecentRcsContactAdapter", "create() - attempted to write while the database is closed");
        }
    }


    /**
     * Counts rows by opening a cursor over the whole table and taking its size. Returns 0 when the
     * database is closed.
     */
    public synchronized int count() {
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        int count = 0;
        if(myWritableDatabase.isOpen()){
            Cursor cursor = myWritableDatabase.rawQuery("SELECT * FROM RecentRcsContact",null);
            count = cursor.getCount();
            cursor.close();
        } else  {
            Logger.warn("RecentRcsContactAdapter", "count() - attempted to access to a closed database");
        }
        return count;
    }

    /**
     * Column 0 is skipped. Column 1 is the msisdn, and column 2 holds the stored milliseconds,
     * turned back into a Date; for example, 0 becomes the epoch start.
     */
    public Object cursorToObject(Cursor cursor) {
        MsisdnDate result;
        String msisdn = cursor.getString(1);
        Date date = new Date(cursor.getLong(2));
        result = new MsisdnDate(msisdn, date);
        return result;
    }

    /**
     * Returns the first row for the msisdn as an Object. Returns null when there is none or when
     * the database is closed.
     */
    public synchronized Object read(String msisdn) {
        MsisdnDate result = null;
        SQLiteDatabase myWritableDatabase = database.getMyWritableDatabase();
        if (myWritableDatabase.isOpen()) {
            Cursor cursor;
                cursor = myWritableDatabase.rawQuery("SELECT * FROM RecentRcsContact WHERE msisdn = ?", new String[]{msisdn});
                // The result of moveToFirst is ignored. The count check keeps an empty result away
                // from cursorToObject.
                cursor.moveToFirst();
                if(cursor.getCount() > 0)
                    result = (MsisdnDate) cursorToObject(cursor);
                cursor.close();
        } else {
            Logger.warn("RecentRcsContactAdapter", "read() - attempted to read while the database is closed");
            Logger.warn("RecentRcsContactAdapter", "read() - msisdn: " + msisdn);
        }
        return result;
    }


}
