/*
 * Connects the chat screens to the plugin layer. It builds the plugin entries of the attachment
 * dialog, starts plugin object creation, share extensions and store-download prompts, and relays
 * PluginApi callbacks to a single ChatSessionCallback. An instance subscribes to PluginApi in
 * create, loads the first session for its user on resume, forwards session and object events
 * filtered by that user's id, and unsubscribes in destroy. Static state is shared by every
 * instance: the dialog choice waiting for an SMS permission result, the plugin initialization
 * flag, and a map of media sources held until their UX report is sent. Static helpers also
 * register plugin settings and ask plugins to delete objects when their messages are deleted.
 */
package com.calmetra.wmc.chats.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CapabilityAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.blacklist.ContactBlockHelper;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.balloon.PluginMessageEntry;
import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.clientsettings.ChatbotsSettingsManager;
import com.calmetra.wmc.cloudstorage.CloudStorageManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginExtensionInfo;
import com.calmetra.wmc.plugin.PluginKeyValue;
import com.calmetra.wmc.plugin.PluginListener;
import com.calmetra.wmc.plugin.PluginManager;
import com.calmetra.wmc.plugin.PluginSession;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.plugin.parser.PluginUtils;
import com.calmetra.wmc.settings.SettingItem;
import com.calmetra.wmc.settings.SettingsRegistryProvider;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * PluginApi calls the listener methods below once create has subscribed this instance. Each
 * callback reaches sessionListener only while it is non-null, so any event arriving after destroy
 * is dropped.
 */
public class PluginFileTransferHelper implements PluginListener
{
    private static final String TAG = "PluginController";

    /**
     * Returned by PluginApi.subscribe and passed back to unsubscribe in destroy. It stays at the
     * default 0 until create runs, so create must come before destroy.
     */
    private long subscriptionId;

    /**
     * Receives every forwarded plugin event. destroy sets it to null, and each callback checks it
     * before use.
     */
    private ChatSessionCallback sessionListener;

    /**
     * Chat partner or group whose sessions this instance follows. PluginUtils.getUserId turns it
     * into the id that session user ids are compared with. When it is null, no sessions are loaded
     * and session callbacks are ignored.
     */
    private URI userUri;

    private String logPrefix = "[UNKNOWN]";

    /**
     * Stays null until refreshAvailableSessions runs, and is set back to null whenever userUri is
     * null. getCurrentAvailableSessions hides the null from callers.
     */
    private List<PluginSession> availableSessions;

    /**
     * Set to the first available session by processInitialSessionState, or replaced through
     * setCurrentSession. It is not cleared when no sessions remain.
     */
    private PluginSession currentSession = null;
    
    /**
     * Static, so plugin initialization runs at most once per process however many helpers are
     * created.
     */
    private static boolean pluginsInitialized = false;

    private boolean pluginRolloutOpen;

    /**
     * Static pending choices for the SMS path. A dialog selection stores them before the
     * permission request, and the perform...PendingAction methods replay them later. Because they
     * are static, destroy on any instance clears them for all instances.
     */
    private static PluginDetails pendingShareExtension;

    private static ExtensionInfo pendingPluginInfo;

    private static String pendingPluginTechType;

    /**
     * Maps a file id to a PluginKeyValue whose key, value and label hold the plugin name, file
     * source and file type. Entries stay until sendPluginUXReport consumes them, and every access
     * is synchronized on the map.
     */
    private final static HashMap<String, PluginKeyValue> pluginMediaSources = new HashMap<>();

    /**
     * Constructor
     */
    public PluginFileTransferHelper(ChatSessionCallback listener, URI userUri, String logPrefix, boolean... autoCreate)
    {
        // The varargs flag makes subscription optional. new PluginFileTransferHelper(cb, uri,
        // "chat") only stores state and leaves create to the caller, while passing true as a
        // fourth argument subscribes at once.
        this.sessionListener = listener;
        this.userUri = userUri;
        // A prefix of "chat" becomes "[chat]", which is placed in front of every trace message of
        // this instance.
        this.logPrefix = "[" + logPrefix + "]";
        setPluginRolloutOpen(false);

        if (autoCreate.length > 0 && autoCreate[0])
            this.create();
    }

    /**
     * Method to subscribe the plugin listener
     */
    public void create(URI... userUri)
    {
        // An optional URI replaces the one given to the constructor, so the same instance can be
        // pointed at another user before it subscribes.
        if (userUri.length > 0)
            this.userUri = userUri[0];

        Logger.trace(TAG, logPrefix + "Subscribing PluginApi...");
        subscriptionId = PluginApi.subscribe(this);
    }

    /**
     * Method to load initial session
     */
    public void resume()
    {
        // Loads the current sessions and reports the first one, or reports that there are none, to
        // the listener.
        this.processInitialSessionState();
    }

