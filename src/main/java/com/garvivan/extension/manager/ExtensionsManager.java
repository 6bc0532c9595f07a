package com.garvivan.extension.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.garvivan.extension.library.broadcast.ObjectBroadcast;
import com.garvivan.extension.library.broadcast.RefreshViewsBroadcast;
import com.garvivan.extension.library.configuration.ILog;
import com.garvivan.extension.library.configuration.IPermissionHandler;
import com.garvivan.extension.library.parser.Action;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.library.parser.ExtensionInformations;
import com.garvivan.extension.library.utils.Anonymizer;
import com.garvivan.extension.library.utils.CommunicationHelper;
import com.garvivan.extension.library.utils.ExtensionConsumerReceiver;
import com.garvivan.extension.library.utils.ExtensionObjectSerializer;
import com.garvivan.extension.library.utils.NotificationUtils;
import com.garvivan.extension.library.utils.ObjectInfoCache;
import com.garvivan.extension.library.utils.RequestAndViewCache;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for managing a list of {@link ExtensionInfo}
 *
 */
public class ExtensionsManager {

    /**
     * Shared prefix for the built-in capability strings; EXTENSION_INVITE_V1 below expands to
     * "gsma-extension-v1/invite".
     */
    public static final String EXTENSION_PREFIX = "gsma-extension";

    /**
     * Always appended by getCapabilitiesList, even when no extension offers CREATE_OBJECT, so a
     * consumer never reports an empty capability list.
     */
    public static final String EXTENSION_INVITE_V1 = EXTENSION_PREFIX +"-v1/invite";

    private final static String LOGTAG = ExtensionsManager.class.getName();

    /**
     * Set once by getInstance and never reset, so the first context passed in is the one the
     * manager keeps working with.
     */
    private static ExtensionsManager mInstance;

    /**
     * Initialization called
     */
    private static final String INIT_KEY = "initializationcalled";

    /**
     * Separator for the list of initialized mimetypes kept in shared preferences. A mimetype that
     * itself contains ":::" would be split into several entries when read back.
     */
    private static final String SP_SPLITTER = ":::";

    private static final String SHARED_PREF_NAME = "extensionmanagershared";

    /**
     * 1000 * 60 * 2 = 120 000 ms.
     */
    public static final long CACHE_EXPIRE_TIME = 1000 * 60 * 2; // 2 min

    /**
     * 1000 * 30 = 30 000 ms.
     */
    public static final long LOADING_EXPIRE_TIME = 1000 * 30; // 30 sec

    /**
     * 256 * 4096 = 1 048 576, passed as the size of the object info cache.
     */
    private static final int OBJECT_INFO_CACHE_SIZE = 256 * 4096; // 256 elements of 4kb

    public static interface ExtensionListChangedListener {

        /**
         * Called when extension list changed
         */
        void onExtensionListChanged();
    }

    /**
     * Returns the manager instance, creates a new instance if necessary
     *
     * @param context the application context
     * @return the Extension manager instance
     */
    public synchronized static ExtensionsManager getInstance(Context context) {
        // Synchronized on the class, so two early callers cannot build two managers. Only the
        // first caller's context is used; later contexts are ignored.
        if (mInstance == null) {
            mInstance = createExtensionManager(context);
        }
        return mInstance;
    }

    /**
     * The manifest parser is built before the manager because the constructor reads everything
     * from it: provider URIs, anonymizer settings and the consumer flag.
     */
    private static ExtensionsManager createExtensionManager(Context context) {
        ManifestParser manifestParser = new ManifestParser(context);
        return new ExtensionsManager(context, manifestParser);
    }

    /**
     * Extensions declared by this application itself. The list is rebuilt in place by the
     * constructor and by clearExtensions, and getMyInternalExtensionsInfo hands out this same
     * list.
     */
    private final List<ExtensionInfo> mInternalExtensionInfos = new LinkedList<>();
    /**
     * Keyed by extension mimetype. A second extension with the same mimetype replaces the first.
     */
    private final HashMap<String, ExtensionInfo> mExtensions = new HashMap<>();
    /**
     * User notified listeners
     */
    private HashSet<ExtensionListChangedListener> mListeners;

    /**
     * Only created in consumer mode. In the other mode it stays null, and any path that reaches it
     * must not run.
     */
    private final ObjectInfoCache mObjectInfoCache;

    /**
     * Compiled text regex of each extension mapped to that extension's mimetype. Pattern keys
     * compare by identity, and resolveRegex walks them in HashMap order, which Java does not
     * specify.
     */
    private final HashMap<Pattern, String> mRegexCache;

    private final ManifestParser mManifestParser;

    private final ExtensionInformations mExtensionInformations;

    /**
     * The anonymizer used by this instance
     */
    private Anonymizer mAnonymizer;

    /**
     * Constructor
     *
     * @param context the application context
     */
    private ExtensionsManager(Context context, ManifestParser manifestParser) {
        // Must be assigned first: every later step in the constructor and in clearExtensions reads
        // provider URIs and settings through it.
        this.mManifestParser = manifestParser;

        // Register to locale receiver
        final ExtensionManagerBroadcastReceiver br = this.mManifestParser.getBroadcastReceiver();
        // Registered on the application context when there is one, so the locale receiver is not
        // tied to the lifetime of an activity context passed in.
        if (br != null) {
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            Context ctx = context.getApplicationContext();
            if (ctx == null) {
                ctx = context;
            }
            ctx.registerReceiver(br, intentFilter);
        }

        // Must be set before clearExtensions below, which loads the extension list through it.
        mExtensionInformations = this.mManifestParser.getExtensionsInformation(context);

        // Only a consumer builds the anonymizer, caches, listener set and regex map. The rest of
        // the class assumes these exist wherever it uses them.
        if (manifestParser.shouldInitializeAsConsumer()) {
            // Create anonymizer
            this.mAnonymizer = new Anonymizer(context, manifestParser.getProviderAnonymizerUri(),
                    manifestParser.getAnonymizerSalt(), manifestParser.getNestedUriParametersToAnonymize());
            this.mAnonymizer.setLogsEnabled(manifestParser.isAnonymizerLogsEnabled());

            mObjectInfoCache = new ObjectInfoCache(OBJECT_INFO_CACHE_SIZE, manifestParser.getProviderMessageUri());
            mListeners = new HashSet<>();
            // Listeners and the regex map must exist before clearExtensions, which clears the map
            // and notifies every listener.
            mRegexCache = new HashMap<>();
            mExtensionInformations.setAlwaysAnonymize(manifestParser.isAlwaysAnonymizeEnabled());
            // Initial load of all extensions, their enabled flags and their regexes, so the map is
            // populated before getInstance returns.
            clearExtensions(context);
        } else {
            mAnonymizer = null;
            mObjectInfoCache = null;
            mListeners = null;
            mRegexCache = null;
        }

        // In consumer mode clearExtensions has already filled this list; clearing first keeps the
        // reload below from adding duplicates. In the other mode this is the only place the list
        // is filled.
        if (!mInternalExtensionInfos.isEmpty()) {
            mInternalExtensionInfos.clear();
        }

        List<ExtensionInfo> internalExtensions = mExtensionInformations.getMyExtensionInfo(context);

        if (internalExtensions != null && !internalExtensions.isEmpty()) {
            mInternalExtensionInfos.addAll(internalExtensions);
        }
    }

