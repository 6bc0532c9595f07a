/*
 * Connects a web-access client to the phone's calls and video share. subscribe stores the listener
 * and registers this object for video-share events and call events; those events are then
 * forwarded to the listener until unsubscribe clears it. The two composer methods check the peer
 * number and choose a transfer method. When an image is attached, they download it, upload it, and
 * then hand off to the CPlus API. The uploadedFiles cache lets a later call reuse an earlier
 * upload. Video-share availability comes from videoShareState. Incoming and outgoing share ids
 * drive a videoSharing flag, and changes to that flag are posted to UI-thread state callbacks.
 */
package com.calmetra.wmc.webaccess.chat;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.callplus.ICPlusAPI;
import com.ixvoza.common_library.callplus.incall.ExternalInCallEventsListener;
import com.ixvoza.common_library.callplus.incall.VideoSharePreciseStatus;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.messageplus.cb.IWebAccessVideoShareStateCallback;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.api.GenericFileTransferAPI;
import com.dortatra.wcl.api.VideoShareAPI;
import com.dortatra.wcl.jni.LocalStringRef;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.incall.CallEventListener;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.activechat.ChatUtils;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessCalls;
import com.calmetra.wmc.webaccess.listeners.WebAccessCallsEventsListener;
import com.calmetra.wmc.webaccess.objects.WebEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class responsible for wrapping calls logic, implementing {@link VideoShareAPI.EventIncomingVideoShareCallback} and
 * {@link VideoShareAPI.EventVideoShareStateChangedCallback}
 */
