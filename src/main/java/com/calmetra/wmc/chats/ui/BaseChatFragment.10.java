package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.object.EntryWrapper;
import com.calmetra.wmc.chats.object.GroupChatPeerInfo;
import com.calmetra.wmc.chats.object.GroupChatPeersWrapper;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomGroupDetailsListDialog;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogUtils;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.media.manager.AudioManager;
import com.calmetra.wmc.media.manager.IAudioManager;
import com.calmetra.wmc.settings.ui.NewSettingsAdvancedFragment;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseChatFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, ChatControllerCallback, ChatBackgroundControllerCallback, LocationControllerCallback, VCardControllerCallback, CapabilitiesControllerCallback, FileTransferControllerCallback, ContactsControllerCallback, PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback {

    protected FragmentActivity mActivity;
    protected ChatAdapter mAdapter;
    public URI mContactUri;
    protected CustomListView mConversationList;
    protected EmoticonGrid mEmoticonGrid;
    protected PluginController mPluginController;
    protected List<Entry> mSelectedMessages;

    /**
     * Last item visible.
     */
    private boolean mLastItemVisible = true;

    /**
     * Current number of messages.
     */
    private int mCurrentNumberOfMessages;

    /**
     * Dialog for the group chat details {@link CustomGroupDetailsListDialog}.
     */
    private CustomGroupDetailsListDialog mGroupDetailsListDialog;
    protected ChatBackgroundController mChatBackgroundController;
    private int mediaBubbleWidth;

    /**
     * Available width for text views in the balloons.
     */
    public int maxBalloonTextViewWidth;

    /**
     * Available width for text views in the group chat balloons.
     */
    public int maxBalloonTextViewWidthGC;

    /**
     * Margin of the balloon.
     */
    public int marginBalloon;

    /**
     * Margin of the group chat balloons.
     */
    public int marginBalloonGC;

    /**
     * Check if the edit text has focus.
     */
    private boolean mRequestedFocus;

    /**
     * Builds the details dialog for one message and keeps it in mGroupDetailsListDialog. The
     * message id stored on it lets updateGroupDetailsListInfo refresh only the dialog that belongs
     * to the same entry.
     */
    public void showGroupChatDetailsDialog(final Entry entry) {
        // Creates the dialog parameters
        DialogParams.Builder paramsBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_GC_DETAILS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Group chat details")
                .title(mActivity.getString(R.string.chat_dialog_details_text))
                .persistent(false);

        // Set the GroupChatPeersWrapper object
        GroupChatPeersWrapper groupChatPeersWrapper = new GroupChatPeersWrapper(entry);
        String fileName = groupChatPeersWrapper.getFileName();
        String fileSize = groupChatPeersWrapper.getFileSize();

        List<GroupChatPeerInfo> peersDetails = ChatUtils.getPeersList(groupChatPeersWrapper);

        for (GroupChatPeerInfo detail : peersDetails) {
            paramsBuilder.addGroupItem(detail);
        }

        // Show group details dialog
        FragmentManager fm = getActivity().getSupportFragmentManager();
        mGroupDetailsListDialog = new CustomGroupDetailsListDialog(paramsBuilder.build());
        mGroupDetailsListDialog.setMessageId(entry.getId());
        mGroupDetailsListDialog.setFileName(fileName);
        mGroupDetailsListDialog.setFileSize(fileSize);
        mGroupDetailsListDialog.show(fm, "gc_group_chat_details");
    }

    /**
     * Updates the group details information.
     *
     * @param entry The entry to be updated.
     */
    protected void updateGroupDetailsListInfo(final Entry entry) {
        // Refreshes the list only while the dialog is showing and was opened for this same entry.
        // Updates for any other message leave it alone.
        if (mGroupDetailsListDialog != null && mGroupDetailsListDialog.isVisible()
                && mGroupDetailsListDialog.getMessageId() == entry.getId()) {
            GroupChatPeersWrapper groupChatPeersWrapper = new GroupChatPeersWrapper(entry);
            // The peer list is built on the calling thread, and only the list update is posted to
            // the UI thread.
            final List<GroupChatPeerInfo> peersDetails = ChatUtils.getPeersList(groupChatPeersWrapper);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the field may have been replaced
                    // or cleared between posting and running.
                    if (mGroupDetailsListDialog != null) {
                        mGroupDetailsListDialog.updateList(peersDetails);
                    }
                }
            });
        }

        // Runs for every entry, whether or not a details dialog is open.
        updatePartialDeliveredTooltip(mActivity, entry);
    }

    /**
     * Show the delete confirmation multiple messages dialog.
     */
    private void showMultipleDeleteConfirmationDialog() {
        // With nothing selected, the multiple-mode dialog falls back to the single-delete title
        // and message.
        showDeleteConfirmationDialog(null, null, null, true);
    }

    /**
     * Show the delete confirmation dialog.
     *
     * @param view           View to delete (only for single delete).
     * @param messageEntry   MessageEntry to delete (only for single delete).
     * @param subEntry       Entry to use in the Adapter (only for single delete).
     * @param isMultipleMode Indicates the the dialog is for multiple delete or not.
     */
    private void showDeleteConfirmationDialog(final View view, final MessageEntry messageEntry, final Entry subEntry, final boolean isMultipleMode) {
        // Creates the dialog parameters
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId(
                "Delete confirmation")
                .title(isMultipleMode && mSelectedMessages.size() > 0 ? mActivity.getString(R.string.chat_dialog_multiple_delete) : mActivity.getString(R.string.chat_dialog_delete))
                .message(
                        isMultipleMode && mSelectedMessages.size() > 0 ? mActivity.getString(R.string.chat_dialog_multiple_delete_confirmation)
                                : mActivity.getString(R.string.chat_dialog_delete_confirmation))
                .persistent(true).addButton(mActivity.getString(R.string.dialog_no),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        }).addButton(mActivity.getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        final List<Entry> deleteList;

                        if (isMultipleMode) {
                            // Copies the selection so the list handed to the history API stays
                            // fixed while the user keeps changing the selection.
                            deleteList = new ArrayList<>(mSelectedMessages);
                            // The loading dialog is shown only for multiple delete. It is
                            // dismissed in the failure branch of the callback.
                            DialogUtils.showLoadingDialog(mActivity, mActivity.getString(R.string.chat_dialog_deleting));
                        } else {
                            deleteList = new ArrayList<>();
                            EntryWrapper entryWrapper = messageEntry.getMessage();
                            if (entryWrapper != null) {
                                // A null wrapper leaves the list empty, and the empty list is
                                // still passed to deleteHistoryEntries.
                                deleteList.add(entryWrapper.getEntry());
                            }
                        }

                        if (deleteList.size() > 1 && !isMultipleMode) {
                            HistoryAPI.deleteHistoryEntry(new HistoryAPI.DeleteHistoryCallback() {
                                @Override
                                public void onDeleteHistory(boolean result) {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                            "message deleted success=" + result);
                                    if (mActivity != null && result) {
                                        if (mActivity instanceof BaseChatActivity) {
                                            ((BaseChatActivity) mActivity).notifySharedContentDelete();
                                        }
                                        if (subEntry.getType() == 2) {
                                            IAudioManager audioManager = AudioManager.getInstance();
                                            if (audioManager.isPlaying(subEntry.getId())) {
                                                audioManager.stopAudio();
                                            }
                                        }
                                        mAdapter.removeSeparator(messageEntry);
                                        mAdapter.removeEntry(subEntry);
                                        if (mPluginController != null) {
                                            mPluginController.checkForPluginDelete(subEntry, mActivity);
                                        }
                                    }
                                }
                            }, subEntry);
                        } else {
                            HistoryAPI.deleteHistoryEntries(new HistoryAPI.DeleteHistoryCallback() {
                                @Override
                                public void onDeleteHistory(boolean result) {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                            "messages deleted success=" + result);
                                    if (mActivity != null && result) {
                                        if (mActivity instanceof BaseChatActivity) {
                                            ((BaseChatActivity) mActivity).notifySharedContentDelete();
                                        }
                                        // Stop all file transfers if its media
                                        if (isMultipleMode) {
                                            IAudioManager audioManager = AudioManager.getInstance();
                                            // This loop runs on the delete callback's thread and
                                            // reads mSelectedMessages directly, not the copied
                                            // delete list.
                                            for (Entry entry : mSelectedMessages) {
                                                if (entry.getType() == 2) {
                                                    // For entries of type 2, any running file transfer
                                                    // is terminated and matching audio playback is
                                                    // stopped before the row goes away.
                                                    FileTransferAPI.terminateFileTransfer(entry.getId());
                                                    // Since were deleting media, and if we have to stop an audio file message from being played then do it here
                                                    if (audioManager.isPlaying(entry.getId())) {
                                                        audioManager.stopAudio();
                                                    }
                                                }
                                                if (mPluginController != null) {
                                                    mPluginController.checkForPluginDelete(entry, mActivity);
                                                }
                                            }
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The counter is reduced by the number of selected
                                                    // messages but never drops below
                                                    // ChatController.MAX_MESSAGE_COUNT. For example, a
                                                    // count of MAX_MESSAGE_COUNT + 5 with 10 deleted is
                                                    // raised back to MAX_MESSAGE_COUNT.
                                                    mCurrentNumberOfMessages -= mSelectedMessages.size();
                                                    if (mCurrentNumberOfMessages < ChatController.MAX_MESSAGE_COUNT) {
                                                        mCurrentNumberOfMessages = ChatController.MAX_MESSAGE_COUNT;
                                                    }
                                                    hideDeleteMultipleLayout(true);
                                                }
                                            });
                                        } else {
                                            if (messageEntry.getMessage().getEntry().getType() == 2) {
                                                FileTransferAPI.terminateFileTransfer(messageEntry.getMessage().getEntry().getId());
                                                // Since were deleting media, and if we have to stop an audio file message from being played then do it here
                                                IAudioManager audioManager = AudioManager.getInstance();
                                                if (audioManager.isPlaying(messageEntry.getMessage().getEntry().getId())) {
                                                    audioManager.stopAudio();
                                                }
                                            }
                                            // Plugin cleanup and the row animation are posted to
                                            // the UI thread because the delete callback may arrive
                                            // on another thread.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mPluginController != null) {
                                                        mPluginController.checkForPluginDelete(messageEntry, mActivity);
                                                    }
                                                    removeRow(view, messageEntry);
                                                }
                                            });
                                        }
                                    } else {
                                        // Reached when the delete failed or the activity is gone.
                                        // Only the loading dialog is closed, and the rows stay in
                                        // place.
                                        DialogUtils.dismissLoadingDialog();
                                    }
                                }
                            }, deleteList);
                        }
                    }
                }).build();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        CustomButtonDialog dialog = new CustomButtonDialog(params);
        dialog.show(fm, "delete_confirmation");
    }

    /**
     * Animates the entry row to delete it.
     *
     * @param view         The view row to be removed.
     * @param messageEntry The MessageEntry to be removed.
     */
    private void removeRow(final View view, final MessageEntry messageEntry) {
        // Animation durations
        final int animationRightDuration = 400;
        final int aninmationUpDuration = 300;

        // Two phases run in one set with a shared interpolator. First the row slides sideways for
        // 400 ms. Then its height collapses for 300 ms, starting at 400 ms, so the whole removal
        // takes 700 ms.
        AnimationSet set = new AnimationSet(true);
        set.setFillAfter(false);

        // Any failure while reading the entry leaves this false, so the row then slides to the
        // right like an outgoing message.
        boolean isIncoming = false;
        try {
            isIncoming = messageEntry.getMessage().getEntry().isIncoming();
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unable to get incoming state");
        }
        final int initialWidth = view.getWidth();
        int pivotX = 0;
        // Incoming rows slide left by their own width and outgoing rows slide right, so each
        // leaves on its own side.
        if (isIncoming) {
            pivotX = -initialWidth;
        } else {
            pivotX = initialWidth;
        }

        Animation animation = new TranslateAnimation(0, pivotX, 0, 0);
        animation.setDuration(animationRightDuration);
        animation.setFillAfter(true);
        set.addAnimation(animation);

        final int initialHeight = view.getHeight();

        animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                // Height shrinks linearly with time. With initialHeight 120, it is 60 at
                // interpolatedTime 0.5.
                final int newHeight = (int) (initialHeight * (1 - interpolatedTime));

                // At the final frame the computed height is 0. That frame is skipped, so the
                // layout never gets a zero height.
                if (newHeight > 0) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        lp.height = newHeight;
                    }
                    view.requestLayout();
                }
            }

        };
        animation.setDuration(aninmationUpDuration);
        animation.setStartOffset(animationRightDuration);
        animation.setFillAfter(true);
        set.addAnimation(animation);

        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The height is restored to WRAP_CONTENT and the view made visible again, so a
                // view later reused for another row starts at its natural size.
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                view.setVisibility(View.VISIBLE);
                view.requestLayout();
                // The adapter entries are removed only after the animation has ended, so the row
                // stays in the list while it animates.
                mAdapter.removeSeparator(messageEntry);
                mAdapter.removeMessageEntry(messageEntry);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(set);
    }

    /**
     * Start the add or edit contact action
     */
    public void startContactAdd() {
        Intent intent = IntentCreator.addOrEditContact(mContactUri);
        startActivity(intent);
    }

    /**
     * Hold a set of all the cached usernames.
     */
    protected SparseArray<String> mCachedUsernames;

    /**
     * Gets the username related to a specified URI, caching the result per URI.
     *
     * @param from   The URI to check to get the username.
     * @return The username of the URI provided.
     */
    public String getUsername(URI from) {
        // A null URI yields an empty name and is never cached.
        String user = "";

        if (from == null) {
            return user;
        }

        // The cache is keyed by the URI's hashCode, not the URI itself. A null result from
        // getContactName is stored as null, reads back as a miss, and is looked up again on the
        // next call.
        if (mCachedUsernames.get(from.hashCode()) != null) {
            return mCachedUsernames.get(from.hashCode());
        }

        user = ContactUtils.getContactName(from);
        mCachedUsernames.put(from.hashCode(), user);
        return user;
    }

    /**
     * Configuration has changed.
     *
     * @param newConfig The changed configuration object.
     */
    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // All of this runs only while the fragment has a view, and super.onConfigurationChanged is
        // called only in that case.
        if (getView() != null) {
            // Stops quick share audio recorder, if it's running
            quickShareAudioRecorderStopped(RECORDER_RESULT.RESULT_CANCELED);
            // Lock orientation when in compose mode
            if (this instanceof MessageComposerFragment) {
                // MessageComposerFragment is forced to portrait here.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Save EditText focus
            mRequestedFocus = getView().findViewById(R.id.et_chat_input_message).isFocused();

            // After rotation is complete we need to focus the if the EditText had focus before rotation
            if (mConversationList != null && mRequestedFocus) {
                // Focus is restored one second later, after the rotated layout has settled.
                mConversationList.postDelayed(focusRunnable, 1000);
            }

            // Scroll conversation down after layout changed (if conversation was previously scrolled down, of course)
            if (mLastItemVisible) {
                // addOnLayoutChangeListener exists only from Honeycomb (API 11). Older versions
                // use a global layout listener on the ViewTreeObserver for the same job.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    mConversationList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Every layout pass in the first 500 ms scrolls to the bottom. The
                            // listener then removes itself, so later layouts no longer force a
                            // scroll.
                            mConversationList.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollConversation(1, true);
                                }
                            });
                            final View.OnLayoutChangeListener listener = this;
                            mConversationList.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Remove this OnLayoutChangeListener
                                    if (mConversationList != null) {
                                        mConversationList.removeOnLayoutChangeListener(listener);
                                    }
                                }
                            }, 500);
                        }
                    });
                } else if (mConversationList != null) {
                    ViewTreeObserver vto = mConversationList.getViewTreeObserver();
                    if (vto != null) {
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                mConversationList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollConversation(1, true);
                                    }
                                });
                                final ViewTreeObserver.OnGlobalLayoutListener listener = this;
                                mConversationList.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Remove this OnGlobalLayoutListener
                                        if (mConversationList != null) {
                                            // removeGlobalOnLayoutListener is used because it is
                                            // the name available on pre-Honeycomb versions.
                                            mConversationList.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                                        }
                                    }
                                }, 500);
                            }
                        });
                    }
                }
            }

            // Set chat image background again, since the configuraiton change may wipe the custom background
            if (mContactUri != null && !(this instanceof MessageComposerFragment)) {
                // The background is keyed by the contact's username. MessageComposerFragment is
                // skipped.
                mChatBackgroundController.reapplyBackground(mActivity.getApplicationContext(), mContactUri.getUsername());
            }

            // Set proper dimensions for the emoticon keyboard layout
            final FontEditText inputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
            // Multiline behaviour of the input depends on the new orientation.
            applyMultilineSetting(inputMessage, newConfig.orientation);
            // Hide emoticon grid
            hideEmoticonGrid(true);
            mEmoticonGrid.setVisibility(View.GONE);

            setEmoticonKeyboardSize();

            updateEmoticonButtonBackgroundResource(false);

            // Updates the input message focus
            inputMessage.post(new Runnable() {
                @Override
                public void run() {
                    inputMessage.setSelection(inputMessage.getText().length());
                    inputMessage.requestFocus();
                }
            });

            // Quick share and the plugin layout are updated 100 ms later, after the focus runnable
            // has been queued.
            inputMessage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showQuickShare(true);
                    updateRolloutPluginLayout();
                }
            }, 100);


            // Calculate the parameters for the balloons
            marginBalloon = Utils.getChatBalloonMargin(mActivity, true, false);
            marginBalloonGC = Utils.getChatBalloonMargin(mActivity, true, true);
            mediaBubbleWidth = Utils.getMediaBubblePreviewSize(mActivity);
            // Balloon widths depend on screen size and on delete mode, so they are recomputed
            // after every configuration change.
            maxBalloonTextViewWidth = Utils.getChatBalloonMaxTextViewWidth(mActivity, isInDeleteMode(), false, marginBalloon);
            maxBalloonTextViewWidthGC = Utils.getChatBalloonMaxTextViewWidth(mActivity, isInDeleteMode(), true, marginBalloonGC);
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Alert prompt when the user tries to send a message to chat that is not supported by any contact endpoints
     */
    protected void showInvalidDestinationPopup() {
        // Creates the dialog parameters
        final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId(
                "Invalid destination")
                .title(mActivity.getString(R.string.dialog_cant_send_message))
                .message(mActivity.getString(R.string.dialog_invalid_recipient_single))
                .persistent(true).addButton(mActivity.getString(R.string.dialog_ok),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        }).build();

        // The dialog is shown on the UI thread, so this method may be called from controller
        // callbacks on other threads.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    CustomButtonDialog dialog = new CustomButtonDialog(params);
                    dialog.show(fm, "not_allowed");
                }
            });
        }
    }

    /**
     * Alert popup to shows when a SMS chat is blocked because GSM alphabet isn't being used
     */
    protected void showInvalidSMSForGsmAlphabetPopup() {
        // Creates the dialog parameters
        final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).
                dialogId("Invalid SMS for GSM alphabet").
                title(mActivity.getString(R.string.dialog_cant_send_message)).
                message(mActivity.getString(R.string.dialog_cant_send_message_gsm_alphabet)).
                persistent(true).
                addButton(mActivity.getString(R.string.dialog_keyboard_settings),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // The input mode dialog is created before this one is dismissed.
                                DialogManager.createDialog(NewSettingsAdvancedFragment.
                                        getChangeSmsInputModeDialog(mActivity));
                                DialogManager.dismissDialog(dialog);
                            }
                        }).
                addButton(mActivity.getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        }).
                build();

        // Posted to the UI thread, like the invalid destination popup, so callers on other threads
        // can use it.
        if (mActivity != null) {
            mActivity.runOnUiThread
                    (new Runnable() {
                        @Override
                        public void run() {
                            FragmentManager fm = mActivity.getSupportFragmentManager();
                            CustomButtonDialog dialog = new CustomButtonDialog(params);
                            dialog.show(fm, "invalid_gsm_chat");
                        }
                    });
        }
    }

    /**
     * Runnable for deferred focus.
     */
    private Runnable focusRunnable;

}
