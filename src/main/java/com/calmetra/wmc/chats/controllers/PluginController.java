package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.CapabilityAPI;
import com.dortatra.wcl.CapabilityExtensionsAPI;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.blacklist.ContactBlockHelper;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryPluginEntry;
import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.plugin.IPluginCallback;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginExtensionInfo;
import com.calmetra.wmc.plugin.PluginListener;
import com.calmetra.wmc.plugin.PluginSession;
import com.calmetra.wmc.plugin.parser.PluginUtils;
import com.calmetra.wmc.plugin.PluginInfo;
import com.calmetra.wmc.plugin.PluginInfoWrapper;
import com.calmetra.wmc.plugin.PluginSessionInfo;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.settings.Setting;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Plugin controller. It filters/dispatches the plugin callbacks for a given
 * contact URI.
 *
 */
public class PluginController implements IPluginCallback, PluginListener {

    // Log tag
    private static final String TAG = "PluginController";

    // Plugins initialization status
    private static boolean mPluginsInitialized = false;

    // Plugins controller callbacks
    private PluginControllerCallback mView;
    // Contact URI
    private URI mContactUri;
    // Available sessions on destiny
    private List<PluginSessionInfo> mCurrentAvailableSessions;

    private long subscriptionId;
    // Current session on destiny
    private PluginSessionInfo mCurrentSession = null;

    // Subtag for log filter
    protected String mSubTag = "[UNKNOWN]";

    /**
     * Starts false in the constructor. This class only stores the flag for callers.
     */
    private boolean mIsPluginRolloutOpen;

    /**
     * Constructor
     *
     * @param view          UI callbacks
     * @param contactUri    Contact URI
     * @param subtag        Log filter subtag
     * @param instantiate   Subscribe immediately
     */
    public PluginController(final PluginControllerCallback view, final URI contactUri, final String subtag, final boolean... instantiate) {
        mView = view;
        mContactUri = contactUri;
        // The subtag is wrapped in brackets and prefixed to every log line. For example, "chat"
        // gives "[chat]Subscribing PluginApi...".
        mSubTag = "[" + subtag + "]";
        setPluginRolloutOpen(false);
        // Only the first flag is read. Without it, create() must be called before any plugin
        // callbacks reach this controller.
        if (instantiate.length > 0 && instantiate[0]) {
            create();
        }
    }