    /**
     * Method to unsubscribe the plugin listener
     */
    public void destroy()
    {
        Logger.trace(TAG, logPrefix + "Unsubscribing PluginApi...");
        // Unsubscribes with the id saved by create. The steps below also drop the listener and the
        // static pending choices, so a later permission result has nothing left to replay.
        PluginApi.unsubscribe(subscriptionId);

        this.sessionListener = null;
        pendingShareExtension = null;
        pendingPluginInfo = null;
        pendingPluginTechType = null;
    }

    /**
     * Method to get the session view
     */
    public static Object loadSessionView(Activity activity, String sessionId, String mimeType)
    {
        return PluginApi.getSessionRemoteView(activity, sessionId, mimeType);
    }

    /**
     * Method to load the plugin items into the custom dialog list
     */
    static void addCreateObjectOptions(final DialogConfig.Builder builder, final Activity activity, final URI userUri, final boolean sms)
    {
        // An empty text means group object creation receives "" as its target address.
        populateCreateObjectOptions(builder, activity, userUri, "", sms);
    }

    /**
     * Method to load the plugin items into the custom dialog list
     */
    static void addCreateObjectOptionsWithText(final DialogConfig.Builder builder, final Activity activity, final URI userUri, final String text)
    {
        // The text is passed down as groupTarget. It becomes the destination address when the user
        // is a group chat, and it is never combined with the SMS path.
        populateCreateObjectOptions(builder, activity, userUri, text, false);
    }

