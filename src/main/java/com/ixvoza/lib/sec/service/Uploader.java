package com.ixvoza.lib.sec.service;

import android.content.Context;
import android.text.TextUtils;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.network.ApixOAuthRequest;
import com.ixvoza.lib.sec.network.ClientSettingsRequest;
import com.ixvoza.lib.sec.network.ConfigRequest;
import com.ixvoza.lib.sec.network.ISecProtocol;
import com.ixvoza.lib.sec.network.SecEventRequest;
import com.ixvoza.lib.sec.network.SecProtocol;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.persistence.IDatabase;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.utils.ConnectivityHelper;
import com.ixvoza.lib.sec.utils.LifecycleUtils;
import com.ixvoza.lib.sec.utils.LogUtils;
import com.ixvoza.lib.sec.utils.TelephonyUtils;

import java.security.InvalidParameterException;

/**
 * This class is responsible for performing the network upload of events.
 */
public final class Uploader
	implements IUploader
{
	private Context mContext;
	private LifecycleCache mLifecycleCache;
	private Identifiers mIdentifiers;
	private PersistedEvent[] mEvents;
	private ISecProtocol mSecProtocol;
	
	
	public Uploader( LifecycleCache lifecycleCache, Context context )
	{
		// InvalidParameterException is an unchecked exception, so these checks fail at
		// construction rather than at the first upload.
		if( lifecycleCache == null )
		{
			throw new InvalidParameterException( "lifecycleCache must not be NULL" );
		}
		if( context == null )
		{
			throw new InvalidParameterException( "context must not be NULL" );
		}
		
		mLifecycleCache = lifecycleCache;
		mContext = context;
		mSecProtocol = new SecProtocol();
	}


	/**
	 * @see com.ixvoza.lib.sec.service.IUploader#upload(com.ixvoza.lib.sec.persistence.IDatabase, com.ixvoza.lib.sec.Configuration)
	 */
	public void upload(IDatabase database, Configuration configuration) 
	{
		if( database == null )
		{
			throw new InvalidParameterException( "database must not be NULL" );
		}
		if( configuration == null )
		{
			throw new InvalidParameterException( "configuration must not be NULL" );
		}

		// Rebuilt on every upload so the disabled-field flags and roaming state are current.
		// checkHomedoc and sendEvents read mIdentifiers, so this must run before them.
		mIdentifiers = new Identifiers( TelephonyUtils.getDevice( mContext, mLifecycleCache.getIsImeiDisabled(), mLifecycleCache.getIsTacDisabled(), mLifecycleCache.getIsAndroidIdDisabled() ),
										mLifecycleCache.getInstall(), 
										TelephonyUtils.getSim( mContext, mLifecycleCache.getIsImsiDisabled() ),  
										TelephonyUtils.getRoaming( mContext ));

		try 
		{
			// The token is checked before the homedoc because the config request carries the OAuth
			// token.
			checkOauthToken(configuration, false);
			checkHomedoc( configuration );
			
			LogUtils.i("SecLib is sending logs", configuration);
			
			// trim off events which are too old or too many
			database.houseKeeping();
			
			// upload events by user
			final int limit = 10;
			// Events go out in batches of at most 10. A batch is deleted only after sendEvents
			// returns without throwing, so a failed batch stays stored for the next upload. Each
			// loop stops only when the query returns null.
			int sent = 0;

			// upload stored user logs
			for (String user : database.getUsers()) 
			{
				while (getData(database.getLogs(user, limit))) 
				{
					LogUtils.i("Sending [" + mEvents.length + "] events for user [" + user + "]");
					sendEvents(user, mEvents, configuration);
					database.deletePersistedEvents(mEvents);
					sent += mEvents.length;
				}
			}

			// upload any old logs with no user
			while (getData( database.getOldLogs( mLifecycleCache.getNoUserIDEventAgeInMilliseconds(), limit ))) 
			{
				LogUtils.i("Sending [" + mEvents.length + "] events for unknown user");
				sendEvents("Unknown", mEvents, configuration);
				database.deletePersistedEvents(mEvents);
				sent += mEvents.length;
			}

			// upload any logs with no user for the current user
			while (getData( database.getLogs(null, limit))) 
			{
				LogUtils.i("Sending [" + mEvents.length + "] new events");
				sendEvents(mLifecycleCache.getUser(), mEvents, configuration);
				database.deletePersistedEvents(mEvents);
				sent += mEvents.length;
			}
			
			LogUtils.i("Total of [" + sent + "] events sent", configuration);

		} 
		catch (SecProtocolException spex) 
		{
			// Any protocol exception ends the whole upload. Batches already sent stay deleted and
			// the rest stay stored.
			switch (spex.getAction()) 
			{
			case WAIT_FOR_INTERNET:
				LogUtils.i("Waiting for an Internet connection", configuration);
				LifecycleUtils.configureConnectivityReceiver(mContext, true, true, mLifecycleCache.isRoamingEnabled());
				break;
				
			case WAIT_FOR_MOBILE_INTERNET:
				LogUtils.i("Waiting for a Mobile Internet connection", configuration);
				LifecycleUtils.configureConnectivityReceiver(mContext, true, false, mLifecycleCache.isRoamingEnabled());
				break;
				
			case WAIT:
				handleServerIssues( spex, configuration );
				break;
				
			case RESET_APIX_TOKEN:
				mLifecycleCache.resetOAuthToken();
				break;
				
			case RESET:
				mLifecycleCache.reset();
				break;
				
			// Any other action deletes every stored event and sleeps for the duration the server
			// gave.
			default:
				LogUtils.i( "SecLib going to sleep due to unexpected behaviour", configuration );
				database.deleteAllLogs();
				mLifecycleCache.setSleepState( spex.getDuration(), spex.getDescription() );
				break;
			}
		}
	}


	/**
	 * Responsible for delaying the sending of logs in the event of server issues
	 */
	private void handleServerIssues( SecProtocolException spex, Configuration configuration )
	{
		// A duration from the server takes precedence over the cached retry delay.
		long delay = 0;
		if (spex.getDuration() != null) 
		{
			delay = spex.getDuration();
		}
		else
		{
			delay = mLifecycleCache.getRetryDelay();
		}

		// a delay of -1 means the logs cannot be sent later
		if( delay != -1L )
		{
			LogUtils.i("Server is not able to process the logs at the moment, will sleep and resend after [" + delay + "ms]" , configuration);
	
			// pause for the server specified time or the current retry delay
			mLifecycleCache.setSleepState( delay, spex.getDescription() );

			// upload logs in the future
			LifecycleUtils.startServiceLater( mContext, delay );
		}
		else
		{
			LogUtils.i("Unable to send logs", configuration );
		}
	}


	/**
	 * Stores the given events and reports whether there are any.
	 */
	public boolean getData(PersistedEvent[] events) {
		this.mEvents = events;
		// Only null means no more events; an empty array counts as data.
		return (mEvents != null);
	}

	/**
	 * Sends the given events for the user.
	 */
	public void sendEvents(String user, PersistedEvent[] events, Configuration configuration)
		throws SecProtocolException
	{
		// check required connections
		ConnectivityHelper.checkConnection( mContext, mLifecycleCache.isEnrichmentRequired( user ), mLifecycleCache.isRoamingEnabled() );

		// increment event counter
		mLifecycleCache.incrementEvents( events.length );

		// The event counter was incremented before this request, so it also counts events whose
		// send throws. The retry delay is reset only when makeRequest returns normally.
		mSecProtocol.makeRequest( mContext, new SecEventRequest( events, configuration, mIdentifiers, user, mLifecycleCache.getOAuthToken(), mLifecycleCache.getRegion(), mLifecycleCache.getComponent() ), mLifecycleCache.getUrl( user ) );	

		// As we sucessfully sent logs, we can reset the retry delay
		mLifecycleCache.resetRetryDelay();
	}

	/**
	 * Fetches a new APIX OAuth token when forced or when the current token has expired.
	 */
	public void checkOauthToken(Configuration configuration, boolean forceRetrieval) throws SecProtocolException
	{
		if(mLifecycleCache.shouldUseApix(configuration))
		{
			if(forceRetrieval)
			{
				mLifecycleCache.setOAuthToken(mSecProtocol.makeRequest(mContext, new ApixOAuthRequest(configuration.getClientId(), configuration.getClientSecret()), configuration.getEnvironment().getUrl(true, mLifecycleCache.shouldUseApix(configuration) ? false : true)));
			}
			else
			{
				final long oAuthTimestamp = mLifecycleCache.getOAuthTimestamp();
				// The OAuth timestamp holds the expiry time, so this is the time left. With an
				// expiry of 1,000,000 and a current time of 999,400, 600 ms remain and no token is
				// fetched.
				final long timeFromExpiry = oAuthTimestamp - System.currentTimeMillis();

				// If the timeFromExpiry is <= 0, then it means that we should get a new oAuth token
				if(timeFromExpiry <= 0)
				{
					LogUtils.i("OAuth-token outdated. Fetching new token.");
					mLifecycleCache.setOAuthToken(mSecProtocol.makeRequest(mContext, new ApixOAuthRequest(configuration.getClientId(), configuration.getClientSecret()), configuration.getEnvironment().getUrl(true, mLifecycleCache.shouldUseApix(configuration) ? false : true)));
				}
				else
				{
					LogUtils.i("OAuth-Token will be refetched in " + (oAuthTimestamp - System.currentTimeMillis()) + "ms.");
				}
			}
		}
	}

	/**
	 * Fetches the remote configuration and the client settings when a refetch is required.
	 */
	public void checkHomedoc(Configuration configuration)
		throws SecProtocolException
	{
		if( mLifecycleCache.isHomedocRefetchRequired() )
		{
			// The homedoc fetch passes false for enrichment, where sendEvents passes
			// isEnrichmentRequired(user).
			ConnectivityHelper.checkConnection(mContext, false, mLifecycleCache.isRoamingEnabled());
			LogUtils.i("Uploader.checkHomedoc() Remote configuration", configuration);
			mLifecycleCache.setHomedoc( mSecProtocol.makeRequest( mContext, new ConfigRequest( configuration, mIdentifiers, mLifecycleCache.getUser(), mLifecycleCache.getOAuthToken(), mLifecycleCache.getRegion() ), configuration.getEnvironment().getUrl( false, mLifecycleCache.shouldUseApix(configuration) ? false : true ) ));
			// If a client settings URL is known, fetch the client settings as well
			String clientSettingsUrl = mLifecycleCache.getRetrieveClientSettingsUrl();
			// Read after setHomedoc, so it reflects whatever setHomedoc just stored.
			if(!TextUtils.isEmpty(clientSettingsUrl))
			{
				// Fetch the remote client settings  
				try
				{
					mLifecycleCache.setRemoteClientSettings( mSecProtocol.makeRequest( mContext, new ClientSettingsRequest( configuration, mIdentifiers, mLifecycleCache.getUser(), mLifecycleCache.getRegion(), mLifecycleCache.getOAuthToken() ), clientSettingsUrl ), configuration);
				}
				catch(SecProtocolException spex)
				{
					switch( spex.getAction() )
					{
					// A RESET from client settings neither resets the cache nor stops the upload,
					// and the homedoc already stored is kept. Every other action reaches the
					// handler in upload.
					case RESET:
						// RESET is ignored here
						break;
					
					default:
						// Then we rethrow the exception so that the correct action can be returned.
						throw spex;
					}
				}
			}
		}
	}
}
