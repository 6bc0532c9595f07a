/*
 * Keeps file-transfer and sharing settings up to date from configuration events, starts outgoing
 * transfers, and turns transfer events into status-bar notifications, chat heads and plugin
 * hand-offs. The constructor's config callback writes the fields that the getters return. Until
 * the first event, those fields hold their defaults. setFileTransferNotifications waits for the IM
 * service's subscribe event and then registers the incoming, state and progress callbacks.
 * Incoming and state events go through showNotification. Progress events only refresh transfers
 * already tracked in ftMessagesNotifications, and that list is filled and pruned by
 * showFileTransferNotification. A media source recorded for a peer is reported once, when an
 * outgoing transfer to that peer reaches the connecting state, and is then dropped.
 */
package com.calmetra.wmc.filetransfer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionManagerProvider;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.FileManagerAPI;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.dortatra.wcl.util.KitKatHelper;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.database.dao.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.GroupChatMuteNotification;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.INotificationEvents;
import com.calmetra.wmc.notifications.Notification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.plugin.PluginAPI;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.ImageResize;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.uxreport.UXReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Every configurable field starts at a hard-coded default, and the config callback sets the same
 * default again whenever its key is missing, so the getters return a value before any
 * configuration arrives.
 */
public class FileTransferManagerImpl implements IFileTransferManager {

    private final static String TAG = "FileTransferImpl";

    /**
     * Module key passed to ModuleManager.getPackageName in showNotification; the module it
     * resolves supplies the display_notifications_* flags that gate notifications.
     */
    private static final String TAG_PKG = "Recent";

    /**
     * The send media source according UX report. Null value is specified in
     * case of from Composer, otherwise the peer user will be used.
     */
    private String mComposerFileTransferMediaSource = null;

    /**
     * Maps a remote URI, which is the peer username at lookup time, to the media source recorded
     * for it. An entry is removed as soon as it is reported, so each recorded source is sent at
     * most once.
     */
    private final HashMap<String, String> mFileTransferMediaSourceUris = new HashMap<>();

    /**
     * Transfers whose notification is being tracked. Entries are matched by id in
     * updateFileTransferProgressNotification and showFileTransferNotification. An entry is removed
     * when an event arrives while its stored state is outside idle, pending-accept, transferring
     * and queued.
     */
    private List<FileTransferInfo> ftMessagesNotifications = new LinkedList<>();

    /**
     * Returned by isFileTransferAvailable; it falls back to true when the ftauth key is missing.
     */
    private boolean mFTAuth = true;

    /**
     * The maximum transfer size in bytes. 5242880 is 5 × 1024 × 1024. The configured value is in
     * kilobytes and is scaled by 1024, so a config value of 5120 gives the same default.
     */
    private int mFTMaxSize = 5242880;

    /**
     * The warning threshold in bytes, 2.5 × 1024 × 1024. It is configured in kilobytes and scaled
     * like mFTMaxSize.
     */
    private int mFTWarnSize = 2621440;

    private boolean mFTThumb = false;

    /**
     * Together with mFTCapAlwaysOn, this flag is one of the two ways
     * isFileTransferOfflineAvailable can return true.
     */
    private boolean mFTStoreAndForwardEnabled = false;

    private boolean mFTCapAlwaysOn = false;

    /**
     * Becomes true only when the HTTP content-server URI, user and password are all non-empty. It
     * is combined with both always-on flags in isFileTransferOfflineAvailable.
     */
    private boolean mFTOverHttpAvailable = false;

    private boolean mImCapAlwaysOn = true;

    private boolean mISAuth = true;

    /**
     * The default matches mFTMaxSize in bytes, but the configured maxsizeimageshare value is
     * stored as read, with no 1024 scaling.
     */
    private int mISMaxSize = 5242880;

    /**
     * The maximum video-share time returned by getVideoShareMaxTime; it falls back to 0 when the
     * key is missing.
     */
    private int mVSMaxTime = 0;

    /**
     * URI prefixes tested by startsWithContent. Any URI whose string form begins with one of them
     * counts as a match.
     */
    private final static String[] mPicasaProviders = new String[]{
            "content://com.google.android.gallery3d",
            "content://com.sec.android.gallery3d.provider",  //Samsung
            "content://com.google.android.apps.photos.content",
    };

    /**
     * URI prefixes tested by isKitKatProvider, using the same prefix rule as mPicasaProviders.
     */
    private final static String[] OTHER_PROVIDERS = new String[]{
            "content://com.android.providers.media.documents",
            "content://com.google.android.apps",
    };

    private final static int BYTE_TO_KBYTE = 1024;

    /**
     * Constant to define when notification should be updated
     */
    private static final int PROGRESS_CHANGE_REQUIRED_FOR_UPDATE_NOTIFICATION = 5;

