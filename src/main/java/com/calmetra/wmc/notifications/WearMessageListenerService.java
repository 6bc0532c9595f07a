/*
 * Receives messages from wear devices over the Wearable MessageApi. The service connects its own
 * GoogleApiClient on creation and, once connected (at once or later through connectionPending and
 * onConnected), reports whether any wear node is connected to UxReportEvents and registers a
 * message listener. The listener handles three paths: audio chunks are collected in audioChunks
 * and, when complete, written as a WAV file, converted to OGG and queued to WearWorkerService with
 * the recipient URI; log lines are forwarded to Logger under a "WEAR:" tag; and profile image
 * requests are answered with the contact photo cropped and scaled to 320x320 and written as a data
 * asset under /image. Suspension or failure of the connection reports the wear as not connected,
 * and onDestroy removes the listener and disconnects.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.MediaAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearMessageListenerService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient apiClient;
    /**
     * Chunks of the audio transfer in progress, kept in order; null before the first chunk 1 and
     * after a chunk arrives out of order.
     */
    private List<byte[]> audioChunks;
    /**
     * Reset by each profile image request so that at most one photo is sent per request.
     */
    private boolean profileImageSent;
    /**
     * Set when onCreate finds the client not yet connected, so onConnected runs the setup once.
     */
    private boolean connectionPending = false;
    private MessageApi.MessageListener messageListener;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("WearMessageListenerService", "onCreate");
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();

        // connect() is asynchronous, so the setup below may not run here and is then left to
        // onConnected.
        if (apiClient.isConnected()) {
            updateWearConnectionState();
            registerMessageListener();
        } else {
            connectionPending = true;
        }
    }

    private void registerMessageListener() {
        // add message listener
        Logger.debug("WearMessageListenerService", "addListener");
        messageListener = createMessageListener();
        Wearable.MessageApi.addListener(apiClient, messageListener);
    }

    private void updateWearConnectionState() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Logger.debug("WearMessageListenerService", "Checking connected nodes");
                boolean isWearConnected = false;
                // If the client has dropped before the thread runs, the node query is skipped and
                // the wear is reported as not connected.
                if (apiClient.isConnected()) {
                    NodeApi.GetConnectedNodesResult nodes =
                            Wearable.NodeApi.getConnectedNodes(apiClient).await(10, TimeUnit.SECONDS);
                    if (nodes != null) {
                        if (nodes.getNodes() != null && !nodes.getNodes().isEmpty()) {
                            isWearConnected = true;
                        }
                    }
                }
                UxReportEvents.setOffScreenDeviceParameter(0,
                        isWearConnected);
            }
        };
        new Thread(task).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which brings
        // the listener back through onCreate.
        return START_STICKY;
    }

    private MessageApi.MessageListener createMessageListener() {
        return new MessageApi.MessageListener() {

            @Override
            public void onMessageReceived(MessageEvent messageEvent) {
                Logger.debug("WearMessageListenerService",
                        "Message received - path = " + messageEvent.getPath());

                if (messageEvent.getPath().startsWith("MESSAGE.AUDIO.FILE")) {
                    // For example "MESSAGE.AUDIO.FILE|user|rec.wav|2/3" splits into four fields:
                    // username user, file rec.wav and chunk 2 of 3.
                    String[] pathArgs = messageEvent.getPath().split("\\|");
                    if (pathArgs.length != 4) {
                        Logger.error("WearMessageListenerService", "Invalid message arguments");
                    } else {
                        String username = pathArgs[1];
                        String filename = pathArgs[2];
                        String messageChunk = pathArgs[3];

                        Logger.debug("WearMessageListenerService",
                                "Message FILE | username = " + username
                                        + " | filename = " + filename
                                        + " | chunkMessage = " + messageChunk);

                        // The chunk field must be "n/total" with integer parts; any other form
                        // throws NumberFormatException or ArrayIndexOutOfBoundsException.
                        int counter = Integer.parseInt(messageChunk.split("/")[0]);
                        int total = Integer.parseInt(messageChunk.split("/")[1]);
                        // Chunk 1 starts a new buffer. Chunks are appended in arrival order, and
                        // the file is assembled when counter equals total. A chunk that does not
                        // follow the buffered ones discards the transfer.
                        if (counter == 1) {
                            audioChunks = new ArrayList<>();
                        }
                        // For example, with chunks 1 and 2 buffered (size 2), chunk 3 passes
                        // because 3 - 1 equals 2, while a repeated chunk 2 fails and clears the
                        // buffer.
                        if (audioChunks == null || audioChunks.size() != counter - 1) {
                            Logger.error("WearMessageListenerService", "Unexpected audio chunk");
                            audioChunks = null;
                            return;
                        }
                        audioChunks.add(messageEvent.getData());
                        if (counter == total) {
                            // The file name is lower-cased before it is checked and used; the
                            // buffer stays set until the next chunk 1 replaces it.
                            handleAudioFile(username, filename.toLowerCase());

                            UxReportEvents.sendOffScreenSendEvent("wearable",
                                    "ft",
                                    "audio");
                        }
                    }
                } else if (messageEvent.getPath().equals("MESSAGE.LOGGER")) {
                    // The payload is "level<>tag<>message"; for example "3<>Main<>low battery"
                    // logs a warning under tag WEAR:Main, and a payload with fewer than three
                    // parts throws.
                    String message = new String(messageEvent.getData());
                    int level = Integer.parseInt(message.split("<>")[0]);
                    String tag = "WEAR:" + message.split("<>")[1];
                    String msg = message.split("<>")[2];
                    // Level 6 is logged as info like level 2; any level outside 0 to 6 is dropped.
                    switch (level) {
                        case 0:
                            Logger.trace(tag, msg);
                            break;
                        case 1:
                            Logger.debug(tag, msg);
                            break;
                        case 2:
                            Logger.info(tag, msg);
                            break;
                        case 3:
                            Logger.warn(tag, msg);
                            break;
                        case 4:
                            Logger.error(tag, msg);
                            break;
                        case 5:
                            Logger.fatal(tag, msg);
                            break;
                        case 6:
                            Logger.info(tag, msg);
                            break;
                    }
                } else if (messageEvent.getPath().equals("MESSAGE_SEND_PROFILE_IMAGE")) {
                    // The payload is the raw username, which the COMLib builder turns into the
                    // recipient URI.
                    String username = new String(messageEvent.getData());
                    URI uriTo = COMLibApp.comLibInstance().uri().builder(username).build();
                    sendContactPhoto(uriTo);
                }
            }
        };
    }

    private void sendContactPhoto(URI uriTo) {
        profileImageSent = false;
        // Group chat URIs and contacts missing from the cache get no photo.
        if (!GroupChatUtils.isGroupChatURI(uriTo)) {
            Contact contact = ContactUtils.getCachedContact(uriTo.getUsername());
            if (contact != null) {
                // The returned bitmap and the one passed to onPhotoLoaded both lead to
                // sendProfileImage, whose flag lets only the first non-null avatar through.
                ContactPhotoBitmap bmp = ContactManager.getInstanceInternal()
                        .getContactPhoto(contact.getId(), true, new IContactLoadedCallback() {
                            @Override
                            public void onDetailsLoaded(Contact contact) {
                                // no-op
                            }

                            @Override
                            public void onPhotoLoaded(long contactId, ContactPhotoBitmap contactPhoto) {
                                if (contactPhoto != null) {
                                    sendProfileImage(contactPhoto.getAvatar());
                                }
                            }
                        }, true, true);
                if (bmp != null) {
                    sendProfileImage(bmp.getAvatar());
                }
            }
        }
    }

    private void sendProfileImage(final Bitmap profileImage) {
        if (!profileImageSent) {
            if (profileImage != null) {
                // Set before the upload thread starts, so a second avatar arriving during the
                // upload is ignored.
                profileImageSent = true;

                // crop to the center and scale to 320x320
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                        ImageResizer.cropCenterBitmap(profileImage),
                        320,
                        320,
                        true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The item at /image is written twice, first with a null asset and then
                        // with the image, as two putDataItem calls whose results are not awaited.
                        PutDataMapRequest dataMap = PutDataMapRequest.create("/image");
                        dataMap.getDataMap().putAsset("profileImage", null);
                        PutDataRequest request = dataMap.asPutDataRequest();
                        Wearable.DataApi.putDataItem(apiClient, request);

                        Logger.debug("WearMessageListenerService", "setProfileImage");

                        Asset asset = AppUtils.createAssetFromBitmap(scaledBitmap);
                        PutDataMapRequest dataMap2 = PutDataMapRequest.create("/image");
                        dataMap2.getDataMap().putAsset("profileImage", asset);
                        PutDataRequest request2 = dataMap2.asPutDataRequest();
                        Wearable.DataApi.putDataItem(apiClient, request2);

                        // Recycled once the asset has been built from it, so the bitmap must not
                        // be used after this line.
                        scaledBitmap.recycle();
                    }
                }).start();
            }
        }
    }

    private void handleAudioFile(final String username, final String filename) {
        // Without storage permission the buffered chunks are dropped and only a debug line is
        // logged.
        if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            Logger.debug("WearMessageListenerService", "sendFileTo | no storage permission");
            return;
        }
        // Rejects names that would leave the target folder, such as "../x.wav" or "a/b.wav",
        // before any file is created.
        if (!isPlainFileName(filename)) {
            Logger.error("WearMessageListenerService", "Invalid file name from Wear Device");
            return;
        }
        // Raw chunks go to the temporary folder, and the converted file goes to the audio folder
        // with ".wav" replaced by ".ogg", so rec.wav becomes rec.ogg; a name without ".wav" keeps
        // the same name in both folders.
        File wavFile = new File(StorageManager.getInstance().getTemporaryFilesPath()
                + File.separator + filename);
        File oggFile = new File(StorageManager.getInstance().getAudioFilesPath()
                + File.separator + filename.replace(".wav", ".ogg"));

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(wavFile.getPath());
            // Chunks are written in the order they were buffered, which is the order the counter
            // check above enforces.
            for (byte[] chunk : audioChunks) {
                fos.write(chunk);
            }
            fos.close();
        } catch (IOException e) {
            // On a write error the stream is closed quietly and no conversion is started.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            Logger.error("WearMessageListenerService", "Exception storing file from Wear Device");
            return;
        }

        final FileStorePath inputAudioFile = new FileStorePath(wavFile.getAbsolutePath(), FileStorePath.View.ORIGINAL);
        final FileStorePath outputVoiceMessage = new FileStorePath(oggFile.getAbsolutePath(), FileStorePath.View.ORIGINAL);

        // Conversion is asynchronous; the callback gets the output and input paths as parameters
        // that shadow the locals of the same names.
        COMLibApp.comLibInstance().apis().media().convertAudioFile(new MediaAPI.AudioConvertCallback() {
            @Override
            public void onAudioConvertCallback(boolean success, FileStorePath outputVoiceMessage, FileStorePath inputAudioFile) {
                // The temporary WAV is deleted only when conversion succeeds.
                if (success) {
                    // Delete temp file
                    FileStore.delete(inputAudioFile);

                    URI uriTo;
                    try {
                        // A username the URI builder rejects stops the send after the WAV has been
                        // deleted, leaving the OGG file in the audio folder.
                        uriTo = COMLibApp.comLibInstance().uri().builder(username).build();
                    } catch (Exception e) {
                        Logger.error("WearMessageListenerService", "Invalid URI");
                        return;
                    }

                    // Send file
                    Intent responseIntent = new Intent(WearMessageListenerService.this, WearWorkerService.class);
                    // The worker gets the recipient URI and the full OGG path under this action.
                    responseIntent.setAction("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_AUDIO");
                    responseIntent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", uriTo);
                    responseIntent.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", FileStore.fullpath(outputVoiceMessage));
                    WearWorkerService.enqueueWork(WmcApplication.getContext(),
                            WearWorkerService.class,
                            107,
                            responseIntent);
                } else {
                    Logger.error("WearMessageListenerService", "Error converting Wav file");
                }
            }
        }, inputAudioFile, outputVoiceMessage, MediaDefinitions.AudioFormat.AUDIOFORMAT_OGG);
    }

    /**
     * False for an empty name, ".", "..", any name with a backslash, and any name with a path
     * separator, since getName() then returns only the last segment.
     */
    private static boolean isPlainFileName(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is registered only after a connection, so it may still be null here.
        if (messageListener != null) {
            Wearable.MessageApi.removeListener(apiClient, messageListener);
        }
        apiClient.disconnect();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // no-op
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only the setup deferred by onCreate runs here; clearing the flag first keeps a later
        // reconnect from adding a second listener.
        if (connectionPending) {
            connectionPending = false;
            updateWearConnectionState();
            registerMessageListener();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The wear is reported as not connected; this method makes no attempt to reconnect.
        UxReportEvents.setOffScreenDeviceParameter(0,
                false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is reported the same way as a suspension, and the listener is never
        // registered.
        UxReportEvents.setOffScreenDeviceParameter(0,
                false);
    }
}
