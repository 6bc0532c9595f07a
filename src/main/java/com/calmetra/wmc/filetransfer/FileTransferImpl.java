/*
 * Sends files to one-to-one and group peers through the conversation API, and turns the library's
 * file-transfer events into notifications, chat heads, gallery scans and UX reports. Outgoing
 * one-to-one sends choose an SMS, MMS or TEL URI from the requested tech unless the peer is a
 * Namek contact or a group, while a config subscription made in the constructor keeps the size
 * limits and offline-capability flags current. setFileTransferNotifications must be called to
 * subscribe the incoming, state-changed and progress callbacks; these feed showNotification and
 * buildAndShowNotification, which record notified transfers in mActiveTransfers so later progress
 * events can refresh those notifications. Media-source tags stored per composer id are read by
 * in-call share reports and removed once an outgoing transfer to that username starts, and single
 * pending one-to-one or generic transfers are parked until an accept call releases them.
 */
package com.calmetra.wmc.filetransfer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.garvivan.extension.manager.ObjectView;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.FileData;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ConfigAPI;
import com.dortatra.wcl.api.ConversationAPI;
import com.dortatra.wcl.api.FileTransferAPI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.dortatra.wcl.util.KitKatHelper;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.R;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.chats.Participant;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.PeerMute;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.notifications.NotificationInfo;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.plugin.ChatUriBuilder;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginParticipant;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.FileStoreKey;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Package-private FileTransferApi implementation whose fields are shared between caller threads
 * and library callbacks; the pending-transfer fields are guarded by the class lock, the
 * media-source map by its own lock, and the remaining fields are accessed without a lock.
 */
class FileTransferImpl implements FileTransferApi {

    /**
     * Media-source tag per composer id. The add methods write it, sendInCallShareEvent reads it,
     * and notifyMediaSourceEvent removes an entry once an outgoing transfer whose peer username
     * equals the key reaches CONNECTING, so each tag is reported at most once.
     */
    private final HashMap<String, String> mMediaSources = new HashMap<>();
    /**
     * Snapshots of transfers that have produced a notification. buildAndShowNotification adds,
     * replaces or drops entries by transfer id, and updateProgressNotification searches it for
     * progress events; ids that never produced a tracked notification get no progress refresh.
     */
    private List<FileTransferInfo> mActiveTransfers;
    /**
     * Maximum transfer size in bytes; config supplies kilobytes and the listener multiplies by
     * 1024.
     */
    private int mMaxFtSize;
    private int mWarningFtSize;
    private boolean mStandAndForwardEnabled;
    private boolean mOfflineCapAlwaysOn;
    private boolean mHttpCsConfigured;
    private boolean mImCapAlwaysOn;
    /**
     * Media source recorded while no composer id exists yet; addComposerFileTransferMediaSource
     * moves it into mMediaSources under the next composer id and clears it.
     */
    private String mPendingMediaSource;
    /**
     * Transfer id and path waiting for acceptPendingFileTransfers; only one is held, so a second
     * set replaces the first before it is accepted.
     */
    private Pair<Integer, FileStorePath> mPendingFt;
    /**
     * Id of the last plugin transfer that reached TRANSFERRED and triggered an in-call share
     * report; repeated state events for the same id are ignored.
     */
    private int mLastFileTransferId;
    /**
     * Generic transfer id waiting for acceptPendingGenericFileTransfer; -1 means nothing is
     * pending.
     */
    private int mPendingGenericFt;

    FileTransferImpl() {
        mActiveTransfers = new LinkedList<>();
        // These defaults apply until the first config event; the listener below restores the same
        // values whenever a key is missing, so a key removed later falls back to the default
        // rather than keeping its previous value.
        mMaxFtSize = 20 << 20; // 20971520 = 20MB
        mWarningFtSize = 5 << 19; // 2621440 = 2'5MB
        mStandAndForwardEnabled = false;
        mOfflineCapAlwaysOn = false;
        mHttpCsConfigured = false;
        mImCapAlwaysOn = true;
        mPendingGenericFt = -1;

        // Runs on every config change. Each key is read in its own try block, so a missing key
        // resets only its own field and the others are still read.
        COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(new ConfigAPI.ConfigChangedEventCallback() {
            @Override
            public void onConfigChangedEvent(Configuration config, boolean provResetting) {
                try {
                    mMaxFtSize = config.getInt("/application/im/maxsizefiletr");
                    // Example: a configured 10240 becomes 10240 * 1024 = 10485760 bytes.
                    mMaxFtSize *= 1024;
                } catch (Configuration.ConfigNotFound e) {
                    Logger.info("FileTransferImpl", "/application/im/maxsizefiletr" + "not found ");
                    mMaxFtSize = 20 << 20; // 20971520 = 20MB
                }

                try {
                    mWarningFtSize = config.getInt("/application/im/ftwarnsize");
                    // Same kilobyte-to-byte conversion as the maximum size; 2560 becomes 2621440,
                    // equal to the default.
                    mWarningFtSize *= 1024;
                } catch (Configuration.ConfigNotFound e) {
                    Logger.info("FileTransferImpl", "/application/im/ftwarnsize" + "not found ");
                    mWarningFtSize = 5 << 19; // 2621440 = 2'5MB
                }

                try {
                    // Store-and-forward support is one of the two routes that make offline
                    // transfer available in isFileTransferOfflineAvailable.
                    mStandAndForwardEnabled = config.getBoolean("/application/im/ftstandfwenabled");
                } catch (Configuration.ConfigNotFound e) {
                    Logger.info("FileTransferImpl", "/application/im/ftthumb" + "not found ");
                    mStandAndForwardEnabled = false;
                }

                try {
                    mOfflineCapAlwaysOn = config.getBoolean("/application/im/ftcapalwayson");
                } catch (Configuration.ConfigNotFound e) {
                    Logger.info("FileTransferImpl", "/application/im/ftcapalwayson" + "not found ");
                    mOfflineCapAlwaysOn = false;
                }

                try {
                    // All three of URI, user and password must be non-empty for mHttpCsConfigured
                    // to become true; a missing key throws before the check and also leaves it
                    // false.
                    String FtHttpCsURI = config.getString("/application/im/fthttpcsuri");
                    String FtHttpUserName = config.getString("/application/im/fthttpcsuser");
                    String FtHttpPsw = config.getString("/application/im/fthttpcspwd");

                    if (!TextUtils.isEmpty(FtHttpCsURI) &&
                            !TextUtils.isEmpty(FtHttpUserName) &&
                            !TextUtils.isEmpty(FtHttpPsw))
                        mHttpCsConfigured = true;
                    else
                        mHttpCsConfigured = false;
                } catch (Configuration.ConfigNotFound e) {
                    Logger.info("FileTransferImpl", "/application/im/ftthumb" + "not found ");
                    mHttpCsConfigured = false;
                }

                try {
                    // Unlike the other flags this one defaults to true, so a config without the
                    // key does not block the HTTP content server route to offline availability.
                    mImCapAlwaysOn = config.getBoolean("/application/im/imcapalwayson");
                } catch (Configuration.ConfigNotFound e) {
                    Logger.info("FileTransferImpl", "/application/im/imcapalwayson" + "not found ");
                    mImCapAlwaysOn = true;
                }
            }
        });
    }

    /**
     * Same send with forceSms false, so the SMS-with-download-link preference decides the scheme
     * for TECH_XMS.
     */
    @Override
    public void sendFileTransfer(final ConversationAPI.FileCallback resultCb, final URI peer, FileStorePath file, MediaType fileMediaType, FileStorePath thumbnail, MediaType thumbMediaType, final ChatMessage.Tech tech) {
        sendFileTransfer(resultCb, peer, file, fileMediaType, thumbnail, thumbMediaType, tech, false);
    }