    /**
     * Method to load the plugin items into the custom dialog list
     */
    private static void populateCreateObjectOptions(final DialogConfig.Builder builder, final Activity activity, final URI userUri, final String text, final boolean sms)
    {
        // The application context is used for the plugin lookups. The activity itself is kept for
        // permission requests and the fallback drawable.
        final Context context = activity.getApplicationContext();
        List<String> addedMimetypes = new ArrayList<>();

        final boolean isGroupChat = GroupChatUtils.isGroupChatURI(userUri);
        // The dialog is told whether the chat is a group. The same flag selects the group or
        // one-to-one support checks below.
        builder.setGroupChat(isGroupChat);

        // Runs before the plugin set is read, so that the set used below has already been checked
        // for missing files.
        PluginsInfoManager.getInstance().checkMissingFiles();
        Set<PluginDetails> allPlugins = PluginsInfoManager.getInstance().getPluginsSet();

        //Order the items, we want featured plugins first
        Set<PluginDetails> pluginsToShow = new CopyOnWriteArraySet<>();
        // CopyOnWriteArraySet keeps insertion order and ignores duplicates, so two passes give
        // featured plugins first. For example, with A (featured), B and C (featured), the first
        // pass adds A and C, the second adds B, and the order is A, C, B.
        for (PluginDetails pluginInAllPlugins : allPlugins)
        {
            // getFeatured returns a Boolean that may be null, so null counts as not featured in
            // both passes.
            if (pluginInAllPlugins.getFeatured() != null && pluginInAllPlugins.getFeatured())
            {
                pluginsToShow.add(pluginInAllPlugins);
            }
        }

        for (PluginDetails pluginInAllPlugins : allPlugins)
        {
            if (pluginInAllPlugins.getFeatured() != null && pluginInAllPlugins.getFeatured())
            {
                continue;
            }

            pluginsToShow.add(pluginInAllPlugins);
        }

        // Each plugin is skipped unless it is enabled for the current version name, and is then
        // handled in one of three ways: as a share extension, as an installed plugin, or as a
        // placeholder that offers the store download.
        if (pluginsToShow.size() > 0)
        {

            for (final PluginDetails plugin : pluginsToShow)
            {
                //Check if plugin is enabled in this version

                if (plugin.isEnabled(ExtensionsManager.getVersionName()))
                {
                    //Check if this is a share plugin
                    if (plugin.isShareExtension())
                    {
                        //Check if the group / chat rules allow the plugin
                        if ((isGroupChat && plugin.isPlaceholderAvailableForGroupChat(ExtensionsManager.getVersionName()))
                                || (!isGroupChat && plugin.isPlaceholderAvailableForChat(ExtensionsManager.getVersionName())))
                            addSharePluginOption(builder, activity, context, addedMimetypes, plugin, sms);
                    }
                    //This is a "regular" plugin
                    else
                    {
                        // A non-null ExtensionInfo means the plugin is installed and its extension
                        // info could be read. Only then can object creation be started directly.
                        ExtensionInfo extensionInfo = ExtensionsManager.getInstance(context)
                                .getExtensionInfo(plugin.getMimetype());

                        //Check if the plugin is installed and has all the mandatory params
                        if (extensionInfo != null)
                        {
                            //Check if the group / chat rules allow the plugin
                            if ((isGroupChat && PluginUtils.hasGroupChatSupport(context, extensionInfo))
                                    || (!isGroupChat && PluginUtils.hasChatSupport(context, extensionInfo)))
                            {
                                // Label and icon come from the plugin placeholder where possible.
                                // The entry is only added when the installed plugin declares
                                // support for this chat type.
                                String objectText = PluginApi.getPluginCreateObjectText(extensionInfo);

                                FileStorePath logoFilePath = new FileStorePath(plugin.getPlaceholderLogo(), FileStorePath.View.ORIGINAL);

                                Drawable drawable = null;
                                try
                                {
                                    // Loading the logo from file can run out of memory. The error
                                    // is caught so that one large logo does not stop the rest of
                                    // the list from loading, and the drawable is left null.
                                    drawable = Drawable.createFromPath(FileStore.fullpath(logoFilePath));
                                }
                                catch (OutOfMemoryError e)
                                {
                                    Logger.debug(TAG, "loadCreateObjectListOptions OutOfMemoryError creating drawable from path! extensionInfo not null");
                                }

                                // The drawable falls back in order: placeholder logo file, then
                                // the icon supplied by the installed plugin, then the built-in
                                // add-on icon.
                                if (drawable == null)
                                    drawable = PluginApi.getPluginCreateObjectIcon(extensionInfo);

                                if (drawable == null)
                                    drawable = ContextCompat.getDrawable(activity, R.drawable.vf_ic_add_on);

                                // Featured is read with Boolean.TRUE.equals, so a null flag gives
                                // false.
                                addPluginOption(activity, builder, objectText, drawable, userUri, extensionInfo, Boolean.TRUE.equals(plugin.getFeatured()),
                                        text, plugin.getPlaceholderColour(), plugin.isAllowedDuringCall(), sms);
                            }

                            //Track the mimetype of the listed plugin
                            addedMimetypes.add(extensionInfo.mimetype);

                        }
                        else
                        {
                            //Check if the group / chat rules allow the plugin, even if the plugin
                            //is not installed
                            if ((isGroupChat && plugin.isPlaceholderAvailableForGroupChat(ExtensionsManager.getVersionName()))
                                    || (!isGroupChat && plugin.isPlaceholderAvailableForChat(ExtensionsManager.getVersionName())))
                            {
                                // Plugin is not installed. If the placeholder is allowed for this
                                // chat type, it is still listed, with an icon that falls back from
                                // the logo file to the add-on icon.
                                FileStorePath logoFilePath = new FileStorePath(plugin.getPlaceholderLogo(), FileStorePath.View.ORIGINAL);
                                Drawable drawable = null;
                                try
                                {
                                    drawable = Drawable.createFromPath(FileStore.fullpath(logoFilePath));
                                }
                                catch (OutOfMemoryError e)
                                {
                                    Logger.debug(TAG, "loadCreateObjectListOptions OutOfMemoryError creating drawable from path! extensionInfo is null");
                                }

                                if (drawable == null)
                                    drawable = ContextCompat.getDrawable(activity, R.drawable.vf_ic_add_on);

                                builder.addPluginItem(plugin.getPlaceholderTitle(), drawable, new SelectionListener()
                                {
                                    @Override
                                    public void onSelection(final DialogFragment dialog)
                                    {
                                        DialogManager.dismissDialog(dialog);
                                        if (sms)
                                        {
                                            // In SMS chats the plugin is stored first and the SMS
                                            // permission is requested with request code 61.
                                            // performDownloadPluginPendingAction can then show the
                                            // download dialog for it.
                                            pendingShareExtension = plugin;
                                            PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_SMS, 61);
                                        }
                                        else
                                        {
                                            showDownloadPluginDialog(activity, plugin);
                                        }

                                    }
                                }, plugin.getFeatured(), plugin.getPlaceholderColour(), plugin.isAllowedDuringCall());

                                // Only placeholders that passed the chat-type check are recorded
                                // here.
                                addedMimetypes.add(plugin.getMimetype());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the dialog entry for a share extension. Its title and logo always come from the
     * placeholder data, and the built-in add-on icon is used when the logo file cannot be decoded.
     */
    private static void addSharePluginOption(final DialogConfig.Builder builder, final Activity activity, Context context, List<String> addedMimetypes, final PluginDetails plugin, final boolean sms)
    {
        String objectText;
        Drawable drawable;

        FileStorePath logoFilePath = new FileStorePath(plugin.getPlaceholderLogo(), FileStorePath.View.ORIGINAL);
        drawable = Drawable.createFromPath(FileStore.fullpath(logoFilePath));
        if (drawable == null)
        {
            drawable = ContextCompat.getDrawable(context, R.drawable.vf_ic_add_on);
        }
        objectText = plugin.getPlaceholderTitle();

        addedMimetypes.add(plugin.getMimetype());

        builder.addPluginItem(objectText, drawable, new SelectionListener()
        {
            @Override
            public void onSelection(final DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                // The SMS path stores the plugin and requests the SMS permission with request code
                // 60. performShareExtensionPendingAction later launches it. Any other chat
                // launches it directly.
                if (sms)
                {
                    pendingShareExtension = plugin;
                    PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_SMS, 60);
                }
                else
                {
                    launchShareExtension(activity, plugin);
                }
            }
        }, plugin.getFeatured(), plugin.getPlaceholderColour(), plugin.isAllowedDuringCall());
    }

    /**
     * Adds an entry for an installed plugin. The chat type used for creation is read from the
     * builder's tech action only at selection time, not when the entry is added.
     */
    private static void addPluginOption(final Activity activity, final DialogConfig.Builder builder, String objectText, Drawable drawable, final URI userUri, final ExtensionInfo extensionInfo, boolean isPluginFeatured, final String groupTarget, String placeholderColour, boolean allowedDuringCall, final boolean sms)
    {
        builder.addItem(objectText, drawable, new SelectionListener()
        {
            @Override
            public void onSelection(final DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                if (sms)
                {
                    // The permission request (code 62) is issued before the pending fields are
                    // set. Both happen in the same click handler, so they are set by the time
                    // performPluginPendingAction can run.
                    PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_SMS, 62);
                    pendingPluginInfo = extensionInfo;
                    // pendingPluginTechType holds the group target text, not a tech type.
                    // performPluginPendingAction passes it back as groupTarget.
                    pendingPluginTechType = groupTarget;
                }
                else
                {
                    startPluginObjectCreation(activity, userUri, builder.getTechAction().getTechType(), extensionInfo, groupTarget);
                }

            }
        }, "isPlugin", placeholderColour, isPluginFeatured, allowedDuringCall);
    }

    /**
     * Replays a share extension choice held back for the SMS permission. It does nothing if none
     * is pending, and pendingShareExtension is not cleared here.
     */
    public void performShareExtensionPendingAction(final Activity activity)
    {
        if (pendingShareExtension != null)
        {
            launchShareExtension(activity, pendingShareExtension);
        }
    }

    /**
     * Shares pendingShareExtension with the share path. It shows the download dialog for whichever
     * plugin was last stored, whether it came from a placeholder or from a share entry.
     */
    public void performDownloadPluginPendingAction(final Context context)
    {
        if (pendingShareExtension != null)
        {
            showDownloadPluginDialog(context, pendingShareExtension);
        }
    }

    /**
     * The chat type is supplied by the caller here, while the direct path reads it from the dialog
     * builder.
     */
    public void performPluginPendingAction(final Activity activity, final URI userUri, String youtubeChatType)
    {
        if (pendingPluginInfo != null)
        {
            startPluginObjectCreation(activity, userUri, youtubeChatType, pendingPluginInfo, pendingPluginTechType);
        }
    }

    private static void launchShareExtension(final Activity activity, final PluginDetails pluginItem)
    {
        final Context context = activity.getApplicationContext();
        // Only the "dropbox" id has an action here. It opens the Dropbox chooser with request code
        // 58, or falls back to the download dialog when the chooser is not available. An installed
        // share extension with any other id leads to no call.
        if (PluginUtils.isShareExtensionInstalled(context, TAG, pluginItem))
        {
            Logger.debug(TAG, "Share extension " + pluginItem.getId() + " is installed");
            if (pluginItem.getId().equals("dropbox"))
            {
                if (CloudStorageManager.getInstance().isDropboxChooserAvailable(context))
                {
                    Logger.debug(TAG, "Opening chooser");
                    activity.startActivityForResult(IntentUtils.openDropboxChooser(), 58);
                }
                else
                {
                    Logger.debug(TAG, "Chooser not available");
                    showDownloadPluginDialog(activity, pluginItem);
                }
            }
        }
        else
        {
            showDownloadPluginDialog(activity, pluginItem);
        }
    }

    private static void startPluginObjectCreation(final Activity activity, final URI userUri,
                                                  final String chatType, final ExtensionInfo extensionInfo, final String groupTarget)
    {
        // Capabilities for userUri are fetched asynchronously. Everything after this, including
        // the blocked-contact check and the creation call, runs inside the callback.
        COMLibApp.comLibInstance().apis().capability().retrieveCapabilities(new CapabilityAPI.CapabilitiesCallback()
        {
            @Override
            public void onCapabilities(final Capabilities capabilities)
            {

                // The blocked-contact check runs only when the caller is the message composer.
                if (activity instanceof MessageComposerActivity)
                {
                    final List<URI> uris = new ArrayList<>();
                    uris.add(userUri);
                    int blockedNumbers = BlacklistManager.getInstance().blockedNumbersCount(uris);
                    if (blockedNumbers > 0)
                    {
                        // Any blocked number pauses the flow on an unblock dialog. Its Runnable
                        // calls onCapabilities again with the same capabilities, so the creation
                        // resumes without a second capability request once the dialog allows it.
                        ContactBlockHelper.setUnblockContactsAction("send-chat");
                        ContactBlockHelper.showBlockedContactComposerDialog(activity, uris, blockedNumbers, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onCapabilities(capabilities);
                            }
                        });
                        return;
                    }
                }

                // Any chat type other than "CHAT" needs this app to be the default SMS app.
                // Otherwise the user is asked to change the default and no object is created on
                // this call.
                if (!KitKatHelper.isDefaultSmsApp(activity) && !chatType.equals("CHAT"))
                {
                    AppUtils.requestChangeSmsDefaultApp(activity);
                }
                else
                {

                    final String[] contentTypes;

                    //if capabilities request failed - use the basic content types
                    if (capabilities == null)
                    {
                        contentTypes = com.calmetra.wmc.capabilities.Capabilities.getBasicContentTypes();
                        if ((ChatbotsUtils.isChatbotURI(userUri) && !ChatbotsSettingsManager.getInstance().hasSmsFallback()) || GroupChatUtils.isGroupChatURI(userUri))
                        {
                            PluginManager.getInstance().setHasChat(true);
                        }
                        else
                        {
                            PluginManager.getInstance().setHasChat(false);
                        }
                    }
                    else
                    // Otherwise use the contact capabilities
                    {
                        com.calmetra.wmc.capabilities.Capabilities c = new com.calmetra.wmc.capabilities.Capabilities(capabilities);
                        // Chatbots without SMS fallback and group chats always count as chat. A
                        // one-to-one contact counts only if its capabilities include file
                        // transfer.
                        if (ChatbotsUtils.isChatbotURI(userUri) && !ChatbotsSettingsManager.getInstance().hasSmsFallback())
                        {
                            PluginManager.getInstance().setHasChat(true);
                        }
                        else if (GroupChatUtils.isGroupChatURI(userUri))
                        {
                            PluginManager.getInstance().setHasChat(true);
                        }
                        else
                        {
                            PluginManager.getInstance().setHasChat(c.hasFileTransfer());
                        }

                        //use the basic content types if the contact is offline or application is unregistered
                        if (c.isOnline() && ControlManager.getInstance().isRegistered())
                        {
                            contentTypes = c.getCapabilitiesContentTypes();
                        }
                        else
                        {
                            contentTypes = com.calmetra.wmc.capabilities.Capabilities.getBasicContentTypes();
                        }
                    }

                    final ExtensionsManager instance = ExtensionsManager.getInstance(activity);
                    // ExtensionsManager picks the mimetype, from the chosen content types, that
                    // best matches what the plugin creates.
                    String bestMimetype = instance.bestMimetypeMatch(contentTypes, extensionInfo.mimetype);

                    String destAddress = "";
                    // Groups are addressed with the group target text passed in. One-to-one chats
                    // are addressed by the tel-formatted form of userUri. With a null userUri the
                    // address stays "".
                    if (userUri != null)
                        if (GroupChatUtils.isGroupChatURI(userUri))
                            destAddress = groupTarget;
                        else
                            destAddress = AppUtils.getTelFormatUri(userUri);

                    //Start object creation on the plugin
                    if (activity != null && userUri != null)
                    {
                        // startCreateObjectAction returns false when the plugin could not be
                        // started. The toast goes through runOnUiThread so it is shown on the UI
                        // thread whichever thread delivers the callback.
                        if (!PluginApi.startCreateObjectAction(activity, extensionInfo, destAddress, bestMimetype))
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(activity, "Error Creating object!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            }
        }, userUri);
    }

    public static void showDownloadPluginDialog(final Context context, final PluginDetails plugin)
    {
        // Opening the prompt marks the plugin as no longer new, even if the user then cancels.
        PluginsInfoManager.getInstance().setPluginIsNew(plugin.getId(), false);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom_dialog_plugin_header, null);

        ImageView iconView = ((ImageView) view.findViewById(R.id.iv_icon));
        //Set logo
        FileStorePath logoFilePath = new FileStorePath(plugin.getPlaceholderLogo(), FileStorePath.View.ORIGINAL);
        Drawable drawable = Drawable.createFromPath(FileStore.fullpath(logoFilePath));
        if (drawable == null)
        {
            drawable = ContextCompat.getDrawable(context, R.drawable.vf_ic_add_on);
        }
        iconView.setImageDrawable(drawable);

        String colour = plugin.getPlaceholderColour();
        //Set background, check if we have one to set, if not we use the default
        if (!TextUtils.isEmpty(colour))
        {
            if (!colour.startsWith("#"))
                colour = "#" + colour;

            ShapeDrawable bgDrawable = new ShapeDrawable(new OvalShape());
            bgDrawable.getPaint().setColor(Color.parseColor(colour));
            bgDrawable.getPaint().setAntiAlias(true);
            // setBackground exists only from Jelly Bean on. Older versions use the deprecated
            // setBackgroundDrawable.
            if (AppUtils.hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN))
            {
                iconView.setBackground(bgDrawable);
            }
            else
            {
                iconView.setBackgroundDrawable(bgDrawable);
            }
        }

        TextView pluginTitle = ((TextView) view.findViewById(R.id.tv_plugin_name));
        pluginTitle.setText(plugin.getStoreTitle());

        SelectionListener onDownloadPlugin = new SelectionListener()
        {
            @Override
            public void onSelection(final DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                // The positive button opens the plugin's store link with ACTION_VIEW, started from
                // the context given to this method.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(plugin.getPlayStoreUrl())));
            }
        };

        SelectionListener onCancel = new SelectionListener()
        {
            @Override
            public void onSelection(final DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
            }
        };

        final DialogConfig cancel = new DialogConfig.Builder(0, 2)
                .dialogId("download plugin dialog")
                .title(context.getString(R.string.dialog_plugin_download_title))
                .message(plugin.getDescription())
                .externalView(view)
                .addButton(context.getString(R.string.dialog_plugin_positive_button), 0, onDownloadPlugin)
                .addButton(context.getString(R.string.dialog_cancel), 2, onCancel)
                .build();

        DialogManager.createDialog(cancel);
    }

    //Initialize plugins once the app is in foreground and the wizard and splash screen were shown
    public static void initializePlugins(Context context, boolean checkConditions)
    {
        // Every condition must hold: plugins enabled in resources, not yet initialized, app in
        // foreground, and both the wizard and the splash screen already shown. If one fails, a
        // later call can try again.
        if (context.getResources().getBoolean(R.bool.plugins_active) && !pluginsInitialized && PlatformService.getInstance().isAppForeground()
                && PreferencesHelper.hasWizardBeenShown(context)
                && PreferencesHelper.hasSplashScreenBeenShown(context))
        {
            // The flag is set before the plugin layer starts, so a call made while it is starting
            // does not start it twice.
            pluginsInitialized = true;

            PluginApi.initializePlugins(context);

            //Register the supported content types
            COMLibApp.comLibInstance().apis().capabilityExtensions().registerContentTypes(
                    ExtensionsManager.getInstance(context).getCapabilitiesList(context));
        }
    }

    //Check if a file transfer is a plugin object
    public static boolean isPluginFileTransfer(Context context, FileTransferInfo fti)
    {
        if (context.getResources().getBoolean(R.bool.plugins_active))
        {
            // With plugins active, a transfer is a plugin object when its major type starts with
            // "gsma-extension" or it is a Dropbox type. With plugins inactive, it never is.
            return fti.getFileType().getMajortype().startsWith("gsma-extension") ||
                    MediaTypeUtils.isDropboxType(fti.getFileType());
        }

        return false;
    }

    //Load plugins settings
    public static void loadSettingsListOptions()
    {
        // The plugin settings are cleared first and then rebuilt from the current list, so plugins
        // that are no longer present drop out.
        SettingsRegistryProvider.getInstance().clearPluginSettings();

        List<PluginExtensionInfo> pluginList = PluginApi.getSettingsList();
        for (final PluginExtensionInfo settingInfo : pluginList)
        {
            StateChangedHandler settingsManagerAction = null;
            // plugins from other packages get a shortcut to their application details
            if (!settingInfo.packageName.equals(WmcApplication.getContext().getPackageName()))
            {
                settingsManagerAction = new StateChangedHandler()
                {
                    @Override
                    public boolean onStateChanged(final android.support.v4.app.FragmentActivity w, final BaseAdapter adapter,
                                                  final Object newStateValue)
                    {
                        if (w != null)
                        {
                            Intent packagePermIntentJB = new Intent();
                            packagePermIntentJB.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            packagePermIntentJB.setData(Uri.fromParts("package", settingInfo.packageName, null));
                            w.startActivity(packagePermIntentJB);
                        }

                        return true;
                    }
                };
            }

            SettingItem settingItem = new SettingItem(
                    PluginApi.getPluginCreateObjectText(settingInfo),
                    null,
                    null,
                    -1,
                    -1,
                    0,
                    1000,
                    "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM",
                    new SparseArray<SettingItem>(),
                    new StateChangedHandler()
                    {
                        @Override
                        public boolean onStateChanged(FragmentActivity w, BaseAdapter adapter, Object newStateValue)
                        {
                            // A tap starts the plugin's own settings screen. A failure is only
                            // logged, and the handler returns true in either case.
                            if (w != null)
                            {
                                // start setting plugin
                                boolean settingSuccess = PluginApi.startSettingAction(w, settingInfo);
                                Logger.debug(TAG, "Setting pressed | success = " + settingSuccess);
                                if (!settingSuccess)
                                    Logger.debug(TAG, "Unable to open plugin setting.");
                            }
                            return true;
                        }
                    },
                    true,
                    settingInfo.label,
                    settingsManagerAction);

            // Items that are already registered are updated instead of added again.
            if (!SettingsRegistryProvider.getInstance().hasSetting(settingItem))
            {
                SettingsRegistryProvider.getInstance().addSetting(settingItem);
            }
            else
            {
                SettingsRegistryProvider.getInstance().updateSetting(settingItem);
            }
        }
    }

    //Check if a plugin object is being deleted
    public void checkForPluginDelete(MessageItem2 balloonEntry, Activity activity)
    {
        if (balloonEntry instanceof PluginMessageEntry)
        {
            PluginMessageEntry pme = (PluginMessageEntry) balloonEntry;
            // Only entries of type 2 are passed on, and the HistoryEntry overload checks the same
            // type again before casting.
            if (pme.getEntry().getHistoryId().getEntryType() == 2)
            {
                checkForPluginDelete(pme.getEntry(), activity);
            }
        }
    }

    //Check if a plugin object is being deleted
    public void checkForPluginDelete(HistoryEntry entry, Activity activity)
    {
        if (entry.getHistoryId().getEntryType() == 2)
        {
            // This cast relies on type-2 entries being HistoryEntryData whose data is a
            // FileTransferInfo. A null data object is skipped.
            FileTransferInfo fti = (FileTransferInfo) ((HistoryEntryData) entry).getData();
            if (fti != null)
            {
                if (PluginFileTransferHelper.isPluginFileTransfer(activity.getApplicationContext(), fti))
                {
                    String objectFilePath;
                    // Base64-stored paths hold the object path itself as encoded bytes, and a
                    // failed extract stops the delete. Other paths are resolved to a full
                    // FileStore path.
                    if (FileStore.isBase64(fti.getFilePath()))
                    {
                        byte[] data = FileStoreBase64.extract(fti.getFilePath());
                        if (data == null)
                        {
                            return;
                        }
                        objectFilePath = new String(data);
                    }
                    else
                    {
                        objectFilePath = FileStore.fullpath(fti.getFilePath());
                    }

                    // The plugin is told which object to delete, identified by the file's content
                    // type and the resolved path.
                    PluginApi.startDeleteObject(activity, fti.getFileType().toString(), objectFilePath);
                }
            }
        }
    }

    /**
     * Method to process the initial state of the current plugin sessions
     */
    public void processInitialSessionState()
    {
        refreshAvailableSessions();

        // A null or empty list leads to noSessionsAvailable. Otherwise the first session becomes
        // current and is reported as started.
        if (availableSessions == null || availableSessions.size() == 0)
        {
            if (sessionListener != null)
                sessionListener.noSessionsAvailable();
        }
        else
        {
            // take the first available session and notify the listener
            currentSession = availableSessions.get(0);
            if (sessionListener != null)
                sessionListener.onSessionStarted(currentSession);
        }
    }

    private void refreshAvailableSessions()
    {
        // Reset first, so a null userUri leaves the list null instead of keeping the sessions of
        // an earlier user.
        availableSessions = null;

        if (userUri != null)
            availableSessions = PluginApi.getCurrentAvailableSessions(PluginUtils.getUserId(userUri));
    }

    /**
     * Returns the current available plugin sessions
     *
     * @return The {@link List} of current available {@link PluginSession}
     */
    public List<PluginSession> getCurrentAvailableSessions()
    {
        // A fresh empty list stands in for null, so callers need no null check. A non-null result
        // is the internal list itself.
        return (availableSessions == null) ? new ArrayList<PluginSession>() : availableSessions;
    }

    public PluginSession getCurrentSession()
    {
        return currentSession;
    }

    public void setCurrentSession(PluginSession currentSession)
    {
        this.currentSession = currentSession;
    }

    /**
     * Listener method to be notified whenever a modified message is received
     */
    @Override
    public void onModifiedMessageReceived(final String sessionId, String fromId, String fileTransferId, String contentType, String asyncId, String pluginPackage, Integer remoteState, String pluginTitle,
                                          String pluginDescription, String messageText,
                                          final Bundle pluginParms)
    {
        // Forwarded without filtering by user id, unlike the session callbacks.
        if (sessionListener != null)
            sessionListener.onModifiedMessageReceived(sessionId, fromId, fileTransferId, contentType, asyncId, pluginPackage, remoteState, pluginTitle, pluginDescription, messageText, pluginParms);
    }

    @Override
    public void onSessionStarted(PluginSession session)
    {
        Logger.trace(TAG, logPrefix + "Plugin callback triggered: onSessionStarted-> " +
                "sessionId:" + session.getSessionId() +
                " | userId:" + session.getUserId() +
                " | title:" + session.getSessionTitle() +
                " | subtitle:" + session.getSessionSubtitle() +
                " | mimetype:" + session.getMimeType());

        // The list is refreshed for every started session, even one for another user, before the
        // user-id filter below is applied.
        refreshAvailableSessions();

        if (userUri != null)
        {
            String formattedUserId = PluginUtils.getUserId(userUri);
            // A session with an empty user id matches every chat. Otherwise it must match this
            // user's formatted id, so other users' sessions are not forwarded.
            if (TextUtils.isEmpty(session.getUserId()) || formattedUserId.equals(session.getUserId()))
            {
                if (sessionListener != null)
                    sessionListener.onSessionStarted(session);
            }
        }
    }

    @Override
    public void onSessionChanged(PluginSession session)
    {
        Logger.trace(TAG, logPrefix + "Plugin callback triggered: onSessionChanged-> " +
                "sessionId:" + session.getSessionId() +
                " | userId:" + session.getUserId() +
                " | title:" + session.getSessionTitle() +
                " | subtitle:" + session.getSessionSubtitle() +
                " | mimetype:" + session.getMimeType());

        // Uses the same user-id filter as onSessionStarted, but does not refresh the session list.
        if (userUri != null)
        {
            String formattedUserId = PluginUtils.getUserId(userUri);
            if (TextUtils.isEmpty(session.getUserId()) || formattedUserId.equals(session.getUserId()))
            {
                if (sessionListener != null)
                    sessionListener.onSessionChanged(session);
            }
        }
    }

    @Override
    public void onSessionClosed(PluginSession session)
    {
        Logger.trace(TAG, logPrefix + "Plugin callback triggered: onSessionClosed-> " +
                "sessionId:" + session.getSessionId() +
                " | userId:" + session.getUserId() +
                " | title:" + session.getSessionTitle() +
                " | subtitle:" + session.getSessionSubtitle() +
                " | mimetype:" + session.getMimeType());

        if (userUri != null)
        {
            String formattedUserId = PluginUtils.getUserId(userUri);
            // A matching close re-runs the initial state, so the next remaining session becomes
            // current, or the listener hears that none are left.
            if (TextUtils.isEmpty(session.getUserId()) || formattedUserId.equals(session.getUserId()))
                processInitialSessionState();
        }
    }

    @Override
    public void onRemoteViews(final String sessionId, final String mimetype, final RemoteViews remoteViews)
    {
        Logger.trace(TAG, logPrefix + "Plugin callback triggered: onRemoteViews-> " + "sessionId : " + sessionId + " | mimetype : " + mimetype + " | remoteViews : " + remoteViews);

        // Forwarded as is, without a user-id filter.
        if (sessionListener != null)
            sessionListener.remoteViews(sessionId, mimetype, remoteViews);
    }

    @Override
    public void onObjectReceived(final String pluginId, final String originalId, final String mimetype)
    {
        Logger.trace(TAG, logPrefix + "Plugin callback triggered: onObjectReceived-> " + "pluginId : " + pluginId + " | originalId : " + originalId + " | mimetype : " + mimetype);

        if (sessionListener != null)
            sessionListener.objectReceived(pluginId, originalId, mimetype);
    }

    @Override
    public void onCreateObject(String extensionMimetype, String objectMimetype, String text, String extensionId, String sessionId, String objectFilePath)
    {
        Logger.trace(TAG, logPrefix + "Plugin callback triggered: onCreateObject-> " + "extensionId : " + extensionId + " | text : " + text + " | extensionMimetype : " + extensionMimetype + " | objectMimetype : " + objectMimetype);

        // Hands the created object to the listener, which receives the plugin's text, ids and the
        // object file path.
        if (sessionListener != null)
            sessionListener.createObject(extensionMimetype, objectMimetype, text, extensionId, sessionId, objectFilePath);
    }

    @Override
    public void onRemoteSessionViews(final String sessionId, final String mimetype, final RemoteViews remoteViews, final String url)
    {
        Logger.trace(TAG, logPrefix + "Plugin callback triggered: onRemoteSessionViews-> " + "sessionId : " + sessionId + " | mimetype : " + mimetype + " | remoteViews : " + remoteViews + " | url : " + url);

        if (sessionListener != null)
            sessionListener.remoteSessionViews(sessionId, mimetype, remoteViews, url);
    }

    /**
     * @return true if the plugin rollout is open, false otherwise
     */
    public boolean isPluginRolloutOpen()
    {
        // Starts false from the constructor. Nothing in this class changes it except the setter.
        return pluginRolloutOpen;
    }

    /**
     * Set if the plugin rollout is open
     *
     * @param pluginRolloutOpen true if the plugin rollout is open, false otherwise
     */
    public void setPluginRolloutOpen(boolean pluginRolloutOpen)
    {
        this.pluginRolloutOpen = pluginRolloutOpen;
    }

    /**
     * The PluginKeyValue fields are reused: the plugin name goes in key, the file source in value
     * and the file type in label. Adding the same fileId twice keeps only the later entry.
     */
    public static void addPluginMediaSource(String fileId, String pluginName, String fileSource, String fileType)
    {
        PluginKeyValue pluginKeyValue = new PluginKeyValue();
        pluginKeyValue.key = pluginName;
        pluginKeyValue.value = fileSource;
        pluginKeyValue.label = fileType;

        synchronized (pluginMediaSources)
        {
            pluginMediaSources.put(fileId, pluginKeyValue);
        }
    }

    public static void sendPluginUXReport(String fileId, String fileTransferId)
    {
        synchronized (pluginMediaSources)
        {
            // A report is sent only for file ids that were added before. For example, after
            // addPluginMediaSource("f1", …) a call with "f1" sends one event and removes the
            // entry, so a second call sends nothing.
            if (pluginMediaSources.containsKey(fileId))
            {
                PluginKeyValue pluginKeyValue = pluginMediaSources.get(fileId);
                Logger.debug(TAG, "Sending Plugin UX Report -> " +
                        "plugin-name: " + pluginKeyValue.key +
                        " file-transfer-id: " + fileTransferId +
                        " transport: " + pluginKeyValue.value +
                        " chat-type: " + pluginKeyValue.label);

                // The UX event is sent inside the synchronized block, so the check, the send and
                // the removal cannot interleave with another report for the same id.
                UxReportEvents.sendPluginTextContentSendEvent(pluginKeyValue.key,
                        fileTransferId,
                        pluginKeyValue.value,
                        pluginKeyValue.label);

                pluginMediaSources.remove(fileId);
            }
        }
    }
}
