/*
 * Keeps an in-memory set of plugin descriptions built from a locally stored catalogue XML and the
 * per-plugin XML files it lists, and refreshes those files from a remote catalogue URL read from
 * the configuration. One shared instance reacts to configuration, locale and connectivity
 * broadcasts; a new catalogue URL or an elapsed refresh interval leads to loadPluginsFromStore,
 * which picks an online or an offline background loader on the main thread. The online loader
 * downloads and checks the catalogue, fetches outdated or forced plugin files and their images,
 * and records a numeric download state and a last-update time. Every path ends by rebuilding the
 * set from disk through reloadLocalPlugins. The static URL, host and download state are written
 * and read by main-thread code, async tasks and plain threads, while lookups, badge flags and icon
 * resolution read the same set.
 */
package com.calmetra.wmc.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.api.ConfigAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.database.adapters.PluginDataDatabaseAdapter;
import com.calmetra.wmc.database.adapters.PluginsDatabaseAdapter;
import com.calmetra.wmc.database.entities.ExtensionEntity;
import com.calmetra.wmc.database.entities.MimeTypeInfo;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.plugin.parser.PluginParser;
import com.calmetra.wmc.plugin.parser.PluginUtils;
import com.calmetra.wmc.plugin.parser.PluginXmlParser;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The constructor subscribes the instance to configuration events, so it must exist before
 * onConfigChangedEvent can deliver a new catalogue URL.
 */
public class PluginsInfoManager implements ConfigAPI.ConfigChangedEventCallback {

    private final static String TAG = "PluginsInfoManager";

    /**
     * States of the catalogue download, in the order of the downloadState codes 0 to 4.
     */
    public enum DOWNLOAD_STATE {
        NOT_INITIALIZED, DOWNLOADING, INCOMPLETE, COMPLETE, FILE_NOT_FOUND
    }

    /**
     * Starts empty, so the first initUrls call with any other value counts as new. It also names
     * the local catalogue file through StorageUtils.getPluginInternalFile, and StorePluginsLoader
     * treats an empty value as a failed download.
     */
    private static String catalogueUrl = "";
    /**
     * Everything before the last "/" of the catalogue URL, for example "a/b/catalogue.xml" gives
     * "a/b". It is passed to both parsers. A URL without "/" leaves the previous host in place.
     */
    private static String pluginsHost = "";

    // Download state: 0 = not attempted / offline, 1 = downloading, 2 = failed, 3 = complete, 4 = file not found
    private static int downloadState = 0;
    /**
     * Set to 3 in the constructor. It is used in days for the refresh alarm and in hours (3 * 24 =
     * 72) as the freshness threshold in needsToUpdateXML. A value of 0 or less turns off
     * scheduling.
     */
    private static int refreshIntervalDays;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * whose constructor writes are not yet visible.
     */
    private static volatile PluginsInfoManager instance = null;
    /**
     * When true, needsToUpdateXML skips the age check and reports that an update is needed.
     * StorePluginsLoader clears it as soon as a real download starts.
     */
    private boolean forceLibrariesUpdate;
    /**
     * Holds the latest configuration from the callback so the posted runnable can read the
     * catalogue URL from it later on the main thread.
     */
    private Configuration configuration;

    /**
     * Copy-on-write, so lookups can iterate while reloadLocalPlugins clears and refills the set on
     * another thread. Such readers may briefly see an empty or partly filled set. Iteration order
     * is insertion order, and the first match wins in every lookup below.
     */
    private Set<PluginDetails> pluginsSet;
    /**
     * Filled by each store load with the parsed plugin objects and used only to download their
     * images. It is cleared at the start of each load and never feeds pluginsSet.
     */
    private List<PluginDetails> loadedPlugins;