    /**
     * Subscribes to the PluginApi and starts listening to plugins callbacks
     *
     * @param contactUri Contact URI
     */
    public void create(final URI... contactUri) {
        // Only the first URI is used. It replaces the contact given to the constructor, and no
        // argument keeps the current contact.
        if (contactUri.length > 0) {
            mContactUri = contactUri[0];
        }
        // Log trace
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, mSubTag + "Subscribing PluginApi...");
        // Subscription delivers plugin callbacks to this instance until destroy() is called.
        subscriptionId = PluginApi.subscribe(this);
    }

    /**
     * Update current session and available session when resuming activity
     */
    public void resume() {
        // Re-reads sessions and always notifies the view, either with a started session or with
        // none.
        processInitialSessionState();
    }

    /**
     * Unsubscribes from the PluginApi and ends listening to plugins callbacks
     */
    public void destroy() {
        // Pairs with create(). Without it this controller stays subscribed after its screen is
        // gone.
        PluginApi.unsubscribe(subscriptionId);
        // Log trace
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, mSubTag + "Unsubscribing PluginApi...");
    }

    /**
     * Load the session view
     *
     * @param activity      Activity that invoked the load
     * @param sessionId     Session ID
     * @param filter        Mimetype of the session view
     * @return View
     */
    public static Object loadSessionView(final Activity activity, final String sessionId, final String filter) {
        return PluginApi.getSessionRemoteView(activity, sessionId, filter);
    }

    /**
     * Add plugin options to the composing list dialog
     *
     * @param builder DialogParams builder
     * @param activity Activity
     * @param contactUri Contact URI
     * @return True if there are plugins to show or false if there are no plugins installed
     */
    public static boolean loadCreateObjectListOptions(final DialogParams.Builder builder, final Activity activity, final URI contactUri) {
        final Context context = activity.getApplicationContext();
        boolean hasOptions = false;
        Set<PluginDetails> pluginsInfo = null;
        // Get plugins stored map
        pluginsInfo = PluginsInfoManager.getInstance().getPluginsSet();
        if (pluginsInfo.size() > 0) {
            hasOptions = true;
            for (PluginDetails pluginInfo : pluginsInfo) {
                // Only plugins with a placeholder available for "1.0" get an entry. The rest are
                // skipped without any item.
                if (pluginInfo.isPlaceholderAvailableForChat("1.0")) {
                    // Get information from extension manager
                    final ExtensionInfo extensionInfo = ExtensionsManager.getInstance(context).getExtensionInfo(pluginInfo.getMimetype());
                    // A null extension means the plugin app is not installed. The entry then uses
                    // the placeholder title and logo and offers a download instead of creating an
                    // object.
                    if (extensionInfo != null) {
                        // Get plugin option
                        final String optionTitle = PluginApi.getPluginCreateObjectText(extensionInfo);
                        final Drawable optionDrawable = PluginApi.getPluginCreateObjectIcon(extensionInfo);
                        createPluginOption(activity, builder, optionTitle, optionDrawable, contactUri, extensionInfo, pluginInfo.getFeatured());
                    } else {
                        // App is not installed, show download button
                        final FileStorePath logo = new FileStorePath(pluginInfo.getPlaceholderLogo(),FileStorePath.View.ORIGINAL);
                        Drawable drawable = Drawable.createFromPath(FileStore.fullpath(logo));
                        // Drawable.createFromPath returns null when the logo file is missing or
                        // cannot be decoded. The bundled add-on icon is used then.
                        if (drawable == null) {
                            drawable = activity.getResources().getDrawable(R.drawable.vf_ic_list_addon);
                        }
                        builder.addPluginItem(pluginInfo.getPlaceholderTitle(), drawable,
                                new ICustomDialogAction() {

                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        // Dismiss dialog
                                        DialogManager.dismissDialog(dialog);
                                        // Show dialog to download plugin
                                        showDownloadPluginDialog(activity, pluginInfo.getStoreTitle(), pluginInfo.getPlayStoreUrl());
                                    }
                                }, pluginInfo.getFeatured());
                    }
                }
            }
        }
        return hasOptions;
    }

    /**
     * Create a plugin option on the list dialog
     *
     * @param activity Activity
     * @param builder DialogParams builder
     * @param optionTitle Plugin menu option name
     * @param optionDrawable Plugin menu option icon
     * @param contactUri Contact URI
     * @param extensionInfo Information about the extension
     * @param featured Whether the option is featured
     */
    private static void createPluginOption(final Activity activity, final DialogParams.Builder builder, final String optionTitle,
                                    final Drawable optionDrawable, final URI contactUri, final ExtensionInfo extensionInfo, final boolean featured) {
        // Add plugin option to list
        builder.addPluginItem(optionTitle, optionDrawable, new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                // Dismiss dialog
                DialogManager.dismissDialog(dialog);
                // Capabilities are fetched when the option is tapped, not when the list is built,
                // so the content types reflect the contact's state at selection time.
                CapabilityAPI.retrieveCapabilities(new CapabilityAPI.CapabilitiesCallback() {
                    @Override
                    public void onCapabilities(Capabilities capabilities) {
                        // The blocked-contact check applies only when the list was opened from the
                        // composer. Other activities go straight to the content-type lookup.
                        if (activity instanceof MessageComposerActivity) {
                            List<URI> numbersArray = new ArrayList<>();
                            numbersArray.add(contactUri);
                            int blockedNumbersCount = BlacklistManager.getInstance().blockedNumbersCount(numbersArray);
                            if (blockedNumbersCount > 0) {
                                ContactBlockHelper.setUnblockContactsAction("send-chat");
                                ContactBlockHelper.showBlockedContactComposerDialog(activity, numbersArray, blockedNumbersCount, new Runnable() {
                                    @Override
                                    public void run() {
                                        // Replays this same callback with the capabilities already
                                        // fetched, so the blocked-contact check runs again before
                                        // any object is created.
                                        onCapabilities(capabilities);
                                    }
                                });
                                // Stops here while the contact is blocked, so no create-object
                                // action starts from this pass.
                                return;
                            }
                        }
                        String[] contentTypes;
                        if (capabilities == null) {
                            // If capabilities are not available use basic contentypes
                            contentTypes = com.calmetra.wmc.capabilities.Capabilities.getBasicContentTypes();
                        } else {
                            com.calmetra.wmc.capabilities.Capabilities destinationCaps = new com.calmetra.wmc.capabilities.Capabilities(capabilities);
                            // Custom content types are used only when the destination is online
                            // and this client is registered. In every other case, including null
                            // capabilities, the basic set is used.
                            if (destinationCaps.isOnline() && ControlManager.getInstance().isRegistered()) {
                                contentTypes = destinationCaps.getCapabilitiesContentTypes();
                            } else {
                                // If the contact is offline, then don't use the custom contenttypes of the destination
                                contentTypes = com.calmetra.wmc.capabilities.Capabilities.getBasicContentTypes();
                            }
                        }

                        // The best match between the destination's content types and the
                        // extension's mimetype becomes the filter handed to the plugin's create
                        // action.
                        final String filter = ExtensionsManager.getInstance(activity).bestMimetypeMatch(contentTypes, extensionInfo.mimetype);
                        if (activity != null && contactUri != null) {
                            if (!PluginApi.startCreateObjectAction(activity, extensionInfo, contactUri.getUsername(), filter)) {
                                // A failed start only shows a toast. It goes through runOnUiThread
                                // because this callback's thread is not fixed; on the UI thread it
                                // runs immediately.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "Error Creating object!", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                }, contactUri);
            }
        }, featured);
    }

    /**
     * Shows dialog to download plugin
     *
     * @param activity       Activity that will open play store
     * @param pluginName     Plugin name
     * @param pluginPlayUrl  Plugin play url
     */
    private static void showDownloadPluginDialog(final Activity activity, final String pluginName, final String pluginPlayUrl) {
        final DialogParams.Builder dialogBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW);
        dialogBuilder.dialogId("download plugin dialog");
        dialogBuilder.title(activity.getString(R.string.dialog_plugin_download_title));
        dialogBuilder.message(activity.getString(R.string.dialog_plugin_download_message, pluginName));
        dialogBuilder.addButton(activity.getString(R.string.dialog_plugin_positive_button), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        // Open url in play store
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pluginPlayUrl)));
                    }
                });
        dialogBuilder.addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                });

        DialogManager.createDialog(dialogBuilder.build());
    }

    /**
     * Initializes plugins service
     *
     * @param context    Context
     * @param foreground Mode being used to initialize the service
     */
    public static void initializePlugins(final Context context, final boolean foreground) {
        // The static flag is never reset here, so plugins initialize at most once per process. A
        // call that fails the checks changes nothing and can succeed later.
        if (context.getResources().getBoolean(R.bool.plugins_active) && !mPluginsInitialized) {
            // Check if plugins can be initialized considering platform foreground (2) / background (1) state
            boolean initialize = PlatformService.getApplicationState() == (foreground ? 2 : 1) &&
                    Preferences.hasWizardBeenShown(context) && Preferences.hasSplashScreenBeenShown(context);
            if (initialize) {
                mPluginsInitialized = true;
                PluginApi.initializePlugins(context);
                // Register the extensions' content types
                CapabilityExtensionsAPI.registerContentTypes(ExtensionsManager.getInstance(context).getCapabilitiesList(context));
            }
        }
    }

    /**
     * Check if the file transfer was originated by a plugin (file type major type starting with
     * "gsma-extension")
     *
     * @param ftInfo File transfer info
     * @return True if it was a plugin file transfer or otherwise is false
     */
    public static boolean isPluginFileTransfer(final Context context, FileTransferInfo ftInfo) {
        // The feature flag must be on and the major type must start with "gsma-extension". A major
        // type such as "gsma-extension-x" also counts.
        return context.getResources().getBoolean(R.bool.plugins_active) && ftInfo.getFileType().getMajortype().startsWith("gsma-extension");
    }

    /**
     * Load plugin options to the settings list dialog
     */
    public static void loadSettingsListOptions() {
        // Before adding the new settings we need to clear the already added plugin settings
        SettingsManager.getInstance().clearPluginSettings();

        List<PluginExtensionInfo> settingsList = PluginApi.getSettingsList();
        for (final PluginExtensionInfo pluginInfo : settingsList) {
            final Setting setting = new Setting(pluginInfo.label, null, null, -1, -1, 0,
                    Values.SETTINGS_PRIORITY_PLUGIN, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new SparseArray<Setting>(), new ISettingAction() {

                @Override
                public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, Object value) {
                    // Call plugin API to start setting action
                    // Check if activity is not null
                    if (activity != null && !PluginApi.startSettingAction(activity, pluginInfo)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Could not open setting", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return true;
                }
            }, true, pluginInfo.label, new ISettingAction() {
                @Override
                public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object value) {
                    if (activity != null) {
                        Intent intent = new Intent();
                        // This is the system app-details screen. It expects a "package:" URI
                        // naming the plugin's package.
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", pluginInfo.packageName, null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                    return true;
                }
            });
            // After the clear, a setting is found here only if an earlier wrapper in this same
            // loop produced one the manager treats as equal. The later one then goes through
            // updateSetting.
            if (!SettingsManager.getInstance().hasSetting(setting)) {
                // Add setting to settings list
                SettingsManager.getInstance().addSetting(setting);
            } else {
                SettingsManager.getInstance().updateSetting(setting);
            }
        }
    }

    /**
     * Checks if entry is a plugin file transfer. If so, will start the delete action
     * of the plugin that corresponds to the mimetype.
     *
     * @param messageEntry Entry to be checked
     * @param activity     Activity to make the plugin request
     */
    public void checkForPluginDelete(final MessageEntry messageEntry, final Activity activity) {
        // Verify if is plugin message
        if (messageEntry instanceof MessageEntryPluginEntry) {
            // Get message entry and check if its instance is a fileTransfer
            final MessageEntryPluginEntry pluginEntry = (MessageEntryPluginEntry) messageEntry;
            // Only plugin entries wrapping a file transfer reach the delete check.
            if (pluginEntry.getMessage().getEntry() instanceof FileTransferEntry) {
                checkForPluginDelete(pluginEntry.getMessage().getEntry(), activity);
            }
        }
    }

    /**
     * Checks if entry is a plugin file transfer. If so, will start the delete action
     * of the plugin that corresponds to the mimetype.
     *
     * @param entry    Entry to be checked
     * @param activity Activity to make the plugin request
     */
    public void checkForPluginDelete(final Entry entry, final Activity activity) {
        // Check if entry is a plugin message
        if (entry instanceof FileTransferEntry) {
            final FileTransferEntry messageFt = (FileTransferEntry) entry;
            final FileTransferInfo ftInfo = messageFt.getData();
            // Check if mimetype corresponds to an adapted plugin
            if (PluginController.isPluginFileTransfer(activity.getApplicationContext(), ftInfo)) {
                String consumerId;
                // The consumer ID given to the plugin depends on storage. For an incoming base64
                // file it is the decoded payload as a string in the platform default charset. For
                // an outgoing one it is the temporary filename. Otherwise it is the full file
                // store path.
                if (FileStore.isBase64(ftInfo.getFilePath())) {
                    if (ftInfo.isIncoming()) {
                        consumerId = new String(FileStoreBase64.extract(ftInfo.getFilePath()));
                    } else {
                        consumerId = ftInfo.getFilePath().getTempFilename();
                    }
                } else {
                    consumerId = FileStore.fullpath(ftInfo.getFilePath());
                }
                // The file type's string form is passed as the mimetype that selects which plugin
                // handles the delete.
                PluginApi.startDeleteObject(activity, ftInfo.getFileType().toString(), consumerId);
            }
        }
    }

    /**
     * Initialize/start a new session on contact URI
     */
    public void processInitialSessionState() {
        // Set initial session state
        updateAvailableSessions();

        // The first available session becomes the current one. The view always gets exactly one of
        // the two calls below.
        if (mCurrentAvailableSessions != null && mCurrentAvailableSessions.size() > 0) {
            mCurrentSession = mCurrentAvailableSessions.get(0);
            mView.onSessionStarted(mCurrentSession);
        } else {
            mCurrentSession = null;
            mView.noSessionsAvailable();
        }
    }

    /**
     * Update current available sessions list
     */
    private void updateAvailableSessions() {
        // Reset first so that a null contact URI leaves no stale list from an earlier contact.
        mCurrentAvailableSessions = null;
        if (mContactUri != null) {
            mCurrentAvailableSessions = new ArrayList<>();
            for (PluginSession session : PluginApi.getCurrentAvailableSessions(PluginUtils.getUserId(mContactUri))) {
                mCurrentAvailableSessions.add(toSessionInfo(session));
            }
        }
    }

    /**
     * Get the current available sessions list
     *
     * @return Current available sessions list
     */
    public List<PluginSessionInfo> getCurrentAvailableSessions() {
        // Never returns null. The empty list is new on each call, while a non-null result is the
        // internal list itself.
        return mCurrentAvailableSessions == null ? new ArrayList<PluginSessionInfo>() : mCurrentAvailableSessions;
    }

    /**
     * Get current session on destiny
     *
     * @return Current session
     */
    public PluginSessionInfo getCurrentSession() {
        return mCurrentSession;
    }

    /**
     * Set current session on destiny
     *
     * @param sessionInfo Current session to set
     */
    public void setCurrentSession(PluginSessionInfo sessionInfo) {
        mCurrentSession = sessionInfo;
    }

    /**
     * Trigger when a modified message is received
     *
     * @param id             Id of the message
     * @param messageSender  The original sender of the message
     * @param messageReceiver The specified receiver of the message (if it was sent
     *                        to a group, it will specify who of the group should
     *                        receive it)
     * @param sender         The sender of the message sent
     * @param title          Title
     * @param preview        Message preview
     * @param iconId         Icon drawable id
     * @param uri            Uri
     * @param mimetype       Mimetype
     * @param pluginFetchUrl content-fetch-url for this modify message refers to user application
     * @param extraInfos Custom extra infos
     */
    @Override
    public void onModifiedMessageReceived(String id, String messageSender, String messageReceiver, String sender, String title, String preview, Integer iconId, String uri, String mimetype, String pluginFetchUrl, Bundle extraInfos) {
        // Modified messages are forwarded without any contact filtering.
        mView.onModifiedMessageReceived(id, messageSender, messageReceiver, sender, title, preview, iconId, uri, mimetype, pluginFetchUrl, extraInfos);
    }

    /**
     * The PluginApi reports sessions as PluginSession: the same fields as PluginSessionInfo.
     */
    private static PluginSessionInfo toSessionInfo(PluginSession session) {
        return new PluginSessionInfo(session.getSessionId(), session.getUserId(), session.getSessionTitle(),
                session.getSessionSubtitle(), session.getIcon(), session.getMimeType());
    }

    @Override
    public void onSessionStarted(PluginSession session) {
        onSessionStarted(toSessionInfo(session));
    }

    @Override
    public void onSessionChanged(PluginSession session) {
        onSessionChanged(toSessionInfo(session));
    }

    @Override
    public void onSessionClosed(PluginSession session) {
        onSessionClosed(toSessionInfo(session));
    }

    @Override
    public void onSessionStarted(PluginSessionInfo sessionInfo) {
        // Log trace
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, mSubTag +
                "Plugin callback triggered: onSessionStarted-> sessionId:" + sessionInfo.getSessionId() + " | userId:" + sessionInfo.getUserId() +
                " | title:" + sessionInfo.getSessionTitle() + " | subtitle:" +
                sessionInfo.getSessionSubtitle() + " | mimetype:" + sessionInfo.getMimeType());
        // Update session maps
        updateAvailableSessions();
        // Do not response to callbacks triggered when there's another destiny
        if (TextUtils.isEmpty(sessionInfo.getUserId()) || mContactUri == null || mContactUri.getUsername().equals(sessionInfo.getUserId())) {
            if (mView != null) {
                mView.onSessionStarted(sessionInfo);
            }
        }
    }

    @Override
    public void onSessionChanged(PluginSessionInfo sessionInfo) {
        // Log trace
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, mSubTag +
                "Plugin callback triggered: onSessionChanged-> sessionId:" + sessionInfo.getSessionId() + " | userId:" + sessionInfo.getUserId() +
                " | title:" + sessionInfo.getSessionTitle() + " | subtitle:" +
                sessionInfo.getSessionSubtitle() + " | mimetype:" + sessionInfo.getMimeType());
        // Do not response to callbacks triggered when there's another destiny
        if (TextUtils.isEmpty(sessionInfo.getUserId()) || mContactUri == null || mContactUri.getUsername().equals(sessionInfo.getUserId())) {
            if (mView != null) {
                mView.onSessionChanged(sessionInfo);
            }
        }
    }

    @Override
    public void onSessionClosed(PluginSessionInfo sessionInfo) {
        // Log trace
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, mSubTag +
                "Plugin callback triggered: onSessionClosed-> sessionId:" + sessionInfo.getSessionId() + " | userId:" + sessionInfo.getUserId() +
                " | title:" + sessionInfo.getSessionTitle() + " | subtitle:" +
                sessionInfo.getSessionSubtitle() + " | mimetype:" + sessionInfo.getMimeType());
        // Fire a new session start on destiny
        if (TextUtils.isEmpty(sessionInfo.getUserId()) || mContactUri == null || mContactUri.getUsername().equals(sessionInfo.getUserId())) {
            // A closed session is not forwarded as onSessionClosed. The session list is re-read
            // instead, and the view gets either the next available session through
            // onSessionStarted or a noSessionsAvailable call. This class never calls the view's
            // onSessionClosed.
            processInitialSessionState();
        }
    }

    @Override
    public void onRemoteViews(String id, String mimetype, RemoteViews remoteViews) {
        // Log trace
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, mSubTag +
                "Plugin callback triggered: onRemoteViews-> sessionId : " + id +
                " | mimetype : " + mimetype + " | remoteViews : " + remoteViews +
                " | mView : " + mView);

        // Remote views, received objects, created objects and session views are forwarded to the
        // view without contact filtering.
        if (mView != null) {
            mView.remoteViews(id, mimetype, remoteViews);
        }
    }

    @Override
    public void onObjectReceived(final String pluginId, final String originalId, final String mimetype) {
        // Log trace
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, mSubTag +
                "Plugin callback triggered: onObjectReceived-> pluginId : " + pluginId +
                " | originalId : " + originalId + " | mimetype : " + mimetype);

        if (mView != null) {
            mView.objectReceived(pluginId, originalId, mimetype);
        }
    }

    @Override
    public void onCreateObject(String extensionMimetype, String objectMimetype, String text, String extensionId, String streamId, String userId) {
        // Log trace
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, mSubTag +
                "Plugin callback triggered: onCreateObject-> extensionId : " + extensionId + " | text : " + text +
                " | extensionMimetype : " + extensionMimetype + " | objectMimetype : " + objectMimetype);

        if (mView != null) {
            mView.createObject(extensionMimetype, objectMimetype, text, extensionId, streamId, userId);
        }
    }

    @Override
    public void onRemoteSessionViews(String sessionId, String mimetype, RemoteViews remoteViews, String url) {
        // Log trace
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, mSubTag +
                "Plugin callback triggered: onRemoteSessionViews-> sessionId : " + sessionId +
                " | mimetype : " + mimetype + " | remoteViews : " + remoteViews + " | url : " + url);
        if (mView != null) {
            mView.remoteSessionViews(sessionId, mimetype, remoteViews, url);
        }
    }

    /**
     * Get the status of the plugin rollout
     *
     * @return Status of the plugin rollout
     */
    public boolean isPluginRolloutOpen() {
        return mIsPluginRolloutOpen;
    }

    /**
     * Set the status of the plugin rollout
     *
     * @param isPluginRolloutOpen Status of the plugin rollout
     */
    public void setPluginRolloutOpen(boolean isPluginRolloutOpen) {
        mIsPluginRolloutOpen = isPluginRolloutOpen;
    }
}
