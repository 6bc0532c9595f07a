package com.calmetra.wmc.chats.ui;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryIsTyping;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.utils.Preferences;
import java.util.List;
import java.util.Vector;

/**
 * Abstract class that extends a fragment providing the common functions for the chat
 * fragments
 */
public abstract class BaseChatFragment extends BaseFragment
        implements AdapterView.OnItemLongClickListener, ChatControllerCallback, ChatBackgroundControllerCallback, LocationControllerCallback, VCardControllerCallback, CapabilitiesControllerCallback, FileTransferControllerCallback, ContactsControllerCallback, PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback {

    public enum InputComposer {
        TEXT,
        FILE_TRANSFER
    }

    // Character threshold used to decide when the SMS character counter is shown
    protected int N_XMS_MIN_CHARACTERS = 50;
    protected FragmentActivity mActivity;

    // Conversation object
    protected ChatAdapter mAdapter;
    protected CustomListView mConversationList;
    public ImageFetcher imageFetcher;
    protected TextView mSmsCharCounter;
    protected FontTextView mTechCurrent;
    protected RelativeLayout mTechSendButton;
    protected Button mTechSendButtonText;
    protected boolean mScrollAtMissedMessagesSeparator;

    protected boolean mAdapterChanged = false;

    private int mScrollPosition;
    private boolean mNeedAddMore;

    protected boolean mForceScrollBottom = true;

    // Indicates if the last item is visible while scrolling
    private boolean mLastItemVisible = true;

    // Tech type
    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
    protected InputComposer mCurrentInputComposerType;

    // Message contact URI
    public URI mContactUri;

    // Emoticon Grid
    protected EmoticonGrid mEmoticonGrid;

    // Chat Background Controller
    protected ChatBackgroundController mChatBackgroundController;

    /**
     * Shared scratch value for every resolveAttribute call in this class. Each call overwrites it,
     * so resourceId must be read right after resolving and before the next resolve.
     */
    protected TypedValue tv = new TypedValue();

    // Stores the first list item visible after scrolling
    private int mFirstVisiblePosition;


    /**
     * Scrolls the chat's list to a given position, which can be the last position, the stored
     * first visible position, the first position, or the given position itself.
     *
     * @param selectPosition 1 for the last position, 2 for the first position, 3 for the stored
     *                       first visible position, otherwise the position to scroll to
     * @param force          scroll to the last position even if it was not reached
     */
    protected boolean scrollConversation(int selectPosition, boolean force) {
        boolean ret = false;
        // If the chat's list is null or its adapter is null or empty, it is not possible to scroll
        // the list, so, return now
        if (mConversationList == null || mAdapter == null || mAdapter.getCount() == 0) {
            // Returns false without touching mNeedAddMore, so a pending "load more" row is still
            // added on the next successful scroll.
            return ret;
        }

        // Define the position to scroll to
        int position = selectPosition;
        // Any value other than 1, 2 or 3 is used directly as the list position. Case 3 passes on
        // mFirstVisiblePosition as stored, which is -1 when the last row was visible during the
        // last scroll.
        switch (selectPosition) {
            case 3:
                // Stored first visible position
                position = mFirstVisiblePosition;
                break;
            // Scrolls only when the last visible row is one of the last two rows (count 20 means
            // last visible must be 18 or more), so a user reading older messages is not pulled
            // down. With force set, the scroll always happens.
            case 1:
                // Last position
                if (force || mConversationList.getLastVisiblePosition() >= mAdapter.getCount() - 2) {
                    // Only need to scroll if the last position was reached
                    position = mAdapter.getCount() - 1;
                } else {
                    return ret;
                }
                break;
            case 2:
                // First position
                position = 0;
                break;
        }

        // Account for the "load more" item that will be added at the top
        if (mNeedAddMore) {
            // The "load more" row is inserted at index 0 before the selection is applied, so every
            // message row shifts down by one. For example, message position 9 becomes list
            // position 10.
            mScrollPosition = position + 1;
        } else {
            mScrollPosition = position;
        }

        // Applied on the UI thread
        updateScrollPosition();
        ret = true;

        return ret;
    }

    /**
     * Updates the scroll position of the chat's list, adding the "load more" item first if it
     * is needed.
     */
    private void updateScrollPosition() {
        if (mNeedAddMore) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Clears the adapter-changed flag before the row is added, so this change is
                    // not treated as a new-message change.
                    mAdapterChanged = false;
                    // reload
                    if (mAdapter != null) {
                        mAdapter.addLoadMore();
                    }

                    // update position
                    if (mConversationList != null) {
                        // mScrollPosition is read when the runnable runs, not when it was posted,
                        // so the latest stored position wins. It runs after addLoadMore so the
                        // offset applied in scrollConversation matches the new row.
                        mConversationList.setSelection(mScrollPosition);
                    }
                }
            });
            // Cleared on the calling thread right after posting. A second call before the runnable
            // runs therefore takes the plain path instead of adding the row twice.
            mNeedAddMore = false;
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mConversationList != null) {
                        mConversationList.setSelection(mScrollPosition);
                    }
                }
            });
        }
    }

    /**
     * Deconcatenates the list given in parameter, clearing the stack mode and the deletion
     * selection of each {@code MessageEntry} and adding it to the returned vector
     *
     * @param oldList the list to de-concatenate
     * @return the new vector with the de-concatenated elements
     */
    private Vector<MessageEntry> deconcatenateInstantMessages(List<MessageEntry> oldList) {
        // Builds a new vector, but the entries are the same objects. Their stack mode and
        // selection are changed in place, and the caller's list entries reflect this.
        Vector<MessageEntry> newList = new Vector<>();
        for (MessageEntry entry : oldList) {
            // Remove any stack mode for each message
            entry.setStackMode(MessageEntry.STACK_MODE.NONE);
            // Remove any selection setting
            entry.setIsSelectedForDeletion(false);
            newList.add(entry);
        }

        return newList;
    }

    /**
     * Shows the typing item at the end of the chat's list.
     *
     * @param typingParticipants the participants that are composing
     * @param typingText         the typing text to show
     */
    @SuppressWarnings("unchecked")
    protected void showIsTyping(final String typingParticipants, final String typingText) {
        // Returns silently when the fragment has no view or the activity is finishing. Nothing is
        // queued.
        if (mActivity == null || getView() == null || mActivity.isFinishing()) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The adapter is checked again inside the runnable because it runs later on the UI
                // thread.
                if (mAdapter != null && mAdapter.getCount() > 0) {
                    Object objEntry = mAdapter.getItem(mAdapter.getCount() - 1);
                    // The typing row is only looked for at the last position. If the last item is
                    // a message, nothing is shown, but the SMS counter is still hidden.
                    if (objEntry instanceof MessageEntryIsTyping) {
                        ((MessageEntryIsTyping) mAdapter.getItem(mAdapter.getCount() - 1))
                                .setVisible(true);
                        ((MessageEntryIsTyping) mAdapter.getItem(mAdapter.getCount() - 1))
                                .setIsTypingMessage(typingParticipants, typingText);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                hideSmsCharCounter();
            }
        });
    }

    /**
     * Hides the 'is typing' item.
     */
    @SuppressWarnings("unchecked")
    protected void hideIsTyping() {
        if (mActivity == null || getView() == null || mActivity.isFinishing()) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mAdapter != null && mAdapter.getCount() > 0) {
                    // Hide is typing list item
                    Object obj = mAdapter.getItem(mAdapter.getCount() - 1);
                    if (obj instanceof MessageEntryIsTyping) {
                        ((MessageEntryIsTyping) mAdapter.getItem(mAdapter.getCount() - 1))
                                .setVisible(false);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private AbsListView.OnScrollListener createConversationListScrollListener() {
        return new AbsListView.OnScrollListener() {

            // Remembers the most recent state so onScroll can tell user-driven scrolling from idle
            // layout updates.
            private int lastScrollState = SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The user scrolls by touch: stop the automatic scrolling
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    // Only a touch scroll stops auto-scrolling to the bottom. A fling alone does
                    // not clear these flags.
                    mAdapterChanged = false;
                    mForceScrollBottom = false;
                }

                // Image loading pauses while the list moves and resumes on any other state, which
                // keeps scrolling smooth.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                    if (imageFetcher != null) {
                        imageFetcher.setPauseWork(true);
                    }
                } else {
                    if (imageFetcher != null) {
                        imageFetcher.setPauseWork(false);
                    }
                }

                lastScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Number of rows up to and including the last visible one. For example, first 15
                // plus 5 visible equals a total of 20, which means the bottom row is shown.
                int lastItem = firstVisibleItem + visibleItemCount;
                mLastItemVisible = (lastItem == totalItemCount);

                // while scrolling, store the current first visible item and do not force to the last one
                if (lastScrollState != SCROLL_STATE_IDLE) {
                    mScrollAtMissedMessagesSeparator = false;

                    if (lastItem == totalItemCount) {
                        // the last item is visible
                        mFirstVisiblePosition = -1;
                    } else {
                        mFirstVisiblePosition = firstVisibleItem;
                    }
                }
            }
        };
    }

    private GestureDetector createConversationListGestureDetector() {
        return new GestureDetector(mActivity, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // do nothing
            }

            /**
             * Called when a long press is detected in the chat's list.
             *
             * @param e motion event
             */
            @Override
            public void onLongPress(MotionEvent e) {
                // Requires mChatBackgroundController and mContactUri to be set before the list
                // receives a long press.
                mChatBackgroundController.showBackgroundSelectionDialog(mActivity, BaseChatFragment.this, mContactUri.getUsername());
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        } );
    }

    /**
     * Hides the emoticons grid if it is visible.
     * @param fromBackButtonPress hides the emoticon grid used after backpress is pressed.
     *
     * @return <code>true</code> if emoticon grid was visible and hidden, <code>false</code>
     * otherwise
     */
    public boolean hideEmoticonGrid(boolean fromBackButtonPress) {
        boolean hidden = false;
        // Requires mEmoticonGrid to be set. Returns false when the grid is already hidden or
        // invisible.
        if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
            // Hide emoticon grid
            mEmoticonGrid.setVisibility(View.GONE);
            // Update the emoticon button's background flag
            updateEmoticonButtonBackgroundResource(false);
            removeInputFocus();
            if (fromBackButtonPress) {
                // The layout is rebuilt only when the grid is closed by back press in landscape.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    updateOrientationLayout(getResources().getConfiguration(), false);
                }
            }
            hidden = true;
        }
        return hidden;
    }

    /**
     * Sets the chat's layout for a XMS tech
     */
    protected void setLayoutXms() {
        if (mActivity == null || getView() == null || mActivity.isFinishing()) {
            return;
        }

        //Default TECH_TYPE
        if (Preferences.getSmsWithDownloadLink(mActivity)) {
            mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
        } else {
            mTechType = ChatUtils.TECH_TYPE.TECH_MMS;
        }

        if (mActivity instanceof MessageComposerActivity) {
            RelativeLayout switchWrapper = (RelativeLayout) getView()
                    .findViewById(R.id.rl_tech_switch_wrapper);
            if (((MessageComposerActivity) mActivity).getComposerType() == MessageComposerActivity.ComposerType.NEW_MESSAGE
                    && mCurrentInputComposerType != InputComposer.FILE_TRANSFER) {
                switchWrapper.setVisibility(View.VISIBLE);
            } else if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER) {
                switchWrapper.setVisibility(View.GONE);
            }
        }

        // In file-transfer mode this block shows the switch wrapper again, so it ends up visible
        // even after the GONE set above. Its label follows the default tech chosen earlier.
        if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER){
            RelativeLayout switchWrapper = (RelativeLayout) getView()
                    .findViewById(R.id.rl_tech_switch_wrapper);
            FontTextView mms = (FontTextView) getView()
                    .findViewById(R.id.tv_mms_message);
            switchWrapper.setVisibility(View.VISIBLE);
            mms.setVisibility(View.VISIBLE);
            if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS){
                mms.setText(mActivity.getString(R.string.chat_tech_sms));
            } else {
                mms.setText(mActivity.getString(R.string.chat_tech_mms));
            }
        }

        final FontEditText inputMessage = (FontEditText) getView()
                .findViewById(R.id.et_chat_input_message);
        if (TextUtils.isEmpty(inputMessage.getText().toString())) {
            inputMessage.setHint(R.string.chat_send_message_hint);
        }

        //Set ready tech to sms
        mTechCurrent.setText(getActivity().getString(R.string.dialog_sms));

        // Check composing
        handleIsTyping(false);

        final String message = ((FontEditText) getView().findViewById(R.id.et_chat_input_message))
                .getText().toString();

        if (ControlManager.getInstance().hasSMS()) {
            // With SMS available, the counter is shown when getSmsCounter returns at most
            // N_XMS_MIN_CHARACTERS (50) or the message needs more than one segment.
            if (ChatUtils.getSmsCounter(message) <= N_XMS_MIN_CHARACTERS ||
                    ChatUtils.getSmsCounterSegment(message) > 1) {
                mSmsCharCounter.setText(ChatUtils.getSmsCounterText(message));
                showSmsCharCounter();
            }
        }

        // File transfer hides the counter even if it was just shown above.
        if (getCurrentInputComposerType() == InputComposer.FILE_TRANSFER) {
            hideSmsCharCounter();
        }

        mActivity.getTheme().resolveAttribute(R.attr.textViewChatSendMessageSms, tv, true);
        mTechCurrent.setTextAppearance(getActivity(), tv.resourceId);
        mTechCurrent.setText(mActivity.getString(R.string.dialog_sms));

        getActivity().getTheme().resolveAttribute(R.attr.textViewChatSendMessageSms, tv, true);
        mTechCurrent.setTextAppearance(mActivity, tv.resourceId);

        setInputTextAppearance(mTechType);
        setSendButtonAppearance();
        updateImageSize();

        // Runs last so that an MMS conversion overrides the counter shown earlier and brings back
        // the switch wrapper with its text updated.
        boolean convertToMMS = ChatUtils.shouldConvertToMMS(true, message);

        if (convertToMMS) {
            hideSmsCharCounter();
            RelativeLayout switchWrapper = (RelativeLayout) getView()
                    .findViewById(R.id.rl_tech_switch_wrapper);
            switchWrapper.setVisibility(View.VISIBLE);
            updateSwitchTechText(true);
        }
    }

    /**
     * Sets the appearance of the send button depending on the type of tech
     */
    protected void setSendButtonAppearance() {
        final View layout = getView();
        // For group chats, an RCS chat without registration or a chat with no type returns before
        // anything is changed, so the button keeps its previous appearance.
        if (this instanceof GroupChatFragment) {
            GroupChatFragment groupFragment = ((GroupChatFragment) BaseChatFragment.this);
            if (groupFragment.getCurrentGroupChatType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS
                    && SessionAPI.getSessionState() != Session.SessionState.REG_STATE_REGISTERED) {
                return;
            }

            if (groupFragment.getCurrentGroupChatType() == GroupChatInfo.GroupChatType.GC_TYPE_NONE) {
                return;
            }
        }

        if (layout == null) {
            return;
        }

        // An RCS group chat always sends as chat, overriding any SMS or MMS tech set by the
        // caller.
        if (this instanceof GroupChatFragment && ((GroupChatFragment) this)
                .getCurrentGroupChatType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS) {
            mTechType = ChatUtils.TECH_TYPE.TECH_CHAT;
        }

        FontEditText mInputMessage = (FontEditText) layout
                .findViewById(R.id.et_chat_input_message);

        // The button is disabled when the text is empty in text mode, or when the group chat is
        // closed. In file-transfer mode, empty text still enables it.
        if ((mInputMessage.getText().length() == 0
                && mCurrentInputComposerType == InputComposer.TEXT)
                || this instanceof GroupChatFragment && ((GroupChatFragment) this).getGroupChatInfo() != null && ((GroupChatFragment) this).getGroupChatInfo()
                .getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {

            getActivity().getTheme().resolveAttribute(R.attr
                                                              .buttonChatSendMessageTextColorOff,
                                                      tv, true);
            mTechSendButtonText.setTextAppearance(mActivity, tv.resourceId);
            setDisableLayoutChat();
            return;
        } else {
            if (mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) {
                getActivity().getTheme().resolveAttribute(R.attr.buttonChatSendMessageChat, tv, true);
            } else {
                getActivity().getTheme().resolveAttribute(R.attr.buttonChatSendMessageSms, tv, true);
            }

            mTechSendButton.setBackgroundResource(tv.resourceId);
            getActivity().getTheme().resolveAttribute(R.attr.buttonChatSendMessageTextColorOn, tv, true);
            mTechSendButtonText.setTextAppearance(mActivity, tv.resourceId);
            mTechSendButton.setEnabled(true);
            // Enabling send disables the share action. setDisableLayoutChat does the opposite
            // where allowed.
            setShareActionEnabled(false);
        }
    }

    /**
     * Sets the input message's text appearance
     *
     * @param techType the message's tech
     */
    protected void setInputTextAppearance(ChatUtils.TECH_TYPE techType) {
        View layout = getView();
        if (layout == null) {
            return;
        }

        // Save padding and restore value after changing background to prevent padding resetting
        LinearLayout llChatSwitchContainer = (LinearLayout) layout.findViewById(R.id
                                                                                        .ll_chat_switch_container);
        // Padding is read before the background change and set back afterwards, because
        // setBackgroundResource can replace the padding with the drawable's own.
        int paddingLeft = llChatSwitchContainer.getPaddingLeft();
        int paddingTop = llChatSwitchContainer.getPaddingTop();
        int paddingRight = llChatSwitchContainer.getPaddingRight();
        int paddingBottom = llChatSwitchContainer.getPaddingBottom();

        mActivity.getTheme().resolveAttribute(techType == ChatUtils.TECH_TYPE.TECH_CHAT ? R.attr
                                                      .bgChatSendInputMessageChat : R.attr
                                                      .bgChatSendInputMessageSMS,
                                              tv, true);
        llChatSwitchContainer.setBackgroundResource(tv.resourceId);
        llChatSwitchContainer.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Sets the activity layout customized for IMS Messages (Chat)
     */
    protected void setLayoutJoyn() {
        if (mActivity == null || getView() == null || mActivity.isFinishing()) {
            return;
        }

        if (mActivity instanceof MessageComposerActivity &&
                ((MessageComposerActivity) mActivity).getComposerType() ==
                        MessageComposerActivity.ComposerType.NEW_MESSAGE) {
            final RelativeLayout switchWrapper = (RelativeLayout) getView().findViewById(R.id
                    .rl_tech_switch_wrapper);
            switchWrapper.setVisibility(View.VISIBLE);
        }

        // The chat tech is set before setInputTextAppearance and setSendButtonAppearance, which
        // both read it.
        mTechType = ChatUtils.TECH_TYPE.TECH_CHAT;

        FontEditText inputMessage = (FontEditText) getView().findViewById(R.id
                                                                                  .et_chat_input_message);
        String message = "";
        if (inputMessage != null) {
            message = inputMessage.getText().toString();
            if (message != null && !TextUtils.isEmpty(message)) {
                // The composing state is reported only when text is already present.
                handleIsTyping(true);
            }
        }

        if (TextUtils.isEmpty(message)) {
            inputMessage.setHint(R.string.chat_send_message_hint_group);
        }

        //Set ready tech to chat
        mTechCurrent.setText(getActivity().getString(R.string.dialog_chat));

        // The chat tech never shows the SMS counter.
        hideSmsCharCounter();

        mActivity.getTheme().resolveAttribute(R.attr.textViewChatSendMessageChat, tv, true);
        mTechCurrent.setTextAppearance(getActivity(), tv.resourceId);
        setInputTextAppearance(mTechType);
        setSendButtonAppearance();
        updateImageSize();
    }

    /**
     * Disables the layout's send button depending on the current tech
     */
    protected void setDisableLayoutChat() {
        if (mActivity instanceof MessageComposerActivity &&
                ((MessageComposerActivity) mActivity).getComposerType() ==
                        MessageComposerActivity.ComposerType.NEW_MESSAGE) {
            View layout = getView();
            if (layout != null){
                RelativeLayout switchWrapper = (RelativeLayout) layout.findViewById(R.id
                        .rl_tech_switch_wrapper);
                FontTextView mms = (FontTextView) layout.findViewById(R.id
                        .tv_mms_message);
                // These views are hidden only for a new-message composer. Other composers leave
                // the switch as it is.
                switchWrapper.setVisibility(View.GONE);
                mms.setVisibility(View.GONE);
            }
        }

        hideSmsCharCounter();

        getActivity().getTheme().resolveAttribute(R.attr.buttonChatSendMessageTextColorOff, tv,
                                                  true);
        mTechSendButtonText.setTextAppearance(mActivity, tv.resourceId);

        getActivity().getTheme().resolveAttribute(R.attr.buttonChatSendMessageDisabled, tv, true);
        mTechSendButton.setBackgroundResource(tv.resourceId);
        mTechSendButton.setEnabled(false);

        // Sharing stays disabled in file-transfer mode, and for group chats while not registered.
        // Otherwise, a disabled send button re-enables sharing.
        if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER ||
                (this instanceof GroupChatFragment) &&
                        SessionAPI.getSessionState() != Session.SessionState.REG_STATE_REGISTERED) {
            setShareActionEnabled(false);
        } else {
            setShareActionEnabled(true);
        }
    }

    /**
     * Shows the share buttons as enabled or disabled
     *
     * @param enabled whether the share buttons are shown as enabled
     */
    protected void setShareActionEnabled(final boolean enabled) {
        // mActivity is refreshed from getActivity on each call and becomes null once the fragment
        // is detached, which ends the call.
        mActivity = getActivity();
        if (mActivity == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layout = getView();

                if (layout == null) {
                    return;
                }

                View shareAction = layout.findViewById(R.id.btn_chat_share);
                if (shareAction != null) {
                    if (enabled) {
                        mActivity.getTheme().resolveAttribute(R.attr.actionBarShareButtonNormal, tv, true);
                    } else {
                        mActivity.getTheme().resolveAttribute(R.attr
                                                                      .actionBarShareButtonDisabled,
                                                              tv, true);
                    }

                    shareAction.setBackgroundResource(tv.resourceId);
                }

                ActionBar actionBar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
                // Returns when the action bar is absent or has no first action, so only the
                // in-layout share button is updated.
                if (actionBar == null || actionBar.getActionView(0) == null) {
                    return;
                }

                int position = -1;
                if (mActivity instanceof BaseChatActivity) {
                    position = actionBar.indexOfAction(((BaseChatActivity) mActivity)
                                                               .mFileTransferAction);
                }

                // position stays -1 when the activity is not a BaseChatActivity or the action bar
                // does not hold its file-transfer action.
                if (position != -1) {
                    View view = actionBar.getActionView(position);
                    ImageView mShareBtn = (ImageView) view.findViewById(R.id.btn_actionbar_item);

                    if (mShareBtn != null) {
                        if (enabled) {
                            mActivity.getTheme().resolveAttribute(R.attr.actionBarShareButton, tv, true);
                        } else {
                            mActivity.getTheme()
                                    .resolveAttribute(R.attr.actionBarShareButtonDisabled, tv, true);
                        }

                        mShareBtn.setImageResource(tv.resourceId);
                    }
                }
            }
        });
    }

}