    /**
     * Runs once, under the class lock in getInstance, and uses the application context so the
     * locale receiver is not tied to an activity.
     */
    private PluginsInfoManager() {
        final Context context = WmcApplication.getContext();
        pluginsSet = new CopyOnWriteArraySet<>();
        loadedPlugins = new CopyOnWriteArrayList<>();
        refreshIntervalDays = 3;

        // Subscribe configuration callback
        COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(this);

        //Refresh plugin info when the user changes the device language
        IntentFilter filters = new IntentFilter();
        filters.addAction(Intent.ACTION_LOCALE_CHANGED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadLocalPlugins();
            }
        }, filters);

        // Seeds the URL from the cached configuration. If this leads to loadPluginsFromStore, the
        // work is posted to the main looper, so it runs only after the constructor has returned.
        initUrls(ConfigurationCache2.getInstance().getPluginCatalogueUrl());
    }

    /**
     * Double-checked locking: the unsynchronized first test avoids the lock once the instance
     * exists, and the second test stops two racing threads from both constructing one.
     */
    public static PluginsInfoManager getInstance() {
        if (instance == null) {
            synchronized (PluginsInfoManager.class) {
                if (instance == null) {
                    instance = new PluginsInfoManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onConfigChangedEvent(Configuration configuration, boolean local) {
        this.configuration = configuration;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    final String url = PluginsInfoManager.this.configuration
                            .getString("/application/serviceproviderext/appplugins/plugincatalogueurl");
                    initUrls(url);
                } catch (Configuration.ConfigNotFound ex) {
                    Logger.debug(TAG, ex.getMessage());
                }
            }
        });
    }

    /**
     * The url must be non-null because equals is called on it. An unchanged URL returns before any
     * state changes, so repeated configuration events with the same value trigger no download.
     */
    private void initUrls(String url) {
        Logger.debug(TAG, "initUrls | url = " + url);

        if (url.equals(catalogueUrl)) {
            return;
        }

        Logger.debug(TAG, "initUrls | the url is new");

        catalogueUrl = url;
        if (url.lastIndexOf("/") != -1) {
            pluginsHost = url.substring(0, url.lastIndexOf("/"));
            Logger.debug(TAG, "initUrls | plugins host = " + pluginsHost);
        }

        // Load new plugins only if an update is forced or the refresh interval has elapsed
        if (needsToUpdateXML()) {
            // When the catalogue is still fresh, needsToUpdateXML has already started a local
            // reload on its own thread before returning false.
            loadPluginsFromStore();
        }
    }

    /**
     * Synchronized with loadLocalPlugins and loadPluginsFromStore, so two reloads cannot
     * interleave their clear and add steps. The set is cleared before parsing, so a failed parse
     * leaves it empty rather than stale.
     */
    private synchronized void reloadLocalPlugins() {
        final long startTime = System.currentTimeMillis();
        pluginsSet.clear();
        loadLocalPlugins();
        final long loadTime = System.currentTimeMillis() - startTime;
        Logger.debug(TAG, "Loading local plugins finished in " + loadTime + "ms");
    }

    /**
     * Returns the live set, not a copy. Callers see later reloads and badge changes, and iterating
     * over it does not throw while it changes.
     */
    public Set<PluginDetails> getPluginsSet() {
        return pluginsSet;
    }

    public PluginDetails getPlugin(String id) {
        for (PluginDetails plugin : pluginsSet) {
            if (plugin.getId().equals(id)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Only the first plugin with an equal mime type decides the result, through its isEnabled
     * check against the current extension version name. With no match the result is false.
     */
    boolean isEnabledForMimeType(String mimeType) {
        for (PluginDetails details : pluginsSet) {
            if (details.getMimetype().equals(mimeType)) {
                return details.isEnabled(ExtensionsManager.getVersionName());
            }
        }
        return false;
    }

    public PluginDetails getPluginByMimeType(String mimeType) {
        for (PluginDetails details : pluginsSet) {
            if (details.getMimetype().equals(mimeType)) {
                return details;
            }
        }
        return null;
    }

    /**
     * Tries three sources in order: the inbox icon file of the loaded plugin, then the inbox icon
     * recorded in the plugin data table, then the generic chat-list image from the theme. Each
     * later step runs only if the earlier one gave null, for example when Drawable.createFromPath
     * cannot decode the file.
     */
    public Drawable getPluginInboxIcon(Context context, String mimeType) {
        Drawable drawable = null;

        PluginDetails details = getPluginByMimeType(mimeType);
        if (details != null && details.getInboxIcon() != null) {
            drawable = Drawable.createFromPath(FileStore.fullpath(new FileStorePath(details.getInboxIcon(), FileStorePath.View.ORIGINAL)));
        }

        // Fall back to the icon of the stored extension data
        if (drawable == null) {
            final ExtensionEntity extension = PluginDataDatabaseAdapter.getInstance().read(mimeType);
            if (extension != null && !TextUtils.isEmpty(extension.getInboxIcon())) {
                drawable = Drawable.createFromPath(FileStore.fullpath(new FileStorePath(extension.getInboxIcon(), FileStorePath.View.ORIGINAL)));
            }
        }

        if (drawable == null) {
            TypedValue typedValue = new TypedValue();
            // Resolves the theme attribute to the resource id of the drawable the current theme
            // points at, so the generic icon follows the active theme.
            context.getTheme().resolveAttribute(R.attr.imageChatListGeneric, typedValue, true);
            drawable = ContextCompat.getDrawable(context, typedValue.resourceId);
        }

        return drawable;
    }

    /**
     * Collects (mime type, message regex) pairs for loaded plugins whose bubble has a non-empty
     * regex and that are not already in serverPlugins. Pair equality compares both members, so a
     * known mime type with a changed regex still counts as new. The list is empty, not null, when
     * nothing is new.
     */
    public List<Pair<String, String>> getNewRemoteRegex(final List<Pair<String, String>> serverPlugins) {

        if (pluginsSet == null) {
            return null;
        }

        final List<Pair<String, String>> list = new ArrayList<>();
        for (PluginDetails remotePluginDetails : pluginsSet) {
            if (remotePluginDetails.getBubble() != null && !TextUtils.isEmpty(remotePluginDetails.getBubble().getMessageRegex())) {
                final Pair<String, String> extension = new Pair<>(remotePluginDetails.getMimetype(), remotePluginDetails.getBubble().getMessageRegex());
                if (!serverPlugins.contains(extension)) {
                    list.add(extension);
                }
            }
        }

        return list;
    }

    private void addPlugin(PluginDetails plugin) {
        pluginsSet.add(plugin);
    }

    /**
     * A null context is ignored. Every connectivity broadcast delivered to the receiver starts a
     * missing-files check.
     */
    public void registerNetworkConnectionChangeBroadcastReceiver(Context context) {
        if (context != null) {
            // Used to detect network changes
            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkReceiver, filter);
        }
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          checkMissingFiles();
        }
    };

    public void setForceLibrariesUpdate(boolean forceUpdate) {
        forceLibrariesUpdate = forceUpdate;
    }

    /**
     * Each call starts a new MissingFilesChecker on the shared pool executor, so the checks run
     * off the calling thread.
     */
    public void checkMissingFiles() {
        final MissingFilesChecker checker = new MissingFilesChecker();
        checker.executeOnExecutor(CompatAsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks for missing files that could not be loaded.
     *  - If the xml with plugin info is missing or has not been loaded
     *      - In this case, then check network and (re)attempt to load the missing files.
     *  - If the xml files were loaded correctly, but there are missing plugin icons or images,
     *      check network and then download missing files again if the fetch logic was not done correctly.
     */
    private class MissingFilesChecker extends CompatAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final Context context = WmcApplication.getContext();

            // This is the same catalogue file that loadLocalPlugins reads and that
            // StorePluginsLoader replaces after a good download.
            final File shareXMLfile = StorageUtils.getPluginInternalFile(context, catalogueUrl);
            if (!shareXMLfile.exists()) {
                // Without the file the reload clears the set and the catalogue parse fails with an
                // IOException that is only logged, so the set ends up empty. State 2 then makes
                // the switch below retry the download when online.
                reloadLocalPlugins(); //Reload plugins from local files
                downloadState = 2; // Set status to re-download from server
            }

            //CHECK FOR MISSING FILES ON THE NETWORK
            if (PlatformService.getInstance().network().isIPNetworkConnected()) {
                Logger.debug(TAG, "checkMissingFiles | network state: Connected; Download state: " + downloadState);

                // States 2 (failed) and 4 (file not found) always retry the full load. States 0, 1
                // and 3 retry only when an earlier image download left the images flag set.
                switch (downloadState) {
                    case 2:
                    case 4:
                        loadPluginsFromStore();
                        break;
                    default:
                        if (PreferencesHelper.getPluginsNeedToUpdateImagesState(context)) {
                            loadPluginsFromStore();
                        }

                        break;
                }
            } else {
                Logger.debug(TAG, "Disconnected");
            }

            return null;
        }
    }

    /**
     * Parses in two stages. The catalogue gives one entry per plugin, and each plugin XML is then
     * read from FileStore under that entry's URL. A plugin file that fails to parse hides only
     * that plugin. A catalogue that fails to parse, or an empty or null catalogue list, adds
     * nothing.
     */
    private synchronized void loadLocalPlugins() {
        final Context context = WmcApplication.getContext();
        final File pluginsXmlFile = StorageUtils.getPluginInternalFile(context, catalogueUrl);

        try {
            final List<PluginDetails> details = PluginXmlParser.getInstance().parse(pluginsHost, new FileInputStream(pluginsXmlFile));
            if (details == null || details.isEmpty()) {
                return;
            }
            Logger.debug(TAG, "Number of local plugins: " + details.size());
            for (PluginDetails detail : details) {
                FileStorePath filePathOnFS = new FileStorePath(detail.getUrl(), FileStorePath.View.ORIGINAL);
                PluginDetails plugin = null;
                try {
                    plugin = PluginParser.getInstance().parsePlugin(detail.getId(), pluginsHost, new FileStoreInputStream(filePathOnFS));
                } catch (XmlPullParserException e) {
                    Logger.debug(TAG, "XmlPullParserException | Plugin is NOT visible to user | Reason: error parsing plugin " +
                            detail.getId());
                } catch (IOException e) {
                    Logger.debug(TAG, "IOException | Plugin is NOT visible to user | Reason: error parsing plugin " + detail.getId());
                }

                if (plugin != null) {
                    // The URL and version come from the catalogue entry, not from the plugin file,
                    // so comparisons elsewhere use the catalogue's values.
                    plugin.setUrl(detail.getUrl());
                    plugin.setVersion(detail.getVersion());
                    addPlugin(plugin);
                    Logger.debug(TAG, "Plugin visible to user: " + plugin.getId());
                } else {
                    Logger.debug(TAG, "Plugin is NOT visible to user: " + detail.getId() + " | Reason: parsing error");
                }
            }
        } catch (XmlPullParserException e) {
            Logger.debug(TAG, "XmlPullParserException | No plugins available | Reason: error parsing base XML file");
        } catch (IOException e) {
            Logger.debug(TAG, "IOException | No plugins available | Reason: error parsing base XML file");
        }
    }

    /**
     * The work is posted to the main looper, so the lock covers only the posting. Online,
     * forceDownload is true unless the last load reached state 3. After a complete load, only
     * outdated plugin files are fetched again. The alarm is set when the task starts, not when it
     * finishes.
     */
    public synchronized void loadPluginsFromStore() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (PlatformService.getInstance().network().isIPNetworkConnected()) {
                    new StorePluginsLoader(downloadState != 3).execute();
                    scheduleNextRefreshAlarm();
                } else {
                    new OfflinePluginsLoader().execute();
                }
            }
        });
    }

    /**
     * Used when there is no network. It sets the state to 0, rebuilds the set from whatever files
     * are already stored, and schedules the next refresh so another online attempt follows after
     * the interval.
     */
    private class OfflinePluginsLoader extends CompatAsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            Logger.warn(TAG, "Unable to retrieve information from store | Reason: not connected to the internet");
            final File pluginsXmlFile = StorageUtils.getPluginInternalFile(WmcApplication.getContext(), catalogueUrl);

            if (!pluginsXmlFile.exists()) {
                reloadLocalPlugins();
            }

            downloadState = 0;
            reloadLocalPlugins();
            scheduleNextRefreshAlarm();
            return null;
        }
    }

    private class StorePluginsLoader extends CompatAsyncTask<Void, Void, Void> {
        /**
         * pluginUpdated and needsDownload are reset for each plugin in the loop. forceDownload
         * stays fixed for the whole run.
         */
        private boolean forceDownload, pluginUpdated, needsDownload;

        StorePluginsLoader(Boolean forceDownload) {
            this.pluginUpdated = false;
            this.needsDownload = false;
            this.forceDownload = forceDownload;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.debug(TAG, "Starting to load plugins from server...");
            // Without a catalogue URL there is nothing to fetch. The state becomes 2, and the
            // last-update time and the plugin set are left untouched.
            if (TextUtils.isEmpty(catalogueUrl)) {
                downloadState = 2;
                return null;
            }

            // State 1 marks a download in progress. The last update is reset to -1 so that, if the
            // task never reaches the end, needsToUpdateXML treats the catalogue as never updated.
            forceLibrariesUpdate = false;
            downloadState = 1;
            PreferencesHelper.setPluginsLastUpdate(-1);

            Logger.debug(TAG, "Download state changed; state:" + downloadState);

            final Context context = WmcApplication.getContext();
            String xmlWroks = null;
            final File pluginsXmlFile = StorageUtils.getPluginInternalFile(context, catalogueUrl);

            try {
                //Download the plugins XML
                loadedPlugins.clear();

                try {
                    Logger.debug(TAG, "Storing temporary plugins xml");
                    // Either exception leaves xmlWroks null, so the existing final catalogue is
                    // kept and processed below. A DownloadException sets state 2 and a
                    // FileNotFoundException sets state 4.
                    xmlWroks = StorageUtils.storePluginXmlFromUrlToInternalTempFile(context, catalogueUrl);
                } catch (DownloadException e) {
                    downloadState = 2;
                } catch (FileNotFoundException e) {
                    downloadState = 4;
                }

                if (xmlWroks != null) {
                    //If the downloaded plugins xml can be parsed, store it as the final xml with all the plugins.
                    try {
                        // The parse result is discarded. The parse only checks the file, and a
                        // catalogue that fails it never replaces the final file. The finally block
                        // deletes the temporary copy in every case.
                        PluginXmlParser.getInstance().parse(pluginsHost, new FileInputStream(xmlWroks));
                        StorageUtils.movePluginTempFileToFinalDirectory(context, catalogueUrl);
                    } catch (XmlPullParserException e) {
                        downloadState = 2;
                        Logger.debug(TAG, "XmlPullParserException | Unable to store xml");
                    } catch (IOException e) {
                        Logger.debug(TAG, "IOException | Unable to store xml");
                        downloadState = 2;
                    } finally {
                        // Delete store xml file from the temporary folder
                        final File xml = new File(xmlWroks);
                        if (!xml.delete()) {
                            Logger.warn(TAG, "File delete failed : " + xml);
                        }
                    }
                }

            } catch (Exception e) {
                // Only a state still at 1 becomes 2, so a more specific state 4 or 2 set earlier
                // is kept.
                if (downloadState == 1) {
                    downloadState = 2;
                }
                Logger.warn(TAG, "Could not complete LoadOnBackground | Reason: " + e.getMessage());
            }

            //FINISHED DOWNLOADING PLUGINS.
            //START PROCESSING THE ACTUAL CONTENT
            PreferencesHelper.setPluginUpdateAvailable(context, false);

            // Processes the stored catalogue, whether it was just replaced or kept from an earlier
            // run. This lets an offline failure still refresh images and the set.
            if (pluginsXmlFile.exists()) {
                List<PluginDetails> updatedPlugins = new ArrayList<>();
                List<PluginDetails> parsedList = new ArrayList<>();
                try {
                    // On failure parsedList stays empty, so the loop is skipped and the state
                    // drops to 2 if it was 1.
                    parsedList = PluginXmlParser.getInstance().parse(pluginsHost, new FileInputStream(pluginsXmlFile));
                } catch (Exception e) {
                    if (downloadState == 1) {
                        downloadState = 2;
                    }
                    Logger.warn(TAG, "Could not complete LoadOnBackground | Reason: " + e.getMessage());
                }
                FileStorePath filePath;
                for (PluginDetails plugin : parsedList) {
                    pluginUpdated = false;
                    needsDownload = false;

                    Logger.debug(TAG, "Loading plugin info: " + plugin.getId() + "; url: " + plugin.getUrl());

                    filePath = new FileStorePath(plugin.getUrl(), FileStorePath.View.ORIGINAL);

                    // A stored plugin file that no longer parses is deleted, so the version check
                    // below skips it. Unless forceDownload fetches it again, the local parse at
                    // the end throws, the outer catch handles it, and that plugin is left out of
                    // loadedPlugins.
                    if (FileStore.exists(filePath)) {
                        // Drop the stored plugin file if it cannot be parsed
                        try {
                            PluginParser.getInstance().parsePlugin(plugin.getId(), pluginsHost, new FileStoreInputStream(filePath));
                        } catch (XmlPullParserException e) {
                            Logger.debug(TAG, "XmlPullParserException | Unable to parse xml");
                            FileStore.delete(filePath);
                        } catch (IOException e) {
                            Logger.debug(TAG, "IOException | Unable to parse xml");
                            FileStore.delete(filePath);
                        }
                    } else {
                        // A missing plugin file sets the update-available flag. The file is
                        // fetched only when this run has forceDownload set.
                        PreferencesHelper.setPluginUpdateAvailable(context, true);
                    }

                    try {
                        if (FileStore.exists(filePath)) {
                            // Check plugin version number to see if it needs to be updated.
                            final String fsVersion = PluginParser.getInstance().parseVersion(new FileStoreInputStream(filePath));
                            // The stored file's version is compared with the catalogue's version
                            // as case-insensitive text. For example, "1.2" against "1.3" marks the
                            // plugin outdated, but only while a network connection is present at
                            // that moment.
                            if (PlatformService.getInstance().network().isIPNetworkConnected() && !fsVersion.equalsIgnoreCase(plugin.getVersion())) {
                                Logger.debug(TAG, "Plugin is outdated: " + plugin.getId());
                                pluginUpdated = true;
                                needsDownload = true;
                            }
                        }

                        PluginDetails updatedInfo = null;
                        if (forceDownload || needsDownload) {
                            String newPlugin = null;
                            try {
                                Logger.debug(TAG, "Downloading plugins info from server: " + plugin.getId());

                                // Fetch the plugin and store to temporary location
                                newPlugin = AppUtils.storeXmlFromUrlToTempFile(plugin.getUrl(), "temp_" + plugin.getId() + ".xml");
                            } catch (DownloadException e1) {
                                downloadState = 2;
                            } catch (FileNotFoundException e1) {
                                downloadState = 4;
                            }
                            if (newPlugin != null) { //Parse and store the new plugin
                                try {
                                    // Parsing comes before the copy into FileStore, so a download
                                    // that does not parse never overwrites the stored plugin file.
                                    updatedInfo = PluginParser.getInstance().parsePlugin(plugin.getId(), pluginsHost, new FileInputStream(newPlugin));
                                    AppUtils.copyFileToFileStore(plugin.getUrl(), newPlugin);
                                } catch (XmlPullParserException e) {
                                    Logger.debug(TAG, "XmlPullParserException | Unable to parse plugin xml");
                                    downloadState = 2;
                                } catch (IOException e) {
                                    Logger.debug(TAG, "IOException | Unable to parse plugin xml");
                                    downloadState = 2;
                                } finally {
                                    // Delete plugin file from the temporary folder
                                    final File file = new File(newPlugin);
                                    if (!file.delete()) {
                                        Logger.warn(TAG, "File delete failed : " + file);
                                    }
                                }
                            }
                        }

                        // Reached when no download was needed or the download failed. An exception
                        // from this parse is caught below and drops only this plugin.
                        if (updatedInfo == null) {
                            //Load from local
                            updatedInfo = PluginParser.getInstance().parsePlugin(plugin.getId(), pluginsHost, new FileStoreInputStream(filePath));
                        }

                        // Every plugin loaded here gets image handling below. Only version-changed
                        // ones also go to updatedPlugins, whose images are always downloaded
                        // again.
                        loadedPlugins.add(updatedInfo);

                        if (pluginUpdated) {
                            updatedPlugins.add(updatedInfo);
                        }

                        Logger.debug(TAG, "Loading complete for plugin: " + plugin.getId());
                    } catch (Exception e) {
                        if (downloadState == 1) {
                            downloadState = 2;
                        }
                        Logger.warn(TAG, "Could not complete LoadOnBackground | Reason: " + e.getMessage());
                    }
                }
                // Read before the first call, because downloadPluginImages sets the flag to true
                // while it works. This captures whether an earlier image download failed.
                final boolean forceImagesDownload = PreferencesHelper.getPluginsNeedToUpdateImagesState(context);
                // The second call downloads only missing images, unless an earlier failure forces
                // all of them to be fetched again.
                downloadPluginImages(updatedPlugins, true);
                //Force image downloads only if a previous attempt failed
                downloadPluginImages(loadedPlugins, forceImagesDownload);
            } else {
                if (downloadState == 1) {
                    downloadState = 2;
                }
                Logger.warn(TAG, "Could not complete action: Cannot connect to plugins store");
            }
            // The state stays 1 only when no step failed, so it then becomes 3 and the time is
            // recorded. Any other state stores -1, which makes needsToUpdateXML request a new load
            // next time.
            if (downloadState == 1) {
                downloadState = 3;
                PreferencesHelper.setPluginsLastUpdate(System.currentTimeMillis());
            } else {
                PreferencesHelper.setPluginsLastUpdate(-1);
            }

            Logger.debug(TAG, "Download plugins from store; final state:" + downloadState);
            // The set is always rebuilt from the files on disk, including after a failure, and the
            // plugin manager is then told the extension list changed.
            reloadLocalPlugins();
            PluginManager.getInstance().onExtensionListChanged();
            return null;
        }
    }

    /**
     * The images flag is set to true before any download, so an interrupted run leaves it set for
     * MissingFilesChecker. It is cleared only when every image succeeded. When offline, nothing is
     * downloaded and the flag is set only if this call was forced.
     */
    private void downloadPluginImages(List<PluginDetails> plugins, boolean forceDownloadRequired) {
        Logger.debug(TAG, "Downloading images for plugins");
        boolean success = true;
        final Context context = WmcApplication.getContext();
        if (PlatformService.getInstance().network().isIPNetworkConnected()) {
            PreferencesHelper.setPluginsNeedToUpdateImagesState(context, true);
            for (PluginDetails plugin : plugins) {
                Logger.debug(TAG, "Download images for plugin: " + plugin.getId());
                // success is passed through each call and can only turn false. One failed image,
                // for example a bubble image, keeps the flag set even if all later images succeed.
                success = downloadImage(plugin.getPlaceholderLogo(), forceDownloadRequired, success);
                success = downloadImage(plugin.getStoreLogo(), forceDownloadRequired, success);
                if (plugin.getBubble() != null) {
                    success = downloadImage(plugin.getBubble().getBubbleImage(), forceDownloadRequired, success);
                }
                if (plugin.getInboxIcon() != null) {
                    success = downloadImage(plugin.getInboxIcon(), forceDownloadRequired, success);
                }
            }
            if (success) {
                PreferencesHelper.setPluginsNeedToUpdateImagesState(context, false);
            }
        } else if (forceDownloadRequired) {
            PreferencesHelper.setPluginsNeedToUpdateImagesState(context, true);
        }
        Logger.debug(TAG, "Download plugins images complete; state: " + downloadState + " ; " +
                "needToUpdateImages: " + PreferencesHelper.getPluginsNeedToUpdateImagesState(context));
    }

    /**
     * Downloads when the file is absent from FileStore or when a download is required. Only a
     * DownloadException marks failure. Otherwise the incoming success value is returned unchanged.
     */
    private boolean downloadImage(String fileUrl, boolean downloadRequired, boolean success) {
        FileStorePath filePath = new FileStorePath(fileUrl, FileStorePath.View.ORIGINAL);
        if (!FileStore.exists(filePath) || downloadRequired) {
            try {
                AppUtils.storeFileFromURL(fileUrl);
            } catch (DownloadException e) {
                success = false;
            }
        }
        return success;
    }

    /**
     * With 3 days the alarm fires 259,200,000 ms after now. The same intent, request code 0 and
     * FLAG_UPDATE_CURRENT give an equal PendingIntent, so AlarmManager replaces any earlier
     * refresh alarm instead of adding one. RTC does not wake a sleeping device.
     */
    private void scheduleNextRefreshAlarm() {
        if (refreshIntervalDays > 0) {
            Logger.debug(TAG, "Scheduling next alarm to refresh plugins");
            final long currentTime = System.currentTimeMillis();
            final long refreshIntervalMillis = TimeUnit.MILLISECONDS.convert(refreshIntervalDays, TimeUnit.DAYS);
            final long nextAlarm = currentTime + refreshIntervalMillis;
            final Intent intentReceiver = new Intent(WmcApplication.getContext(), PluginInfoRefreshAlarmReceiver.class);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(WmcApplication.getContext(), 0, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            final AlarmManager am = (AlarmManager) WmcApplication.getContext().getSystemService(Context.ALARM_SERVICE);

            try {
                am.set(AlarmManager.RTC, nextAlarm, pendingIntent);
            } catch (SecurityException e) {
                Logger.warn(TAG, "SecurityException - unable to set alarm " + e.getMessage());
            }
        }
    }

    /**
     * Returns true when an update is forced, when no successful update is recorded (-1), or when
     * at least refreshIntervalDays * 24 whole hours have passed. Otherwise it starts a thread that
     * reloads the local files and sets state 3, then returns false. For example, 71 hours 59
     * minutes truncates to 71, which is below 72, so the result is false.
     */
    public boolean needsToUpdateXML() {
        if (!forceLibrariesUpdate) {
            long lastPluginUpdate = PreferencesHelper.getPluginsLastUpdate();
            if (lastPluginUpdate != -1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastPluginUpdate);
                Date lastUpdateDate = calendar.getTime();
                Date currentDate = new Date(System.currentTimeMillis());
                // Math.abs measures the distance even if the clock was set back before the last
                // update.
                long diffInMillis = Math.abs(currentDate.getTime() - lastUpdateDate.getTime());
                long hours = TimeUnit.MILLISECONDS.toHours(diffInMillis);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis);
                Logger.debug(TAG, "Time since last xml update -> hours: " + hours + ", minutes: " + minutes);

                if (hours < (refreshIntervalDays * 24)) {
                    //Xml updated recently, just update local files.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            reloadLocalPlugins();
                            downloadState = 3;
                        }
                    }).start();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs on a new thread. Each given string is compared, ignoring case, with either the plugin's
     * create-object text from its installed extension or its placeholder title. Matching plugins
     * lose their badge, and value 0 is stored for their mime type. An empty list or an empty set
     * returns at once.
     */
    public void markBadgesAsOld(final List<String> mimeTypes) {
        if (mimeTypes.isEmpty() || pluginsSet == null || pluginsSet.size() <= 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String mimeType : mimeTypes) {
                    for (PluginDetails details : pluginsSet) {
                        final ExtensionInfo extensionInfo = ExtensionsManager.getInstance(WmcApplication.getContext()).getExtensionInfo(details.getMimetype());
                        if ((extensionInfo != null && PluginApi.getPluginCreateObjectText(extensionInfo)
                                .equalsIgnoreCase(mimeType)) || details.getPlaceholderTitle().equalsIgnoreCase(mimeType)) {
                            details.hasBubble = false;
                            // Mark plugin as old on DB
                            MimeTypeInfo mimeInfo = new MimeTypeInfo(details.getMimetype(), 0);
                            PluginsDatabaseAdapter.getInstance().update(mimeInfo);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sets the badge flag on every loaded plugin and then deletes all stored badge rows on a new
     * thread. An empty set returns without touching the table.
     */
    public void markAllBadgesAsNew() {
        if (pluginsSet == null || pluginsSet.size() <= 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (PluginDetails details : pluginsSet) {
                        details.hasBubble = true;
                }
                PluginsDatabaseAdapter.getInstance().deleteAll();
            }
        }).start();
    }

    /**
     * The mimeType argument is matched against plugin ids through getPlugin. The in-memory flag
     * and the stored value (1 for new, 0 for old) are then updated on a new thread.
     */
    public void setPluginIsNew(final String mimeType, final boolean isNew) {
        final PluginDetails plugin = getPlugin(mimeType);
        if (plugin == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                plugin.hasBubble = isNew;

                MimeTypeInfo mimeInfo = new MimeTypeInfo(plugin.getMimetype(), isNew ? 1 : 0);
                PluginsDatabaseAdapter.getInstance().update(mimeInfo);
            }
        }).start();
    }

    // Returns first plugin that got the new badge and is not installed
    public PluginDetails getFirstNewPluginNotInstalled(final Context context) {
        // A plugin qualifies when it has the badge, is enabled for the current extension version
        // and has no installed extension info. Share extensions are also skipped when PluginUtils
        // reports them as installed. The set is scanned in insertion order, and null means none
        // qualifies.
        for (PluginDetails details : PluginsInfoManager.getInstance().getPluginsSet()) {
            if (details.hasBubble && details.isEnabled(ExtensionsManager.getVersionName())
                    && ExtensionsManager.getInstance(context).getExtensionInfo(details.getMimetype()) == null) {
                if (details.isShareExtension() && PluginUtils.isShareExtensionInstalled(context, TAG, details)) {
                    continue;
                }
                return details;
            }
        }
        return null;
    }
}
