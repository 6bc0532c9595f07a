/*
 * Stores logged events in an SQLite database and serves them back for upload, implementing
 * IDatabase on top of SQLiteOpenHelper. Every operation opens the database through
 * getReadableDatabase or getWritableDatabase and hands it to a static LogsTable method, so the
 * table layout and queries live in LogsTable. The shared LifecycleCache supplies the age and count
 * limits used by houseKeeping. Calling preSetup opens the database once, so onCreate or onUpgrade
 * runs before the first read or write.
 */
package com.ixvoza.lib.sec.persistence;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.persistence.tables.LogsTable;
import com.ixvoza.lib.sec.utils.JsonUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * This provides the SQLite persistance implementation.
 */
public final class DatabaseHelper extends SQLiteOpenHelper
	implements IDatabase
{
	public static final String DATABASE_NAME = "seclib_events.db";
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes onUpgrade run on existing
	 * databases, and onUpgrade only migrates from 1 to 2.
	 */
	private static final int VERSION = 2;
	private LifecycleCache mLifecycleCache;
	
	public DatabaseHelper( Context context, LifecycleCache lifecycleCache )
	{
		super( context, DATABASE_NAME, null, VERSION );
		this.mLifecycleCache = lifecycleCache;
	}
	
	/**
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate( SQLiteDatabase db )
	{
		LogsTable.create( db );
	}

	/**
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
		// Only the exact pair 1 to 2 is migrated; any other pair, such as 1 to 3, leaves the table
		// as it was.
		if( ( oldVersion == 1 ) && ( newVersion == 2 ) )
		{
			LogsTable.upgrade1to2( db );
		}
	}

	/**
	 * @see com.ixvoza.lib.sec.persistence.IDatabase#logEvent(com.ixvoza.lib.sec.Event)
	 */
	@Override
	public synchronized void logEvent( Event event )
	{
		// The payload map is stored as a JSON string next to the event timestamp, so anything
		// added to the payload after this call is not persisted.
		LogsTable.insert(getWritableDatabase(), event.getTimestamp(), JsonUtils.mapToJsonString( event.getPayload() ) );
	}
	
	
	/**
	 * @see com.ixvoza.lib.sec.persistence.IDatabase#setUser(java.lang.String)
	 */
	@Override
	public void setUser(String user)
	{
		// A null user is stored as the literal "Unknown"; LogsManager calls this with the previous
		// user when the user changes or logs out, and that previous user may be null.
		if( user != null )
		{
			LogsTable.setUser( getReadableDatabase(), user );
		}
		else
		{
			LogsTable.setUser( getReadableDatabase(), "Unknown" );
		}
	}

	/**
	 * @see com.ixvoza.lib.sec.persistence.IDatabase#getUsers()
	 */
	@Override
	public String[] getUsers()
	{
		return LogsTable.getUsers( getReadableDatabase() );
	}

	/**
	 * @see com.ixvoza.lib.sec.persistence.IDatabase#getLogs(java.lang.String, int)
	 */
	@Override
	public PersistedEvent[] getLogs(String user, int limit)
	{
		return LogsTable.getLogs( getReadableDatabase(), user, limit );
	}
	
	/**
	 * @see com.ixvoza.lib.sec.persistence.IDatabase#getOldLogs(long, int)
	 */
	@Override
	public PersistedEvent[] getOldLogs(long age, int limit)
	{
		return LogsTable.getOldLogs( getReadableDatabase(), age, limit );
	}

	/**
	 * @see com.ixvoza.lib.sec.persistence.IDatabase#deletePersistedEvents(com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent[])
	 */
	@Override
	public synchronized void deletePersistedEvents(PersistedEvent[] events)
	{
		LogsTable.deletePersistedEvents( getWritableDatabase(), events );
	}


	/**
	 * @see com.ixvoza.lib.sec.persistence.IDatabase#deleteAllLogs()
	 */
	@Override
	public void deleteAllLogs()
	{
		LogsTable.deleteAll(getWritableDatabase());
	}

	
	/**
	 * @see com.ixvoza.lib.sec.persistence.IDatabase#houseKeeping()
	 */
	@Override
	public void houseKeeping()
	{
		// delete anything older than max age
		LogsTable.deleteOlderThan( getWritableDatabase(), SystemTime.currentTimeMillis() - mLifecycleCache.getMaximumEventAgeInMilliseconds() );
		
		// delete oldest events if too many events
		LogsTable.deleteOldest( getWritableDatabase(), mLifecycleCache.getMaximumEventsInDatabase() );
	}


	/**
	 * @see com.ixvoza.lib.sec.persistence.IDatabase#preSetup()
	 */
	@Override
	public void preSetup()
	{
		// Opening a writable database creates or upgrades the schema here; failures are only
		// logged, and later calls open the database again and may fail there.
		try
		{
			// This will force the onCreate() to be called if necessary.
			getWritableDatabase();
		}
		catch (SQLException se )
		{
			LogUtils.e("Cannot setup database, because of SQLiteException!", se );
		}
		catch (Exception e )
		{
			LogUtils.e("Cannot setup database, because of ", e);
		}
	}
	
}
