package com.calmetra.wmc.emoticons;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.IconTabIndicator;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.database.adapters.StickerLibraryAdapter;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.emoticons.stickerparser.XmlLibraryParser;
import com.calmetra.wmc.emoticons.stickerparser.LibraryParser;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.store.StoreUpdateNotifier;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.StoreUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.uxreport.UXReport;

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

/**
 * Sticker manager to be used for stickers library management.
 */
public class StickersManager implements ConfigAPI.ConfigChangedEventCallback {

	private static final String TAG = "StickersManager";

	public static String STICKERS_HOST_STORE = "";
	private static String STORE_STICKERS_LIBRARIES_URL = "";

	private static StickersManager sInstance = null;
	private static int librariesRefreshInterval; // days
	private Context mContext;

	/**
	 * Static and shared by all callers, with iteration over a snapshot so listeners may remove
	 * themselves during a callback.
	 */
	private static List<IOnLibrariesDownload> mOnLibrariesDownloadListeners;
	private static DOWNLOAD_STATE mDownloadState = DOWNLOAD_STATE.NOT_INITIALIZED;

	private List<IOnLibraryDownload> mOnLibraryDownloadListeners;
	private Map<String, Integer> mLibrariesDownloading;
	private Configuration mConfig;

	@Override
	public void onConfigChangedEvent(Configuration config, boolean isLocal) {
		// Kept in a field so the posted runnable reads the latest configuration when it runs on
		// the main thread.
		mConfig = config;

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					String url = mConfig.getString("/application/serviceproviderext/stickercatalogueurl");
					initUrls(url);
				} catch (Configuration.ConfigNotFound configNotFound) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, configNotFound.getMessage());
				}
			}
		});
	}

	/**
	 * Download state.
	 */
	public static enum DOWNLOAD_STATE {
		NOT_INITIALIZED, DOWNLOADING, INCOMPLETE, COMPLETE, SD_CARD_NOT_MOUNTED
	}

	/**
	 * Created lazily on first call. The constructor registers receivers and a config subscription,
	 * so one instance lives for the process.
	 */
	public static StickersManager getInstance() {
		if (sInstance == null) {
			sInstance = new StickersManager();
		}
		return sInstance;
	}

	// list of stickers from server, used to update panel
	private List<StickerLibrary> mLibrariesFromServer;

	// stickers matrix database
	private Set<StickerLibrary> mStickersSetMatrix;

	// Stickers resource id array
	private Set<IconTabIndicator> mStickersArrayResourceId;

	private boolean mForceLibrariesUpdate;
	private boolean mLibrariesChanged;

	private StickersManager() {
		mContext = WmcApplication.getContext();
		// Copy-on-write collections let background tasks change these sets while the UI iterates
		// over them.
		mStickersSetMatrix = new CopyOnWriteArraySet<>();
		mLibrariesFromServer = new CopyOnWriteArrayList<>();
		mStickersArrayResourceId = new CopyOnWriteArraySet<>();
		// The refresh interval is in days, read once from the module arguments.
		librariesRefreshInterval = ModuleManager.getIntArgument(ChatListFragment.class.getName(), "stickers_libraries_refresh_interval");
		mOnLibraryDownloadListeners = new CopyOnWriteArrayList<>();
		mOnLibrariesDownloadListeners = new CopyOnWriteArrayList<>();
		mLibrariesDownloading = new ConcurrentHashMap<>();
		ConfigAPI.subscribeConfigChangedEvent(this);

		// listen for locale changes, so that all stickers can be reloaded
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateStickers();
			}
		}, intentFilter);


		// The stored URL starts empty, so any non-empty cached URL counts as new and triggers the
		// first load.
		initUrls(ConfigurationCache.INSTANCE.getStickerCatalogueUrl());

	}

	private void initUrls(String url){
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,"initUrls | url = " + url);

		// Only a changed URL triggers a reload; a null URL would throw here. The host is
		// everything before the last slash, e.g. "a/b/c.xml" gives "a/b". A URL without a slash
		// keeps the previous host.
		if(!url.equals(STORE_STICKERS_LIBRARIES_URL)){
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,"initUrls | the url is new");

			STORE_STICKERS_LIBRARIES_URL = url;
			if (url.lastIndexOf("/") != -1) {
				STICKERS_HOST_STORE = url.substring(0, url.lastIndexOf("/"));
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,"initUrls | stickers host = " + STICKERS_HOST_STORE);
			}

			// needsToUpdateXML already starts a local reload when the refresh is not due. This
			// branch posts one more, through the task.
			if (needsToUpdateXML()) {
				loadStickersFromStore();
			} else {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						new LoadLocalInBackground().execute();
					}
				});
			}
		}
	}

	/**
	 * Synchronized so two reloads never interleave their clear and fill steps. Readers outside the
	 * lock can still see the sets empty between clearContent and the end of loading.
	 */
	private synchronized void updateStickers() {

		long time = System.currentTimeMillis();
		clearContent();
		loadLocalStickers();

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Loading local stickers finished in "
						+ (System.currentTimeMillis() - time) + "ms");
	}

	private void clearContent() {
		mStickersSetMatrix.clear();
		mStickersArrayResourceId.clear();
	}

	/**
	 * Get the stickers matrix
	 *
	 * @return set
	 */
	public Set<StickerLibrary> getStickersMatrix() {
		return mStickersSetMatrix;
	}

	/**
	 * Returns only downloaded stickers
	 * @return list
	 */
	public List<StickerLibrary> getDownloadedStickerLibraries() {
		List<StickerLibrary> downloadedStickerLibraries = new ArrayList<>();
		for (StickerLibrary stickerLibrary : mStickersSetMatrix) {
			if (stickerLibrary.isDownloaded()) {
				downloadedStickerLibraries.add(stickerLibrary);
			}
		}
		return downloadedStickerLibraries;
	}

	/**
	 * Returns the sticker libraries with downloaded state ordered by their position
	 *
	 * @return list
	 */
	public List<StickerLibrary> getOrderedDownloadedStickerLibraries() {
		List<StickerLibrary> downloadedStickerLibraries = new ArrayList<>();
		for (StickerLibrary stickerLibrary : mStickersSetMatrix) {
			if (stickerLibrary.isDownloaded()) {
				downloadedStickerLibraries.add(stickerLibrary);
			}
		}

		// Order libraries by their positions
		Collections.sort(downloadedStickerLibraries, new Comparator<StickerLibrary>() {
			@Override
			public int compare(StickerLibrary library1, StickerLibrary library2) {
				// Ascending by stored position.
				return library1.getOrder() < library2.getOrder() ? -1 : library1.getOrder() > library2.getOrder() ? 1 : 0;
			}
		});

		return downloadedStickerLibraries;
	}

	public StickerLibrary getStickerLibrary(String id) {
		StickerLibrary stickerLibrary = null;
		for (StickerLibrary library : mStickersSetMatrix) {
			if (library.getId().equals(id)) {
				stickerLibrary = library;
				break;
			}
		}
		return stickerLibrary;
	}

	public void updateStickerLibrariesOrder() {
		try {
			for (StickerLibrary stickerLibrary : mStickersSetMatrix) {
				stickerLibrary.setOrder(StickerLibraryAdapter.getInstance().getOrder(stickerLibrary.getId()));
			}
			for (IconTabIndicator iconTabIndicator : mStickersArrayResourceId) {
				// Tabs without a library id have no stored order and keep their own.
				if (iconTabIndicator.getLibraryId() != null) {
					iconTabIndicator.setOrder(StickerLibraryAdapter.getInstance().getOrder(iconTabIndicator.getLibraryId()));
				}
			}

			mLibrariesChanged = true;
		} catch (IllegalStateException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to retrieve libraries info from database.");
		}
	}

	public void updateStickerLibrariesDownloadState() {
		try {
			for (StickerLibrary stickerLibrary : mStickersSetMatrix) {
				stickerLibrary.setDownloaded(StickerLibraryAdapter.getInstance().isDownloaded(stickerLibrary.getId()));
			}

			mLibrariesChanged = true;
		} catch (IllegalStateException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to retrieve libraries info from database.");
		}
	}

	public boolean librariesOrderChanged() {
		// Read-and-clear flag. A caller sees true once after an order or state refresh, and false
		// on later calls until the next refresh sets it again.
		boolean toReturn = mLibrariesChanged;
		mLibrariesChanged = false;
		return toReturn;
	}

	public IconTabIndicator getStickersLibraryTab(String libraryId) {
		IconTabIndicator iconTabIndicator = null;
		for (IconTabIndicator indicator : mStickersArrayResourceId) {
			if (indicator.getLibraryId().equals(libraryId)) {
				iconTabIndicator = indicator;
				break;
			}
		}
		return iconTabIndicator;
	}

	private void storeStickersLibrary(StickerLibrary stickersLibrary) {
		mStickersSetMatrix.add(stickersLibrary);
	}

	// Network connection real time change
	private BroadcastReceiver mNetworkConnectionChangeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkMissingFiles();
		}
	};

	public void registerNetworkConnectionChangeBroadcastReceiver(Context context) {
		// register receiver to react to network status (connected/disconnected)
		if (context != null) {
			context.registerReceiver(mNetworkConnectionChangeBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public void addOnLibrariesDownloadListener(IOnLibrariesDownload listener) {
		mOnLibrariesDownloadListeners.add(listener);
	}

	public void removeOnLibrariesDownloadListener(IOnLibrariesDownload listener) {
		mOnLibrariesDownloadListeners.remove(listener);
	}

	public void addOnLibraryDownloadListener(IOnLibraryDownload onLibraryDownloadListener) {
		mOnLibraryDownloadListeners.add(onLibraryDownloadListener);
	}

	public void removeOnLibraryDownloadListener(IOnLibraryDownload onLibraryDownloadListener) {
		mOnLibraryDownloadListeners.remove(onLibraryDownloadListener);
	}

	public void clearOnLibraryDownloadListeners() {
		mOnLibraryDownloadListeners.clear();
	}

	public DOWNLOAD_STATE getDownloadState() {
		return mDownloadState;
	}

	/**
	 * Checks if we have the all the necessary files.
	 */
	public void checkMissingFiles() {
		// On API 11 and later the task runs on the shared thread pool; older releases use plain
		// execute.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			new checkMissingFilesInBackground().execute();
		} else {
			new checkMissingFilesInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void setForceLibrariesUpdate(boolean forceLibrariesUpdate) {
		mForceLibrariesUpdate = forceLibrariesUpdate;
	}

	private String getStickersHostUrl() {
		return STICKERS_HOST_STORE;
	}

	/**
	 * Load stickers data.
	 */
	private void loadLocalStickers() {

		// Get list of libraries from xml store file
		FileStorePath resourcesPath = new FileStorePath(STORE_STICKERS_LIBRARIES_URL, FileStorePath.View.ORIGINAL);

		try {
			List<StickerLibrary> stickersListFromResources = XmlLibraryParser.getInstance().parse(
							getStickersHostUrl(), new FileStoreInputStream(resourcesPath));

			// The preference is read before parsing, because the first load must not show a store
			// update badge.
			boolean ignoreUpdateNotification = !Preferences.alreadyCheckedForStickerStoreUpdates(mContext);

			if (stickersListFromResources != null && !stickersListFromResources.isEmpty()) {

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Number of local libraries: "
								+ stickersListFromResources.size());

				for (StickerLibrary libraries : stickersListFromResources) {
					// checking if there is a complete stickers library by
					// Id on
					// xml
					FileStorePath filePath = new FileStorePath(libraries.getLibraryUrl(),
									FileStorePath.View.ORIGINAL);
					StickerLibrary library = null;
					try {
						library = LibraryParser.getInstance().parseLibrary(libraries.getId(), getStickersHostUrl(), new FileStoreInputStream(filePath));
					} catch (XmlPullParserException|IOException e) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Library is NOT visible to user "
										+ "| Reason: error parsing library " + libraries.getTitle());
					}

					// A library that fails to parse, is not white-listed or has expired is skipped
					// with no database change.
					if (library == null || !library.isWhiteListed() || library.isExpired()) {
						if (library != null) {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
											"Library is NOT visible to user: " + library.getTitle()
															+ " | Reason: isWhiteListed: "
															+ library.isWhiteListed() + "; isExpired: "
															+ library.isExpired());
						}
						continue;
					}

					FileStorePath storeIconPath = new FileStorePath(library.getThumbnailStore(), FileStorePath.View.ORIGINAL);

					// Without the store icon the library is dropped from the matrix entirely.
					if (FileStore.exists(storeIconPath)) {

						StickerLibrary tempLibrary = null;
						try {
							// Read the sticker library from the database.
							tempLibrary = (StickerLibrary) StickerLibraryAdapter.getInstance().read(library.getId());
						} catch (IllegalStateException e) {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to load from database library=" + library.getId());
						}

						// A library with no database row is new to this device, which marks a
						// store update as available.
						if (tempLibrary != null) {
							//Check lib was preloaded and its order
							if (library.isPreloaded() && tempLibrary.getOrder() == -1) {
								library.setOrder(getDownloadedStickerLibraries().size());
								library.setDownloaded(library.isPreloaded());
								try {
									StickerLibraryAdapter.getInstance().update(library);
								} catch (IllegalStateException e) {
									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to update database with library=" + library.getId());
								}
							} else { // Copy download state and order from database
								library.setDownloaded(tempLibrary.isDownloaded());
								library.setOrder(tempLibrary.getOrder());
							}
						} else {
							Preferences.setStickerStoreUpdateAvailable(mContext, true);
							library.setDownloaded(library.isPreloaded());
							if (library.isPreloaded()) {
								library.setOrder(getDownloadedStickerLibraries().size());
							} else {
								library.setOrder(-1);
							}
							try {
								StickerLibraryAdapter.getInstance().update(library);
							} catch (IllegalStateException e) {
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to update database with library=" + library.getId());
							}
						}

						// The library joins the matrix before the tab icon check, so a library
						// missing its tab icons is still listed but gets no tab.
						storeStickersLibrary(library);

						FileStorePath storeIconActivePath = new FileStorePath(library.getThumbnailActive(), FileStorePath.View.ORIGINAL);
						FileStorePath storeIconInactivePath = new FileStorePath(library.getThumbnailNormal(), FileStorePath.View.ORIGINAL);

						// Availability requires all image thumbnails
						if (!(FileStore.exists(storeIconActivePath) && FileStore.exists(storeIconInactivePath))) {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Library is NOT visible to user: " + library.getTitle() + " | Reason: missing tab icons");
							continue;
						}
						// Change tab icon color for active / inactive state
						IconTabIndicator icon = new IconTabIndicator(mContext);
						icon.setImageStateActive(FileStore.fullpath(storeIconActivePath));
						icon.setImageStateInactive(FileStore.fullpath(storeIconInactivePath));
						icon.setOrder(library.getOrder());
						icon.setLibraryId(library.getId());
						mStickersArrayResourceId.add(icon);
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Library visible to user: " + library.getTitle());
					} else {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Library is NOT visible to user: " + library.getTitle() + " | Reason: missing store icon");
					}
				}
			}

			// On first load, the update flag set above is cleared.
			if (ignoreUpdateNotification) {
				// Ignore information about store's update when opening the application for the first time.
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
								"First time updating store, ignore update notification");
				Preferences.setStickerStoreUpdateAvailable(mContext, false);
			}

			StoreUpdateNotifier.handleUpdateAvailable(mContext);
		} catch (XmlPullParserException|IOException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "No libraries available "
							+ "| Reason: error parsing base XML file");
		}

		// Re-applies orders from the database after loading, which also sets the changed flag for
		// the panel.
		updateStickerLibrariesOrder();
	}

	/**
	 * Loads the latest stickers which are available on the server
	 */
	public void loadStickersFromStore() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Online: refresh from the store and schedule the next refresh. Offline: the
				// fallback task reloads local data and schedules the alarm itself.
				if (PlatformService.isConnected()) {
					// just load from server if connected
					new DownloadStickersInfoInBackground(true).execute();
					scheduleNextAlarm();
				} else {
					new LoadStickersFromStore().execute();
				}
			}
		});
	}

	/**
	 * Save to device's memory all the corresponding data from libraries:
	 * previews, normal stickers and thumbnails
	 *
	 * @param libraries Set of stickers libraries
	 */
	public void storeDataFromLibraries(List<StickerLibrary> libraries, boolean force) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Downloading images for libraries");

		// Store stickers
		if (PlatformService.isConnected()) {

			// save the state before attempting to download images
			Preferences.setStickersNeedToUpdateImagesState(mContext, true);

			boolean success = true;

			// Check already downloaded libraries
			int order = getDownloadedStickerLibraries().size();

			// Saving stickers images and thumbnails
			for (StickerLibrary library : libraries) {

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Download images for library: " + library.getTitle());

				StickerLibrary dataBaseLibrary = null;
				try {
					// Read the sticker library from the database.
					dataBaseLibrary = (StickerLibrary) StickerLibraryAdapter.getInstance().read(library.getId());
				} catch (IllegalStateException e) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
									"Could not read from database library: " + library.getId());
				}

				// Check if it was downloaded and/or it's preloaded
				if ((dataBaseLibrary == null && library.isPreloaded())
						|| (dataBaseLibrary != null && dataBaseLibrary.isDownloaded())) {
					// Save stickers list
					List<Emoticon> stickers = library.getStickers();

					for (int i = 0; i < stickers.size(); i++) {
						Sticker sticker = (Sticker) stickers.get(i);
						// success is threaded through each call. Once any file fails it stays
						// false, and the library versions are not updated.
						success = storeSticker(library, sticker, force, success);
					}

					success = storeThumb(library.getId(), library.getThumbnailNormal(), force, success);
					success = storeThumb(library.getId(), library.getThumbnailActive(), force, success);
					// Change library status
					library.setDownloaded(true);
					if (dataBaseLibrary == null) {
						library.setOrder(order);
						order++;
					} else {
						library.setOrder(dataBaseLibrary.getOrder());
					}
					try {
						StickerLibraryAdapter.getInstance().update(library);
					} catch (IllegalStateException e) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to update database with library=" + library.getId());
					}

					// Versions are recorded only if every file so far succeeded, so a partial
					// download is retried as outdated.
					if (success) {
						updateStickersVersion(library);
						updatePreviewsVersion(library);
					}
				}

				// This one is always attempted
				success = storeThumb(library.getId(), library.getThumbnailStore(), force, success);
			}

			// update flag if everything stored successfully
			if (success) {
				Preferences.setStickersNeedToUpdateImagesState(mContext, false);
			}

		} else {
			// nothing changed, just store the flag update
			if (force) {
				Preferences.setStickersNeedToUpdateImagesState(mContext, true);
			}
		}
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Download stickers images complete; state: "
						+ mDownloadState + " ; needToUpdateImages: " + Preferences.getStickersNeedToUpdateImagesState(mContext));
	}

	/**
	 * Save to device's memory all the corresponding data from libraries:
	 * previews, normal stickers and thumbnails
	 *
	 * @param stickerLibrary StickerLibrary to be downloaded
	 */
	public void storeDataFromLibrary(final StickerLibrary stickerLibrary) {
		// Store stickers
		if (PlatformService.isConnected()) {

			boolean success = true;

			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Download images for library: " + stickerLibrary.getTitle());

			// Save stickers list
			List<Emoticon> stickers = stickerLibrary.getStickers();

			// Each sticker has two files (preview and full image) and the library has two
			// thumbnails, so the bar is split into 2n+2 equal steps. With 4 stickers that is 100 /
			// 10 = 10 points per file. The active thumbnail adds no step; progress is set to 100
			// explicitly after it.
			float percentageStep = (float) (100.0 / (stickers.size() * 2 + 2)); // previews and stickers + thumbs
			float currentPercentage = 0;

			// Thumbnails follow the sticker image version, not the preview version.
			boolean forcePreviewDownload = previewsRequireUpdate(stickerLibrary);
			boolean forceStickerImageDownload = stickersRequireUpdate(stickerLibrary);
			try {
				for (int i = 0; i < stickers.size(); i++) {
					Sticker sticker = (Sticker) stickers.get(i);
					// Download stickers preview
					storeStickerFileFromURL(sticker.getPreviewUrl(), forcePreviewDownload);
					currentPercentage += percentageStep;
					onDownloadProgress(stickerLibrary.getId(), currentPercentage);
					// Download stickers images
					storeStickerFileFromURL(sticker.getUrl(), forceStickerImageDownload);
					currentPercentage += percentageStep;
					onDownloadProgress(stickerLibrary.getId(), currentPercentage);
				}
				// Download thumbnails
				storeStickerFileFromURL(stickerLibrary.getThumbnailNormal(), forceStickerImageDownload);
				currentPercentage += percentageStep;
				onDownloadProgress(stickerLibrary.getId(), currentPercentage);
				storeStickerFileFromURL(stickerLibrary.getThumbnailActive(), forceStickerImageDownload);

				onDownloadProgress(stickerLibrary.getId(), 100);
				onDownloadStateChange(stickerLibrary.getId(), DOWNLOAD_STATE.COMPLETE);
				updatePreviewsVersion(stickerLibrary);
				updateStickersVersion(stickerLibrary);
				UXReport.sendStickersDownloadEvent(stickerLibrary.getLibraryUrl(), stickerLibrary.getTitle(), stickerLibrary.getVersion());
			} catch (DownloadException de) {
				success = false;
				onDownloadStateChange(stickerLibrary.getId(), DOWNLOAD_STATE.INCOMPLETE);

				String transportSetup = "failure";

				// The report records the transport as failed only for TRANSPORT_ERROR. A status
				// code of zero or below is reported as "unknown".
				if (0 != de.getDownloadErrorType()) {
					transportSetup = "success";
				}

				String s = "unknown";

				if (de.getHttpStatusCode() > 0) {
					s = String.valueOf(de.getHttpStatusCode());
				}

				UXReport.sendStickersDownloadErrorEvent(stickerLibrary.getLibraryUrl(),
						stickerLibrary.getTitle(), stickerLibrary.getVersion(), "unknown", s, transportSetup);
			}

			onSickerLibraryDownloadComplete(stickerLibrary.getId(), success);
		} else {
			// Offline: no files are fetched and no completion callback fires. NOT_INITIALIZED also
			// clears the progress entry so the download can be started again.
			onDownloadStateChange(stickerLibrary.getId(), DOWNLOAD_STATE.NOT_INITIALIZED);
		}
	}

	public void storeStickerFileFromURL(String url, boolean force) throws DownloadException {
		FileStorePath filePath = new FileStorePath(url, FileStorePath.View.ORIGINAL);
		if (!FileStore.exists(filePath) || force) {
			Utils.storeFileFromURL(url);
		}
	}

	public boolean storeSticker(StickerLibrary stickerLibrary, Sticker sticker, boolean force, boolean success) {

		FileStorePath previewFilePath = new FileStorePath(sticker.getPreviewUrl(), FileStorePath.View.ORIGINAL);
		if (!FileStore.exists(previewFilePath) || force) {
			try {
				Utils.storeFileFromURL(sticker.getPreviewUrl());
				// Only refresh sticker images already stored on the device
				FileStorePath filePath = new FileStorePath(sticker.getUrl(), FileStorePath.View.ORIGINAL);
				if (FileStore.exists(filePath)) {
					Utils.storeFileFromURL(sticker.getUrl());
				}
			} catch (DownloadException e) {
				success = false;

				// LOCAL_FILE_MISSING is reported to listeners as an unmounted SD card. Other
				// errors only flip the result.
				if (3 == e.getDownloadErrorType()) {
					onDownloadStateChange(stickerLibrary.getId(), DOWNLOAD_STATE.SD_CARD_NOT_MOUNTED);
				}
			}
		}
		return success;
	}

	public boolean storeStickerPreview(Sticker sticker, boolean force, boolean success) {
		FileStorePath previewFilePath = new FileStorePath(sticker.getPreviewUrl(), FileStorePath.View.ORIGINAL);
		if (!FileStore.exists(previewFilePath) || force) {
			try {
				Utils.storeFileFromURL(sticker.getPreviewUrl());
			} catch (DownloadException e) {
				success = false;
			}
		}
		return success;
	}

	public boolean storeStickerImage(Sticker sticker, boolean force, boolean success) {
		FileStorePath filePath = new FileStorePath(sticker.getUrl(), FileStorePath.View.ORIGINAL);
		if (!FileStore.exists(filePath) || force) {
			try {
				Utils.storeFileFromURL(sticker.getUrl());
			} catch (DownloadException e) {
				success = false;
			}
		}
		return success;
	}

	public boolean storeThumb(String libraryId, String thumbPath, boolean force, boolean success) {
		FileStorePath filePath = new FileStorePath(thumbPath, FileStorePath.View.ORIGINAL);
		if (!FileStore.exists(filePath) || force) {
			try {
				Utils.storeFileFromURL(thumbPath);
			} catch (DownloadException e) {
				success = false;

				if (3 == e.getDownloadErrorType()) {
					onDownloadStateChange(libraryId, DOWNLOAD_STATE.SD_CARD_NOT_MOUNTED);
				}
			}
		}
		return success;
	}

	/**
	 * Notifies if the sticker library download is complete.
	 */
	private synchronized void onSickerLibraryDownloadComplete(String libraryId, boolean success) {
		if (success) {
			// Retrieve library
			StickerLibrary stickerLibrary = getStickerLibrary(libraryId);
			if (stickerLibrary != null) {
				// Save in database: order and downloaded state
				stickerLibrary.setOrder(getInstance().getDownloadedStickerLibraries().size());
				stickerLibrary.setDownloaded(true);
				try {
					StickerLibraryAdapter.getInstance().update(stickerLibrary);
					// Update libraries with database info
					getInstance().updateStickerLibrariesDownloadState();
					getInstance().updateStickerLibrariesOrder();
				} catch (IllegalStateException e) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to update database for library=" + libraryId);
				}

				FileStorePath storeIconActivePath = new FileStorePath(stickerLibrary.getThumbnailActive(), FileStorePath.View.ORIGINAL);
				FileStorePath storeIconInactivePath = new FileStorePath(stickerLibrary.getThumbnailNormal(), FileStorePath.View.ORIGINAL);
				if (FileStore.exists(storeIconActivePath) && FileStore.exists(storeIconInactivePath)) {
					// Change tab icon color for active / inactive state
					IconTabIndicator icon = new IconTabIndicator(mContext);
					icon.setImageStateActive(FileStore.fullpath(storeIconActivePath));
					icon.setImageStateInactive(FileStore.fullpath(storeIconInactivePath));
					icon.setOrder(stickerLibrary.getOrder());
					icon.setLibraryId(stickerLibrary.getId());
					mStickersArrayResourceId.add(icon);
				}
				for (IOnLibrariesDownload download : mOnLibrariesDownloadListeners) {
					download.onStickerLibrariesDownloadComplete(true);
				}
			}
		}

		for (IOnLibraryDownload onLibraryDownload : mOnLibraryDownloadListeners) {
			onLibraryDownload.onSickerLibraryDownloadComplete(libraryId, success);
		}
		// Tracking ends only after listeners were told, so during the callbacks
		// getLibraryDownloadProgress still returns the last value.
		mLibrariesDownloading.remove(libraryId);
	}

	/**
	 * Notifies that the current state changed.
	 */
	private void onDownloadStateChange(String libraryId, DOWNLOAD_STATE downloadState) {
		for (IOnLibraryDownload onLibraryDownload : mOnLibraryDownloadListeners) {
			onLibraryDownload.onDownloadStateChange(libraryId, downloadState);
		}
		// Only NOT_INITIALIZED, COMPLETE and INCOMPLETE end tracking. SD_CARD_NOT_MOUNTED and
		// DOWNLOADING keep the entry, so getLibraryDownloadProgress still reports a value for that
		// library.
		if (downloadState == DOWNLOAD_STATE.NOT_INITIALIZED || downloadState == DOWNLOAD_STATE.COMPLETE
				|| downloadState == DOWNLOAD_STATE.INCOMPLETE) {
			mLibrariesDownloading.remove(libraryId);
		}
	}

	/**
	 * Notifies about Download progress. Values range from 0 to 100
	 *
	 * @param libraryId
	 * @param progress
	 */
	private void onDownloadProgress(String libraryId, float progress) {
		for (IOnLibraryDownload onLibraryDownload : mOnLibraryDownloadListeners) {
			onLibraryDownload.onDownloadProgress(libraryId, progress);
		}
		// The float progress is truncated on storage, so 33.3 becomes 33. The entry stays in the
		// map until a terminal state or completion removes it.
		mLibrariesDownloading.put(libraryId, (int) progress);
	}

	/**
	 * Download Progress. Values range from 0 to 100, or -1 when not downloading
	 */
	public int getLibraryDownloadProgress(String id) {
		Integer progress = mLibrariesDownloading.get(id);
		return (progress != null) ? progress : -1;
	}

	public void storeStickersImages(StickerLibrary stickerLibrary, List<Emoticon> stickers, final IOnDownloadComplete onDownload) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			new StoreStickersListInBackground(stickerLibrary, stickers, onDownload).execute();
		} else {
			new StoreStickersListInBackground(stickerLibrary, stickers, onDownload).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Check if sticker library's previews require immediate update (refresh),
	 * based on the stored version for the given library
	 *
	 * @param stickerLibrary
	 * @return
	 */
	public boolean previewsRequireUpdate(StickerLibrary stickerLibrary) {

		String lastSavedVersion = null;

		// Check previous version in database
		try {
			lastSavedVersion = StickerLibraryAdapter.getInstance().getPreviewVersion(stickerLibrary.getId());
		} catch (IllegalStateException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
							"Unable to retrieve database info for library=" + stickerLibrary.getId());
		}

		// When there is no previous version, this sticker library is new
		return ((lastSavedVersion == null)                                   // library is new
						|| (lastSavedVersion != null                                  // there was a previous version, but
						&& !lastSavedVersion.equals(stickerLibrary.getVersion()))); // the most recent one is newer (or different)
	}

	/**
	 * Check if sticker library's stickers images require immediate update (refresh),
	 * based on the stored version for the given library
	 *
	 * @param stickerLibrary
	 * @return
	 */
	public boolean stickersRequireUpdate(StickerLibrary stickerLibrary) {

		String lastSavedVersion = null;

		// Check previous version in database
		try {
			lastSavedVersion = StickerLibraryAdapter.getInstance().getStickerVersion(stickerLibrary.getId());
		} catch (IllegalStateException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
							"Unable to retrieve database info for library=" + stickerLibrary.getId());
		}

		// When there is no previous version, this sticker library is new
		return ((lastSavedVersion == null)                                   // library is new
						|| (lastSavedVersion != null                                  // there was a previous version, but
						&& !lastSavedVersion.equals(stickerLibrary.getVersion()))); // the most recent one is newer (or different)
	}

	/**
	 * Update the last saved version for stickers' previews
	 *
	 * @param stickerLibrary
	 */
	public void updatePreviewsVersion(StickerLibrary stickerLibrary) {
		try {
			StickerLibraryAdapter.getInstance().updatePreviewVersion(stickerLibrary.getId(), stickerLibrary.getVersion());
		} catch (IllegalStateException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to update database with library=" + stickerLibrary.getId());
		}
	}

	/**
	 * Update the last saved version for stickers images
	 *
	 * @param stickerLibrary
	 */
	public void updateStickersVersion(StickerLibrary stickerLibrary) {
		try {
			StickerLibraryAdapter.getInstance().updateStickersVersion(stickerLibrary.getId(), stickerLibrary.getVersion());
		} catch (IllegalStateException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to update database with library=" + stickerLibrary.getId());
		}
	}

	/**
	 * Schedule next update for the sticker libraries
	 */
	public void scheduleNextAlarm() {
		// An interval of 0 or below disables the alarm. Seven days is 604,800,000 ms.
		if (librariesRefreshInterval > 0) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Scheduling next alarm to refresh stickers");
			// now + interval
			long nextScheduleDateMillis = System.currentTimeMillis()
							+ TimeUnit.MILLISECONDS.convert(librariesRefreshInterval, TimeUnit.DAYS);

			Intent intent = new Intent(WmcApplication.getContext(), RefreshAlarmReceiver.class);

			// Request code 0 with FLAG_CANCEL_CURRENT replaces any pending refresh alarm, so only
			// one is ever scheduled.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(WmcApplication.getContext(), 0, intent,
							PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarmManager = (AlarmManager) WmcApplication.getContext().getSystemService(Context.ALARM_SERVICE);

			// RTC does not wake the device; the refresh runs at the next wake after the due time.
			alarmManager.set(AlarmManager.RTC, nextScheduleDateMillis, pendingIntent);
		}
	}

	/**
	 * Starts single library download. Checks the current state.
	 *
	 * @param stickerLibrary
	 */
	public void downloadLibrary(StickerLibrary stickerLibrary) {
		// The map entry acts as the "download in progress" marker. Putting 0 before the task
		// starts makes a second call for the same id a no-op until the entry is removed.
		if (!mLibrariesDownloading.containsKey(stickerLibrary.getId())) {
			mLibrariesDownloading.put(stickerLibrary.getId(), 0);
			// Start download
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				new DownloadLibraryInBackground(stickerLibrary).execute();
			} else {
				new DownloadLibraryInBackground(stickerLibrary).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	public boolean needsToUpdateXML() {
		boolean updateXml = true;

		if (mForceLibrariesUpdate) {
			return true;
		}

		long lastUpdate = Preferences.getStickersLastUpdate();

		// -1 means no successful store run is recorded. A download run writes it at start and on
		// any failure, so the XML is always refreshed next time.
		if (lastUpdate != -1) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastUpdate);
			Date lastDate = cal.getTime();
			Date currentDate = new Date(System.currentTimeMillis());

			long diff = Math.abs(currentDate.getTime() - lastDate.getTime());
			long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
			long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Time since last xml update -> hours: "
							+ diffHours + ", minutes: " + diffMinutes);

			// The interval is in days and compared in whole hours. For example, an interval of 7
			// refreshes once 168 hours have passed, and an interval of 0 refreshes on every check.
			// Math.abs makes a clock moved backwards count as elapsed time too.
			if (diffHours >= librariesRefreshInterval * 24) {
				// Refresh interval elapsed
				updateXml = true;
			} else {
				// Side effect: when the refresh is not due, this starts a thread that reloads
				// local stickers and reports COMPLETE to every libraries listener.
				updateXml = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						updateStickers();
						mDownloadState = DOWNLOAD_STATE.COMPLETE;
						for (IOnLibrariesDownload onLibrariesDownload : mOnLibrariesDownloadListeners) {
							onLibrariesDownload.onDownloadStateChange(mDownloadState);
						}
						for (IOnLibrariesDownload onLibrariesDownload : mOnLibrariesDownloadListeners) {
							onLibrariesDownload.onStickerLibrariesDownloadComplete(true);
						}
					}
				}).start();
			}
		}

		return updateXml;
	}

	/*
	 * ============================================ ASYNCTASKS
	 * ============================================
	 */

	/**
	 * Check if files exists and download them if there is connectivity.
	 */
	private class checkMissingFilesInBackground extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Check if the root xml file exists.
			FileStorePath rootFilePath = new FileStorePath(STORE_STICKERS_LIBRARIES_URL, FileStorePath.View.ORIGINAL);

			// With no root XML the panel is emptied, and the state is reset so the switch below
			// loads from the store.
			if (!FileStore.exists(rootFilePath)) {
				updateStickers();
				mDownloadState = DOWNLOAD_STATE.NOT_INITIALIZED;
			}

			if (PlatformService.isConnected()) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "checkMissingFiles | network state: Connected; Download state: "
								+ mDownloadState);
				switch (mDownloadState) {
					case INCOMPLETE:
					case NOT_INITIALIZED:
					case SD_CARD_NOT_MOUNTED:
						loadStickersFromStore();
						break;
					default:
						// COMPLETE and DOWNLOADING reload only when the last image pass did not
						// finish.
						if (Preferences.getStickersNeedToUpdateImagesState(mContext)) {
							loadStickersFromStore();
						}
						break;
				}

			} else {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Disconnected");
			}

			return null;
		}
	}

	/**
	 * Reloads the local stickers in background.
	 */
	private class LoadLocalInBackground extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			updateStickers();
			return null;
		}
	}

	/**
	 * Reloads the local stickers in background when the store can't be reached.
	 */
	private class LoadStickersFromStore extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			ReportManagerAPI
				.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
					"Unable to retrieve information from store | Reason: not connected to the internet");

			FileStorePath resourcesPath = new FileStorePath(STORE_STICKERS_LIBRARIES_URL, FileStorePath.View.ORIGINAL);

			if (!FileStore.exists(resourcesPath)) {
				updateStickers();
			}

			// Update state to inform current library download
			// status
			mDownloadState = DOWNLOAD_STATE.NOT_INITIALIZED;
			for (IOnLibrariesDownload onLibrariesDownload : mOnLibrariesDownloadListeners) {
				onLibrariesDownload.onDownloadStateChange(mDownloadState);
			}

			updateStickers();
			scheduleNextAlarm();
			return null;
		}

	}

	/**
	 * Check first if image exists, if not, then check if there is connectivity
	 * and download it.
	 */
	private class StoreStickersListInBackground extends AsyncTask<Void, Void, Void> {

		private List<Emoticon> mStickers;
		private IOnDownloadComplete mOnDownload;
		private StickerLibrary mStickerLibrary;

		StoreStickersListInBackground(StickerLibrary stickerLibrary, List<Emoticon> stickers,
						IOnDownloadComplete onDownload) {
			mStickers = stickers;
			mOnDownload = onDownload;
			mStickerLibrary = stickerLibrary;
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean success = true;

			// One version check covers the whole library, so when it is outdated every sticker
			// image is downloaded again.
			final boolean forceDowload = stickersRequireUpdate(mStickerLibrary);

			for (Emoticon emoticon : mStickers) {
				if (emoticon instanceof Sticker) {
					Sticker sticker = (Sticker) emoticon;
					String path = sticker.getUrl();
					// Check if sticker file exists
					if (!TextUtils.isEmpty(path)) {
						FileStorePath stickerFilePath = new FileStorePath(path, FileStorePath.View.ORIGINAL);
						boolean reported = false;
						if (!FileStore.exists(stickerFilePath) || forceDowload) {
							// Tells the caller a download is needed before it starts.
							if (mOnDownload != null) {
								mOnDownload.exists(false);
							}
							try {
								if (PlatformService.isConnected()) {
									ReportManagerAPI
										.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Downloading sticker image; url: " + path);
									Utils.storeFileFromURL(path);
								} else {
									if (mOnDownload != null) {
										mOnDownload.onDownloadComplete(false);
									}
									success = false;
									reported = true;
								}
							} catch (DownloadException e) {
								if (mOnDownload != null) {
									mOnDownload.onDownloadComplete(false);
								}
								success = false;
								reported = true;
								String s = "Error Downloading sticker image | Reason: " + e.getMessage() + " ;url: "
										+ path;

								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, s);
							}
						} else {
							if (mOnDownload != null) {
								mOnDownload.exists(true);
							}
						}

						// Check if sticker file exists
						if (reported) {
							// The failed download was already reported above.
						} else if (FileStore.exists(stickerFilePath)) {
							if (mOnDownload != null) {
								mOnDownload.onDownloadComplete(true);
							}
						} else {
							if (mOnDownload != null) {
								mOnDownload.onDownloadComplete(false);
							}
							success = false;
						}
					}
				}
			}
			// The stickers version is saved only when every sticker file is present.
			if (success) {
				updateStickersVersion(mStickerLibrary);
			}
			return null;
		}
	}

	private class DownloadLibraryInBackground extends AsyncTask<Void, Void, Void> {
		private StickerLibrary mStickerLibrary;

		DownloadLibraryInBackground(StickerLibrary stickerLibrary) {
			mStickerLibrary = stickerLibrary;
		}

		@Override
		protected Void doInBackground(Void... params) {
			storeDataFromLibrary(mStickerLibrary);
			return null;
		}
	}

	/**
	 * Check first if xml exists in local storage and ignore refresh interval,
	 * if not, then check if there is connectivity and download it.
	 */
	private class DownloadStickersInfoInBackground extends AsyncTask<Void, Void, Void> {

		// Tells if the images for a library need to be updated
		private boolean mUpdateImages = false;
		// Tells if the xml for a library needs to be downloaded
		private boolean mUpdateXML = false;
		// Tells if the xml from the root has to be downloaded
		// This happens, for example, when
		// we pressed the forced update or when the needed "base" xml does not
		// exist (root)
		private boolean mDownloadXMLLastVersion;

		/**
		 * Unboxed on assignment, so null is not accepted. The only caller passes true.
		 */
		public DownloadStickersInfoInBackground(Boolean overrideXMLVersion) {
			mDownloadXMLLastVersion = overrideXMLVersion;
		}

		@Override
		protected Void doInBackground(Void... params) {

			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Starting to load stickers from server...");

			// With no catalogue URL nothing is fetched. Listeners get a failed completion, then
			// INCOMPLETE.
			if (TextUtils.isEmpty(STORE_STICKERS_LIBRARIES_URL)) {
				mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
				for (IOnLibrariesDownload onLibrariesDownload : mOnLibrariesDownloadListeners) {
					onLibrariesDownload.onStickerLibrariesDownloadComplete(false);
				}
				for (IOnLibrariesDownload onLibrariesDownload : mOnLibrariesDownloadListeners) {
					onLibrariesDownload.onDownloadStateChange(mDownloadState);
				}
			} else {
				// Cleared first, so a forced update counts as done even if this run fails.
				mForceLibrariesUpdate = false; // From now forcedUpdate is
				// considered a done action.

				// Update download state to notify application that a an update
				// is about to start
				mDownloadState = DOWNLOAD_STATE.DOWNLOADING;
				// Cleared before any download starts, so an interrupted run leaves no timestamp
				// and forces a refresh on the next check.
				Preferences.setStickersLastUpdate(-1);
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Download state changed; state:"
								+ mDownloadState);
				for (IOnLibrariesDownload onLibrariesDownload : mOnLibrariesDownloadListeners) {
					onLibrariesDownload.onDownloadStateChange(mDownloadState);
				}

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Checking available libraries");
				// Get list of libraries from xml store file
				FileStorePath resourcesPath = new FileStorePath(STORE_STICKERS_LIBRARIES_URL, FileStorePath.View.ORIGINAL);

				try {
					// The list is rebuilt from scratch, so libraries removed from the catalogue
					// disappear.
					mLibrariesFromServer.clear();

					String tempFile = null;
					// if we must download the package xml file again (
					// 1 - The forced update button has been pressed, or
					// 2 - There is no file in store
					// )
					if (mDownloadXMLLastVersion || !FileStore.exists(resourcesPath)) {
						try {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Storing temporary libraries xml");
							tempFile = Utils.storeXmlFromUrlToTempFile(STORE_STICKERS_LIBRARIES_URL,
											"temp_library.xml");
						} catch (DownloadException e) {
							// Update state to inform current library download status
							mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
						} catch (FileNotFoundException e) {
							// Update state to notify that the SD Card is not mounted
							mDownloadState = DOWNLOAD_STATE.SD_CARD_NOT_MOUNTED;
						}
					}

					if (tempFile != null) {
						// Update xml, download libraries xml
						try {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Parsing temporary libraries xml");
							// if we have file, then we will parse all the libraries first
							XmlLibraryParser.getInstance().parse(getStickersHostUrl(), new FileInputStream(tempFile));
							Utils.copyFileToFileStore(STORE_STICKERS_LIBRARIES_URL, tempFile);
						} catch (XmlPullParserException|IOException e){
							// Update state to inform current library download
							// status
							mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
						} finally {
							new File(tempFile).delete();
						}
					}

				} catch (Exception e) {

					// Only DOWNLOADING is downgraded here, so a more specific state already set,
					// such as SD_CARD_NOT_MOUNTED, is kept.
					if (mDownloadState == DOWNLOAD_STATE.DOWNLOADING) {
						// Means that the failure happened even before downloading any library. We assume that is because of the package xml has failed to download
						// Update state to inform current library download status
						mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
					}

					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
							"Could not complete libraries xml download | Reason: " + e.getMessage());
				}

				// If no root XML could be fetched or was stored before, nothing is parsed and the
				// run fails.
				if (FileStore.exists(resourcesPath)) {
					List<StickerLibrary> librariesToUpdate = new ArrayList<>();
					// Starts empty so a parse failure leads to zero iterations rather than a null
					// list.
					List<StickerLibrary> stickersListFromResources = new ArrayList<>();
					try {
						stickersListFromResources = XmlLibraryParser.getInstance().parse(
										getStickersHostUrl(), new FileStoreInputStream(resourcesPath));

					} catch (Exception e) {
						// Same rule as above: an earlier, more specific failure state is not
						// overwritten.
						if (mDownloadState == DOWNLOAD_STATE.DOWNLOADING) {
							// Means that the failure happened even before downloading any library. We assume that is because of the package xml has failed to download
							// Update state to inform current library download
							// status
							mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
						}
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
								"Could not complete libraries parsing | Reason: " + e.getMessage());
					}

					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Number of sticker libraries on xml: "
							+ stickersListFromResources.size());

					for (int i = 0; i < stickersListFromResources.size(); i++) {
						// reset update values to false for every iteration
						mUpdateImages = false;
						mUpdateXML = false;

						StickerLibrary library = stickersListFromResources.get(i);

						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Loading stickers library: "
								+ library.getTitle() + ";" + " url: " + library.getLibraryUrl());

						FileStorePath xmlLibraryPath = new FileStorePath(library.getLibraryUrl(), FileStorePath.View.ORIGINAL);

						try {
							// Parsing the local library XML doubles as a corruption check. On
							// failure the file is deleted, so the existence check below sees no
							// local copy and skips the version and expiry checks for it.
							if (FileStore.exists(xmlLibraryPath)) {
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Parsing local library");
								XmlLibraryParser.getInstance().parse(getStickersHostUrl(), new FileStoreInputStream(xmlLibraryPath));
							}
						} catch (XmlPullParserException xmlE) {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error parsing local library:" + xmlE.getMessage());
							if(!FileStore.delete(xmlLibraryPath)){
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Failed to delete local xml");
							}
						} catch (IOException ioE) {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error parsing local library:" + ioE.getMessage());
							if(!FileStore.delete(xmlLibraryPath)){
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Failed to delete local xml");
							}
						}

						try {
							// Get version for current library
							// If the libraries wasn't downloaded yet, then there
							// is no file on device's storage.
							if (FileStore.exists(xmlLibraryPath)) {
								//Check xml is not corrupted
								try {
									// Update xml
									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Checking local library version");
									String version = LibraryParser.getInstance().parseVersion(new FileStoreInputStream(xmlLibraryPath));

									// Versions are compared ignoring case. A mismatch only
									// triggers a re-download while connected.
									if (PlatformService.isConnected() && !version.equalsIgnoreCase(library.getVersion())) {

										ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Library is outdated, name: "
												+ library.getTitle());

										mUpdateImages = true;
										mUpdateXML = true;
									}

									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Checking local library expiration date");
									String expiredDate = LibraryParser.getInstance().parseExpiredDate(new FileStoreInputStream(xmlLibraryPath));

									// An empty expiry date means the library never expires here.
									if (!TextUtils.isEmpty(expiredDate) && StoreUtils.isLibraryExpired(expiredDate)) {

										ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Library is expired, name: "
												+ library.getTitle());

										mUpdateImages = true;
										mUpdateXML = true;
									}
								} catch (Exception e) {
									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error parsing current library version: "
											+ library.getTitle() + " message:" + e.getMessage());

									if(!FileStore.delete(xmlLibraryPath)){
										ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Failed to delete local xml");
									}
									mUpdateImages = true;
									mUpdateXML = true;
								}
							}

							// A missing local library xml has to be downloaded
							if (!FileStore.exists(xmlLibraryPath)) {
								mUpdateXML = true;
							}

							String tempFile = null;
							if (mDownloadXMLLastVersion || mUpdateXML) {
								try {
									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Downloading library from server, name: " + library.getTitle());
									tempFile = Utils.storeXmlFromUrlToTempFile(library.getLibraryUrl(),
											"temp_" + library.getId() + ".xml");
								} catch (DownloadException e) {
									// Update state to inform current library download
									// status
									mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
								} catch (FileNotFoundException e) {
									// Update state to notify that the SD Card is not mounted
									mDownloadState = DOWNLOAD_STATE.SD_CARD_NOT_MOUNTED;
								}
							}

							StickerLibrary completeLibrary = null;
							if (tempFile != null) {
								// Update xml file in device's storage
								try {
									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Parsing temporary xml");
									completeLibrary = LibraryParser.getInstance().parseLibrary(
												library.getId(), getStickersHostUrl(), new FileInputStream(tempFile));

									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Storing temporary xml");
									Utils.copyFileToFileStore(library.getLibraryUrl(), tempFile);
								} catch (XmlPullParserException e) {
									// Update state to inform current library download
									// status
									mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
								} catch (IOException e) {
									// Update state to inform current library download
									// status
									mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
								} finally {
									new File(tempFile).delete();
								}
							}

							// If an issues occurred updating to the latest version,
							// we will display the already downloaded library
							if (completeLibrary == null) {
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Fallback to local xml");
								completeLibrary = LibraryParser.getInstance().parseLibrary(
												library.getId(), getStickersHostUrl(), new FileStoreInputStream(xmlLibraryPath));
							}

							// Only white-listed, unexpired libraries reach the panel list. Among
							// those, only libraries flagged outdated or expired have their images
							// refreshed.
							if (completeLibrary.isWhiteListed() && !completeLibrary.isExpired()) {
								mLibrariesFromServer.add(completeLibrary);

								if (mUpdateImages) {
									librariesToUpdate.add(completeLibrary);
								}
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Loading complete for library: "
										+ library.getTitle());
							} else {
								ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "This library is not white listed; name: "
										+ library.getTitle());
							}

						} catch (Exception e) {

							// Any failure for one library marks the whole run INCOMPLETE but lets
							// the loop continue with the next library.
							if (mDownloadState == DOWNLOAD_STATE.DOWNLOADING) {
								// Update state to inform current library download
								// status
								mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
							}

							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not complete LoadOnBackground | Reason: "
									+ e.getMessage());
						}
					}

					// Update library with most recent images if necessary
					storeDataFromLibraries(librariesToUpdate, true);
					// Update all libraries if there was any issue in the previous iteration
					storeDataFromLibraries(mLibrariesFromServer, Preferences.getStickersNeedToUpdateImagesState(mContext));

				} else {
					// Update state to inform current library download status
					if (mDownloadState == DOWNLOAD_STATE.DOWNLOADING) {
						mDownloadState = DOWNLOAD_STATE.INCOMPLETE;
					}
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
							"Could not complete action: Cannot connect to stickers store");
				}

				// Only a run that never left DOWNLOADING counts as COMPLETE and stamps the update
				// time. Any failure state keeps -1.
				if (mDownloadState == DOWNLOAD_STATE.DOWNLOADING) {
					mDownloadState = DOWNLOAD_STATE.COMPLETE;
					Preferences.setStickersLastUpdate(System.currentTimeMillis());
				} else {
					Preferences.setStickersLastUpdate(-1);
				}
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Download stickers from store; final state:"
						+ mDownloadState);
				updateStickers();

				// Update state to inform current library download status
				for (IOnLibrariesDownload onLibrariesDownload : mOnLibrariesDownloadListeners) {
					onLibrariesDownload.onDownloadStateChange(mDownloadState);
				}

				// All the libraries were loaded or we weren't able to start.
				for (IOnLibrariesDownload onLibrariesDownload : mOnLibrariesDownloadListeners) {
					// Listeners are always told the run finished with true, even when the state is
					// INCOMPLETE. Callers must check the state for the outcome.
					onLibrariesDownload.onStickerLibrariesDownloadComplete(true);
				}

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
						"Updating stickers panel; number of libraries: " + (mStickersArrayResourceId.size() - 1));
			}

			return null;
		}
	}

}