    /**
     * Registers one callback that re-reads every setting on each configuration change, whether
     * local or not. Each key sits in its own try block, so a missing key resets only that field to
     * its default and logs it, while the other fields still take their configured values.
     */
    public FileTransferManagerImpl() {
        ConfigAPI.subscribeConfigChangedEvent(new ConfigAPI.ConfigChangedEventCallback() {
            @Override
            public void onConfigChangedEvent(Configuration configuration, boolean isLocal) {
                try {
                    mFTAuth = configuration.getBoolean("/application/services/ftauth");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/services/ftauthnot found ");
                    mFTAuth = true;
                }
                try {
                    // Kilobytes become bytes here; for example, a configured 2048 gives 2097152.
                    // The product is an int, so a configured value above 2097151 would wrap.
                    mFTMaxSize = 1024 *
                            configuration.getInt("/application/im/maxsizefiletr");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/im/maxsizefiletrnot found ");
                    mFTMaxSize = 5242880;
                }
                try {
                    // Scaled from kilobytes in the same way as the maximum size. A configured 1024
                    // gives 1048576 bytes.
                    mFTWarnSize = 1024 *
                            configuration.getInt("/application/im/ftwarnsize");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/im/ftwarnsizenot found ");
                    mFTWarnSize = 2621440;
                }
                try {
                    mFTThumb = configuration.getBoolean("/application/im/ftthumb");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/im/ftthumbnot found ");
                    mFTThumb = false;
                }
                try {
                    mFTStoreAndForwardEnabled =
                            configuration.getBoolean("/application/im/ftstandfwenabled");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/im/ftstandfwenablednot found ");
                    mFTStoreAndForwardEnabled = false;
                }
                try {
                    mFTCapAlwaysOn = configuration.getBoolean("/application/im/ftcapalwayson");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/im/ftcapalwaysonnot found ");
                    mFTCapAlwaysOn = false;
                }
                try {
                    String csURI = configuration.getString("/application/im/fthttpcsuri");
                    String csUsername = configuration.getString("/application/im/fthttpcsuser");
                    String csPassword = configuration.getString("/application/im/fthttpcspwd");
                    // An empty URI, user or password does not reset the flag. It keeps whatever an
                    // earlier event set, and only a missing key forces it to false.
                    if (!TextUtils.isEmpty(csURI) && !TextUtils.isEmpty(csUsername) && !TextUtils.isEmpty(csPassword)) {
                        mFTOverHttpAvailable = true;
                    }
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/im/ftthumbnot found ");
                    mFTOverHttpAvailable = false;
                }
                try {
                    mImCapAlwaysOn = configuration.getBoolean("/application/im/imcapalwayson");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/im/imcapalwaysonnot found ");
                    mImCapAlwaysOn = true;
                }
                try {
                    mISAuth = configuration.getBoolean("/application/services/isauth");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/services/isauthnot found ");
                    mISAuth = true;
                }
                try {
                    // Read without multiplying, unlike the file-transfer sizes above.
                    mISMaxSize = configuration.getInt("/application/ext/maxsizeimageshare");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/ext/maxsizeimagesharenot found ");
                    mISMaxSize = 5242880;
                }
                try {
                    mVSMaxTime = configuration.getInt("/application/ext/maxtimevideoshare");
                } catch (Configuration.ConfigNotFound e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                            "/application/ext/maxtimevideosharenot found ");
                    mVSMaxTime = 0;
                }
            }
        });
    }

    /**
     * Registers the file and thumbnail with FileManagerAPI when they exist and are not ORIGINAL
     * views. It then hands group URIs to sendGroupFileTransfer and starts one-to-one transfers
     * with a schema chosen from the technology.
     */
    @Override
    public void sendFileTransfer(URI uri, FileStorePath file, MediaType mediaType,
                                 FileStorePath thumbnail, ChatMessage.Tech technology) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "sendFileTransfer to=" + uri + ";file=" + FileStore.fullpath(file) + ";tech=" + technology);

        // Don't register if file belongs to original path
        if (file != null && file.getView() != FileStorePath.View.ORIGINAL
                && FileStore.exists(file)) {
            FileManagerAPI.registerFile(file);
        }
        if (thumbnail != null && thumbnail.getView() != FileStorePath.View.ORIGINAL
                && FileStore.exists(thumbnail)) {
            FileManagerAPI.registerFile(thumbnail);
        }

        // The group check happens before any schema conversion, because group URIs are converted
        // by ChatUtils.convertUri instead of URIUtils.convertURI.
        if (GroupChatUtils.isGroupChatURI(uri)) {
            sendGroupFileTransfer(uri, file, mediaType, thumbnail, technology);
        } else {
            // convertURI receives tempURI and its return value is ignored, so the schema change
            // must take effect on tempURI itself before startFileTransfer uses it.
            URI tempURI = new URI(uri);
            switch (technology) {
                case TECH_XMS:
                    // SMS when a download link is sent or the content is base64, otherwise MMS
                    URIUtils.Schema schema;
                    // SMS is chosen either when the download-link preference (looked up per
                    // sticker or non-sticker media) is on and the filename is not an MMS type, or
                    // when the file is base64 content. For example, a base64 file always goes as
                    // SMS; an image with the preference off goes as MMS.
                    if ((Preferences.getSmsWithDownloadLink(
                            WmcApplication.getContext(), MimeTypeUtils.isStickerType(mediaType)) &&
                            (!MimeTypeUtils.isMmsType(FileStore.filename(file)))) ||
                            FileStore.isBase64(file)) {
                        schema = URIUtils.Schema.SCHEMA_SMS;
                    } else {
                        schema = URIUtils.Schema.SCHEMA_MMS;
                    }
                    URIUtils.convertURI(tempURI, schema);
                    break;
                default:
                    // Every technology other than TECH_XMS sends to the tel-schema form of the
                    // URI.
                    URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_TEL);
                    break;
            }
            // The file and thumbnail are passed through unchanged; only the target URI has been
            // converted.
            FileTransferAPI.startFileTransfer(tempURI, file, mediaType, thumbnail);
        }

    }

    /**
     * Converts the group URI for the given technology and starts the transfer. This path registers
     * no files itself, so only callers coming through sendFileTransfer get the registration step.
     */
    @Override
    public void sendGroupFileTransfer(URI uri, FileStorePath file, MediaType mediaType,
                                      FileStorePath thumbnail, ChatMessage.Tech technology) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "sendGroupFileTransfer to=" + uri + ";file=" + FileStore.fullpath(file) + ";tech=" + technology);

        URI tempURI = new URI(uri);
        // The true argument is passed for every group transfer; its meaning lies inside
        // ChatUtils.convertUri.
        ChatUtils.convertUri(tempURI, technology, true);
        FileTransferAPI.startFileTransfer(tempURI, file, mediaType, thumbnail);

    }

    /**
     * Defers the file-transfer subscriptions until the IM service reports a subscribe event. Every
     * later subscribe event runs subscribeFileTransferNotifications again and registers the three
     * callbacks anew.
     */
    @Override
    public void setFileTransferNotifications() {
        // Subscribe to IM client state changes
        JoynService.addSubscriber(new INotificationEvents() {
            @Override
            public void onUnsubscribeEvent() {
                //Nothing to do in here
            }

            @Override
            public void onSubscribeEvent() {
                // The incoming, state and progress callbacks are all registered together here.
                subscribeFileTransferNotifications();
            }
        });
    }

    /**
     * Subscribe filetranfer event notifications
     */
    private void subscribeFileTransferNotifications() {
        // Subscribe to incoming file transfer
        FileTransferAPI
                .subscribeIncomingFileTransferEvent(new FileTransferAPI.EventFileTransferIncomingCallback() {
                    @Override
                    public void onEventIncomingFileTransfer(FileTransferInfo fileTransferInfo,
                                                            int errorCode) {
                        // An incoming transfer is skipped only when it is both a plugin transfer
                        // and already displayed; otherwise it is shown with incomingRequest set to
                        // true. The errorCode argument is not consulted.
                        if (!PluginController
                                .isPluginFileTransfer(WmcApplication.getContext(), fileTransferInfo) ||
                                !fileTransferInfo.isDisplayed())
                            showNotification(fileTransferInfo, true);
                    }
                });
        // Subscribe to Filetransfer state changed
        FileTransferAPI
                .subscribeFileTransferStateChangedEvent(new FileTransferAPI.EventFileTransferStateChangedCallback() {
                    @Override
                    public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
                        // Only an outgoing transfer entering CONNECTING triggers the media-source
                        // report, keyed by the peer username. Any entry recorded under another key
                        // stays in the map.
                        if (!fileTransferInfo.isIncoming() &&
                                fileTransferInfo.getState() == FileTransferInfo.State.FT_STATE_CONNECTING) {

                            // Report the media source of the outgoing file transfer
                            sendMediaSourceFileTransferEvent(fileTransferInfo.getPeer().getUsername(),
                                    fileTransferInfo.getNetworkId());

                        }
                        // Here incomingRequest is true only for an incoming plugin transfer that
                        // has just completed and has not been displayed. That flag decides whether
                        // showNotification adds a chat head and plays the in-chat sound.
                        showNotification(fileTransferInfo,
                                PluginController.isPluginFileTransfer(WmcApplication.getContext(),
                                        fileTransferInfo) &&
                                        fileTransferInfo.isIncoming() &&
                                        fileTransferInfo.getState() ==
                                                FileTransferInfo.State.FT_STATE_TRANSFERRED &&
                                        !fileTransferInfo.isDisplayed());

                        // The same condition as the notification flag above sends the received
                        // content to the extension manager, after the notification has been
                        // handled.
                        if (PluginController
                                .isPluginFileTransfer(WmcApplication.getContext(), fileTransferInfo) &&
                                fileTransferInfo.isIncoming() &&
                                fileTransferInfo.getState() ==
                                        FileTransferInfo.State.FT_STATE_TRANSFERRED &&
                                !fileTransferInfo.isDisplayed()) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                    "onEventFileTransferStateChanged | isPluginFileTransfer");
                            // Base64 content is decoded into a String, and that String is passed
                            // as both the consumer id and the text arguments of objectReceived.
                            if (FileStore.isBase64(fileTransferInfo.getFilePath())) {
                                String base64Code =
                                        new String(FileStoreBase64.extract(fileTransferInfo.getFilePath()));

                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                        "calling objectReceived (base64) | userId : " + fileTransferInfo.getPeer().getUsername()
                                                + " | consumerId : " + base64Code + " | regExText : " + base64Code
                                                + " | mimeType : " + fileTransferInfo.getFileType().toString());

                                ExtensionsManager.getInstance(WmcApplication.getContext()).objectReceived(
                                        WmcApplication.getContext(),
                                        fileTransferInfo.getPeer().getUsername(),
                                        base64Code,
                                        base64Code,
                                        fileTransferInfo.getFileType().toString(),
                                        PluginAPI.getExtensionReceiver());

                            } else {
                                // For stored files, the full path is wrapped in a file-scheme Uri,
                                // and objectReceived gets both the path and the Uri.
                                Uri uri =
                                        Uri.fromFile(new File(FileStore.fullpath(fileTransferInfo.getFilePath())));

                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                        "calling objectReceived | userId : " + fileTransferInfo.getPeer().getUsername()
                                                + " | consumerId : " + fileTransferInfo.getPeer().getUsername()
                                                + " | filePath : " + FileStore.fullpath(fileTransferInfo.getFilePath()));

                                ExtensionsManager.getInstance(WmcApplication.getContext()).objectReceived(
                                        WmcApplication.getContext(),
                                        fileTransferInfo.getPeer().getUsername(),
                                        FileStore.fullpath(fileTransferInfo.getFilePath()),
                                        uri,
                                        ExtensionManagerProvider.class,
                                        PluginAPI.getExtensionReceiver());
                            }
                        }
                    }
                });

        // Subscribe to Filetransfer Progress
        FileTransferAPI
                .subscribeFileTransferProgressEvent(new FileTransferAPI.EventFileTransferProgressCallback() {
                    @Override
                    public void onEventFileTransferProgress(int fileTransferId, long totalSize,
                                                            long transferedSize) {
                        // Progress events carry only the id and sizes; the tracking list supplies
                        // the rest of the transfer's details.
                        updateFileTransferProgressNotification(fileTransferId, totalSize, transferedSize);
                    }
                });
    }

    /**
     * Show notifications (displays incoming image/filetransfer in status bar notification area)
     *
     * @param ftInfo          FileTransferInfo object
     * @param incomingRequest boolean value that identifies the present request,(incoming or outgoing):incoming <true> outgoing <false>
     */
    private void showNotification(final FileTransferInfo ftInfo, final boolean incomingRequest) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "showNotification | FileTransfer: incomingRequest=" + incomingRequest +
                        "; incoming=" + ftInfo.isIncoming() + "; state=" + ftInfo.getState() +
                        "; displayed=" + ftInfo.isDisplayed() + "; getTech=" + ftInfo.getTech());

        // The application context is captured as final, so the asynchronous group-info callbacks
        // below can use it.
        final Context context = WmcApplication.getContext();
        // The contact name is used for one-to-one notifications. Group paths replace it with the
        // group subject, or with a generic label when the subject is empty.
        String notificationName = ContactUtils.getContactName(ftInfo.getPeer());
        if (ftInfo.isIncoming()) {

            // A muted group chat stops here, before any chat head, sound or notification is
            // produced.
            if (GroupChatUtils.isGroupChatURI(ftInfo.getPeer())) {
                GroupChatMuteNotification muteNotification =
                        GroupChatMuteNotificationDatabaseAdapter.getInstance().read(
                                ftInfo.getPeer().getUsername());
                // A stored mute record only silences the chat when its shouldMute() returns true.
                // A missing record leaves notifications on.
                if (muteNotification != null && muteNotification.shouldMute()) {
                    // Don't display notification for muted group chat
                    return;
                }
            }

            // Do not send the notification if is already displayed
            // Check if application is the Default SMS app or not
            if ((ftInfo.isDisplayed() &&
                    ftInfo.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) ||
                    (ftInfo.getTech() == FileTransferInfo.Tech.FT_TECH_XMS &&
                            !KitKatHelper.isDefaultSmsApp(context)))
                return;

            // Chat heads are added only for the incomingRequest case. For a group, this waits on
            // the asynchronous group info so the head can show the subject.
            if (incomingRequest) {

                // Show chat head if enabled
                if (GroupChatUtils.isGroupChatURI(ftInfo.getPeer())) {
                    GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                        @Override
                        public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                            // An empty or missing group subject falls back to the generic
                            // group-chat string.
                            String chatSubject = TextUtils.isEmpty(groupChatInfo.getSubject()) ?
                                    context.getString(R.string.recent_start_group_chat) :
                                    groupChatInfo.getSubject();

                            String fileTransferMessage =
                                    FileTransferUtils.getNotificationMessageFromFile(context, ftInfo);

                            StatusNotificationManager.addChatHead(
                                    context, new ChatHead(ftInfo.getPeer(), chatSubject, fileTransferMessage));
                        }
                    }, ftInfo.getPeer());

                } else {
                    String fileTransferMessage =
                            FileTransferUtils.getNotificationMessageFromFile(context, ftInfo);

                    StatusNotificationManager.addChatHead(
                            context, new ChatHead(ftInfo.getPeer(), notificationName, fileTransferMessage));
                }
            }

            // The keyguard state lets notifications through while the phone is locked, even when
            // the open chat matches the transfer's peer.
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            // Get module name
            final String moduleName = ModuleManager.getPackageName(TAG_PKG);

            boolean displayNotificationForeground =
                    ModuleManager.isBoolArgumentEnabled(moduleName, "display_notifications_foreground");

            boolean displayNotificationBackground =
                    ModuleManager.isBoolArgumentEnabled(moduleName, "display_notifications_background");

            // The lock state is read once here for the gate below. The open-chat check that
            // follows reads it again from km.
            boolean isPhoneLocked = km.inKeyguardRestrictedInputMode();

            // Each of the first two clauses lets the notification through when the app is not in
            // the state its module flag covers (background or foreground), when that flag is on,
            // or when the phone is locked. The next two apply the user's background and foreground
            // preferences. The last clause needs the in-chat preference whatever the module flag
            // says.
            if ((displayNotificationBackground ||
                    !Utils.isApplicationSentToBackground(context) ||
                    isPhoneLocked) &&
                    (displayNotificationForeground ||
                            Utils.isApplicationSentToBackground(context) || isPhoneLocked) &&
                    (Preferences.hasNotificationInBackground(context) ||
                            !Utils.isApplicationSentToBackground(context)) &&
                    (Preferences.hasNotificationInForeground(context) ||
                            Utils.isApplicationSentToBackground(context)) &&
                    (!ModuleManager
                            .isBoolArgumentEnabled(moduleName, "display_notifications_chat") ?
                            Preferences.hasNotificationInChat(context) :
                            Preferences.hasNotificationInChat(context))) {

                // When the open chat matches the peer by hash code and the phone is unlocked, no
                // notification is posted. Only the in-chat sound plays, and only for
                // incomingRequest.
                if (ChatManager.getInstance().getCurrentChat() != null &&
                        ChatManager.getInstance().getCurrentChat().hashCode() ==
                                ftInfo.getPeer().hashCode() && !km.inKeyguardRestrictedInputMode()) {
                    if (incomingRequest)
                        StatusNotificationManager.playInChatNotificationSound(context);

                } else {
                    // Send Notification

                    // Check if FileTransfer is VCard
                    if (MimeTypeUtils.isVCardType(ftInfo.getFileName())) {
                        // A vCard from a group chat is announced only when the group-chat
                        // notification preference is on. With the preference off, nothing is
                        // shown.
                        if (GroupChatUtils.isGroupChatURI(ftInfo.getPeer())) {
                            if (Preferences.hasNotificationInGroupChat(context)) {
                                GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                                    @Override
                                    public void onGroupChatInfo(GroupChatInfo groupChatInfo) {

                                        String chatSubject = TextUtils.isEmpty(groupChatInfo.getSubject()) ?
                                                context.getString(R.string.recent_start_group_chat) :
                                                groupChatInfo.getSubject();

                                        // The participant ids and URIs are built from the same
                                        // participant list, so index i in each refers to the same
                                        // person. The group avatar builder relies on that.
                                        List<Long> participantsId =
                                                ChatUtils.getParticipantsIds(groupChatInfo.getParticipants());
                                        List<URI> participantsURIs =
                                                ChatUtils.getParticipantsURIs(groupChatInfo.getParticipants());

                                        // Passing true marks the notification as a group one,
                                        // which selects the group-chat intent and the group avatar
                                        // path.
                                        showVCardNotification(ftInfo, incomingRequest, chatSubject, true,
                                                participantsId, participantsURIs);

                                    }
                                }, ftInfo.getPeer());

                            }
                        } else
                            showVCardNotification(ftInfo, incomingRequest, notificationName, false, null, null);

                    } else {
                        // Non-vCard group transfers pass the same group-chat preference gate as
                        // vCards before any notification work.
                        if (GroupChatUtils.isGroupChatURI(ftInfo.getPeer())) {
                            if (Preferences.hasNotificationInGroupChat(context)) {
                                GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                                    @Override
                                    public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                                        String chatSubject = TextUtils.isEmpty(groupChatInfo.getSubject()) ?
                                                context.getString(R.string.recent_start_group_chat) :
                                                groupChatInfo.getSubject();

                                        List<Long> participantsId =
                                                ChatUtils.getParticipantsIds(groupChatInfo.getParticipants());
                                        List<URI> participantsURIs =
                                                ChatUtils.getParticipantsURIs(groupChatInfo.getParticipants());

                                        // checkIfExists is true here, so this call adds the
                                        // transfer to ftMessagesNotifications or prunes it. That
                                        // tracking is what later lets progress events update the
                                        // notification.
                                        showFileTransferNotification(
                                                ftInfo, incomingRequest, true, chatSubject, true,
                                                participantsId, participantsURIs);

                                    }
                                }, ftInfo.getPeer());
                            }
                        } else
                            showFileTransferNotification(ftInfo, incomingRequest, true, notificationName, false,
                                    null, null);
                    }
                }
            }
        } else {
            // Outgoing FileTransfer -> Show notification if failed
            if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_FAILED) {
                // Outgoing transfers produce a notification only on failure. Group failures also
                // need the group-chat preference, and they use the group subject as the title.
                if (GroupChatUtils.isGroupChatURI(ftInfo.getPeer())) {

                    if (Preferences.hasNotificationInGroupChat(context)) {
                        GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                            @Override
                            public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                                String chatSubject = TextUtils.isEmpty(groupChatInfo.getSubject()) ?
                                        context.getString(R.string.recent_start_group_chat) :
                                        groupChatInfo.getSubject();

                                showFailedNotification(ftInfo, context, chatSubject);

                            }
                        }, ftInfo.getPeer());
                    }

                } else
                    showFailedNotification(ftInfo, context, notificationName);
            }
        }
    }

    /**
     * Posts an unsent-message notification under the fixed id 1002 rather than a peer-hash id. Its
     * text is the plugin's label for the MIME type when there is one, otherwise the file name, cut
     * to 20 characters. For example, conference_slides_final.pdf becomes conference_slides_fi.
     */
    private void showFailedNotification(FileTransferInfo ftInfo, Context context,
                                        String notificationName) {
        String fileName = null;
        // For plugin transfers, the MIME type is used to look up the extension, and its label
        // replaces the file name.
        if (PluginController.isPluginFileTransfer(context, ftInfo)) {
            String mimeType = ftInfo.getFileType().toString();
            ExtensionInfo ftInfoPlugin = PluginAPI.getExtensionInfo(mimeType);
            fileName = ftInfoPlugin.label;
        }
        // An empty or missing plugin label falls back to the transfer's file name.
        if (TextUtils.isEmpty(fileName))
            fileName = ftInfo.getFileName();

        if (fileName.length() > 20) {
            fileName = fileName.substring(0, 20);
        }

        // Create the failed message status notification
        Notification statusNotification = new Notification(
                1002,
                Notification.NotificationType.NOTIFICATION_FAILED_MESSAGE,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                context.getString(R.string.chat_unsent_message),
                fileName,
                notificationName,
                fileName + context.getString(R.string.chat_unsent_messages_text),
                0,
                GroupChatUtils.isGroupChatURI(ftInfo.getPeer()) ?
                        IntentCreator.openGroupChatNotification(
                                context, ftInfo.getPeer()) :
                        IntentCreator.openChatNotification(context, ftInfo.getPeer()),
                -1,
                ftInfo.getPeer());
        // The notification's intent opens either the group chat or the one-to-one chat, depending
        // on the peer URI.
        StatusNotificationManager.createNotification(context, statusNotification);

    }

    /**
     * Method that updates the File Transfer Progress notification if the progress difference is at least
     * PROGRESS_CHANGE_REQUIRED_FOR_UPDATE_NOTIFICATION (5%) and the chat is not being shown
     *
     * @param fileTransferId  The file transfer identifier
     * @param totalSize       Total size to convert
     * @param transferredSize Actual size transferred
     */
    private void updateFileTransferProgressNotification(final int fileTransferId, final long totalSize,
                                                        final long transferredSize) {
        // The keyguard lets progress be shown while locked, even when the transfer's chat is open.
        KeyguardManager km = (KeyguardManager) WmcApplication.getContext().getSystemService(Context.KEYGUARD_SERVICE);

        // Only transfers already tracked by showFileTransferNotification are considered. A
        // progress event for an untracked id does nothing.
        for (final FileTransferInfo fileTransfer : ftMessagesNotifications) {
            if (fileTransfer.getId() == fileTransferId) {
                // Progress is compared against the sizes stored on the tracked entry, and those
                // sizes change only when the notification is refreshed. For example, a stored 300
                // of 1000 gives 30; an event at 360 gives 36, a gain of 6, so the notification
                // updates. An event at 340 gives 34, a gain of 4, so nothing is stored and the gap
                // keeps growing until it reaches 5.
                int previousProgress = calculateFileTransferProgress(fileTransfer);
                int currentProgress = calculateFileTransferProgress(transferredSize, totalSize);
                // Show the progress if the difference from the previous one is greater than PROGRESS_CHANGE_REQUIRED_FOR_UPDATE_NOTIFICATION (5%)
                if ((currentProgress - previousProgress >=
                        PROGRESS_CHANGE_REQUIRED_FOR_UPDATE_NOTIFICATION)) {
                    // While the peer's chat is open on an unlocked phone, the stored sizes are not
                    // updated either. The next comparison is then still made against the last
                    // shown value.
                    if (ChatManager.getInstance().getCurrentChat() == null ||
                            ChatManager.getInstance().getCurrentChat().hashCode() !=
                                    fileTransfer.getPeer().hashCode() ||
                            km.inKeyguardRestrictedInputMode()) {

                        // Update informations
                        fileTransfer.setFileSize(totalSize);
                        // Storing the new sizes means calculateFileTransferProgress(fileTransfer)
                        // in showFileTransferNotification reflects this event.
                        fileTransfer.setTransferredSize(transferredSize);

                        // Group updates fetch the group info asynchronously, so the notification
                        // is rebuilt after this method has already returned.
                        if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
                            GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                                @Override
                                public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                                    Context context = WmcApplication.getContext();

                                    String chatSubject = TextUtils.isEmpty(groupChatInfo.getSubject()) ?
                                            context.getString(R.string.recent_start_group_chat) :
                                            groupChatInfo.getSubject();

                                    List<Long> participantsId =
                                            ChatUtils.getParticipantsIds(groupChatInfo.getParticipants());
                                    List<URI> participantsURIs =
                                            ChatUtils.getParticipantsURIs(groupChatInfo.getParticipants());

                                    // Progress refreshes pass false for both incomingRequest and
                                    // checkIfExists. The tracking list is left alone, and
                                    // createNotification receives true as its last argument.
                                    showFileTransferNotification(
                                            fileTransfer, false, false, chatSubject, true, participantsId,
                                            participantsURIs);
                                }
                            }, fileTransfer.getPeer());


                        } else {
                            String notificationName =
                                    ContactUtils.getContactName(fileTransfer.getPeer());

                            // One-to-one refreshes use the contact name looked up at this moment.
                            showFileTransferNotification(fileTransfer, false, false, notificationName, false,
                                    null, null);
                        }

                    }
                }
                // The search stops at the first entry with a matching id, whether or not that
                // entry was updated.
                break;
            }
        }
    }

    /**
     * Show file transfer notification
     *
     * @param ftInfo          FileTransferInfo object
     * @param incomingRequest boolean value that identifies the present request,(incoming or outgoing):incoming <true> outgoing <false>
     * @param checkIfExists   boolean value that enables checking and tracking the file transfer in the notifications list
     */
    private void showFileTransferNotification(final FileTransferInfo ftInfo, final boolean incomingRequest,
                                              boolean checkIfExists,
                                              final String name, final boolean isGroupChat, final List<Long> participantsId,
                                              final List<URI> participantsURIs) {

        // Shared by the asynchronous photo callbacks below.
        final Context context = WmcApplication.getContext();

        //Check if should send notification or not
        if (checkIfExists) {
            // sendNotification becomes true when ftInfo's id is already tracked; only an untracked
            // transfer is appended. A tracked transfer returns early when its state is unchanged
            // or the new state is CONNECTING. For example, a tracked TRANSFERRING entry that
            // receives another TRANSFERRING event shows nothing.
            boolean sendNotification = false;
            for (FileTransferInfo fileTransfer : ftMessagesNotifications) {
                if (fileTransfer.getId() == ftInfo.getId()) {
                    sendNotification = true;

                    // Notification for file transfer already exists
                    if (fileTransfer.getState() == ftInfo.getState() ||
                            ftInfo.getState() == FileTransferInfo.State.FT_STATE_CONNECTING)
                        return;

                    // Remove the file transfer notifications from list in all status different from the following
                    // as it no longer needs to stay in the screen
                    if (fileTransfer.getState() != FileTransferInfo.State.FT_STATE_IDLE
                            && fileTransfer.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT
                            && fileTransfer.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRING
                            && fileTransfer.getState() != FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE) {
                        // The tracked entry is dropped when its stored state is outside the active
                        // states. The loop breaks right after the removal, because continuing to
                        // iterate the list after changing it would throw
                        // ConcurrentModificationException.
                        ftMessagesNotifications.remove(fileTransfer);
                        break;
                    }
                }
            }
            // Add to notification list case doesn't exists
            if (!sendNotification) {
                // New entries keep the FileTransferInfo instance passed in, and progress updates
                // write their sizes into that instance.
                ftMessagesNotifications.add(ftInfo);
            }

        }
        // Set notification ID
        final int ID_NOTIFICATION = ftInfo.getPeer().hashCode();

        // Get Unread Count
        final int unreadCount = (int) HistoryAPI.getURIUnreadCount(
                HistoryDefinitions.UnreadCountType.ALL, ftInfo.getPeer());

        //Get Contact Object
        final Contact contact = ContactUtils.getCachedContact(ftInfo.getPeer().getUsername());

        // Generate notification messages
        String notificationMessage;
        // The ticker is built from the plain message, before any sender prefix or state suffix is
        // added.
        notificationMessage = FileTransferUtils.getNotificationMessageFromFile(context, ftInfo);
        String ticker = name + ": " + notificationMessage;

        // With notification privacy off, group messages name the sender in front of the text. The
        // title stays the group subject.
        if (isGroupChat && !Preferences.getNotificationPrivacy(context)) {
            String contactName = ContactUtils.getContactName(ftInfo.getFrom());
            notificationMessage = contactName + ": " + notificationMessage;
        }

        // The pending-accept label is taken from the notification_ft array at the state's ordinal,
        // so that array must follow the order of FileTransferInfo.State.
        if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
            notificationMessage +=
                    " - " + context.getResources().getStringArray(R.array.notification_ft)[ftInfo.getState().ordinal()];
        }

        // Create the notification
        final Notification notification = new Notification(
                ID_NOTIFICATION,
                Notification.NotificationType.NOTIFICATION_FT,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                name,
                notificationMessage,
                ticker,
                unreadCount,
                isGroupChat ? IntentCreator
                        .openGroupChatNotification(context, ftInfo.getPeer()) :
                        IntentCreator
                                .openChatNotification(context, ftInfo.getPeer()),
                calculateFileTransferProgress(ftInfo), ftInfo.getPeer());

        // Pending-accept transfers get a Download action that broadcasts the file path and
        // transfer id.
        if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
            //Add notification action
            Intent downloadIntent = new Intent("com.ixvoza.messaging.intent.action.DOWNLOAD_FILE");
            // The path is resolved to its full form before it goes into the intent extras.
            downloadIntent.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", FileStore.fullpath(ftInfo.getFilePath()));
            downloadIntent.putExtra("com.ixvoza.messaging.intent.extra.FILE_TRANSFER_ID", ftInfo.getId());

            // The transfer id is the request code, so each transfer's download action keeps its
            // own PendingIntent. FLAG_UPDATE_CURRENT only refreshes the extras of the same
            // transfer's action.
            PendingIntent downloadPendingIntent =
                    PendingIntent.getBroadcast(context, ftInfo.getId(), downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The action is attached before the notification is posted, which can happen in any of
            // the branches below.
            notification.addAction(new Notification.Action(context.getString(R.string.chat_file_transfer_download), downloadPendingIntent));

        }

        // If is an large image received
        if (MimeTypeUtils.isImageMediaType(ftInfo.getFileName()) &&
                new File(FileStore.fullpath(ftInfo.getFilePath())).exists()) {
            // The longer screen side becomes both bounds for the decoded bitmap. For example, on a
            // 1080 × 1920 display the image is decoded against 1920 × 1920.
            int screenDimension;
            int[] displayDensity = Utils.getDisplayDimensionsFromService(context);
            screenDimension = Math.max(displayDensity[0], displayDensity[1]);

            // Rotation is corrected from the original file, and the sampled bitmap is used as the
            // expanded big picture.
            notification.setBigPicture(Utils.handleRotation(FileStore.fullpath(ftInfo.getFilePath()),
                    ImageResizer.decodeSampledUpBitmapFromFile(FileStore.fullpath(ftInfo.getFilePath()),
                            screenDimension, screenDimension), -1));
        }

        // Case the contact exists in device contacts and is needed to show the notification with his profile image
        if (contact != null) {

            //Set default notification avatar
            final ContactPhotoBitmap photoBitmap = ContactManager.getInstanceInternal()
                    .getContactPhoto(contact.getId(), true, new IContactLoadedCallback() {

                        // This callback runs when the photo was not yet loaded. It posts only if
                        // no large icon has been set since, which keeps the already-posted path
                        // from posting again once a real avatar exists.
                        @Override
                        public void onPhotoLoaded(long contactId) {
                            if (notification.getLargeIcon() == null) {
                                //Set notification avatar
                                ContactPhotoBitmap contactAvatar = ContactManager.getInstanceInternal()
                                        .getContactPhoto(contact.getId(), true, null, true, true);
                                // A default placeholder photo is not used as the large icon; the
                                // notification is posted without one.
                                if (contactAvatar != null && !contactAvatar.isDefault()) {
                                    notification.setLargeIcon(RoundedImageView.convertToRoundedBitmap(contactAvatar.getAvatar(), true));
                                }

                                StatusNotificationManager.createNotification(context, notification,
                                        incomingRequest ? false : true);
                            }
                        }

                        @Override
                        public void onDetailsLoaded(Contact contact) {
                            //ignore callback
                        }
                    }, true, true);

            // A non-null result means the photo was available straight away. The notification is
            // posted now, with a rounded avatar or with no icon for a default photo. A null result
            // leaves the posting to the callback above.
            if (photoBitmap != null) {
                notification.setLargeIcon(
                        !photoBitmap.isDefault() ? RoundedImageView.convertToRoundedBitmap(photoBitmap
                                .getAvatar(), true) : null);
                StatusNotificationManager.createNotification(context, notification,
                        !incomingRequest);
            }

        } else if (isGroupChat) {
            // Group notifications without a matching contact get a composite avatar. Posting is
            // then left to the avatar builder.
            getGroupChatPictureAndCreateNotification(context, notification, participantsId,
                    participantsURIs, incomingRequest);
        } else {
            // One-to-one peers with no cached contact are posted at once, without an avatar.
            StatusNotificationManager.createNotification(context, notification, !incomingRequest);
        }
    }

    /**
     * Fills up to three of the four avatar views with participant photos, in list order. If any
     * photo is not yet cached, the method returns, and that photo's load callback reruns the whole
     * method from the first participant. The notification is posted only on a run where every
     * needed photo is cached.
     */
    private void getGroupChatPictureAndCreateNotification(final Context context, final Notification notification,
                                                          final List<Long> participantsId, final List<URI> participantsURIs, final boolean incomingRequest) {
        //inflate notification custom layout
        final View notificationLayout = LayoutInflater.from(context).inflate(R.layout.group_chat_notification_avatar, null, false);

        //get results ImageViews
        final ImageView[] avatarsIV = {
                (ImageView) notificationLayout.findViewById(R.id.iv_contact_picture_1),
                (ImageView) notificationLayout.findViewById(R.id.iv_contact_picture_2),
                (ImageView) notificationLayout.findViewById(R.id.iv_contact_picture_3),
                (ImageView) notificationLayout.findViewById(R.id.iv_contact_picture_4),
        };

        int index = 0;
        //populate the resulting imageView for the group chat avatar
        for (URI paticipantUri : participantsURIs) {
            // With four views, the loop stops once index reaches 3. At most three participant
            // photos are placed, and the fourth view is left for the group avatar.
            if (index == avatarsIV.length - 1) {
                //at most 3 photos, the 4th view is left for the group avatar setup
                break;
            }
            avatarsIV[index].setVisibility(View.VISIBLE);
            // participantsId is read at the same index as the URI, so both lists must be in the
            // same order and at least as long as the number of photos used.
            final ContactPhotoBitmap photoBitmap = ContactManager.getInstanceInternal()
                    .getContactPhoto(participantsId.get(index), true, new IContactLoadedCallback() {

                        @Override
                        public void onPhotoLoaded(long contactId) {
                            getGroupChatPictureAndCreateNotification(context, notification, participantsId,
                                    participantsURIs, incomingRequest);
                        }

                        @Override
                        public void onDetailsLoaded(Contact contact) {
                            //ignore callback
                        }
                    }, true, false);
            // A default photo is swapped for a placeholder rendered in the participant's
            // background color, so each participant gets a distinct color.
            if (photoBitmap != null) {
                ContactPhotoBitmap b = photoBitmap;
                if (photoBitmap.isDefault()) {
                    int color = ChatUtils.getContactBackgroundColor(paticipantUri);
                    //get rendered photo
                    b = ContactManager.getInstanceInternal().getDefaultPhotoRendered(context, color);
                }

                //set bitmap into imageView
                avatarsIV[index].setImageBitmap(b.getAvatar());
            } else {

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO,
                        TAG,
                        "Photo cache miss - waiting for photo loaded callback");
                // No notification is posted on this run. It is posted on the later run triggered
                // by the load callback, once the cache holds the photo.
                return;
            }
            index++;
        }

        //apply the loaded avatars to the notification
        ChatUtils.setGroupNotificationAvatar(context, index, avatarsIV, notificationLayout, participantsURIs.size(), notification);

        // Posting here happens only after every photo used was found in the cache on this run.
        StatusNotificationManager.createNotification(context, notification, !incomingRequest);
    }

    /**
     * Show VCard notification
     *
     * @param ftInfo          file transfer information
     * @param incomingRequest value that identifies the present request 'incoming or outgoing' true -> 'incoming' | false -> 'outgoing'
     */
    private void showVCardNotification(final FileTransferInfo ftInfo, final boolean incomingRequest,
                                       String name, final boolean isGroupChat, final List<Long> participantsId, final List<URI> participantsURIs) {

        // Shared with the asynchronous photo callbacks below.
        final Context context = WmcApplication.getContext();

        // Get the vCard name
        final String vCardName = getVcardName(ftInfo);

        // If getVcardName returns an empty or null name, no vCard notification is shown at all.
        if (!TextUtils.isEmpty(vCardName)) {

            // Set notification Id
            final int ID_NOTIFICATION = ftInfo.getPeer().hashCode();
            // Get unread count
            final int unreadCount = (int) HistoryAPI
                    .getURIUnreadCount(HistoryDefinitions.UnreadCountType.ALL, ftInfo.getPeer());
            // Get Contact object
            final Contact contact = ContactUtils.getCachedContact(ftInfo.getPeer().getUsername());

            // Generate notification message
            String notificationMessage =
                    context.getString(R.string.notification_unread_new_vcard);

            // Unlike the file notification, the pending-accept suffix is added before the ticker
            // is built, so here the ticker includes it.
            if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
                notificationMessage +=
                        " - " + context.getResources().getStringArray(R.array.notification_ft)[ftInfo.getState().ordinal()];
            }

            String ticker = name + ": " + notificationMessage;

            // The sender prefix is added after the ticker, so the ticker never names the group
            // sender.
            if (isGroupChat && !Preferences.getNotificationPrivacy(context)) {
                String contactName = ContactUtils.getContactName(ftInfo.getFrom());
                notificationMessage = contactName + ": " + notificationMessage;
            }

            // Create the notification
            final Notification notification = new Notification(
                    ID_NOTIFICATION,
                    Notification.NotificationType.NOTIFICATION_FT,
                    WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                    name,
                    notificationMessage,
                    ticker,
                    unreadCount,
                    isGroupChat ? IntentCreator
                            .openGroupChatNotification(context, ftInfo.getPeer()) :
                            IntentCreator
                                    .openChatNotification(context, ftInfo.getPeer()),
                    FileTransferManager.getInstance().calculateFileTransferProgress(ftInfo), ftInfo.getPeer());

            // The Download action matches the file notification's: same action string, extras and
            // request code.
            if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
                //Add notification action
                Intent downloadIntent = new Intent("com.ixvoza.messaging.intent.action.DOWNLOAD_FILE");
                downloadIntent.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", FileStore.fullpath(ftInfo.getFilePath()));
                downloadIntent.putExtra("com.ixvoza.messaging.intent.extra.FILE_TRANSFER_ID", ftInfo.getId());

                PendingIntent downloadPendingIntent =
                        PendingIntent.getBroadcast(context, ftInfo.getId(), downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                notification.addAction(new Notification.Action(context.getString(R.string.chat_file_transfer_download), downloadPendingIntent));

            }

            // Case the contact exists in device contacts and is needed to show the notification with his profile image
            if (contact != null) {
                // The photo loading follows the same pattern as in showFileTransferNotification:
                // post at once when cached, otherwise post from the callback if no icon has been
                // set.
                final ContactPhotoBitmap photoBitmap = ContactManager.getInstanceInternal()
                        .getContactPhoto(contact.getId(), true, new IContactLoadedCallback() {
                            @Override
                            public void onPhotoLoaded(long contactId) {
                                if (notification.getLargeIcon() == null) {
                                    //Set notification avatar
                                    ContactPhotoBitmap contactAvatar = ContactManager.getInstanceInternal()
                                            .getContactPhoto(contact.getId(), true, null, true, true);
                                    if (contactAvatar != null && !contactAvatar.isDefault()) {
                                        notification.setLargeIcon(RoundedImageView.convertToRoundedBitmap(contactAvatar.getAvatar(), true));
                                    }

                                    StatusNotificationManager.createNotification(context, notification,
                                            incomingRequest ? false : true);
                                }
                            }

                            @Override
                            public void onDetailsLoaded(Contact contact) {

                            }
                        }, true, true);

                if (photoBitmap != null) {
                    notification.setLargeIcon(
                            !photoBitmap.isDefault() ? RoundedImageView.convertToRoundedBitmap(photoBitmap
                                    .getAvatar(), true) : null);
                    StatusNotificationManager.createNotification(context, notification,
                            !incomingRequest);
                }
            } else if (isGroupChat) {
                // Group vCards use the same composite-avatar path as other group transfers.
                getGroupChatPictureAndCreateNotification(context, notification, participantsId,
                        participantsURIs, incomingRequest);
            } else {
                StatusNotificationManager.createNotification(context, notification, !incomingRequest);
            }
        }
    }


    /**
     * Returns the display name of the first vCard in the received file, falling back to the
     * transfer's file name. The file is not read while the transfer is pending acceptance or
     * connecting.
     */
    private String getVcardName(FileTransferInfo ftInfo) {

        // Don't execute for File Transfers waiting to be accepted or connecting
        if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT ||
                ftInfo.getState() == FileTransferInfo.State.FT_STATE_CONNECTING)
            return ftInfo.getFileName();

        // Load VCard from file
        String vCardName = null;
        // Only the first vCard is used. A file with no cards, or a card with no name, falls back
        // to the file name.
        List<VCard> vCards = VCard.loadFromFile(FileStore.fullpath(ftInfo.getFilePath()));
        if (vCards != null && !vCards.isEmpty()) {
            // Get the first one
            VCard vCard = vCards.get(0);
            // Get the vCard name
            CharSequence charSequence = VCardUtils.getName(vCard);
            if (charSequence != null) {
                vCardName = charSequence.toString();
            } else {
                // Otherwise, if not set, get the file name
                vCardName = ftInfo.getFileName();
            }
        } else {
            // Otherwise, if not set, get the file name
            vCardName = ftInfo.getFileName();
        }

        return vCardName;
    }

    /**
     * Gives the whole percentage, truncated; a zero file size yields 0 instead of dividing by
     * zero. For example, 999 of 1000 bytes gives 99, not 100.
     */
    @Override
    public int calculateFileTransferProgress(FileTransferInfo fileTransferInfo) {
        if (fileTransferInfo.getFileSize() == 0)
            return 0;
        return (int) (((double) fileTransferInfo.getTransferredSize() / (double) fileTransferInfo.getFileSize()) * 100);

    }

    /**
     * Applies the same formula to raw sizes, which lets progress events be compared before the
     * tracked entry is updated. For example, 512 of 2048 gives 25.
     */
    public int calculateFileTransferProgress(long transferredSize, long totalSize) {
        if (totalSize == 0)
            return 0;
        return (int) (((double) transferredSize / (double) totalSize) * 100);

    }

    @Override
    public boolean isFileTransferAvailable() {
        return mFTAuth;
    }

    @Override
    public int getFileTransferMaxSize() {
        return mFTMaxSize;
    }

    @Override
    public long getFileTransferThumbnailMaxSize() {
        // A fixed limit, not read from configuration.
        return 10000L;

    }

    @Override
    public int getFileTransferThumbnailSize(Context context) {
        // Converts 60 density-independent pixels to pixels, rounded to the nearest whole number. A
        // density of 2.0 gives 120.5, which truncates to 120; 1.5 gives 90.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (60.0f * scale + 0.5f);
    }

    @Override
    public int getFileTransferWarningSize() {
        return mFTWarnSize;
    }

    @Override
    public boolean isFileTransferTHumbnailAvailable() {
        return mFTThumb;
    }

    @Override
    public boolean isFileTransferOfflineAvailable() {
        // Offline transfer is possible through store-and-forward with the file-transfer capability
        // always on, or through the HTTP content server when both the file-transfer and IM
        // capabilities are always on.
        return (mFTStoreAndForwardEnabled && mFTCapAlwaysOn) ||
                (mFTOverHttpAvailable && mFTCapAlwaysOn && mImCapAlwaysOn);
    }

    @Override
    public boolean isImageShareAvailable() {
        return mISAuth;
    }

    @Override
    public int getImageShareMaxSize() {
        return mISMaxSize;
    }

    @Override
    public int getVideoShareMaxTime() {
        return mVSMaxTime;
    }

    @Override
    public boolean startsWithContent(Uri uri) {
        // A URI matches when its string form starts with any listed gallery or photos provider
        // prefix.
        for (String str : mPicasaProviders) {
            if (uri.toString().startsWith(str))
                return true;
        }
        return false;
    }

    /**
     * Builds the size choices for an image. FULL is always offered; HD and STANDARD are offered
     * only when the image's longer side reaches that size. A missing file gives an empty list.
     */
    @Override
    public ArrayList<ImageResize> getImageResize(Activity activity, File file) {
        ArrayList<ImageResize> arrayList = new ArrayList<>();
        if (file.exists()) {
            BitmapFactory.Options options = Utils.getBitMapFactoryOptions(file);
            // The longer of the decoded width and height is compared with each size threshold.
            int maxImageSize = (options.outWidth > options.outHeight) ? options.outWidth : options.outHeight;
            // FULL size
            arrayList.add(getImageResize(ImageResize.ImageSize.FULL, file));
            // HD size
            if (maxImageSize >= ImageResize.hdSize)
                arrayList.add(getImageResize(ImageResize.ImageSize.HD, file));
            // STANDARD size
            if (maxImageSize >= ImageResize.standardSize)
                arrayList.add(getImageResize(ImageResize.ImageSize.STANDARD, file));
        }
        return arrayList;
    }

    @Override
    public boolean isKitKatProvider(Uri uri) {

        // A null uri returns false instead of throwing.
        if (uri != null) {
            for (String str : OTHER_PROVIDERS) {
                if (uri.toString().startsWith(str))
                    return true;
            }
        }
        return false;
    }

    /**
     * Maps a size choice to a file path. FULL uses the original; HD and STANDARD are resized into
     * their own views and registered when the resize produced a file. If the chosen path does not
     * exist, the result falls back to the original file but keeps the requested size label.
     */
    private ImageResize getImageResize(ImageResize.ImageSize imageSize, File originalFile) {
        FileStorePath tempPath = null;
        switch (imageSize) {
            case FULL:
                tempPath = new FileStorePath(originalFile.getAbsolutePath(), FileStorePath.View.ORIGINAL);
                break;
            case HD:
                tempPath = new FileStorePath(originalFile.getAbsolutePath(), FileStorePath.View.RESIZED_LARGE);
                // The resize writes to the RESIZED_LARGE view of the same source path, using the
                // HD size and JPEG quality.
                StorageManager.getInstance().resizeImage(originalFile.getAbsolutePath(), tempPath,
                        ImageResize.hdSize, ImageResize.hdJpegQuality);
                // Only a resized file that exists is registered; a failed resize leaves nothing to
                // register.
                if (FileStore.exists(tempPath)) {
                    FileManagerAPI.registerFile(tempPath);
                }
                break;
            case STANDARD:
                tempPath = new FileStorePath(originalFile.getAbsolutePath(), FileStorePath.View.RESIZED_MEDIUM);
                // STANDARD uses the RESIZED_MEDIUM view, with the standard size and JPEG quality.
                StorageManager.getInstance().resizeImage(originalFile.getAbsolutePath(), tempPath,
                        ImageResize.standardSize, ImageResize.standardJpegQuality);
                if (FileStore.exists(tempPath)) {
                    FileManagerAPI.registerFile(tempPath);
                }
                break;
        }

        //File could not be resized so we always get the original file
        if (!FileStore.exists(tempPath)) {
            // The fallback path reports the original file's size, so the list can show an HD or
            // STANDARD entry whose size equals FULL.
            tempPath = new FileStorePath(originalFile.getAbsolutePath(), FileStorePath.View.ORIGINAL);
            return new ImageResize(imageSize, FileStore.size(tempPath), tempPath);
        }

        // Returns the file with the desired image size
        return new ImageResize(imageSize, FileStore.size(tempPath), tempPath);
    }

    /**
     * A null remoteUri means the composer, which has no peer yet. Its source is held in a single
     * slot, and a second call before the slot is claimed overwrites it.
     */
    @Override
    public void addFileTransferMediaSource(String remoteUri, String mediaSource) {

        // Composer has not a remote URI
        if (remoteUri == null) {
            mComposerFileTransferMediaSource = mediaSource;

        } else {
            // A later call for the same remoteUri replaces the earlier source.
            mFileTransferMediaSourceUris.put(remoteUri, mediaSource);
        }
    }

    /**
     * Moves the held composer source to remoteUri and clears the slot. If nothing is held, this
     * does nothing, so a second call is a no-op.
     */
    @Override
    public void addComposerFileTransferMediaSource(String remoteUri) {
        if (mComposerFileTransferMediaSource != null) {
            mFileTransferMediaSourceUris.put(remoteUri, mComposerFileTransferMediaSource);
            mComposerFileTransferMediaSource = null;
        }
    }

    /**
     * Reports the source recorded for the peer with the transfer's network id, then removes it. A
     * later transfer to the same peer is not reported again unless a new source is added.
     */
    private void sendMediaSourceFileTransferEvent(String remoteUri, String networkId) {

        synchronized (mFileTransferMediaSourceUris) {
            // Send UX report if previously initialised
            if (mFileTransferMediaSourceUris.containsKey(remoteUri)) {
                // The lookup, report and removal run inside one synchronized block on the map, so
                // no other block synchronized on it can interleave between them.
                UXReport.sendMediaSourceEvent(mFileTransferMediaSourceUris.get(remoteUri), networkId);

                // Maintain list size low
                mFileTransferMediaSourceUris.remove(remoteUri);
            }
        }
    }
}
