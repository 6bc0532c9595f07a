package com.calmetra.wmc.chats.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.object.EntryWrapper;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogUtils;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.emoticons.IEmoticonsPageChangedListener;
import com.calmetra.wmc.media.manager.AudioManager;
import com.calmetra.wmc.media.manager.IAudioManager;
import com.calmetra.wmc.utils.Utils;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base Chat Fragment
 */
public abstract class BaseChatFragment extends BaseFragment implements AdapterView.OnItemLongClickListener,
        ChatControllerCallback, ChatBackgroundControllerCallback, LocationControllerCallback,
        VCardControllerCallback, CapabilitiesControllerCallback, FileTransferControllerCallback,
        ContactsControllerCallback, PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback {

    protected FragmentActivity mActivity;

    protected TypedValue tv = new TypedValue();

    public URI mContactUri;

    protected TextView mSmsCharCounter;

    protected ChatAdapter mAdapter;

    private ActionBar mActionBarDelete;

    private ITextAction mActionDelete;

    protected EmoticonGrid mEmoticonGrid;

    // contact status
    protected boolean mIsContactBlocked;

    protected boolean loadingHistory = false;

    protected List<Entry> mSelectedMessages;

    public int marginBalloon;

    public int marginBalloonGC;

    public int maxBalloonTextViewWidth;

    public int maxBalloonTextViewWidthGC;

    private int mFirstVisiblePosition;

    private int mediaBubbleWidth;


    /**
     * Shows delete conversation confirmation dialog
     */
    public void showDeleteConversationDialog() {
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Delete confirmation")
                .title(mActivity.getString(R.string.recent_delete_warning_title))
                .message(mActivity.getString(R.string.recent_delete_warning_text))
                .persistent(true)
                .addButton(mActivity.getString(R.string.dialog_no), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                })
                .addButton(mActivity.getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(final DialogFragment dialog) {
                        HistoryFilter historyFilter = new HistoryFilter();
                        // Deletion is limited to history for the current contact URI.
                        historyFilter.setUri(mContactUri);
                        historyFilter.setTypes(0x07FFFF);
                        HistoryAPI.deleteHistoryFiltered(new HistoryAPI.DeleteHistoryCallback() {
                            @Override
                            public void onDeleteHistory(boolean deleted) {
                                // The delete callback can arrive after the fragment has lost its
                                // activity. In that case nothing is updated and the dialog is not
                                // dismissed here. While the activity is present, the dialog is
                                // dismissed whether or not the delete succeeded.
                                if (mActivity != null) {
                                    if (deleted) {
                                        // Shared content is notified only when the host is a
                                        // BaseChatActivity.
                                        if (mActivity instanceof BaseChatActivity) {
                                            ((BaseChatActivity) mActivity).notifySharedContentDelete();
                                        }

                                        // The callback thread is not assumed to be the UI thread,
                                        // so the adapter is cleared and refreshed through
                                        // runOnUiThread.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mAdapter.setMessages(new Vector<MessageEntry>());
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        });

                                        // Audio that is still playing is stopped after a
                                        // successful delete.
                                        IAudioManager audioManager = AudioManager.getInstance();
                                        if (audioManager.isPlaying()) {
                                            audioManager.stopAudio();
                                        }
                                    }

                                    DialogManager.dismissDialog(dialog);
                                }
                            }
                        }, historyFilter);
                    }
                })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Shows layout that allows deleting multiple selected messages
     */
    public void showDeleteMultipleLayout() {
        setRightDetection(false);

        MessageEntry firstVisibleMessageEntry = null;
        boolean scrollToBottom = false;
        // Remember the first visible message so the view can return to it after the list is
        // rebuilt. Rows whose getMessage() is null are skipped by walking forward. An invalid
        // position means scroll to the bottom instead.
        if (mFirstVisiblePosition != ListView.INVALID_POSITION) {
            firstVisibleMessageEntry = mAdapter.getItem(mFirstVisiblePosition);
            int index = mFirstVisiblePosition + 1;
            while (index < mAdapter.getCount() &&
                    firstVisibleMessageEntry.getMessage() == null) {
                firstVisibleMessageEntry = mAdapter.getItem(index);
                index++;
            }
        } else {
            scrollToBottom = true;
        }

        // The action bar title and actions are refreshed before the delete bar becomes visible.
        updateActionBarList();
        mActionBarDelete.setVisibility(View.VISIBLE);

        // loadingHistory brackets the list swap. Pending messages are handled only after the flag
        // is cleared again.
        loadingHistory = true;
        // Delete mode shows the conversation deconcatenated. Leaving delete mode without deleting
        // stacks the messages again.
        Vector<MessageEntry> messageEntries = deconcatenateInstantMessages(mAdapter.getConversationMessages());
        mAdapter.setMessages(messageEntries);
        loadingHistory = false;
        handlePendingMessages();

        MessageEntry finalFirstVisibleMessageEntry = firstVisibleMessageEntry;
        final boolean finalScrollToBottom = scrollToBottom;

        // These widths are computed after the delete bar is shown, so isInDeleteMode() is already
        // true here. Computing them before the visibility change would size the balloons for
        // normal mode.
        maxBalloonTextViewWidth = Utils.getChatBalloonMaxTextViewWidth(mActivity, isInDeleteMode(), false, marginBalloon);
        maxBalloonTextViewWidthGC = Utils.getChatBalloonMaxTextViewWidth(mActivity, isInDeleteMode(), true, marginBalloonGC);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                if (finalScrollToBottom) {
                    scrollConversation(1, true);
                } else if (finalFirstVisibleMessageEntry != null &&
                        finalFirstVisibleMessageEntry.getMessage() != null) {
                    scrollConversationToMessageEntry(finalFirstVisibleMessageEntry);
                }
            }
        });
    }

    /**
     * Hides multiple selection layout and reloads the conversation
     */
    public void hideDeleteMultipleLayout(boolean withDelete) {
        // Reverses the setRightDetection(false) made when the delete layout was shown.
        setRightDetection(true);

        MessageEntry firstVisibleMessageEntry = null;
        boolean scrollToBottom = false;
        if (mFirstVisiblePosition != ListView.INVALID_POSITION) {
            firstVisibleMessageEntry = mAdapter.getItem(mFirstVisiblePosition);
            if (firstVisibleMessageEntry != null) {
                int index = mFirstVisiblePosition + 1;
                while (index < mAdapter.getCount() &&
                        firstVisibleMessageEntry.getMessage() == null) {
                    firstVisibleMessageEntry = mAdapter.getItem(index);
                    index++;
                }
            }
        } else {
            scrollToBottom = true;
        }

        final MessageEntry finalFirstVisibleMessageEntry = firstVisibleMessageEntry;
        final boolean finalScrollToBottom = scrollToBottom;
        // The delete bar is hidden before the widths are recomputed, so isInDeleteMode() is false
        // for them. The selection is emptied on every exit from delete mode.
        mActionBarDelete.setVisibility(View.GONE);
        mSelectedMessages.clear();

        maxBalloonTextViewWidth = Utils.getChatBalloonMaxTextViewWidth(mActivity, isInDeleteMode(), false, marginBalloon);
        maxBalloonTextViewWidthGC = Utils.getChatBalloonMaxTextViewWidth(mActivity, isInDeleteMode(), true, marginBalloonGC);

        // After a delete, the history is reloaded, and the loading dialog is dismissed and the
        // list scrolled only once that load finishes. Otherwise the list is rebuilt from the
        // adapter's current rows.
        if (withDelete) {
            IAction afterLoadingHistoryAction = new IAction() {
                @Override
                public int getDrawable() {
                    return 0;
                }

                @Override
                public void performAction(View view) {
                    DialogUtils.dismissLoadingDialog();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            if (finalScrollToBottom) {
                                scrollConversation(1, true);
                            } else {
                                scrollConversationToMessageEntry(finalFirstVisibleMessageEntry);
                            }
                        }
                    });
                }
            };

            // Any fragment that is not a SingleChatFragment is cast to GroupChatFragment. Only
            // non-broadcast group chats pass true to loadHistory.
            if (!(this instanceof SingleChatFragment) &&
                    ((GroupChatFragment) this).getCurrentGroupChatType() != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
                loadHistory(true, afterLoadingHistoryAction);
            } else {
                loadHistory(false, afterLoadingHistoryAction);
            }
        } else {
            DialogUtils.dismissLoadingDialog();

            loadingHistory = true;
            Vector<MessageEntry> messageEntries = new Vector<>();
            // Rows without a message are dropped before the messages are stacked again.
            for (MessageEntry messageEntry : mAdapter.getConversationMessages()) {
                if (messageEntry.getMessage() != null) {
                    messageEntries.add(messageEntry);
                }
            }

            // Group messages before showing them on chat
            stackMessages(messageEntries);

            mAdapter.setMessages(messageEntries);
            loadingHistory = false;
            handlePendingMessages();

            // Called after setMessages, so it applies to the rebuilt list.
            mAdapter.addLoadMore();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                    if (finalScrollToBottom) {
                        scrollConversation(1, true);
                    } else {
                        scrollConversationToMessageEntry(finalFirstVisibleMessageEntry);
                    }
                }
            });
        }
    }

    /**
     * Scrolls only when the entry is still found in the adapter. Its index becomes
     * mFirstVisiblePosition before the scroll.
     */
    private void scrollConversationToMessageEntry(MessageEntry messageEntry) {
        if (messageEntry != null && messageEntry.getMessage() != null) {
            Entry entry = messageEntry.getMessage().getEntry();
            ChatAdapter.MessageInformation messageInformation = mAdapter.findMessage(entry.getId(), entry.getType());
            if (messageInformation.getEntryIndex() != ListView.INVALID_POSITION) {
                mFirstVisiblePosition = messageInformation.getEntryIndex();
                scrollConversation(3, true);
            }
        }
    }

    private void updateActionBarList() {
        // The count is followed by the singular string only for exactly one selection. For
        // example, 1 gives "1 " plus the singular string, while 0 or 3 take the plural.
        String title = mSelectedMessages.size() + " " + (mSelectedMessages.size() != 1 ? mActivity.getString(R.string.recent_delete_selected_plural) : mActivity.getString(R.string.recent_delete_selected_singular));
        mActionBarDelete.setSpinnerText(title, createDeleteListAction());
        // The delete action is shown only while something is selected. The hasAction checks keep
        // it from being added or removed twice.
        if (mSelectedMessages.isEmpty()) {
            if (mActionBarDelete.hasAction(getDeleteMenuAction())) {
                mActionBarDelete.removeAction(getDeleteMenuAction());
            }
        } else {
            if (!mActionBarDelete.hasAction(getDeleteMenuAction())) {
                mActionBarDelete.addAction(getDeleteMenuAction());
            }
        }
    }

    /**
     * Created once and cached. hasAction, addAction and removeAction must all receive the same
     * instance.
     */
    private IAction getDeleteMenuAction() {
        if (mActionDelete != null) {
            return mActionDelete;
        }

        mActionDelete = new ITextAction() {

            public void performAction(View v) {
                showMultipleDeleteConfirmationDialog();
            }

            public int getDrawable() {
                // Resolves into the shared tv. The delete-list action's getDrawable returns
                // whatever resource id was last resolved into tv.
                getActivity().getTheme().resolveAttribute(R.attr.actionBarDeleteIcon, tv, true);
                return tv.resourceId;
            }

            public String getText() {
                return null;
            }

            public int getTextColor() {
                return Color.WHITE;
            }

            public Drawable getBackgroundDrawable() {
                return mActivity.getResources().getDrawable(R.drawable.ab_text_item_selector);
            }
        };

        return mActionDelete;
    }

    private IAction createDeleteListAction() {
        return new IAction() {

            public void performAction(View v) {
                ((BaseChatActivity) mActivity).showDeleteListDialog();
            }

            public int getDrawable() {
                return tv.resourceId;
            }
        };
    }

    /**
     * Select All messages.
     */
    public void selectAllConversations() {
        final HistoryFilter historyFilter = new HistoryFilter();
        historyFilter.setUri(mContactUri);
        historyFilter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(
                false, false, false, false));
        historyFilter.setOffset(0L);
        historyFilter.setCount(0L);
        DialogUtils.showLoadingDialog(mActivity, mActivity.getString(R.string.chat_dialog_selecting_all));
        HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {
            public void onHistoryLoaded(final List<Entry> entries) {
                // The result is ignored if the fragment has lost its activity or has left delete
                // mode before the history loads.
                if (mActivity != null && isInDeleteMode()) {

                    // Dismiss loading dialog
                    DialogUtils.dismissLoadingDialog();

                    // The loaded entries replace the selection entirely. Every adapter row is then
                    // flagged, including rows without a message.
                    mSelectedMessages = new CopyOnWriteArrayList<>(entries);
                    Vector<MessageEntry> conversationMessages = mAdapter.getConversationMessages();
                    for (MessageEntry entry : conversationMessages) {
                        entry.setIsSelectedForDeletion(true);
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            updateActionBarList();
                        }
                    });
                }
            }
        }, historyFilter, true);
    }

    /**
     * Unselect all messages.
     */
    public void selectNoneMultiDelete() {
        Vector<MessageEntry> conversationMessages = mAdapter.getConversationMessages();
        for (MessageEntry entry : conversationMessages) {
            entry.setIsSelectedForDeletion(false);
        }
        mSelectedMessages.clear();
        mAdapter.notifyDataSetChanged();
        updateActionBarList();
    }

    public boolean isInDeleteMode() {
        // Delete mode is defined by the delete bar's visibility. It is false before that bar
        // exists.
        return mActionBarDelete != null && mActionBarDelete.getVisibility() == View.VISIBLE;
    }

    /**
     * Removing first means a checked entry is never stored twice. An unchecked entry is only
     * removed. Rows without a message are ignored.
     */
    public void toggleMessageFromSelectedForDeletion(MessageEntry me, boolean checked) {
        if (me.getMessage() != null) {
            EntryWrapper wrapper = me.getMessage();
            mSelectedMessages.remove(wrapper.getEntry());
            if (checked) {
                mSelectedMessages.add(wrapper.getEntry());
            }
            updateActionBarList();
        }
    }

    /**
     * Reapplies the stored selection to the rows after a history load, and only while in delete
     * mode.
     */
    private void selectForDeleteAfterLoadingHistory() {
        if (isInDeleteMode()) {
            for (MessageEntry me : mAdapter.getConversationMessages()) {
                if (me.getMessage() != null) {
                    me.setIsSelectedForDeletion(mSelectedMessages.contains(me.getMessage().getEntry()));
                }
            }
        }
    }

    /**
     * Showing the counter raises the minimum height of the input wrapper and the text field to
     * 60dp. hideSmsCharCounter restores them.
     */
    protected void showSmsCharCounter() {
        if (mSmsCharCounter.getVisibility() != View.VISIBLE) {
            mSmsCharCounter.setVisibility(View.VISIBLE);

            View fragmentView = getView();
            if (fragmentView != null) {
                LinearLayout inputWrapper = (LinearLayout) fragmentView.findViewById(R.id.input_wrapper);
                inputWrapper.setMinimumHeight((int) Utils.convertDpToPixel(mActivity, 60));

                FontEditText chatInput = (FontEditText) fragmentView.findViewById(R.id.et_chat_input_message);
                chatInput.setMinimumHeight((int) Utils.convertDpToPixel(mActivity, 60));
            }
        }
    }

    protected void hideSmsCharCounter() {
        // Restores the wrapper to chat_input_bar_height and the text field's minimum height to 0.
        if (mSmsCharCounter != null && mSmsCharCounter.getVisibility() != View.GONE) {
            mSmsCharCounter.setVisibility(View.GONE);

            View fragmentView = getView();
            if (fragmentView != null) {
                LinearLayout inputWrapper = (LinearLayout) fragmentView.findViewById(R.id.input_wrapper);
                inputWrapper.setMinimumHeight((int) getResources().getDimension(R.dimen.chat_input_bar_height));

                FontEditText chatInput = (FontEditText) fragmentView.findViewById(R.id.et_chat_input_message);
                chatInput.setMinimumHeight((int) Utils.convertDpToPixel(mActivity, 0));
            }
        }
    }

    /**
     * Each emoticon page change scrolls the conversation on the UI thread. Changes are ignored
     * once the activity is gone.
     */
    protected IEmoticonsPageChangedListener createEmoticonsPageChangedListener() {
        return new IEmoticonsPageChangedListener() {
            @Override
            public void onEmoticonGridPageChange(int pageIndex) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scrollConversation(1, true);
                        }
                    });
                }
            }
        };
    }

    /**
     * The emoticon delete button is shown only when size is positive. Nothing happens without a
     * grid.
     */
    public void updateDeleteButtonEmoticonsVisibility(int size) {
        if (mEmoticonGrid != null) {
            if (size > 0) {
                mEmoticonGrid.setDeleteButtonVisibility(View.VISIBLE);
            } else {
                mEmoticonGrid.setDeleteButtonVisibility(View.GONE);
            }
        }
    }

    public void setBlocked(boolean blocked) {
        mIsContactBlocked = blocked;
    }

    public int getMediaBubbleWidth() {
        return mediaBubbleWidth;
    }
}