    /**
     * Registers any file or thumbnail that exists and is not the ORIGINAL view with the file
     * manager, hands group URIs to sendGroupFileTransfer, rewrites one-to-one peers to a scheme
     * matching the tech, then sends through the conversation API. forceSms makes a TECH_XMS send
     * go as SMS even when the preference would choose MMS.
     */
    @Override
    public void sendFileTransfer(final ConversationAPI.FileCallback resultCb, final URI peer, FileStorePath file, MediaType fileMediaType, FileStorePath thumbnail, MediaType thumbMediaType, final ChatMessage.Tech tech, boolean forceSms) {
        Logger.debug("FileTransferImpl", "sendFileTransfer to=" + peer + ";file=" + FileStore.fullpath(file) + ";tech=" + tech);

        //If the file is not the original file and it exists we should register it
        if (file.getView() != FileStorePath.View.ORIGINAL && FileStore.exists(file))
            COMLibApp.comLibInstance().apis().fileManager().registerFile(file);
        //If thumbnail exists and is not the original file we should register it
        if (thumbnail != null && thumbnail.getView() != FileStorePath.View.ORIGINAL && FileStore.exists(thumbnail))
            COMLibApp.comLibInstance().apis().fileManager().registerFile(thumbnail);

        // Group chats take their own path before any scheme conversion. That path forwards
        // thumbMediaType as given.
        if (GroupChatUtils.isGroupChatURI(peer)) {
            sendGroupFileTransfer(resultCb, peer, file, fileMediaType, thumbnail, thumbMediaType, tech);
            return;
        }
        URI final_peer = new URI(peer);
        // Namek contacts keep their URI as given; every other one-to-one peer gets its scheme
        // rewritten below.
        if (!NamekUtils.isNamekContact(peer)) {
            switch (tech) {
                case TECH_XMS:
                    // True when the user prefers SMS with a download link for this kind of media
                    // (the sticker flag selects which preference) and the file name is not an MMS
                    // type. Example: preference on and a file that isMmsType rejects gives SMS;
                    // the same preference with an MMS-type file falls through to the MMS branch.
                    boolean isSmsWithDownloadLink = (PreferencesHelper.getSmsWithDownloadLink(WmcApplication.getContext(), MediaTypeUtils.isStickerType(fileMediaType))
                            && !MediaTypeUtils.isMmsType(FileStore.filename(file)));
                    if (forceSms || isSmsWithDownloadLink) {
                        final_peer = URI.Builder.setSlotParameter(COMLibApp.uri().utils().convertURI(final_peer, URI.Schema.SCHEMA_SMS), SimUtils.getSelectedSim().getSlotId());
                    } else {
                        // Base64-backed content also goes as SMS, on the selected SIM's slot.
                        if (FileStore.isBase64(file)) {
                            final_peer = URI.Builder.setSlotParameter(COMLibApp.uri().utils().convertURI(final_peer, URI.Schema.SCHEMA_SMS), SimUtils.getSelectedSim().getSlotId());
                        } else {
                            final_peer = COMLibApp.uri().utils().convertURI(final_peer, URI.Schema.SCHEMA_MMS);
                            // A slot already present on the URI is kept; only a missing slot,
                            // reported as -1, is filled with the selected SIM's slot.
                            if (URI.getSlotParameter(final_peer) == -1) {
                                final_peer = URI.Builder.setSlotParameter(final_peer, SimUtils.getSelectedSim().getSlotId());
                            }
                        }
                    }
                    break;
                default:
                    // Any non-XMS tech is addressed as a TEL URI.
                    final_peer = COMLibApp.uri().utils().convertURI(final_peer, URI.Schema.SCHEMA_TEL);
                    break;
            }
        }

        // Null media types become empty MediaType objects so FileData never holds null types.
        MediaType mediaFile = (fileMediaType == null) ? new MediaType() : fileMediaType;
        MediaType mediaThumb = (thumbMediaType == null) ? new MediaType() : thumbMediaType;
        FileData fileData = new FileData();
        fileData.setFilePath(file);
        fileData.setFileMediaType(mediaFile);
        fileData.setThumbPath(thumbnail);
        fileData.setThumbMediaType(mediaThumb);
        // The wrapper starts the delivery timer for the new transfer id; the state-changed handler
        // ends it when an outgoing transfer reaches DISPOSITION_STATE_DELIVERED. The caller's
        // callback, if any, is invoked afterwards with the same info.
        COMLibApp.comLibInstance().apis().conversation().sendFile(new ConversationAPI.FileCallback() {
            @Override public void onFile(FileTransferInfo fti) {
                ApdexReportManager.getInstance().startFileTransferDelivered(fti.getId(), fti.getPeer(), FileTransferUtils2.getFileSize(fti));
                if (resultCb != null) {
                    resultCb.onFile(fti);
                }
            }
        }, final_peer, fileData, FileTransferInfo.Tech.FT_TECH_NONE);
        // Each send reports the user as active to the core library.
        COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");

    }

    /**
     * Overload without a thumbnail media type; null is replaced by an empty MediaType further
     * down.
     */
    public void sendFileTransfer(ConversationAPI.FileCallback resultCb, URI peer, FileStorePath file, MediaType fileMediaType, FileStorePath thumbnail, ChatMessage.Tech tech) {
        this.sendFileTransfer(resultCb, peer, file, fileMediaType, thumbnail, null, tech);
    }

    @Override
    public void sendFileTransfer(final URI peer, FileStorePath file, MediaType fileMediaType, FileStorePath thumbnail, ChatMessage.Tech tech) {
        this.sendFileTransfer(null, peer, file, fileMediaType, thumbnail, tech);
    }

    /**
     * Sends each file/thumbnail pair as its own transfer to one peer. The peer is resolved once:
     * group URIs go through ChatUtils.convertUri, TECH_XMS always becomes SMS with the selected
     * SIM slot (there is no MMS branch here), other techs become TEL, and Namek contacts are left
     * as given.
     */
    @Override
    public void sendBundleFileTransfer(final URI peer, List<Pair<FileStorePath, FileStorePath>> bundledFile, ChatMessage.Tech tech) {
        URI final_peer = new URI(peer);
        if (!NamekUtils.isNamekContact(peer)) {
            if (GroupChatUtils.isGroupChatURI(peer)) {
                final_peer = ChatUtils.convertUri(final_peer, tech, true);
            } else {
                switch (tech) {
                    case TECH_XMS:
                        final_peer = URI.Builder.setSlotParameter(COMLibApp.uri().utils().convertURI(final_peer, URI.Schema.SCHEMA_SMS), SimUtils.getSelectedSim().getSlotId());
                        break;
                    default:
                        final_peer = COMLibApp.uri().utils().convertURI(final_peer, URI.Schema.SCHEMA_TEL);
                        break;
                }
            }
        }
        // Each pair produces a separate sendFile call, all to the same resolved peer.
        for (Pair<FileStorePath, FileStorePath> file : bundledFile) {
            MediaType mediaFile = new MediaType();
            MediaType mediaThumb = new MediaType();
            // A media type is derived from the path only when the file is registered, i.e. it is
            // non-null, not the ORIGINAL view and exists; an ORIGINAL-view file is sent with an
            // empty MediaType.
            if (file.first != null && file.first.getView() != FileStorePath.View.ORIGINAL && FileStore.exists(file.first)) {
                COMLibApp.comLibInstance().apis().fileManager().registerFile(file.first);
                mediaFile = MediaTypeUtils.getMediaType(file.first.getPath());
            }
            if (file.second != null && file.second.getView() != FileStorePath.View.ORIGINAL && FileStore.exists(file.second)) {
                COMLibApp.comLibInstance().apis().fileManager().registerFile(file.second);
                mediaThumb = MediaTypeUtils.getMediaType(file.second.getPath());
            }
            FileData fileData = new FileData();
            fileData.setFilePath(file.first);
            fileData.setFileMediaType(mediaFile);
            fileData.setThumbPath(file.second);
            fileData.setThumbMediaType(mediaThumb);
            // Only the delivery timer is started; this method takes no result callback to forward.
            COMLibApp.comLibInstance().apis().conversation().sendFile(new ConversationAPI.FileCallback() {
                @Override public void onFile(FileTransferInfo fti) {
                    ApdexReportManager.getInstance().startFileTransferDelivered(fti.getId(), fti.getPeer(), FileTransferUtils2.getFileSize(fti));
                }
            }, final_peer, fileData, FileTransferInfo.Tech.FT_TECH_NONE);
        }
        // One activity event for the whole bundle, sent after all pairs.
        COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");
    }

