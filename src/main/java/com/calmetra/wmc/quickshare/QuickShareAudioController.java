/*
 * Bridges the quick-share audio widget to the media API. Touches on the given view reach the
 * widget only when no call is active and both microphone and storage permission are granted. When
 * the widget becomes visible, a recording starts into a new .ogg file. Its send or cancel
 * callbacks stop that recording and either hand the path to the listener or delete the file.
 * Recording status arrives asynchronously and is applied on the main thread, where it shares
 * isRecording, pendingStop and audioFilePath with the widget callbacks; a stop requested before
 * STARTED is reported is kept in pendingStop and carried out when STARTED arrives.
 */
package com.calmetra.wmc.quickshare;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.messageplus.ui.quickshare.QuickShareAudio;
import com.ixvoza.common_library.messageplus.ui.quickshare.QuickShareAudioCallback;
import com.ixvoza.common_library.messageplus.ui.quickshare.QuickShareTech;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.api.MediaAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.StorageManager;

public class QuickShareAudioController implements QuickShareAudioCallback, MediaAPI.EventAudioRecordingCallback {

    /**
     * isRecording turns true only when the media layer reports STARTED; pendingStop remembers a
     * send or cancel that came before that report.
     */
    private boolean isRecording, pendingStop;
    /**
     * Path of the current recording, set to null once it has been handed to the listener or
     * deleted, so a later cancel cannot delete a file the listener now holds.
     */
    private String audioFilePath;
    private QuickShareAudioListener listener;
    private FragmentActivity activity;
    private QuickShareAudio quickShareAudio;
    private View view;
    private boolean isVisible;
    /**
     * The same value is given to the widget's timer and to startAudioRecording as its limit.
     */
    private int maxDuration = 60;
    /**
     * Set true on ACTION_DOWN and false on ACTION_UP, before any call or permission check, and
     * read by isInUse.
     */
    private boolean touchActive = false;

    public QuickShareAudioController(FragmentActivity activity, View view, QuickShareAudioListener listener) {
        this.activity = activity;
        this.view = view;
        this.listener = listener;
        initialize();
    }

    /**
     * Set send technology for Quick Share Controller
     *
     * @param tech the tech to be considered
     */
    public void setTech(String tech){
        // Only the exact string CHAT selects chat and any other value falls back to SMS; a null
        // tech throws NullPointerException from the string switch.
        switch(tech){
            case "CHAT":
                quickShareAudio.setTech(QuickShareTech.CHAT);
                break;
            default:
                quickShareAudio.setTech(QuickShareTech.SMS);
                break;
        }
    }

    public void setMarginBottom(int marginBottom) {
        if (quickShareAudio != null) {
            quickShareAudio.setMarginBottom(marginBottom);
        }
    }

    public boolean isExpanded() {
        return isVisible ? true : false;
    }

