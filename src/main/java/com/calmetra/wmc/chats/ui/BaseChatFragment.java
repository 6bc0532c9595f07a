package com.calmetra.wmc.chats.ui;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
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
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardController;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.mms.MMSParserWrapper;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.MutableAction;
import com.calmetra.wmc.components.QuickShareView;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.database.dao.ChatBackgroundDatabaseAdapter;
import com.calmetra.wmc.dialogs.CustomGroupDetailsListDialog;
import com.calmetra.wmc.emoticons.StickersManager;
import com.calmetra.wmc.media.manager.AudioManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.oobe.OverlayedOobeTourDialog;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.utils.LocationPlaceWrapper;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract base for chat screens. It acts as the callback for every controller it creates, so
 * those controllers report straight back into this fragment.
 */
public abstract class BaseChatFragment extends BaseFragment implements IQuickShareCallback,
        AdapterView.OnItemLongClickListener, ChatControllerCallback, LocationControllerCallback,
        VCardControllerCallback, CapabilitiesControllerCallback, FileTransferControllerCallback,
        ContactsControllerCallback, ChatBackgroundControllerCallback, PluginControllerCallback, MediaAPI.EventAudioRecordingCallback {
    protected static final String TAG_PKG = "Recent";

    protected static final int SCROLL_CONVERSATION_TO_BOTTOM = 1;

    protected static final int SCROLL_CONVERSATION_TO_FIRST_VISIBLE_POSITION = 3;

    protected static final int SCROLL_CONVERSATION_TO_TOP = 2;

    /**
     * Static, so the value is shared by every chat fragment and outlives any single instance; -1
     * means no list action has been recorded yet.
     */
    private static int sLastListAction = -1;

    /**
     * Input composers
     */
    public enum InputComposer {
        TEXT,
        FILE_TRANSFER
    }

    private enum AUDIO_RECORDER_STATUS {
        STATUS_IDLE,
        STATUS_STARTING,
        STATUS_RECORDING,
        STATUS_STOPPING
    }

    protected FragmentActivity mActivity;

    public ChatListFragment mParentFragment;

    protected CustomListView mConversationList;

    public ImageFetcher imageFetcher;

    protected ChatAdapter mAdapter;

    protected TextChangeObserver mTextChangeObserver;

    protected TextView mSmsCharCounter;

    private DataSetObserver mConversationListDataSetObserver;

    protected EmoticonGrid mEmoticonGrid;

    protected ImageView mCallActionImage;

    protected MutableAction mCallAction;

    protected Button mEmoticonsButton;

    protected ChatBackgroundController mChatBackgroundController;

    protected boolean mIsContactBlocked;

    protected boolean mIsTechSwitchAllowed;

    protected CapabilitiesController mCapabilitiesController;

    protected LocationController mLocationController;

    ProcessingLocationThread mLocationThread;

    private ITextAction mActionDelete;

    private ActionBar mActionBarDelete;

    protected VCardController mVcardController;

    protected FileTransferController mFileTransferController;

    protected ContactsController mContactsController;

    protected int N_XMS_MIN_CHARACTERS = 50;

    protected InputComposer mCurrentInputComposerType = InputComposer.TEXT;

    protected ChatController mChatController;

    protected PluginController mPluginController;

    protected boolean mKeyboardIsVisible = false;
    
    protected boolean mAdapterChanged = false;

    /**
     * Current contact URI
     */
    public URI mContactUri;

    public int marginBalloon, marginBalloonGC, maxBalloonTextViewWidth, maxBalloonTextViewWidthGC, minBalloonSize;

    private Entry mCurrentInfoEntry;

    /**
     * Views and buttons
     */
    protected RelativeLayout mTechSendButton;

    protected Button mTechSendButtonText;

    protected FontTextView mTechCurrent;

    protected ImageView mChatBackgroundImageView;

    private View mPartialView;

    // file transfer preview views
    private LinearLayout mFtPreviewWrapper;

    private ImageView mFtPreview;

    private FontTextView mFtText1;

    private FontTextView mFtText2;

    protected String mMessageToSend;

    protected String mMessageText;

    // message forward to be sent when chat screen is loaded
    private String mMessageForward;

    private int mMessageForwardEntryType;

    //MessageComposer file path
    private String mComposerFilePath;

    // MessageComposer location place
    private LocationPlaceWrapper mComposerLocationPlace;

    // MessageComposer tech
    private ChatMessage.Tech mMessageTechToSendComposer;

    // MessageComposer message
    private String mMessageToSendComposer;

    public boolean showFileTransferDetails;

    private boolean mFileTransferComposerInitialized;

    private boolean mChatSendMessage;

    protected boolean mShowShareOptions;

    private boolean mNeedAddMore;

    private boolean mAlreadyShownOverlayedDialog;

    private OobeTourDialog mOobeTourDialog;

    protected OverlayedOobeTourDialog mOverlayedOobeTourDialog;

    private BroadcastReceiver mHistoryReadyReceiver;

    private int mScrollPosition;

    private String mAudioFilePath;

    protected boolean mForceScrollBottom = true;

    protected int mKeyboardHeight = 0;

    protected int mKeyboardWidth = 0;

    protected float mSeparatorPosition;

    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;

    /**
     * Tri-state: null means not decided yet. onResume fills it from mTechType only while it is
     * null, so a value set earlier survives later resumes.
     */
    protected Boolean mTechForCurrentActionIsXMS = null;

    private int mScreenHeight = -1;

    private int mScreenWidth = -1;

    private int mediaBubbleWidth;

    private QuickShareView mQuickShareView;

    protected TypedValue tv = new TypedValue();

    private CustomGroupDetailsListDialog mGroupDetailsListDialog;

    protected boolean mShowEmoticonKeyboard = false;

    protected boolean mDontHideKeyboardsOnPause = false;

    protected boolean mScrollAtMissedMessagesSeparator;

    protected boolean loadingHistory = false;

    private TypedValue emoticonsArray = new TypedValue();

    private boolean mLastItemVisible = true;

    final private int SWIPE_MIN_DISTANCE = 10;

    final private int SWIPE_THRESHOLD_VELOCITY = 10;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * posted runnables run on that thread.
     */
    final Handler handler = new Handler();

    protected List<Object> pendingMessages;

    protected SparseArray<String> mCachedUsernames;

    protected boolean mShouldShowPreference = true;

    protected boolean mIsChatHeadLayout = false;

    private int mFirstVisiblePosition = -1;

    private int mCurrentNumberOfMessages = -1;

    /**
     * Set to null in onDestroy, so any use after destruction must check for null first.
     */
    private Hashtable<Integer, MMSParserWrapper> mMmsCache = new Hashtable<>();

    protected boolean mShowSoftKeyboard = false;

    private boolean mSetFocus = true;

    private boolean mRequestedFocus = false;

    private boolean mHasCapabilities = true;

    private boolean mFragmentHasFocus = false;

    private boolean mCameraShareStarted = false;

    private boolean mKitKatDefaultDialogIsVisible = false;

    /**
     * Every connectivity change broadcast refreshes the quick share view. It is registered in
     * onResume only when mActivity is set.
     */
    private BroadcastReceiver mNetworkConnectionChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showQuickShare(true);
        }
    };

    /**
     * Copy-on-write, so iterating the selection sees a snapshot and does not fail if the selection
     * is changed meanwhile.
     */
    protected List<Entry> mSelectedMessages = new CopyOnWriteArrayList<>();

    private AUDIO_RECORDER_STATUS mCurrentAudioRecorderStatus = AUDIO_RECORDER_STATUS.STATUS_IDLE;

    private boolean mCancelAudioRecorder = false;

    // clears the pending focus request
    private Runnable focusRunnable = new Runnable() {

        @Override
        public void run() {
            mRequestedFocus = false;
        }
    };

    /**
     * The framework recreates fragments through the public no-argument constructor, so
     * mParentFragment is null after such a recreation.
     */
    public BaseChatFragment() {
        // Empty constructor
    }

    public BaseChatFragment(ChatListFragment parentFragment) {
        mParentFragment = parentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_create_screen, container, false);
    }

    /**
     * All setup depends on mActivity. When getActivity() returns null, no controller, measurement
     * or UI component is initialised.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

            mActivity = getActivity();
            if (mActivity != null) {
                Intent i = mActivity.getIntent();

                // Check if we should show the file transfer details
                showFileTransferDetails = ModuleManager.isBoolArgumentEnabledName(TAG_PKG, "show_filetransfer_details");

                // calculate balloon measurements
                marginBalloon = Utils.getChatBalloonMargin(mActivity, true, false);
                marginBalloonGC = Utils.getChatBalloonMargin(mActivity, true, true);
                mediaBubbleWidth = Utils.getMediaBubblePreviewSize(mActivity);
                // Depends on isInDeleteMode() at this moment, so the widths reflect the delete
                // mode state at creation time only.
                maxBalloonTextViewWidth = Utils.getChatBalloonMaxTextViewWidth(mActivity, isInDeleteMode(), false, marginBalloon);
                maxBalloonTextViewWidthGC = Utils.getChatBalloonMaxTextViewWidth(mActivity, isInDeleteMode(), true, marginBalloonGC);

                mShouldShowPreference = Preferences.getShowTechnologyChangedDialog(mActivity);

                // getDimension returns a float in pixels; the cast truncates it toward zero.
                minBalloonSize = (int) getResources().getDimension(R.dimen.chat_min_balloon_width);

                // A URI already assigned before this point takes precedence over the intent extra.
                if (mContactUri == null) {
                    mContactUri = (URI) i.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
                }
                mMessageToSend = i.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE");

                // Whether the suggested message should be sent
                mChatSendMessage = i.getBooleanExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", false);

                mActivity.getTheme().resolveAttribute(R.attr.emoticonsArray, emoticonsArray, true);

                if (mActivity instanceof BaseChatActivity)
                    imageFetcher = ((BaseChatActivity) mActivity).getImageFetcher();
                else if (mActivity instanceof ChatHeadExpandedActivity)
                    imageFetcher = ((ChatHeadExpandedActivity) mActivity).getImageFetcher();

                // Copy-on-write list, so pending messages can be added while another thread
                // iterates it.
                pendingMessages = new CopyOnWriteArrayList<>();

                // Must come after mContactUri is resolved, because the chat, file transfer and
                // plugin controllers are given that URI here.
                mChatController = new ChatController(this, mContactUri);
                mChatBackgroundController = new ChatBackgroundController(this);
                mCapabilitiesController = new CapabilitiesController(this);
                mLocationController = new LocationController(this);
                mVcardController = new VCardController(this);
                mFileTransferController = new FileTransferController(this, mContactUri);
                mContactsController = new ContactsController(this);
                mPluginController = new PluginController(this, mContactUri, "BaseChatFragment");

                if (mActivity instanceof ChatHeadExpandedActivity) {
                    mIsChatHeadLayout = true;
                }

                // Runs after every controller exists and after mIsChatHeadLayout is set.
                setUIComponents();

                mShowShareOptions = i.getBooleanExtra("com.ixvoza.messaging.intent.extra.EXTRA_SHARE", false);

                if (this instanceof GroupChatFragment) {
                    setDisableLayoutChat();
                }


                // restore variables from a saved instance
                if (savedInstanceState != null) {
                    // The instanceof test skips a missing key and a value of any other type,
                    // leaving the flag false.
                    Object cameraShareStarted = savedInstanceState.get("CAMERA_SHARE_STARTED");
                    if (cameraShareStarted != null && cameraShareStarted instanceof Boolean) {
                        mCameraShareStarted = (Boolean) cameraShareStarted;
                    }

                }

            }
    }

    @Override
    public void onStop() {
        // Clears the adapter's contents each time the fragment stops, before the superclass
        // handles onStop.
        if (mAdapter != null) {
            mAdapter.clear();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mFileTransferController != null) {
            mFileTransferController.destroy();
            mFileTransferController.releaseResizeFiles();
        }
        
        if (mActivity != null && mTextChangeObserver != null) {
            // The watcher is removed from the input field before the reference is dropped further
            // down.
            FontEditText inputMessage = (FontEditText) mActivity.findViewById(R.id.et_chat_input_message);
            if (inputMessage != null) {
                inputMessage.removeTextChangedListener(mTextChangeObserver);
            }
        } 
         
        if (isOobeTourShowing()) {
        	mOobeTourDialog.dismiss();
        }
        if (isOverlayedOobeTourShowing()) {
        	mOverlayedOobeTourDialog.dismiss();
        }
        if (mActivity != null) {
            // Closes the shared background database adapter, but only while an activity is still
            // attached.
            ChatBackgroundDatabaseAdapter.getInstance().close();
        }
        if (mCapabilitiesController != null) {
            mCapabilitiesController.destroy();
        }

        // Drops view, adapter and activity references so they can be collected while the fragment
        // object is still held.
        mActivity = null;
        mParentFragment = null;
        mAdapter = null;
        mTextChangeObserver = null;
        mConversationList = null;
        mSmsCharCounter = null;
        mTechCurrent = null;
        mTechSendButton = null;
        mConversationListDataSetObserver = null;
        mTextChangeObserver = null;
        mEmoticonGrid = null;
        mCallActionImage = null;
        mCallAction = null;
        mEmoticonsButton = null;
        mMmsCache = null;

        if (mChatBackgroundImageView != null) {
            // Clears the bitmap first so the image view itself no longer holds it.
            mChatBackgroundImageView.setImageBitmap(null);
            mChatBackgroundImageView = null;
        }

        if (imageFetcher != null) {
            imageFetcher = null;
        }

        // destroy audio manager
        if (AudioManager.hasInstance()) {
            AudioManager.getInstance().destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActivity != null) {
            mActivity.registerReceiver(mNetworkConnectionChangeBroadcastReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Drafts load only when the default SMS app tooltip is not showing and no text is already
        // pending; otherwise the stored draft is deleted.
        if (!isKitKatDefaultDialogVisible() && TextUtils.isEmpty(mMessageText)) {
            //Only need to load drafts if we are not showing showKitKatDefaultDialog
            mShowSoftKeyboard = loadDraft();
        } else {
            URI contactUri = getContactUriForDrafts();
            deleteDraft(contactUri);
        }

        if (this instanceof MessageComposerFragment) {
            mShowSoftKeyboard = true;
            // Set focus at start
            if (mSetFocus) {
                // Assumes a MessageComposerFragment is always hosted by a MessageComposerActivity;
                // any other host fails this cast.
                if (((MessageComposerActivity) mActivity).getComposerType() == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {

                    View view = getView();

                    if (view != null) {
                        view.findViewById(R.id.et_topic).requestFocus();
                    }
                }
                mSetFocus = false;
            }
        }

        // When the soft keyboard should not appear, the screen acts as if the empty area had been
        // tapped.
        if (!mShowSoftKeyboard && !(this instanceof MessageComposerFragment)) {
            emptySpaceClicked();
        }

        // cancels notifications, removes chat head, and sets current chat
        if (mContactUri != null) {

            StatusNotificationManager.cancelNotification(mActivity, mContactUri.hashCode());
            StatusNotificationManager.cancelFailedNotification(mActivity, mContactUri);
            StatusNotificationManager.cancelUndeliveredNotification(mActivity, mContactUri);

            // Inside the expanded chat head activity, the chat head is kept.
            if (!(mActivity instanceof ChatHeadExpandedActivity)) {
                StatusNotificationManager.removeChatHead(mActivity, new ChatHead(mContactUri));
            }
        }

        clearCachedInformation();

        // Everything below needs the fragment's view. The input field is then assumed present,
        // since it is dereferenced without a null check.
        View view = getView();
        if (view != null) {
            FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);

            // If KitKat warning tooltip is visible
            if (isKitKatDefaultDialogVisible()) {
                // If the user made this the default SMS app while away, the held message is sent
                // now and the input is cleared.
                if (!KitKatHelper.isDefaultSmsApp(mActivity)) {
                    // Still unavailable, show tooltip
                    showKitKatWarningTooltip(true);
                } else {
                    // Available, send the message
                    sendMessageListener(inputMessage);
                    inputMessage.setText("");
                }
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "subscribing events to " + mContactUri);
            // Subscribe events
            subscribeEvents();

            if (mContactUri != null) {
                ChatManager.getInstanceInternal().setCurrentChat(mContactUri);
            }

            // The observer is created once and reused, but it is registered with the adapter on
            // every resume.
            if (mConversationListDataSetObserver == null) {
                mConversationListDataSetObserver = createDataSetObserver();
            }
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(mConversationListDataSetObserver);
            }

            if (mTechForCurrentActionIsXMS == null) {
                mTechForCurrentActionIsXMS = (mTechType == ChatUtils.TECH_TYPE.TECH_SMS) || (mTechType == ChatUtils.TECH_TYPE.TECH_MMS);
            }

            //Handle possible external actions
            handleExternalActions(mActivity.getIntent());

            refreshSpecificUIComponents();

            // Restore the typing state when there is text in the input
            if (inputMessage.getText().toString().length() > 0) {
                handleIsTyping(true);
            }

            // load chat background image if exists
            mChatBackgroundImageView = (ImageView) mActivity.findViewById(R.id.iv_chat_background);
            // The message composer never shows a custom background, and one cannot be looked up
            // without a contact URI.
            if (mChatBackgroundImageView != null && !(this instanceof MessageComposerFragment) && mContactUri != null) {
                // reapply the user selected chat background
                mChatBackgroundController.reapplyBackground(mActivity.getApplicationContext(), mContactUri.getUsername());
            }

            // Keep the soft keyboard hidden while the emoticon grid is shown
            if ((mEmoticonGrid != null && mEmoticonGrid.getVisibility() == View.VISIBLE) || mShowEmoticonKeyboard) {
                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            
            if (mEmoticonGrid != null) {
                mEmoticonGrid.setOnEmoticonSelectedListener(createEmoticonGridEmoticonSelectedListener(inputMessage));
                mEmoticonGrid.setOnEmoticonGridDeleteListener(createInputMessageDeleteListener(inputMessage));
                mEmoticonGrid.setOnEmoticonGridPageChangedListener(createEmoticonsPageChangedListener());
                updateDeleteButtonEmoticonsVisibility(inputMessage.getText().toString().length());

                // If stickers order changed, refresh them
                if (StickersManager.getInstance().librariesOrderChanged()) {
                    mEmoticonGrid.refreshStickersFragment();
                }
            }

            Configuration configuration = getResources().getConfiguration();
            applyMultilineSetting(inputMessage, configuration.orientation);

            // send the location back to the composer
            if (mComposerLocationPlace != null) {
                if (mComposerLocationPlace.isLocation()) {
                    addLocationPreview(mComposerLocationPlace.getLocation());
                } else {
                    addLocationPreview(mComposerLocationPlace.getPlace());
                }
            } 
            // send the media back to the composer
            else if (!TextUtils.isEmpty(mComposerFilePath)) {
                // Images go through the file transfer controller; any other file type only gets a
                // preview.
                if (MimeTypeUtils.isImageMediaType(mComposerFilePath)) {
                    mFileTransferController.handleFileTransfer(mComposerFilePath, mTechForCurrentActionIsXMS);
                } else {
                    addFilePreview(mComposerFilePath, false);
                }
                mComposerFilePath = ""; // reset the composer filePath since it was used.
            }
            // Replays a camera share started before the fragment was recreated as a successful
            // result with no data. The flag is then cleared so this happens only once.
            if (mCameraShareStarted) {
                // 22: camera share request code
                mFileTransferController.handleActivityResult(22, Activity.RESULT_OK, null, mTechForCurrentActionIsXMS);
                mCameraShareStarted = false;
            }
        }
    }

}