    /**
     * Converts the group URI for the tech and sends with the caller's callback passed straight
     * through, so no delivery timer is started for group sends. This path registers no files
     * itself; registration happens only when it is reached through sendFileTransfer.
     */
    public void sendGroupFileTransfer(ConversationAPI.FileCallback resultCb, URI peer, FileStorePath file, MediaType fileMediaType, FileStorePath thumbnail, MediaType thumbMediaType, ChatMessage.Tech tech) {
        Logger.debug("FileTransferImpl", "sendGroupFileTransfer to=" + peer + ";file=" + FileStore.fullpath(file) + ";tech=" + tech);
        URI final_peer = ChatUtils.convertUri(new URI(peer), tech, true);

        MediaType mediaFile = (fileMediaType == null) ? new MediaType() : fileMediaType;
        MediaType mediaThumb = (thumbMediaType == null) ? new MediaType() : thumbMediaType;
        FileData fileData = new FileData();
        fileData.setFilePath(file);
        fileData.setFileMediaType(mediaFile);
        fileData.setThumbPath(thumbnail);
        fileData.setThumbMediaType(mediaThumb);
        COMLibApp.comLibInstance().apis().conversation().sendFile(resultCb, final_peer, fileData, FileTransferInfo.Tech.FT_TECH_NONE);
        COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");
    }

    /**
     * Overload that passes a null thumbnail type, later replaced by an empty MediaType.
     */
    public void sendGroupFileTransfer(ConversationAPI.FileCallback resultCb, URI peer, FileStorePath file, MediaType fileMediaType, FileStorePath thumbnail, ChatMessage.Tech tech) {
        this.sendGroupFileTransfer(resultCb, peer, file, fileMediaType, thumbnail, null, tech);
    }

    @Override
    public void sendGroupFileTransfer(final URI peer, FileStorePath file, MediaType fileMediaType, FileStorePath thumbnail, ChatMessage.Tech tech) {
        // Group send with no result callback.
        this.sendGroupFileTransfer(null, peer, file, fileMediaType, thumbnail, tech);
    }

    // / Subscriptions "callbacks"

    public void setFileTransferNotifications() {
        // Until this is called none of the incoming, state or progress handlers below are
        // registered, so no file-transfer notifications appear.
        subscribeFileTransferEvents();
    }