    private void initialize() {
        quickShareAudio = new QuickShareAudio();
        // Passes this controller as the widget's callback, which is how onVisibilityChange,
        // onSendAudioRecording, onCancelAudioRecording and onSingleTap are reached.
        quickShareAudio.init(activity, view, this);
        quickShareAudio.setMaxTime(maxDuration);
        quickShareAudio.setSlideToCancelText(activity.getString(R.string.quick_share_slide_to_cancel));

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    touchActive = true;
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    touchActive = false;
                }
                // During a call the event only shows a toast and is reported as not consumed.
                if (CallManager.getInstance().isInCall()) {
                    Toast.makeText(v.getContext(), R.string.in_call_quick_audio_recording_not_supported_during_call, Toast.LENGTH_SHORT).show();
                } else if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_MICROPHONE) && PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                    // The widget's own result decides whether the touch is consumed.
                    consumed = quickShareAudio.dispatchTouchEvent(event);
                } else if (listener != null) {
                    // Without both permissions the listener is asked to request them and the event
                    // is not consumed.
                    listener.requestQuickShareAudioPermissions();
                }
                return consumed;
            }
        });
    }

    @Override
    public void onCancelAudioRecording() {
        cancelRecording();
    }

    @Override
    public void onSendAudioRecording() {
        // Stops a running recording, or only sets pendingStop if STARTED has not arrived yet.
        stopRecordingIfActive();

        // The path can already be null here, for example when a STOPPED event follows a send that
        // already delivered it, or when startRecording could not create a file.
        if (audioFilePath == null) {
            Logger.debug("QuickShareAudioController", "onSendAudioRecording: file path empty");
        } else {
            // The field is cleared after handing over the path, so the listener owns the file and
            // cancelRecording will not delete it.
            listener.onQuickShareSendListener(new String(audioFilePath));
            audioFilePath = null;
        }
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        this.isVisible = isVisible;

        if (listener != null) {
            listener.onVisibilityChange(isVisible);
        }

        // Only showing the widget starts a recording; hiding it stops nothing here, since stopping
        // comes through the send and cancel callbacks.
        if (isVisible) {
            startRecording();
        }
    }

    @Override
    public void onSingleTap() {
        if (listener != null) {
            listener.showQuickShareAudioTooltip();
        }
    }

    public void cancelRecording() {
        stopRecordingIfActive();

        if (!TextUtils.isEmpty(audioFilePath) && FileStore.exists(new FileStorePath(audioFilePath))) {
            FileStore.delete(new FileStorePath(audioFilePath));
        }
        audioFilePath = null;
    }

    /**
     * Try to stop audio recording
     * <p/>
     * If the service starts to actually record, it will be automatically be stopped by onEventAudioRecording()
     */
    private void stopRecordingIfActive() {
        // While not yet recording, only pendingStop is set, so the STARTED handler stops the
        // recording as soon as it begins.
        if (isRecording) {
            COMLibApp.comLibInstance().apis().media().stopAudioRecording();
            quickShareAudio.stop();
            isRecording = false;
            pendingStop = false;
        } else {
            pendingStop = true;
        }
    }

    private void startRecording() {
        // Clears a pendingStop left by an earlier stop while idle, which would otherwise end this
        // new recording on STARTED.
        pendingStop = false;
        audioFilePath = StorageManager.getInstance().getNewAudioFilePath("audio", ".ogg");
        if (TextUtils.isEmpty(audioFilePath)) {
            Logger.error("QuickShareAudioController", "Unable to create audio file");
        } else {
            // Subscribing before starting ensures the STARTED event that sets isRecording is not
            // missed; a STOPPED status or destroy drops the subscription.
            COMLibApp.comLibInstance().apis().media().subscribeEventAudioRecordingState(this);

            // This direct callback is ignored; all state changes come through
            // onEventAudioRecording.
            COMLibApp.comLibInstance().apis().media().startAudioRecording(new MediaAPI.AudioRecordingCallback() {
                @Override
                public void onAudioRecordingCallback(MediaDefinitions.RecordingStatus status) {
                    // ignored
                }
            }, new FileStorePath(audioFilePath), MediaDefinitions.AudioFormat.AUDIOFORMAT_OGG, maxDuration, 0);
        }
    }

    @Override
    public void onEventAudioRecording(final MediaDefinitions.RecordingStatus status) {
        // Status is handled on the main thread, where the widget and this controller's fields are
        // also used.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case RECORDING_STATUS_STARTED:
                        isRecording = true;
                        // A stop asked for before STARTED is applied now, so the widget's start is
                        // never called.
                        if (pendingStop) {
                            stopRecordingIfActive();
                        } else {
                            quickShareAudio.start();
                        }
                        break;

                    // All three stop reasons end the same way: unsubscribe, stop the widget and
                    // send what was recorded, so reaching the limit sends without user action;
                    // other statuses are ignored.
                    case RECORDING_STATUS_STOPPED_MAX_DURATION:
                    case RECORDING_STATUS_STOPPED_MAX_FILE_SIZE:
                    case RECORDING_STATUS_STOPPED_USER:
                        isRecording = false;
                        COMLibApp.comLibInstance().apis().media().unsubscribeEventAudioRecordingState(QuickShareAudioController.this);
                        quickShareAudio.stop();
                        onSendAudioRecording();
                        break;
                }
            }
        });
    }

    /**
     * Deletes the current recording file, stops the widget and tears down, and does nothing if the
     * widget was never created.
     */
    public void reset() {
        if (quickShareAudio != null) {
            cancelRecording();
            quickShareAudio.stop();
            destroy();
        }
    }

    public void destroy() {
        if (quickShareAudio != null) {
            quickShareAudio.destroy();
        }
        // Unsubscribes and stops recording whether or not one is running.
        COMLibApp.comLibInstance().apis().media().unsubscribeEventAudioRecordingState(this);
        COMLibApp.comLibInstance().apis().media().stopAudioRecording();
    }

    public boolean isInUse(){
        return touchActive;
    }

    public interface QuickShareAudioListener {
        void onQuickShareSendListener(String audioFilePath);

        void onVisibilityChange(boolean isVisible);

        void showQuickShareAudioTooltip();

        void requestQuickShareAudioPermissions();
    }
}
