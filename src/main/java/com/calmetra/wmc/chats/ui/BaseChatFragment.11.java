package com.calmetra.wmc.chats.ui;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.TemplatedEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardGlobals;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardController;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.LocationPlaceWrapper;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;
import java.io.File;
import java.util.List;

public abstract class BaseChatFragment extends BaseFragment
        implements AdapterView.OnItemLongClickListener, ChatControllerCallback, ChatBackgroundControllerCallback,
        LocationControllerCallback, VCardControllerCallback, CapabilitiesControllerCallback, FileTransferControllerCallback,
        ContactsControllerCallback, PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback
{
    // URI of the chat
    public URI mContactUri = null;

    // Current tech type
    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;

    protected float mSeparatorPosition;

    // True if want to enable chat tech switch of messages
    protected boolean mIsTechSwitchAllowed;

    // Conversation's listview that holds all conversation messages
    protected CustomListView mConversationList;

    protected RelativeLayout mTechSendButton;

    // Emoticon grid to share emoticon messages
    protected EmoticonGrid mEmoticonGrid;

    // Draft message
    protected String mMessageText;

    // Message to put in the input field instead of the stored draft
    protected String mMessageToSend;

    /**
     * When true, mMessageToSend is not copied into the input of a single chat.
     */
    private boolean mChatSendMessage;

    // Current input composer used
    protected InputComposer mCurrentInputComposerType;

    // Forward message entry
    private String mMessageForward;

    // Forward message type
    private int mMessageForwardEntryType;

    // Attach temporary path from File transfer composer
    private String mComposerFilePath;

    // Attach location place from File transfer composer
    private LocationPlaceWrapper mComposerLocationPlace;

    protected FileTransferController mFileTransferController;

    private boolean mFileTransferComposerInitialized;

    protected FragmentActivity mActivity;

    protected boolean mIsChatHeadLayout;

    private ImageView mFtPreview;

    private LinearLayout mFtPreviewWrapper;

    private FontTextView mFtText1;

    private FontTextView mFtText2;

    private boolean mCameraShareStarted;

    protected ChatBackgroundController mChatBackgroundController;

    protected VCardController mVcardController;

    /**
     * Represents the type of input composer used
     */
    public enum InputComposer
    {
        TEXT,
        FILE_TRANSFER,
    }

    /**
     * Represents the type of action in share composer
     */
    public enum ShareAction
    {
        /**
         * NONE means nothing is attached; getComposerFilePath then returns an empty string.
         */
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

    private void updateOrientationLayout(final Configuration config, final boolean isKeyboardVisible)
    {
        final ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.ab_actionbar);
        final ViewTreeObserver vto = actionBar.getViewTreeObserver();
        if (vto != null)
        {
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            final View view = getView();
                            if (view != null)
                            {
                                // Outside portrait, the action bar is hidden while the keyboard or
                                // emoticon grid takes space, leaving more room for the
                                // conversation.
                                if ((config.orientation != Configuration.ORIENTATION_PORTRAIT
                                        && (isKeyboardVisible || mEmoticonGrid.getVisibility() == View.VISIBLE)))
                                {
                                    actionBar.setVisibility(View.GONE);

                                    // Re-add the views so they are laid out again on affected devices
                                    if (needLandscapeWorkaround())
                                    {
                                        // Removing and re-adding each view moves it to the end of
                                        // the wrapper, so the list ends up before the emoticon
                                        // grid.
                                        LinearLayout wrapper = (LinearLayout) getActivity().findViewById(R.id.ll_content_wrapper);
                                        wrapper.removeView(mConversationList);
                                        wrapper.addView(mConversationList);
                                        wrapper.removeView(mEmoticonGrid);
                                        wrapper.addView(mEmoticonGrid);
                                    }
                                }
                                else
                                {
                                    actionBar.setVisibility(View.VISIBLE);

                                    // Re-add the list so it is laid out again on affected devices
                                    if (needLandscapeWorkaround())
                                    {
                                        LinearLayout wrapper = (LinearLayout) getActivity().findViewById(R.id.ll_content_wrapper);
                                        wrapper.removeView(mConversationList);
                                        // The list is re-inserted at index 1 to restore its place
                                        // in the wrapper.
                                        wrapper.addView(mConversationList, 1);
                                    }
                                }
                                final View shareButton = view.findViewById(R.id.btn_chat_share);
                                // The share button appears only in landscape and never in the chat
                                // head layout.
                                if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE) && !mIsChatHeadLayout)
                                {
                                    shareButton.setVisibility(View.VISIBLE);
                                    if (BaseChatFragment.this instanceof SingleChatFragment && mActivity instanceof SingleChatActivity)
                                    {
                                        updateFileTransferAction(false);
                                    }
                                    if (BaseChatFragment.this instanceof GroupChatFragment && mActivity instanceof GroupChatActivity)
                                    {
                                        GroupChatInfo groupChatInfo = ((GroupChatFragment) BaseChatFragment.this).getGroupChatInfo();
                                        // Closed or non-RCS group chats hide the share button. The
                                        // file transfer action is still set as in single chat.
                                        if (groupChatInfo != null && (groupChatInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED || groupChatInfo.getType() != GroupChatInfo.GroupChatType.GC_TYPE_RCS))
                                        {
                                            shareButton.setVisibility(View.GONE);
                                        }
                                        updateFileTransferAction(false);
                                    }
                                }
                                else
                                {
                                    shareButton.setVisibility(View.GONE);
                                    if (BaseChatFragment.this instanceof SingleChatFragment && mActivity instanceof SingleChatActivity)
                                    {
                                        updateFileTransferAction(true);
                                    }
                                    if (BaseChatFragment.this instanceof GroupChatFragment && mActivity instanceof GroupChatActivity)
                                    {
                                        GroupChatInfo groupChatInfo = ((GroupChatFragment) BaseChatFragment.this).getGroupChatInfo();
                                        // In portrait, only a closed group disables the action. A
                                        // null group info leaves it enabled.
                                        if (groupChatInfo != null && groupChatInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
                                        {
                                            updateFileTransferAction(false);
                                        }
                                        else
                                        {
                                            updateFileTransferAction(true);
                                        }
                                    }
                                }

                                // Runs only once the fragment view exists; if getView() is null
                                // the listener stays registered and tries again on the next layout
                                // pass.
                                Utils.removeOnGlobalLayoutListener(actionBar.getViewTreeObserver(), this);
                            }
                        }
                    });
        }
    }

    public View getViewFromList(int position)
    {
        // position is counted without header views. With first visible 8, one header and position
        // 10: firstPosition is 7, so the view is child 3.
        final int firstPosition = mConversationList.getFirstVisiblePosition() - mConversationList.getHeaderViewsCount();
        final int wantedChild = position - firstPosition;

        // Say, first visible position is 8, you want position 10, wantedChild will now be 2
        // So that means your view is child #2 in the ViewGroup:
        if (wantedChild < 0 || wantedChild >= mConversationList.getChildCount())
        {
            // Could not find view, means it is not visible or in not created yet
            return null;
        }

        // Get the view at the child position
        return mConversationList.getChildAt(wantedChild);
    }

    private boolean needLandscapeWorkaround()
    {
        // Compared ignoring case, so any capitalisation of "htc" turns the workaround on.
        return Build.MANUFACTURER.equalsIgnoreCase("htc");
    }

    public void setContactNumber(URI number)
    {
        this.mContactUri = number;
    }

    public VCardController getVCardController()
    {
        return mVcardController;
    }

    @Override
    public void refreshedCapabilities()
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "refreshedCapabilities contact=" + this.mContactUri);
    }

    @Override
    public ChatUtils.TECH_TYPE getTechType()
    {
        return mTechType;
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    @Override
    public boolean toggleContactSelected(long contactID, String contactPoint)
    {
        // This fragment never supports selecting contacts, so it always returns false.
        return false;
    }

    @Override
    public float getSeparatorPosition()
    {
        return mSeparatorPosition;
    }

    public FileTransferController getFileTransferController()
    {
        return mFileTransferController;
    }

    public String getMessageForward()
    {
        return mMessageForward;
    }

    public void setMessageForward(String messageEntry)
    {
        this.mMessageForward = messageEntry;
    }

    /**
     * Get entry forward type
     */
    public int getMessageForwardEntryType()
    {
        return mMessageForwardEntryType;
    }

    /**
     * Set entry forward type
     *
     * @param entryType
     */
    public void setMessageForwardEntryType(int entryType)
    {
        mMessageForwardEntryType = entryType;
    }

    @Override
    public void setMessageForward(Entry entry)
    {
        String data = "";
        // Types 1 and 8 are single and group chat messages; 2 is a file transfer. Any other type
        // leaves the previous forward text and type unchanged.
        switch (entry.getType())
        {
            // chat message and group chat message
            case 1:
            case 8:
            {
                InstantMessageWrapper message;
                if (entry.getType() == 8)
                {
                    GroupChatMessage groupChatMessage = ((GroupChatMessageEntry) entry).getData();
                    message = new InstantMessageWrapper(groupChatMessage);
                }
                else
                {
                    ChatMessage chatMessage = ((ChatMessageEntry) entry).getData();
                    message = new InstantMessageWrapper(chatMessage);
                }
                mMessageForward = message.getText();
                mMessageForwardEntryType = entry.getType();
            }
            break;
            // file transfer
            case 2:
                TemplatedEntry tpEntry = (TemplatedEntry) entry;
                data = ((FileTransferInfo) tpEntry.getData()).getFilePath();
                // The transfer's stored path is expanded through FileStore before it is kept for
                // forwarding.
                mMessageForward = FileStore.fullpath(data);
                mMessageForwardEntryType = entry.getType();
                break;
            default:
                break;
        }
    }

    protected String getComposerFilePath()
    {
        String filePath = "";
        // Returns an empty string, never null, when nothing is attached or the text composer is
        // active.
        if (mFileTransferController.getShareAction() != ShareAction.NONE)
        {
            if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER)
            {
                filePath = mFileTransferController.getFilePath();
            }
        }
        return filePath;
    }

    protected void setComposerFilePath(String path)
    {
        this.mComposerFilePath = path;
    }

    protected LocationPlaceWrapper getComposerLocationPlace()
    {
        // Null unless the pending share action is LOCATION or CURRENT_LOCATION.
        LocationPlaceWrapper location = null;
        if (mFileTransferController.getShareAction() == ShareAction.CURRENT_LOCATION)
        {
            location = new LocationPlaceWrapper(mFileTransferController.getLocation());
        }
        else if (mFileTransferController.getShareAction() == ShareAction.LOCATION)
        {
            location = new LocationPlaceWrapper(mFileTransferController.getPlace());
        }
        return location;
    }

    protected void setComposerLocationPlace(LocationPlaceWrapper place)
    {
        this.mComposerLocationPlace = place;
    }

    protected String getComposerVcardPath()
    {
        String filePath = null;
        if (mFileTransferController.getShareAction() == ShareAction.VCARD)
        {
            VCard vCard = mFileTransferController.getVCard();

            // Save vCard to file
            filePath = StorageManager.getInstance().getTemporaryFilesPath();
            if (filePath.charAt(filePath.length() - 1) != '/')
            {
                filePath += "/";
            }
            // The name is fixed, so each call overwrites the same temporary file. For example,
            // "/tmp/files" becomes "/tmp/files/vcard_temp.vcf".
            filePath += "vcard_temp.vcf";
            boolean isVcardSaved = vCard.saveToFile(filePath, VCardGlobals.VCardVersion.VCARD_3_0);
            if (!isVcardSaved)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Error saving vCard file to path: " + filePath);
                // Callers get null when the vCard could not be written.
                filePath = null;
            }
        }

        return filePath;
    }

    protected void setComposerVcardPath(String path)
    {
        // A null or empty path does nothing.
        if (!TextUtils.isEmpty(path))
        {
            List<VCard> vcards = VCard.loadFromFile(path);
            // Only the first vCard is previewed
            if (vcards != null && vcards.size() > 0)
            {
                addVCardPreview(vcards.get(0), -1L);
            }

            // Delete file
            File vCardFile = new File(path);
            if (vCardFile.exists())
            {
                if (!vCardFile.delete())
                {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Error deleting vCard file path: " + path);
                }
            }
        }
    }

    protected boolean getQuickSharePhotoStarted()
    {
        return mCameraShareStarted;
    }

    protected void setQuickSharePhotoStarted(boolean value)
    {
        this.mCameraShareStarted = value;
    }

    @Override
    public void handleSelectedChatBackground(String filePath)
    {
        // mContactUri must be set before a background is chosen; its username keys the background.
        mChatBackgroundController.handleSelectedChatBackgroundToCrop(this, mContactUri.getUsername(), filePath);
    }

    @Override
    public void dismissDialog()
    {
    }

    private boolean loadDraftEntry(final URI uri)
    {
        if (uri == null)
        {
            // A null URI is treated as success without loading anything. This method always
            // returns true.
            return true;
        }

        // Group chats always read the stored draft. Single chats read it only when no
        // mMessageToSend was supplied; otherwise that text wins, unless mChatSendMessage is set.
        if (GroupChatUtils.isGroupChatURI(uri) || TextUtils.isEmpty(mMessageToSend))
        {
            HistoryAPI.getDraftMessage(new HistoryAPI.DraftMessageLoadedCallback()
            {
                @Override
                public void onDraftMessageLoaded(byte[] bytes, MediaType mediaType)
                {
                    // The callback may arrive off the UI thread, so updateInputTextMessage posts
                    // the UI work. Bytes are decoded with the default charset, matching getBytes()
                    // in saveDraftEntry.
                    updateInputTextMessage(new String(bytes), uri);
                }
            }, uri);
        }
        else
        {
            if (!GroupChatUtils.isGroupChatURI(uri) && !mChatSendMessage)
            {
                updateInputTextMessage(mMessageToSend, uri);
            }
        }

        return true;
    }

    private void updateInputTextMessage(final String message, final URI uri)
    {
        // With no activity attached nothing happens, and the stored draft is not cleared either.
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mMessageText = message;
                    setMessageText();

                    if (!TextUtils.isEmpty(mMessageText))
                    {
                        showQuickShare(false);
                        showStartupKeyboards();
                    }

                    // The stored draft is blanked once it reaches the input field, so it is not
                    // loaded again on the next open.
                    deleteDraft(uri);
                }
            });
        }
    }

    private boolean saveDraftEntry(URI uri, String messageText)
    {
        if (uri != null)
        {
            HistoryAPI.setDraftMessage(uri, messageText.getBytes(), Utils.getTextPlainMediaType());
        }

        return true;
    }

    private void deleteDraft(URI uri)
    {
        if (uri != null)
        {
            // A draft is cleared by storing zero bytes of text/plain rather than by removing it.
            HistoryAPI.setDraftMessage(uri, "".getBytes(), Utils.getTextPlainMediaType());
        }
    }

    /**
     * Get current inputComposer
     */
    @Override
    public InputComposer getCurrentInputComposerType()
    {
        return mCurrentInputComposerType;
    }

    @Override
    public boolean isInputTextCleared()
    {
        if (getView() != null)
        {
            FontEditText inputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
            return inputMessage.getText().toString().length() == 0;
        }
        // False when the view is not created yet, as if text were present.
        return false;
    }

    @Override
    public boolean isContactAvailable()
    {
        // The message composer needs at least one number entered. Every other chat fragment always
        // has a contact.
        if (this instanceof MessageComposerFragment)
        {
            MessageComposerFragment composerFragment = (MessageComposerFragment) BaseChatFragment.this;
            if (composerFragment.getComposerNumbers().size() > 0)
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    protected void updateInputComposer()
    {
        if (mActivity != null && getView() != null)
        {
            final FontEditText inputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
            final RelativeLayout switchWrapper = (RelativeLayout) getView().findViewById(R.id.rl_tech_switch_wrapper);
            final FontButton emoButton = (FontButton) getView().findViewById(R.id.btn_chat_emoticons_button);
            final View empty_space = getView().findViewById(R.id.v_empty_space);

            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The runnable runs later on the UI thread, by which time the fragment may
                    // have been detached.
                    if (mActivity == null)
                    {
                        return;
                    }

                    switch (mCurrentInputComposerType)
                    {
                        case TEXT:

                            if (mFileTransferController != null)
                            {
                                mFileTransferController.releaseResizeFiles();
                            }


                            inputMessage.setVisibility(View.VISIBLE);
                            // The file transfer preview views are only touched when this flag is
                            // set. In TEXT mode they may never have been set up.
                            if (mFileTransferComposerInitialized)
                            {
                                mFtPreviewWrapper.setVisibility(View.GONE);
                            }

                            if (mActivity instanceof GroupChatActivity ||
                                    (mActivity instanceof MessageComposerActivity && ((MessageComposerActivity) mActivity).getComposerType() == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT))
                            {
                                switchWrapper.setVisibility(View.GONE);
                            }
                            else
                            {
                                switchWrapper.setVisibility(View.VISIBLE);
                                // The type label is shown for text; the switch icon appears only
                                // when tech switching is allowed.
                                BaseChatFragment.this.getView().findViewById(R.id.tv_message_type).setVisibility(View.VISIBLE);
                                if (mIsTechSwitchAllowed)
                                {
                                    BaseChatFragment.this.getView().findViewById(R.id.iv_message_type).setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    BaseChatFragment.this.getView().findViewById(R.id.iv_message_type).setVisibility(View.GONE);
                                }
                                ViewGroup.LayoutParams params = switchWrapper.getLayoutParams();
                                // Text and image composers use different switch heights. The value
                                // is written into the existing LayoutParams.
                                params.height = (int) mActivity.getResources().getDimension(R.dimen.chat_switch_technology_height_text);
                            }

                            emoButton.setVisibility(View.VISIBLE);
                            empty_space.setVisibility(View.GONE);

                            if (mFileTransferComposerInitialized)
                            {
                                mFtPreview.setImageBitmap(null);
                                mFtText1.setText("");
                                mFtText2.setText("");
                            }

                            break;
                        case FILE_TRANSFER:

                            // Posted so it runs after the send button has been laid out. The
                            // orientation layout is only re-applied in portrait.
                            mTechSendButton.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (mActivity != null)
                                    {
                                        updateSendButtonState(false);
                                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                        {
                                            updateOrientationLayout(getResources().getConfiguration(), false);
                                        }
                                    }
                                }
                            });

                            // This must run before mFtPreviewWrapper is used on the next lines.
                            initFileTransferComposer();
                            inputMessage.setVisibility(View.GONE);
                            mFtPreviewWrapper.setVisibility(View.VISIBLE);

                            // The switch for image files is offered only for images sent over
                            // chat.
                            if (mFileTransferController.getShareAction() == ShareAction.IMAGE_FILE &&
                                    MimeTypeUtils.isImageMediaType(mFileTransferController.getFilePath()) &&
                                    mTechType == ChatUtils.TECH_TYPE.TECH_CHAT)
                            {
                                switchWrapper.setVisibility(View.VISIBLE);
                                ViewGroup.LayoutParams params = switchWrapper.getLayoutParams();
                                params.height = (int) mActivity.getResources().getDimension(R.dimen.chat_switch_technology_height_image);
                            }
                            else
                            {
                                switchWrapper.setVisibility(View.GONE);
                            }

                            BaseChatFragment.this.getView().findViewById(R.id.iv_message_type).setVisibility(View.GONE);
                            emoButton.setVisibility(View.GONE);
                            empty_space.setVisibility(View.VISIBLE);
                            // Posted so the scroll happens after the list is laid out with the
                            // smaller input area.
                            mConversationList.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollConversation(1, false);
                                }
                            });

                            // For image and audio files, over chat the second caption is shown;
                            // for other techs both captions are hidden.
                            if (mFileTransferController.getShareAction() == ShareAction.IMAGE_FILE || mFileTransferController.getShareAction() == ShareAction.AUDIO_FILE)
                            {
                                if (mTechType == ChatUtils.TECH_TYPE.TECH_CHAT)
                                {
                                    mFtText2.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    mFtText1.setVisibility(View.GONE);
                                    mFtText2.setVisibility(View.GONE);
                                }
                            }

                            break;
                        default:
                            break;
                    }

                    updateImageSize();

                    // The quick share panel is hidden 100 ms later, after the composer switch has
                    // settled.
                    inputMessage.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showQuickShare(false);
                        }
                    }, 100);

                    // This runs after the switch, so for SMS/MMS file transfers it overrides the
                    // GONE set above. The wrapper is shown, but the type label and icon stay
                    // hidden.
                    if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER && (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS))
                    {
                        switchWrapper.setVisibility(View.VISIBLE);
                        BaseChatFragment.this.getView().findViewById(R.id.tv_message_type).setVisibility(View.GONE);
                        BaseChatFragment.this.getView().findViewById(R.id.iv_message_type).setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
