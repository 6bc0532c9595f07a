package com.calmetra.wmc.chats.ui;

import android.database.DataSetObserver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.ILengthFilterCallback;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.components.QuickShareView;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import java.io.File;

/**
 * Base for chat screens. It routes share actions to the file transfer and location controllers and
 * runs the quick share panel, including a push-to-record audio flow whose state lives in
 * mCurrentAudioRecorderStatus.
 */
public abstract class BaseChatFragment extends BaseFragment implements
        AdapterView.OnItemLongClickListener,
        ChatControllerCallback,
        ChatBackgroundControllerCallback,
        LocationControllerCallback,
        VCardControllerCallback,
        CapabilitiesControllerCallback,
        FileTransferControllerCallback,
        ContactsControllerCallback,
        PluginControllerCallback,
        IQuickShareCallback,
        MediaAPI.EventAudioRecordingCallback {

    public enum InputComposer {
        TEXT,
        FILE_TRANSFER,
    }

    public enum ShareAction {
        NONE,
        PHOTO,
        VIDEO,
        GALLERY,
        VCARD,
        AUDIO,
        LOCATION,
        CURRENT_LOCATION,
        IMAGE_FILE,
        VIDEO_FILE,
        AUDIO_FILE,
        FILE,
        STICKER,
    }

    protected FragmentActivity mActivity;

    /**
     * Boolean that stores the visibility state of the keyboard.
     */
    protected boolean mKeyboardIsVisible = false;

    protected CustomListView mConversationList;

    protected ChatAdapter mAdapter;

    protected boolean mAdapterChanged = false;

    protected boolean mForceScrollBottom = true;

    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;

    /**
     * Current tech sending layout
     */
    protected FontTextView mTechCurrent;

    /**
     * The controller for file transfer
     */
    protected FileTransferController mFileTransferController;

    /**
     * Controller for location share
     */
    protected LocationController mLocationController;

    protected boolean mScrollAtMissedMessagesSeparator;

    /**
     * Starts true so the first data load scrolls to the bottom.
     */
    private boolean mLastItemVisible = true;

    public ImageFetcher imageFetcher;

    protected InputComposer mCurrentInputComposerType;

    /**
     * -1 counts as unknown and allows the auto-scroll in the data set observer.
     */
    private int mFirstVisiblePosition;

    private boolean mCameraShareStarted;

    protected EmoticonGrid mEmoticonGrid;

    protected float mSeparatorPosition;

    /** Quick share feature */
    private enum AUDIO_RECORDER_STATUS { STATUS_IDLE, STATUS_STARTING, STATUS_RECORDING, STATUS_STOPPING}
    private AUDIO_RECORDER_STATUS mCurrentAudioRecorderStatus;
    private boolean mCancelAudioRecorder;
    private OobeTourDialog mOobeTourDialog;
    private String mAudioFilePath;
    private QuickShareView mQuickShareView;
    private boolean mAlreadyShownOverlayedDialog;

    @Override
    public void startShare(ShareAction shareAction) {
        // MMS mode applies to MMS, and to SMS when the setting for sending media as a download
        // link is off. It is computed before the null check on mActivity below.
        boolean mmsMode = mTechType == ChatUtils.TECH_TYPE.TECH_MMS ||
                (mTechType == ChatUtils.TECH_TYPE.TECH_SMS && !Preferences
                        .getSmsWithDownloadLink(mActivity));
        if (mActivity == null) return;
        switch (shareAction) {
            case PHOTO:
                mCameraShareStarted = true;
                mFileTransferController.startCameraPhoto(mActivity, false);
                break;
            case VIDEO:
                mFileTransferController.startCameraVideo(mActivity, mmsMode);
                break;
            case GALLERY:
                // Gallery, image, video, audio pick and generic file picks all use request code 5,
                // so the result handler cannot tell them apart by code.
                startActivityForResult(IntentCreator.openFile(), 5);
                break;
            case AUDIO:
                mFileTransferController.startAudioRecorder(mActivity, mmsMode);
                break;
            case IMAGE_FILE:
                startActivityForResult(IntentCreator.openImageFile(), 5);
                break;
            case VIDEO_FILE:
                startActivityForResult(IntentCreator.openVideoFile(), 5);
                break;
            case AUDIO_FILE:
                showShareAudioDialog();
                break;
            case FILE:
                startActivityForResult(IntentCreator.openFile(), 5);
                break;
            case VCARD:
                startActivityForResult(IntentCreator.pickContact(mActivity), 11);
                break;
            case LOCATION:
                mLocationController.startLocationShare(mActivity, this, null,
                        (int) mSeparatorPosition, -1);
                break;
            case CURRENT_LOCATION:
                mLocationController.startLocationShare(mActivity, this, null,
                        (int) mSeparatorPosition, 2);
                break;
            default:
                break;
        }
    }

    private void showShareAudioDialog() {
        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer audio")
                .title(getActivity().getString(R.string.chat_share_audio));
        builder.addItem(getActivity().getString(R.string.chat_share_audio_record), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                imageFetcher.clearCache();
                // Here any SMS or MMS tech counts as MMS mode, with no check of the download-link
                // setting used in startShare.
                boolean mms = mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS;
                mFileTransferController.startAudioRecorder(mActivity, mms);
            }
        });
        builder.addItem(getActivity().getString(R.string.chat_share_audio_pick_sound), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                startActivityForResult(IntentCreator.startAudioPick(mActivity), 5);
            }
        });
        DialogManager.createDialog(builder.build());
    }

    /**
     * To react to some adapter changes
     */
    private DataSetObserver createDataSetObserver() {
        return new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mConversationList.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the list has taken in the adapter change. It scrolls only for
                        // a real change, and only when forced, when no first visible position is
                        // known (-1), or when the user was already at the last item.
                        if (mAdapterChanged &&
                                (mForceScrollBottom ||
                                        mFirstVisiblePosition == -1 ||
                                        mLastItemVisible)) {
                            // While the list is parked at the missed-messages separator, new data
                            // does not pull it away unless the user is at the bottom. Clearing the
                            // flag lets later changes scroll normally.
                            if (!mScrollAtMissedMessagesSeparator || mLastItemVisible) {
                                mScrollAtMissedMessagesSeparator = false;
                                // Scrolls the list to the correct position
                                scrollConversation(1, mForceScrollBottom);
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Listener for size reached in the edit text
     *
     * @return underlying length filter callback object
     */
    protected ILengthFilterCallback getLengthFilterCallback() {
        return new ILengthFilterCallback() {
            @Override
            public void onLengthExceeded() {
                // Logged and toasted on every overflow, with no throttling.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Input field exceeded its maximum length");
                Toast.makeText(mActivity, R.string.chat_max_msg_length_reached, Toast.LENGTH_SHORT).show();
            }
        };
    }

    protected void updateSwitchTechText(boolean mms) {
        // Chat tech is never switched from here; only the SMS/MMS label toggles.
        if (mActivity == null || mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) {
            return;
        }

        mTechType = mms ? ChatUtils.TECH_TYPE.TECH_MMS : ChatUtils.TECH_TYPE.TECH_SMS;

        String currentText = mTechCurrent.getText().toString();
        String newText = mms ? mActivity.getString(R.string.chat_tech_mms) : mActivity.getString(R.string.dialog_sms);

        // Skips setText when the label already matches.
        if (!currentText.equals(newText)) {
            mTechCurrent.setText(newText);
        }
    }

    // ----------
    // QUICK SHARE
    // ----------

    public void showQuickShare(final boolean animate) {
        View rootView = getView();
        if(rootView != null){
            final FontEditText edtTxt = (FontEditText) rootView.findViewById(R.id.et_chat_input_message);
            // Typing, an open keyboard or a visible emoticon grid always hides the panel.
            if((mQuickShareView != null) && ((mEmoticonGrid != null && mEmoticonGrid.getVisibility() == View.VISIBLE) || mKeyboardIsVisible || edtTxt.getText().length() > 0)){
                hideQuickShare(animate);
            } else if (mQuickShareView != null && (this instanceof SingleChatFragment || (this instanceof GroupChatFragment && ((GroupChatFragment)this).getCurrentGroupChatType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS && ((GroupChatFragment)this).getGroupChatInfo().getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED && SessionAPI.getSessionState() == Session.SessionState.REG_STATE_REGISTERED)) && edtTxt.getText() != null && TextUtils.isEmpty(edtTxt.getText().toString()) && mCurrentInputComposerType == InputComposer.TEXT && PlatformService.isConnected()) {
                mQuickShareView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The visibility check keeps a repeat call from replaying the slide-in
                        // while the panel is already up.
                        if (mQuickShareView.getVisibility() != View.VISIBLE) {
                            mQuickShareView.setVisibility(View.VISIBLE);
                            animateQuickShareShow();
                            // A second post lets the show step run before the tooltip is
                            // considered.
                            mQuickShareView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isOobeTourShowing() && !isOverlayedOobeTourShowing()) {
                                        // the tooltip is only shown while no shared content is visible
                                        if (!(mActivity instanceof BaseChatActivity) ||
                                                !((BaseChatActivity) mActivity).isSharedContentVisible()) {
                                            View rootView = getView();
                                            if (rootView != null) {
                                                View viewToPassToTour = getView().findViewById(R.id.iv_audio_icon);
                                                if (viewToPassToTour != null
                                                        && mActivity instanceof BaseChatActivity
                                                        && !Preferences.getBoolean(mActivity, "should_show_quick_share_tooltip", false)
                                                        && !mAlreadyShownOverlayedDialog
                                                        && (mOobeTourDialog == null || !mOobeTourDialog.isShowing())) {
                                                    // This flag records that the tooltip was shown. Once
                                                    // true it blocks every later attempt here, so the
                                                    // tooltip appears at most once.
                                                    Preferences.putBoolean(mActivity, "should_show_quick_share_tooltip", true);
                                                    ((BaseChatActivity) mActivity).showQuickShareTooltip(BaseChatActivity.QUICK_SHARE_TOOLTIPS.QUICK_SHARE);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                hideQuickShare(animate);
            }
        }
    }

    private void animateQuickShareShow() {
        if (mQuickShareView == null) return;
        final ViewTreeObserver observer = mQuickShareView.getViewTreeObserver();
        if (observer != null) {
            // Waits for pre-draw because the panel only has a measured height after the layout
            // that follows setVisibility(VISIBLE).
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the listener runs once, even if this frame is cancelled.
                    if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                    View rootView = getView();
                    if (rootView == null) {
                        // Returning false cancels this frame when the fragment has no view.
                        return false;
                    } else {
                        final LinearLayout inputWrapperLayout = (LinearLayout) rootView.findViewById(R.id.input_wrapper);
                        // A zero-length, fill-after move pushes the panel and input row down by
                        // the panel height before the first frame. This keeps them from flashing
                        // at their final place. With a height of 120 px, both start 120 px low and
                        // slide to 0.
                        TranslateAnimation initialPositionAnimation = new TranslateAnimation(0, 0, 0, mQuickShareView.getHeight());
                        initialPositionAnimation.setFillAfter(true);
                        initialPositionAnimation.setDuration(0);
                        mQuickShareView.startAnimation(initialPositionAnimation);
                        inputWrapperLayout.startAnimation(initialPositionAnimation);

                        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mQuickShareView.getHeight(), 0);
                        translateAnimation.setFillAfter(true);
                        translateAnimation.setDuration(300);
                        translateAnimation.setInterpolator(new DecelerateInterpolator());

                        mQuickShareView.startAnimation(translateAnimation);
                        inputWrapperLayout.startAnimation(translateAnimation);
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                inputWrapperLayout.clearAnimation();
                                mQuickShareView.clearAnimation();
                                // Keeps the newest messages in sight when the list was near the
                                // bottom. With 50 items and last visible 47, 47 + 3 >= 50, so it
                                // scrolls.
                                if ((mConversationList.getLastVisiblePosition() + 3) >= mConversationList.getCount()){
                                    mConversationList.smoothScrollToPosition(mAdapter.getCount());
                                }
                            }
                        });
                        return true;
                    }
                }
            });
        }
    }

    private void animateQuickShareHide() {
        View rootView = getView();
        if (rootView != null) {
            final LinearLayout inputWrapperLayout = (LinearLayout) rootView.findViewById(R.id.input_wrapper);
            // Slides the panel and input row down by the panel height. Fill-after holds them off
            // screen until GONE is set at the end.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, mQuickShareView.getHeight());
            translateAnimation.setFillAfter(true);
            translateAnimation.setDuration(300);
            translateAnimation.setInterpolator(new DecelerateInterpolator());

            mQuickShareView.startAnimation(translateAnimation);
            inputWrapperLayout.startAnimation(translateAnimation);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    inputWrapperLayout.clearAnimation();
                    mQuickShareView.clearAnimation();
                    mQuickShareView.setVisibility(View.GONE);
                }
            });
        }
    }

    protected void hideQuickShare(boolean animate) {
        if (mQuickShareView != null) {
            // Animates only when the panel is not already GONE and the caller asked for it;
            // otherwise it hides at once. An INVISIBLE panel still takes the animated path.
            if (mQuickShareView.getVisibility() != View.GONE && animate) {
                animateQuickShareHide();
            } else {
                mQuickShareView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void quickShareAudioLongPressed(final View view) {
        if (mActivity instanceof BaseChatActivity) {
            ((BaseChatActivity) mActivity).hideQuickShareTooltip();
        }
        // Only an IDLE recorder may start a new recording, so repeated long presses during a
        // recording are ignored.
        if (mCurrentAudioRecorderStatus != AUDIO_RECORDER_STATUS.STATUS_IDLE)
            return;

        mCurrentAudioRecorderStatus = AUDIO_RECORDER_STATUS.STATUS_STARTING;

        showQuickShareAudioTooltip(mActivity, view, true, true);

        String rcsFolder = StorageManager.getInstance().getNewAudioFilePath("audio", ".ogg");
        // Kept so the clip can be sent or deleted when the recording ends.
        mAudioFilePath = rcsFolder;
        // Subscribed before starting so the STARTED event cannot be missed. The per-call callback
        // passed below does nothing; all state changes arrive through onEventAudioRecording.
        MediaAPI.subscribeEventAudioRecordingState(this);
        MediaAPI.startAudioRecording(new MediaAPI.AudioRecordingCallback() {
            @Override
            public void onAudioRecordingCallback(MediaDefinitions.RecordingStatus status) {
            }
        }, new FileStorePath(rcsFolder), MediaDefinitions.AudioFormat.AUDIOFORMAT_OGG, 60, 250);
    }

    @Override
    public void onEventAudioRecording(MediaDefinitions.RecordingStatus status) {
        switch (status) {
            case RECORDING_STATUS_STARTED:
                // The state field changes on the calling thread right away; view work is moved to
                // the UI thread.
                mCurrentAudioRecorderStatus = AUDIO_RECORDER_STATUS.STATUS_RECORDING;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A release that came while still STARTING only set mCancelAudioRecorder.
                        // Now that the state is RECORDING, the cancel goes through and the partial
                        // file is deleted.
                        if (mCancelAudioRecorder) {
                            quickShareAudioRecorderStopped(RECORDER_RESULT.RESULT_CANCELED);
                        } else {
                            mQuickShareView.startTimer();
                        }
                    }
                });
                break;

            // The recorder stopped on its own limit, so the clip is sent without a user stop.
            case RECORDING_STATUS_STOPPED_MAX_DURATION:
            case RECORDING_STATUS_STOPPED_MAX_FILE_SIZE:
                mCurrentAudioRecorderStatus = AUDIO_RECORDER_STATUS.STATUS_IDLE;
                mCancelAudioRecorder = false;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mQuickShareView.stopTimer();
                        sendQuickShareAudio();
                        MediaAPI.unsubscribeEventAudioRecordingState(BaseChatFragment.this);
                    }
                });
                break;

            // quickShareAudioRecorderStopped has already sent or deleted the file, so only the
            // timer and subscription are cleaned up. The missing break only falls into default.
            case RECORDING_STATUS_STOPPED_USER:
                mCurrentAudioRecorderStatus = AUDIO_RECORDER_STATUS.STATUS_IDLE;
                mCancelAudioRecorder = false;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mQuickShareView.stopTimer();
                        MediaAPI.unsubscribeEventAudioRecordingState(BaseChatFragment.this);
                    }
                });
            default:
                break;
        }
    }

    @Override
    public void quickShareVideoLongPressed() {
        if (mActivity instanceof BaseChatActivity) {
            ((BaseChatActivity) mActivity).hideQuickShareTooltip();
        }
        // Same MMS rule as startShare.
        boolean mms = mTechType == ChatUtils.TECH_TYPE.TECH_MMS || (mTechType == ChatUtils.TECH_TYPE.TECH_SMS && !Preferences.getSmsWithDownloadLink(mActivity));
        mFileTransferController.startCameraVideo(mActivity, mms, true);
    }

    @Override
    public void quickSharePhotoLongPressed() {
        if (mActivity instanceof BaseChatActivity) {
            ((BaseChatActivity) mActivity).hideQuickShareTooltip();
        }
        mCameraShareStarted = true;
        mFileTransferController.startCameraPhoto(mActivity, true);
    }

    @Override
    public void quickShareAudioRecorderStopped(final RECORDER_RESULT result) {
        // Before recording has really started, or while stopping, a stop request only sets the
        // cancel flag. The STARTED handler honours that flag.
        if (mCurrentAudioRecorderStatus != AUDIO_RECORDER_STATUS.STATUS_RECORDING) {
            mCancelAudioRecorder = true;
            return;
        }
        // STOPPING turns away further stop calls until the recorder reports a stopped state, which
        // resets the state to IDLE.
        mCurrentAudioRecorderStatus = AUDIO_RECORDER_STATUS.STATUS_STOPPING;
        MediaAPI.stopAudioRecording();

        mQuickShareView.stopTimer();

        // Only RESULT_OK sends the clip; any other result deletes the recorded file if it exists.
        if (result == RECORDER_RESULT.RESULT_OK) {
            sendQuickShareAudio();
        } else {
            File audioFile = new File(mAudioFilePath);
            if (audioFile.exists()) {
                boolean deleted = audioFile.delete();
                if(!deleted){
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "quickShareAudioRecorderStopped - error deliting file");
                }
            }
        }
        mQuickShareView.post(new Runnable() {
            @Override
            public void run() {
                // Once a recording has ended, the audio tooltip is marked as seen and its balloons
                // are removed from an open tour dialog.
                if (mOobeTourDialog != null && mOobeTourDialog.isShowing()) {
                    Preferences.putBoolean(mActivity, "should_show_quick_share_audio_tooltip", true);
                    mOobeTourDialog.removeBallonsByPreference("should_show_quick_share_audio_tooltip");
                }
            }
        });
    }

    @Override
    public void quickShareAudioPressed(View view) {
        if (mActivity instanceof BaseChatActivity) {
            ((BaseChatActivity) mActivity).showQuickShareTooltip(BaseChatActivity.QUICK_SHARE_TOOLTIPS.AUDIO);
        }
    }
}
