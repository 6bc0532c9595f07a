package com.calmetra.wmc.emoticons;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.api.ConfigAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.IconTabIndicator;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.database.adapters.StickerLibraryAdapter;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.emoticons.stickerparser.LibraryParser;
import com.calmetra.wmc.emoticons.stickerparser.XmlLibraryParser;
import com.calmetra.wmc.store.StoreUpdateNotifier;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.StorageUtils;
import com.calmetra.wmc.utils.StoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

public class StickerManager implements ConfigAPI.ConfigChangedEventCallback
{
	/**
	 * Download state - downloading stickers
	 */
	private static final int STATE_DOWNLOADING = 1;

	/**
	 * Download state - stickers downloaded
	 */
	private static final int STATE_DOWNLOADED = 3;

	/**
	 * Download state - stickers download failed
	 */
	public static final int STATE_DOWNLOAD_FAILED = 2;

	/**
	 * Download state - stickers not download yet
	 */
	public static final int STATE_NOT_DOWNLOADED = 0;

	/**
	 * Download state - sticker store not available
	 */
	public static final int STATE_STORE_NOT_AVAILABLE = 4;

	/**
	 * Download state - library download cancelled
	 */
	private static final int STATE_DOWNLOAD_CANCELLED = 5;

	/**
	 * The Instance of this class
	 */
    private static volatile StickerManager instance = null;

    /**
     * Collection of sticker libraries
     */
    private Set<StickerLibrary> stickerLibraries;
    /**
     * Collection of completed downloaded sticker libraries
     */
    private List<StickerLibrary> downloadedLibraries;

    /**
     * List of animations in chat that are pending to register a listener
     */
    private List<Integer> pendingAnimationStickers;

    /**
     * List of tabs
     */
    private Set<IconTabIndicator> libraryTabs;

    /**
     * How often new stickers should be downloaded (in days).
     */
    private static int refreshIntervalDays;

    /**
     * Stickers host
     */
	private static String stickersHost = "";

	/**
	 * Stickers catalogue url
	 */
	private static String stickerCatalogueUrl = "";

	/**
	 * Current stickers download state
	 */
	private static int downloadState = STATE_DOWNLOADED;

	/**
	 * Registered listeners to receive download events
	 */
	private List<StickerLibraryDownloadListener> libraryDownloadListeners;

	/**
	 * Registered listeners to receive download events
	 */
	private static List<StickerLibrariesDownloadListener> librariesDownloadListeners;

    /**
     * Last updated download progress for each sticker library
     */
    private Map<String, Integer> downloadProgress;

	/**
	 * Receiver to handle system intents
	 */
	private BroadcastReceiver networkReceiver;
    
	/**
	 * Flag value indicating that we 
	 * should force to download all libraries
	 */
	private boolean forceLibrariesUpdate;

	/**
	 * Flag value indicating that sticker libraries order has changed (used
	 * to notify StickersPanel objects)
	 */
	private boolean librariesOrderChanged;

	/**
	 * Flag defining if IP network is connected
	 */
	private boolean ipNetworkConnected;

	/**
	 * Flag defining whether the stickers file should be registered in COMLib's FileManager
	 */
	private boolean registerStickersFiles;

	/**
	 * Configuration object
	 */
	private Configuration configuration;

