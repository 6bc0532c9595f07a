package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardController;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.CustomRelativeLayout;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.components.QuickShareView;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.media.manager.AudioManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract base for chat screens. It implements the controller and quick share callbacks so those
 * components report back to this fragment. Subclasses supply the adapter (createAdapter), the
 * screen-specific views (setSpecificUIComponents) and any request codes not handled in
 * onActivityResult (activityResult).
 */
public abstract class BaseChatFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, ChatControllerCallback, ChatBackgroundControllerCallback, LocationControllerCallback, VCardControllerCallback, CapabilitiesControllerCallback, FileTransferControllerCallback, ContactsControllerCallback, PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback {

    public URI mContactUri;

    // Last action on touch event listener
    private static int sLastListAction = -1;
    protected FragmentActivity mActivity;
    // Store keyboard information
    protected int mKeyboardHeight = 0;
    // Last known width of keyboard
    protected int mKeyboardWidth = 0;
    // Controllers
    protected ChatController mChatController;
    protected LocationController mLocationController;
    protected VCardController mVcardController;
    protected FileTransferController mFileTransferController;
    protected CapabilitiesController mCapabilitiesController;
    protected Button mEmoticonsButton;
    // Component responsible for various quick share functionalities
    private QuickShareView mQuickShareView;
    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
    /**
     * Null means not decided yet. onActivityResult fills it from mTechType only while it is null,
     * and once set it keeps its value there.
     */
    protected Boolean mTechForCurrentActionIsXMS = null;
    // UI Components
    protected CustomListView mConversationList;
    protected ChatAdapter mAdapter;
    // Flag for hiding the keyboards
    protected boolean mDontHideKeyboardsOnPause = false;
    protected boolean loadingHistory = false;
    private String mMessageToSendComposer;
    private ChatMessage.Tech mMessageTechToSendComposer;
    private String mMessageForward;
    private int mMessageForwardEntryType;
    protected ChatBackgroundController mChatBackgroundController;
    protected ContactsController mContactsController;
    // Used to prevent showing to dialogs overlapping dialogs
    private boolean mAlreadyShownOverlayedDialog;
    protected String mMessageText;
    protected Button mTechSendButtonText;
    protected TextChangeObserver mTextChangeObserver;
    protected TextView mSmsCharCounter;
    protected FontTextView mTechCurrent;
    protected RelativeLayout mTechSendButton;
    protected EmoticonGrid mEmoticonGrid;
    private DataSetObserver mConversationListDataSetObserver;
    protected boolean mShowSoftKeyboard;
    private int mCurrentNumberOfMessages;
    private boolean mCameraShareStarted;
    private BroadcastReceiver mNetworkConnectionChangeBroadcastReceiver;

    /**
     * Sends the pending composer message only when both the text and the tech are stored and
     * history is not loading. While history is loading the pair stays pending for a later call.
     * After an attempt, whatever the result, the pair is cleared so the same message is never sent
     * twice.
     */
    private void sendMessage() {
        ChatController.SendMessageResults result = null;
        if (!loadingHistory && mMessageToSendComposer != null && mMessageTechToSendComposer != null) {
            try {
                result = mChatController.sendTextMessage(mMessageToSendComposer, mMessageTechToSendComposer);
            } catch (RuntimeException ex) {
                result = ChatController.SendMessageResults.INVALID_GSM_CHARS;
            }
            switch (result) {
                case INVALID_NUMBER:
                    showInvalidDestinationPopup();
                    break;
                case INVALID_GSM_CHARS:
                    showInvalidSMSForGsmAlphabetPopup();
                    break;
                case SENT:
                    // The no-network warning follows only a successful send over XMS tech.
                    if (mMessageTechToSendComposer == ChatMessage.Tech.TECH_XMS) {
                        ChatUtils.showSmsNoNetworkWarning(mActivity);
                    }
                    break;
                default:
                    break;
            }
            mMessageToSendComposer = null;
            mMessageTechToSendComposer = null;
        }
    }