    /**
     * Returns null, not an empty set, when nothing has been stored yet. Callers treat null as "no
     * extension initialized".
     */
    private HashSet<String> getInitializedSet(Context context) {
        String initSp = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(INIT_KEY, null);
        HashSet<String> initSet = null;
        if (!TextUtils.isEmpty(initSp)) {
            // Example: a stored value "a:::b" gives the set {a, b}.
            List<String> initList = Arrays.asList(initSp.split(SP_SPLITTER));
            initSet = new HashSet<>();
            initSet.addAll(initList);
        }
        return initSet;
    }

    /**
     * Full reload of the extension map from the extension information source and the extension
     * provider. It also drops cached requests and views, refreshes every view and notifies
     * listeners. All of this runs under the manager lock, listener callbacks included.
     */
    synchronized void clearExtensions(Context context) {
        // Read before the maps are cleared. The maps are only repopulated from this list further
        // down.
        List<ExtensionInfo> extensions = mExtensionInformations.getExtensionsInfo(context);

        if (!mExtensions.isEmpty()) {
            mExtensions.clear();
        }

        if (!mInternalExtensionInfos.isEmpty()) {
            mInternalExtensionInfos.clear();
        }

        final List<ExtensionInfo> internalExtensions = mExtensionInformations
                .getMyExtensionInfo(context);

        if (internalExtensions != null && !internalExtensions.isEmpty()) {
            mInternalExtensionInfos.addAll(internalExtensions);
        }

        // Clear the request and view cache
        RequestAndViewCache.getInstance().clear();

        // A null cursor means the provider cannot be reached. This throws instead of leaving a
        // half-built map.
        Cursor extensionCursor = context.getContentResolver().query(
                mManifestParser.getProviderExtensionUri(), null, null, null, null);
        if (extensionCursor == null) {
            throw new RuntimeException("Cannot obtain information from extension manager provider.");
        }

        int mimetypeIndex = extensionCursor
                .getColumnIndex("ext_mimetype");
        int enabledIndex = extensionCursor
                .getColumnIndex("enabled");

        // Rebuilt from scratch, so regexes of removed extensions do not survive a reload.
        mRegexCache.clear();

        if (extensions != null) {
            final HashSet<String> initSet = getInitializedSet(context);
            for (ExtensionInfo extensionInfo : extensions) {
                // An extension whose mimetype is not in the stored set is flagged for
                // initialization again. A null set flags every extension.
                if (initSet == null || !initSet.contains(extensionInfo.mimetype)) {
                    // Not already done
                    extensionInfo.needInitialization = true;
                }
                // The whole cursor is scanned for each extension. An extension with no provider
                // row keeps whatever enabled value its info already carried.
                if (extensionCursor.moveToFirst()) {
                    do {
                        if (extensionInfo.mimetype.equals(extensionCursor.getString(mimetypeIndex))) {
                            extensionInfo.enabled = extensionCursor.getInt(enabledIndex) != 0;
                        }
                    } while (extensionCursor.moveToNext());
                }
                // Only the first action with a non-empty regex is used per extension. The break
                // runs even when that regex fails to compile, so a later valid regex of the same
                // extension is never tried.
                for (Action action : extensionInfo.actions) {
                    if (!TextUtils.isEmpty(action.textRegexp)) {
                        try {
                            final Pattern pattern = Pattern.compile(action.textRegexp);
                            Log.d(LOGTAG, "Found valid regex " + action.textRegexp + " in extension " + extensionInfo.mimetype);
                            mRegexCache.put(pattern, extensionInfo.mimetype);
                        } catch (Throwable t) {
                            Log.w(LOGTAG, "Cannot compile regex "+action.textRegexp + " from extension "+extensionInfo.mimetype, t);
                        }
                        break;
                    }
                }
                // Added whether or not it is enabled; callers check enabled themselves.
                mExtensions.put(extensionInfo.mimetype, extensionInfo);
            }
        }

        try {
            extensionCursor.close();
        } catch (Throwable ignored) {
            // Cannot close cursor... ignore
        }

        // Refresh all views
        context.sendBroadcast(new RefreshViewsBroadcast(null).createBroadcastIntent());

        for (ExtensionListChangedListener listener : mListeners) {
            listener.onExtensionListChanged();
        }
    }

    /**
     * Modifies or add a new extension to extension list
     *
     * @param context the application context
     * @param extensionInfo The new {@link ExtensionInfo} object
     * @param shouldCheckInitialization true if we must check if we should initialize the modified extension
     */
    public synchronized void modifyExtension(Context context, ExtensionInfo extensionInfo,
            boolean shouldCheckInitialization) {
        if (extensionInfo == null) {
            return;
        }

        final String type = extensionInfo.mimetype;
        // Stored before the provider query. The enabled flag set below changes this same object,
        // and the map already points to it.
        mExtensions.put(type, extensionInfo);

        Cursor extensionCursor = context.getContentResolver().query(
                mManifestParser.getProviderExtensionUri(),
                null,
                "ext_mimetype=?",
                new String[]{extensionInfo.mimetype},
                null);
        // With no row for this mimetype, enabled is left as the caller set it.
        if (extensionCursor != null && extensionCursor.moveToFirst()) {
            final int enabledIndex = extensionCursor
                    .getColumnIndex("enabled");
            extensionInfo.enabled = extensionCursor.getInt(enabledIndex) > 0;
        }
        if (extensionCursor != null) {
            try {
                extensionCursor.close();
            } catch (Throwable ignored) {
                // Cannot close cursor... ignore
            }
        }

        // needInitialization is only recomputed for enabled extensions, and only when asked. It
        // becomes true exactly when the extension declares an INIT action.
        if (extensionInfo.enabled && shouldCheckInitialization) {
            // New extension should be initialized
            extensionInfo.needInitialization = (extensionInfo.getActionWithType(
                    "INIT") != null);
        }

        // Force request of views
        RequestAndViewCache.getInstance().removeExtension(extensionInfo.mimetype);
        // Refresh new extension views
        context.sendBroadcast(new RefreshViewsBroadcast(extensionInfo.mimetype)
                .createBroadcastIntent());

        for (ExtensionListChangedListener listener : mListeners) {
            listener.onExtensionListChanged();
        }
    }

    /**
     * Removes an extension from the list
     *
     * @param context the application context
     * @param packageName The package name of the extension to remove
     */
    private synchronized void removeExtensionFromPackage(Context context, String packageName) {
        if (packageName == null) {
            return;
        }

        String key;
        ExtensionInfo extensionInfo = null;

        Iterator<String> iterator = mExtensions.keySet().iterator();
        while (iterator.hasNext()) {
            key = iterator.next();
            extensionInfo = mExtensions.get(key);
            if (packageName.equals(extensionInfo.packageName)) {
                iterator.remove();
                break;
            } else {
                // Reset so that, after the loop, a non-null value always means a matching entry
                // was removed.
                extensionInfo = null;
            }
        }

        // Always remove extension within content provider
        context.getContentResolver().delete(
                mManifestParser.getProviderExtensionUri(),
                "package_name=?",
                new String[] { packageName });

        // Cache cleanup, session deletion and the view refresh only happen when a map entry was
        // found, since they need its mimetype.
        if (extensionInfo != null && !TextUtils.isEmpty(extensionInfo.mimetype)) {
            // Clean up the request and view cache
            RequestAndViewCache.getInstance().removeExtension(extensionInfo.mimetype);
            // Clean up the sessions provider
            context.getContentResolver().delete(
                    mManifestParser.getProviderSessionUri(),
                    "session_mimetype=?",
                    new String[] { extensionInfo.mimetype });

            // Refresh views from the removed extension
            context.sendBroadcast(new RefreshViewsBroadcast(extensionInfo.mimetype)
                    .createBroadcastIntent());
        }

        for (ExtensionListChangedListener listener : mListeners) {
            listener.onExtensionListChanged();
        }
    }