	@Override public void onConfigChangedEvent(Configuration configuration, boolean isAfterInit)
	{
		this.configuration = configuration;

		// Definitions
		final String KEY_URL = "/application/serviceproviderext/stickercatalogueurl";

		// The URL is read inside the posted runnable, so it uses the configuration stored most
		// recently, not necessarily the one passed to this call. A missing key leaves the current
		// URL unchanged.
		Handler mainThread = new Handler(Looper.getMainLooper());
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Get URL
					String url = StickerManager.this.configuration.getString(KEY_URL);

					// Update URL to check the list of stickers packs
					initUrls(url);
				}
				catch (Configuration.ConfigNotFound configNotFound)
				{
					Logger.debug("StickersManager", configNotFound.getMessage());
				}
			}
		});
	}

	/**
	 * Use this method to retrieve the instance of the StickerManager
	 *
	 * @return StickerManager - Instance of the StickerManager
	 */
	public static StickerManager getInstance()
	{
        // Double-checked locking relies on instance being volatile, so other threads never see a
        // partly constructed manager.
        if (instance == null)
        {
            synchronized (StickerManager.class)
            {
                if (instance == null)
                {
                   	// The constructor runs initUrls before the stored state is restored below. The
                   	// persisted value therefore replaces any state set synchronously while the
                   	// constructor ran.
                   	instance = new StickerManager();  
                   	
                   	// Restore state
                   	int state = PreferencesHelper.getStickerStoreState(AppContextHolder.getContext());
    				// -1 means no state was ever persisted; the default STATE_DOWNLOADED is then
    				// kept.
    				if (state != -1)
    				{
    					downloadState = state;
    				}
                }
            }
        } 
        return instance;
	}

	private StickerManager()
	{
		final Context context = AppContextHolder.getContext();

		ipNetworkConnected = false;
		forceLibrariesUpdate = false;
		registerStickersFiles = false;
		stickerLibraries = new CopyOnWriteArraySet<>();
        downloadedLibraries = new CopyOnWriteArrayList<>();
        libraryTabs = new CopyOnWriteArraySet<>();
        refreshIntervalDays = 3;
        libraryDownloadListeners = new CopyOnWriteArrayList<>();
        librariesDownloadListeners = new CopyOnWriteArrayList<>();
        downloadProgress = new ConcurrentHashMap<>();
        pendingAnimationStickers = new CopyOnWriteArrayList<>();
        networkReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				boolean networkConnected = PlatformService.getInstance().network().isIPNetworkConnected();
				// A check runs only on a disconnected-to-connected change. The flag starts false,
				// so the first broadcast received while connected also triggers one.
				if(!ipNetworkConnected && networkConnected)
				{
					checkMissingFiles();
				}

				ipNetworkConnected = networkConnected;
			}
		};

		// Subscribe to configuration changes to get the stickers catalogue url
		COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(this);

		// Create an intent filter to listen to the locale changing event
		IntentFilter stickerReceiverFilter = new IntentFilter();
		stickerReceiverFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

		BroadcastReceiver deviceLanguageChangedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Reload local stickers to change stickers name to the equivalent of the current language
				reloadLocalStickers();
			}
		};

		// Register the receiver
		context.registerReceiver(deviceLanguageChangedReceiver, stickerReceiverFilter);

		// Initialize stickers url
		initUrls(ConfigurationCache2.getInstance().getStickerCatalogueUrl());
	}

	/**
	 * Initialize the urls for the stickers store
	 * @param stickerUrl Sticker catalogue url
	 */
	private void initUrls(String stickerUrl)
	{
		Logger.debug("StickersManager", "initUrls | url = " + stickerUrl);

		// If the url is new, try to download the libraries
		if(!stickerUrl.equals(stickerCatalogueUrl))
		{
			Logger.debug("StickersManager", "initUrls | the url is new");

			// Define new url
			stickerCatalogueUrl = stickerUrl;

			// Get the stickers host
			if(stickerCatalogueUrl.lastIndexOf("/") != -1)
			{
				// The host is everything before the last '/': "a/b/root.xml" gives "a/b". A URL
				// without '/' keeps the previous host.
				stickersHost = stickerCatalogueUrl
					.substring(0, stickerCatalogueUrl.lastIndexOf("/"));
				Logger.debug("StickersManager", "initUrls | stickers host = " +	stickersHost);
			}

			// Check if we need to load the stickers from store
			if(needsToUpdateXML())
			{
				// Download xml, parse it and start downloading stickers
				loadStickersFromStore();
			}
		}
		else
		{
			// If the url is the same, check if we need to make xml download
			if(needsToUpdateXML())
			{
				// Download xml, parse it and start downloading stickers
				loadStickersFromStore();
			}
		}
	}

	/**
	 * Loads/reloads the stickers from the local storage
	 */
	private synchronized void reloadLocalStickers()
	{
		long initTime = System.currentTimeMillis();
		// Synchronized so that a locale change, the refresh thread and the background tasks never
		// interleave clearing with loading.
		clearLocalStickers();
		loadLocalLibraries();
		Logger.debug("StickersManager", "Loading local stickers finished in " + (System.currentTimeMillis() - initTime) + "ms");
	}

	/**
	 * Clears the current library and tabs
	 */
	private void clearLocalStickers()
	{
		stickerLibraries.clear();
		libraryTabs.clear();
	}

	/**
	 * Returns stickers
	 * 
	 * @return stickers 
	 */
	public Set<StickerLibrary> getStickersMatrix()
	{
		// Returns the live set. It is a CopyOnWriteArraySet, so callers can iterate while
		// downloads modify it.
		return stickerLibraries;
	}

	/**
	 * Returns a list of downloaded sticker libraries
	 * 
	 * @return list of downloaded sticker libraries
	 */
	public List<StickerLibrary> getDownloadedStickerLibraries()
	{
		List<StickerLibrary> list = new ArrayList<>();
		for (StickerLibrary sticker : stickerLibraries)
		{
			if (sticker.isDownloaded())
			{
				list.add(sticker);
			}
		}
		return list;
	}

	/**
	 * Returns a ordered list of downloaded sticker libraries
	 * 
	 * @return list of downloaded sticker libraries
	 */
	public List<StickerLibrary> getOrderedDownloadedStickerLibraries()
	{
		List<StickerLibrary> list = getDownloadedStickerLibraries();
		// Collections.sort is stable, so libraries with equal order keep the set's insertion
		// order.
		Collections.sort(list,new Comparator<StickerLibrary>()
		{
		    @Override
		    public int compare(StickerLibrary obj1, StickerLibrary obj2)
		    {
		        // Ascending order
		    	if(obj1.getOrder() < obj2.getOrder())
		    	{
		    		return -1;
		    	}
		    	else if (obj1.getOrder() > obj2.getOrder())
		    	{
		    		return 1;
		    	}
		    	else
		    	{
		    		return 0;
		    	}
		    }
		});
		return list;
	}
	
	/**
	 * Returns the sticker library with the given ID
	 * 
	 * @param libraryId library ID
	 * @return library
	 */
	public StickerLibrary getStickerLibrary(String libraryId)
	{
		for (StickerLibrary sticker : stickerLibraries)
		{
			if (sticker.getId().equals(libraryId))
			{
				return sticker;
			}
		}
		return null;
	}

	/**
	 * Updates all libraries orders based on information from database
     */
	public void updateStickerLibrariesOrder()
	{
		// An IllegalStateException from the adapter ends the loop where it happened. Earlier
		// entries stay updated, and neither the flag nor the event is set.
		try
		{
			for (StickerLibrary sticker : stickerLibraries)
			{
				sticker.setOrder(StickerLibraryAdapter.getInstance().getOrder(sticker.getId()));
			}

			for (IconTabIndicator tab : libraryTabs)
			{
				if (tab.getLibraryId() != null)
				{
					tab.setOrder(StickerLibraryAdapter.getInstance().getOrder(tab.getLibraryId()));
				}
			}
			
			// Set flag to notify StickersPanel objects about library order change
			librariesOrderChanged = true;

            // Notify active chats to update
            WebAccessManager.getInstance().sendStickersUpdatedEvent();
		}
		catch (IllegalStateException exc)
		{
			Logger.debug("StickersManager", "Unable to retrieve libraries info from database.");
		}	
	}

	/**
	 * Updates all libraries downloaded field based on information from database
     */
	public void refreshLibrariesDownloaded()
	{
		try
		{
			for (StickerLibrary sticker : stickerLibraries)
			{
				sticker.setDownloaded(StickerLibraryAdapter.getInstance().isDownloaded(sticker.getId()));
			}
			
			// Set flag to notify StickersPanel objects about library order change
			librariesOrderChanged = true;

            // Notify active chats to update
            WebAccessManager.getInstance().sendStickersUpdatedEvent();
		}
		catch (IllegalStateException exc)
		{
			Logger.debug("StickersManager", "Unable to retrieve libraries info from database.");
		}
	}

	/**
	 * Returns flag indicating that sticker libraries order has changed (used
	 * to notify StickersPanel objects)
	 * 
	 * @return if libraries order changed
	 */
	public boolean librariesOrderChanged()
	{
		// Return current value
		boolean orderChanged = this.librariesOrderChanged;

		// Reset to false
		this.librariesOrderChanged = false;

		// The flag is read and reset, so each change is reported once; later calls return false
		// until another change.
		return orderChanged;
	}
	
	/**
	 * Return the sticker library tab with the given ID
	 * 
	 * @return library tab
	 */
	public IconTabIndicator getStickersLibraryTab(String libraryId)
	{
		for (IconTabIndicator tab : libraryTabs)
		{
			if (tab.getLibraryId().equals(libraryId))
			{
				return tab;
			}
		}
		return null;
	}

	/**
	 * Add a sticker library
	 */
	private void addLibrary(StickerLibrary library)
	{
		stickerLibraries.add(library);
	}

	/**
	 * Method used to register a receiver that checks the network connectivity 
	 * @param context
	 */
	public void registerNetworkConnectionChangeBroadcastReceiver(Context context) 
	{	
		// A null context is ignored and nothing is registered.
		if(context != null) 
		{
			context.registerReceiver(networkReceiver, 
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	/**
	 * Register stickers library download listener 
	 * 
	 * @param libraryDownloadListener Listener to receive the events
	 */
	public void addOnLibrariesDownloadListener(StickerLibrariesDownloadListener libraryDownloadListener)
	{
		librariesDownloadListeners.add(libraryDownloadListener);
	}

	/**
	 * Unregister stickers library download listener 
	 * 
	 * @param libraryDownloadListener Listener to remove
	 */
	public void removeOnLibrariesDownloadListener(StickerLibrariesDownloadListener libraryDownloadListener)
	{
		librariesDownloadListeners.remove(libraryDownloadListener);
	}

	/**
	 * Register stickers library download listener 
	 * 
	 * @param libraryDownloadListener Listener to receive the events
	 */
	public void addOnLibraryDownloadListener(StickerLibraryDownloadListener libraryDownloadListener)
	{
		libraryDownloadListeners.add(libraryDownloadListener);
	}

	/**
	 * Unregister stickers library download listener 
	 * 
	 * @param libraryDownloadListener Listener to remove
	 */
	public void removeOnLibraryDownloadListener(StickerLibraryDownloadListener libraryDownloadListener)
	{
		libraryDownloadListeners.remove(libraryDownloadListener);
	}

	/**
	 * Retrieve the state of the stickers download
	 * 
	 * @return state of the download
	 */
	public int getDownloadState()
	{
		return downloadState;
	}

	/**
	 * Checks for missing files and downloads
	 */
	public void checkMissingFiles()
	{
		// Uses the serial executor, so the check waits behind any store load already queued.
		new MissingFilesCheckTask().execute();
	}

	/**
	 * Set flag value indicating that we 
	 * should force to download all libraries
	 *
	 * @param forceLibrariesUpdate Force update of libraries
	 */
	public void setForceLibrariesUpdate(boolean forceLibrariesUpdate)
	{
		this.forceLibrariesUpdate = forceLibrariesUpdate;
	}

	/**
	 * Retrieves the sticker host
	 *
	 * @return Stickers host
	 * */
	private String getStickersHost()
	{
		return stickersHost;
	}

	// ========= //
	// Libraries //
	// ========= //

	/**
	 * Loads the stickers stored in the internal storage
	 * Checks if any of the stickers are outdated and should be updated
	 */
	private void loadLocalLibraries()
	{
		Context context = AppContextHolder.getContext();

		// Get internal stickers xml file
        File xmlInternalFile = StorageUtils.getStickerInternalFile(context, stickerCatalogueUrl);
		try
		{
            // Parse the local stickers xml file
            List<StickerLibrary> rootLibraries = XmlLibraryParser.getInstance()
                    .parse(getStickersHost(), new FileInputStream(xmlInternalFile));
			// On the very first check, new libraries are not flagged as new, and the update
			// notification is cleared after the loop.
			boolean firstCheck = !PreferencesHelper.alreadyCheckedForStickerStoreUpdates(context);
            if (rootLibraries != null && !rootLibraries.isEmpty())
            {
                Logger.debug("StickersManager", "Number of local libraries: " + rootLibraries.size());
                StickerLibrary fullLibrary;
                for (StickerLibrary library : rootLibraries)
                {
					// Get local path
					FileStorePath libraryPath =
							new FileStorePath(library.getLibraryUrl(), FileStorePath.View.ORIGINAL);
					try
					{
						// Parse sticker library xml
						fullLibrary = LibraryParser.getInstance().parseLibrary(library.getId(), getStickersHost(),
								new FileStoreInputStream(libraryPath));
					}
					catch (XmlPullParserException | IOException e)
					{
						fullLibrary = null;
						Logger.debug("StickersManager", "Library is NOT visible to user " +
								"| Reason: error parsing library " + library.getTitle());
					}

					// Check if the library is enabled, whitelisted and not expired
					if (fullLibrary != null && fullLibrary.isWhiteListed() && !fullLibrary.isExpired())
					{
						StickerLibrary existingLibrary;
						try
						{
							// Verify whether this library already exists in the database
							existingLibrary = (StickerLibrary) StickerLibraryAdapter.getInstance().read(fullLibrary.getId());
						}
						catch (IllegalStateException exc)
						{
							existingLibrary = null;
							Logger.debug("StickersManager",
									"Unable to load from database library=" + fullLibrary.getId());
						}

						if (existingLibrary != null)
						{
							// Check if library is now preloaded but state is not updated
							if(fullLibrary.isPreloaded() && existingLibrary.getOrder() == -1)
							{
								// An order of -1 marks a library the user never downloaded. A
								// library that became preloaded is promoted to a real position.
								Logger.debug("StickersManager", "Library is now preloaded: " + fullLibrary.getTitle());

								// Libraries are added to stickerLibraries as the loop goes, so
								// this counts only libraries loaded so far in this pass. Two new
								// preloaded libraries on an empty set get orders 0 and 1.
								fullLibrary.setOrder(getDownloadedStickerLibraries().size());
								fullLibrary.setDownloaded(fullLibrary.isPreloaded());
								try
								{
									// Update information in database
									StickerLibraryAdapter.getInstance().update(fullLibrary);
								}
								catch (IllegalStateException exc)
								{
									Logger.debug("StickersManager",
											"Unable to update database with library=" + fullLibrary.getId());
								}
							}
							else
							{
								Logger.debug("StickersManager", "Library " + fullLibrary.getTitle() +
										" is downloaded: " + existingLibrary.isDownloaded());

								// Update download state and order
								fullLibrary.setDownloaded(existingLibrary.isDownloaded());
								fullLibrary.setOrder(existingLibrary.getOrder());
							}

							// Check if library is new
							if (existingLibrary.isNew())
							{
								try
								{
									// Get new timestamp
									long storedTimestamp = StickerLibraryAdapter.getInstance()
											.getStickerLibraryTimestamp(fullLibrary.getId());

									// 28 days is 28 × 86,400,000 = 2,419,200,000 ms since the
									// timestamp stored when the library was first inserted.
									if (System.currentTimeMillis() - storedTimestamp > AlarmManager.INTERVAL_DAY * 28)
									{
										Logger.debug("StickersManager", "Library " + fullLibrary.getTitle() +
												" is not new anymore. Timestamp: " + storedTimestamp);

										// Library is not new anymore, update it in the database
										fullLibrary.setIsNew(false);
										StickerLibraryAdapter.getInstance().update(fullLibrary);
									}
									else
									{
										Logger.debug("StickersManager", "Library " + fullLibrary.getTitle() +
												" is still new. Timestamp: " + storedTimestamp);
										fullLibrary.setIsNew(true);
									}
								}
								catch (IllegalStateException exc)
								{
									Logger.debug("StickersManager",
											"Unable to access database for library=" + fullLibrary.getId());
								}
							}
							else
							{
								Logger.debug("StickersManager", "Library " + fullLibrary.getTitle() + " is not new");
								fullLibrary.setIsNew(false);
							}
						}
						else
						{
							// Library is new, show update notification
							PreferencesHelper.setStickerStoreUpdateAvailable(context, true);

							// Update download state
							fullLibrary.setDownloaded(fullLibrary.isPreloaded());

							// Check if library is new
							fullLibrary.setIsNew(!firstCheck);

							// Check if library is preloaded
							if (fullLibrary.isPreloaded())
							{
								// We need to set an order for the preloaded libraries
								Logger.debug("StickersManager", "Library " + fullLibrary.getTitle() + " is new and preloaded");
								fullLibrary.setOrder(getDownloadedStickerLibraries().size());
							}
							else
							{
								// We cannot set a specific order if the library does not need to be
								// downloaded. The user has to do it.
								Logger.debug("StickersManager", "Library " + fullLibrary.getTitle() + " is new");
								// -1 keeps a library that is not preloaded out of the ordering
								// until the user downloads it.
								fullLibrary.setOrder(-1);
							}

							try
							{
								// Update information in database
								StickerLibraryAdapter.getInstance().update(fullLibrary);

								// Keep track of when this library was inserted
								StickerLibraryAdapter.getInstance().updateStickerLibraryTimestamp(
										fullLibrary.getId(),System.currentTimeMillis());
							}
							catch (IllegalStateException exc)
							{
								Logger.debug("StickersManager",
										"Unable to update database with library=" + fullLibrary.getId());
							}
						}

						// Add new library to the collection
						addLibrary(fullLibrary);

						// Add icons to tabs
						FileStorePath iconOnPath = new FileStorePath(
								fullLibrary.getThumbnailActive(),FileStorePath.View.ORIGINAL);
						FileStorePath iconOffPath = new FileStorePath(
								fullLibrary.getThumbnailNormal(), FileStorePath.View.ORIGINAL);

						// Check if the files still exist
						if (FileStore.exists(iconOnPath) && FileStore.exists(iconOffPath))
						{
							// Add new tab indicator
							IconTabIndicator tab = new IconTabIndicator(context);
							// A tab is created only when both icon files exist. A downloaded
							// library with missing icons instead raises the images flag, so the
							// next connected check fetches them.
							tab.showRoundBackground(true);
							tab.setImageStateActive(FileStore.fullpath(iconOnPath));
							tab.setImageStateInactive(FileStore.fullpath(iconOffPath));
							tab.setOrder(fullLibrary.getOrder());
							tab.setLibraryId(fullLibrary.getId());
							libraryTabs.add(tab);

							Logger.debug("StickersManager", "Library visible to user: "
									+ fullLibrary.getTitle());
						}
						else if (fullLibrary.isDownloaded())
						{
							Logger.debug("StickersManager", "Library is NOT visible to user: "
									+ fullLibrary.getTitle() + " | Reason: missing tab icons");

							// Change the state to indicate that we are missing files
							PreferencesHelper.setStickersNeedToUpdateImagesState(context, true);
						}

						// Always check if images exists (to show sticker libraries when
						// opening the store)
						FileStorePath thumbStorePath =
								new FileStorePath(fullLibrary.getThumbnailStore());
						if (!FileStore.exists(thumbStorePath))
						{
							Logger.debug("StickersManager", "Library is NOT visible to user in" +
									" the store: " + fullLibrary.getTitle() +
									" | Reason: missing store icon");

							// Change the state to indicate that we are missing files
							PreferencesHelper.setStickersNeedToUpdateImagesState(context, true);
						}
					}
					else
					{
						if (fullLibrary != null)
						{
							Logger.debug("StickersManager", "Library is NOT visible " +
									"to user: " + fullLibrary.getTitle() +
									" | Reason: isWhiteListed: " + fullLibrary.isWhiteListed() +
									"; isExpired: " + fullLibrary.isExpired());
						}
						else
						{
							// Only on the first check, a library listed in the root XML whose own
							// XML is unreadable gets its database row reset.
							if (firstCheck)
							{
								Logger.debug("StickersManager", "Library xml does not exist but" +
										" library exists in root xml: " + library.getTitle());

								// Reset the library state in the database
								library.setIsNew(false);
								library.setDownloaded(false);
								library.setOrder(-1);
								try
								{
									// Update information in database
									StickerLibraryAdapter.getInstance().update(library);
								}
								catch (IllegalStateException exc)
								{
									Logger.debug("StickersManager",
											"Unable to update database with library=" +
													library.getId());
								}
							}
						}
					}
                }

				if (firstCheck)
				{
					// If we're performing the first check,
					// we don't want to create an update notification
					Logger.debug("StickersManager", "First time updating store, ignore update notification");
					PreferencesHelper.setStickerStoreUpdateAvailable(context, false);
				}
				StoreUpdateNotifier.handleUpdateAvailable(context);
			}
            else
            {
                Logger.debug("StickersManager", "No libraries available");
            }
		}
		catch (XmlPullParserException | IOException e)
		{
			Logger.debug("StickersManager", "No libraries available | Reason: error parsing base XML file");
		}

		// Update stickers order
		updateStickerLibrariesOrder();

		// Check if stickers need to be registered in COMLib's FileManager
		if (registerStickersFiles)
		{
			// This is a one-shot request. The flag is cleared after one pass, and only downloaded
			// libraries' Sticker entries are registered.
			for (StickerLibrary library : stickerLibraries)
			{
				if (library.isDownloaded())
				{
					for (Emoticon emoticon : library.getStickers())
					{
						if (emoticon instanceof Sticker)
						{
							COMLibApp.comLibInstance().apis().fileManager()
									.registerFile(new FileStorePath(((Sticker) emoticon).getPreviewUrl()));
							COMLibApp.comLibInstance().apis().fileManager()
									.registerFile(new FileStorePath(((Sticker) emoticon).getUrl()));
						}
					}
				}
			}

			// Reset flag
			registerStickersFiles = false;
		}	
	}

	
	// ====================== //
	// Stickers store related //
	// ====================== //
	
	/**
	 * Download stickers from the store and set the state
	 */
	public void loadStickersFromStore()
	{
		// If there is no MCC or MNC, ignore user
		if (TextUtils.isEmpty(AppUtils.getMCC()) || TextUtils.isEmpty(AppUtils.getMNC()))
		{
			return;
		}

		// AsyncTask.execute is posted to the main thread. Tasks started with execute share the
		// serial executor, so store loads, offline loads and missing-file checks run one after
		// another. Single-library downloads use THREAD_POOL_EXECUTOR and can overlap with them.
		Handler mainThread = new Handler(Looper.getMainLooper());
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Check if IP is connected
				if (PlatformService.getInstance().network().isIPNetworkConnected())
				{
					// allowDownload is true whenever the last run did not end in STATE_DOWNLOADED.
					// After a successful run, library XMLs are fetched again only when the local
					// copy is missing, invalid, outdated or expired.
					new StickersLoadTask(downloadState != STATE_DOWNLOADED).execute();

					// Schedule next alarm
					scheduleRefreshAlarm();
				}
				else
				{
					new OfflineStickersTask().execute();
				}
			}
		});
	}


	/**
	 * Download stickers images from the store
	 * @param library
	 * @param forceDownload
	 */
	private void downloadLibrariesImages(List<StickerLibrary> library, boolean forceDownload)
	{
		Logger.debug("StickersManager", "Downloading images for libraries");

		boolean allDownloadsComplete = true;
		Context context = AppContextHolder.getContext();
		// When offline, nothing is downloaded. A forced call still raises the flag, so
		// MissingFilesCheckTask retries once the network returns.
		if(PlatformService.getInstance().network().isIPNetworkConnected())
		{
			StickerLibrary storedLibrary;

            // Flag to indicate that we need to update images
            PreferencesHelper.setStickersNeedToUpdateImagesState(context, true);

            // Get stickers amount to determine order for new libraries
			int newOrder = getDownloadedStickerLibraries().size();

			for (StickerLibrary l : library)
			{
				Logger.debug("StickersManager", "Download images for library: " + l.getTitle());

				// Get loaded library
				try
				{
					storedLibrary = (StickerLibrary) StickerLibraryAdapter.getInstance().read(l.getId());
				}
				catch (IllegalStateException e)
				{
					storedLibrary = null;
					Logger.debug("StickersManager", "Could not read from database library: " + l.getId());
				}

                // Sticker images and tab icons are fetched only for libraries the user has
                // downloaded. The store thumbnail below is fetched for every library so the store
                // can show it.
                if (storedLibrary != null && storedLibrary.isDownloaded())
				{
					// Get stickers for this library and start downloads
					List<Emoticon> stickers = l.getStickers();
					for (int i = 0; i < stickers.size(); i++)
					{
						allDownloadsComplete = storeStickerImages(l, (Sticker) stickers.get(i),
								forceDownload, allDownloadsComplete);
					}

                    // Store downloaded images of this library
                    allDownloadsComplete = storeImageIfNeeded(l.getId(),
							l.getThumbnailNormal(), forceDownload, allDownloadsComplete);
					allDownloadsComplete = storeImageIfNeeded(l.getId(),
							l.getThumbnailActive(), forceDownload, allDownloadsComplete);

                    // Set library as downloaded
                    l.setDownloaded(true);
					l.setIsNew(storedLibrary.isNew());

                    if (storedLibrary == null)
                    {
                        l.setOrder(newOrder);
                        newOrder = newOrder + 1;
                    }
                    else
                    {
                        // Get order
                        l.setOrder(storedLibrary.getOrder());
                    }

                    // Update on database
                    try
                    {
						StickerLibraryAdapter.getInstance().update(l);
                    }
                    catch (IllegalStateException e)
                    {
                        Logger.debug("StickersManager",
								"Unable to update database with library=" + l.getId());
                    }

                    // Update stickers version
					if(allDownloadsComplete)
					{
						// allDownloadsComplete accumulates across all libraries in this call.
						// After any earlier failure, no later library gets its versions recorded
						// here, and its images count as outdated next time.
						updateStickersVersion2(l);
						updatePreviewsVersion(l);
					}
                }

                // Download store library image
				allDownloadsComplete = storeImageIfNeeded(l.getId(),
						l.getThumbnailStore(), forceDownload, allDownloadsComplete);
			}

			// Set flag to false if all downloads were successful
			if(allDownloadsComplete)
			{
				// The flag was raised at the start of this call and is cleared only when every
				// download in it succeeded. StickersLoadTask reads it after the outdated-library
				// call, so up-to-date libraries are forced to download only if that first call
				// left something pending.
				PreferencesHelper.setStickersNeedToUpdateImagesState(context, false);
			}
		}
		else if(forceDownload)
		{
			// Flag to indicate that we need to update images
			PreferencesHelper.setStickersNeedToUpdateImagesState(context, true);
		}

		Logger.debug("StickersManager", "Download stickers images complete; state: "
				+ downloadState + " ; needToUpdateImages: "
				+ PreferencesHelper.getStickersNeedToUpdateImagesState(context));
	}

	/**
	 * Download stickers from a specific library
	 * @param library
	 */
	private void downloadLibraryImages(StickerLibrary library)
	{
		if(PlatformService.getInstance().network().isIPNetworkConnected())
		{
			Logger.debug("StickersManager", "Download images for library: " + library.getTitle());

			float progress = 0;
			List<Emoticon> stickers = library.getStickers();
			// Each sticker has two files (preview and full image) and the library has two tab
			// icons, so progress is split into 2 + 2n equal steps. For 4 stickers that is 100 / 10
			// = 10 points per file. The last icon jumps straight to 100 rather than adding a step.
			float step = (float) (100.0 / (2 + (stickers.size() * 2)));
			// Versions are compared before any file is fetched and recorded only after the whole
			// library succeeds. A failed or cancelled download therefore downloads every file
			// again next time.
			boolean requirePreviewUpdate = previewsRequireUpdate(library);
			boolean requireStickersUpdate = stickersRequireUpdate(library);
			boolean success = false;

			// The presence of the library id in downloadProgress is the cancel signal.
			// cancelDownloadLibrary removes it, the sticker loop stops at its next check, and the
			// two checks below return with STATE_DOWNLOAD_CANCELLED. On that path
			// onLibraryDownloadFinished is not called.
			try
			{
				// Notify listeners that the download is starting
				notifyDownloadState(library.getId(), STATE_DOWNLOADING);

				// Iterate through all the stickers
				for (int i = 0; i < stickers.size() && downloadProgress.containsKey(library.getId()); i++)
				{
					Sticker sticker = (Sticker) stickers.get(i);

					// Download sticker images
					storeFileIfNeeded(sticker.getPreviewUrl(), requirePreviewUpdate);
					progress += step;

					// Update progress
					updateDownloadProgress(library.getId(), progress);
					storeFileIfNeeded(sticker.getUrl(), requireStickersUpdate);

					progress += step;

					// Update progress
					updateDownloadProgress(library.getId(), progress);
				}

				// Check if user did not cancel before download normal image
				if (!downloadProgress.containsKey(library.getId()))
				{
					notifyDownloadState(library.getId(), StickerManager.STATE_DOWNLOAD_CANCELLED);
					return;
				}

				storeFileIfNeeded(library.getThumbnailNormal(), requireStickersUpdate);
				progress += step;

				// Update progress
				updateDownloadProgress(library.getId(), progress);

				// Check if user did not cancel before download active image
				if (!downloadProgress.containsKey(library.getId()))
				{
					notifyDownloadState(library.getId(), StickerManager.STATE_DOWNLOAD_CANCELLED);
					return;
				}

				// Progress is set to 100 before STATE_DOWNLOADED is sent. That state removes the
				// id from downloadProgress, and updateDownloadProgress ignores ids that are no
				// longer present.
				storeFileIfNeeded(library.getThumbnailActive(), requireStickersUpdate);

				// Update progress
				updateDownloadProgress(library.getId(), 100);

				// Set this library as downloaded
				notifyDownloadState(library.getId(), StickerManager.STATE_DOWNLOADED);

				// Update stickers version
				updatePreviewsVersion(library);
				updateStickersVersion2(library);

                // UXReport Stickers Download //
				UxReportEvents.sendStickersDownloadEvent(
						library.getLibraryUrl(), library.getTitle(), library.getVersion());

				success = true;
			}
			catch (DownloadException e)
			{
				// STATE_DOWNLOAD_FAILED also removes the progress entry, before
				// onLibraryDownloadFinished reports the failure.
				notifyDownloadState(library.getId(), STATE_DOWNLOAD_FAILED);

                // UXReport Stickers Download Error //
				String status = e.getDownloadErrorType() == 0 ? "failure" : "success";
				// A non-positive HTTP code is reported as "unknown".
				String httpStatusCode = e.getHttpStatusCode() > 0 ? String.valueOf(e.getHttpStatusCode()) : "unknown";

				UxReportEvents.sendStickersDownloadErrorEvent(
						library.getLibraryUrl(), library.getTitle(), library.getVersion(), "unknown",
						httpStatusCode, status);
			}

			// Notify listeners
			onLibraryDownloadFinished(library.getId(), success);
		}
		else
		{
			notifyDownloadState(library.getId(), STATE_NOT_DOWNLOADED);
		}
	}

	/**
	 * Performs download of the url if it doesn't exist or needs update
	 *
	 * @param url Url of the file to download
	 * @param needsDownload Flag to download the file mandatory
	 */
	private void storeFileIfNeeded(String url, boolean needsDownload) throws DownloadException
	{
		FileStorePath filePath = new FileStorePath(url, FileStorePath.View.ORIGINAL);
		if (!FileStore.exists(filePath) || needsDownload)
		{
			AppUtils.storeFileFromURL(url);
		}
	}

	/**
	 * Store image and download icons
	 * @param library Library to be downloaded
	 * @param sticker
	 * @param forceDownload
	 * @param allDownloadsComplete
	 * @return
	 */
	private boolean storeStickerImages(StickerLibrary library, Sticker sticker, boolean forceDownload,
									   boolean allDownloadsComplete)
	{
		FileStorePath filePath;

		filePath = new FileStorePath(sticker.getPreviewUrl(), FileStorePath.View.ORIGINAL);
		// The preview is fetched when missing or forced. The full sticker image is refreshed only
		// if it is already on disk; otherwise it is fetched on demand by StickerFilesDownloadTask.
		if (!FileStore.exists(filePath) || forceDownload)
		{
			try
			{
				// Download sticker preview
				AppUtils.storeFileFromURL(sticker.getPreviewUrl());

				// Refresh the sticker only if it was already stored
				filePath = new FileStorePath(sticker.getUrl(), FileStorePath.View.ORIGINAL);
				if (FileStore.exists(filePath))
				{
					AppUtils.storeFileFromURL(sticker.getUrl());
				}
			}
			catch (DownloadException e)
			{
				// Clear flag
				allDownloadsComplete = false;

				// If we had a connection problem
				if (3 == e.getDownloadErrorType())
				{
					// Only error type 3 is reported to listeners. Every other failure just clears
					// the completion flag.
					notifyDownloadState(library.getId(), STATE_STORE_NOT_AVAILABLE);
				}
			}
		}

		return allDownloadsComplete;
	}

	/**
	 * Store sticker image
	 * @param sticker
	 * @param forceDownload
	 * @param allDownloadsComplete
	 */
	public boolean storeStickerPreview(Sticker sticker, boolean forceDownload,
									   boolean allDownloadsComplete)
	{
		FileStorePath filePath = new FileStorePath(sticker.getPreviewUrl(),
				FileStorePath.View.ORIGINAL);
		if (!FileStore.exists(filePath) || forceDownload)
		{
			try
			{
				// Download sticker preview
				AppUtils.storeFileFromURL(sticker.getPreviewUrl());
			}
			catch (DownloadException e)
			{
				// Clear flag
				allDownloadsComplete = false;
			}
		}

		return allDownloadsComplete;
	}
	
	/**
	 * Performs download if the image doesn't exist on disk
	 * @param libId
	 * @param url
	 * @param forceDownload
	 * @param allDownloadsComplete
	 * @return
	 */
	private boolean storeImageIfNeeded(String libId, String url, boolean forceDownload, boolean allDownloadsComplete)
	{
		FileStorePath filePath = new FileStorePath(url, FileStorePath.View.ORIGINAL);
		if (!FileStore.exists(filePath) || forceDownload)
		{
			try
			{
				// Download file from url
				AppUtils.storeFileFromURL(url);
			}
			catch (DownloadException e)
			{
				// Clear flag
				allDownloadsComplete = false;
				
				// If we had a connection problem
				if (3 == e.getDownloadErrorType())
				{
					notifyDownloadState(libId, STATE_STORE_NOT_AVAILABLE);	
				}
			}
		}
		
		return allDownloadsComplete;
	}

	/**
	 * Returns the order of the last downloaded library
	 * 
	 * @return order of the last downloaded library, or 0 if none
	 */
	private int getLastLibraryOrder()
	{
		// This takes the last element of the list sorted by ascending order, that is, the highest
		// order. With orders 0, 1 and 4 it returns 4, so the next library gets 5. It returns 0
		// when nothing is downloaded, so the first downloaded library gets order 1.
		return getInstance().getDownloadedStickerLibraries().size() > 0 ?
				getInstance().getOrderedDownloadedStickerLibraries().get(getInstance().getDownloadedStickerLibraries().size() - 1).getOrder() : 0;
	}

	/**
	 * Notify the library finished downloading
	 * @param libId
	 * @param downloadComplete
	 */
	private synchronized void onLibraryDownloadFinished(String libId, boolean downloadComplete)
	{
		// Synchronized on the manager, so libraries finishing on different pool threads compute
		// their new order one at a time. It also excludes reloadLocalStickers, which uses the same
		// monitor.
		if(downloadComplete)
		{
            // Get the library
            StickerLibrary library = getStickerLibrary(libId);
            if (library != null)
            {
				// Calculate new order
				int newOrder = getLastLibraryOrder() + 1;

				// Set new order
				library.setOrder(newOrder);
                library.setDownloaded(true);
				library.setIsNew(false);

                // Update library on database
				try
				{
					// After the database write, downloaded flags and orders are read back from the
					// database, so the in-memory libraries and tabs match what was stored.
					StickerLibraryAdapter.getInstance().update(library);

					// Refresh stickers download state
					getInstance().refreshLibrariesDownloaded();
					getInstance().updateStickerLibrariesOrder();
				}
				catch (IllegalStateException exc)
				{
                    Logger.debug("StickersManager", "Unable to update database for library=" + libId);
				}

                // Add icons to tabs
				FileStorePath iconOnPath = new FileStorePath(library.getThumbnailActive(),FileStorePath.View.ORIGINAL);
				FileStorePath iconOffPath = new FileStorePath(library.getThumbnailNormal(), FileStorePath.View.ORIGINAL);

                // Check if the files still exist
                if (FileStore.exists(iconOnPath) && FileStore.exists(iconOffPath))
                {
                    // Add new tab indicator
                    IconTabIndicator tab = new IconTabIndicator(AppContextHolder.getContext());
                    tab.showRoundBackground(true);
                    tab.setImageStateActive(FileStore.fullpath(iconOnPath));
                    tab.setImageStateInactive(FileStore.fullpath(iconOffPath));
                    tab.setOrder(library.getOrder());
					tab.setLibraryId(library.getId());
                    libraryTabs.add(tab);
                }

                // Notify librariesDownloadListeners that all libraries finished
                // downloading images
                for (StickerLibrariesDownloadListener listener : librariesDownloadListeners)
                {
                    // The all-libraries listeners hear about a single library's download only when
                    // it succeeded. The per-library listeners below are told either way.
                    listener.onStickerLibrariesDownloadComplete(true);
                }
			}
		}

        // Notify libraryDownloadListeners for this library
		for (StickerLibraryDownloadListener listener : libraryDownloadListeners)
		{
			listener.onSickerLibraryDownloadComplete(libId, downloadComplete);
		}

		// Clear download state
		downloadProgress.remove(libId);
	}

	/**
	 * Notify download state
	 * @param libId
	 * @param state
	 */
	private void notifyDownloadState(String libId, int state)
	{
        // Notify librariesDownloadListener for this library
		for (StickerLibraryDownloadListener listener : libraryDownloadListeners)
		{
			listener.onDownloadStateChange(libId, state);
		}

		// Clear download state if finished
		if(state == StickerManager.STATE_DOWNLOADED || state == StickerManager.STATE_DOWNLOAD_FAILED
				|| state == StickerManager.STATE_DOWNLOAD_CANCELLED
				|| state == StickerManager.STATE_NOT_DOWNLOADED)
		{
			// Terminal states end the download. Later progress updates for this id are ignored,
			// and getLibraryDownloadProgress returns -1.
			downloadProgress.remove(libId);
		}
	}

    /**
     * Update the current download progress of a sticker library
     * @param libraryId
     * @param progress
     */
    private void updateDownloadProgress(String libraryId, float progress)
    {
		// Check if download is active
        if(downloadProgress.containsKey(libraryId))
        {
			// Notify listeners
			for (StickerLibraryDownloadListener listener : libraryDownloadListeners)
			{
				// Listeners receive the float value; the map keeps it truncated to int, for
				// example 33.33 is stored as 33.
				listener.onDownloadProgress(libraryId, progress);
			}

			// Update progress
			downloadProgress.put(libraryId, (int) progress);
        }
    }

    /**
     * Returns the download progress for the given library
     * @param libraryId
     * @return download progress, or -1 if the library is not being downloaded
     */
    public int getLibraryDownloadProgress(String libraryId)
    {
        Integer progress = downloadProgress.get(libraryId);
        // -1 means no active download; otherwise the value is 0 to 100.
        return progress == null ? -1 : progress;
    }
	
	/**
	 * Downloads all the stickers images available on the given sticker library
	 * 
	 * @param library
	 * @param stickers
	 * @param listener
	 */
	void downloadStickersForLibrary(StickerLibrary library, List<Emoticon> stickers,
									StickerExistenceListener listener)
	{
		// Runs on the thread pool, so several libraries can be checked at the same time.
		new StickerFilesDownloadTask(library, stickers, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Check if previews version is different from XML's version file
	 *
	 * @param sticker StickerLibrary
	 */
	public boolean previewsRequireUpdate(StickerLibrary sticker)
	{
		// Check if versions are equal
		try
		{
			// A missing stored version or a database error both count as outdated, forcing the
			// files to be downloaded again.
			String version = StickerLibraryAdapter.getInstance().getPreviewVersion(sticker.getId());
			return version == null || !version.equals(sticker.getVersion());
		}
		catch (IllegalStateException exc)
		{
			Logger.debug("StickersManager",
					"Unable to retrieve database info for library=" + sticker.getId());

			// Return true to force downloading the images
			return true;
		}
	}


	/**
	 * Check if stickers version is different from XML's version file
	 *
	 * @param sticker StickerLibrary
	 */
	private boolean stickersRequireUpdate(StickerLibrary sticker)
	{
		// Check if versions are equal
		try
		{
			String version = StickerLibraryAdapter.getInstance().getStickerVersion(sticker.getId());
			return version == null || !version.equals(sticker.getVersion());
		}
		catch (IllegalStateException exc)
		{
			Logger.debug("StickersManager",
					"Unable to retrieve database info for library=" + sticker.getId());

			// Return true to force downloading the images
			return true;
		}
	}

	/**
	 * Updates the preview version of this library
	 *
	 * @param library sticker library
	 */
	public void updatePreviewsVersion(StickerLibrary library)
	{
		try
		{
			StickerLibraryAdapter.getInstance().updatePreviewVersion(library.getId(),
					library.getVersion());
		}
		catch (IllegalStateException exc)
		{
			Logger.debug("StickersManager",
					"Unable to update database with library=" + library.getId());
		}
	}

	/**
	 * Updates the sticker version of this library
	 *
	 * @param library sticker library
	 */
	private void updateStickersVersion2(StickerLibrary library)
	{
		try
		{
			StickerLibraryAdapter.getInstance().updateStickersVersion(library.getId(),
					library.getVersion());
		}
		catch (IllegalStateException exc)
		{
			Logger.debug("StickersManager",
					"Unable to update database with library=" + library.getId());
		}
	}
	
	/**
	 * Schedules an alarm that will trigger after the refresh interval
	 * to refresh the stickers in the background.
	 */
	private void scheduleRefreshAlarm()
	{
		// If 0 or less, do not schedule an alarm time
		if (refreshIntervalDays > 0)
		{
			Logger.debug("StickersManager", "Scheduling next alarm to refresh stickers");
			long now = System.currentTimeMillis();
			// This is the whole refresh interval, not one day. For example, 3 days is 259,200,000
			// ms.
			long hours_24 = TimeUnit.MILLISECONDS.convert(refreshIntervalDays, TimeUnit.DAYS);
			long timeOfAlarm = now + hours_24;
			Intent alarmIntent = new Intent(AppContextHolder.getContext(), RefreshAlarmReceiver.class);
			// The request code is always 0 with FLAG_UPDATE_CURRENT, so every call yields the same
			// PendingIntent and AlarmManager replaces the previous alarm instead of adding
			// another. RTC does not wake a sleeping device; the alarm is delivered on next
			// wake-up.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(AppContextHolder.getContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) AppContextHolder.getContext().getSystemService(Context.ALARM_SERVICE);
			try
			{
				alarmManager.set(AlarmManager.RTC, timeOfAlarm, pendingIntent);
			}
			catch (SecurityException exc)
			{
				Logger.warn("StickersManager", "SecurityException - unable to set alarm " + exc.getMessage());
			}
		}
	}
	
	/**
	 * AsyncTask that will download the images of a single library
	 */
	private class LibraryDownloadTask extends AsyncTask<Void, Void, Void>
	{
		private StickerLibrary library;
		LibraryDownloadTask(StickerLibrary library)
		{
			this.library = library;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			downloadLibraryImages(library);
			return null;
		}
	}

    /**
     * Start the download of the specified library
     * @param library
     */
	public void downloadLibrary(StickerLibrary library)
    {
        // The map entry must exist before the task starts, because the task treats a missing entry
        // as a cancellation. It also stops a second tap from starting a parallel download of the
        // same library.
        if(!downloadProgress.containsKey(library.getId()))
        {
            downloadProgress.put(library.getId(), 0);
            new LibraryDownloadTask(library).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Cancel download of the specified sticker
     * @param library
     */
    public void cancelDownloadLibrary(StickerLibrary library)
    {
        // Removing the entry is the only cancel signal; the running task notices it at its next
        // check.
        downloadProgress.remove(library.getId());
    }

    /**
     * Checks whether the stickers xml needs to be downloaded again
     */
    public boolean needsToUpdateXML()
    {
		boolean download = true;

		// Check if we need to force libraries update
        if(forceLibrariesUpdate)
        {
            // Setting STATE_DOWNLOAD_FAILED matters here. loadStickersFromStore passes
            // downloadState != STATE_DOWNLOADED to StickersLoadTask, so any state other than
            // DOWNLOADED lets every library XML be downloaded again, not only outdated or invalid
            // ones. forceLibrariesUpdate is cleared only when a load task starts with a non-empty
            // catalogue URL.
            setDownloadState(STATE_DOWNLOAD_FAILED);
        }
        else
        {
            long previousTime = PreferencesHelper.getStickersLastUpdate();
            // -1 means no successful run has been recorded. StickersLoadTask writes -1 when it
            // starts and after any unsuccessful run, so the next check downloads again.
            if(previousTime != -1)
            {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(previousTime);
				Date previousDate = cal.getTime();

                Date currentDate = new Date(System.currentTimeMillis());
                // Math.abs makes a stored time in the future (for example after the clock was
                // moved back) count as elapsed time too.
                long diff = Math.abs(currentDate.getTime() - previousDate.getTime());
				long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
				long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                Logger.debug("StickersManager", "Time since last xml update -> hours: " + diffHours + ", minutes: " + diffMinutes);

				// With the default of 3 days the threshold is 72 hours. Whole hours are compared,
				// so 71 h 59 min does not yet trigger a download.
				if(diffHours >= (refreshIntervalDays * 24)) // Check if refresh interval has passed
				{
					setDownloadState(STATE_DOWNLOAD_FAILED);
				}
				else
                {
					download = false;
					// When the refresh interval has not passed, this returns false at once. The
					// local reload and the listener callbacks happen later on this separate
					// thread.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// Reload stickers from storage
							reloadLocalStickers();
							setDownloadState(STATE_DOWNLOADED);

							// Notify listeners of new download state
							for (StickerLibrariesDownloadListener listener : librariesDownloadListeners	)
							{
								listener.onDownloadStateChange(downloadState);
							}

							// Notify listeners that all libraries finished downloading images
							for (StickerLibrariesDownloadListener listener : librariesDownloadListeners	)
							{
								listener.onStickerLibrariesDownloadComplete(true);
							}
						}
					}).start();
				}
            }
            else
            {
                setDownloadState(STATE_DOWNLOAD_FAILED);
            }
		}

		return download;
    }

	/**
	 * Set download state to sticker store
	 *
	 * @param state
	 */
	private void setDownloadState(int state)
	{
		// Only DOWNLOADED, NOT_DOWNLOADED and DOWNLOAD_FAILED are persisted. DOWNLOADING and
		// STORE_NOT_AVAILABLE exist only in memory, and DOWNLOAD_CANCELLED is only a per-library
		// listener state, so after a restart getInstance restores one of the three persisted
		// values.
		Logger.debug("StickersManager", "Download state changed; state:" + state);
		downloadState = state;
		switch (downloadState)
		{
			case STATE_DOWNLOADED:
			case STATE_NOT_DOWNLOADED:
			case STATE_DOWNLOAD_FAILED:
				// Save state
				PreferencesHelper.setStickerStoreState(AppContextHolder.getContext(), downloadState);
				break;
			default:
				// keep state
		}
	}

    /**
     * Mark a library as downloaded or not downloaded
     */
    public void setLibraryDownloaded(StickerLibrary library, boolean downloaded)
    {
        // The in-memory flag is set even if the database write fails; the refresh from the
        // database happens only on success.
        library.setDownloaded(downloaded);

        try
        {
            StickerLibraryAdapter.getInstance().update(library);
            // Refresh stickers download state
            getInstance().refreshLibrariesDownloaded();
        }
        catch (IllegalStateException exc)
        {
            Logger.debug("StickersManager", "Unable to update database with library=" + library.getId());
        }
    }

	/**
	 * Change is new status
	 * @param library
	 * @param isNew
     */
	public void setLibraryIsNew(StickerLibrary library, boolean isNew)
	{
		library.setIsNew(isNew);

		try
		{
			// The passed library may be a different instance from the loaded one. The loaded copy
			// is matched by id and updated only after the database write succeeded.
			StickerLibraryAdapter.getInstance().update(library);

			// Update the loaded library and flag the change
			for (StickerLibrary sticker : stickerLibraries)
			{
				// Setting librariesOrderChanged makes StickersPanel objects refresh and show the
				// new badge state.
				if(sticker.getId().equals(library.getId()))
				{
					sticker.setIsNew(isNew);
					librariesOrderChanged = true;
					break;
				}
			}
		}
		catch (IllegalStateException exc)
		{
			Logger.debug("StickersManager", "Unable to update database with library=" + library.getId());
		}
	}

	/**
	 * Add sticker from pending list
	 *
	 * @param stickerIndex Index of the sticker for which we have a pending animation
	 */
	public void addPendingAnimationSticker(Integer stickerIndex)
	{
		pendingAnimationStickers.add(stickerIndex);
	}

	/**
	 * Remove sticker from pending list
	 *
	 * @param stickerIndex Index of the sticker for which we have a pending animation
	 */
	public void removePendingAnimationSticker(Integer stickerIndex)
	{
		// The parameter is an Integer, so List.remove(Object) removes that value, not the element
		// at that index.
		pendingAnimationStickers.remove(stickerIndex);
	}

	/**
	 * Check if a sticker index has a pending animation
	 *
	 * @param stickerIndex Index of the sticker
	 * @return True if sticker has pending animation
	 */
	public boolean containsPendingAnimationSticker(Integer stickerIndex)
	{
		return pendingAnimationStickers.contains(stickerIndex);
	}

	/**
	 * Defines whether the stickers files should be registered in COMLib's FileManager
	 *
	 * @param registerStickersFiles Flag indicating whether the files should be registered
	 */
	public void setRegisterStickersFiles(boolean registerStickersFiles)
	{
		this.registerStickersFiles = registerStickersFiles;
	}

	// ========= //
	// AsyncTask //
	// ========= //

	/**
	 * Parse the xml and download all the sticker libraries
	 */
	private class StickersLoadTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Flag indicating if the current library is outdated
		 */
		private boolean outdated = false;

		/**
		 * Flag indicating if we need to download this library
		 * in case of an invalid local file
		 */
		private boolean needsDownload = false;

		/**
		 * Flag indicating if download xml is allowed
		 */
		private boolean downloadAllowed;

		/**
		 * Class constructor
		 *
		 * @param allowDownload Flag indicating if download is allowed or not
		 */
		StickersLoadTask(Boolean allowDownload)
		{
			downloadAllowed = allowDownload;
		}

		/**
		 * Runs on the main thread before doInBackground, so listeners polling getDownloadState see
		 * DOWNLOADING as soon as the task is queued.
		 */
		@Override
		protected void onPreExecute()
		{
			// Start download
			setDownloadState(STATE_DOWNLOADING);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Logger.debug("StickersManager","Starting to load stickers from server...");

			// Without a catalogue URL the run fails at once, and stickersLastUpdate is left
			// untouched.
			if (TextUtils.isEmpty(stickerCatalogueUrl))
			{
				// Notify that there was and error
				setDownloadState(STATE_DOWNLOAD_FAILED);

				// Notify listeners of new download state
				for (StickerLibrariesDownloadListener listener : librariesDownloadListeners	)
				{
					listener.onStickerLibrariesDownloadComplete(false);
				}

				// Notify listeners of new download state
				for (StickerLibrariesDownloadListener listener : librariesDownloadListeners	)
				{
					listener.onDownloadStateChange(downloadState);
				}
			}
			else
			{
				// Reset flag
				forceLibrariesUpdate = false;

				// Update state
				setDownloadState(STATE_DOWNLOADING);

				// Clear last update
				PreferencesHelper.setStickersLastUpdate(-1);

				// Notify listeners of new download state
				for (StickerLibrariesDownloadListener listener : librariesDownloadListeners)
				{
					listener.onDownloadStateChange(downloadState);
				}

				Logger.debug("StickersManager", "Checking available libraries");

				Context context = AppContextHolder.getContext();
				// The persistent root XML path is resolved before the download so the existence
				// check below sees a freshly moved file.
				File xmlInternalFile = StorageUtils.getStickerInternalFile(context, stickerCatalogueUrl);
				String tempXmlFilename2;

				try
				{
					// Temporary list that keeps information about parsed libraries
					downloadedLibraries.clear();

					try
					{
						// Download xml file from server
						Logger.debug("StickersManager", "Storing temporary libraries xml");
						// A FileNotFoundException is reported as STATE_STORE_NOT_AVAILABLE; any
						// other download failure becomes STATE_DOWNLOAD_FAILED.
						tempXmlFilename2 = StorageUtils.storeStickerXmlFromUrlToInternalTempFile(context, stickerCatalogueUrl);
					}
					catch (DownloadException e)
					{
						// Change state because we were unable to download xml
						setDownloadState(STATE_DOWNLOAD_FAILED);
						tempXmlFilename2 = null;
					}
					catch (FileNotFoundException e)
					{
						setDownloadState(STATE_STORE_NOT_AVAILABLE);
						tempXmlFilename2 = null;
					}
					
					// Check if temp root.xml was downloaded successfully
					if (tempXmlFilename2 != null)
					{
						try
						{
							// Parse the temporary downloaded xml file
							Logger.debug("StickersManager", "Parsing temporary libraries xml");
							// The downloaded root XML is parsed only to validate it. It replaces
							// the persistent copy only if parsing succeeds, so a broken download
							// leaves the previous catalogue in use.
							XmlLibraryParser.getInstance().parse(getStickersHost(), new FileInputStream(tempXmlFilename2));
							// The temporary downloaded xml is valid, 
							// we can move it to our persistent space
							StorageUtils.moveStickerTempFileToFinalDirectory(context, stickerCatalogueUrl);
						}
						catch (XmlPullParserException | IOException e)
						{
							// The temporary xml is not a valid one
							setDownloadState(STATE_DOWNLOAD_FAILED);
						}
						finally
						{
							// Delete the temp file
							new File(tempXmlFilename2).delete();
						}
					}
				}
				catch (Exception e)
				{
					// Change state only if it was not failed yet
					// We do this because the xml can be downloaded successfully, 
					// but some sticker libraries could be unavailable
					if(downloadState == STATE_DOWNLOADING)
					{
						// The state is changed only while it is still DOWNLOADING, so a
						// STATE_STORE_NOT_AVAILABLE or failure set earlier in this run is kept.
						setDownloadState(STATE_DOWNLOAD_FAILED);
					}
					Logger.warn("StickersManager", "Could not complete libraries xml download | Reason: " + e.getMessage());
				}

				// Check if the destinationFile exists
				if (xmlInternalFile.exists())
				{
					// Create a temporary list with outdated libraries...
					List<StickerLibrary> outdatedLibraries = new ArrayList<>();
					// Libraries read from the base xml
					List<StickerLibrary> rootLibraries = new ArrayList<>();
					
					try
					{
						// Parse the local stickers xml file
						rootLibraries = XmlLibraryParser.getInstance().parse(getStickersHost(), new FileInputStream(xmlInternalFile));
					}
					catch (Exception e)
					{
						// Change state only if it was not failed yet
						// We do this because the xml can be downloaded successfully, 
						// but some sticker libraries could be unavailable
						if(downloadState == STATE_DOWNLOADING)
						{
							setDownloadState(STATE_DOWNLOAD_FAILED);
						}
						Logger.warn("StickersManager", "Could not complete libraries parsing | Reason: " + e.getMessage());
					}
					Logger.debug("StickersManager", "Number of sticker libraries on xml: " + rootLibraries.size());
					// If the local root XML could not be parsed, rootLibraries stays empty, but
					// both image passes below still run on empty lists.
					for(int i = 0; i < rootLibraries.size(); i++)
					{
						StickerLibrary library;

						// Reset values
						outdated = false;
						// outdated and needsDownload are task fields, so both must be reset for
						// every library before they are evaluated.
						needsDownload = false;
						library = rootLibraries.get(i);

						Logger.debug("StickersManager", "Loading stickers library: " + library.getTitle()
								+ "; url: " + library.getLibraryUrl());
						
						// Begin parsing the saved sticker library xml...
		                FileStorePath filePath = new FileStorePath(library.getLibraryUrl(), FileStorePath.View.ORIGINAL);

						try
						{
							// A local library XML that fails to parse is deleted. The existence
							// check below then skips the version checks, and the missing file
							// makes the library be downloaded again.
							if(FileStore.exists(filePath))
							{
								// Only validates the local xml
								Logger.debug("StickersManager", "Parsing local library");
								LibraryParser.getInstance().parseLibrary(library.getId(),
										getStickersHost(), new FileStoreInputStream(filePath));
							}
						}
						catch (XmlPullParserException | IOException e)
						{
							Logger.debug("StickersManager", "Error parsing local library:" + e.getMessage());

							// Delete invalid xml
							if (!FileStore.delete(filePath))
							{
								Logger.debug("StickersManager", "Failed to delete local xml");
							}
						}

						try
						{
							// Check if the local file exists
							if (FileStore.exists(filePath))
							{
								try
								{
									// Check the local version of this library
									Logger.debug("StickersManager", "Checking local library version");
									String versionInsideXMLTag = LibraryParser.getInstance().parseVersion(new FileStoreInputStream(filePath));
									// Version mismatch is checked only while connected, and case
									// is ignored. Offline, a mismatching local file is still used.
									if(PlatformService.getInstance().network().isIPNetworkConnected()
											&& !versionInsideXMLTag.equalsIgnoreCase(library.getVersion()))
									{
										Logger.debug("StickersManager", "Library is outdated, name: " + library.getTitle());
										outdated = true;
										needsDownload = true;
									}

									// Check the expiration date of this library
									Logger.debug("StickersManager", "Checking local library expiration date");
									String expiredDate = LibraryParser.getInstance().parseExpiredDate(new FileStoreInputStream(filePath));
									if (!TextUtils.isEmpty(expiredDate) && StoreUtils.isLibraryExpired(expiredDate))
									{
										Logger.debug("StickersManager", "Library is expired, name: " + library.getTitle());
										outdated = true;
										needsDownload = true;
									}
								}
								catch (Exception e)
								{
									// If the local version of this library is invalid, 
									// force an update
									Logger.debug("StickersManager", "Error parsing current library version: " +
										library.getTitle() + " message:" + e.getMessage());

									// Delete invalid xml
									if (!FileStore.delete(filePath))
									{
										Logger.debug("StickersManager", "Failed to delete local xml");
									}

									outdated = true;
									needsDownload = true;
								}
							}
							
							// A missing local library xml has to be downloaded
							if (!FileStore.exists(filePath))
							{
								needsDownload = true;
							}

							String tempLibraryXmlFilename = null;
							StickerLibrary tempLibrary = null;
							
							// Check if we can make xml download
							// Check if local version is outdated or invalid
							if(downloadAllowed || needsDownload)
							{
								try
								{
									// Download the full library xml
									Logger.debug("StickersManager", "Downloading library from server, name: " + library.getTitle());
									// The temp file is named "temp_<id>.xml", so parallel or
									// repeated runs for the same library share one name.
									tempLibraryXmlFilename = AppUtils.storeXmlFromUrlToTempFile(
											library.getLibraryUrl(), "temp_" + library.getId() + ".xml");
								}
								catch (DownloadException e)
								{
									// Change state because we were unable to download xml
									setDownloadState(STATE_DOWNLOAD_FAILED);
									tempLibraryXmlFilename = null;
								}
								catch (FileNotFoundException e)
								{
									setDownloadState(STATE_STORE_NOT_AVAILABLE);
									tempLibraryXmlFilename = null;
								}
							}
							
							// Check if temp library xml exists
							if(tempLibraryXmlFilename != null)
							{
								try
								{
									// Parse the temp xml to check if its valid
									Logger.debug("StickersManager", "Parsing temporary xml");
									tempLibrary = LibraryParser.getInstance().parseLibrary(library.getId(),
											getStickersHost(), new FileInputStream(tempLibraryXmlFilename));
									Logger.debug("StickersManager", "Storing temporary xml");
									// The downloaded XML replaces the stored one only after it
									// parsed successfully. The temp file is deleted in every case.
									AppUtils.copyFileToFileStore(library.getLibraryUrl(),
											tempLibraryXmlFilename);
								}
								catch (XmlPullParserException | IOException e)
								{
									// The temp file is invalid
									setDownloadState(STATE_DOWNLOAD_FAILED);
								}
								finally
								{
									// Delete the temp file
									new File(tempLibraryXmlFilename).delete();
								}
							}
							
							// Check if the temp file was not downloaded or it was invalid
							if(tempLibrary == null)
							{
								// Fallback to the local xml
								Logger.debug("StickersManager", "Fallback to local xml");
								// If no local XML exists, this parse throws. The catch below then
								// skips the library and may mark the run as failed.
								tempLibrary = LibraryParser.getInstance().parseLibrary(library.getId(),
										getStickersHost(), new FileStoreInputStream(filePath));
							}

							// Check if library enabled
							if(tempLibrary.isWhiteListed() && !tempLibrary.isExpired())
							{
								// Add the parsed library to the list
								downloadedLibraries.add(tempLibrary);

								if(outdated)
								{
									// Add the library to the outdated list
									outdatedLibraries.add(tempLibrary);
								}
								Logger.debug("StickersManager", "Loading complete for library: " + library.getTitle());
							}
							else
							{
								Logger.debug("StickersManager", "This library is not white listed; name: " + library.getTitle());
							}
						}
						catch (Exception e)
						{
							// Change state only if it was not failed yet
							// We do this because the xml can be downloaded successfully, 
							// but some sticker libraries could be unavailable
							if(downloadState == STATE_DOWNLOADING)
							{
								// A failure in one library does not stop the loop; the remaining
								// libraries are still processed.
								setDownloadState(STATE_DOWNLOAD_FAILED);
							}
							Logger.warn("StickersManager", "Could not complete LoadOnBackground | Reason: " + e.getMessage());
						}
					}
					
					// Now we download the images of the outdated libraries
					downloadLibrariesImages(outdatedLibraries, true);
					// Then we download the images of the libraries that are up to date
                    // If we need them
					downloadLibrariesImages(downloadedLibraries,
							PreferencesHelper.getStickersNeedToUpdateImagesState(context));
				}
				else
				{
					// Cannot download from server, 
					// change state if was not changed yet
					if(downloadState == STATE_DOWNLOADING)
					{
						setDownloadState(STATE_DOWNLOAD_FAILED);
					}
					Logger.warn("StickersManager", "Could not complete action: Cannot connect to stickers store");
				}

				// Everything worked... set the system to be done
				if(downloadState == STATE_DOWNLOADING)
				{
					// The last-update time is stored only when nothing downgraded the state during
					// the run. Any failure leaves -1, so needsToUpdateXML downloads again on its
					// next call.
					setDownloadState(STATE_DOWNLOADED);
					PreferencesHelper.setStickersLastUpdate(System.currentTimeMillis());
				}
				else
				{
					PreferencesHelper.setStickersLastUpdate(-1);
				}
				Logger.debug("StickersManager", "Download stickers from store; final state:" + downloadState);

				// Reload stickers from storage
				if (downloadState == STATE_DOWNLOADED)
				{
					// Clear current stickers and reload
					reloadLocalStickers();
				}

				// Notify listeners of new download state
				for (StickerLibrariesDownloadListener listener : librariesDownloadListeners)
				{
					// The all-libraries listeners always get complete(true) at the end of a run,
					// even when the state is failed. They should check the state reported just
					// before.
					listener.onDownloadStateChange(downloadState);
				}

				// Notify listeners that all libraries finished downloading images
				for (StickerLibrariesDownloadListener listener : librariesDownloadListeners)
				{
					listener.onStickerLibrariesDownloadComplete(true);
				}

				// Update tab bar with downloaded stickers libraries
				Logger.debug("StickersManager", "Updating stickers panel; number of libraries: " + (libraryTabs.size() - 1));
			}
			return null;
		}
	}

	/**
	 * AsyncTask that executes stickers availability checks and downloads on an offline context
	 */
	private class OfflineStickersTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			Logger.warn("StickersManager", "Unable to retrieve information from store " +
				"| Reason: not connected to the internet");

			// Check if the destinationFile exists
			File xmlInternalFile = StorageUtils.getStickerInternalFile(
					AppContextHolder.getContext(), stickerCatalogueUrl);
			// Setting NOT_DOWNLOADED lets MissingFilesCheckTask start a store load once
			// connectivity returns. The refresh alarm is still scheduled while offline.
			if (!xmlInternalFile.exists())
			{
				// Load stickers from storage
				reloadLocalStickers();
			}

			// Mark stickers as not downloaded
			setDownloadState(STATE_NOT_DOWNLOADED);

			// Notify listeners of new download state
			for (StickerLibrariesDownloadListener listener : librariesDownloadListeners	)
			{
				listener.onDownloadStateChange(downloadState);
			}

			// Reload stickers from storage
			reloadLocalStickers();
			scheduleRefreshAlarm();

			return null;
		}
	}


	private class StickerFilesDownloadTask extends AsyncTask<Void, Void, Void>
	{
		private List<Emoticon> stickers;
		private StickerExistenceListener listener;
		private StickerLibrary library;

		StickerFilesDownloadTask(StickerLibrary library, List<Emoticon> stickers, StickerExistenceListener listener)
		{
			this.stickers = stickers;
			this.listener = listener;
			this.library = library;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			boolean allStickersExist = true;
			FileStorePath fileStorePath;
			String stickerUrl = null;
			// If the stored version differs, every sticker is downloaded again even when its file
			// exists.
			boolean requireStickersUpdate = stickersRequireUpdate(library);

			for (Emoticon sticker : stickers)
			{
				if (sticker instanceof Sticker)
				{
					stickerUrl = ((Sticker) sticker).getUrl();

					// Check if the url is empty
					if (!TextUtils.isEmpty(stickerUrl))
					{
						// Create a file store path
						fileStorePath = new FileStorePath(stickerUrl, FileStorePath.View.ORIGINAL);

						// Check if the sticker exists on the ORIGINAL view
						if (!FileStore.exists(fileStorePath) || requireStickersUpdate)
						{
							// The listener may be null; every callback is guarded.
							if (listener != null)
							{
								// Notify the listener that they do not exist
								listener.exists(false);
							}

							try
							{
								// Only download file if there is an internet connection
								if (PlatformService.getInstance().network().isIPNetworkConnected())
								{
									// Download the sticker
									Logger.debug("StickersManager", "Downloading sticker image; url: " + stickerUrl);
									AppUtils.storeFileFromURL(stickerUrl);
								}
								else
								{
									allStickersExist = false;
									if (listener != null)
									{
										listener.onDownloadComplete(false);
									}
								}
							}
							catch (DownloadException e)
							{
								allStickersExist = false;
								if (listener != null)
								{
									listener.onDownloadComplete(false);
								}
								Logger.debug("StickersManager", "Error Downloading sticker image | Reason: " + e.getMessage() + " ;url: " + stickerUrl);
							}
						}
						else
						{
							if (listener != null)
							{
								// Notify the listener that they already exist
								listener.exists(true);
							}
						}

						// Check if file got downloaded
						if (FileStore.exists(fileStorePath))
						{
							if (listener != null)
							{
								listener.onDownloadComplete(true);
							}
						}
						else
						{
							allStickersExist = false;
							if (listener != null)
							{
								listener.onDownloadComplete(false);
							}
						}
					}
				}
			}

            // Update the library stickers version
			if (allStickersExist)
            {
                // The version is recorded only when every sticker file is present after this pass.
                // Entries that are not Sticker or have an empty URL do not count against that.
                // Otherwise the next call downloads everything again.
                updateStickersVersion2(library);
            }

			return null;
		}
	}

	private class MissingFilesCheckTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			Context context = AppContextHolder.getContext();

			// Check if the destinationFile exists
			File xmlInternalFile = StorageUtils.getStickerInternalFile(context, stickerCatalogueUrl);
			// Without a root XML, the state becomes NOT_DOWNLOADED, so the switch below always
			// starts a store load when connected.
			if (!xmlInternalFile.exists())
			{
				// Load stickers from storage
				reloadLocalStickers();
				setDownloadState(STATE_NOT_DOWNLOADED);
			}

			if(PlatformService.getInstance().network().isIPNetworkConnected())
			{
				Logger.debug("StickersManager", "checkMissingFiles | network state: Connected; Download state: " + downloadState);

				// Check what was the state of the stickers downloads
				switch(downloadState)
				{
					// Any state that is not a completed run triggers a new store load when the
					// network is up.
					case StickerManager.STATE_NOT_DOWNLOADED:
					case StickerManager.STATE_DOWNLOAD_FAILED:
					case StickerManager.STATE_STORE_NOT_AVAILABLE:
						loadStickersFromStore();
						break;

					// After a completed run, or while one is in progress, the store is contacted
					// again only if images are still pending.
					default:
						if(PreferencesHelper.getStickersNeedToUpdateImagesState(context))
						{
							loadStickersFromStore();
						}
						break;
				}
			}
			else
			{
				Logger.debug("StickersManager", "Disconnected");
			}

			return null;
		}
	}
}