    private void subscribeFileTransferEvents() {

        // For a new incoming transfer: notification with chat head, in-call share report, Namek
        // promotion event and alias update. Transfers from chatbot peers are skipped entirely.
        COMLibApp.comLibInstance().apis().fileTransfer().subscribeIncomingFileTransferEvent(new FileTransferAPI.EventFileTransferIncomingCallback() {
            @Override
            public void onEventIncomingFileTransfer(FileTransferInfo file, int flags) {
                if (ChatbotsUtils.getChatbot(file.getPeer()) == null) {
                    // Every non-plugin transfer is notified; a plugin transfer is notified only
                    // while it is not yet displayed.
                    if(!PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), file) || !file.isDisplayed()) {
                        showNotification(file, true);
                    }
                    sendInCallShareEvent(file);
                    if (NamekUtils.isNamekContact(file.getPeer()))
                        NamekUtils.sendPromotionContentReceivedEvent(file);
                    // Update alias
                    AliasManagerHolder.getInstance().updateAlias(file);
                }
            }
        });

        COMLibApp.comLibInstance().apis().fileTransfer().subscribeFileTransferStateChangedEvent(new FileTransferAPI.EventFileTransferStateChangedCallback() {
            @Override
            public void onEventFileTransferStateChanged(FileTransferInfo file) {

                if (ChatbotsUtils.getChatbot(file.getPeer()) == null) {

                    // The delivery timer started in sendFileTransfer ends here. For incoming
                    // transfers, the store-and-forward reconnect timer ends when the special-flags
                    // value has bit value 2 set.
                    if (!file.isIncoming() && file.getDispositionState() == FileTransferInfo.DispositionState.DISPOSITION_STATE_DELIVERED) {
                        ApdexReportManager.getInstance().endFileTransferDelivered(file.getId());
                    } else if (file.isIncoming() &&
                            (file.getSpecialFlags() & 2) == 2) {
                        ApdexReportManager.getInstance().endReceiveStoreAndForwardAfterReconnect();
                    }

                    // && binds tighter than ||, so this is outgoing and (CONNECTING, or IDLE with
                    // a Dropbox file type). Example: an outgoing Dropbox file at IDLE qualifies,
                    // an outgoing image at IDLE does not.
                    if (!file.isIncoming() && (file.getState() == FileTransferInfo.State.FT_STATE_CONNECTING || file.getState() == FileTransferInfo.State.FT_STATE_IDLE && MediaTypeUtils.isDropboxType(file.getFileType()))) {
                        if (!PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), file)) {
                            sendInCallShareEvent(file);
                        }
                        // Reports and then removes the media source stored under the peer
                        // username, so only the first qualifying state event reports it.
                        notifyMediaSourceEvent(file.getPeer().getUsername(), file.getNetworkId());
                    }

                    // Outgoing plugin transfers that finish send their own UX report keyed by
                    // username and network id.
                    if (PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), file) && !file.isIncoming() && file.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
                        PluginFileTransferHelper.sendPluginUXReport(file.getPeer().getUsername(), file.getNetworkId());
                    }

                    if (file.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED && PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), file)) {
                        // Deduplicated by transfer id, so repeated TRANSFERRED events for one
                        // plugin transfer produce a single in-call share report.
                        trackLastFileTransfer(file);
                    }

                    // True only for an incoming plugin transfer that has just finished and is not
                    // displayed; with false, showNotification skips the chat head and in-chat
                    // sound but still builds or refreshes the notification.
                    boolean toastNotification = PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), file) && file.isIncoming() && file.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED && !file.isDisplayed();
                    showNotification(file, toastNotification);

                    // Hands a finished, undisplayed incoming plugin object to the plugin layer;
                    // group chats first need the group info, fetched on a worker thread.
                    if (PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), file) && file.isIncoming() && file.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED && !file.isDisplayed()) {
                        if(GroupChatUtils.isGroupChatURI(file.getPeer())){
                            sendPluginGroupObject(file);
                        } else {
                            String sender = com.calmetra.wmc.plugin.parser.PluginUtils.getUserId(file.getPeer());
                            String recipient = com.calmetra.wmc.plugin.parser.PluginUtils.getUserId(file.getFrom());
                            com.calmetra.wmc.plugin.parser.PluginUtils.pluginObjectReceived(file, recipient, sender);
                        }
                    }

                    // The ordinal comparison relies on the State enum's declaration order,
                    // treating TRANSFERRED and every state declared after it as finished.
                    if (file.isIncoming() && file.getFilePath() != null && file.getState().ordinal() >= FileTransferInfo.State.FT_STATE_TRANSFERRED.ordinal()) {

                        String pathToScan = FileStore.fullpath(file.getFilePath());

                        // Only images and videos outside the temporary-files folder are scanned,
                        // so transient files never reach the gallery.
                        if (!TextUtils.isEmpty(pathToScan) && !pathToScan.startsWith(StorageManager.getInstance().getTemporaryFilesPath()) &&
                                (MediaTypeUtils.isImageMediaType(pathToScan, file.getFileType()) || MediaTypeUtils.isVideoMediaType(pathToScan, file.getFileType()))) {
                            //Update android gallery
                            StorageManager.getInstance().scanFile(pathToScan);
                        }
                    }
                }
            }
        });

        COMLibApp.comLibInstance().apis().fileTransfer().subscribeFileTransferProgressEvent(new FileTransferAPI.EventFileTransferProgressCallback() {
            @Override
            public void onEventFileTransferProgress(int id, long transferred, long current, FileTransferDefinitions.FileTransferProgressStep stage, Pair<Long, Long> levels) {
                // Converts the byte counts and level bounds into a percentage and lets
                // updateProgressNotification decide whether the notification is refreshed.
                updateProgressNotification(id, FileTransferUtils2.calculateFtProgress(transferred, current, levels.first, levels.second));
            }
        });
    }

    /**
     * Looks up the group info off the calling thread, then reports the plugin object with an
     * encoded group recipient and the file's sender.
     */
    private void sendPluginGroupObject(final FileTransferInfo file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                    @Override
                    public void onGroupChatInfo(GroupChatInfo gci) {
                        List<PluginParticipant> participants = ChatUtils.getluginParticipants(gci);
                        // The recipient string encodes the group URI, with angle brackets removed,
                        // together with the group's plugin participants.
                        ChatUriBuilder builder = new ChatUriBuilder(AppUtils.removeAngleBrackets(gci.getUri().toString()), participants);
                        String recipient = builder.getEncodedMessage();
                        String sender = com.calmetra.wmc.plugin.parser.PluginUtils.getUserId(file.getFrom());
                        com.calmetra.wmc.plugin.parser.PluginUtils.pluginObjectReceived(file, sender, recipient);

                    }
                }, file.getPeer(), false);

            }
        }).start();

    }

    /**
     * Decides whether and how a transfer event becomes user-visible. stateChanged adds a chat head
     * and, for the open chat, an in-chat sound; incoming transfers may get a regular or vCard
     * notification, while outgoing ones only get a failure notification.
     */
    private void showNotification(final FileTransferInfo file, final boolean stateChanged) {

        Logger.debug("FileTransferImpl", "showNotification | FileTransfer: incomingRequest=" + stateChanged + "; incoming=" + file.isIncoming() + "; state=" + file.getState() + "; displayed=" + file.isDisplayed() + "; getTech=" + file.getTech());

        // Expired transfers are dropped before any lookup.
        if (file.getState() == FileTransferInfo.State.FT_STATE_EXPIRED)
            return; // not showing notification for expired files

        final Context context = WmcApplication.getContext();
        final String contactName = ContactUtils.getContactName(file.getPeer());
        if (file.isIncoming()) {
            if (GroupChatUtils.isGroupChatURI(file.getPeer())) {
                // A muted group chat suppresses every incoming notification, including the chat
                // head.
                final PeerMute peerMute = GroupChatMuteNotificationDatabaseAdapter.getInstance().read(file.getPeer().toString());
                if (peerMute != null && peerMute.shouldMute()) {
                    return;
                }
            }
            // Non-XMS transfers always pass; XMS transfers pass only when not yet displayed and
            // this app is the default SMS app. Example: an undisplayed XMS file while another app
            // handles SMS produces nothing.
            if ((!file.isDisplayed() || file.getTech() != FileTransferInfo.Tech.FT_TECH_XMS)
                    && (file.getTech() != FileTransferInfo.Tech.FT_TECH_XMS || KitKatHelper.isDefaultSmsApp(context))) {
                // The chat head is added only for new events, before the preference checks below,
                // so it appears even when notifications are turned off.
                if (stateChanged) {
                    if (GroupChatUtils.isGroupChatURI(file.getPeer())) {
                        COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                            @Override
                            public void onGroupChatInfo(GroupChatInfo gci) {
                                String groupChatName = TextUtils.isEmpty(gci.getSubject()) ? context.getString(R.string.recent_start_group_chat) : gci.getSubject();
                                String lastMessage = FileTransferUtils2.getNotificationMessageFromFile(context, file);
                                NotificationHelper.addChatHead(context, new ChatHead(file.getPeer(), groupChatName, lastMessage));
                            }
                        }, file.getPeer(), false);
                    } else {
                        String lastMessage = FileTransferUtils2.getNotificationMessageFromFile(context, file);
                        NotificationHelper.addChatHead(context, new ChatHead(file.getPeer(), contactName, lastMessage));
                    }
                }
                // A locked keyguard counts as not viewing the chat, so the full notification is
                // shown even if that chat is the current one.
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
                // The background and foreground preferences are checked against whether the app is
                // currently in the background, then the chat notification preference; either
                // switch off suppresses the notification.
                if ((!PreferencesHelper.hasNotificationInBackground(context) && AppUtils.isApplicationSentToBackground(context))
                        || (!PreferencesHelper.hasNotificationInForeground(context) && !AppUtils.isApplicationSentToBackground(context))) {
                    // Skip, do not show the notification
                } else if (!PreferencesHelper.hasNotificationInChat(context)) {
                    // Skip, do not show the notification
                } else if (ChatManager.getInstance().getCurrentChat() == null || (ChatManager.getInstance().getCurrentChat().hashCode() != file.getPeer().hashCode()) || keyguardManager.inKeyguardRestrictedInputMode()) {
                    // Reached when no chat is open, the open chat's hash differs from the peer's
                    // hash, or the screen is locked. vCards get a notification built around the
                    // card; other files go to buildAndShowNotification with tracking on.
                    if (MediaTypeUtils.isVCardType(file.getFileName())) {
                        if (GroupChatUtils.isGroupChatURI(file.getPeer())) {
                            if (PreferencesHelper.hasNotificationInGroupChat(context)) {
                                // Group chats additionally need the group notification preference,
                                // and the name and participant lists arrive asynchronously with
                                // the group info; an empty subject falls back to a default string.
                                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                                    @Override
                                    public void onGroupChatInfo(GroupChatInfo gci) {
                                        String groupChatName = TextUtils.isEmpty(gci.getSubject()) ? context.getString(R.string.recent_start_group_chat) : gci.getSubject();
                                        List<Long> groupParticipantsRId = ChatUtils.getParticipantsIds(gci.getParticipants());
                                        List<URI> groupParticipantsURI = ChatUtils.getParticipantsURIs(gci.getParticipants());
                                        showVCardNotification(file, stateChanged, groupChatName, true, groupParticipantsRId, groupParticipantsURI);
                                    }
                                }, file.getPeer(), false);
                            }
                        } else {
                            showVCardNotification(file, stateChanged, contactName, false, null, null);
                        }
                    } else {
                        if (GroupChatUtils.isGroupChatURI(file.getPeer())) {
                            if (PreferencesHelper.hasNotificationInGroupChat(context)) {
                                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                                    @Override
                                    public void onGroupChatInfo(GroupChatInfo gci) {
                                        String groupChatName = TextUtils.isEmpty(gci.getSubject()) ? context.getString(R.string.recent_start_group_chat) : gci.getSubject();
                                        List<Long> groupParticipantsRId = ChatUtils.getParticipantsIds(gci.getParticipants());
                                        List<URI> groupParticipantsURI = ChatUtils.getParticipantsURIs(gci.getParticipants());
                                        buildAndShowNotification(file, stateChanged, true, groupChatName, true, groupParticipantsRId, groupParticipantsURI);
                                    }
                                }, file.getPeer(), false);
                            }
                        } else {
                            buildAndShowNotification(file, stateChanged, true, contactName, false, null, null);
                        }
                    }
                } else {
                    // show in-chat notification
                    if (stateChanged) {
                        // The user is already in this chat, so only a sound is played, and only
                        // for new events.
                        NotificationHelper.playInChatNotificationSound(context);
                    }
                }
            }
        } else if (file.getState() == FileTransferInfo.State.FT_STATE_FAILED) {
            // Outgoing transfers notify only on failure; group failures also respect the group
            // notification preference.
            if (GroupChatUtils.isGroupChatURI(file.getPeer())) {
                if (PreferencesHelper.hasNotificationInGroupChat(context)) {
                    COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                        @Override
                        public void onGroupChatInfo(GroupChatInfo gci) {
                            String groupChatName = TextUtils.isEmpty(gci.getSubject()) ? context.getString(R.string.recent_start_group_chat) : gci.getSubject();
                            showFailedNotification(file, context, groupChatName);
                        }
                    }, file.getPeer(), false);
                }
            } else {
                showFailedNotification(file, context, contactName);
            }
        }
    }

    /**
     * Builds the unsent-message notification. The ticker prefers the plugin's extension label,
     * then its store title, then a generic new-plugin string, then the file name.
     */
    private void showFailedNotification(FileTransferInfo file, Context context, String contactName) {
        String ticker = null;
        if (PluginFileTransferHelper.isPluginFileTransfer(context, file)) {
            ExtensionInfo pluginExtension = PluginApi.getExtensionInfo(file.getFileType().toString());
            if (pluginExtension == null) {
                PluginDetails pluginDetailsInfo = PluginsInfoManager.getInstance().getPluginByMimeType(file.getFileType().toString());
                if (pluginDetailsInfo != null) {
                    ticker = pluginDetailsInfo.getStoreTitle();
                }
                if (TextUtils.isEmpty(ticker)) {
                    ticker = context.getString(R.string.notification_new_plugin);
                }
            } else {
                ticker = pluginExtension.label;
            }
        }
        if (TextUtils.isEmpty(ticker)) {
            ticker = file.getFileName();
        }
        // Capped at 20 characters: a 27-character file name keeps only its first 20. The text line
        // appends a fixed suffix to this shortened ticker.
        if (ticker.length() > 20) {
            ticker = ticker.substring(0, 20);
        }
        NotificationInfo notificationInfo = new NotificationInfo(
                1002,
                6,
                WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                context.getString(R.string.chat_unsent_message),
                ticker,
                contactName,
                ticker + context.getString(R.string.chat_unsent_messages_text),
                0,
                GroupChatUtils.isGroupChatURI(file.getPeer()) ? IntentUtils.openGroupChatNotification(context, file.getPeer())
                        : IntentUtils.openChatNotification(context, file.getPeer()),
                -1,
                file.getPeer());
        // Tapping opens the group chat or the one-to-one chat depending on the peer URI chosen
        // above.
        NotificationHelper.createNotification(context, notificationInfo);
    }

    /**
     * Refreshes a tracked transfer's notification when its progress has advanced by at least 5
     * points and the user is not viewing that chat.
     */
    private void updateProgressNotification(final int id, int progress) {
        final Context context = WmcApplication.getContext();
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
        for (final FileTransferInfo file : mActiveTransfers) {
            if (file.getId() == id) {

                // The base is the last progress stored on the snapshot. Example: 1000 of 4000
                // bytes is 25; a new progress of 29 is ignored, 30 passes.
                if (progress - calculateFileTransferProgress(file) >= 5) {

                    if (ChatManager.getInstance().getCurrentChat() == null || (ChatManager.getInstance().getCurrentChat().hashCode() != file.getPeer().hashCode()) || keyguardManager.inKeyguardRestrictedInputMode()) {
                        // The tracked snapshot takes the new progress, so the notification shows
                        // it and the next refresh is measured from it.
                        file.setTransferredSize(file.getFileSize() * progress / 100);
                        if (GroupChatUtils.isGroupChatURI(file.getPeer())) {
                            COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                                @Override
                                public void onGroupChatInfo(GroupChatInfo gci) {
                                    Context context = WmcApplication.getContext();
                                    String groupChatName = TextUtils.isEmpty(gci.getSubject()) ? context.getString(R.string.recent_start_group_chat) : gci.getSubject();
                                    List<Long> groupParticipantsRId = ChatUtils.getParticipantsIds(gci.getParticipants());
                                    List<URI> groupParticipantsURI = ChatUtils.getParticipantsURIs(gci.getParticipants());
                                    // trackStateChanged is false, so the tracked list is not
                                    // modified from within this path.
                                    buildAndShowNotification(file, false, false, groupChatName, true, groupParticipantsRId, groupParticipantsURI);
                                }
                            }, file.getPeer(), false);
                        } else {
                            buildAndShowNotification(file, false, false, ContactUtils.getContactName(file.getPeer()), false, null, null);
                        }
                    }

                }
                // Ids are unique in the list, so the search stops at the first match.
                break;
            }
        }
    }

    /**
     * Builds the notification for a file: deduplicates state events, works out texts, adds the
     * download or plugin actions, attaches a big picture, and then posts it with a contact avatar,
     * group avatars or no icon. stateChanged is passed on inverted as the last argument of
     * createNotification.
     */
    private void buildAndShowNotification(final FileTransferInfo file, final boolean stateChanged, boolean trackStateChanged, String contactName, boolean isGroupNotification, List<Long> groupParticipantsRId, List<URI> groupParticipantsURI) {
        final Context context = WmcApplication.getContext();
        boolean alreadyExists = false;
        // Deduplicates state events per transfer id. It returns when the state has not changed or
        // the new state is CONNECTING. A new state of IDLE, PENDING_ACCEPT, TRANSFERRING or
        // TRANSFER_QUEUE replaces the tracked entry; any other new state drops it, and
        // alreadyExists stays true so the file is not added back.
        if (trackStateChanged) {
            // The loop breaks right after changing the list, so the iterator is never advanced
            // after the structural change made by remove.
            for (FileTransferInfo active : mActiveTransfers) {
                if (active.getId() == file.getId()) {
                    alreadyExists = true;
                    if (active.getState() == file.getState()) {
                        return;
                    }
                    if (file.getState() == FileTransferInfo.State.FT_STATE_CONNECTING)
                        return;
                    if (file.getState() == FileTransferInfo.State.FT_STATE_IDLE ||
                            file.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT ||
                            file.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRING ||
                            file.getState() == FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE) {
                        mActiveTransfers.set(mActiveTransfers.indexOf(active), file);
                        break;
                    } else {
                        mActiveTransfers.remove(active);
                        break;
                    }
                }
            }
            // A transfer seen for the first time is tracked in whatever state it has.
            if (!alreadyExists)
                mActiveTransfers.add(file);
        }
        // plugin is non-null only for a plugin transfer whose MIME type has no installed extension
        // but is known to the plugins catalogue; an installed extension leaves it null and the
        // file is shown like any other.
        PluginDetails plugin = null;
        if (PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(), file)) {
            ExtensionsManager manager = ExtensionsManager.getInstance(WmcApplication.getContext());
            ExtensionInfo pluginExtension = manager.getExtensionInfo(file.getFileType().toString());
            if (pluginExtension == null) {
                plugin = PluginsInfoManager.getInstance().getPluginByMimeType(file.getFileType().toString());
            }
        }
        final int hashCode = file.getPeer().hashCode();
        final int unreadCount = COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(file.getPeer(), AppUtils.getEntryFilterUnreadCount());

        Contact contact = ContactUtils.getCachedContact(file.getPeer().getUsername());

        // Decides both the install text below and whether the install and browser actions are
        // added.
        boolean isShareExtensionInstalled = com.calmetra.wmc.plugin.parser.PluginUtils.isShareExtensionInstalled(context, "FileTransferImpl", plugin);

        String contentText;

        // A known plugin without the share extension gets an install prompt instead of the file
        // description.
        if (plugin != null && !isShareExtensionInstalled) {
            contentText = context.getString(R.string.plugin_bubble_notification_install_text);
        } else {
            contentText = FileTransferUtils2.getNotificationMessageFromFile(context, file);
        }

        // The ticker is fixed here, before the sender prefix and the pending-accept suffix are
        // added to the content text, so it never carries either.
        String tickerText = contactName + ": " + contentText;

        // In a group with notification privacy off, the content names the sender. Example: sender
        // resolved as "Ana" and content "Photo" gives "Ana: Photo".
        if (isGroupNotification && !PreferencesHelper.getNotificationPrivacy(context)) {
            contentText = ContactUtils.getContactName(file.getFrom()) + ": " + contentText;
        }

        // Appends the acceptance prompt text for transfers waiting for the user.
        if (file.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
            contentText += " - " + FileTransferUtils2.getNotificationMessage(context, file);
        }

        final NotificationInfo notificationInfo;
        // The plugin variant passes the content text twice, using a different NotificationInfo
        // constructor.
        if (plugin == null) {
            notificationInfo = new NotificationInfo(
                    hashCode,
                    3,
                    WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                    contactName,
                    contentText,
                    tickerText,
                    unreadCount,
                    isGroupNotification ? IntentUtils.openGroupChatNotification(context, file.getPeer()) : IntentUtils.openChatNotification(context, file.getPeer()),
                    calculateFileTransferProgress(file),
                    file.getPeer());
        } else {
            notificationInfo = new NotificationInfo(
                    hashCode,
                    3,
                    WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                    contactName,
                    contentText,
                    contentText,
                    tickerText,
                    unreadCount,
                    isGroupNotification ? IntentUtils.openGroupChatNotification(context, file.getPeer()) : IntentUtils.openChatNotification(context, file.getPeer()),
                    calculateFileTransferProgress(file),
                    file.getPeer());
        }

        boolean isMmsType = MediaTypeUtils.isMmsType(FileStore.filename(file.getFilePath()));
        boolean isMmsAutoAcceptDisabled = PreferencesHelper.getMmsAutoAcceptCfgTimeMillis() == -1;

        // A download action is added for pending transfers, except MMS files unless system
        // settings can be modified and MMS auto-accept is disabled (stored as -1). Example: an MMS
        // with an auto-accept time set gets no button.
        if (file.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT
                && (!isMmsType || (PermissionHelper.canModifySystemSettings(context) && isMmsAutoAcceptDisabled))) {
            Intent acceptFile = new Intent("com.ixvoza.messaging.intent.action.DOWNLOAD_FILE");
            acceptFile.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", file.getFilePath());
            acceptFile.putExtra("com.ixvoza.messaging.intent.extra.FILE_TRANSFER_ID", file.getId());

            // PendingIntent.getBroadcast treats intents that differ only in extras as the same, so
            // the transfer id is used as request code to give each download action its own
            // PendingIntent.
            PendingIntent acceptFileIntent = PendingIntent.getBroadcast(context, file.getId(), acceptFile, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationInfo.addAction(new NotificationInfo.Action(context.getString(R.string.chat_file_transfer_download), acceptFileIntent));
        } else if (plugin != null) {

            ObjectView objectView = null;

            // For base64 content the decoded bytes are used as the name passed to getObjectView,
            // with an empty string when extraction returns null; otherwise the full file path is
            // used.
            if (FileStore.isBase64(file.getFilePath())) {
                byte[] base64 = FileStoreBase64.extract(file.getFilePath());
                String filename = (base64 == null) ? "" : new String(base64);
                objectView = ExtensionsManager.getInstance(context).getObjectView(context, filename, file.getFileType().toString(), null, null, true);
            } else {
                objectView = ExtensionsManager.getInstance(context).getObjectView(context, FileStore.fullpath(file.getFilePath()), file.getFileType().toString(), null, null, true);
            }

            String msg = null;

            // msg falls back to the base64 string when there is no view or no bundle, and is empty
            // while the view is loading or when it provides remote views.
            if (objectView == null) {
                msg = AppUtils.getBase64String(file);
            } else if (objectView.isLoading()) {
                msg = "";
            } else if (objectView.getRemoteViews() != null) {
                msg = "";
            } else {
                if (objectView.getObjectBundle() == null) {
                    msg = AppUtils.getBase64String(file);
                } else {
                    // Title and text are concatenated when both exist. Example: title "Offer" and
                    // text " now" give "Offer now"; text only gives the text; neither gives the
                    // base64 string.
                    msg = objectView.getObjectBundle().getString("action_extra_title");
                    String text = objectView.getObjectBundle().getString("action_extra_text");
                    if (TextUtils.isEmpty(text)) {
                        if (TextUtils.isEmpty(msg)) {
                            msg = AppUtils.getBase64String(file);
                        }
                    } else {
                        if (TextUtils.isEmpty(msg)) {
                            msg = text;
                        } else {
                            msg += text;
                        }
                    }
                }
            }

            String urlByMsg = null;

            // Only the first link found in msg is offered.
            if (!TextUtils.isEmpty(msg)) {
                List<String> links = AppUtils.pullLinks(msg);
                if (links.size() > 0) {
                    urlByMsg = links.get(0);
                }
            }
            // The browser and install actions appear only when the share extension is missing;
            // installing opens the plugin's store URL.
            if (!isShareExtensionInstalled) {
                if (!TextUtils.isEmpty(urlByMsg)) {
                    Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse(urlByMsg));
                    // Both actions use request code 0 but different data URIs, so the two
                    // PendingIntents stay distinct.
                    PendingIntent pendingIntentLinkIntent = PendingIntent.getActivity(context, 0, intentLink, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationInfo.addAction(new NotificationInfo.Action(context.getString(R.string.plugin_bubble_view_in_browser), pendingIntentLinkIntent));
                }
                Intent intentInstall = new Intent(Intent.ACTION_VIEW, Uri.parse(plugin.getPlayStoreUrl()));
                PendingIntent pendingIntentInstallIntent = PendingIntent.getActivity(context, 0, intentInstall, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationInfo.addAction(new NotificationInfo.Action(context.getString(R.string.plugin_bubble_install_now), pendingIntentInstallIntent));
            }
        }

        // Stickers show their thumbnail as the big picture, decoded using the larger display
        // dimension as bound for both sides and corrected for rotation; a missing thumbnail file
        // leaves no picture.
        if (MediaTypeUtils.isStickerType(file.getFileType())) {
            File thumbnailFile = new File(FileStore.fullpath(file.getThumbnailPath()));
            if (thumbnailFile.exists()) {
                int[] displayDimensionsFromService = AppUtils.getDisplayDimensionsFromService(context);
                int maxDimension = Math.max(displayDimensionsFromService[0], displayDimensionsFromService[1]);
                Bitmap image = ImageResizer.decodeSampledUpBitmapFromFile(
                        FileStore.fullpath(file.getThumbnailPath()),
                        file.getThumbnailType(), maxDimension, maxDimension);
                notificationInfo.setBigPicture(AppUtils.handleRotation(FileStore.fullpath(file.getThumbnailPath()), image, -1));
            }
        } else if (MediaTypeUtils.isImageMediaType(file.getFileName(), file.getFileType())) {
            File imageFile = new File(FileStore.fullpath(file.getFilePath()));
            if (imageFile.exists()) {
                int[] displayDimensionsFromService = AppUtils.getDisplayDimensionsFromService(context);
                int maxDimension = Math.max(displayDimensionsFromService[0], displayDimensionsFromService[1]);
                Bitmap image = ImageResizer.decodeSampledUpBitmapFromFile(FileStore.fullpath(file.getFilePath()),
                        maxDimension, maxDimension);
                notificationInfo.setBigPicture(AppUtils.handleRotation(FileStore.fullpath(file.getFilePath()), image, -1));
            }
        }

        // Posting order: a cached contact for the peer username comes first, then group avatars
        // for group notifications, otherwise no icon.
        if (contact != null) {
            final Contact finalContact = contact;
            final NotificationInfo notificationCopy = notificationInfo;
            ContactPhotoBitmap photo = ContactManager.getInstanceInternal().getContactPhoto(finalContact.getId(), true, new IContactLoadedCallback() {
                @Override
                public void onDetailsLoaded(Contact contact) {
                    // Nothing to do
                }

                @Override
                public void onPhotoLoaded(long idContact, ContactPhotoBitmap photoBitmap) {
                    // Posts from the callback only when no large icon is set yet; a non-default
                    // avatar set by the synchronous path below makes a later callback do nothing.
                    if (notificationCopy.getLargeIcon() == null) {
                        if (photoBitmap != null && !photoBitmap.isDefault())
                            notificationCopy.setLargeIcon(RoundedImageView.convertToRoundedBitmap(photoBitmap.getAvatar(), true));
                        NotificationHelper.createNotification(context, notificationCopy, !stateChanged);
                    }
                }
            }, true, true);
            if (photo != null) {
                // A default photo leaves the large icon null, so a later callback can still
                // replace it and post again.
                notificationInfo.setLargeIcon(!photo.isDefault() ? RoundedImageView.convertToRoundedBitmap(photo.getAvatar(), true) : null);
                NotificationHelper.createNotification(context, notificationInfo, !stateChanged);
            }
        } else if (isGroupNotification) {
            showGroupNotificationWithParticipants(context, notificationInfo, groupParticipantsRId, groupParticipantsURI, stateChanged);
        } else {
            NotificationHelper.createNotification(context, notificationInfo, !stateChanged);
        }
    }

    /**
     * The two lists are paired by index and must have the same length: id i goes with URI i, and a
     * shorter URI list throws IndexOutOfBoundsException.
     */
    private void showGroupNotificationWithParticipants(final Context context, NotificationInfo notificationInfo, List<Long> groupParticipantsRId, List<URI> groupParticipantsURI, final boolean stateChanged) {
        List<Participant> participants = new ArrayList<>(groupParticipantsRId.size());
        for (int i = 0; i < groupParticipantsRId.size(); i++) {
            participants.add(new Participant(groupParticipantsRId.get(i), groupParticipantsURI.get(i)));
        }
        loadGroupAvatars(context, notificationInfo, participants, stateChanged);
    }

    /**
     * Fills the avatar placeholders of a freshly inflated layout and posts the notification once
     * every needed photo is cached. A cache miss returns without posting and the photo callback
     * re-runs the whole method, starting again from a new layout.
     */
    private void loadGroupAvatars(final Context context, final NotificationInfo notificationInfo, final List<Participant> participants, final boolean stateChanged) {
        View groupChatNotification = LayoutInflater.from(context).inflate(R.layout.group_chat_notification_avatar, null, false);
        int currentParticipant = 0;
        ImageView[] participantsPlaceHolders = {((ImageView) groupChatNotification.findViewById(R.id.iv_contact_picture_1)),
                ((ImageView) groupChatNotification.findViewById(R.id.iv_contact_picture_2)),
                ((ImageView) groupChatNotification.findViewById(R.id.iv_contact_picture_3)),
                ((ImageView) groupChatNotification.findViewById(R.id.iv_contact_picture_4))};
        // Sorting in place on the shared list keeps the placeholder order the same for every
        // re-run.
        Collections.sort(participants);
        for (final Participant participantToAdd : participants) {
            // The loop stops before the last placeholder, so at most three participants get
            // avatars; the count filled and the total participants go to
            // setGroupNotificationAvatar.
            if (currentParticipant == participantsPlaceHolders.length - 1) {
                break;
            }
            final ImageView participantAvatar = participantsPlaceHolders[currentParticipant];
            participantAvatar.setVisibility(View.VISIBLE);
            ContactPhotoBitmap photo = ContactManager.getInstanceInternal().getContactPhoto(participantToAdd.getParticipantId(), true, new IContactLoadedCallback() {
                @Override
                public void onDetailsLoaded(Contact contact) {
                    // Do nothing
                }

                @Override
                public void onPhotoLoaded(long idContact, ContactPhotoBitmap photoBitmap) {
                    loadGroupAvatars(context, notificationInfo, participants, stateChanged);
                }
            }, true, false);
            // Nothing is posted on a miss; posting happens in the re-run once the photo is loaded.
            if (photo == null) {
                Logger.info("FileTransferImpl", "Photo cache miss - waiting for photo loaded callback");
                return;
            } else if (photo.isDefault()) {
                int color = ChatUtils.getContactBackgroundColor(participantToAdd.getParticipantUri());
                // Participants without a photo get a rendered default avatar coloured for their
                // URI.
                photo = ContactManager.getInstanceInternal().getDefaultPhotoRendered(context, color);
            }
            participantAvatar.setImageBitmap(photo.getAvatar());
            currentParticipant++;
        }
        ChatUtils.setGroupNotificationAvatar(context, currentParticipant, participantsPlaceHolders, groupChatNotification, participants.size(), notificationInfo);
        NotificationHelper.createNotification(context, notificationInfo, !stateChanged);
    }

    /**
     * Like buildAndShowNotification but with a fixed new-vCard text and no tracking, plugin
     * actions or big picture. Nothing is shown when the display name is empty.
     */
    private void showVCardNotification(final FileTransferInfo file, final boolean stateChanged, String contactName, boolean isGroupNotification, List<Long> groupParticipantsRId, List<URI> groupParticipantsURI) {
        final Context context = WmcApplication.getContext();
        String displayName = getVCardDisplayName(file);

        // Only the emptiness of the display name is used here; it does not appear in the
        // notification text.
        if (!TextUtils.isEmpty(displayName)) {
            final int hashCode = file.getPeer().hashCode();
            final int unreadCount = COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(file.getPeer(), AppUtils.getEntryFilterUnreadCount());

            Contact contact = ContactUtils.getCachedContact(file.getPeer().getUsername());

            String contentText = context.getString(R.string.notification_unread_new_vcard);
            if (file.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
                contentText += " - " + FileTransferUtils2.getNotificationMessage(context, file);
            }
            String tickerText = contactName + ": " +  contentText;

            if (isGroupNotification && !PreferencesHelper.getNotificationPrivacy(context)) {
                contentText = ContactUtils.getContactName(file.getFrom()) + ": " + contentText;
            }

            final NotificationInfo notificationInfo = new NotificationInfo(
                    hashCode,
                    3,
                    WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                    contactName,
                    contentText,
                    tickerText,
                    unreadCount,
                    isGroupNotification ? IntentUtils.openGroupChatNotification(context, file.getPeer()) : IntentUtils.openChatNotification(context, file.getPeer()),
                    FileTransferManager.getInstance().calculateFileTransferProgress(file),
                    file.getPeer());


            // The download action is added for every pending vCard, with no MMS check.
            if (file.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
                Intent acceptFile = new Intent("com.ixvoza.messaging.intent.action.DOWNLOAD_FILE");
                acceptFile.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", file.getFilePath());
                acceptFile.putExtra("com.ixvoza.messaging.intent.extra.FILE_TRANSFER_ID", file.getId());

                // As in the generic notification path, the transfer id is the request code, so
                // each download button keeps its own transfer's extras.
                PendingIntent acceptFileIntent = PendingIntent.getBroadcast(context, file.getId(), acceptFile, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationInfo.addAction(new NotificationInfo.Action(context.getString(R.string.chat_file_transfer_download), acceptFileIntent));
            }

            // Same avatar handling as buildAndShowNotification: the synchronous photo posts at
            // once and the callback posts only while no large icon is set.
            if (contact != null) {
                final Contact finalContact = contact;
                ContactPhotoBitmap photo = ContactManager.getInstanceInternal().getContactPhoto(finalContact.getId(), true, new IContactLoadedCallback() {
                    @Override
                    public void onDetailsLoaded(Contact contact) {
                        // Nothing to do
                    }

                    @Override
                    public void onPhotoLoaded(long idContact, ContactPhotoBitmap photoBitmap) {
                        if (notificationInfo.getLargeIcon() == null) {
                            if (photoBitmap != null && !photoBitmap.isDefault())
                                notificationInfo.setLargeIcon(RoundedImageView.convertToRoundedBitmap(photoBitmap.getAvatar(), true));
                            NotificationHelper.createNotification(context, notificationInfo, !stateChanged);
                        }
                    }
                }, true, true);
                if (photo != null) {
                    notificationInfo.setLargeIcon(!photo.isDefault() ? RoundedImageView.convertToRoundedBitmap(photo.getAvatar(), true) : null);
                    NotificationHelper.createNotification(context, notificationInfo, !stateChanged);
                }
            } else if (isGroupNotification) {
                showGroupNotificationWithParticipants(context, notificationInfo, groupParticipantsRId, groupParticipantsURI, stateChanged);
            } else {
                NotificationHelper.createNotification(context, notificationInfo, !stateChanged);
            }
        }
    }

    /**
     * Transfers that are pending or connecting use the file name and the vCard is not parsed.
     * Otherwise the name of the first card in the file is used, falling back to the file name when
     * the file yields no cards or the first card has no name.
     */
    private String getVCardDisplayName(FileTransferInfo file) {
        String displayName;
        if (file.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT || file.getState() == FileTransferInfo.State.FT_STATE_CONNECTING) {
            displayName = file.getFileName();
        } else {
            List<VCard> vCards = VCard.loadFromFile(FileStore.fullpath(file.getFilePath()));
            if (vCards == null || vCards.isEmpty()) {
                displayName = file.getFileName();
            } else {
                CharSequence vCardName = VCardUtils.getName(vCards.get(0));
                if (vCardName == null) {
                    displayName = file.getFileName();
                } else {
                    displayName = vCardName.toString();
                }
            }
        }
        return displayName;
    }

    @Override
    public int calculateFileTransferProgress(FileTransferInfo file) {
        // Whole percentage truncated towards zero; a zero file size gives 0 instead of dividing by
        // zero. Example: 300 of 1200 bytes gives 25, 1199 of 1200 gives 99.
        return file.getFileSize() == 0 ? 0 : (int) (((double) file.getTransferredSize() / file.getFileSize()) * 100);
    }

    @Override
    public int getFileTransferMaxSize() {
        return mMaxFtSize;
    }

    @Override
    public long getFileTransferThumbnailMaxSize() {
        return 10000;
    }

    /**
     * Returns a 60 dp size in pixels, rounded by adding 0.5 before truncation. Example: density
     * 2.625 gives 157.5 + 0.5 = 158; density 2.0 gives 120.
     */
    @Override
    public int getFileTransferThumbnailSize(Context context) {
        // pixels = dips * density
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((60 * density) + 0.5f);
    }

    @Override
    public int getFileTransferWarningSize() {
        return mWarningFtSize;
    }

    @Override
    public boolean isFileTransferOfflineAvailable() {
        // Offline transfer needs mOfflineCapAlwaysOn in both routes: store-and-forward, or an HTTP
        // content server with IM capability always on. Example: server configured, both capability
        // flags true and store-and-forward off gives true.
        return (mStandAndForwardEnabled && mOfflineCapAlwaysOn) || (mHttpCsConfigured && mOfflineCapAlwaysOn && mImCapAlwaysOn);
    }

    /**
     * Returns the size variants for an image in the order original, large, small, each only if the
     * file exists and its bounds decode. With doNotResize the keys carry no paths and nothing is
     * generated.
     */
    @Override
    public ArrayList<FileStoreKey> getImageResize(Activity activity, File file, boolean doNotResize) {
        ArrayList<FileStoreKey> imageInfo = new ArrayList<>();
        if (file.exists()) {
            BitmapFactory.Options opts = AppUtils.getBitMapFactoryOptions(file);
            if (opts != null) {

                // The longer side decides which variants are offered. Example: a 3000x2000 image
                // gives 3000, compared against the large and small thresholds.
                int maiorSize = (opts.outWidth > opts.outHeight) ? opts.outWidth : opts.outHeight;

                // 2 = original, 1 = large, 0 = small
                imageInfo.add(doNotResize ? new FileStoreKey(2) : getImageResize(2, file));

                // Variants are offered only when the image reaches the target size; an image
                // smaller than smallImageSize gets only the original.
                if (maiorSize >= FileStoreKey.largeImageSize)
                    imageInfo.add(doNotResize ? new FileStoreKey(1) : getImageResize(1, file));

                if (maiorSize >= FileStoreKey.smallImageSize)
                    imageInfo.add(doNotResize ? new FileStoreKey(0) : getImageResize(0, file));

            }
        }
        return imageInfo;
    }

    @Override
    public boolean isFileProvider(Uri uri) {
        // Any content-scheme URI counts as coming from a file provider, whatever its authority.
        return uri != null && uri.toString().startsWith("content://");
    }

    /**
     * Content URI prefixes treated as gallery apps by startsWithContent.
     */
    private final static String[] GALLERY_PROVIDERS = new String[]{
            "content://com.google.android.gallery3d",
            "content://com.sec.android.gallery3d.provider",
            "content://com.google.android.apps.photos.content",
    };

    /**
     * Prefixes matched by isKitKatProvider; the broad second entry also matches the photos prefix
     * in GALLERY_PROVIDERS, so such a URI satisfies both checks.
     */
    private final static String[] OTHER_PROVIDERS = new String[]{
            "content://com.android.providers.media.documents",
            "content://com.google.android.apps",
    };

    @Override
    public boolean startsWithContent(Uri uri) {
        return startsWithAny(uri, GALLERY_PROVIDERS);
    }

    @Override
    public boolean isKitKatProvider(Uri uri) {
        return startsWithAny(uri, OTHER_PROVIDERS);
    }

    /**
     * Plain string prefix test on the whole URI; a null URI never matches.
     */
    private static boolean startsWithAny(Uri uri, String[] prefixes) {
        if (uri != null) {
            for (String prefix : prefixes) {
                if (uri.toString().startsWith(prefix))
                    return true;
            }
        }
        return false;
    }

    /**
     * Key 2 is the original; keys 1 and 0 make a large or medium resized copy when none exists yet
     * and register it once it is on disk.
     */
    @Override
    public FileStoreKey getImageResize(int key, File file) {
        FileStorePath fileKey = null;
        switch (key) {
            case 2:
                fileKey = new FileStorePath(file.getAbsolutePath(), FileStorePath.View.ORIGINAL);
                break;
            case 1:
                fileKey = new FileStorePath(file.getAbsolutePath(), FileStorePath.View.RESIZED_LARGE);
                if (!FileStore.exists(fileKey))
                    StorageManager.getInstance().resizeImage(file.getAbsolutePath(), fileKey, FileStoreKey.largeImageSize, FileStoreKey.largeImageQuality);
                if (FileStore.exists(fileKey))
                    COMLibApp.comLibInstance().apis().fileManager().registerFile(fileKey);
                break;
            case 0:
                fileKey = new FileStorePath(file.getAbsolutePath(), FileStorePath.View.RESIZED_MEDIUM);
                if (!FileStore.exists(fileKey))
                    StorageManager.getInstance().resizeImage(file.getAbsolutePath(), fileKey, FileStoreKey.smallImageSize, FileStoreKey.smallImageQuality);
                if (FileStore.exists(fileKey))
                    COMLibApp.comLibInstance().apis().fileManager().registerFile(fileKey);
                break;
        }
        FileStoreKey imageResized;
        // If the variant file still does not exist, for example because resizing failed, the key
        // is kept but size and path point at the original file.
        if (FileStore.exists(fileKey))
            imageResized = new FileStoreKey(key, FileStore.size(fileKey), fileKey);
        else
            imageResized = new FileStoreKey(key, FileStore.size(new FileStorePath(file.getAbsolutePath(), FileStorePath.View.ORIGINAL)),
                    new FileStorePath(file.getAbsolutePath(), FileStorePath.View.ORIGINAL));

        return imageResized;
    }

    /**
     * A null composer id parks the source until addComposerFileTransferMediaSource supplies an id;
     * a non-null id stores it directly, replacing any earlier entry.
     */
    @Override
    public void addFileTransferMediaSource(String composerID, String mediaSource) {
        if (composerID == null)
            mPendingMediaSource = mediaSource;
        else
            mMediaSources.put(composerID, mediaSource);
    }

    /**
     * Does nothing when no source is parked; otherwise the parked source is moved under this id
     * and cleared so it applies to one composer only.
     */
    @Override
    public void addComposerFileTransferMediaSource(String composerID) {
        if (mPendingMediaSource != null) {
            mMediaSources.put(composerID, mPendingMediaSource);
            mPendingMediaSource = null;
        }
    }

    @Override
    public void acceptPendingFileTransfers() {
        // Accepting and clearing happen under the same lock as setPendingFileTransfer, so a parked
        // transfer is accepted once and a concurrent set is not lost between the check and the
        // clear.
        synchronized (FileTransferImpl.class) {
            if (mPendingFt != null) {
                COMLibApp.comLibInstance().apis().fileTransfer().acceptFileTransfer(mPendingFt.first, null);
                mPendingFt = null;
            }
        }
    }

    @Override
    public void setPendingFileTransfer(Pair<Integer, FileStorePath> ft) {
        synchronized (FileTransferImpl.class) {
            this.mPendingFt = ft;
        }
    }

    @Override
    public void acceptPendingGenericFileTransfer() {
        synchronized (FileTransferImpl.class) {
            if (mPendingGenericFt != -1) {
                // Accepted at most once; the id returns to -1 afterwards.
                COMLibApp.comLibInstance().apis().genericFileTransfer().accept(mPendingGenericFt);
                mPendingGenericFt = -1;
            }
        }
    }

    @Override
    public void setPendingGenericFileTransfer(int genericFileTransferId) {
        synchronized (FileTransferImpl.class) {
            this.mPendingGenericFt = genericFileTransferId;
        }
    }

    /**
     * Reports the stored source with the transfer's network id and removes it, so later events for
     * the same composer report nothing.
     */
    private void notifyMediaSourceEvent(String composerID, String transferId) {
        synchronized (mMediaSources) {
            if (mMediaSources.containsKey(composerID)) {
                UxReportEvents.sendMediaSourceEvent(mMediaSources.get(composerID), transferId);
                mMediaSources.remove(composerID);
            }
        }
    }

    /**
     * Sends an in-call share report only while a call with the transfer's peer is active; the
     * media-source lock keeps the map reads consistent.
     */
    private void sendInCallShareEvent(FileTransferInfo file) {
        synchronized (mMediaSources) {
            if (CallManager.getInstance().isInCallWith(file.getPeer())) {

                String other_party = file.getPeer().getUsername();
                String call_direction;
                // Call direction codes 0 and 1 map to outgoing and incoming; any other value is
                // reported as unknown.
                switch (CallManager.getInstance().getCallDirection()) {
                    case 0:
                        call_direction = "outgoing";
                        break;
                    case 1:
                        call_direction = "incoming";
                        break;
                    default:
                        call_direction = "unknown";
                        break;
                }
                String transfer_direction = file.isIncoming() ? "incoming" : "outgoing";
                URI.Schema url_type_schema = URI.Schema.fromString(file.getPeer().getScheme());

                boolean outgoing_sms = (url_type_schema == URI.Schema.SCHEMA_SMS);
                boolean auto_accept = (url_type_schema == URI.Schema.SCHEMA_MMS);
                // Both SMS and MMS peer schemes count as sms; only the SMS scheme sets
                // transfer_by_sms.
                String transfer_type = (outgoing_sms || auto_accept) ? "sms" : "rcs";
                String transfer_by_sms = outgoing_sms ? "true" : "false";
                // Incoming transfers report "incoming". Outgoing ones report device-camera only
                // when the stored source for the username equals "client-camera"; any other stored
                // value, or no entry, reports device-gallery. The entry is not removed here.
                String media_source = file.isIncoming() ? "incoming" :
                        mMediaSources.containsKey(other_party) ? mMediaSources.get(other_party).equals("client-camera") ? "device-camera" : "device-gallery" : "device-gallery";

                UxReportEvents.sendIncallShareEvent(
                        "ft", call_direction, transfer_direction, transfer_type,
                        "false",
                        transfer_by_sms,
                        file.getFileType().getMajortype(),
                        media_source
                        );
            }
        }
    }

    /**
     * Compares against the last reported id so state events repeated for one transfer report once;
     * a different id is reported and becomes the new last id.
     */
    private void trackLastFileTransfer(FileTransferInfo file) {
        if (mLastFileTransferId != file.getId()) {
            mLastFileTransferId = file.getId();
            sendInCallShareEvent(file);
        }

    }
}