    /**
     * Return an extension info from its mime type
     *
     * @param type mime type of the extension to retrieve
     * @return ExtensionInfo object
     */
    public synchronized ExtensionInfo getExtensionInfo(String type) {
        return getExtensionInfo(type, null);
    }

    /**
     * Return an extension info from its mime type
     *
     * @param type The mime type of the extension to retrieve
     * @param packageName the package name of the extension (not used for the lookup)
     * @return ExtensionInfo object
     */
    public synchronized ExtensionInfo getExtensionInfo(String type, String packageName) {
        return mExtensions.get(type);
    }

    /**
     * Returns a copy of all extension info objects
     *
     * @return list of all available extensions
     */
    public synchronized List<ExtensionInfo> getAllExtensionsInfo() {
        List<ExtensionInfo> infos = new LinkedList<>();
        ExtensionInfo tempInfo;
        for (ExtensionInfo info : mExtensions.values()) {
            try {
                tempInfo = (ExtensionInfo) info.clone();
                infos.add(tempInfo);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

        }

        return infos;
    }

    /**
     * Registers an extension list change listener
     *
     * @param listener the listener to call when list changes
     */
    public synchronized void registerExtensionListChangedListener(ExtensionListChangedListener listener) {
        mListeners.add(listener);
    }

    /**
     * Unregisters an extension list change listener
     *
     * @param listener the listener to remove
     */
    public synchronized void unregisterExtensionListChangedListener(ExtensionListChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @param context context application context
     * @param incomingCapabilities the list of capabilities supported by the app
     * @param extensionContextToFilter the extension context used to filter the result (ie. contacts, groups, ...)
     * @param subContextToFilter the extension subcontext used to filter the result (ie. contact id, group name, ...)
     * @return a list of available extensions that match incomingCapabilities and extensionContext (or all if extensionContext is null)
     */
    public synchronized List<ExtensionInfo> getCreateObjectList(Context context,
            String[] incomingCapabilities, String extensionContextToFilter, String subContextToFilter) {
        final LinkedList<ExtensionInfo> infos = new LinkedList<>();
        for (ExtensionInfo extensionInfo : mExtensions.values()) {
            if (extensionInfo.getIntentForAction(context, "CREATE_OBJECT", null) != null &&
                    this.bestMimetypeMatch(incomingCapabilities, extensionInfo) != null) {
                boolean isExtensionInCorrectContext = true;
                if (extensionContextToFilter != null) {
                    isExtensionInCorrectContext = false;
                    final com.garvivan.extension.library.parser.Context[] extensionContexts =
                            getContextsForAction(extensionInfo, "CREATE_OBJECT");
                    if (extensionContexts != null && extensionContexts.length > 0) {
                        isExtensionInCorrectContext = false;
                        // Test each context
                        for(com.garvivan.extension.library.parser.Context extensionContext : extensionContexts) {
                            // Check context
                            if (extensionContext != null && extensionContextToFilter.equals(extensionContext.name)) {
                                // Check sub context
                                if (subContextToFilter == null) {
                                    isExtensionInCorrectContext = true;
                                    break;
                                } else if (extensionContext.subContext != null) {
                                    for(String subContext : extensionContext.subContext) {
                                        if (subContextToFilter.equals(subContext)) {
                                            isExtensionInCorrectContext = true;
                                            break;
                                        }
                                    }
                                    if (isExtensionInCorrectContext) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (isExtensionInCorrectContext) {
                    infos.add(extensionInfo);
                }
            }
        }
        return infos;
    }

    /**
     * @param info Extension info
     * @param actionType the action type to retrieve contexts for
     * @return the contexts of the action, the extension contexts if the action has none, or null if there is no such action
     */
    public com.garvivan.extension.library.parser.Context[] getContextsForAction(ExtensionInfo info, String actionType) {
        com.garvivan.extension.library.parser.Context [] contexts = null;
        final Action action = info.getActionWithType(actionType);
        if (action != null) {
            if (action.contexts == null) {
                // no sub-context configure -> handle default context
                contexts = info.contexts;
            } else {
                // Use sub context as list of context
                contexts = action.contexts;
            }
        }
        return contexts;
    }

    /**
     * @param context context application context
     * @return lists of capabilities supported by extensions
     */
    public synchronized LinkedList<String> getCapabilitiesList(Context context) {
        final LinkedList<String> capabilities = new LinkedList<>();
        for (ExtensionInfo extensionInfo : mExtensions.values()) {
            final Action action = extensionInfo.getActionWithType("CREATE_OBJECT");
            if (action != null &&
                    extensionInfo.getIntentForAction(context, "CREATE_OBJECT", null) != null &&
                    !TextUtils.isEmpty(extensionInfo.mimetype)) {
                capabilities.add(extensionInfo.mimetype);
            }
        }

        // All extensions capable to support received invitation
        capabilities.add(EXTENSION_INVITE_V1);
        return capabilities;
    }

    /**
     * @param context context application context
     * @return list of available extensions that support settings
     */
    public synchronized List<ExtensionInfo> getSettingsList(Context context) {
        final List<ExtensionInfo> infos = new LinkedList<>();
        for (ExtensionInfo extensionInfo : mExtensions.values()) {
            if (extensionInfo.getIntentForAction(context, "SETTINGS", null) != null) {
                infos.add(extensionInfo);
            }
        }
        return infos;
    }

    /**
     * Returns the {@link Drawable} of the extension type icon
     *
     * @param context the application context
     * @param extensionType The mime type of the extension to retrieve
     * @param resId the resource id of the icon
     * @return {@link Drawable} found or null
     */
    public synchronized Drawable getIcon(Context context, String extensionType, int resId) {
        Drawable draw = null;
        // 0 and -1 are rejected as resource ids, so they always give null.
        if (context != null && !TextUtils.isEmpty(extensionType) && resId != -1 && resId != 0) {
            ExtensionInfo extensionInfo = mExtensions.get(extensionType);
            draw = getIcon(context, extensionInfo, resId);
        }

        return draw;
    }

    /**
     * Returns the {@link Drawable} of the extension type icon
     *
     * @param context the application context
     * @param info the extension info to get the drawable
     * @param resId the resource id of the icon
     * @return {@link Drawable} found or null
     */
    public synchronized Drawable getIcon(Context context, ExtensionInfo info, int resId) {
        Drawable draw = null;
        // The icon is loaded from the extension's own package. A package that is no longer
        // installed gives null instead of an exception.
        if (context != null && info != null && info.packageName != null && resId != -1 && resId != 0) {
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = context.getPackageManager().getApplicationInfo(info.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Package no more available
                e.printStackTrace();
            }

            if(applicationInfo != null) {
                draw = context.getPackageManager().getDrawable(info.packageName, resId, applicationInfo);
            }
        }

        return draw;
    }

    /**
     * Fires the extension's VIEW intent with the object id. Nothing happens for an unknown type or
     * when the extension has no package.
     */
    public void viewObject(Context context, String extensionType, String objectId) {
        if(context != null && !TextUtils.isEmpty(extensionType) && !TextUtils.isEmpty(objectId)) {
            final ExtensionInfo extensionInfo = mExtensions.get(extensionType);
            if(extensionInfo != null) {
                if(extensionInfo.packageName != null) {
                    final Intent intent = extensionInfo.getIntentForAction(context, "VIEW", objectId);
                    CommunicationHelper.sendIntent(context, intent, false);
                }
            }
        }
    }

    /**
     * Returns a list of extension info objects that must be initialized
     *
     * @param context context application context
     * @return list of extensions that must be initialized
     */
    public List<ExtensionInfo> checkForExtensionInitialization(Context context) {
        final HashSet<String> set = getInitializedSet(context);
        ExtensionInfo extensionInfo;
        String key;
        final List<ExtensionInfo> result = new LinkedList<>();
        for (Iterator<String> iterator = mExtensions.keySet().iterator(); iterator.hasNext();) {
            key = iterator.next();
            extensionInfo = mExtensions.get(key);
            if (extensionInfo == null) {
                // Remove entries without extension info
                mExtensions.remove(key);
            } else if (extensionInfo.getIntentForAction(context, "INIT", null)
                    != null && (set == null || !set.contains(extensionInfo.mimetype))) {
                // Add the extension
                result.add(extensionInfo);
            }
        }

        return result;
    }

    /**
     * Enable or disable an extension based on its mimetype
     *
     * @param context the application context
     * @param mimetype The extension mimetype
     * @param packageName the package name of the extension
     * @param enable flag true to enable the extension, false to disable it
     */
    public synchronized void setEnabled(Context context, String mimetype, String packageName, boolean enable) {
        // The extension must already be in the map; an unknown mimetype changes nothing, not even
        // the provider.
        final ExtensionInfo extensionInfo = getExtensionInfo(mimetype, packageName);
        if (extensionInfo != null) {
            final ContentValues values = new ContentValues();
            values.put("enabled", enable ? 1 : 0);
            // First update the content provider value
            if (context.getContentResolver().update(
                    mManifestParser.getProviderExtensionUri(),
                    values,
                    "ext_mimetype=?",
                    new String[] { mimetype }) < 1) {
                // Value not present in cp
                values.put("ext_mimetype", mimetype);
                // The package name comes from the map entry, not from the caller's argument.
                values.put("package_name", extensionInfo.packageName);
                context.getContentResolver().insert(mManifestParser.getProviderExtensionUri(), values);
            }
            // Update extensions info
            clearExtensions(context);
        }
    }

    /**
     * Return true if the extension is activated or false if not
     *
     * @param mimetype The extension mimetype
     * @return boolean true if extension is activated false otherwise
     */
    public synchronized boolean isExtensionEnabled(String mimetype) {
        ExtensionInfo extensionInfo = mExtensions.get(mimetype);
        return extensionInfo != null && extensionInfo.enabled;
    }

    /**
     * Indicates that initialization has already been called
     *
     * @param context the application context
     * @param packageName the package name of the extension
     * @param mimetype the mime type of the extension
     * @param called initialized of the config was a success
     */
    public synchronized void setInitialized(Context context, String packageName, String mimetype,
            boolean called) {
        // A full reload runs at the end even when no extension is found here.
        ExtensionInfo extensionInfo = getExtensionInfo(mimetype, packageName);
        if (extensionInfo == null && packageName != null) {
            for (ExtensionInfo info : mExtensions.values()) {
                if (packageName.equals(info.packageName)) {
                    extensionInfo = info;
                    break;
                }
            }
        }
        if (extensionInfo != null) {
            SharedPreferences sp = context
                    .getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            String initializedString = sp.getString(INIT_KEY, null);
            String returnedString;
            if (!TextUtils.isEmpty(initializedString)) {

                String[] types = initializedString.split(SP_SPLITTER);
                boolean found = false;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] != null && types[i].equals(extensionInfo.mimetype)) {
                        found = true;
                        if (!called) {
                            // Rebuild the string  without this type
                            StringBuilder b = new StringBuilder();

                            // Rebuilds the list without index i, with a separator before every
                            // kept entry except the first. Example: "a:::b:::c" without b (i = 1)
                            // gives "a:::c"; without a (i = 0) gives "b:::c", because for i = 0
                            // the first kept entry is at j = 1.
                            for (int j = 0; j < types.length; j++) {
                                if (i != j) {
                                    if ((i == 0 && j > 1) || (i > 0 && j > 0)) {
                                        b.append(SP_SPLITTER);
                                    }
                                    b.append(types[j]);
                                }
                            }

                            initializedString = b.toString();


                        }
                        break;
                    }
                }

                // Only an absent mimetype with called true is appended. An absent one with called
                // false leaves the string unchanged.
                if (!found) {
                    if (called) {
                        // this type is not already here
                        initializedString += SP_SPLITTER + extensionInfo.mimetype;
                    } 
                }
            } else {
                if (called) {
                    initializedString = extensionInfo.mimetype;
                } else {
                    // Storing null through putString removes the key from shared preferences.
                    initializedString = null;
                }
            }

            returnedString = initializedString;

            // commit writes synchronously, so the reload below already reads the new set through
            // getInitializedSet.
            sp.edit().putString(INIT_KEY, returnedString).commit();
        }

        // Refresh extension
        clearExtensions(context);
    }

    /**
     * Init a specific extension
     *
     * @param context application context
     * @param extension Extension data
     * @return ComponentName component running the execution
     */
    public ComponentName initExtension(Context context, ExtensionInfo extension) {
        final Intent intent = extension.getIntentForAction(context, "INIT", null);
        return CommunicationHelper.sendIntent(context, intent, false);
    }

    /**
     * Deletes the object in the extension
     *
     * @param context application context
     * @param objectId The id of the object to delete
     * @param extensionType The type of the mime type (also called plugin mime-type)
     * @param resultReceiver the action result receiver
     */
    public void deleteObject(Context context, String objectId, String extensionType, ExtensionConsumerReceiver resultReceiver) {
        if(context == null || TextUtils.isEmpty(extensionType) || TextUtils.isEmpty(objectId)) {
            return;
        }

        ExtensionInfo extensionInfo = mExtensions.get(extensionType);
        if(extensionInfo != null) {
            if(extensionInfo.packageName != null) {
                final Intent intent = extensionInfo.getIntentForAction(context, "DELETE", objectId);
                if(intent != null) {
                    intent.putExtra("object_id", objectId);
                    if(resultReceiver != null) {
                        intent.putExtra("action_extra_result_receiver", resultReceiver);
                    }
                    CommunicationHelper.sendIntent(context, intent, false);
                }
            }
        }
    }

    /**
     * Deletes all objects of a user in all extensions
     *
     * @param context application context
     * @param userId The id of the user whose content to delete
     * @param receiver the action result receiver
     */
    public void deleteAllUserContent(Context context, String userId, ExtensionConsumerReceiver receiver) {
        if(context == null || TextUtils.isEmpty(userId)) {
            return;
        }

        for(ExtensionInfo extension : mExtensions.values()) {
            this.deleteAllUserContent(context, userId, extension.mimetype, receiver);
        }
    }

    /**
     * Deletes all objects of a user for a given extension type
     *
     * @param context application context
     * @param userId The id of the user whose content to delete
     * @param extensionType The type of the mime type (also called plugin mime-type)
     * @param receiver the action result receiver
     */
    public void deleteAllUserContent(Context context, String userId, String extensionType,
            ExtensionConsumerReceiver receiver) {
        if (context == null || TextUtils.isEmpty(extensionType) || TextUtils.isEmpty(userId)) {
            return;
        }

        final ExtensionInfo extensionInfo = mExtensions.get(extensionType);
        if (extensionInfo != null) {
            if (extensionInfo.packageName != null) {
                final Intent intent = extensionInfo.getIntentForAction(context,
                        "DELETE_ALL_USER_CONTENT", userId);
                // An extension without a DELETE_ALL_USER_CONTENT action is only logged and
                // skipped.
                if (intent == null) {
                    Log.w(LOGTAG, "Recursive object delete based on a user is not yet implemented");
                } else {
                    intent.putExtra("action_extra_user_id", userId);
                    if (receiver != null) {
                        intent.putExtra("action_extra_result_receiver", receiver);
                    }
                    CommunicationHelper.sendIntent(context, intent, false);
                }
            }
        }
    }

    /**
     * Deletes a session for the extension
     *
     * @param context application context
     * @param sessionId The id of the session to delete
     * @param extensionType The type of the mime type (also called plugin mime-type)
     * @param resultReceiver the action result receiver
     */
    public void deleteSession(Context context, String sessionId, String extensionType, ExtensionConsumerReceiver resultReceiver) {
        if(context == null || TextUtils.isEmpty(extensionType) || TextUtils.isEmpty(sessionId)) {
            return;
        }

        ExtensionInfo extensionInfo = mExtensions.get(extensionType);
        if(extensionInfo != null) {
            if(extensionInfo.packageName != null) {
                final Intent intent = extensionInfo.getIntentForAction(context, "DELETE", sessionId);
                if(intent != null) {
                    intent.putExtra("session_id", sessionId);
                    if(resultReceiver != null) {
                        intent.putExtra("action_extra_result_receiver", resultReceiver);
                    }
                    CommunicationHelper.sendIntent(context, intent, false);
                }
            }
        }
    }

    /**
     * @param context context application context
     * @return lists of available extensions that support Share
     */
    public synchronized List<ExtensionInfo> getShareList(Context context) {
        final List<ExtensionInfo> infos = new LinkedList<>();
        for (ExtensionInfo extensionInfo : mExtensions.values()) {
            if (extensionInfo.getIntentForAction(context, "SHARE", null) != null) {
                infos.add(extensionInfo);
            }
        }
        return infos;
    }

    /**
     * @param context context application context
     * @return lists of available extensions that support Dial
     */
    public synchronized List<ExtensionInfo> getDialList(Context context) {
        final List<ExtensionInfo> infos = new LinkedList<>();
        for (ExtensionInfo extensionInfo : mExtensions.values()) {
            if (extensionInfo.getIntentForAction(context, "DIAL", null) != null) {
                infos.add(extensionInfo);
            }
        }
        return infos;
    }

    /**
     * Broadcasts an intent to the actual extension to create an object
     * 
     * @param context application context
     * @param extensionType The mime type of the extension (also called plugin mime-type)
     * @param messageSender the id of the sender of the object
     * @param messageReceiver the id of the user to send the object to
     * @param bestMatch the best capabilities match between the extension and the caller
     * @param out the stream to write the object content to
     * @param consumerId the id to map the any extension object received with the consumer id of the object (null to not perform such mapping)
     * @param resultReceiverForThirdParty the action result receiver
     * @return true if object was successfully sent to extension
     */
    public boolean createObject(final Context context, final String extensionType,
            final String messageSender, final String messageReceiver, final String bestMatch, final OutputStream out,
            final String consumerId, final ExtensionConsumerReceiver resultReceiverForThirdParty) {
        boolean bRet;
        final ExtensionInfo info = getExtensionInfo(extensionType, null);
        if (info == null) {
            Log.d(LOGTAG, "Extension " + extensionType + " not found!!!");
            NotificationUtils.showToast(context, "Extension " + extensionType + " not found!!!",
                    0);
            bRet = false;
        } else if (!info.enabled) {
            // Extension not enabled
            Log.d(LOGTAG, "Extension " + extensionType + " not enabled!!!");
            NotificationUtils.showToast(context, "Extension " + extensionType + " not enabled!!!",
                    0);
            bRet = false;
        } else {
            final Intent intent = info.getIntentForAction(context, "CREATE_OBJECT", messageReceiver);
            if (intent == null) {
                Log.d(LOGTAG, "Extension " + extensionType + " has no create_object action");
                NotificationUtils.showToast(context, "Extension " + extensionType + " has no create_object action",
                        0);
                bRet = false;
            } else if (TextUtils.isEmpty(bestMatch)) {
                Log.d(LOGTAG, "Extension " + extensionType + " has no match for current capabilities");
                NotificationUtils.showToast(context,
                        "Extension " + extensionType + " has no match for current capabilities",
                        0);
                bRet = false;
            } else {
                // Build the handler for ResultReceiver of object save
                final ResultReceiver resultReceiver = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultBundle) {
                        Log.d(LOGTAG, "CreateObject result received: " + resultCode + ", "
                                + resultBundle + ", " + bestMatch);
                        // Stays 0 unless the extension answers -1 with a result bundle and
                        // serialization succeeds. Only then is -1 passed on to the caller's
                        // receiver.
                        int result = 0;
                        switch (resultCode) {
                            case -1:
                                // Got the result, serialize it to the output stream
                                if (resultBundle != null) {
                                    final Bundle extensionResultBundle = resultBundle.getBundle("action_extra_result");
                                    if (extensionResultBundle != null) {
                                        String resultMimetype = resultBundle.getString("action_extra_mimetype");
                                        // When the extension names no mimetype of its own, the
                                        // negotiated best match is recorded instead.
                                        if (TextUtils.isEmpty(resultMimetype)) {
                                            // No custom mimetype -> take original
                                            resultMimetype = bestMatch;
                                        }
                                        extensionResultBundle.putString("action_extra_mimetype", resultMimetype);
                                        // Put in both bundles, so the serialized object and the
                                        // bundle returned to the caller carry the same original
                                        // id.
                                        if (consumerId != null) {
                                            // Put original consumer id if we can map object id from other side
                                            extensionResultBundle.putString("action_extra_original_id", consumerId);
                                            resultBundle.putString("action_extra_original_id", consumerId);
                                        }
                                        try {
                                            ExtensionObjectSerializer.serializeBundle(context, resultBundle, extensionResultBundle,
                                                    out);
                                            result = -1;
                                            // Put only object info within Extra_result
                                            resultBundle.putBundle("action_extra_result", extensionResultBundle);

                                            // Object id retrieval from extension part
                                            final String extensionObjectId = resultBundle.getString("object_id");
                                            // The cache entry is only written when the extension
                                            // returned its own object id. That id is what
                                            // getObjectView and deleteObject later look up by
                                            // consumer id.
                                            if (!TextUtils.isEmpty(extensionObjectId)) {
                                                // Save the extension object id so we are able to retrieve it by object id
                                                mObjectInfoCache.save(context, consumerId, null, extensionType,
                                                        extensionObjectId, resultBundle);
                                            }
                                        } catch (ClassCastException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        // The stream id is added for every result code, failures included,
                        // whenever there is a bundle and a consumer id.
                        if (resultBundle != null && consumerId != null) {
                            resultBundle.putString("pcr_extra_stream_id", consumerId);
                        }
                        resultReceiverForThirdParty.send(result, resultBundle);
                    }
                };
                intent.putExtra("action_extra_result_receiver", resultReceiver);
                intent.putExtra("action_extra_best_match", bestMatch);
                if (messageSender != null) {
                    intent.putExtra("action_extra_sender", messageSender);
                }
                if (messageReceiver != null) {
                    intent.putExtra("action_extra_receiver", messageReceiver);
                    intent.putExtra("action_extra_user_id", messageReceiver);
                }
                try {
                    // Success only means the intent reached a component, not that the object was
                    // created.
                    bRet = CommunicationHelper.sendIntent(context, intent, false) != null;
                } catch (Throwable t) {
                    bRet = false;
                    Log.d(LOGTAG, "Cannot create object: ", t);
                }
            }
        }

        return bRet;
    }

    /**
     * Intent call for object receiver
     *
     * @param context application context
     * @param sender the sender of the object
     * @param myId the first id of the caller
     * @param consumerId the id of map the extension object id with the consumer id (null to not perform such mapping)
     * @param objectUri the uri of the new object
     * @param cpClass the class of the content provider of the caller
     * @param resultReceiver the action result receiver
     * @return true if object received was successfully handled through intent mechanism
     */
    public boolean objectReceived(Context context, String sender, String myId, String consumerId,
            Uri objectUri, Class<? extends ExtensionManagerProvider> cpClass,
            final ExtensionConsumerReceiver resultReceiver) {
        boolean bRet = false;
        if (objectUri != null) {
            // Get bundle out of URI
            final Bundle bundle = ExtensionObjectSerializer.getInfo(context, objectUri);
            if (bundle != null) {
                final String pluginMimetype = bundle.getString("action_extra_mimetype");
                bRet = objectReceived(context, sender, myId, consumerId, objectUri, bundle, cpClass, null,
                        pluginMimetype, resultReceiver);
            }
        }
        return bRet;
    }

    /**
     * Intent call for object receiver when a incoming regex message must be converted to object
     *
     * @param context application context
     * @param sender the sender of the object
     * @param myId the first id of the caller
     * @param consumerId the id of map the extension object id with the consumer id (null to not perform such mapping)
     * @param regExText the regex text received
     * @param regexMatchingExtensionType the extension type that match the received text
     * @param resultReceiver the action result receiver
     * @return true if object received was successfully handled through intent mechanism
     */
    public boolean objectReceived(Context context, String sender, String myId, String consumerId,
            String regExText, String regexMatchingExtensionType,
            final ExtensionConsumerReceiver resultReceiver) {
        boolean bRet = false;
        final ExtensionInfo info = this.getExtensionInfo(regexMatchingExtensionType, null);
        if (info != null) {
            // Check for regex text
            final Action action = info.getActionWithType("CREATE_OBJECT");
            if (action != null && !TextUtils.isEmpty(action.textRegexp)) {
                try {
                    final Pattern pattern = Pattern.compile(action.textRegexp);
                    // Now do the match
                    final Matcher matcher = pattern.matcher(regExText);
                    if (matcher.find()) {
                        bRet = objectReceived(context, sender, myId, consumerId, null, null, null, regExText,
                                regexMatchingExtensionType, resultReceiver);
                    }
                } catch (Throwable t) {
                    // Ignore
                    Log.w(LOGTAG, "Object received call for a regex but extension regex did not match ", t);
                }
            } else {
                // Fail fast
                Log.w(LOGTAG, "Object received call for a regex but extension is not the correct one " +
                        regexMatchingExtensionType);
            }
        } else {
            // Fail fast
            Log.w(LOGTAG, "Object received call for a regex but extension is not the correct one " +
                    regexMatchingExtensionType);
        }
        return bRet;
    }

    /**
     * Intent call for object receiver
     *
     * @param context application context
     * @param sender the sender of the object
     * @param myId the first id of the caller
     * @param consumerId the id of map the extension object id with the consumer id (null to not perform such mapping)
     * @param objectUri the uri of the new object (optional)
     * @param objectBundle the extension object description
     * @param resultReceiver the action result receiver
     * @param cpClass the class of the content provider of the caller (required when object uri is set)
     * @param regExText the regex text that matched (optional)
     * @param pluginMimetype the mimetype of the object to notify back (either in object uri, object bundle or the regex array)
     * @return true if object received was successfully handled through intent mechanism
     */
    private boolean objectReceived(Context context, String sender, String myId, String consumerId, Uri objectUri, Bundle objectBundle,
            Class<? extends ExtensionManagerProvider> cpClass, String regExText, String pluginMimetype,
            final ExtensionConsumerReceiver resultReceiver) {
        Log.d(LOGTAG, "Saving object for " + pluginMimetype + " with consumer id = " + consumerId + ", uri = " + objectUri + ", regex = " + regExText);
        // Set cache
        boolean bRet = false;
        // Cached before the intent goes out, so the entry already exists when the extension
        // answers with its object id and updateExtensionId looks it up.
        mObjectInfoCache.save(context, consumerId, objectUri, pluginMimetype, null, objectBundle);

        final ExtensionInfo info = this.getExtensionInfo(pluginMimetype, null);
        if (info != null) {
            final Intent intent = info.getIntentForAction(context, "OBJECT_RECEIVED", sender);
            if (intent != null) {
                if (!TextUtils.isEmpty(sender)) {
                    intent.putExtra("action_extra_sender", sender);
                }
                if (!TextUtils.isEmpty(myId)) {
                    intent.putExtra("action_extra_receiver", myId);
                }
                // The user id extra carries the sender
                intent.putExtra("action_extra_user_id", sender);
                intent.putExtra("action_extra_original_id", consumerId);
                final ResultReceiver extensionResultReceiver = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == Activity.RESULT_OK && resultData != null) {
                            // Object id retrieval from extension part
                            final String extensionObjectId = resultData.getString("object_id");
                            if (!TextUtils.isEmpty(extensionObjectId)) {
                                // Save the extension object id so we are able to retrieve it by object id
                                Log.d(LOGTAG, "Updating extensionId for " + pluginMimetype + " " + consumerId + ": " + extensionObjectId);
                                // Exactly one updated row is expected per consumer id and
                                // mimetype. Zero or several are only logged, and the result is
                                // still forwarded.
                                int nb = mObjectInfoCache.updateExtensionId(context, consumerId, pluginMimetype, extensionObjectId);
                                if (nb < 1) {
                                    Log.w(LOGTAG, "Cannot update extension object cache for "+
                                            consumerId+", extension "+pluginMimetype);
                                } else if (nb > 1) {
                                    Log.w(LOGTAG, "More than one extension object cache updated for "+
                                            consumerId+", extension "+pluginMimetype);
                                }
                            }
                        }
                        resultReceiver.send(resultCode, resultData);
                    }
                };
                intent.putExtra("action_extra_result_receiver", extensionResultReceiver);
                // A URI is turned into a file URI through the caller's provider class, so cpClass
                // is required on this path. Without a URI only the regex text is sent.
                if (objectUri != null) {
                    // Send the file path is existing
                    intent.putExtra("action_extra_object_uri",
                            ExtensionObjectSerializer.getFileUri(context, objectUri, cpClass));
                    intent.putExtra("object_bundle", objectBundle);
                } else {
                    intent.putExtra("action_extra_regex_text", regExText);
                }
                try {
                    bRet = CommunicationHelper.sendIntent(context, intent, true) == null;
                } catch (Throwable ignore) {}
            }
        } else {
            // Fail fast
            bRet = true;
        }
        return bRet;
    }

    /**
     * @param incomingCapabilities list of capabilities of the caller (not the extension)
     * @param mimeType the mime type of the {@link ExtensionInfo} object to get the best mime type from its CREATE_OBJECT action
     * @return the corresponding best mimetype
     */
    public String bestMimetypeMatch(String[] incomingCapabilities, String mimeType) {
        return bestMimetypeMatch(incomingCapabilities, getExtensionInfo(mimeType, null));
    }

    /**
     * @param incomingCapabilities list of capabilities of the caller (not the extension)
     * @param extensionInfo the extension info object to get the best mime type from its CREATE_OBJECT action
     * @return the corresponding best mimetype
     */
    private static String bestMimetypeMatch(String[] incomingCapabilities, ExtensionInfo extensionInfo) {
        String mime = null;
        if (incomingCapabilities != null && extensionInfo != null && extensionInfo.actions != null) {
            final Action action = extensionInfo.getActionWithType("CREATE_OBJECT");
            if (action != null) {
                mime = bestMimetypeMatch(incomingCapabilities, action.mimetypes);
            }
        }
        return mime;
    }

    /**
     * @param incomingCapabilities supported mimetypes send from the enabler
     * @param extensionCapabilities mimetypes of the CREATE_OBJECT action
     * @return the first extension mimetype also supported by the caller, or null
     */
    private static String bestMimetypeMatch(String[] incomingCapabilities, String[] extensionCapabilities) {
        if (incomingCapabilities != null && extensionCapabilities != null) {
            for (String extensionCapability : extensionCapabilities) {
                for (String incomingCapability : incomingCapabilities) {
                    if (extensionCapability != null && extensionCapability.equals(incomingCapability)) {
                        return extensionCapability;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param context application context
     * @param consumerId the consumer id of the object
     * @param pluginMimetype the plugin mime-type
     * @param resultReceiver the result receiver from user that must be notified when result occurs
     * @param consumerSerializedObjectUri the uri of the consumer serialized object
     * @param tryToGetRemoteView true to try to get the remote view of the object
     * @return the view of the object identified by consumerId and pluginMimeType, or null if unknown
     */
    public synchronized ObjectView getObjectView(Context context, String consumerId, String pluginMimetype, ExtensionConsumerReceiver resultReceiver,
            Uri consumerSerializedObjectUri, boolean tryToGetRemoteView) {
        ObjectView objectView;
        final Bundle bundle = mObjectInfoCache.get(context, consumerId, pluginMimetype);
        if (bundle == null) {
            // No extension id fail fast
            objectView = null;
        } else {
            final String objectId = bundle.getString("object_id");
            if (tryToGetRemoteView) {
                final Object view = RequestAndViewCache.getInstance().getObjectRemoteView(context, objectId, pluginMimetype, resultReceiver);
                if (view instanceof Boolean) {
                    objectView = new ObjectView(((Boolean) view).booleanValue(), null, bundle);
                } else if (view instanceof RemoteViews) {
                    objectView = new ObjectView(false, (RemoteViews) view, bundle);
                } else {
                    objectView = new ObjectView(false, null, bundle);
                }
            } else {
                objectView = new ObjectView(false, null, bundle);
            }
        }
        return objectView;
    }

    /**
     * @param context application context
     * @param sessionId the session id
     * @param pluginMimetype the plugin mime-type
     * @param resultReceiver the result receiver from user that must be notified when result occurs
     * @return the view of the session identified by sessionId and pluginMimeType
     */
    public synchronized Object getSessionRemoteView(Context context, String sessionId, String pluginMimetype, ExtensionConsumerReceiver resultReceiver) {
        return RequestAndViewCache.getInstance().getSessionRemoteView(context, sessionId, pluginMimetype, resultReceiver);
    }

    /**
     * @param context application context
     * @param packageName package name added
     */
    public void onPackageAdded(Context context, String packageName) {
        setInitialized(context, packageName, null, false);
    }

    /**
     * @param context application context
     * @param packageName package name removed
     */
    public void onPackageRemoved(Context context, String packageName) {
        // The extension is removed from the map and providers before the initialized set is
        // updated and the reload runs.
        removeExtensionFromPackage(context, packageName);
        setInitialized(context, packageName, null, false);
    }

    /**
     * @return the Uri of the provider that manage sessions
     */
    public Uri getSessionProviderUri() {
        return mManifestParser.getProviderSessionUri();
    }

    /**
     * get all active session from a given user
     *
     * @param context application context
     * @param userId the active user ID
     * @return cursor of active session for user
     */
    public Cursor getActiveSessions(Context context, String userId) {
        return context.getContentResolver().query(
                mManifestParser.getProviderSessionUri(), null, "session_user=?", new String[] {userId}, null);
    }

    /**
     * Send a request to close the session
     *
     * @param context the application context
     * @param pluginMimetype the plugin type
     * @param sessionId the session id
     */
    public void closeSession(Context context, String pluginMimetype, String sessionId) {
        if(pluginMimetype != null && sessionId != null) {
            // First remove from content provider without refreshing views
            removeSession(context, pluginMimetype, sessionId, false);

            // Now look for available session intent
            ExtensionInfo info = getExtensionInfo(pluginMimetype, null);
            if(info != null) {
                Intent intent = info.getIntentForAction(context, "CLOSE_SESSION", sessionId);
                if (intent != null) {
                    intent.putExtra("session_id", sessionId);
                    // fire close session intent
                    CommunicationHelper.sendIntent(context, intent, false);
                }
            }
        }
    }
    /**
     * Remove a session from content provider
     *
     * @param context the application context
     * @param pluginMimetype the plugin type
     * @param sessionId the session id
     * @param sendRefresh set to true to refresh the views of the extension
     * @return true if session was successfully removed
     */
    public boolean removeSession(Context context, String pluginMimetype, String sessionId, boolean sendRefresh) {
        boolean bRet = true;
        if(pluginMimetype != null && sessionId != null) {
            // Remove from content provider and notify user of session closed
            if (context.getContentResolver().delete(
                    mManifestParser.getProviderSessionUri(),
                    "session_mimetype=? and session_id=?",
                    new String[] {pluginMimetype, sessionId}) > 0) {
                if (sendRefresh) {
                    context.sendBroadcast(new RefreshViewsBroadcast(pluginMimetype).createBroadcastIntent());
                }
            } else {
                bRet = false;
            }
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Remove an object from extension with id objectId
     *
     * @param context the application context
     * @param pluginMimetype the plugin type
     * @param id the consumer id of the object
     */
    public void deleteObject(Context context, String pluginMimetype, String id) {
        ExtensionInfo info = getExtensionInfo(pluginMimetype, null);
        if(info != null) {
            final Bundle bundle = mObjectInfoCache.get(context, id, pluginMimetype);
            if (bundle != null) {
                final String objectId = bundle.getString("object_id");
                if (!TextUtils.isEmpty(objectId)) {
                    // Now look for available delete intent
                    Intent intent = info.getIntentForAction(context, "DELETE", objectId);
                    if(intent != null) {
                        intent.putExtra("object_id", objectId);
                        // fire delete object intent
                        CommunicationHelper.sendIntent(context, intent, false);
                    }
                }
            }
        }
        // Remove from content provider
        context.getContentResolver().delete(
                mManifestParser.getProviderMessageUri(),
                "message_mimetype=? and consumer_id=?",
                new String[]{pluginMimetype, id});
    }

    /**
     * Map an consumer Id to an extension bundle
     *
     * @param context application context
     * @param consumerId local object id to map
     * @param receivedObject bundle object to map
     */
    public void mapConsumerIdToObjectBroadcast(Context context, String consumerId, ObjectBroadcast receivedObject) {
        // Stores the received object under consumerId so later lookups by consumer id find it.
        mObjectInfoCache.save(context, consumerId, receivedObject);
    }

    /**
     * Resolves the plugin mime type that matches the received text
     * Warning  : use cache without refresh so a extension removed will still be in the cache
     *
     * @param text the text to match mime type with
     * @return the corresponding mime type or null
     */
    public final synchronized String resolveRegex(String text) {
        Matcher m;
        String mime = null;
        for (Pattern pattern : mRegexCache.keySet()) {
            if(pattern == null) continue;
            try {
                m = pattern.matcher(text);
                if(m.find()) {
                    mime = mRegexCache.get(pattern);
                    break;
                }
            } catch (Throwable t) {
                // misbehaving extension! Continue
                Log.d(LOGTAG, "Cannot test regex from "+mRegexCache.get(pattern) + " with text "+text);
            }
        }
        return mime;
    }

    /**
     *
     * @return the internal extension info of only one extension is supported
     * @deprecated use {@link #getMyInternalExtensionInfo(String)}
     */
    public @Deprecated ExtensionInfo getMyInternalExtensionInfo() {
        ExtensionInfo info;
        if (mInternalExtensionInfos == null || mInternalExtensionInfos.isEmpty()) {
            info = null;
        } else {
            // Always get first
            info = mInternalExtensionInfos.get(0);
        }
        return info;
    }

    /**
     * @return the list of all internal extension info
     */
    public List<ExtensionInfo> getMyInternalExtensionsInfo() {
        // The live internal list, not a copy. clearExtensions empties and refills it.
        return mInternalExtensionInfos;
    }

    /**
     *
     * @param mimetype the mime type of extension to get
     * @return the internal extensions info or the one matching mimetype
     */
    public ExtensionInfo getMyInternalExtensionInfo(String mimetype) {
        ExtensionInfo info;
        if (mInternalExtensionInfos == null || mInternalExtensionInfos.isEmpty()) {
            info = null;
        } else {
            if (mimetype != null) {
                info = null;
                for (ExtensionInfo extensionInfo : mInternalExtensionInfos) {
                    if (extensionInfo != null && mimetype.equalsIgnoreCase(extensionInfo.mimetype)) {
                        info = extensionInfo;
                        break;
                    }
                }
            } else if (mInternalExtensionInfos.size() == 1) {
                // Always one entry for this extension
                info = mInternalExtensionInfos.get(0);
            } else {
                throw new IllegalStateException("Cannot get information: multiple extensions defined but no extension type asked");
            }
        }
        return info;
    }

    /**
     *
     * @param extensionDefaultProviderServiceClass the class that will be called for provider service, matched by its canonical name
     * @return the internal extensions info or the one matching extension service class
     */
    public ExtensionInfo getMyInternalExtensionInfo(Class<?> extensionDefaultProviderServiceClass) {
        ExtensionInfo info;
        if (mInternalExtensionInfos == null || mInternalExtensionInfos.isEmpty()) {
            info = null;
        } else {
            if (extensionDefaultProviderServiceClass != null) {
                info = null;
                for (ExtensionInfo extensionInfo : mInternalExtensionInfos) {
                    if (extensionInfo != null && extensionDefaultProviderServiceClass
                            .getCanonicalName().equalsIgnoreCase(extensionInfo.name)) {
                        info = extensionInfo;
                        break;
                    }
                }
            } else if (mInternalExtensionInfos.size() == 1) {
                // Always one entry for this extension
                info = mInternalExtensionInfos.get(0);
            } else {
                throw new IllegalStateException("Cannot get information: multiple extensions defined but no extension service class asked");
            }
        }
        return info;
    }

    /**
     * @return the class that must be used to consumer service (which service, extension, is calling to consumer)
     */
    public Class<?> getExtensionConsumerServiceClass() {
        return mManifestParser.getExtensionConsumerServiceClass();
    }

    /**
     * Anonymization of the given address.
     *
     * @param mimetype The mime type of the extension
     * @param packageName The package name of the extension
     * @param originalAddress The original address
     * @return Anonymized address.
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public String anonymizeUser(String mimetype, String packageName, String originalAddress)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final ExtensionInfo extensionInfo = originalAddress == null
                ? null : getExtensionInfo(mimetype, packageName);

        if (extensionInfo == null) {
            return null;
        } else if (extensionInfo.isClearAddresses()) {
            // one should not anonymize addresses
            return originalAddress;
        } else {
            // Anonymized per package, keyed on the package name from the map entry.
            return mAnonymizer.anonymize(originalAddress, extensionInfo.packageName);
        }
    }

    /**
     * De-anonymization of the given anonymized user.
     *
     * @param mimetype The mime type of the extension
     * @param packageName The package name of the extension
     * @param anonymizedUser The anonymized user
     * @return Original address.
     */
    public String deanonymizeUser(String mimetype, String packageName, String anonymizedUser) {
        final ExtensionInfo extensionInfo = anonymizedUser == null
                ? null : getExtensionInfo(mimetype, packageName);

        if (extensionInfo == null) {
            return null;
        } else if (extensionInfo.isClearAddresses()) {
            // one should not anonymize addresses
            return anonymizedUser;
        } else {
            return mAnonymizer.findOriginalFromAnonymized(anonymizedUser, extensionInfo.packageName);
        }
    }

    /**
     * @return extension manager version code
     */
    public static int getVersionCode() {
        return 1080000;
    }

    /**
     * @return extension manager version name
     */
    public static String getVersionName() {
        return "1.8.0";
    }

    /**
     * Called when internal extension request permission on device
     *
     * @param context the application context
     * @param permission the permission asked
     */
    public void onPermissionRequestedByInternalExtension(Context context, String permission) {
        final IPermissionHandler permissionHandler = mManifestParser.getPermissionHandler(context);
        if(permissionHandler != null) {
            permissionHandler.onPermissionRequestedByInternalExtension(context, permission);
        }
    }

    /**
     * Call permission handler to detect if permission was denied permanently
     *
     * @param activity the activity that is requesting permission
     * @param permission the permission asked
     * @return true if permission was denied permanently
     */
    public boolean isPermissionDeniedPermanentlyForInternalExtension(Activity activity, String permission) {
        // Reports false when no permission handler is configured.
        boolean bRet = false;
        final IPermissionHandler permissionHandler = mManifestParser.getPermissionHandler(activity);
        if(permissionHandler != null) {
            bRet = permissionHandler.isPermissionDeniedPermanentlyForInternalExtension(activity, permission);
        }
        return bRet;
    }

    /**
     * @return defined logger
     */
    public ILog getLogger(Context context) {
        return mManifestParser.getLogger(context);
    }
}
