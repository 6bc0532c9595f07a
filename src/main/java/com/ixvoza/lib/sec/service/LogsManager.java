/*
 * Filters incoming events, stores them through IDatabase, and schedules or triggers the background
 * service that uploads them. One LifecycleCache, created in the constructor, is shared with
 * DatabaseHelper and Uploader and holds user, enablement, throttling, blacklist and identifier
 * settings. Most setters write to that cache and, when the change can let events flow, schedule
 * the service after the cache's start delay. blockingLogUpload does nothing until setConfiguration
 * has been called.
 */
package com.ixvoza.lib.sec.service;

import android.content.Context;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.blacklist.EventBlackList;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.persistence.DatabaseHelper;
import com.ixvoza.lib.sec.persistence.IDatabase;
import com.ixvoza.lib.sec.utils.LifecycleUtils;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.TelephonyUtils;

/**
 * Manager for logging, storing and uploading events.
 */
public final class LogsManager
	implements ILogsManager
{
	private Context mContext;

	private LifecycleCache mLifecycleCache;

	/**
	 * Stays null until setConfiguration; LogUtils calls receive it as it is, and blockingLogUpload
	 * refuses to run while it is null.
	 */
	private Configuration mConfiguration;

	private IUploader mUploader;

	private IDatabase mDatabase;
	
	public LogsManager( Context context )
	{
		this.mContext = context;
		this.mLifecycleCache = new LifecycleCache( mContext );
		this.mDatabase = new DatabaseHelper( context, mLifecycleCache );
		this.mUploader = new Uploader( mLifecycleCache, mContext );
		
		// Opening the database may create the schema on disk, so it runs on a separate thread and
		// the constructor does not wait for it.
		new SetupDatabaseThread().start();
	}
	
	
	/**
	 * Declaration allows to run independent thread to set up database.
	 */
	private class SetupDatabaseThread extends Thread 
	{
		/**
		 * @see java.lang.Thread#run()
		 */
		public void run() 
		{
			mDatabase.preSetup();
		};
	};

	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#setConfiguration(com.ixvoza.lib.sec.Configuration)
	 */
	public void setConfiguration(Configuration configuration)
	{
		mConfiguration = configuration;
	}


	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#setUser(java.lang.String, java.lang.String)
	 */
	public void setUser(String userType, String identifier)
	{
		LogUtils.i( "SecLib.setUser() [" + userType + "][" + identifier + "]", mConfiguration );
		// Read before the cache is updated, because afterwards the cache returns the new user and
		// the previous user's events could no longer be archived under that name.
		String currentUser = mLifecycleCache.getUser();
		// The cache's setUser returns true when the user changed; only then are stored events
		// tagged with the previous user. The service start below is scheduled in both cases.
		if( mLifecycleCache.setUser( userType, identifier ) )
		{
			LogUtils.i( "Change in user.  Archiving events for user[" + currentUser +"]", mConfiguration );
			mDatabase.setUser( currentUser );
		}
		
		LifecycleUtils.startServiceLater( mContext, mLifecycleCache.getServiceStartDelayInMilliseconds() );
	}

	
	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#clearPreferences(boolean)
	 */
	public void clearPreferences( boolean clearOnlyUseCaseCache )
	{
		mLifecycleCache.clear( clearOnlyUseCaseCache );
	}


	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#getUser()
	 */
    public String getUser()
	{
		return mLifecycleCache.getUser();
	}
    
	
    /**
     * @see com.ixvoza.lib.sec.service.ILogsManager#setRegion(java.lang.String)
     */
    public void setRegion(String region)
	{
		mLifecycleCache.setRegion( region );
	}
	
	
    /**
     * @see com.ixvoza.lib.sec.service.ILogsManager#setComponent(java.lang.String)
     */
    public void setComponent(String component)
	{
		mLifecycleCache.setComponent( component );
	}


	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#logoutUser()
	 */
	public void logoutUser()
	{
		LogUtils.i( "SecLib.logoutUser()", mConfiguration );
		// With no user there is nothing to archive, so neither the database nor the cache is
		// touched.
		if( mLifecycleCache.getUser() == null )
		{
			LogUtils.d("Skipping logout. No user was logged in.");
		}
		else
		{
			// Flag logs as being no longer associated with user
			mDatabase.setUser( mLifecycleCache.getUser() );
			mLifecycleCache.logoutUser();
		}
	}

	
	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#logEvent(com.ixvoza.lib.sec.Event)
	 */
	public void logEvent(Event event)
	{
		// Filters run in order: disabled logging, throttled duplicates, then the blacklist, where
		// a null blacklist blocks nothing. An event stopped by any of them is not stored and
		// schedules nothing.
		if( mLifecycleCache.isUserEnabled() == false )
		{
			LogUtils.i( "SecLib.logEvent() Logging Disabled", mConfiguration );
		}
		else if( mLifecycleCache.throttleEvent( event ) )
		{
			LogUtils.i( "SecLib.logEvent() Deduplicating event", mConfiguration  );
		}
		else
		{
			EventBlackList eventBlackList = mLifecycleCache.getBlackList();
			if (eventBlackList != null && eventBlackList.isEventBlacklisted(event))
			{
				LogUtils.i("SecLib.logEvent() Event is blacklisted", mConfiguration);
			}
			else
			{
				// The use-case id and connectivity info are added before persisting because
				// DatabaseHelper serializes the payload to JSON at insert time, so later additions
				// would be lost.
				event.correlateUseCaseId( mLifecycleCache );
				event.addPayload( "event-bearer", TelephonyUtils.getConnectivityInfo(mContext) );
				LogUtils.i( "SecLib.logEvent() " + event, mConfiguration  );
			
				mDatabase.logEvent( event );
			
				LifecycleUtils.startServiceLater( mContext, mLifecycleCache.getServiceStartDelayInMilliseconds() );
			}
		}
	}
	
	
	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#flush()
	 */
	public void flush()
	{
		if( mLifecycleCache.isUserEnabled() == false )
		{
			LogUtils.i( "SecLib.flush() Logging Disabled", mConfiguration );
		}
		else
		{
			LogUtils.i( "SecLib.flush()", mConfiguration );
			// Other paths wait for the cache's start delay; flush starts the service immediately.
			LifecycleUtils.startServiceNow( mContext );
		}
	}

	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#setRoamingEnabled(boolean)
	 */
    public void setRoamingEnabled( boolean isEnabled )
    {
		LogUtils.i( "SecLib.setRoamingEnabled() enabled[" + isEnabled + "]", mConfiguration );
		mLifecycleCache.setRoamingEnabled( isEnabled );
		
		// Only enabling schedules a service start; disabling just records the flag, and
		// setLogEnabled follows the same rule.
		if( isEnabled )
		{
			LifecycleUtils.startServiceLater( mContext, mLifecycleCache.getServiceStartDelayInMilliseconds() );
		}
	}

	
	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#setLogEnabled(boolean)
	 */
	public void setLogEnabled(boolean isEnabled)
	{
		LogUtils.i( "SecLib.setLogEnabled() enabled[" + isEnabled + "]", mConfiguration );
		mLifecycleCache.setUserEnabled( isEnabled );
		
		if( isEnabled )
    	{
    		LifecycleUtils.startServiceLater( mContext, mLifecycleCache.getServiceStartDelayInMilliseconds() );
    	}
	}


	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#setDisabledFields(boolean, boolean, boolean, boolean)
	 */
    public void setDisabledFields( boolean isImeiDisabled, boolean isImsiDisabled, boolean isTacDisabled, boolean isAndroidIdDisabled )
	{
		LogUtils.i( "SecLib.setDisabledFields() imei[" + isImeiDisabled + "], imsi[" + isImsiDisabled + "], tac[" + isTacDisabled + "], androidId[" + isAndroidIdDisabled + "]", mConfiguration );
		// The flags take effect at the next upload, where Uploader reads them to decide which
		// device and SIM identifiers to collect.
		mLifecycleCache.setDisabledFields( isImeiDisabled, isImsiDisabled, isTacDisabled, isAndroidIdDisabled );
	}
	
	
	/**
	 * @see com.ixvoza.lib.sec.service.ILogsManager#blockingLogUpload()
	 */
	public void blockingLogUpload()
	{
		// Checked first because Uploader.upload throws InvalidParameterException on a null
		// configuration.
		if( mConfiguration == null )
		{
			LogUtils.w("Not configured yet");
		}
		else if( mLifecycleCache.isUserEnabled() == false )
		{
			LogUtils.i( "SecLib.blockingLogUpload() Logging Disabled", mConfiguration );
		}
		else if( mLifecycleCache.isSleeping() )
		{
			LogUtils.i("SecLib.blockingLogUpload() SecLib is sleeping due to [" + mLifecycleCache.getSleepStateReason() + "]", mConfiguration );
		}
		else
		{
			// Runs on the calling thread: housekeeping, token and remote configuration checks,
			// then stored events sent in batches of 10, with protocol errors handled inside
			// Uploader.
			mUploader.upload( mDatabase, mConfiguration );
		}
	}
}