    /**
     * Does nothing for null or empty text. The work runs through runOnUiThread so the input view
     * is touched on the UI thread whatever thread calls this.
     */
    protected void setMessageText() {
        if (!TextUtils.isEmpty(mMessageText)) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    View view = getView();
                    if (view != null) {
                        final FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);
                        SpannableString s = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImagesOnText(mActivity,
                                mMessageText, mMessageText, inputMessage.getText(),
                                R.dimen.emoticon_chat_balloon, true, true);
                        // A null result from the emoticon replacement leaves the current input
                        // text untouched.
                        if (s != null) {
                            inputMessage.clearComposingText();
                            inputMessage.setText(s);
                        }
                        // Posted so the cursor is placed after the text set above is in the view.
                        // Focus, hiding quick share and the keyboard only happen for non-empty
                        // text and not inside MessageComposerActivity.
                        inputMessage.post(new Runnable() {
                            public void run() {
                                String preFilledText = inputMessage.getText().toString();
                                inputMessage.setSelection(preFilledText.length());
                                if (!TextUtils.isEmpty(preFilledText) && (mActivity != null) &&
                                        !(mActivity instanceof MessageComposerActivity)) {
                                    inputMessage.requestFocus();
                                    //dismiss quick share
                                    hideQuickShare(false);
                                    showSoftKeyboard();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Teardown mirrors resume. Events are unsubscribed, the current chat on ChatManager is set to
     * null, the draft is saved, listeners are detached and recording and playback are stopped.
     */
    public void onPause() {
        super.onPause();

        if (mActivity != null) {
            // The receiver must have been registered before every pause. Android throws
            // IllegalArgumentException when unregistering a receiver that is not registered.
            mActivity.unregisterReceiver(mNetworkConnectionChangeBroadcastReceiver);
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unsubscribing events to "
                + mContactUri);
        unsubscribeEvents();
        ChatManager.getInstanceInternal().setCurrentChat(null);

        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mConversationListDataSetObserver);
        }

        handleIsTyping(false);

        View view = getView();
        if (view != null) {
            final FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);
            // Save current message text into DB as draft
            saveDraft(inputMessage.getText().toString());
        }

        if (mActivity != null) {
            EmoticonManager.getInstance(mActivity).saveRecentEmoticons(mActivity);
        }

        // mDontHideKeyboardsOnPause covers a single pause only. When it is set the keyboards stay
        // as they are and the flag goes back to false.
        if (!mDontHideKeyboardsOnPause) {
            emptySpaceClicked();
        } else {
            mDontHideKeyboardsOnPause = !mDontHideKeyboardsOnPause;
        }

        // Disconect all listeners
        if (mEmoticonGrid != null) {
            mEmoticonGrid.setOnEmoticonSelectedListener(null);
            mEmoticonGrid.setOnEmoticonGridDeleteListener(null);
            mEmoticonGrid.setOnEmoticonGridPageChangedListener(null);
        }

        // Reset so the next time the screen is shown it may show one overlaid dialog again.
        mAlreadyShownOverlayedDialog = false;

        // Cancel audio recorder
        quickShareAudioRecorderStopped(IQuickShareCallback.RECORDER_RESULT.RESULT_CANCELED);

        if (AudioManager.hasInstance()) {
            AudioManager.getInstance().stopAudio();
        }

        if (mAdapter != null) {
            // Keeps the adapter's message count as of this pause. The long count is narrowed to
            // int.
            mCurrentNumberOfMessages = (int) mAdapter.getMessagesCount();
        }
    }

    /**
     * In normal chats only non-empty text is saved, keyed by mContactUri, and nothing is saved
     * when the URI is null. The composer fragment saves even empty text under a fixed URI chosen
     * by composer type, and saves nothing for other types. The composer fragment must be hosted by
     * MessageComposerActivity, or the cast throws ClassCastException.
     */
    private void saveDraft(String currentText) {
        if (currentText.length() != 0 && mContactUri != null && !(this instanceof MessageComposerFragment)) {
            saveDraftEntry(mContactUri, currentText);
        } else if (this instanceof MessageComposerFragment) {
            String draftUri = "";
            switch (((MessageComposerActivity) mActivity).getComposerType()) {
                case NEW_MESSAGE:
                    draftUri = "sip:VDF_URI_SINGLE@message.plus";
                    break;
                case NEW_GROUP_CHAT:
                    draftUri = "sip:+VDF_URI_GROUP@message.plus";
                    break;
                default:
                    break;
            }
            if (!draftUri.isEmpty()) {
                saveDraftEntry(new URI(draftUri), currentText);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The tech is decided once. SMS or MMS gives true, and any other tech gives false.
        if (mTechForCurrentActionIsXMS == null) {
            mTechForCurrentActionIsXMS = mTechType == ChatUtils.TECH_TYPE.TECH_SMS
                    || mTechType == ChatUtils.TECH_TYPE.TECH_MMS;
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onActivityResult techForCurrentActionIsXMS:" + mTechForCurrentActionIsXMS);
        // Known request codes are routed to the controller that started the request. Every other
        // code goes to the subclass through activityResult.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 20:
            case 22:
            case 23:
                // Cleared for every file transfer result, cancelled ones included.
                mCameraShareStarted = false;
                mFileTransferController.handleActivityResult(requestCode, resultCode, data, mTechForCurrentActionIsXMS);
                break;
            case 8:
                mLocationController.handleActivityResult(requestCode, resultCode, data, mContactUri, mTechForCurrentActionIsXMS);
                break;
            case 11:
                mVcardController.handleActivityResult(requestCode, resultCode, data, mContactUri, mTechForCurrentActionIsXMS);
                break;
            case 13:
                if (resultCode == Activity.RESULT_OK) {
                    URI number = (URI) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
                    handleForwardNumber(number);
                }
                break;
            case 16:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    String backgroundPath = Utils.getFilePathFromGalleryUri(uri);
                    // When no file path can be resolved from the gallery URI, the item goes to
                    // file transfer instead of the background picker. Otherwise the crop receives
                    // uri.getPath(), not the resolved path.
                    if ((backgroundPath == null) && (uri != null)) {
                        mFileTransferController.handleGalleryFile(uri, mTechForCurrentActionIsXMS, 16);
                    } else if (uri != null) {
                        backgroundPath = uri.getPath();
                        mChatBackgroundController.handleSelectedChatBackgroundToCrop(this,
                                mContactUri.getUsername(), backgroundPath);
                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.chat_open_file_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 17:
                if (resultCode == Activity.RESULT_OK) {
                    // The background image is read from a fixed file name in the temporary files
                    // directory.
                    String path = StorageManager.getInstance().getTemporaryFilesPath() + "temp_background";
                    mChatBackgroundController.handleSelectedChatBackgroundToCrop(this, mContactUri.getUsername(),
                            path, getString(R.string.chat_background_retake));
                }
                break;
            case 21:
                // 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK. Only that result restarts
                // the background pick.
                if (resultCode == 1) {
                    mChatBackgroundController.restartPickBackground(this);
                }
                break;
            case 24:
                if (resultCode == Activity.RESULT_OK) {
                    String backgroundPath = data
                            .getStringExtra("com.ixvoza.messaging.intent.extra.FILE_PATH");
                    mChatBackgroundController.handleSelectedChatBackground(mActivity, backgroundPath,
                            mContactUri.getUsername(), true);
                }
                break;
            default:
                // Calls the implementation class
                activityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * mCapabilitiesController must be set before this runs. The contacts controller may be null.
     */
    protected void unsubscribeEvents() {
        mCapabilitiesController.pause();
        unsubscribeContactEvents();
    }

    protected void unsubscribeContactEvents() {
        if (mContactsController != null) {
            mContactsController.pause();
        }
    }

    protected void subscribeEvents() {
        mCapabilitiesController.resume(mContactUri);
    }

    /**
     * Does nothing when the number is null or no forward is pending. Entry types 1 and 8 open a
     * chat with the text, 2 forwards a file, and other types are dropped. The pending forward is
     * cleared after any attempt, so it is used at most once.
     */
    protected void handleForwardNumber(URI number) {
        if (number != null && !TextUtils.isEmpty(mMessageForward)) {
            switch (mMessageForwardEntryType) {
                case 1:
                case 8:
                    getActivity().startActivity(IntentCreator.openChat(getActivity(), number, mMessageForward, false));
                    break;
                case 2:
                    mFileTransferController.handleForwardFileNumber(number, mMessageForward);
                    break;
                default:
                    break;
            }
            mMessageForward = "";
            mMessageForwardEntryType = -1;
        }
    }

    public void setRightDetection(boolean enable) {
        mConversationList.setRightDetection(enable);
    }

    public int getWidth() {
        return mConversationList.getWidth();
    }

    /**
     * Populates the UI components in the fragment xml
     */
    private void setUIComponents() {
        View view = getView();
        if (view == null) {
            return;
        }
        LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.ll_content_wrapper);
        // Create conversation list
        mConversationList = (CustomListView) listLayout.findViewById(R.id.lv_list_messages);
        if (mActivity instanceof BaseChatActivity) {
            mConversationList.setRightDetection(true);
            mConversationList.setOnInterceptTouchListener((BaseChatActivity) mActivity);
        }
        mConversationList.setStackFromBottom(false);
        mConversationList.setOnItemLongClickListener(this);
        // Create adapter
        createAdapter(mActivity, new CopyOnWriteArrayList<>(), this);
        mConversationList.setAdapter(mAdapter);
        mConversationList.setStackFromBottom(false);

        // Conversation list scroll listener
        mConversationList.setOnScrollListener(createConversationListScrollListener());

        // Conversation list touch listener: a tap on the list hides the keyboards
        final GestureDetector conversationListGestureDetector = createConversationListGestureDetector();
        // A tap counts only when UP directly follows DOWN, so a drag with MOVE events in between
        // does not hide the keyboards. sLastListAction is static and shared by all instances.
        // Returning false leaves scrolling and item clicks to the list, and the gesture detector
        // still sees every event.
        mConversationList.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (sLastListAction == MotionEvent.ACTION_DOWN) {
                        emptySpaceClicked();
                    }
                }
                sLastListAction = event.getAction();
                conversationListGestureDetector.onTouchEvent(event);
                return false;
            }

        });

        mConversationList.setSoundEffectsEnabled(false);
        // Create input message
        final FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);
        LinearLayout mLlChatSwitchContainer = (LinearLayout) view.findViewById(R.id.ll_chat_switch_container);
        inputMessage.setParentLayoutView(mLlChatSwitchContainer);
        // SMS Counter
        mSmsCharCounter = (TextView) view.findViewById(R.id.tv_chat_char_counter);
        // Interaction mode
        mTechCurrent = (FontTextView) view.findViewById(R.id.tv_message_type);
        // Send button
        mTechSendButton = (RelativeLayout) view.findViewById(R.id.ll_chat_send_button);
        mTechSendButtonText = (Button) view.findViewById(R.id.btn_chat_send_button);
        mTechSendButton.setOnClickListener(createSendButtonClickListener(inputMessage));
        // Text change observer
        mTextChangeObserver = new TextChangeObserver(inputMessage);
        inputMessage.addTextChangedListener(mTextChangeObserver);
        // Emoticon button
        mEmoticonsButton = (Button) view.findViewById(R.id.btn_chat_emoticons_button);
        mEmoticonsButton.setOnClickListener(createEmoticonsButtonClickListener(inputMessage));
        // Create emoticon grid
        mEmoticonGrid = (EmoticonGrid) view.findViewById(R.id.eg_emoticons_grid);
        inputMessage.setOnFocusChangeListener(createInputMessageFocusChangeListener());
        inputMessage.setOnTouchListener(createInputMessageTouchListener(createGestDetector()));

        CustomRelativeLayout chatScreen = (CustomRelativeLayout) view.findViewById(R.id.rl_chat_create_screen);
        // Keyboard visibility is inferred from the new height against the old one. The composer
        // fragment uses its own handler.
        chatScreen.setOnMeasureListener(new CustomRelativeLayout.OnMeasureListener() {

            public void onLayoutMeasure(final int width, final int height, final int oldw, final int oldh) {
                mActivity.runOnUiThread(new Runnable() {

                    public void run() {
                        if (!(BaseChatFragment.this instanceof MessageComposerFragment)) {
                            onSoftKeyboardVisibilityChanged(height, oldh);
                        } else {
                            onSoftKeyboardVisibilityChangedComposer(height, oldh);
                        }
                    }
                });
            }
        });

        inputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the send action is consumed, and other actions return false so the editor
                // handles them. The send action is set only in single-line mode
                // (applyMultilineSetting), so in multiline mode Enter inserts a new line.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage(inputMessage);
                    handled = true;
                }

                return handled;
            }
        });

        // Set the UI components of the specific fragment
        setSpecificUIComponents();

        // Update the input composer
        updateInputComposer();

        View shareButton = view.findViewById(R.id.btn_chat_share);
        shareButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The host must be a BaseChatActivity, because of the cast for the dismiss action.
                String mShareFilter = BaseChatFragment.this instanceof GroupChatFragment ? "GROUP"
                        : "SINGLE";
                getFileTransferController().createShareDialog(mShareFilter,
                        (((BaseChatActivity) mActivity).getDismissAction()));
                hideEmoticonGrid(false);
            }
        });

        setupActionBarDeleteMode();

        // Quick share
        mQuickShareView = (QuickShareView) view.findViewById(R.id.qcv_quick_share);
        mQuickShareView.setCallback(this);
    }

    /**
     * The emoticon grid takes the size of the last measured keyboard. Portrait uses the height and
     * landscape uses the stored width. When that value is 0, or in any other orientation, the
     * fixed dimension is used, and portrait with an unknown height falls to that dimension too.
     */
    protected void setEmoticonKeyboardSize() {
        if (mKeyboardHeight > 0 &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mEmoticonGrid.setLayoutHeight(mKeyboardHeight);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mKeyboardWidth > 0) {
                mEmoticonGrid.setLayoutHeight(mKeyboardWidth);
            } else {
                float dimen = getResources().getDimension(R.dimen.emoticon_keyboard_wrapper_dimen);
                mEmoticonGrid.setLayoutHeight((int) dimen);
            }
        } else {
            float dimen = getResources().getDimension(R.dimen.emoticon_keyboard_wrapper_dimen);
            mEmoticonGrid.setLayoutHeight((int) dimen);
        }

    }

    @SuppressLint("InlinedApi")
    protected void applyMultilineSetting(FontEditText inputMessage, int orientation) {
        // Multiline is allowed only in portrait and only when the preference is on.
        boolean isAbleToActivateMultiline = orientation == Configuration.ORIENTATION_PORTRAIT;
        // is Multiline settings
        final boolean isMultiline = isAbleToActivateMultiline && Preferences.isMultilineActive(mActivity);

        // OR keeps the flags already on the input type.
        inputMessage.setInputType(inputMessage.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);

        if (isMultiline) {
            inputMessage.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            inputMessage.setSingleLine(false);
            inputMessage.setMaxLines(5);
        } else {
            // Single-line mode adds the send action, which the editor action listener turns into a
            // send.
            inputMessage.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            inputMessage.setSingleLine(true);
        }
    }

    /**
     * On SingleChatFragment this also collapses the expanded rollout.
     */
    public void emptySpaceClicked() {
        hideKeyboards();
        if (this instanceof SingleChatFragment) {
            ((SingleChatFragment) this).hideExpandedRollout();
        }
    }

    /**
     * Does nothing without a view or an activity. It hides both the soft keyboard and the emoticon
     * grid, drops focus and restores the layout for the current orientation.
     */
    protected void hideKeyboards() {

        View view = getView();
        if (view == null || mActivity == null) {
            return;
        }

        FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);
        // Hide message text input keyboard
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);
        // Hide emoticon keyboard
        mEmoticonGrid.setVisibility(View.GONE);
        updateEmoticonButtonBackgroundResource(false);
        // Remove focus on components
        removeInputFocus();
        // Restore the size of the relative layout
        updateOrientationLayout(getResources().getConfiguration(), false);
    }

    public void showStartupKeyboards() {
        // Adjust resize makes the window shrink when the keyboard opens, which is the height
        // change the chat screen's measure listener reacts to.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Force showing soft keyboard
        final View view = getView();
        if (view != null) {
            final FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);
            // Posted so it runs once the input is attached. MessageComposerActivity never gets the
            // forced keyboard. mShowSoftKeyboard becomes true only when an InputMethodManager was
            // obtained.
            inputMessage.post(new Runnable() {

                public void run() {
                    if ((mActivity != null) && !(mActivity instanceof MessageComposerActivity)) {
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(inputMessage, InputMethodManager.SHOW_FORCED);
                            mShowSoftKeyboard = true;
                            inputMessage.requestFocus();
                        }
                    }

                }
            });
        }

        hideEmoticonGrid(false);
    }

    /**
     * Does nothing without a view, an activity or the input field. mActivity is checked again when
     * the delayed task runs.
     */
    private void showSoftKeyboard() {
        final View view = getView();
        if (view == null) {
            return;
        }

        final FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);
        if ((mActivity != null) && (inputMessage != null)) {
            // Show the keyboard after a 200ms delay
            inputMessage.postDelayed(new Runnable() {

                public void run() {
                    if (mActivity != null) {
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputMessage, 0);
                    }
                }
            }, 200);
        }
    }
}