public class WebAccessCallsImpl
        implements VideoShareAPI.EventIncomingVideoShareCallback,
                   VideoShareAPI.EventVideoShareStateChangedCallback,
                   CallEventListener,
                   IWebAccessCalls {
    /**
     * Null until subscribe and again after unsubscribe. Every use checks for null first, so events
     * that arrive outside that window are only logged.
     */
    private WebAccessCallsEventsListener listener;
    /**
     * Handle from the incoming-video-share subscription. unsubscribe needs it to cancel the
     * subscription.
     */
    private EventSubscription incomingVideoShareSubscription;
    /**
     * Handle from the video-share state subscription. unsubscribe needs it to cancel the
     * subscription.
     */
    private EventSubscription videoShareStateSubscription;
    /**
     * Maps a file URL to a pair of upload id and local path. The upload callback in
     * sendCallComposerImage adds entries. startCallWithComposer reads them to skip a second
     * upload, and clears the map after placing a call without a new upload.
     */
    private Map<String, Pair<Integer, String>> uploadedFiles = new ConcurrentHashMap<>();
    /**
     * Id returned by the last placeCall, or null. sendCallComposerImage passes "is this non-empty"
     * as the flag to the CPlus API, so a null value sends the image without an existing composer.
     */
    private String composerId = null;
    /**
     * Availability of video share, taken from onVideoShareChanged. -1 means unavailable:
     * canVideoShare returns false and start or accept is refused. When the value is 1 and the
     * matching share id is set, the share counts as already ongoing.
     */
    private int videoShareState = -1;
    /**
     * Receivers of videoSharing transitions. Adding, removing and iterating all happen while
     * holding lock.
     */
    private Set<IWebAccessVideoShareStateCallback> stateCallbacks = new HashSet<>();
    /**
     * True between a notifyVideoSharingStarted and the next notifyVideoSharingStopped. It is read
     * and written only while holding lock.
     */
    private Boolean videoSharing = false;
    /**
     * Id of the incoming share that is connecting or connected, or -1 when there is none.
     */
    private int incomingVideoShareId = -1;
    /**
     * Id of the outgoing share that is connecting or connected, or -1 when there is none.
     */
    private int outgoingVideoShareId = -1;
    /**
     * Monitor that guards videoSharing and stateCallbacks. The UI-thread runnables lock it as
     * well.
     */
    private final Boolean lock = false;
    /**
     * Set when a call is answered without a wired headset and with the normal ringer mode; the speaker is then
     * toggled once it reports being off during the call.
     */
    private boolean speakerPending;

    /**
     * The listener is stored before the subscriptions are made, so early events can reach it.
     * requestUpdate runs last, after this object is already a call callback, so the update it asks
     * CallManager for can be delivered here.
     */
    @Override
    public void subscribe(WebAccessCallsEventsListener listener) {
        this.listener = listener;
        incomingVideoShareSubscription =
                COMLibApp.comLibInstance().apis().videoShare().subscribeEventIncomingVideoShare(this);
        videoShareStateSubscription =
                COMLibApp.comLibInstance().apis().videoShare().subscribeEventVideoShareStateChanged(this);
        CallManager.getInstance().addCallCallback(this);
        CallManager.getInstance().requestUpdate(WmcApplication.getContext());
    }

    /**
     * Undoes subscribe: first the call callback, then both video-share subscriptions. The listener
     * is cleared last, so later events are only logged.
     */
    @Override
    public void unsubscribe() {
        CallManager.getInstance().removeCallCallback(this);
        COMLibApp.comLibInstance().apis().videoShare().unsubscribe(incomingVideoShareSubscription);
        COMLibApp.comLibInstance().apis().videoShare().unsubscribe(videoShareStateSubscription);
        listener = null;
    }

    /**
     * Sends a composer image for the entry's peer. An invalid number fails with 400. With no file
     * URL, it reports the composer id at once. Otherwise it downloads the image if it is not
     * stored locally (a DownloadException gives 500), uploads it, and in the upload callback
     * caches the upload, sends the image through the CPlus API and reports the id. The id reported
     * is always newComposerId, never the stored composerId.
     */
    @Override
    public void sendCallComposerImage(String id, final WebEntry entry, final StartCallCallback callback) {
        //Check if phone number is valid
        if (PhoneNumberUtils.isValidNumber(entry.getUri().getPeer())) {
            final String newComposerId;
            // An empty id also clears composerId, so the upload callback sends a false "existing
            // composer" flag. A given id leaves composerId as the last placeCall set it.
            if (TextUtils.isEmpty(id)) {
                composerId = null;
                newComposerId = ChatUtils.getRandomId(13) + "-" +
                        ChatUtils.getRandomId(7);
            } else {
                newComposerId = id;
            }

            // Only tech "im" looks at capabilities. For example, "im" with hasCallPlus gives
            // CALL_PLUS, "im" with no capabilities or without Call Plus gives RCS, and "xms" or
            // any other tech stays SMS.
            ICPlusAPI.TransferMethod method = ICPlusAPI.TransferMethod.SMS;
            if (entry.getTech().equalsIgnoreCase("im")) {
                //check if it has CPlus
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(entry.getUri().getPeer(), false, null);
                method = (capabilities != null && capabilities.hasCallPlus()) ? ICPlusAPI.TransferMethod.CALL_PLUS
                        : ICPlusAPI.TransferMethod.RCS;
            }

            if (TextUtils.isEmpty(entry.getFileUrl())) {
                Logger.debug("WebAccessCallsImpl", "without image");
                //Android thread -> send call with composer
                callback.onCallResult(newComposerId);
            } else {
                // The store path is keyed by the file URL, with the entry's file name as the temp
                // name. registerFile must come before fullpath and exists are used.
                FileStorePath filePath = new FileStorePath(entry.getFileUrl());
                filePath.setTempFilename(entry.getFileName());
                //Register file for handling in local store
                COMLibApp.comLibInstance().apis().fileManager().registerFile(filePath);
                final String localPath = FileStore.fullpath(filePath);

                //Retrieve the file if it does not exist locally
                try {
                    // The file is fetched only when it is missing. On a DownloadException the
                    // method reports 500 and returns before any upload starts.
                    if (!FileStore.exists(filePath)) {
                        AppUtils.storeFileFromURL(entry.getFileUrl(), FileStore.fullpath(filePath));
                    }
                } catch (DownloadException e) {
                    callback.onFailed(500, "Failed to retrieve file");
                    return;
                }

                // Peers that NamekUtils reports as Namek contacts keep their built URI. Other
                // peers are converted to the SMS schema for "xms" and to the TEL schema for every
                // other tech.
                URI peerUri = COMLibApp.comLibInstance().uri().builder(entry.getUri().getPeer()).build();

                // Convert URI to the right schema
                if (!NamekUtils.isNamekContact(peerUri)) {
                    if (entry.getTech().equalsIgnoreCase("xms")) {
                        peerUri = COMLibApp.uri().utils().convertURI(peerUri, URI.Schema.SCHEMA_SMS);
                    } else {
                        peerUri = COMLibApp.uri().utils().convertURI(peerUri, URI.Schema.SCHEMA_TEL);
                    }
                }

                // A final copy of the chosen method, so the anonymous callback can capture it.
                final ICPlusAPI.TransferMethod finalMethod = method;

                //Upload image
                COMLibApp.comLibInstance().apis().genericFileTransfer().uploadFile(
                        new GenericFileTransferAPI.UploadFileCallback() {
                            @Override
                            public void onUploadFileCreated(final int uploadId) {
                                Logger.debug("WebAccessCallsImpl", "upload composer image");
                                // The cache lets startCallWithComposer reuse this upload id and
                                // local path for the same URL instead of uploading again.
                                uploadedFiles.put(entry.getFileUrl(), new Pair<>(uploadId, localPath));

                                //Send call with file
                                CommonActivityUtils.getCPlusAPI().sendCallComposerImage(entry.getUri().getPeer(), !TextUtils.isEmpty(composerId),
                                        composerId, localPath, entry.getFileUrl(), entry.getMimeType(),
                                        entry.getFileSize(), entry.getValidity(), uploadId, finalMethod);
                                callback.onCallResult(newComposerId);
                            }
                        }, peerUri, filePath, null, new MediaType(entry.getMimeType()));
            }
        } else {
            callback.onFailed(400, "Invalid number");
        }
    }

    /**
     * Places a call with subject, importance, optional location and optional image. An invalid
     * number fails with 400. If the image URL is not yet in uploadedFiles, the call is placed
     * inside the upload callback and the method returns early. Otherwise it places the call right
     * away, using the cached upload or none. In both cases it reports the caller's id when that id
     * is non-empty, and otherwise the new composerId.
     */
    @Override
    public void startCallWithComposer(String id, final WebEntry entry, final StartCallCallback callback) {
        composerId = null;
        //Check if phone number is valid
        if (PhoneNumberUtils.isValidNumber(entry.getUri().getPeer())) {
            Pair<Double, Double> pair = null;
            // Location is sent only when neither coordinate is -1. For example, latitude 48.1 with
            // longitude -1 sends no location at all.
            if (entry.getLatitude() != -1 && entry.getLongitude() != -1) {
                pair = new Pair<>(entry.getLatitude(), entry.getLongitude());
            }

            ICPlusAPI.TransferMethod method = ICPlusAPI.TransferMethod.SMS;
            if (entry.getTech().equalsIgnoreCase("im")) {
                //check if it has CPlus
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(entry.getUri().getPeer(), false, null);
                method = (capabilities != null && capabilities.hasCallPlus()) ? ICPlusAPI.TransferMethod.CALL_PLUS
                        : ICPlusAPI.TransferMethod.RCS;
            }

            Pair<Integer, String> uploadInfo = null;
            if (!TextUtils.isEmpty(entry.getFileUrl())) {
                //Check if image has previously been send
                uploadInfo = uploadedFiles.get(entry.getFileUrl());
                // Cache miss. This path follows the same download, schema and upload steps as
                // sendCallComposerImage, but it places the call from the upload callback.
                if (uploadInfo == null) {
                    FileStorePath filePath = new FileStorePath(entry.getFileUrl());
                    filePath.setTempFilename(entry.getFileName());
                    //Register file for handling in local store
                    COMLibApp.comLibInstance().apis().fileManager().registerFile(filePath);
                    //Retrieve the file if it does not exist locally
                    final String localPath = FileStore.fullpath(filePath);
                    try {
                        if (!FileStore.exists(filePath)) {
                            AppUtils.storeFileFromURL(entry.getFileUrl(), FileStore.fullpath(filePath));
                        }
                    } catch (DownloadException e) {
                        callback.onFailed(500, "Failed to retrieve file");
                        return;
                    }
                    final Pair<Double, Double> finalPair = pair;
                    final ICPlusAPI.TransferMethod finalMethod = method;
                    final String finalId = id;

                    URI peerUri = COMLibApp.comLibInstance().uri().builder(entry.getUri().getPeer()).build();

                    // Convert URI to the right schema
                    if (!NamekUtils.isNamekContact(peerUri)) {
                        if (entry.getTech().equalsIgnoreCase("xms")) {
                            peerUri = COMLibApp.uri().utils().convertURI(peerUri, URI.Schema.SCHEMA_SMS);
                        } else {
                            peerUri = COMLibApp.uri().utils().convertURI(peerUri, URI.Schema.SCHEMA_TEL);
                        }
                    }

                    //Upload image
                    COMLibApp.comLibInstance().apis().genericFileTransfer().uploadFile(
                            new GenericFileTransferAPI.UploadFileCallback() {
                                @Override
                                public void onUploadFileCreated(final int uploadId) {
                                    Logger.debug("WebAccessCallsImpl", "placeCall with image");
                                    //Send call with file
                                    Vibrator vibrator = (Vibrator) WmcApplication
                                            .getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                    // The device vibrates for 600 ms before the call is placed,
                                    // the same as on the non-upload path.
                                    vibrator.vibrate(600L);

                                    // Start call.
                                    composerId = CommonActivityUtils.getCPlusAPI().placeCall(entry.getUri().getPeer(),
                                            null,
                                            entry.getSubject(),
                                            entry.isImportant(),
                                            finalPair,
                                            localPath,
                                            entry.getFileUrl(),
                                            entry.getMimeType(),
                                            entry.getFileSize(),
                                            entry.getValidity(),
                                            uploadId,
                                            finalMethod);

                                    //Android thread -> send call with composer
                                    callback.onCallResult(TextUtils.isEmpty(finalId) ? composerId : finalId);
                                }
                            }, peerUri, filePath, null, new MediaType(entry.getMimeType()));
                    // This return stops the code below from placing a second call before the
                    // upload finishes. It also leaves uploadedFiles untouched.
                    return;
                }
            }
            // Reached either with no file URL or with a cache hit. With no file, placeCall gets
            // upload id 0 and a null local path. With a hit, it gets the cached pair.
            if (uploadInfo == null) {
                uploadInfo = new Pair<>(0, null);
            }

            Vibrator vibrator = (Vibrator) WmcApplication
                    .getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(600L);

            Logger.debug("WebAccessCallsImpl", "placeCall");
            // Start call.
            composerId = CommonActivityUtils.getCPlusAPI().placeCall(entry.getUri().getPeer(),
                    null,
                    entry.getSubject(),
                    entry.isImportant(),
                    pair,
                    uploadInfo.second,
                    entry.getFileUrl(),
                    entry.getMimeType(),
                    entry.getFileSize(),
                    entry.getValidity(),
                    uploadInfo.first, method);
            // The cache is emptied after every call placed here, so a later call with the same URL
            // uploads the file again.
            uploadedFiles.clear();
            callback.onCallResult(TextUtils.isEmpty(id) ? composerId : id);
        } else {
            callback.onFailed(400, "Invalid number");
        }
    }

    /**
     * Hangs up only when CallManager allows it, reporting 200. Otherwise it reports 403. The
     * callId argument is not used.
     */
    @Override
    public void hangUpCall(String callId, SimpleCallsCallback callback) {
        if (CallManager.getInstance().canHangUp()) {
            CallManager.getInstance().hangUpOngoingCall(WmcApplication.getContext());
            callback.onResult(true, 200, "");
        } else {
            callback.onResult(true, 403, "Not hang up capable");
        }
    }

    /**
     * Answers when CallManager allows it, after a 600 ms vibration, and reports 200. Otherwise it
     * reports 403 without answering.
     */
    @Override
    public void acceptCall(String callId, SimpleCallsCallback callback) {
        if (CallManager.getInstance().canAnswer()) {
            Vibrator vibrator = (Vibrator) WmcApplication
                    .getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(600L);
            CallManager.getInstance().answerIncomingCall(WmcApplication.getContext());

            AudioManager manager = (AudioManager) WmcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            // For example, no wired headset and ringer mode normal sets the flag to true. A
            // headset, silent mode or vibrate mode sets it to false. onSpeakerChanged then acts on
            // the flag.
            speakerPending = !manager.isWiredHeadsetOn() && (manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);

            callback.onResult(true, 200, "");
        } else {
            callback.onResult(true, 403, "Not answer capable");
        }
    }

    /**
     * A state of 0 is treated as "speaker off". The flag is cleared before the toggle, so the
     * speaker is toggled at most once per answered call, and only while a call is active.
     */
    @Override
    public void onSpeakerChanged(int state) {
        Logger.debug("WebAccessCallsImpl", "onSpeakerChanged: " + state);
        if (state == 0 && speakerPending && CallManager.getInstance().isInCall()) {
            speakerPending = false;
            CallManager.getInstance().toggleSpeaker(WmcApplication.getContext());
        }
    }

    /**
     * Only logs. Mute changes have no effect here.
     */
    @Override
    public void onMuteChanged(int state) {
        Logger.debug("WebAccessCallsImpl", "onMuteChanged: " + state);
    }

    /**
     * Only logs. Dialpad changes have no effect here.
     */
    @Override
    public void onDialpadChanged(int state) {
        Logger.debug("WebAccessCallsImpl", "onDialpadChanged: " + state);
    }

    /**
     * A change in hang-up state makes WebAccessManager send its updated config, presumably to the
     * web-access client.
     */
    @Override
    public void onHangupChanged(int state) {
        Logger.debug("WebAccessCallsImpl", "onHangupChanged: " + state);
        WebAccessManager.getInstance().sendUpdatedConfig();
    }

    /**
     * A change in answer state makes WebAccessManager send its updated config, in the same way as
     * a hang-up change.
     */
    @Override
    public void onAnswerChanged(int state) {
        Logger.debug("WebAccessCallsImpl", "onAnswerChanged: " + state);
        WebAccessManager.getInstance().sendUpdatedConfig();
    }

    /**
     * Call options are refreshed only when the state moves into or out of -1. For example, -1→0
     * refreshes, 0→1 only stores the new value, 1→-1 refreshes, and a repeated value is ignored.
     */
    @Override
    public void onVideoShareChanged(int state) {
        Logger.debug("WebAccessCallsImpl", "onVideoShareChanged: " + state);
        if (videoShareState != state) {
            if (videoShareState == -1 || state == -1) {
                videoShareState = state;
                onUpdatedCallOptions();
            } else {
                videoShareState = state;
            }
        }
    }

    /**
     * Tells the listener which number's call options changed. It prefers the current call info's
     * number. If that is missing or empty, it falls back to the peer of the first WebAccessManager
     * current call. It does nothing without a listener or a non-empty number.
     */
    public void onUpdatedCallOptions() {
        if (listener != null) {
            ExternalInCallEventsListener.CallInfo info = CallManager.getInstance().getCurrentCallInfo();
            if (info != null && !TextUtils.isEmpty(info.number)) {
                listener.onUpdatedCallOptions(info.number);
            } else {
                List<WebEntry> currentCalls = WebAccessManager.getInstance().getCurrentCalls();
                if (!currentCalls.isEmpty()) {
                    WebEntry entry = currentCalls.get(0);
                    String number = entry.getUri().getPeer();
                    if (!TextUtils.isEmpty(number)) {
                        listener.onUpdatedCallOptions(number);
                    }
                }

            }
        }
    }

    /**
     * Only logs. Precise status does not change videoShareState.
     */
    @Override
    public void onVideoSharePreciseStatusChanged(VideoSharePreciseStatus status, boolean vsSessionUp) {
        Logger.debug("WebAccessCallsImpl", "onVideoSharePreciseStatusChanged: VideoSharePreciseStatus = " + status
                + "; videoSessionUp = " + vsSessionUp);
    }

    /**
     * The number is not checked. The answer depends only on whether the last reported state was
     * something other than -1.
     */
    @Override
    public boolean canVideoShare(String number) {
        return videoShareState != -1;
    }

    /**
     * Only logs. Return-to-call changes have no effect here.
     */
    @Override
    public void onReturnToCallChanged(int state) {
        Logger.debug("WebAccessCallsImpl", "onReturnToCallChanged: " + state);
    }

    /**
     * Only logs the number, start time and name from the call info.
     */
    @Override
    public void onCallInfoChanged(ExternalInCallEventsListener.CallInfo callInfo) {
        Logger.debug("WebAccessCallsImpl", "onCallInfoChanged: number = " + callInfo.number +
                "; startTime = " + callInfo.startTime +
                "; name = " + callInfo.name);
    }

    /**
     * Entering a call refreshes the call options. Leaving a call clears speakerPending, so a later
     * speaker-off event cannot toggle the speaker.
     */
    @Override
    public void onCallStatusChanged(boolean inCall) {
        Logger.debug("WebAccessCallsImpl", "onCallStatusChanged: " + inCall);
        if (inCall) {
            onUpdatedCallOptions();
        } else {
            // Reset speaker
            speakerPending = false;
        }
    }

    /**
     * The number must build a valid URI, otherwise 400. The share is refused when unavailable, or
     * when the state is 1 and an outgoing id is already set. outgoingVideoShareId is set only
     * later, by onVideoShareStateChanged. A successful action marks web-access sharing as started
     * before reporting 200, and a failed one reports 500.
     */
    @Override
    public void startVideoShare(String number, String encodedSDP, final SimpleCallsCallback callback) {
        URI.Builder builder = COMLibApp.comLibInstance().uri().builder(number);
        if (builder.isValid()) {
            if (videoShareState == -1) {
                callback.onResult(false, 400, "Video Share not available");
            } else if (videoShareState == 1 && outgoingVideoShareId != -1) {
                callback.onResult(false, 400, "Video Share already ongoing");
            } else {
                COMLibApp.comLibInstance().apis().videoShare().startVideoShare(new VideoShareAPI.VideoShareActionCallback() {
                    @Override
                    public void onVideoShareActionResult(boolean result) {
                        if (result) {
                            notifyVideoSharingStarted();
                            callback.onResult(true, 200, "");
                        } else {
                            callback.onResult(false, 500, "Failed to start video share");
                        }
                    }
                }, builder.build(), encodedSDP);
            }
        } else {
            callback.onResult(false, 400, "Invalid number");
        }
    }

    /**
     * Uses the same availability checks as startVideoShare, but with the incoming id. Sharing is
     * marked as started, and 200 is reported, as soon as accept is requested, without waiting for
     * a result. An empty SDP uses the accept overload without SDP.
     */
    @Override
    public void acceptVideoShare(int id, String encodedSDP, SimpleCallsCallback callback) {
        if (videoShareState == -1) {
            callback.onResult(false, 400, "Video Share not available");
        } else if (videoShareState == 1 && incomingVideoShareId != -1) {
            callback.onResult(false, 400, "Video Share already ongoing");
        } else {
            notifyVideoSharingStarted();
            if (TextUtils.isEmpty(encodedSDP)) {
                COMLibApp.comLibInstance().apis().videoShare().acceptVideoShare(id);
            } else {
                COMLibApp.comLibInstance().apis().videoShare().acceptVideoShare(id, encodedSDP);
            }
            callback.onResult(true, 200, "");
        }
    }

    /**
     * Passes straight to the video-share API, with no state checks and no callback.
     */
    @Override
    public void rejectVideoShare(int id) {
        COMLibApp.comLibInstance().apis().videoShare().rejectVideoShare(id);
    }

    /**
     * Passes straight to the video-share API. Id bookkeeping happens when the disconnected state
     * arrives.
     */
    @Override
    public void terminateVideoShare(int id) {
        COMLibApp.comLibInstance().apis().videoShare().terminateVideoShare(id);
    }

    /**
     * Forwards an offer only when the state is 0, or when it is 1 and web access is already
     * sharing. In every other case the offer is only logged. The peer's username and the SDP text
     * from the LocalStringRef go to the listener.
     */
    @Override
    public void onIncomingVideoShare(VideoShare videoShare, LocalStringRef localStringRef) {
        String encodedSdp = localStringRef.get();
        Logger.debug("WebAccessCallsImpl", "onIncomingVideoShare: id = " + videoShare.getId() +
                "; uri = " + videoShare.getPeer().toString() +
                "; remoteSdp = " + encodedSdp);
        if (videoShareState == 0
                || (videoShareState == 1 && isWebAccessVideoSharing())) {
            if (listener != null) {
                listener.onIncomingVideoShare(videoShare.getId(), videoShare.getPeer().getUsername(), encodedSdp);
            }
        }
    }

    /**
     * Every change is forwarded first, with its text state name. The share ids are updated
     * afterwards. Connecting or connected stores the id for its direction, and disconnected resets
     * that direction to -1.
     */
    @Override
    public void onVideoShareStateChanged(VideoShare videoShare, LocalStringRef localStringRef) {
        String encodedSdp = localStringRef.get();
        Logger.debug("WebAccessCallsImpl", "onVideoShareStateChanged: id = " + videoShare.getId() +
                "; uri = " + videoShare.getPeer().toString() +
                "; state = " + videoShare.getState() +
                "; remoteSdp = " + encodedSdp);
        if (listener != null) {
            listener.onVideoShareStateChanged(videoShare.getId(), videoShare.getPeer().getUsername(),
                    getVideoShareStateName(videoShare), encodedSdp, videoShare.getIncoming());
        }
        if (videoShare.getState() == Call.State.STATE_DISCONNECTED) {
            if (videoShare.getIncoming()) {
                incomingVideoShareId = -1;
            } else {
                outgoingVideoShareId = -1;
            }
            // The stop is sent only when both directions have ended. For example, if both are
            // active and the incoming share disconnects, the outgoing id is still set and nothing
            // is sent. The stop goes out when the outgoing share also disconnects.
            if (outgoingVideoShareId == -1 && incomingVideoShareId == -1) {
                notifyVideoSharingStopped();
            }
        } else if (videoShare.getState() == Call.State.STATE_CONNECTING ||
                videoShare.getState() == Call.State.STATE_CONNECTED) {
            if (videoShare.getIncoming()) {
                incomingVideoShareId = videoShare.getId();
            } else {
                outgoingVideoShareId = videoShare.getId();
            }
        }
    }

    /**
     * Maps the five call states to lowercase names sent to the listener. Any other state becomes
     * "none".
     */
    private String getVideoShareStateName(VideoShare videoShare) {
        String state;
        switch (videoShare.getState()) {
            case STATE_CALLING:
                state = "calling";
                break;
            case STATE_RINGING:
                state = "ringing";
                break;
            case STATE_CONNECTING:
                state = "connecting";
                break;
            case STATE_CONNECTED:
                state = "connected";
                break;
            case STATE_DISCONNECTED:
                state = "disconnected";
                break;
            default:
                state = "none";
                break;
        }

        return state;
    }

    /**
     * Notify listeners that webaccess video sharing has started.
     */
    private void notifyVideoSharingStarted() {
        // The flag is tested and set under the lock, so only a false→true change posts a
        // notification. Repeated starts send nothing.
        synchronized (lock) {
            if (!videoSharing) {
                videoSharing = true;
                // Callbacks run later on the UI thread. They are not run while this method holds
                // the lock.
                UiThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is taken again around the loop, so adding or removing a
                        // callback cannot change the set during the loop.
                        synchronized (lock) {
                            for (IWebAccessVideoShareStateCallback callback : stateCallbacks) {
                                callback.onStateChange(true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Notify listeners that webaccess video sharing has stopped.
     */
    private void notifyVideoSharingStopped() {
        // Only a true→false change posts a notification. A stop without an earlier start sends
        // nothing.
        synchronized (lock) {
            if (videoSharing) {
                videoSharing = false;
                UiThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop over the callbacks holds the lock, in the same way as the start
                        // notification.
                        synchronized (lock) {
                            for (IWebAccessVideoShareStateCallback callback : stateCallbacks) {
                                callback.onStateChange(false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Check if a call is currently being video shared with webaccess.
     *
     * @return True if a call is being being video shared with webaccess, false otherwise.
     */
    public boolean isWebAccessVideoSharing() {
        // Read under the lock, so it matches what the notify methods last set.
        synchronized (lock) {
            return videoSharing;
        }
    }

    /**
     * Add subscription for notifications on webaccess video sharing state.
     *
     * @param subscription Subscription that will receive notifications.
     */
    public void subscribeWebAccessVideoShareState(IWebAccessVideoShareStateCallback subscription) {
        // A set ignores duplicates, so one callback added twice is still notified once per change.
        synchronized (lock) {
            stateCallbacks.add(subscription);
        }
    }

    /**
     * Remove subscription for notifications on webaccess video sharing state.
     *
     * @param subscription Subscription that will receive notifications.
     */
    public void unsubscribeWebAccessVideoShareState(IWebAccessVideoShareStateCallback subscription) {
        // Removing a callback that was never added has no effect.
        synchronized (lock) {
            stateCallbacks.remove(subscription);
        }
    }
}
