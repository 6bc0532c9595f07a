/*
 * Handles replies that come from a wearable: either a typed text or a recorded audio file,
 * addressed to a contact or group URI taken from the intent extras. onHandleWork picks a route for
 * each action. Group chat URIs are sent right away through the group APIs, Namek contacts use
 * capabilities from NamekUtils, and other contacts first fetch capabilities asynchronously.
 * sendTextMessage and sendFile then run on a new thread, choose IM or SMS based on canSendIm and
 * preferences, send the content, and open the conversation. Opened screens are started with
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a service
 * context.
 */
package com.calmetra.wmc.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.JobIntentService;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CapabilityAPI;
import com.dortatra.wcl.api.ConversationAPI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Service used to handle intents from android wear.
 */
public class WearWorkerService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        // Only these two action strings are handled; an intent with any other action does nothing.
        if ("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_TEXT".equals(intent.getAction())) {
            // Text message reply from android wear
            Logger.debug("WearWorkerService", "Received ACTION_WEAR_TEXT");
            // The recipient arrives as a serialized URI, while the message body arrives as a plain
            // string extra.
            final URI phoneNumber = (URI) intent
                    .getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
            final String text = intent
                    .getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE");

            if (GroupChatUtils.isGroupChatURI(phoneNumber)) {
                // Group messages skip the capability check. The callback starts a delivery-timing
                // report keyed by the id of the sent message. text.getBytes() encodes with the
                // platform default charset.
                COMLibApp.comLibInstance().apis().groupChat().sendMessage(new GroupChatAPI.SendMessageCallback() {
                    @Override
                    public void onMessageSent(GroupChatMessage messageSent) {
                        ApdexReportManager.getInstance().startGroupChatMessageDelivered(messageSent.getId());
                    }
                }, phoneNumber, text.getBytes(), AppUtils.getTextPlainMediaType());

                // After sending, the core library is told that the user is active.
                COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");

                // Open chat to view the conversation
                Intent i = IntentUtils.openGroupChat(this, phoneNumber);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UxReportEvents.sendOffScreenSendEvent("wearable", "im", "text");
                startActivity(i);
            } else if (NamekUtils.isNamekContact(phoneNumber)) {
                // Capabilities for Namek contacts are obtained from NamekUtils, so the send goes
                // ahead synchronously without waiting for a fetch.
                Capabilities namekCapabilities = NamekUtils.getNamekCapabilities(phoneNumber);
                sendTextMessage(phoneNumber, namekCapabilities, text);
            } else {
                // Sending waits for this callback; if the callback never fires, nothing is sent.
                COMLibApp.comLibInstance().apis().capability().fetchCapabilitiesWithCallback(
                        new CapabilityAPI.CapabilitiesCallback() {
                            @Override
                            public void onCapabilities(Capabilities capabilities) {
                                sendTextMessage(phoneNumber, capabilities, text);
                            }
                        }, phoneNumber, false, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_CHAT_START);
            }
        } else if ("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_AUDIO".equals(
                intent.getAction())) {
            // Audio message reply from android wear
            Logger.debug("WearWorkerService", "Received ACTION_WEAR_AUDIO");
            final URI phoneNumber = (URI) intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
            // Wraps the path string as the ORIGINAL view of the file in the file store.
            final FileStorePath filePath = new FileStorePath(intent.getStringExtra("com.ixvoza.messaging.intent.extra.FILE_PATH"), FileStorePath.View.ORIGINAL);

            if (GroupChatUtils.isGroupChatURI(phoneNumber)) {
                // Group audio is always sent as an IM file transfer, with the media type derived
                // from the file name.
                FileTransferManager.getInstance().sendGroupFileTransfer(
                        phoneNumber, filePath, MediaTypeUtils.getMediaType(FileStore.filename(filePath)),
                        null, ChatMessage.Tech.TECH_IM);

                // Open chat to view the conversation
                Intent i = IntentUtils.openGroupChat(getApplicationContext(), phoneNumber);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else if (NamekUtils.isNamekContact(phoneNumber)) {
                Capabilities namekCapabilities = NamekUtils.getNamekCapabilities(phoneNumber);
                sendFile(phoneNumber, namekCapabilities, filePath);
            } else {
                COMLibApp.comLibInstance().apis().capability().fetchCapabilitiesWithCallback(
                        new CapabilityAPI.CapabilitiesCallback() {
                            @Override
                            public void onCapabilities(Capabilities capabilities) {
                                sendFile(phoneNumber, capabilities, filePath);
                            }
                        }, phoneNumber, false, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_CHAT_START);
            }
        }
    }

    /**
     * Runs on a new thread so that the caller or capability callback returns at once. The app-side
     * Capabilities wrapper built here is what canSendIm checks.
     */
    private void sendTextMessage(final URI phoneNumber, final Capabilities witCapabilities, final String text) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Check the contact capabilities to delivery the message
                com.calmetra.wmc.capabilities.Capabilities capabilities = new com.calmetra.wmc.capabilities.Capabilities(witCapabilities);

                // Namek contacts keep this copy of the original URI unchanged.
                URI unrelatedURI = new URI(phoneNumber);
                if (!NamekUtils.isNamekContact(phoneNumber)) {
                    if (canSendIm(capabilities)) {
                        // IM route: attaches the contact's alias and converts the URI to the tel
                        // schema.
                        unrelatedURI = COMLibApp.comLibInstance().uri().builder(phoneNumber).setAlias(AliasManagerHolder.getInstance().getAlias(phoneNumber)).build();
                        unrelatedURI = COMLibApp.uri().utils().convertURI(unrelatedURI, URI.Schema.SCHEMA_TEL);
                        UxReportEvents.sendOffScreenSendEvent("wearable", "im", "text");
                    } else {
                        // SMS route: attaches the same alias, converts the URI to the sms schema
                        // and adds the slot of the currently selected SIM.
                        unrelatedURI = COMLibApp.comLibInstance().uri().builder(phoneNumber).setAlias(AliasManagerHolder.getInstance().getAlias(phoneNumber)).build();
                        unrelatedURI = COMLibApp.uri().utils().convertURI(unrelatedURI, URI.Schema.SCHEMA_SMS);
                        unrelatedURI = URI.Builder.setSlotParameter(unrelatedURI, SimUtils.getSelectedSim().getSlotId());
                        UxReportEvents.sendOffScreenSendEvent("wearable", "sms", "text");
                    }
                }
                // Send message to chat
                COMLibApp.comLibInstance().apis().conversation().sendMessage(new ConversationAPI.MessageCallback() {
                    @Override
                    public void onMessage(ChatMessage chatMessage) {
                        // Only a non-null message that is not already in the failed state starts
                        // the delivery-timing report.
                        if (chatMessage != null && chatMessage.getState() != ChatMessage.State.STATE_FAILED) {
                            ApdexReportManager.getInstance().startChatMessageDelivered(chatMessage);
                        }
                    }
                }, unrelatedURI, text, AppUtils.getTextPlainMediaType());

                COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");

                // Open chat to view the conversation
                Intent i = IntentUtils.openChat(WearWorkerService.this, phoneNumber);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }).start();
    }

    /**
     * All four conditions must hold: capabilities are present, the client is registered, and the
     * contact is online and supports IM. If any one is false, the callers fall back to SMS or
     * another route.
     */
    private boolean canSendIm(com.calmetra.wmc.capabilities.Capabilities capabilities) {
        return (capabilities != null) && ControlManager.getInstance().isRegistered() && capabilities.isOnline() && capabilities.hasIm();
    }

    private void sendFile(final URI phoneNumber, final Capabilities witCapabilities, final FileStorePath filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Check the contact capabilities to delivery the message
                com.calmetra.wmc.capabilities.Capabilities capabilities = new com.calmetra.wmc.capabilities.Capabilities(witCapabilities);

                MediaType mediaType = MediaTypeUtils.getMediaType(FileStore.filename(filePath));
                Context context = WmcApplication.getContext();
                // The preference read depends on whether the file is a sticker type, so stickers
                // and other files can have separate settings.
                boolean sendSmsWithDownloadLink = PreferencesHelper.getSmsWithDownloadLink(context, MediaTypeUtils.isStickerType(mediaType));

                // File transfer runs when IM is possible or when SMS with a download link is
                // allowed. The tech is IM when possible and XMS otherwise; for example, an offline
                // contact with the preference on gets TECH_XMS.
                if (canSendIm(capabilities) || sendSmsWithDownloadLink) {
                    // Send file through file transfer
                    FileTransferManager.getInstance().sendFileTransfer(phoneNumber, filePath, mediaType, null, canSendIm(capabilities) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS);

                    // Open chat to view the conversation
                    Intent i = IntentUtils.openChat(WearWorkerService.this, phoneNumber);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    File file = new File(FileStore.fullpath(filePath));
                    Uri fileUri = Uri.fromFile(file);
                    fileUris.add(fileUri);

                    Intent intent = IntentUtils.startFileTransfer(getApplicationContext(), phoneNumber, fileUris);
                    intent.putExtra("com.ixvoza.messaging.intent.extra.SEND_MESSAGE", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }).start();
    }
}
