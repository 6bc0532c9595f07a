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
import android.os.Parcelable;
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
import com.calmetra.wmc.capabilities.CapabilitiesListener;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.cloudstorage.CloudStorage;
import com.calmetra.wmc.cloudstorage.CloudStorageManager;
import com.calmetra.wmc.cloudstorage.listeners.DropboxFileInfoCallback;
import com.calmetra.wmc.cloudstorage.objects.DropboxFileInfo;
import com.calmetra.wmc.cloudstorage.tasks.DownloadDropboxThumbnailTask;
import com.calmetra.wmc.cloudstorage.tasks.DropboxHelper;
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
import com.calmetra.wmc.chats.controller.VCardController;
import com.calmetra.wmc.chats.mms.MmsMessage;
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
import com.calmetra.wmc.contacts.a.ContactSelectionListener;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.calmetra.wmc.database.adapters.ChatBackgroundDatabaseAdapter;
import com.calmetra.wmc.dialogs.CustomGroupListDialog;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.media.manager.AudioManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.oobe.OverlayedOobeTourDialog;
import com.calmetra.wmc.storage.cache.ImageDiskCache;
import com.calmetra.wmc.utils.LocationPlaceWrapper;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;
import android.app.ProgressDialog;
import android.util.Pair;
import android.widget.RemoteViews;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.controller.ChatCapabilityHandler;
import com.calmetra.wmc.chats.controller.ChatHost;
import com.calmetra.wmc.chats.controller.ChatView;
import com.calmetra.wmc.chats.controller.LocationHost;
import com.calmetra.wmc.chats.controller.VCardHost;
import com.calmetra.wmc.components.InputCapabilitiesToggle;
import com.calmetra.wmc.plugin.PluginSession;
import com.calmetra.wmc.plugin.PluginSessionInfo;
import com.dortatra.wcl.HistoryEntryData;
import com.calmetra.wmc.chats.balloon.MessageEntryFactory;
import com.dortatra.wcl.COMLibApp;
import com.calmetra.wmc.chats.balloon.LoadMoreItem;
import com.calmetra.wmc.chats.balloon.SeparatorItem;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.chats.balloon.TypingIndicatorRenderer;
import com.calmetra.wmc.chats.balloon.ChatEntryHeader;
import com.calmetra.wmc.quickshare.QuickShareAudioController;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.calmetra.wmc.utils.AppUtils;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.Window;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.HistoryAPI;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.oobe.Balloon;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import java.util.ArrayList;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.api.callcomposer.CallComposerEntry;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.object.MessageEntryBuilder;
import com.calmetra.wmc.chats.object.MessageEntryMissedMessagesSeparator;
import com.calmetra.wmc.chats.object.MessageEntrySeparator;
import com.calmetra.wmc.chats.object.MessageLoadMore;
import java.util.Collections;
import java.util.Vector;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;
import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.InputType;
import android.text.SpannableString;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.calmetra.wmc.components.CustomRelativeLayout;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentCreator;
import android.widget.AbsListView;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.chats.object.MessageEntryIsTyping;
import com.calmetra.wmc.control.ControlManager;
import android.support.v4.app.DialogFragment;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import com.dortatra.wcl.MediaDefinitions;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.components.ILengthFilterCallback;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import java.io.File;
import com.calmetra.wmc.chats.object.GroupChatPeerInfo;
import com.calmetra.wmc.chats.object.GroupChatPeersWrapper;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.Location;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.calmetra.wmc.chats.object.MessageEntryFileTransferSticker;
import com.calmetra.wmc.utils.ContactUtils;
import java.util.Date;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import com.dortatra.wcl.FileTransferAPI;
import com.calmetra.wmc.chats.object.EntryWrapper;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogUtils;
import com.calmetra.wmc.media.manager.IAudioManager;
import com.calmetra.wmc.settings.ui.NewSettingsAdvancedFragment;
import android.support.v4.app.Fragment;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.TemplatedEntry;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardGlobals;
import com.calmetra.wmc.components.FontButton;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import com.dortatra.wcl.Place;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.VCardUtils;
import android.text.style.ImageSpan;
import android.widget.EditText;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.utils.TrieSearchResult;
import java.io.ByteArrayOutputStream;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import com.calmetra.wmc.emoticons.OnEmoticonGridPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.calmetra.wmc.blacklist.ContactBlockHelper;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;

/**
 * Abstract base for chat screens. It acts as the callback for every controller it creates, so
 * those controllers report straight back into this fragment.
 */
public abstract class BaseChatFragment extends BaseFragment implements IQuickShareCallback,
        AdapterView.OnItemLongClickListener, ChatControllerCallback, LocationControllerCallback,
        VCardHost, CapabilitiesListener, FileTransferControllerCallback,
        ContactSelectionListener, ChatBackgroundControllerCallback, PluginControllerCallback, MediaAPI.EventAudioRecordingCallback,
        ChatView, FontEditText.EditTextOnCommitContentListener {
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

    public ImageDiskCache imageFetcher;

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

    private CustomGroupListDialog mGroupDetailsListDialog;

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
    private Hashtable<Integer, MmsMessage> mMmsCache = new Hashtable<>();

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
                createScreenControllers();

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
                if (StickerManager.getInstance().librariesOrderChanged()) {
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
                mFileTransferController.handleActivityResult(Values.REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE, Activity.RESULT_OK, null, mTechForCurrentActionIsXMS);
                mCameraShareStarted = false;
            }
        }
    }

    public void removeInputFocus() {
        View view = getView();
        if (view != null) {
            View wrapper = view.findViewById(R.id.ll_content_wrapper);
            wrapper.requestFocus();
        }
        showQuickShare(false);
        updateRolloutPluginLayout();
    }

    /**************************************** OTHERS ****************************************/

    protected void updateFileTransferAction(boolean visible) {
        if (mActivity != null) {
            ActionBar actionBar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
            if (actionBar != null) {
                final int i;
                if (mActivity instanceof BaseChatActivity) {
                    i = actionBar.indexOfAction(((BaseChatActivity) mActivity).mFileTransferAction);
                } else {
                    i = -1;
                }

                if (i != -1) {
                    actionBar.getActionView(i).setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Loads the current text draft entry
     *
     * @return the result of loading the draft entry, false if there is no contact URI for drafts.
     */
    private boolean loadDraft() {
        URI contactUri = getContactUriForDrafts();
        if (!(this instanceof MessageComposerFragment)) {
            if (mContactUri != null && mContactUri.getUsername() != null && !mContactUri.getUsername().isEmpty()) {
                return loadDraftEntry(contactUri);
            }
        } else if ((this instanceof MessageComposerFragment)
                && (contactUri != null && !contactUri.getUsername().trim().equals(""))) {
            return loadDraftEntry(contactUri);
        }

        return false;
    }

    /**
     * Obtains the contact URI for drafts
     *
     * @return {@link URI}
     */
    protected URI getContactUriForDrafts() {
        if (!(this instanceof MessageComposerFragment)) {
            if (mContactUri != null && mContactUri.getUsername() != null && !mContactUri.getUsername().isEmpty()) {
                return mContactUri;
            }
        } else if (this instanceof MessageComposerFragment) {
            String contactUri = "";
            switch (((MessageComposerActivity) mActivity).getComposerType()) {
                case NEW_MESSAGE:
                    contactUri = "sip:VDF_URI_SINGLE@message.plus";
                    break;
                case NEW_GROUP_CHAT:
                    contactUri = "sip:+VDF_URI_GROUP@message.plus";
                    break;
            }

            return new URI(contactUri);
        }

        return null;
    }

    @Override
    public void applyBackgroundImage(final Bitmap backgroundBitmap) {
        if (mActivity != null) {
            if (mChatBackgroundImageView == null) {
                mChatBackgroundImageView = (ImageView) mActivity.findViewById(R.id.iv_chat_background);
                if (mChatBackgroundImageView == null) {
                    return;
                }
            }

            final View backgroundOverlay = mActivity.findViewById(R.id.iv_chat_background_layer);
            if (backgroundBitmap == null) {
                mChatBackgroundImageView.setImageDrawable(null);
                backgroundOverlay.setVisibility(View.GONE);
            } else {
                mChatBackgroundImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null) {
                            int[] size = Utils.getDisplayDimensions(mActivity);
                            float width = size[0];
                            float height = size[1];

                            if (width <= 0 || height <= 0) {
                                return;
                            }

                            Rect r = new Rect();
                            Window w = mActivity.getWindow();
                            w.getDecorView().getWindowVisibleDisplayFrame(r);

                            height = height - r.top;

                            float bitmapWidth = backgroundBitmap.getWidth();
                            float bitmapHeight = backgroundBitmap.getHeight();

                            float scale = Math.max(height / bitmapHeight, width / bitmapWidth);

                            float deltaX = (width - bitmapWidth * scale) / 2;
                            float deltaY = (height - bitmapHeight * scale) / 2;

                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            matrix.postTranslate(deltaX, deltaY);

                            mChatBackgroundImageView.setImageBitmap(backgroundBitmap);
                            mChatBackgroundImageView.setImageMatrix(matrix);

                            backgroundOverlay.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /***************************** TOOTIPS *****************************/

    /**
     * Adds balloons to a Oobe Dialog or creates a new one
     *
     * @param balloons    Balloons to show
     * @param hideSoftkey Indicates if we should hide softkeyboard
     */
    public void addBalloonsToOobeDialog(List<? extends Balloon> balloons, boolean hideSoftkey, final IAction dismissAction) {
        if (mActivity != null && !mAlreadyShownOverlayedDialog &&
                !isOverlayedOobeTourShowing() && !(mActivity instanceof BaseChatActivity &&
                ((BaseChatActivity) mActivity).isQuickShareTooltipsVisible())) {
            if (mOobeTourDialog != null) {
                mOobeTourDialog.addBallons(balloons);
            } else {
                mOobeTourDialog = new OobeTourDialog(getActivity(), balloons);
                if (hideSoftkey) {
                    emptySpaceClicked();
                }
            }

            if (dismissAction != null) {
                mOobeTourDialog.addOnDismissAction(dismissAction);
            }
            mOobeTourDialog.show();
        }
    }

    /**
     * Shows a new Dialog with balloons
     *
     * @param viewsPositions Positions of the views to highlight
     * @param hideSoftkey    Indicates if we should hide the softkeyboard
     */

    public synchronized void showOverlayedOobeDialog(final List<Rect> viewsPositions, final String sharedPreference, final IAction dismissAction, boolean hideSoftkey, OverlayedOobeTourDialog.TOUR_TYPE tourType) {
        if (mActivity != null) {
            if (hideSoftkey) {
                emptySpaceClicked();
            }

            if (isOobeTourShowing()) {
                mOobeTourDialog.dismiss();
            }

            if (mOverlayedOobeTourDialog != null) {
                mOverlayedOobeTourDialog.refreshDialogPositions(viewsPositions, tourType, sharedPreference);
            } else {
                mOverlayedOobeTourDialog = new OverlayedOobeTourDialog(getActivity(), viewsPositions, tourType, sharedPreference);
            }


            if (dismissAction != null) {
                mOverlayedOobeTourDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dismissAction.performAction(null);
                        mOverlayedOobeTourDialog = null;
                        dialogInterface.dismiss();
                    }
                });
            }

            mOverlayedOobeTourDialog.show();
            mAlreadyShownOverlayedDialog = true;
        }

    }


    public boolean isOobeTourShowing() {
        return mOobeTourDialog != null && mOobeTourDialog.isShowing();
    }

    public boolean isOverlayedOobeTourShowing() {
        return mOverlayedOobeTourDialog != null && mOverlayedOobeTourDialog.isShowing();
    }

    /**
     * Sets an {@link ViewTreeObserver.OnGlobalLayoutListener} in order to be informed when limits for view's bounds changes, and then
     * check is widgets needed to be present on the user screen are already present on the display
     */
    protected void setOobeTour() {
        if (mConversationList != null) {
            ViewTreeObserver vto = mConversationList.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mActivity != null) {
                            showOobeTour();
                        }

                        final ViewTreeObserver.OnGlobalLayoutListener o = this;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mConversationList != null) {
                                    Utils.removeOnGlobalLayoutListener(mConversationList.getViewTreeObserver(), o);
                                }
                            }
                        }, 3000);
                    }
                });
            }
        }
    }

    protected List<Rect> createMessagingTour() {
        List<Rect> viewsPositions = new ArrayList<>();
        View inputWrapper, inputShare;
        Rect r;

        // Input container
        inputWrapper = mActivity.findViewById(R.id.input_wrapper);
        r = new Rect();
        inputWrapper.getGlobalVisibleRect(r);
        viewsPositions.add(r);

        // File Transfer
        inputShare = mActivity.findViewById(R.id.btn_chat_share);
        if (inputShare != null && inputShare.getVisibility() == View.VISIBLE) {
            r = new Rect();
            inputShare.getGlobalVisibleRect(r);
            viewsPositions.add(r);
        } else {
            ActionBar actionBar = ((ActionBar) getActivity().findViewById(R.id.ab_actionbar));
            final int i = actionBar.indexOfAction(((BaseChatActivity) mActivity).mFileTransferAction);
            if (i == -1) return null;
            View view = ((ViewGroup) actionBar.getActionView(i)).getChildAt(0);
            if (view != null && actionBar.getActionView(i).getVisibility() != View.GONE) {
                r = new Rect();
                view.getGlobalVisibleRect(r);
                r.inset(view.getPaddingLeft(), view.getPaddingTop());
                viewsPositions.add(r);
            } else {
                return null;
            }
        }

        // Switch Chat Button
        r = new Rect();
        mActivity.findViewById(R.id.ll_chat_switch_container).getGlobalVisibleRect(r);
        viewsPositions.add(r);

        return viewsPositions;
    }

    /**
     * Handle the global layout listeners of the conversation list view
     */
    protected void setPendingTooltip() {
        if (mActivity == null
                || Preferences.getBoolean(mActivity, "chat_pending_message_tooltip", false)) {
            return;
        }

        ViewTreeObserver vto = mConversationList.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mActivity != null) {
                        showPendingTooltip();
                    }

                    final ViewTreeObserver.OnGlobalLayoutListener o = this;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mConversationList != null) {
                                Utils.removeOnGlobalLayoutListener(mConversationList.getViewTreeObserver(), o);
                            }
                        }
                    }, 3000);
                }
            });
        }
    }

    /**
     * Sets the One On One Chat Tour
     */
    protected void showOobeTour() {
        boolean tourAlreadyCreated = false;

        if (!Preferences.getBoolean(getActivity(), "oobe_share_button_tour", false)) {
            if (!mIsChatHeadLayout) {
                List<Rect> viewsPositions = createMessagingTour();
                if (viewsPositions != null) {
                    tourAlreadyCreated = true;
                    IAction dismissAction = new IAction() {
                        @Override
                        public int getDrawable() {
                            return 0;
                        }

                        @Override
                        public void performAction(View view) {
                            setOobeTour();
                            if (mConversationList != null) {
                                mConversationList.requestLayout();
                            }
                        }
                    };

                    showOverlayedOobeDialog(viewsPositions, "oobe_share_button_tour", dismissAction, true, OverlayedOobeTourDialog.TOUR_TYPE.MESSAGING_TOUR);
                }
            }
        }
        /* OOBE TOUR */
        if (!tourAlreadyCreated) {
            showSpecificOobeTour();
        }
    }

    /**
     * Shows the pending message tooltip
     */
    protected void showPendingTooltip() {
        int pos = -1;
        int bubblePosition = mConversationList.getLastVisiblePosition();

        if (bubblePosition < 0)
            return;

        // go backwards in order to get the last pending chat message
        for (int i = bubblePosition; i >= 0; i--) {
            // The list holds the balloons (MessageItem2) and, besides them, separators and the
            // typing indicator.
            Object item = mConversationList.getItemAtPosition(i);
            if (!(item instanceof MessageItem2) || ((MessageItem2) item).getEntry() == null) {
                continue;
            }

            HistoryEntry entry = ((MessageItem2) item).getEntry();
            // entry type 1 holds a chat message
            if (HistoryEntryUtils.isIncoming(entry) || entry.getHistoryId().getEntryType() != 1
                    || !(entry instanceof HistoryEntryData) || !(((HistoryEntryData) entry).getData() instanceof ChatMessage)) {
                continue;
            }

            ChatMessage message = (ChatMessage) ((HistoryEntryData) entry).getData();
            if (message.getState() == ChatMessage.State.STATE_SENDING
                    || message.getState() == ChatMessage.State.STATE_PENDING) {
                // check if it's pending message either in timeout case or
                // in case user doesn't have capabilities
                if (message.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT
                        || (!hasCapabilities()
                        && message.getTech() != ChatMessage.Tech.TECH_XMS)) {
                    pos = i;
                    break;
                }
            }
        }

        if (pos != -1) {
            // Convert the list view position in the view container position
            int firstPosition = mConversationList.getFirstVisiblePosition()
                    - mConversationList.getHeaderViewsCount();
            int wantedChild = pos - firstPosition;

            ViewGroup messageView = (ViewGroup) mConversationList.getChildAt(wantedChild);
            if (messageView != null) {
                View view = messageView.findViewById(R.id.iv_message_status);
                if (view != null) {
                    showPendingTooltip(mActivity, view, true, true);
                }
            }
        }
    }

    public void showBackgroundSelectionDialog() {
        mChatBackgroundController.showBackgroundSelectionDialog(mActivity, this, mContactUri.getUsername());
    }

    /**
     * Processes actions from external apps
     *
     * @param intent {@link Intent}
     */
    protected void handleExternalActions(Intent intent) {
        String action = intent.getAction();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleExternalActions | intent=" + intent + ";action=" + action);
        if (action != null) {
            if ("com.ixvoza.messaging.intent.action.START_CHAT".equals(action)
                    || "com.ixvoza.messaging.intent.action.START_CHAT_SMS".equals(action)) {
                if ("com.ixvoza.messaging.intent.action.START_CHAT_SMS".equals(action)) {
                    mTechForCurrentActionIsXMS = true;
                }

                if (intent.hasExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE")) {
                    String message = intent.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE");
                    mChatSendMessage = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", true);
                    boolean messageTechGoingForSMS = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", false);
                    // if we want to send the message
                    if (mChatSendMessage) {
                        mMessageToSendComposer = message;
                        if (messageTechGoingForSMS) {
                            mMessageTechToSendComposer = ChatMessage.Tech.TECH_XMS;
                        } else {
                            // if the message is forced to be sent via IM
                            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS")) {
                                mMessageTechToSendComposer = ChatMessage.Tech.TECH_IM;
                            } else {
                                // if there is an external action which is not on IM then send the message via XMSs
                                mMessageTechToSendComposer = (mTechForCurrentActionIsXMS != null && !mTechForCurrentActionIsXMS) ?
                                        ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS;
                            }
                        }
                    } else {
                        mMessageText = message;
                        setMessageText();
                    }
                }
            } else {
                if (mTechForCurrentActionIsXMS == null) {
                    mTechForCurrentActionIsXMS = mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS;
                }

                if (action.equals("com.ixvoza.messaging.intent.action.VCARD_SHARE")) {
                    mVcardController.handleExternalAction(intent, action, null, Boolean.TRUE.equals(mTechForCurrentActionIsXMS) ? "SMS" : null);
                } else {
                    mFileTransferController.handleExternalActions(intent, action, mTechForCurrentActionIsXMS);
                }
            }

            // Reset action
            intent.setAction(null);
        }
    }

    /**
     * Loads the conversation history, waiting for the history to be ready if needed
     */
    protected void loadHistory(final boolean withParticipantStatus) {
        if (HistoryAPI.getHistoryReady()) {
            loadHistory(withParticipantStatus, null);
        } else if (mHistoryReadyReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY");
            getActivity().getApplicationContext().registerReceiver(mHistoryReadyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadHistory(withParticipantStatus, null);
                }
            }, filter);
        }
    }

	/**
	 * Fetch history according to the {@link #mContactUri}
	 *
	 * @param withParticipantStatus
	 * 	true if is necessary to return status message, for example join and leave a conference
	 * @param runnable
	 * 	action to be performed after the task load history
	 */
	protected void loadHistory(final boolean withParticipantStatus, final IAction runnable) {
		// Load the call only if it is not a group chat
		boolean includeCall = !(this instanceof GroupChatFragment);

		HistoryFilter historyFilter = new HistoryFilter();
		historyFilter.setUri(mContactUri);
		historyFilter.setTypes(ChatManager.getInstanceInternal()
				.getHistoryFilter(withParticipantStatus, false, includeCall, false));
		if (includeCall) {
			historyFilter.setRelationTypes(ChatManager.getInstanceInternal()
					.getRelationTypesHistoryFilter());
		}

		historyFilter.setOffset(0L);
		// The count is never below MAX_MESSAGE_COUNT. After "load more" has raised
		// mCurrentNumberOfMessages above it, a reload fetches that many again, so the list does
		// not shrink back to one page.
		if (mCurrentNumberOfMessages < ChatController.MAX_MESSAGE_COUNT) {
			historyFilter.setCount(ChatController.MAX_MESSAGE_COUNT);
		} else {
			historyFilter.setCount(mCurrentNumberOfMessages);
		}

		// The flag is set before the asynchronous call. The callback clears it on every path,
		// including the early return.
		loadingHistory = true;
		final long initTime = System.currentTimeMillis();

		COMLibApp.comLibCoreInstance().apis().history().loadChat(new com.dortatra.wcl.api.HistoryAPI.ChatLoadedCallback() {
			@Override
			public void onChatLoaded(final List<HistoryEntry> messages) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
						TAG,
						"loadHistory | callback time=" + (System.currentTimeMillis() - initTime));
				// With no result or no adapter, only the flag is cleared. Queued pending messages
				// stay in the queue for a later load.
				if (messages == null || mAdapter == null) {
					// Reset attributes
					loadingHistory = false;
					return;
				}

				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
						"onHistoryLoaded message count=" + messages.size());

				boolean groupChat = GroupChatUtils.isGroupChatURI(mContactUri);

				// Add messages to the history list
				List<MessageItem2> items = new Vector<MessageItem2>();
				for (HistoryEntry next : messages) {
					items.add(MessageEntryFactory.createMessageEntry(mActivity,
							BaseChatFragment.this,
							next));
				}

				if (!groupChat) {
					// Store MMS of file transfer entries
					for (HistoryEntry next : messages) {
						// Type 2 entries carry a FileTransferInfo, which addMmsCache reads.
						if (next != null && next.getHistoryId().getEntryType() == 2) {
							addMmsCache(next);
						}
					}
				}

				// The adapter stacks the balloons and adds the separators.
				int offset = -1;

				// Set final list of messages to the chat's adapter
				mAdapter.setMessages(items, true);
				initialLoadDone = true;
				chatLoaded = true;

				// Reset attributes
				loadingHistory = false;

				// With no activity attached, nothing is merged or scrolled and the runnable is not
				// performed. When it is attached, the runnable may run before the posted block
				// does.
				if (mActivity != null) {
					final int finalOffset = offset;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Add pending messages to the adapter
							handlePendingMessages();

							// Select messages for delete and send
							selectForDeleteAfterLoadingHistory();
							sendMessage();

							// Check whether we need to display the "Load more" button (when chat history has reached its limit)
							if ((mCurrentNumberOfMessages == -1 && messages.size() == ChatController.MAX_MESSAGE_COUNT)
									|| (mCurrentNumberOfMessages != -1 && messages.size() == mCurrentNumberOfMessages)) {
								mNeedAddMore = true;
							}

							// This is stored only after the comparison above, so the next reload
							// is judged against the size of this load.
							mCurrentNumberOfMessages = messages.size();

							if (finalOffset != -1) {
								mFirstVisiblePosition = finalOffset;
								scrollConversation(3, true);
							} else {
								if (mFirstVisiblePosition == -1) {
									scrollConversation(1, true);
								} else {
									scrollConversation(3, true);
								}
							}

							setPendingTooltip();
						}
					});
					if (runnable != null) {
						runnable.performAction(null);
					}
				}
			}
		},
				mContactUri,
				historyFilter);
	}

	/**
	 * Method that performs the management of pending messages.
	 */
	private void handlePendingMessages() {
		// The queue is locked while it is drained, so entries queued concurrently wait until the
		// clear. pendingMessages and mAdapter must both be non-null here.
		synchronized (pendingMessages) {
			if (pendingMessages.size() > 0) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
						TAG,
						"onHistoryLoaded pendingMessages count=" + pendingMessages.size());
				for (Object entry : pendingMessages) {
					if (entry instanceof HistoryEntry) {
						mAdapter.updateOrAddEntry((HistoryEntry) entry, false);
					}
					else if (entry instanceof ChatMessageEntry) {
						mAdapter.updateOrAddMessage(((ChatMessageEntry) entry).getData());
					}
					else if (entry instanceof LocationEntry) {
						mAdapter.updateOrAddLocation(((LocationEntry) entry).getData(), false);
					}
					else if (entry instanceof FileTransferEntry) {
						mAdapter.updateOrAddFileTransfer(((FileTransferEntry) entry).getData(), false);
					}
					else if (entry instanceof GroupChatMessageEntry) {
						mAdapter.updateOrAddGroupChatMessage(((GroupChatMessageEntry) entry).getData(), false);
					}
				}

				// Separators are rebuilt once, after every pending entry has been merged.
				mAdapter.addSeparators();

				// The queue is cleared only after all entries were handed to the adapter.
				pendingMessages.clear();
			}
		}
	}

	/**
	 * Adds a separator before the first unread incoming message, holding the number of unread
	 * incoming messages.
	 *
	 * @param entries
	 * 	list of messages
	 * @return position of the separator, or -1 if there are no unread messages
	 */
	private int addMissedMessagesSeparator(Vector<MessageEntry> entries) {
		int cont = 0;
		int offset = -1;

		// Walking backwards leaves offset at the lowest index, which is the earliest unread
		// incoming message. cont counts every unread incoming message.
		for (int i = entries.size() - 1; i >= 0; i--) {
			MessageEntry entry = entries.get(i);
			// Rows without a message, such as separators, are neither counted nor chosen.
			if (entry.getMessage() == null) {
				continue;
			}
			Entry e = entries.get(i).getMessage().getEntry();
			if (e.isIncoming() && !(e.isDisplayed())) {
				cont++;
				offset = i;
			}
		}

		if (offset != -1) {
			// Inserting here shifts every later entry down by one position.
			entries.add(offset, new MessageEntryMissedMessagesSeparator(mActivity, cont));
			mScrollAtMissedMessagesSeparator = true;
		} else {
			mScrollAtMissedMessagesSeparator = false;
		}

		return offset;
	}

	/**
	 * Verifica as mensagens anteriores e seguintes a mensagem atual e a tecnica de stacking criando
	 * o Stackmode para a mensagem, de acordo com os intervalos de tempo configurados no modulo "Recent".
	 *
	 * @param entries
	 * 	lista das mensagens
	 */
	private void stackMessages(Vector<MessageEntry> entries) {
		// In delete mode the stack modes are left exactly as they were.
		if (!isInDeleteMode()) {
			int outgoing = ModuleManager.getIntArgumentByName("Recent", "outgoing_chat_stacking_time_range");
			int incoming = ModuleManager.getIntArgumentByName("Recent", "incoming_chat_stacking_time_range");

			// Example: a configured range of 5 minutes becomes 300000 ms.
			outgoing *= 60 * 1000; // minutes to millisecond
			incoming *= 60 * 1000; // minutes to millisecond

			// A single entry has no neighbour and is never stacked. The i == 0 branch relies on an
			// element at i + 1 existing.
			if (entries.size() > 1) {
				MessageEntry msgBefore, msgAfter;
				MessageEntry currentEntry;

				for (int i = 0; i < entries.size(); i++) {
					currentEntry = entries.elementAt(i);

					if (i == 0) {
						msgAfter = entries.elementAt(i + 1);
						// The time range is chosen by the direction of the current message, not of
						// its neighbour.
						int timeRange = currentEntry.isIncoming() ? incoming : outgoing;
						boolean bottom = isBottomStacked(currentEntry, msgAfter, timeRange);

						if (bottom) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.BOTTOM);
						}
					} else if (i == entries.size() - 1) {
						msgBefore = entries.elementAt(i - 1);
						int timeRange = currentEntry.isIncoming() ? incoming : outgoing;
						boolean top = isTopStacked(currentEntry, msgBefore, timeRange);

						if (top) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.TOP);
						}
					} else {
						msgBefore = entries.elementAt(i - 1);
						msgAfter = entries.elementAt(i + 1);
						int timeRange = currentEntry.isIncoming() ? incoming : outgoing;
						boolean top = isTopStacked(currentEntry, msgBefore, timeRange);
						boolean bottom = isBottomStacked(currentEntry, msgAfter, timeRange);

						// Modes are only ever set here, never cleared. An entry that stacks on
						// neither side keeps the mode it already had.
						if (top && bottom) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.TOP_BOTTOM);
						} else if (top) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.TOP);
						} else if (bottom) {
							currentEntry.setStackMode(MessageEntry.STACK_MODE.BOTTOM);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks if the message is stacked on top of the previous message in the history
	 * according to the time range of the stacking.
	 * 
	 * @param currentEntry
	 *            Stacked current message
	 * @param lastEntry
	 *            Previous message
	 * @param timeMinutes
	 *            Time range for the stacking check
	 * @return boolean value indicating whether it is stackable on top
	 */
	public boolean isTopStacked(MessageEntry currentEntry, MessageEntry lastEntry, int timeMinutes) {
		Entry currentMessage = currentEntry.getMessage().getEntry();
		Entry lastMessage = lastEntry.getMessage().getEntry();

		boolean bCurrentMessageIncoming = currentMessage.isIncoming();
		boolean bLastMessageIncoming = lastMessage.isIncoming();

		// Messages on different sides of the conversation never stack.
		boolean sameSide = (bCurrentMessageIncoming == bLastMessageIncoming);

		boolean rangeMessages = Utils.isHourRange(currentMessage.getTimestamp(),
				lastMessage.getTimestamp(),
				timeMinutes);

		boolean groupChat = this instanceof GroupChatFragment;

		boolean sameParticipant = true;

		// In group chats, neighbours stack only when they come from the same peer. When both
		// messages are outgoing, the peer is not compared.
		if ((bCurrentMessageIncoming || bLastMessageIncoming) && groupChat) {
			String peerCurrent = ChatUtils.getPeerFromEntry(currentMessage);
			String peerLast = ChatUtils.getPeerFromEntry(lastMessage);

			sameParticipant = peerCurrent.equals(peerLast);
		}

		return (sameSide && rangeMessages && sameParticipant);
	}

	/**
	 * Verifica o empilhamento da mensagem no modo bottom, ou seja, na parte inferior.
	 * 
	 * @param currentEntry
	 *            Mensagem atual a ser empilhada
	 * @param nextEntry
	 *            Segunda mensagem a ser empilhada
	 * @param timeMinutes
	 *            Tempo para verificacao do empilhamento
	 * @return valor boolean indicando se eh empilhavel na parte inferior
	 */
	public boolean isBottomStacked(MessageEntry currentEntry, MessageEntry nextEntry, int timeMinutes) {
		Entry currentMessage = currentEntry.getMessage().getEntry();
		Entry nextMessage = nextEntry.getMessage().getEntry();

		boolean bCurrentMessageIncoming = currentMessage.isIncoming();
		boolean bNextMessageIncoming = nextMessage.isIncoming();

		boolean sameSide = (bCurrentMessageIncoming == bNextMessageIncoming);

		boolean rangeMessages = Utils.isHourRange(currentMessage.getTimestamp(),
				nextMessage.getTimestamp(),
				timeMinutes);

		boolean groupChat = this instanceof GroupChatFragment;

		boolean sameParticipant = true;

		if ((bCurrentMessageIncoming || bNextMessageIncoming) && groupChat) {
			String current = ChatUtils.getPeerFromEntry(currentMessage);
			String next = ChatUtils.getPeerFromEntry(nextMessage);

			sameParticipant = current.equals(next);
		}

		return (sameSide && rangeMessages && sameParticipant);
	}

	/**
	 * Add the MMS cache.
	 * 
	 * @param message
	 *            FileTransfer object
	 */
	public void addMmsCache(HistoryEntry message) {
		if (message instanceof HistoryEntryData && ((HistoryEntryData) message).getData() instanceof FileTransferInfo) {
			addMmsCache(new FileTransferEntry((FileTransferInfo) ((HistoryEntryData) message).getData()));
		}
	}

	public void addMmsCache(Entry message) {
		// Callers must pass a FileTransferEntry, otherwise this cast throws ClassCastException.
		FileTransferEntry ft = (FileTransferEntry) message;
		// Only XMS or tech-less transfers are read back as MMS files.
		if (ft.getData().getTech() == FileTransferInfo.Tech.FT_TECH_XMS
				|| ft.getData().getTech() == FileTransferInfo.Tech.FT_TECH_NONE) {
			FileTransferInfo data = ft.getData();
			GenericPdu pdu = MmsConverter.fileToPdu(mActivity, FileStore.fullpath(data.getFilePath()));
			if (pdu != null) {
				// Parts are only parsed for outgoing MMS or for received ones that finished transferring
				MmsPartParser mmsPartParser = null;
				// Incoming MMS that have not finished transferring are cached with a null part
				// parser.
				if (!ft.isIncoming()
					|| data.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
					|| data.getState() == FileTransferInfo.State.FT_STATE_DELIVERED
					|| data.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED) {
					MultimediaMessagePdu multimediaMessagePdu;
					// A notification PDU returns without caching anything at all.
					if (pdu instanceof NotificationInd) {
						return;
					} else {
						if(!ft.isIncoming()) {
							// An outgoing PDU is expected to be a SendReq and an incoming one a
							// RetrieveConf. Any other PDU class throws on these casts.
							multimediaMessagePdu = (SendReq) pdu;
						} else {
							multimediaMessagePdu = (RetrieveConf) pdu;
						}

                        mmsPartParser = new MmsPartParser(multimediaMessagePdu,
                                data.getId(), data.isIncoming());
                    }
				}
				// The cache is keyed by transfer id, so a repeated id replaces the earlier
				// wrapper.
				if (mMmsCache != null) {
					mMmsCache.put(data.getId(), new MmsMessage(pdu, mmsPartParser));
				}
			}
		}
	}

	/**
	 * Returns the MMS cache.
	 *
	 * @param id
	 *            id mms cache
	 */
	public MmsMessage getMmsCache(int id) {
		// Returns null for an id that was never cached.
		return mMmsCache.get(id);
	}

	/**
	 * This method loads more chat messages into the chat list
	 */
	public void loadMoreRecents() {
		HistoryFilter historyFilter = new HistoryFilter();
		historyFilter.setUri(mContactUri);

		if (this instanceof GroupChatFragment) {
			GroupChatInfo.GroupChatType chatType = ((GroupChatFragment) this).getGroupChatInfo().getType();
			historyFilter.setTypes(ChatManager.getInstanceInternal()
					.getHistoryFilter(chatType != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST,
							false,
							false,
							false));
		} else {
			historyFilter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(true, false, true, false));
			historyFilter.setRelationTypes(ChatManager.getInstanceInternal()
					.getRelationTypesHistoryFilter());
		}

		// The next page starts after the messages the adapter already holds.
		historyFilter.setOffset(mAdapter.getMessagesCount());
		historyFilter.setCount(ChatController.MAX_MESSAGE_COUNT);

		final long initTime = System.currentTimeMillis();

		COMLibApp.comLibCoreInstance().apis().history().loadChat(new com.dortatra.wcl.api.HistoryAPI.ChatLoadedCallback() {

			@Override
			public void onChatLoaded(final List<HistoryEntry> messages) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
						TAG,
						"loadMoreRecents | callback time=" + (System.currentTimeMillis() - initTime));
				if (messages == null || mAdapter == null) {
					return;
				}

				boolean groupChat = GroupChatUtils.isGroupChatURI(mContactUri);

				// Handles MMSs if chat is not a group chat
				if (!groupChat) {
					for (HistoryEntry next : messages) {
						if (next.getHistoryId().getEntryType() == 2) {
							addMmsCache(next);
						}
					}
				}

				// Update number of loaded messages
				mCurrentNumberOfMessages += messages.size();

				// Keep the current number of items in the adapter
				final int lastCounter = mAdapter.getCount();

				// Sort messages
				Collections.sort(messages, ChatUtils.getEntryDescendingOrderComparator());

				if (mActivity != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mAdapter != null) {
								// Check whether this list contains a "Load More" button. If so, then we must remove it.
								if (mAdapter.getCount() > 0) {
									MessageItem2 obj = mAdapter.getItem(0);
									if (!(obj instanceof LoadMoreItem)) {
										for (MessageItem2 entry : mAdapter.getConversationMessages()) {
											if (entry instanceof LoadMoreItem) {
												mAdapter.removeMessageEntry(entry);
												break;
											}
										}
									} else {
										mAdapter.removeMessageEntry(obj);
									}
								}

								// As we are adding more recent messages to the beginning of the list, we must
								// check whether the first item in the list (before adding new items) is a date,
								// otherwise we must remove it. Later, a new one is computed.
								if (mAdapter.getCount() > 0) {
									// A leading date separator is dropped because prepended
									// messages can change it. addSeparators recomputes it.
									MessageItem2 obj = mAdapter.getItem(0);
									if(obj instanceof SeparatorItem) {
										mAdapter.removeMessageEntry(obj);
									}
								}

								// Add items to adapter
								for (HistoryEntry entry : messages) {
									// The adapter picks the balloon for each entry type; group
									// participant events get their own row.
									if (entry.getHistoryId().getEntryType() == 1024) {
										mAdapter.addGroupChatParticipantEvent(entry);
									} else {
										mAdapter.updateOrAddEntry(entry, false);
									}
								}

								// When pending messages exist, handlePendingMessages adds the
								// separators itself, so they are not added twice.
								if (pendingMessages.isEmpty()) {
									mAdapter.addSeparators();
								} else {
									handlePendingMessages();
								}

								// Check whether this is a list with the maximum number of entries.
								// If so, we must add a "Load More" button so that the user can
								// load more messages from the history.
								if (messages.size() == ChatController.MAX_MESSAGE_COUNT) {
									mAdapter.addLoadMore();
								}

								// Select messages for delete and send
								selectForDeleteAfterLoadingHistory();

								// Number of items added to the list, used as the new selection
								int offset = mAdapter.getCount() - lastCounter;
								if(offset != -1) {
									mFirstVisiblePosition = offset;
									mConversationList.setSelection(offset);
								}
							}
						}
					});
				}
			}
		}, mContactUri, historyFilter);
	}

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
        // The activity then leaves this result to the fragment (see BaseChatActivity.onActivityResult).
        processedActivityResult = true;
        // The tech is decided once. SMS or MMS gives true, and any other tech gives false.
        if (mTechForCurrentActionIsXMS == null) {
            mTechForCurrentActionIsXMS = mTechType == ChatUtils.TECH_TYPE.TECH_SMS
                    || mTechType == ChatUtils.TECH_TYPE.TECH_MMS;
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onActivityResult techForCurrentActionIsXMS:" + mTechForCurrentActionIsXMS);
        // Known request codes are routed to the controller that started the request. Every other
        // code goes to the subclass through activityResult.
        switch (requestCode) {
            case Values.REQUEST_CODE_CAMERA_PICTURE:
            case Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM:
            case Values.REQUEST_CODE_CAMERA_VIDEO:
            case Values.REQUEST_CODE_CAMERA_VIDEO_CUSTOM:
            case Values.REQUEST_CODE_SELECT_FILE:
            case Values.REQUEST_CODE_AUDIO_RECORDER:
            case Values.REQUEST_CODE_PICK_STICKER:
            case Values.REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE:
            case Values.REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO:
                // Cleared for every file transfer result, cancelled ones included.
                mCameraShareStarted = false;
                mFileTransferController.handleActivityResult(requestCode, resultCode, data, mTechForCurrentActionIsXMS);
                break;
            case 8:
                mLocationController.handleActivityResult(requestCode, resultCode, data, mContactUri, mTechForCurrentActionIsXMS);
                break;
            case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD:
                mVcardController.handleActivityResult(requestCode, resultCode, data, mContactUri);
                break;
            case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD:
                if (resultCode == Activity.RESULT_OK) {
                    URI number = (URI) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
                    handleForwardNumber(number);
                }
                break;
            case Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    String backgroundPath = Utils.getFilePathFromGalleryUri(uri);
                    // When no file path can be resolved from the gallery URI, the item goes to
                    // file transfer instead of the background picker. Otherwise the crop receives
                    // the resolved path.
                    if ((backgroundPath == null) && (uri != null)) {
                        mFileTransferController.handleGalleryFile(uri, mTechForCurrentActionIsXMS, Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK);
                    } else if (uri != null) {
                        mChatBackgroundController.handleSelectedChatBackgroundToCrop(this,
                                mContactUri.getUsername(), backgroundPath);
                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.chat_open_file_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case Values.REQUEST_CODE_BACKGROUND_CAMERA_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The background image is read from a fixed file name in the temporary files
                    // directory.
                    String path = StorageManager.getInstance().getTemporaryFilesPath() + "temp_background";
                    mChatBackgroundController.handleSelectedChatBackgroundToCrop(this, mContactUri.getUsername(),
                            path, getString(R.string.chat_background_retake));
                }
                break;
            case Values.REQUEST_CODE_BACKGROUND_CROP:
                // Activity.RESULT_FIRST_USER, not RESULT_OK: only that result restarts
                // the background pick.
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    mChatBackgroundController.restartPickBackground(this);
                }
                break;
            case Values.REQUEST_CODE_WALLPAPER_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    String backgroundPath = data
                            .getStringExtra("com.ixvoza.messaging.intent.extra.FILE_PATH");
                    mChatBackgroundController.handleSelectedChatBackground(mActivity, backgroundPath,
                            mContactUri.getUsername(), true);
                }
                break;
            case 58:
                if (resultCode == Activity.RESULT_OK) {
                    handleCloudStorageFiles(data.getParcelableArrayExtra("EXTRA_CHOOSER_RESULTS"));
                }
                break;
            default:
                // Calls the implementation class
                activityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Sends the files chosen in the cloud storage chooser: a downloaded file that may go by MMS is
     * shared as a file in an SMS/MMS chat, any other goes as its link.
     */
    private void handleCloudStorageFiles(Parcelable[] results) {
        for (Parcelable result : results) {
            new DownloadDropboxThumbnailTask(new DropboxHelper.FileEntry((Bundle) result), new DropboxFileInfoCallback() {
                @Override
                public void onFinish(final DropboxFileInfo info) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CloudStorage cloudStorage = CloudStorageManager.getInstance();
                            if (mTechForCurrentActionIsXMS && cloudStorage.canBeSentByMMS(info, AppUtils.getMCC())) {
                                FileStorePath path = new FileStorePath(info.getFileUrl(), FileStorePath.View.ORIGINAL);
                                path.setTempFilename(info.getName());
                                mFileTransferController.handleFileTransfer(FileStore.fullpath(path), true);
                            } else {
                                mChatController.sendTextMessage(cloudStorage.getMessageToSend(mActivity, info),
                                        mTechForCurrentActionIsXMS ? ChatMessage.Tech.TECH_XMS : ChatMessage.Tech.TECH_IM);
                            }
                        }
                    });
                }
            }).execute();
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
        // The chat screens use the input, the send toggle and the emoticon toggle of this layout.
        messageInput = inputMessage;
        capabilitiesToggle = (InputCapabilitiesToggle) view.findViewById(R.id.iv_send_button);
        avatarView = (ImageView) view.findViewById(R.id.iv_emoticon_toggle);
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

            public void onLayoutSizeChanged(int left, int top, int right, int bottom) {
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
     * keyboard height saved for the orientation is used, else the fixed dimension.
     */
    protected void setEmoticonKeyboardSize() {
        if (mKeyboardHeight > 0 &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mEmoticonGrid.setLayoutHeight(mKeyboardHeight);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mKeyboardWidth > 0) {
                mEmoticonGrid.setLayoutHeight(mKeyboardWidth);
            } else {
                mEmoticonGrid.setLayoutHeight(mEmoticonGrid.getEmoticonGridHeight());
            }
        } else {
            mEmoticonGrid.setLayoutHeight(mEmoticonGrid.getEmoticonGridHeight());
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
    protected void showSoftKeyboard() {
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
                    if (objEntry instanceof TypingIndicatorRenderer) {
                        ((TypingIndicatorRenderer) objEntry).setVisible(true);
                        ((TypingIndicatorRenderer) objEntry).setIsTypingMessage(typingParticipants, typingText);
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
                    if (obj instanceof TypingIndicatorRenderer) {
                        ((TypingIndicatorRenderer) obj).setVisible(false);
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
		STICKER
	}

	private View.OnClickListener createSendButtonClickListener(final FontEditText inputMessage) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only SMS and MMS need the default SMS app, so other tech types always reach
				// sendMessageListener.
				if ((mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS) && !KitKatHelper.isDefaultSmsApp(mActivity)) {
					// User tried to send a (M)SMS but the app isn't the default SMS application - show a warning
					showKitKatWarningTooltip(true);
				}
				else {
					// Send message
					sendMessageListener(inputMessage);
				}
			}
		};
	}
	
	private void sendMessageListener(FontEditText inputMessage) {
		if (mCurrentInputComposerType == InputComposer.TEXT) {
			sendMessage(inputMessage);
		} else {
			// Stickers skip the file size check; any other file over the limit is silently not
			// sent, though the button appearance is still refreshed.
			if (mFileTransferController.fileSizeIsAllowed() || mFileTransferController.getShareAction() == ShareAction.STICKER) {
				sendFileTransfer();
			}
		}
		// Update the send button appearance
		setSendButtonAppearance();
		
		//Update the list of recent emoticons
		if(!(this instanceof MessageComposerFragment) && mEmoticonGrid.getVisibility() == View.VISIBLE){				
			mEmoticonGrid.updateRecents();
		}
	}
	
	protected void updateRecentEmoticons (String recent){
		EmoticonManager.getInstance(mActivity).updateListOfRecentEmoticons(recent);
		mEmoticonGrid.setRecentEmoticonsChanged(true);
		
		//Refresh the recents if the emoticon panel is showing outside the message composer
		if (!(this instanceof MessageComposerFragment) && mEmoticonGrid.getVisibility() == View.VISIBLE) {
			mEmoticonGrid.updateRecents();
		}
	}
	
	/**
	 * This listener is used to switch between the keyboard and the emoticon panel
	 * 
	 * @return listener
	 */
	protected View.OnClickListener listEmoticonsButtonClickListener(final FontEditText inputMessage) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Focus is taken first so the focus listener does not hide the grid while the
				// keyboard is swapped for it.
				inputMessage.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				boolean showEmoticonKeyboard = false;
				if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
					mEmoticonGrid.setVisibility(View.GONE);
					imm.showSoftInput(inputMessage, 0);
					updateRolloutPluginLayout();
				} else {
					// This flag is consumed by the next keyboard layout change, which shows the
					// grid once the keyboard has gone.
					mShowEmoticonKeyboard = true;
					showEmoticonKeyboard = true;
					imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);
					updateRolloutPluginLayout(true);
					// With the keyboard already hidden no layout change will follow, so the grid
					// is shown here instead of waiting for the flag.
					if (!mKeyboardIsVisible) {
						mEmoticonGrid.setVisibility(View.VISIBLE);
						inputMessage.requestFocus();
						mEmoticonGrid.updateRecents();
						updateOrientationLayout(getResources().getConfiguration(), true);
						mConversationList.post(new Runnable() {
							@Override
							public void run() {
								scrollConversation(1, true);
							}
						});
						hideQuickShare(false);
					}
				}
				updateEmoticonButtonBackgroundResource(showEmoticonKeyboard);
				setEmoticonKeyboardSize();
			}
		};
	}
	
	/**
	 * Listener attached to work on Write field focus
	 * 
	 * @return listener
	 */
	private View.OnFocusChangeListener createInputMessageFocusChangeListener() {
		return new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus keeps the grid while an emoticon switch is pending, during file
				// transfer composing, or for a sticker.
				if (!hasFocus && !mShowEmoticonKeyboard && mCurrentInputComposerType != InputComposer.FILE_TRANSFER && mFileTransferController.getShareAction() != ShareAction.STICKER) {
					mEmoticonGrid.setVisibility(View.GONE);
					updateEmoticonButtonBackgroundResource(false);
				}
				if (hasFocus) {
					hideQuickShare(false);
				}
			}
		};
	}
	
	/**
	 * Listener attached to work on Write field on touch
	 * 
	 * @return listener
	 */
	private View.OnTouchListener createInputMessageTouchListener(final GestureDetector gestureListener) {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mEmoticonGrid.setVisibility(View.GONE);
				}
				updateEmoticonButtonBackgroundResource(false);
				gestureListener.onTouchEvent(event);
				// Returning false lets the edit text still handle the touch, so the cursor and
				// focus behave normally.
				return false;
			}
		};
	}
	
	/**
	 * Detects flings: a downward fling with an empty input counts as an empty space click,
	 * an upward fling closes the expanded chat head
	 * 
	 * @return Gesture Detector
	 */
	private GestureDetector createGestDetector() {
		return new GestureDetector(mActivity, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(final MotionEvent event) {
				return true;
			}

			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
				if (mActivity != null) {
					// On a downward fling, treat it as an empty space click when there is no input
					if ((e2.getY() - e1.getY()) > 10 && Math.abs(velocityX) > 10) {
						// The 100 ms delay runs the check after the tap is handled; mActivity and
						// the view are checked again because the fragment may have gone meanwhile.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (mActivity != null) {
									mActivity.runOnUiThread(new Runnable() {										
										@Override
										public void run() {
											View view = getView();
											if (view != null) {
												FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);
												if (TextUtils.isEmpty(inputMessage.getText())) {
													emptySpaceClicked();
												}
											}
										}
									});
								}
							}
						}, 100);
						return true;
					} else if (velocityY < -100.f){
						 handler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									if (mActivity != null) {
										mActivity.runOnUiThread(new Runnable() {										
											@Override
											public void run() {
												if(mActivity instanceof ChatHeadExpandedActivity) {
													mActivity.finish();
												}
											}
										});
									}
								}
							}, 100);
						 return true;
					}
				}
				return false;
			}

			@Override
			public void onLongPress(final MotionEvent event) {
				//Nothing to do
			}

			@Override
			public boolean onScroll(final MotionEvent event0, final MotionEvent event1, float velocitiyX, float velocitiyY) {
				return true;
			}

			@Override
			public void onShowPress(final MotionEvent event) {
				//Nothing to do
			}

			@Override
			public boolean onSingleTapUp(final MotionEvent event) {
				return true;
			}
		});
	}
	
	/**
	 * Updates the chat layout when the soft keyboard is shown or hidden
	 * 
	 * @param height new height of the layout
	 * @param oldh previous height of the layout
	 */
	@SuppressWarnings("deprecation")
	private void onSoftKeyboardVisibilityChanged(int height, int oldh) {
		// This also refreshes mActivity as a side effect of the check.
		if (!isDetachedFromActivity() && (mActivity = getActivity()) != null) {
			mScreenWidth = Utils.getDisplayDimensions(mActivity)[0];
			mScreenHeight = Utils.getDisplayDimensions(mActivity)[1];
			// Available height is display height minus status bar, action bar and, in chat heads,
			// the top list wrapper.
			mScreenHeight = mScreenHeight - Utils.getStatusBarHeight(mActivity);
			final int actionBarMinHeight = (int) getResources().getDimension(R.dimen.action_bar_default_height);
			mScreenHeight -= actionBarMinHeight;
			
			if(mActivity instanceof ChatHeadExpandedActivity) {
				View chatHeadTop = mActivity.findViewById(R.id.ll_chat_head_list_wrapper);
				if(chatHeadTop != null)
					mScreenHeight -= chatHeadTop.getHeight();
			}

			// A layout more than 100 dp shorter than the available height means the keyboard is
			// open. For example at density 2 with 1758 px available, heights below 1558 count as
			// open.
			if (height < mScreenHeight - 100 * getResources().getDisplayMetrics().density) {
				// Update the layout for the open keyboard
				updateOrientationLayout(getResources().getConfiguration(), true);  
				
				if (!mKeyboardIsVisible) {
					ViewTreeObserver viewTreeObserver = mConversationList.getViewTreeObserver();
					if (viewTreeObserver != null)
						viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								// This listener scrolls on every layout pass until the posted
								// removal runs, so the list stays at the bottom while the keyboard
								// animates in.
								scrollConversation(1, true);
								if (mConversationList != null) {
									final ViewTreeObserver.OnGlobalLayoutListener listener = this;
									mConversationList.post(new Runnable() {
										@Override
										public void run() {
											if (mConversationList != null)
												Utils.removeOnGlobalLayoutListener(mConversationList.getViewTreeObserver(), listener);
										}
									});
								}
								mFirstVisiblePosition = -1;
							}
						});
					mKeyboardIsVisible = true;

					// Size is only taken when the keyboard first opens and the layout shrank by at
					// least 100 dp; portrait fills mKeyboardHeight, landscape fills
					// mKeyboardWidth.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (oldh - height) >= 100 * getResources().getDisplayMetrics().density)
						mKeyboardHeight = oldh - height;
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (oldh - height) >= 100 * getResources().getDisplayMetrics().density)
						mKeyboardWidth = oldh - height;
					// The keyboard's height is saved for each orientation separately; the emoticon grid takes it.
					if ((oldh - height) >= 100 * getResources().getDisplayMetrics().density)
						Preferences.setKeyboardHeight(getResources().getConfiguration().orientation, oldh - height);
				}
			} else {
				// When the keyboard closes only to make room for the emoticon grid, the layout is
				// kept as it is and quick share stays hidden.
				if (!mShowEmoticonKeyboard) {
					updateOrientationLayout(getResources().getConfiguration(), false);
					// Keyboard soft is closed, show quick share
					showQuickShare(true);
					
					updateRolloutPluginLayout();
				}

				mKeyboardIsVisible = false;
			}

			// The comparison is strict, so a height exactly at the threshold counts as closed
			// above but clears mShowSoftKeyboard here.
			if ((height > mScreenHeight - 100 * getResources().getDisplayMetrics().density)) {
				if (!mShowEmoticonKeyboard && !mShowSoftKeyboard) {
					mConversationList.post(new Runnable() {
						@Override
						public void run() {
							if (mActivity != null) {
								int screenHeight = Utils.getDisplayDimensions(mActivity)[1];
								
								if(mActivity instanceof ChatHeadExpandedActivity) {
									View chatHeadTop = mActivity.findViewById(R.id.ll_chat_head_list_wrapper);
									if(chatHeadTop != null)
										screenHeight -= mActivity.findViewById(R.id.ll_chat_head_list_wrapper).getHeight();
								}
								int rolloutHeight = 0;
								View view = getView() == null ? null : getView().getRootView();
								if (view != null) {
									View rolloutView = view.findViewById(R.id.ll_status_rollout);
									if (rolloutView != null) {
										rolloutHeight = rolloutView.getHeight();
									}
								}
								// The list must fit above 100 dp, the status bar, a 24 dp margin,
								// the status rollout and the plugin rollout; if it is taller,
								// focus is dropped unless it was requested.
								float value = (screenHeight 
										- 100 * getResources().getDisplayMetrics().density 
										- Utils.getStatusBarHeight(getActivity()) 
										- Utils.convertDpToPixel(getActivity(), 24) 
										- rolloutHeight - getHeightPluginRollout());
								if (mConversationList.getHeight() > value && !mRequestedFocus) {
									removeInputFocus();
								}
							}
						}
					});
				}
			} else {
				mShowSoftKeyboard = false;
			}

			// mShowEmoticonKeyboard is handled once: the keyboard is marked hidden and the grid is
			// posted to show after this layout pass.
			if (mShowEmoticonKeyboard) {
				mKeyboardIsVisible = false;

				mEmoticonGrid.updateRecents();
				mShowEmoticonKeyboard = false;

				updateEmoticonButtonBackgroundResource(true);				

				mEmoticonGrid.post(new Runnable() {
					@Override
					public void run() {
						mEmoticonGrid.setVisibility(View.VISIBLE);
						updateRolloutPluginLayout(true);

						if (getView() != null) {
							getView().findViewById(R.id.et_chat_input_message).requestFocus();
						}

						ViewTreeObserver observer = mConversationList.getViewTreeObserver();
						if (observer != null) {
							observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

								@SuppressWarnings("deprecation")
								@Override
								public void onGlobalLayout() {
									scrollConversation(1, true);
									final ViewTreeObserver.OnGlobalLayoutListener listener = this;
									mConversationList.post(new Runnable() {
										@Override
										public void run() {
											if (mConversationList != null)
												Utils.removeOnGlobalLayoutListener(mConversationList.getViewTreeObserver(), listener);
										}
									});
									mFirstVisiblePosition = -1;
								}
							});
						}

					}
				});
				
				if(getActivity() instanceof ChatHeadExpandedActivity && getView() != null) {
					FontEditText inputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
					inputMessage.requestFocus();
				}
				hideQuickShare(false);
				updateRolloutPluginLayout(true);
			}

			if (mKeyboardIsVisible) {
				hideQuickShare(false);
				updateRolloutPluginLayout(true);
			}
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "onSoftKeyboardVisibilityChanged - isDetachedFromActivity");
		}
	}

	/**
	 * Only SingleChatFragment has a plugin rollout; any other subclass counts it as 0.
	 */
	private float getHeightPluginRollout() {
		if (this instanceof SingleChatFragment) {
			return ((SingleChatFragment) this).getPluginRolloutHeight();
		}
		else {
			return 0;
		}
	}

	protected void updateRolloutPluginLayout() {
		boolean isKeyboardVisible = false;
		// An open emoticon grid counts as a visible keyboard for the plugin rollout layout.
		if ((mEmoticonGrid != null && mEmoticonGrid.getVisibility() == View.VISIBLE) || mKeyboardIsVisible) {
			isKeyboardVisible = true;
		}
		if (this instanceof SingleChatFragment) {
			((SingleChatFragment) this).updatePluginRolloutLayout(isKeyboardVisible);
		}
	}

	protected void updateRolloutPluginLayout(boolean isKeyboardVisible) {
		if (this instanceof SingleChatFragment) {
			((SingleChatFragment) this).updatePluginRolloutLayout(isKeyboardVisible);
		}
	}
	
	/**
	 * Composer variant: measures once from the visible window frame, then uses the same 100 dp
	 * threshold less the status bar and a 24 dp margin.
	 */
	private void onSoftKeyboardVisibilityChangedComposer(int height, int oldh) {
		if (isDetachedFromActivity() == false && (mActivity = getActivity()) != null && getView() != null) {
			if (mScreenHeight == -1 || mScreenHeight == 0) {
				CustomRelativeLayout chatScreen = (CustomRelativeLayout) getView().findViewById(R.id.rl_chat_create_screen);
				Rect visibleFrame = new Rect();
				chatScreen.getWindowVisibleDisplayFrame(visibleFrame);
				mScreenHeight = visibleFrame.bottom - visibleFrame.top;
				
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					mScreenWidth = Utils.getDisplayDimensions(mActivity)[0];
				else
					mScreenWidth = Utils.getDisplayDimensions(mActivity)[1];
			}
			
			int value;
			// Landscape compares against mScreenWidth, which was filled from the display dimension
			// at index 1.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				value = mScreenHeight-Utils.getStatusBarHeight(getActivity())-(int) Utils.convertDpToPixel(getActivity(), 24);
			else
				value = mScreenWidth-Utils.getStatusBarHeight(getActivity())-(int) Utils.convertDpToPixel(getActivity(), 24);
			
			if(height < value - 100*this.getResources().getDisplayMetrics().density){
				// keyboard soft is open
				if (!mKeyboardIsVisible) {			
					mKeyboardIsVisible = true;
		
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (oldh - height) >= 100 * this.getResources().getDisplayMetrics().density )
						mKeyboardHeight = oldh - height;
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (oldh - height) >= 100 * this.getResources().getDisplayMetrics().density )
						mKeyboardWidth = oldh - height;
					if ((oldh - height) >= 100 * this.getResources().getDisplayMetrics().density)
						Preferences.setKeyboardHeight(getResources().getConfiguration().orientation, oldh - height);
				}			
			}
			else{
				mKeyboardIsVisible = false;
			}
			
			if ((height > value - 100*this.getResources().getDisplayMetrics().density)) {
				// Unlike the chat variant, focus is dropped at once without measuring the list.
				if (!mShowEmoticonKeyboard && !mShowSoftKeyboard)
					 removeInputFocus();
			} else {
				mShowSoftKeyboard = false;
			}

			if (mShowEmoticonKeyboard) {
				mKeyboardIsVisible = false;
				
				mEmoticonGrid.updateRecents();
				mShowEmoticonKeyboard = false;
				
				updateEmoticonButtonBackgroundResource(true);		
				
				mEmoticonGrid.post(new Runnable() {			
					@Override
					public void run() {
						mEmoticonGrid.setVisibility(View.VISIBLE);
						
						// The message composer does not take focus back when the grid appears.
						if (!(BaseChatFragment.this instanceof MessageComposerFragment))
							getView().findViewById(R.id.et_chat_input_message).requestFocus();
					}
				});
			}
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "onSoftKeyboardVisibilityChanged - isDetachedFromActivity");
		}
	}
	
	/**
	 * @return true if the fragment is detached from its activity
	 */
	private boolean isDetachedFromActivity() {
		// Callers also check getActivity, because isDetached alone is false before the first
		// attach and after removal.
		return isDetached();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Started activity (waiting for result).");
		
		// The tech in use at launch is kept so the result is handled with it even if mTechType
		// changes before the result arrives.
		mTechForCurrentActionIsXMS = (mTechType == (ChatUtils.TECH_TYPE.TECH_SMS) || mTechType == (ChatUtils.TECH_TYPE.TECH_MMS));
		
		super.startActivityForResult(intent, requestCode);
	}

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
                // Gallery, image, video, audio pick and generic file picks all use
                // REQUEST_CODE_SELECT_FILE, so the result handler cannot tell them apart by code.
                startActivityForResult(IntentCreator.openFile(), Values.REQUEST_CODE_SELECT_FILE);
                break;
            case AUDIO:
                mFileTransferController.startAudioRecorder(mActivity, mmsMode);
                break;
            case IMAGE_FILE:
                startActivityForResult(IntentCreator.openImageFile(), Values.REQUEST_CODE_SELECT_FILE);
                break;
            case VIDEO_FILE:
                startActivityForResult(IntentCreator.openVideoFile(), Values.REQUEST_CODE_SELECT_FILE);
                break;
            case AUDIO_FILE:
                showShareAudioDialog();
                break;
            case FILE:
                startActivityForResult(IntentCreator.openFile(), Values.REQUEST_CODE_SELECT_FILE);
                break;
            case VCARD:
                startActivityForResult(IntentCreator.pickContact(mActivity), Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD);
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
                startActivityForResult(IntentCreator.startAudioPick(mActivity), Values.REQUEST_CODE_SELECT_FILE);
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

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Returning false leaves the long click unconsumed. Subclasses override this to handle it.
        return false;
    }

    @Override
    public void quickShareVideoPressed(final View context)
    {
        // Tooltips are only shown when hosted by BaseChatActivity. Otherwise the press is ignored.
        if (mActivity instanceof BaseChatActivity)
        {
            ((BaseChatActivity) mActivity).showQuickShareTooltip(
                    BaseChatActivity.QUICK_SHARE_TOOLTIPS.VIDEO);
        }
    }

    @Override
    public void quickSharePhotoPressed(final View context)
    {
        if (mActivity instanceof BaseChatActivity)
        {
            ((BaseChatActivity) mActivity).showQuickShareTooltip(
                    BaseChatActivity.QUICK_SHARE_TOOLTIPS.PHOTO);
        }
    }

    @Override
    public void onQuickShareModeChanged(boolean extended)
    {
        View view = getView();
        if (view != null)
        {
            LinearLayout inputWrapperLayout = (LinearLayout) view.findViewById(R.id.input_wrapper);
            if (inputWrapperLayout != null)
            {
                // Extended quick share mode takes over the input area, so the text input is hidden
                // and shown again when the mode collapses.
                inputWrapperLayout.setVisibility(extended ? View.GONE : View.VISIBLE);
            }

            if (!extended && mConversationList != null)
            {
                // The scroll is posted so it runs after the layout change from showing the input
                // wrapper again.
                mConversationList.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollConversation(1, false);
                    }
                });
            }
        }
    }

    /**
     * Sends the recorded quick share audio, or adds it as a preview when not in chat mode
     */
    private void sendQuickShareAudio()
    {
        // The media source is recorded before sending. mContactUri must be set.
        FileTransferManager.getInstance().addFileTransferMediaSource(mContactUri.getUsername(),
                "client-quickshare-audio");
        // Only chat technology sends the audio at once. Any other type attaches it as a preview
        // for the user to send.
        if (mTechType == ChatUtils.TECH_TYPE.TECH_CHAT)
        {
            sendFileTransfer(mAudioFilePath, ShareAction.AUDIO_FILE);
            setSendButtonAppearance();
        }
        else
        {
            addFilePreview(mAudioFilePath, false);
        }
    }

    /**
     * Creates a tooltip balloon to be added to the Oobe
     *
     * @return An oobe tooltip balloon to show
     */
    protected OobeTourBalloon createQuickShareTooltipBalloon()
    {
        final View view = getView();
        if (view != null)
        {
            // Try to find the audio icon
            final View audioIcon = view.findViewById(R.id.iv_audio_icon);
            OobeTourBalloon balloon = null;
            // Returns null unless the quick share view is visible and the audio icon exists.
            if (mQuickShareView != null && mQuickShareView.getVisibility() == View.VISIBLE &&
                    audioIcon != null)
            {
                // Add the Quick Share tooltip over the audio icon
                balloon = new OobeTourBalloon(mActivity,
                        mActivity.getString(R.string.quick_share_tooltip), audioIcon,
                        OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER,
                        "should_show_quick_share_tooltip");
            }
            return balloon;
        }

        return null;
    }

    /**
     * Displays the first time audio recording tooltip
     *
     * @param activity                The activity that calls the method
     * @param audioView               the popup view
     * @param setSharedPreferences    true if the shared preference should be saved
     * @param shouldAddOnDismissEvent whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    public void showQuickShareAudioTooltip(final Activity activity, final View audioView,
            final boolean setSharedPreferences, boolean shouldAddOnDismissEvent)
    {
        // Check if it was shown
        if (setSharedPreferences && Preferences.getBoolean(activity,
                "should_show_quick_share_audio_tooltip", false))
        {
            // Already shown. Return
            return;
        }

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = new OobeTourBalloon(mActivity,
                mActivity.getString(R.string.quick_share_audio_tooltip), audioView,
                OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER,
                setSharedPreferences ? "should_show_quick_share_audio_tooltip" : null);
        balloons.add(balloon);

        IAction onDismissAction = null;

        if (shouldAddOnDismissEvent)
        {
            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The retry happens only while the stored flag is still false. Unlike the
                    // first check, this happens whatever setSharedPreferences was, and the retry
                    // passes false so it registers no further listener.
                    if (activity != null)
                    {
                        if (!Preferences.getBoolean(activity,
                                "should_show_quick_share_audio_tooltip", false))
                        {
                            showQuickShareAudioTooltip(activity, audioView,
                                    setSharedPreferences, false);
                        }
                    }
                }
            };

            final ViewTreeObserver viewTreeObserver = audioView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(listener);

            onDismissAction = new IAction()
            {
                @Override
                public int getDrawable()
                {
                    return 0;
                }

                @Override
                public void performAction(View view)
                {
                    // The dismiss action is the only place this listener is removed. Without it
                    // the tooltip would be re-shown on every layout pass.
                    Utils.removeOnGlobalLayoutListener(audioView.getViewTreeObserver(), listener);
                }
            };
        }

        addBalloonsToOobeDialog(balloons, true, onDismissAction);
    }


    /**
     * Tooltip to notify the user he can insert SMS-Links into the message field
     *
     * @param activity                The activity that calls the method
     * @param setSharedPreferences    true if the shared preference should be saved
     * @param shouldAddOnDismissEvent Whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    protected void showSmsLinkTooltip(final Activity activity, boolean setSharedPreferences,
            boolean shouldAddOnDismissEvent)
    {

        if (setSharedPreferences && Preferences.getBoolean(activity,
                "should_show_sms_link_tooltip", false))
        {
            // Already shown. Return
            return;
        }

        // Already shown overlayed dialog
        if (mAlreadyShownOverlayedDialog)
        {
            return;
        }

        // Already showing overlayed dialog
        if (isOverlayedOobeTourShowing())
        {
            return;
        }

        // Check if other tooltip is visible
        if ((mActivity instanceof BaseChatActivity) &&
                (((BaseChatActivity) mActivity).isQuickShareTooltipsVisible() ||
                        ((BaseChatActivity) mActivity).isSharedContentVisible()))
        {
            return;
        }

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = createSmsLinkTooltipBalloon();
        final View view = getShareView();
        // Both a balloon and an anchor are required. In either orientation they can be null, and
        // then nothing is shown and no listener is registered.
        if (balloon != null && view != null)
        {

            if (setSharedPreferences)
            {
                balloon.setPreference("should_show_sms_link_tooltip");
            }

            balloons.add(balloon);

            IAction onDismissAction = null;

            if (shouldAddOnDismissEvent)
            {
                final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (activity != null)
                        {
                            // The retry passes false, so it never registers a second listener. The
                            // first listener is removed only by the dismiss action.
                            showSmsLinkTooltip(activity, setSharedPreferences, false);
                        }
                    }
                };

                final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(listener);

                onDismissAction = new IAction()
                {
                    @Override
                    public int getDrawable()
                    {
                        return 0;
                    }

                    @Override
                    public void performAction(View v)
                    {
                        Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), listener);
                    }
                };
            }

            addBalloonsToOobeDialog(balloons, false, onDismissAction);

        }
    }

    /**
     * Creates an OOBE tooltip balloon that informs the user about SMS links
     *
     * @return The newly created Balloon
     */
    private OobeTourBalloon createSmsLinkTooltipBalloon()
    {
        OobeTourBalloon balloon = null;

        // In portrait the anchor is an action bar item at the top, so the balloon goes below it.
        // In landscape the anchor is the share button in the input area, so the balloon goes
        // above.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {


            String message = mActivity.getString(R.string.chat_sms_link_tooltip);

            View view = getShareView();

            if (view != null)
            {
                balloon = new OobeTourBalloon(mActivity, message, view,
                        OobeTourBalloon.BALLOON_RELATIVE_POSITION.BOTTOM_CENTER);
            }
        }

        else
        {
            String message = mActivity.getString(R.string.chat_sms_link_tooltip);
            View view = getShareView();
            if (view != null)
            {

                balloon = new OobeTourBalloon(mActivity, message, view,
                        OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER);
            }

        }
        return balloon;
    }

    /**
     * Determines the share view to which the OOBE balloons should be attached depending on orientation (portrait or landscape)
     *
     * @return The view
     */
    private View getShareView()
    {
        int index;
        View view = null;

        // Portrait
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {


            // The action bar must exist in the hosting activity when in portrait.
            ActionBar ab = (ActionBar) getActivity().findViewById(R.id.ab_actionbar);
            index = -1;

            if (mActivity instanceof SingleChatActivity)
            {
                index = ab.indexOfAction(
                        ((SingleChatActivity) mActivity).mFileTransferAction);

            }
            else if (mActivity instanceof MessageComposerActivity)
            {
                index = ab.indexOfAction(
                        ((MessageComposerActivity) mActivity).mFileTransferAction);
            }


            // The index is -1 when the host is neither activity type or the file transfer action
            // is not in the action bar. Then no anchor is returned.
            if (index == -1)
                return null;
            view = ab.getActionView(index);

        }

        // Landscape
        else
        {
            final View root = getView();
            // Returns null when the fragment has no view yet.
            if (root != null) {
                LinearLayout inputWrapper = (LinearLayout) root.findViewById(R.id.input_wrapper);
                view = inputWrapper.findViewById(R.id.btn_chat_share);

            }
        }


        return view;
    }

    /**
     * Shows the tooltip for pending messages
     *
     * @param activity                The activity that calls the method
     * @param view                    the popup view
     * @param setSharedPreferences    true if the shared preference should be saved
     * @param shouldAddOnDismissEvent Whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    public void showPendingTooltip(final Activity activity, final View view,
            final boolean setSharedPreferences, boolean shouldAddOnDismissEvent)
    {
        // Check if it was shown
        if (setSharedPreferences && Preferences.getBoolean(activity,
                "chat_pending_message_tooltip", false))
        {
            // Already shown. Return
            return;
        }

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = new OobeTourBalloon(activity,
                activity.getString(R.string.chat_message_pending), view,
                OobeTourBalloon.BALLOON_RELATIVE_POSITION.CENTER,
                setSharedPreferences ? "chat_pending_message_tooltip"
                        : null);
        balloons.add(balloon);

        IAction onDismissAction = null;

        if (shouldAddOnDismissEvent)
        {
            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (activity != null)
                    {
                        showPendingTooltip(activity, view, setSharedPreferences, false);
                    }
                }
            };

            // The listener is attached to the conversation list rather than the given view, so
            // mConversationList must be set whenever a dismiss event is requested.
            final ViewTreeObserver viewTreeObserver = mConversationList.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(listener);

            onDismissAction = new IAction()
            {
                @Override
                public int getDrawable()
                {
                    return 0;
                }

                @Override
                public void performAction(View view)
                {
                    Utils.removeOnGlobalLayoutListener(mConversationList.getViewTreeObserver(),
                            listener);
                }
            };
        }

        addBalloonsToOobeDialog(balloons, true, onDismissAction);
    }


    /**
     * Shows the tooltip explaining detailed status of group chat messages
     *
     * @param activity                               The activity that calls the method
     * @param view                                   the popup view
     * @param setSharedPreferences                   true if the shared preference should be saved
     * @param entry                                  The entry which has created the event
     * @param shouldCheckIfDisplayNotificationsExist true to skip the tooltip when group display notifications are supported
     */
    public void showPartialDeliveredTooltip(final Activity activity, final View view,
            final boolean setSharedPreferences, Entry entry, boolean shouldCheckIfDisplayNotificationsExist)
    {

        // When the caller asks for this check and the group supports it, no tooltip is shown and
        // no state is stored.
        if (shouldCheckIfDisplayNotificationsExist && isGroupDisplayNotificationsSupported())
        {
            return;
        }

        // The entry and view are kept so that updatePartialDeliveredTooltip can rebuild the same
        // tooltip later. The existing dialog is retargeted to this message, so the message id
        // check in the overload passes for it.
        mCurrentInfoEntry = entry;
        if (mOobeTourDialog != null)
        {
            mOobeTourDialog.setMessageId(entry.getId());
        }
        mPartialView = view;

        // This always registers a layout listener, so the tooltip follows later layout changes of
        // the view.
        showPartialDeliveredTooltip(activity, view, setSharedPreferences, true);
    }

    /**
     * Shows the tooltip explaining detailed status of group chat messages
     *
     * @param activity                The activity that calls the method
     * @param view                    the popup view
     * @param setSharedPreferences    true if the shared preference should be saved
     * @param shouldAddOnDismissEvent Whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    public void showPartialDeliveredTooltip(final Activity activity, final View view,
            final boolean setSharedPreferences, boolean shouldAddOnDismissEvent)
    {
        // Check if it was shown
        if (setSharedPreferences && Preferences.getBoolean(activity,
                "group_chat_participants_info_tooltip", false))
        {
            // Already shown. Return
            return;
        }

        // The wrapper is built from mCurrentInfoEntry, not a parameter, so the entry overload or
        // an update must have set it first.
        final GroupChatPeersWrapper groupChatPeersWrapper = new GroupChatPeersWrapper(
                mCurrentInfoEntry);

        // Get the text to be displayed in the tooltip
        String topText, bottomText = "";
        // Per-peer lists are only built when the group advertises the feature. Otherwise a single
        // no-status line is shown and the bottom text stays empty.
        if (isGroupDisplayNotificationsSupported())
        {
            ChatUtils.GC_PARTIAL_STATE partialState = ChatUtils.getGroupChatPartialState(
                    mCurrentInfoEntry);

            // Any state other than delivered, displayed or both lists who received the message and
            // how many are still pending. Those three states collapse into one "all" line.
            if (partialState != ChatUtils.GC_PARTIAL_STATE.STATE_DELIVERED
                    && partialState != ChatUtils.GC_PARTIAL_STATE.STATE_DISPLAYED
                    && partialState != ChatUtils.GC_PARTIAL_STATE.STATE_DELIVERED_DISPLAYED)
            {

                List<GroupChatPeerInfo> peers = ChatUtils.getPeersList(groupChatPeersWrapper);

                topText = getReceivedText(activity, peers);
                bottomText = getRemainingText(activity, peers);
            }
            else
            {
                // All delivered: no list of numbers
                topText = activity.getString(R.string.group_chat_participant_delivered_all);
            }
        }
        else
        {
            topText = activity.getString(R.string.group_chat_participant_no_status);
        }

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = new OobeTourBalloon(activity.getApplicationContext(), topText,
                bottomText, view, OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_BOTTOM_CENTER,
                (int) Utils.convertDpToPixel(activity.getApplicationContext(), 1.0F),
                "group_chat_participants_info_tooltip",
                OobeTourBalloon.BALLOON_TYPE.PARTIAL_DELIVERED, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This reads mCurrentInfoEntry at click time, which may have been replaced by a
                // later status update.
                mOobeTourDialog.removeBallonsByPreference(
                        "group_chat_participants_info_tooltip");
                showGroupChatDetailsDialog(mCurrentInfoEntry);
            }
        });
        balloons.add(balloon);

        // Once a dialog exists, only the message it is tracking may add or refresh this tooltip.
        // Without a dialog the check is skipped, and the first call always proceeds.
        if (mOobeTourDialog != null && mCurrentInfoEntry.getId() != mOobeTourDialog.getMessageId())
        {
            // Only update if that partial value is for the message clicked
            return;
        }

        IAction onDismissAction = null;

        if (shouldAddOnDismissEvent)
        {
            final boolean shouldAddOnDismissNextTime;

            // This check decides how the listener behaves. If the balloon's top is above the
            // action bar height, it cannot be shown yet, so the listener retries once with a fresh
            // listener and removes itself. Otherwise the listener stays until the dismiss action
            // removes it, and each layout pass re-adds the balloon with no new listener.
            if (balloon.getY() < getResources().getDimensionPixelSize(
                    R.dimen.action_bar_default_height))
            {
                // Not enough space above the balloon: show it again on the next layout pass
                shouldAddOnDismissNextTime = true;
            }
            else
            {
                shouldAddOnDismissNextTime = false;
            }

            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (activity != null)
                    {
                        // The call re-enters with the flag computed for this pass. A value of true
                        // registers a new listener, so this one removes itself afterwards to keep
                        // only one active per retry.
                        showPartialDeliveredTooltip(activity, view, setSharedPreferences,
                                shouldAddOnDismissNextTime);
                        if (shouldAddOnDismissNextTime)
                        {
                            Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(),
                                    this);
                        }
                    }
                }
            };

            final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(listener);

            onDismissAction = new IAction()
            {
                @Override
                public int getDrawable()
                {
                    return 0;
                }

                @Override
                public void performAction(View v)
                {
                    Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), listener);
                }
            };
        }

        // The balloon is only handed to the dialog when its top is at or below the action bar
        // height. Until then nothing is shown, and only the layout listener registered above can
        // bring it back.
        if (balloon.getY() >= getResources().getDimensionPixelSize(
                R.dimen.action_bar_default_height))
        {
            addBalloonsToOobeDialog(balloons, true, onDismissAction);
        }
    }

    /**
     * Shows the hint tooltip explaining detailed status of group chat messages for the first time
     *
     * @param activity                The activity that calls the method
     * @param view                    the popup view
     * @param shouldAddOnDismissEvent Whether the view should remain alive and show the tooltip when added(true) or added on another dialog dismiss(false)
     */
    public void showPartialDeliveredTooltipHint(final Activity activity, final View view,
            boolean shouldAddOnDismissEvent)
    {
        // The hint is not shown while shared content is visible.
        if (mActivity instanceof BaseChatActivity &&
                ((BaseChatActivity) mActivity).isSharedContentVisible())
        {
            return;
        }

        String topText = activity.getString(R.string.group_chat_participant_hint_tooltip);
        String bottomText = "";

        List<OobeTourBalloon> balloons = new ArrayList<>();

        OobeTourBalloon balloon = new OobeTourBalloon(activity.getApplicationContext(), topText,
                bottomText, view, OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_BOTTOM_CENTER,
                (int) Utils.convertDpToPixel(activity.getApplicationContext(), 1.0F),
                "group_chat_participants_info_first_tooltip",
                OobeTourBalloon.BALLOON_TYPE.PARTIAL_DELIVERED, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap removes only the first-time hint balloons, found by their preference key.
                mOobeTourDialog.removeBallonsByPreference(
                        "group_chat_participants_info_first_tooltip");
            }
        });

        IAction onDismissAction = null;
        if (shouldAddOnDismissEvent)
        {
            // This uses the same fit rule as the partial delivered tooltip. The hint is retried on
            // the next layout pass while its top is still above the action bar height.
            final boolean shouldAddOnDismissNextTime;

            if (balloon.getY() < getResources().getDimensionPixelSize(
                    R.dimen.action_bar_default_height))
            {
                // Not enough space above the balloon: show it again on the next layout pass
                shouldAddOnDismissNextTime = true;
            }
            else
            {
                shouldAddOnDismissNextTime = false;
            }

            final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (activity != null)
                    {
                        showPartialDeliveredTooltipHint(activity, view,
                                shouldAddOnDismissNextTime);
                        if (shouldAddOnDismissNextTime)
                        {
                            Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(),
                                    this);
                        }
                    }
                }
            };

            final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(listener);

            onDismissAction = new IAction()
            {
                @Override
                public int getDrawable()
                {
                    return 0;
                }

                @Override
                public void performAction(View v)
                {
                    Utils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), listener);
                }
            };
        }

        if (balloon.getY() >= getResources().getDimensionPixelSize(
                R.dimen.action_bar_default_height))
        {
            // The balloon is added to the list only when it fits, so the list passed to the dialog
            // is never empty.
            balloons.add(balloon);
            addBalloonsToOobeDialog(balloons, true, onDismissAction);
        }
    }

    /**
     * Checks if the conversation supports receiving delivery notifications for each participant in a group chat.
     * If it supports, the message status will be updated accordingly using received notifications.
     *
     * @return true if supported, false otherwise
     */
    public boolean isGroupDisplayNotificationsSupported()
    {
        if (this instanceof GroupChatFragment)
        {
            GroupChatInfo chatInfo = ((GroupChatFragment) this).getGroupChatInfo();
            // Returns true only for a GroupChatFragment whose info lists this feature string,
            // compared ignoring case. Every other fragment type returns false.
            for (String extension : chatInfo.getSupportedFeatures())
            {
                if (extension.equalsIgnoreCase("RCSIM-FT-HTTP"))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Updates the partial delivered text message status of a given message
     *
     * @param activity The activity that calls the method
     * @param entry    The message whose status is updated
     */
    protected void updatePartialDeliveredTooltip(final Activity activity, final Entry entry)
    {
        // Only the message the open dialog is tracking is refreshed. Updates for other entries, or
        // when no dialog exists, are ignored.
        if (mOobeTourDialog != null && mOobeTourDialog.getMessageId() == entry.getId() &&
                activity != null)
        {
            mCurrentInfoEntry = entry;
            // The rebuild creates balloons and touches views, so it is posted to the UI thread.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Passing false skips the stored already-shown check, so a status update
                    // redraws the tooltip even after its preference was saved. It reuses the view
                    // saved by the entry overload, so that overload must have run first.
                    showPartialDeliveredTooltip(activity, mPartialView, false, true);
                }
            });
        }
    }

    private String getReceivedText(Activity activity, List<GroupChatPeerInfo> peers)
    {
        String delivered = "";
        // Iterate over peer list
        for (GroupChatPeerInfo peer : peers)
        {
            // Delivered and displayed peers both count as received. For example, A delivered, B
            // displayed and C sent gives the label followed by " A, B". With no such peers the
            // result is the label and a trailing space.
            if (peer.getState() == GroupChatPeersWrapper.GroupInfoState.STATE_DELIVERED ||
                    peer.getState() == GroupChatPeersWrapper.GroupInfoState.STATE_DISPLAYED)
            {
                if (delivered.length() != 0)
                {
                    delivered += ", ";
                }

                delivered += peer.getName();
            }
        }
        delivered = activity.getString(R.string.group_chat_participant_received_by) + " " +
                delivered;
        return delivered;
    }

    private String getRemainingText(Activity activity, List<GroupChatPeerInfo> peers)
    {
        int pending = 0;
        // Iterate over peer list
        for (GroupChatPeerInfo peer : peers)
        {
            // Only sent and undefined peers count as remaining. For example, one sent peer out of
            // three gives "1 " followed by the remaining label. Peers in other states are counted
            // in neither text.
            if (peer.getState() == GroupChatPeersWrapper.GroupInfoState.STATE_SENT ||
                    peer.getState() == GroupChatPeersWrapper.GroupInfoState.STATE_UNDEFINED)
            {
                pending++;
            }
        }
        return pending + " " +
                activity.getString(R.string.group_chat_participant_remaining);
    }

    public void showLongClickDialog(int position, View view)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onItemLongClick position=" + position + ";message=" + mAdapter.getItem(position));

        // A null item or an item without a message shows no dialog at all.
        MessageItem2 item = mAdapter.getItem(position);
        if (item != null && item.getEntry() != null)
        {
            // The chat screen lists the options of the pressed balloon.
            List<SimpleTextAdapter.ListItem> items = new ArrayList<>();
            createSpecificLongClickDialog(items, item);
            if (!items.isEmpty())
            {
                DialogConfig.Builder builder = new DialogConfig.Builder(1, 2)
                        .dialogId("Chat message long press options list")
                        .title(getActivity().getString(R.string.chat_dialog_title_long_action))
                        .setPopOutDialog(true)
                        .persistent(false);
                for (SimpleTextAdapter.ListItem option : items)
                    builder.addItem(option.text, option.data);
                DialogManager.createDialog(builder.build());
            }
            return;
        }
        Object adapterItem = item;
        MessageEntry messageEntry = adapterItem instanceof MessageEntry ? (MessageEntry) adapterItem : null;
        if (messageEntry != null && messageEntry.getMessage() != null)
        {
            // Get long click options dialog external view (if exists)
            View dialogFooterView = getLongClickOptionsDialogFooter(messageEntry);

            // Get long click options
            List<ChatOptionChooserAdapter.ChatOptionChooserItem> options = getLongClickOptions(messageEntry, view);
            // Delete is added for every non-null entry, so the list is empty only when the entry
            // itself is null. In that case no dialog is shown.
            if (!options.isEmpty())
            {
                TypedValue resIcon = new TypedValue();
                getActivity().getTheme().resolveAttribute(R.attr.customDialogChatListIcon, resIcon, true);

                // Create chat options dialog
                DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("Chat message long press options list")
                        .title(getActivity().getString(R.string.chat_dialog_title_long_action))
                        .setPopOutDialog(true)
                        .persistent(false);

                // If there's a external view, add it to the dialog
                if (dialogFooterView != null)
                    builder.externalView(dialogFooterView);

                // Add options
                for (ChatOptionChooserAdapter.ChatOptionChooserItem option : options)
                    builder.addItem(option.title, option.action);

                // The dialog is low priority and not persistent.
                DialogManager.createDialog(builder.build());
            }
        }
    }

    /**
     * Chat options dialog external view with the selected message status. Shows the date of when the message
     * was sent, delivered or read.
     */
    public View getLongClickOptionsDialogFooter(MessageEntry messageEntry)
    {
        View dialogFooterView = null;

        // Both the message and its entry must be non-null here. The caller checks only the message
        // before calling.
        Entry entry = messageEntry.getMessage().getEntry();

        InstantMessageWrapper.InstantMessageWrapperState state = InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED;
        // For group messages the state timestamp is never read and stays null.
        Date sentTimestamp = null, stateUpdatedTimestamp = null;
        // Stays empty for entry types not listed below, which leaves the dialog without a footer.
        String timestampStr = "";
        // Entry types: 1 chat message, 8 group chat message; 2, 16, 128 and 2048 carry file transfer info
        if (entry.getType() == 1 || entry.getType() == 2 ||
                entry.getType() == 16 || entry.getType() == 8 ||
                entry.getType() == 128 || entry.getType() == 2048)
        {
            // Incoming entries show only the history timestamp with no prefix, whatever their
            // state.
            if (entry.isIncoming())
                timestampStr = Utils.getFormattedTimeFullWithDayOfWeek(mActivity, entry.getHistoryTimestamp());
            else
            {
                switch (entry.getType())
                {
                    case 1:
                        ChatMessage chatMessage = (ChatMessage) entry.getData();
                        sentTimestamp = chatMessage.getHistoryTimestamp();
                        stateUpdatedTimestamp = chatMessage.getStateTimestamp();
                        // Any state not listed here stays STATE_UNDEFINED and yields no footer
                        // text.
                        switch (chatMessage.getState())
                        {
                            case STATE_SENT:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT;
                                break;
                            case STATE_DELIVERED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED;
                                break;
                            case STATE_DISPLAYED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED;
                                break;
                            case STATE_FAILED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED;
                                break;
                            case STATE_PENDING:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_PENDING;
                                break;
                            case STATE_SENDING:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING;
                                break;
                        }
                        break;
                    case 2:
                    case 16:
                    case 128:
                    case 2048:
                        FileTransferInfo fileTransferInfo = (FileTransferInfo) entry.getData();
                        sentTimestamp = fileTransferInfo.getHistoryTimestamp();
                        stateUpdatedTimestamp = fileTransferInfo.getStateTimestamp();
                        // Pending resume, both kinds of cancel and expiry all count as failed.
                        // Queued, accept, connecting and transferring count as sending, which
                        // produces no footer text.
                        switch (fileTransferInfo.getState())
                        {
                            case FT_STATE_PENDING_RESUME:
                            case FT_STATE_CANCELLED_LOCALLY:
                            case FT_STATE_CANCELLED_REMOTELY:
                            case FT_STATE_EXPIRED:
                            case FT_STATE_FAILED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED;
                                break;
                            case FT_STATE_TRANSFER_QUEUE:
                            case FT_STATE_PENDING_ACCEPT:
                            case FT_STATE_CONNECTING:
                            case FT_STATE_TRANSFERRING:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING;
                                break;
                            case FT_STATE_TRANSFERRED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT;
                                break;
                            case FT_STATE_DELIVERED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED;
                                break;
                            case FT_STATE_DISPLAYED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED;
                                break;
                        }
                        break;
                    case 8:
                        GroupChatMessage groupChatMessage = (GroupChatMessage) entry.getData();
                        sentTimestamp = groupChatMessage.getHistoryTimestamp();
                        // Group messages read no state timestamp, and delivered and displayed both
                        // collapse to sent. A group message therefore shows at most a single "sent
                        // on" line.
                        switch (groupChatMessage.getOwnState())
                        {
                            case GCM_STATE_FAILED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED;
                                break;
                            case GCM_STATE_SENT:
                            case GCM_STATE_DELIVERED:
                            case GCM_STATE_DISPLAYED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT;
                                break;
                        }
                        break;
                }

                // Failed and sent messages need only the sent time. Delivered and displayed
                // messages need both times and give two lines, for example "sent on <time>" then
                // "delivered on <time>". Pending, sending and undefined states leave the text
                // empty, so no footer is shown.
                if (state == InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED && sentTimestamp != null)
                    timestampStr = mActivity.getString(R.string.chat_dialog_message_failed_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, sentTimestamp);
                else if (state == InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT && sentTimestamp != null)
                    timestampStr = mActivity.getString(R.string.chat_dialog_message_sent_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, sentTimestamp);
                else if (state == InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED && sentTimestamp != null &&
                        stateUpdatedTimestamp != null)
                    timestampStr = mActivity.getString(R.string.chat_dialog_message_sent_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, sentTimestamp) +
                            "\n" + mActivity.getString(R.string.chat_dialog_message_delivered_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, stateUpdatedTimestamp);
                else if (state == InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED && sentTimestamp != null &&
                        stateUpdatedTimestamp != null)
                    timestampStr = mActivity.getString(R.string.chat_dialog_message_sent_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, sentTimestamp) +
                            "\n" + mActivity.getString(R.string.chat_dialog_message_read_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, stateUpdatedTimestamp);
            }
        }

        // An empty string means there is no footer, and the caller then builds the dialog without
        // an external view.
        if (!TextUtils.isEmpty(timestampStr))
        {
            dialogFooterView = LayoutInflater.from(mActivity).inflate(R.layout.custom_dialog_footer_text, null);
            ((TextView) dialogFooterView.findViewById(R.id.tv_dialog_main_text)).setText(timestampStr);
            // Android marks a view clickable even when the listener is null, so taps on the footer
            // are consumed and do nothing instead of reaching the views beneath it.
            dialogFooterView.setOnClickListener(null);
        }

        return dialogFooterView;
    }

    /**
     * Options are appended in display order: open, resend, resend by SMS, copy, forward, file
     * transfer options, subclass options, delete, details. An empty list is returned when the
     * message or its entry is null.
     */
    private List<ChatOptionChooserAdapter.ChatOptionChooserItem> getLongClickOptions(final MessageEntry messageEntry, final View view)
    {
        TypedValue resIcon = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.customDialogChatListIcon, resIcon, true);
        List<ChatOptionChooserAdapter.ChatOptionChooserItem> options = new ArrayList<>();
        if (messageEntry != null && messageEntry.getMessage() != null)
        {
            final Entry entry = messageEntry.getMessage().getEntry();
            if (entry != null)
            {
                //Options: Open
                if (entry.getType() == 2 && entry.isIncoming())
                {
                    // Transfers handled by a plugin get no Open option.
                    final FileTransferInfo info = ((FileTransferEntry) entry).getData();
                    if(!PluginController.isPluginFileTransfer(mActivity.getApplicationContext(), info))
                        mFileTransferController.addFileTransferOpenFileOption(options, entry);
                }
                else if (entry.getType() == 16 && entry instanceof LocationEntry)
                {
                    final Location location = ((LocationEntry) entry).getData();
                    // Outgoing locations can always be opened. Incoming ones can be opened only
                    // once the transfer has reached transferred, delivered or displayed. Open and
                    // Navigate are always added together.
                    if (!location.isIncoming() || location.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED ||
                            location.getState() == FileTransferInfo.State.FT_STATE_DELIVERED || location.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED)
                    {
                        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_list_dialog_open), new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                String displayName;
                                if (location.isIncoming())
                                {
                                    // In a group chat the incoming sender comes from the
                                    // location's from field. In a one-to-one chat the sender is
                                    // the contact this fragment was opened for.
                                    URI number = GroupChatUtils.isGroupChatURI(location.getPeer()) ? location.getFrom() : mContactUri;
                                    displayName = ContactUtils.getContactName(number);
                                }
                                else
                                {
                                    displayName = getActivity().getString(R.string.location_me);

                                }
                                mAdapter.openLocation(location, displayName, null);
                            }
                        }));
                        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.location_navigate_to), new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                startActivity(IntentCreator.startNavigation(location.getLatitude(), location.getLongitude()));
                            }
                        }));
                    }
                }

                //Options: Resend
                if (!entry.isIncoming())
                {
                    // Resend is offered only for failed outgoing one-to-one messages.
                    if (entry.getType() == 1 && entry instanceof ChatMessageEntry)
                    {
                        final ChatMessage im = ((ChatMessageEntry) entry).getData();
                        if (im.getState() == ChatMessage.State.STATE_FAILED)
                        {
                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_resend), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    // The technology is taken from mTechType when the option is
                                    // tapped, not from the failed message. Only the text content
                                    // is sent again, as a new message.
                                    ChatController.SendMessageResults result = mChatController.sendTextMessage(im.getContent(),
                                            mTechType == ChatUtils.TECH_TYPE.TECH_CHAT ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS);

                                    switch (result)
                                    {
                                        case INVALID_NUMBER:
                                            showInvalidDestinationPopup();
                                            break;

                                        // After a successful send in SMS or MMS mode, the SMS
                                        // no-network warning helper is called. Other results need
                                        // no handling here.
                                        case SENT:
                                            if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS)
                                                ChatUtils.showSmsNoNetworkWarning(mActivity);
                                            break;
                                    }
                                }
                            }));
                        }
                    }
                    else if (entry.getType() == 8 && entry instanceof GroupChatMessageEntry)
                    {
                        final GroupChatMessage im = ((GroupChatMessageEntry) entry).getData();
                        if (im.getOwnState() == GroupChatMessage.GroupChatMessageState.GCM_STATE_FAILED)
                        {
                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_resend), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    ChatController.SendMessageResults result = mChatController.sendGroupTextMessage(im.getContent());

                                    // Only an invalid destination is reported. Every other result
                                    // is silent.
                                    switch (result)
                                    {
                                        case INVALID_NUMBER:
                                            showInvalidDestinationPopup();
                                            break;
                                    }
                                }
                            }));
                        }
                    }
                    else if (entry.getType() == 2 && !(messageEntry instanceof MessageEntryFileTransferSticker))
                        mFileTransferController.addFileTransferResendOption(options, entry);
                }

                // Copy and forward are offered for one-to-one and group text messages in both
                // directions.
                if (entry.getType() == 1 || entry.getType() == 8)
                {
                    // Resend by SMS
                    if (entry.getType() == 1 && entry instanceof ChatMessageEntry)
                    {
                        ChatMessage chatMessage = ((ChatMessageEntry) entry).getData();
                        // Resend by SMS is offered for messages that are still pending, sending or
                        // sent and have a timeout state other than none. It applies in either
                        // direction.
                        if ((chatMessage.getState() == ChatMessage.State.STATE_PENDING || chatMessage.getState() == ChatMessage.State.STATE_SENDING ||
                                chatMessage.getState() == ChatMessage.State.STATE_SENT) && chatMessage.getTimeoutState() != ChatMessage.TimeoutState.TIMEOUT_STATE_NONE)
                        {
                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_resend_by_sms), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    // Sending as XMS requires this instance to be a
                                    // SingleChatFragment.
                                    mChatController.sendTextMessage(chatMessage.getContent(), ChatMessage.Tech.TECH_XMS);
                                }
                            }));
                        }
                    }

                    //Options: Copy to clipboard
                    options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_copy_text), new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            InstantMessageWrapper im = null;
                            // The entry is final, so this type check gives the same result as when
                            // the option was built.
                            if (entry.getType() == 8 && entry instanceof GroupChatMessageEntry)
                            {
                                GroupChatMessage chatMessage = ((GroupChatMessageEntry) entry).getData();
                                im = new InstantMessageWrapper(chatMessage);
                            }
                            else if (entry instanceof ChatMessageEntry)
                            {
                                ChatMessage chatMessage = ((ChatMessageEntry) entry).getData();
                                im = new InstantMessageWrapper(chatMessage);
                            }

                            if (im != null)
                            {
                                String message = im.getText();
                                Utils.saveStringToClipboard(mActivity, message);
                            }
                        }
                    }));

                    //Options: Forward
                    options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_forward), new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            // The entry to forward is stored before the number picker is launched,
                            // because the destination only arrives later through the activity
                            // result.
                            setMessageForward(entry);
                            // Request code for picking the forward destination
                            startActivityForResult(IntentCreator.pickNumber(getActivity()), Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD);
                        }
                    }));
                }

                // Incoming transfers that are awaiting accept, connecting or transferring hide the
                // MMS copy and forward options.
                boolean showFTOptions = true;
                if (entry.getType() == 2 && entry.isIncoming() && entry instanceof FileTransferEntry)
                {
                    FileTransferInfo ftInfo = ((FileTransferEntry) entry).getData();
                    switch (ftInfo.getState())
                    {
                        case FT_STATE_PENDING_ACCEPT:
                        case FT_STATE_CONNECTING:
                        case FT_STATE_TRANSFERRING:
                            showFTOptions = false;
                            break;

                        default:
                            break;
                    }
                }

                // Resume is added whatever showFTOptions is. The controller decides whether it
                // applies.
                if (entry.getType() == 2 && entry instanceof FileTransferEntry)
                {
                    final FileTransferInfo info = ((FileTransferEntry) entry).getData();

                    // Plugin transfers also hide the MMS copy and forward options.
                    if(PluginController.isPluginFileTransfer(mActivity.getApplicationContext(), info))
                    {
                        showFTOptions = false;
                    }

                    if (showFTOptions)
                    {
                        // Options: MMS Copy Text
                        mFileTransferController.addMMSCopyTextOption(options, entry);

                        // Options: FT Forward
                        mFileTransferController.addFileTransferForwardOption(options, entry, messageEntry);
                    }

                    //Options: FT Resume
                    mFileTransferController.addFileTransferResumeOption(options, entry);
                }

                //Options: Specific
                createSpecificLongClickDialog(options, messageEntry);

                //Options: Delete
                options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_delete), new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        showDeleteConfirmationDialog(view, messageEntry, entry, false);
                    }
                }));

                // Outgoing group transfers get the group details option. Other transfers get
                // per-transfer details unless a plugin handles them. The check that follows adds
                // group details for outgoing types 8, 128 and 2048, and for type 16 only when the
                // peer is a group URI.
                if (entry.getType() == 2 && entry instanceof FileTransferEntry)
                {
                    final FileTransferInfo info = ((FileTransferEntry) entry).getData();
                    if (!entry.isIncoming() && GroupChatUtils.isGroupChatURI(entry.getPeer()))
                        addGroupChatDetailsOption(options, entry);
                    else if(!PluginController.isPluginFileTransfer(mActivity.getApplicationContext(), info))
                        mFileTransferController.addFileTransferDetailsOption(options, entry);
                }

                //Options group chat details
                if ((!entry.isIncoming() && (entry.getType() == 8 || entry.getType() == 128 || entry.getType() == 2048)) ||
                        ((!entry.isIncoming() && GroupChatUtils.isGroupChatURI(entry.getPeer())) && entry.getType() == 16))
                    addGroupChatDetailsOption(options, entry);
            }
        }

        return options;
    }

    private void addGroupChatDetailsOption(final List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry)
    {
        // Failed group messages and group messages sent by XMS get no details option. All other
        // entries always get it.
        if (entry instanceof GroupChatMessageEntry)
        {
            GroupChatMessage chatMessage = ((GroupChatMessageEntry) entry).getData();
            if (chatMessage.getOwnState() == GroupChatMessage.GroupChatMessageState.GCM_STATE_FAILED || chatMessage.getTech() == GroupChatMessage.Tech.TECH_XMS)
                return;
        }
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(mActivity.getString(R.string.chat_dialog_details), new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                showGroupChatDetailsDialog(entry);
            }
        }));
    }

    /**
     * The participants' states of a group message, file or location entry, as rows of the
     * details dialog.
     */
    private static List<ChatEntryHeader> getPeersHeaders(Entry entry) {
        if (entry instanceof GroupChatMessageEntry) {
            return ChatUtils.getPeersList(((GroupChatMessageEntry) entry).getData().getParticipantsStates());
        } else if (entry instanceof FileTransferEntry) {
            return ChatUtils.getFtPeersList(((FileTransferEntry) entry).getData().getParticipantsStates());
        } else if (entry instanceof LocationEntry) {
            return ChatUtils.getFtPeersList(((LocationEntry) entry).getData().getParticipantsStates());
        }
        return new ArrayList<>();
    }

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

        // Show group details dialog
        FragmentManager fm = getActivity().getSupportFragmentManager();
        mGroupDetailsListDialog = new CustomGroupListDialog(paramsBuilder.build().toDialogConfig());
        mGroupDetailsListDialog.updateList(getPeersHeaders(entry));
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
            // The peer list is built on the calling thread, and only the list update is posted to
            // the UI thread.
            final List<ChatEntryHeader> peersDetails = getPeersHeaders(entry);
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
                                        mAdapter.removeEntry(subEntry.getId(), subEntry.getType());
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
                Entry removedEntry = messageEntry.getMessage().getEntry();
                mAdapter.removeEntry(removedEntry.getId(), removedEntry.getType());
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
                // The transfer's stored path is expanded through FileStore before it is kept for
                // forwarding.
                mMessageForward = FileStore.fullpath(((FileTransferInfo) tpEntry.getData()).getFilePath());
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

    protected void deleteDraft(URI uri)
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

    @SuppressLint("WrongViewCast")
    private void initFileTransferComposer() {
        // The view lookups and the close listener are set up only once per fragment, guarded by
        // the flag. If the view does not exist yet, nothing is stored and the flag stays false, so
        // a later call tries again.
        if (getView() != null && !mFileTransferComposerInitialized) {
            View fileTransRoot = getView().findViewById(R.id.ll_file_transfer_preview_wrapper);
            fileTransRoot.setVisibility(View.VISIBLE);
            mFtPreviewWrapper = (LinearLayout) getView().findViewById(R.id.ll_file_transfer_preview_wrapper);
            mFtPreview = (ImageView) getView().findViewById(R.id.iv_file_transfer_image_preview);
            mFtText1 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text1);
            mFtText2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
            LinearLayout closeInputComposer = (LinearLayout) getView().findViewById(R.id.ll_input_composer_close);
            closeInputComposer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the attachment always returns to the text composer. Only MMS is
                    // reset to SMS, because MMS is chosen here solely when an attachment is added.
                    // Other tech types keep their value.
                    BaseChatFragment.this.mCurrentInputComposerType = InputComposer.TEXT;

                    if (mTechType == ChatUtils.TECH_TYPE.TECH_MMS) {
                        BaseChatFragment.this.mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
                    }
                    // Any pending forward is cleared along with the attachment, with -1 as the
                    // cleared entry type.
                    mMessageForward = "";
                    mMessageForwardEntryType = -1;
                    updateSendButtonState(true);
                }
            });

            mFileTransferComposerInitialized = true;
        }
    }

    @Override
    public void addLocationPreview(Location location) {
        // This runs before the checks below, so the composer views may be set up even when the
        // preview is then refused.
        initFileTransferComposer();
        // All four must be present. Otherwise no dialog or thread is started and only a warning is
        // logged.
        if (mActivity != null && !mActivity.isFinishing() && mLocationController != null && mFileTransferController != null) {
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("File transfer in progress")
                    .title(mActivity.getString(R.string.chat_file_transfer_processing_location))
                    .viewType(DialogParams.ViewType.PROGRESS)
                    .persistent(true)
                    .addButton(mActivity.getString(R.string.dialog_cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    // This reads the field when the button is tapped, not when the
                                    // dialog is built. It therefore cancels whichever thread is
                                    // stored at that moment, normally the one started below.
                                    mLocationThread.cancel();
                                }
                            }).build();

            // The progress dialog is shown before the thread starts. The thread is given the same
            // dialog id, which ties it to this dialog.
            DialogManager.createDialog(params);
            mLocationThread = new ProcessingLocationThread(params.getDialogId(), location);
            mLocationThread.start();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Cannot add Location Preview");
        }
    }

    @Override
    public void addLocationPreview(Place place) {
        initFileTransferComposer();

        if (mActivity != null && !mActivity.isFinishing() && mLocationController != null && mFileTransferController != null) {
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("File transfer in progress")
                    .title(mActivity.getString(R.string.chat_file_transfer_processing_location))
                    .viewType(DialogParams.ViewType.PROGRESS)
                    .persistent(true)
                    .addButton(mActivity.getString(R.string.dialog_cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    mLocationThread.cancel();
                                }
                            }).build();

            DialogManager.createDialog(params);
            mLocationThread = new ProcessingLocationThread(params.getDialogId(), place);
            mLocationThread.start();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Cannot add Location Preview");
        }
    }

    /**
     * Fills the composer with the location's map, or a themed placeholder when there is no map,
     * and switches to the file-transfer composer. Tapping the preview opens the location.
     */
    private void setLocationLayout(LocationController.LocationInfo locationInfo, Location location) {
        if (mActivity != null && getView() != null) {
            GifView preview = (GifView) getView().findViewById(R.id.iv_file_transfer_image_preview);
            ImageView playOverlay = (ImageView) getView().findViewById(R.id.iv_file_transfer_video_preview_overlay_input);
            playOverlay.setVisibility(View.GONE);

            // The preview is square, with both sides set from the same dimension.
            int imageSize = mActivity.getResources().getDimensionPixelSize(R.dimen.chat_default_ft_preview_height_input);
            preview.setMHeight(imageSize);
            preview.setMWidth(imageSize);

            if (locationInfo.getMap() != null) {
                preview.setImageBitmap(locationInfo.getMap());
            } else {
                // Because references are resolved, tv.resourceId is the drawable the theme
                // attribute points to. tv is a shared field, so it is read right after each
                // resolve.
                mActivity.getTheme().resolveAttribute(R.attr.imageLocationSample, tv, true);
                preview.setImageResource(tv.resourceId);
            }

            FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
            text2.setText(locationInfo.getAddress());

            // Update composer view state
            mCurrentInputComposerType = InputComposer.FILE_TRANSFER;
            // Only SMS and MMS chats are switched. The preference picks SMS, which sends a
            // download link, or MMS. Any other tech type is left unchanged.
            if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS) {
                FontTextView tvTechType = (FontTextView) getView().findViewById(R.id.tv_mms_message);

                if (Preferences.getSmsWithDownloadLink(mActivity)) {
                    tvTechType.setText(mActivity.getString(R.string.chat_tech_sms));
                    mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
                } else {
                    tvTechType.setText(mActivity.getString(R.string.chat_tech_mms));
                    mTechType = ChatUtils.TECH_TYPE.TECH_MMS;
                }
            }

            updateInputComposer();

            // The location preview opens the shared location when tapped.
            preview.setOnClickListener(openLocationClickListener(location));
        }
    }

    public void addVCardPreview(VCard vCard, long contactId) {
        if (mActivity != null && getView() != null) {
            initFileTransferComposer();
            GifView preview = (GifView) getView().findViewById(R.id.iv_file_transfer_image_preview);

            // A vCard without a photo falls back to the themed vCard icon.
            Bitmap bitmapDecoded = VCardUtils.getPhotoBitmap(vCard);
            if (bitmapDecoded == null) {
                int attrId = WmcApplication.getAttributeId(R.attr.imageViewVCardIcon);
                bitmapDecoded = BitmapFactory.decodeResource(getResources(), attrId);
            }

            int imageSize = mActivity.getResources().getDimensionPixelSize(R.dimen.chat_default_ft_preview_height_input);
            preview.setMHeight(imageSize);
            preview.setMWidth(imageSize);

            preview.setImageBitmap(bitmapDecoded);

            ImageView playOverlay = (ImageView) getView().findViewById(R.id.iv_file_transfer_video_preview_overlay_input);
            playOverlay.setVisibility(View.GONE);

            FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
            text2.setText(VCardUtils.getName(vCard));

            // The controller keeps the action and the card, so a later send knows what to deliver.
            mFileTransferController.setShareAction(ShareAction.VCARD);
            mFileTransferController.setVCard(vCard);

            // Update composer view state
            mCurrentInputComposerType = InputComposer.FILE_TRANSFER;
            if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS) {
                FontTextView tvTechType = (FontTextView) getView().findViewById(R.id.tv_mms_message);

                if (Preferences.getSmsWithDownloadLink(mActivity)) {
                    tvTechType.setText(mActivity.getString(R.string.chat_tech_sms));
                    mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
                } else {
                    tvTechType.setText(mActivity.getString(R.string.chat_tech_mms));
                    mTechType = ChatUtils.TECH_TYPE.TECH_MMS;
                }
            }

            updateInputComposer();

            // The vCard preview opens the contact when tapped.
            preview.setOnClickListener(openContactClickListener(contactId));

            // runOnUiThread posts the work when called off the UI thread. The view is checked
            // again because it may be gone by the time the task runs.
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && getView() != null) {
                            hideStatusRolloutAfterSharePreview();
                        }
                    }
                });
            }
        }
    }

    /**
     * This may be called from any thread, so all view work is moved onto the UI thread. The view
     * is checked there again before use.
     */
    @Override
    public void addFilePreview(final String filePath, final boolean isSticker) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null && getView() != null) {
                        initFileTransferComposer();

                        final GifView preview = (GifView) getView().findViewById(R.id.iv_file_transfer_image_preview);
                        ImageView playOverlay = (ImageView) getView().findViewById(R.id.iv_file_transfer_video_preview_overlay_input);
                        FrameLayout previewBase = (FrameLayout) getView().findViewById(R.id.fl_file_transfer_image_preview);
                        FontTextView text1 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text1);
                        FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);

                        // The background is restored on every call because the sticker branch
                        // removes it. Without this, a file shown after a sticker would have no
                        // background.
                        previewBase.setBackgroundResource(R.drawable.vf_chat_ft_bg);

                        final int imageSize = mActivity.getResources().getDimensionPixelSize(R.dimen.chat_default_ft_preview_height_input);
                        preview.setMHeight(imageSize);
                        preview.setMWidth(imageSize);
                        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        if (MimeTypeUtils.isImageMediaType(filePath)) {
                            // A sticker sets only the action and never the controller's file path.
                            // That is why the open-file listener further down is attached only for
                            // non-stickers.
                            if (isSticker) {
                                mFileTransferController.setShareAction(ShareAction.STICKER);
                            } else {
                                mFileTransferController.setFilePath(filePath);
                                mFileTransferController.setShareAction(ShareAction.IMAGE_FILE);
                            }

                            if (isSticker) {
                                FileStorePath thumbnailPath = new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
                                // The sticker is loaded from the original file at preview size.
                                preview.setMaxRepeat(3);
                                preview.setImagePath(FileStore.fullpath(thumbnailPath), imageSize, imageSize,
                                        false, false, true, null, -1);
                                // While it is playing, set null onClickListener
                                preview.setOnClickListener(null);

                                previewBase.setBackgroundResource(0); // no bg
                                // The fade runs from alpha 0 to 1 over 1000 ms. The listener can
                                // be added after startAnimation because the animation only begins
                                // on the next draw, after this runnable returns.
                                final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                                alphaAnimation.setDuration(1000);
                                preview.startAnimation(alphaAnimation);

                                alphaAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        preview.startAnimation();
                                        preview.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                preview.startAnimation();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            } else {
                                // The image is decoded at roughly preview size to limit memory,
                                // then rotated. If decoding fails (null), a themed placeholder and
                                // the file name are shown instead.
                                Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(filePath, imageSize, imageSize);
                                bitmap = Utils.handleRotation(filePath, bitmap, -1);

                                if (bitmap != null) {
                                    preview.setImageBitmap(bitmap);
                                } else {
                                    File file = new File(filePath);
                                    mActivity.getTheme().resolveAttribute(R.attr.imageSample, tv, true);
                                    preview.setImageResource(tv.resourceId);
                                    text1.setText(file.getName());
                                }
                            }

                            playOverlay.setVisibility(View.GONE);
                            // Any previous size choice is reset. For images, updateImageSize runs
                            // again after the composer is updated.
                            mFileTransferController.resetImageSizePosition();
                        } else if (MimeTypeUtils.isVideoMediaType(filePath)) {
                            mFileTransferController.setShareAction(ShareAction.VIDEO_FILE);
                            mFileTransferController.setFilePath(filePath);

                            File file = new File(filePath);
                            // When no frame can be taken, the result is null and the video icon
                            // plus file name are shown. The size label is shown in both cases.
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                            if (bitmap != null) {
                                preview.setImageBitmap(bitmap);
                            } else {
                                mActivity.getTheme().resolveAttribute(R.attr.imageViewVideoIcon, tv, true);
                                preview.setImageResource(tv.resourceId);
                                text1.setText(file.getName());
                            }

                            // File.length() returns 0 for a missing file, so the label then shows
                            // a zero size rather than failing.
                            text2.setText(Utils.getFileSizeLabel(file.length()));
                            playOverlay.setVisibility(View.VISIBLE);
                        } else if (MimeTypeUtils.isAudioMediaType(filePath)) {
                            mFileTransferController.setFilePath(filePath);
                            mFileTransferController.setShareAction(ShareAction.AUDIO_FILE);

                            mActivity.getTheme().resolveAttribute(R.attr.imageViewAudioIcon, tv, true);
                            preview.setImageResource(tv.resourceId);

                            File file = new File(filePath);
                            text1.setText(file.getName());
                            text2.setText(Utils.getFileSizeLabel(file.length()));
                            playOverlay.setVisibility(View.GONE);
                        } else {
                            // File other type
                            mFileTransferController.setFilePath(filePath);
                        }

                        // Update composer view state
                        mCurrentInputComposerType = InputComposer.FILE_TRANSFER;
                        if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS) {
                            FontTextView tvTechType = (FontTextView) getView().findViewById(R.id.tv_mms_message);

                            // Unlike the location and vCard paths, the sticker flag is passed into
                            // the preference lookup.
                            if (Preferences.getSmsWithDownloadLink(mActivity, isSticker)) {
                                tvTechType.setText(mActivity.getString(R.string.chat_tech_sms));
                                mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
                            } else {
                                tvTechType.setText(mActivity.getString(R.string.chat_tech_mms));
                                mTechType = ChatUtils.TECH_TYPE.TECH_MMS;
                            }
                        }

                        updateInputComposer();

                        // Image sizing runs only after the composer has switched to file transfer.
                        if (MimeTypeUtils.isImageMediaType(filePath)) {
                            updateImageSize();
                        }

                        if (!isSticker) {
                            preview.setOnClickListener(openFileClickListener(mFileTransferController.getFilePath()));
                        }

                        // This code is already on the UI thread, so runOnUiThread runs the task at
                        // once.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideStatusRolloutAfterSharePreview();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the status indicator once a share preview is shown in the composer.
     */
    private void hideStatusRolloutAfterSharePreview() {
        // Subclasses other than these two keep their status indicator.
        if (this instanceof SingleChatFragment) {
            ((SingleChatFragment) this).hideStatusRollout();
        } else if (this instanceof MessageComposerFragment) {
            ((MessageComposerFragment) this).animateHideStatusIndicator();
        }
    }

    @Override
    public void hideFileTransferInputComposer() {
        // Unlike the close button, this leaves the tech type and the pending forward unchanged.
        mCurrentInputComposerType = InputComposer.TEXT;

        updateInputComposer();
    }

    /**
     * Does nothing until the fragment has a view. The MMS notice is hidden first, and the last
     * block shows it again for SMS/MMS file transfers. This way every call leaves the same end
     * state for the current composer type and technology.
     */
    private void updateImageSize() {
        if (null != getView()) {
            RelativeLayout switchContainer = (RelativeLayout) getView().findViewById(R.id.rl_tech_switch_wrapper);
            View wrapper = getView().findViewById(R.id.fl_image_quality);
            FontTextView imageSize = (FontTextView) getView().findViewById(R.id.tv_image_quality);
            FontTextView message = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
            FontTextView mmsMessageTx = (FontTextView) getView().findViewById(R.id.tv_mms_message);
            mmsMessageTx.setVisibility(View.GONE);

            if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER) {
                switchContainer.setVisibility(View.GONE);
            }
            // Different image sizes are only supported on chat technology
            if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER
                    && mFileTransferController.getShareAction() == ShareAction.IMAGE_FILE
                    && mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) {
                // If there are more than one size available for resize, then they button to switch
                // between them is visible. Otherwise, hide both the image size and the switch.
                if (mFileTransferController.getImageSizeCount() > 1) {
                    // The quality switch is shown only when the controller offers more than one
                    // size to cycle through.
                    switchContainer.setVisibility(View.VISIBLE);
                    wrapper.setVisibility(View.VISIBLE);

                    wrapper = getView().findViewById(R.id.fl_image_quality);
                    imageSize = (FontTextView) getView().findViewById(R.id.tv_image_quality);
                    showImageSizeOobeTour(wrapper);
                } else {
                    switchContainer.setVisibility(View.GONE);
                    if (wrapper instanceof FrameLayout) {
                        wrapper.setVisibility(View.GONE);
                    }
                }
                getView().findViewById(R.id.tv_message_type).setVisibility(View.GONE);
                getView().findViewById(R.id.iv_message_type).setVisibility(View.GONE);
                String size;
                // If no image size is selected, the standard size label is shown
                if (null != mFileTransferController.getCurrentImageSize()) {
                    // Sizes other than HD and FULL fall back to the standard label, the same as
                    // when no size is selected.
                    switch (mFileTransferController.getCurrentImageSize().size) {
                        case HD:
                            size = mActivity.getString(R.string.chat_image_size_hd);
                            break;
                        case FULL:
                            size = mActivity.getString(R.string.chat_image_size_full);
                            break;
                        case STANDARD:
                            size = mActivity.getString(R.string.chat_image_size_standard);
                            break;
                        default:
                            size = mActivity.getString(R.string.chat_image_size_standard);
                    }
                } else {
                    size = mActivity.getString(R.string.chat_image_size_standard);
                }

                if (imageSize != null) {
                    imageSize.setText(size);
                }
                // The byte-size text is set only when a size is selected; otherwise the previous
                // text and visibility are left as they were.
                if (mFileTransferController.getCurrentImageSize() != null) {
                    message.setText(Utils.getFileSizeLabel(mFileTransferController.getCurrentImageSize().length));
                    message.setVisibility(View.VISIBLE);
                }
                wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap moves to the next size and then rebuilds the labels by calling
                        // this method again.
                        mFileTransferController.increaseImageSizePosition();
                        updateImageSize();
                    }
                });
            } else {
                if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER &&
                        (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS)) {
                    switchContainer.setVisibility(View.GONE);
                }
                wrapper.setVisibility(View.GONE);
            }
            // Runs after either branch above, so SMS/MMS file transfers always end with the switch
            // hidden and the MMS notice visible.
            if (mCurrentInputComposerType == InputComposer.FILE_TRANSFER &&
                    (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS)) {
                mmsMessageTx.setVisibility(View.VISIBLE);
                switchContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The hint is anchored to the wrapper after layout, because the balloon needs the wrapper's
     * on-screen position.
     */
    private void showImageSizeOobeTour(final View wrapper) {
        if (!Preferences.getBoolean(mActivity, "oobe_image_resize_tour", false)) {
            ViewTreeObserver vto = wrapper.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Checked again here because this listener fires on every layout pass.
                        // Once the preference reads true, the listener unregisters itself.
                        if (!Preferences.getBoolean(mActivity, "oobe_image_resize_tour", false)) {
                            List<OobeTourBalloon> balloons = new ArrayList<>();
                            balloons.add(new OobeTourBalloon(mActivity,
                                    mActivity.getString(R.string.chat_image_size_hint),
                                    wrapper, OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER,
                                    "oobe_image_resize_tour"));
                            // Keeps a reference to this listener instance so the dismiss action
                            // can remove exactly this listener.
                            final ViewTreeObserver.OnGlobalLayoutListener listener = this;
                            addBalloonsToOobeDialog(balloons, true, new IAction() {
                                @Override
                                public void performAction(View view) {
                                    Utils.removeOnGlobalLayoutListener(wrapper.getViewTreeObserver(), listener);
                                }

                                @Override
                                public int getDrawable() {
                                    return 0;
                                }
                            });
                        } else {
                            Utils.removeOnGlobalLayoutListener(wrapper.getViewTreeObserver(), this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void sendComposerFileTransfer() {
        sendFileTransfer();
    }

    private View.OnClickListener openLocationClickListener(final Location location) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationUtils.openLocation(mActivity, IntentCreator.openLocation(mActivity, location,
                        mActivity.getString(R.string.location_me)));
            }
        };

        return listener;
    }

    private View.OnClickListener openContactClickListener(final long dbId) {
        View.OnClickListener listener = null;

        // -1 means no native contact, so the caller receives no click listener.
        if (dbId != -1) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(IntentCreator.openNativeContactDetails(dbId));
                }
            };
        }

        return listener;
    }

    private View.OnClickListener openFileClickListener(final String filePath) {
        String fileName;
        int indexOfName = filePath.lastIndexOf("/");
        View.OnClickListener listener = null;

        // A path without "/" yields no listener.
        if (indexOfName < 0) {
            return listener;
        } else {
            // The name keeps its leading slash, so "/sdcard/a.jpg" gives "/a.jpg".
            fileName = filePath.substring(indexOfName, filePath.length());
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.openFile(mActivity, filePath, fileName);
                }
            };
        }

        return listener;
    }

    /**
     * Only acts on a deletion, meaning the text got shorter and differs. It then looks for an
     * emoticon near the caret in lastText. If that emoticon is shown as an ImageSpan, the delete
     * removes the whole emoticon, or only its trailing space, instead of one character. In every
     * other case currentText comes back unchanged. selectionPos is read as the caret and may be
     * rewritten with the new caret.
     */
    protected static String fixEmoticonString(Context context, EditText inputMessage, String lastText, String currentText,
                                              int lastEmoticonStartIndexBeforeCursor, int lastEmoticonEndIndexBeforeCursor, MutableInteger selectionPos) {

        if (TextUtils.isEmpty(lastText) || TextUtils.isEmpty(currentText) || currentText.length() >= lastText.length() || currentText.equals(lastText)) {
            return currentText;
        }

        String returnString = currentText;
        int startIndex;
        // Search window ends one past the caret and starts at most 8 characters earlier. For
        // example, with the caret at 20 the window is 13..21; with the caret at 3 the start is
        // clamped to 0, giving 0..4.
        int endIndex = selectionPos.value + 1;
        int max = 8;
        int searchNewPositions = endIndex - max;

        if (searchNewPositions > 0) {
            startIndex = searchNewPositions;
        } else {
            startIndex = 0;
        }

        // A known emoticon boundary before the caret (-1 means none) takes priority. The start may
        // move anywhere, but the end only ever grows.
        if (lastEmoticonStartIndexBeforeCursor != -1) {
            startIndex = lastEmoticonStartIndexBeforeCursor;
        }

        if (lastEmoticonEndIndexBeforeCursor != -1 && lastEmoticonEndIndexBeforeCursor > endIndex) {
            endIndex = lastEmoticonEndIndexBeforeCursor;
        }

        TrieSearchResult<Emoticon> lastEmoticonArea = null;

        if (startIndex < 0) {
            startIndex = 0;
        }

        // Clamp the end to lastText, which the substring calls below require.
        if (endIndex > lastText.length()) {
            endIndex = lastText.length();
        }

        boolean isLastEmoticonWithAdditionalSpace = false;
        if (startIndex <= endIndex) {
            // The removed character was the space right after an emoticon. Search without that
            // space so the emoticon is still found. Emoji are left out of this case, so they fall
            // through to the normal search.
            if (lastText.charAt(endIndex - 1) == ' ' && (endIndex - 1 >= currentText.length() || currentText.charAt(endIndex - 1) != ' ')) {
                TrieSearchResult<Emoticon> emoticonPositionArea = EmoticonManager.getInstance(context).findLastEmoticonPosition(lastText.substring(startIndex, endIndex - 1));
                if (emoticonPositionArea != null && !emoticonPositionArea.getAttachment().isEmoji()) {
                    lastEmoticonArea = emoticonPositionArea;
                    isLastEmoticonWithAdditionalSpace = true;
                }
            }
            if (!isLastEmoticonWithAdditionalSpace) {
                TrieSearchResult<Emoticon> emoticonPositionArea = EmoticonManager.getInstance(context).findLastEmoticonPosition(lastText.substring(startIndex, endIndex));
                lastEmoticonArea = emoticonPositionArea;
            }
        }

        if (lastEmoticonArea != null) {
            // Search results are relative to the substring, so shift them back by startIndex. For
            // example, a window starting at 13 with a match at 2..4 gives 15..17 in lastText.
            int emoticonStartIndex = startIndex + lastEmoticonArea.getStartIndex();
            int len = lastEmoticonArea.getEndIndex() - lastEmoticonArea.getStartIndex();
            int emoticonEndIndex = emoticonStartIndex + len;
            if (emoticonEndIndex > lastText.length()) {
                emoticonEndIndex = lastText.length();
            }

            // No ImageSpan covers the match, so it is plain text and the user's single-character
            // delete stands.
            if (inputMessage != null && inputMessage.getText() != null && inputMessage.getText().getSpans(emoticonStartIndex, emoticonEndIndex, ImageSpan.class).length == 0) {
                return currentText;
            }

            // Only the trailing space was deleted. The emoticon text stays and its image span is
            // dropped, and returnString is still currentText.
            if (isLastEmoticonWithAdditionalSpace) {
                ImageSpan[] spansInText = null;
                if (inputMessage != null && inputMessage.getText() != null) {
                    spansInText = inputMessage.getText().getSpans(emoticonStartIndex, currentText.length(), ImageSpan.class);
                }
                if (spansInText != null && spansInText.length > 0) {
                    inputMessage.getText().removeSpan(spansInText[0]);
                }
            } else {
                // Rebuild lastText without the whole emoticon. Both halves go through getBytes and
                // new String, so the platform default charset is used both ways.
                byte[] beforeBytes = lastText.substring(0, emoticonStartIndex).getBytes();
                byte[] afterBytes = lastText.substring(emoticonEndIndex, lastText.length()).getBytes();
                byte[] concatStream = new byte[beforeBytes.length + afterBytes.length];
                ByteArrayOutputStream bos = new ByteArrayOutputStream(concatStream.length);
                bos.write(beforeBytes, 0, beforeBytes.length);
                bos.write(afterBytes, 0, afterBytes.length);

                byte[] concatenatedBuffer = bos.toByteArray();
                // The box held nothing but this emoticon, so clear it and put the caret at 0.
                if (concatenatedBuffer.length == 0) {
                    //case in which there are only emoticons in the box and we press delete
                    selectionPos.value = 0;
                    returnString = "";
                } else {
                    returnString = new String(bos.toByteArray());
                    // The caret goes to where the removed emoticon began.
                    selectionPos.value = emoticonStartIndex;
                }
            }
        }
        return returnString;
    }

    /**
     * Gets the last incoming sms for a specific position.
     *
     * @param messagePosition Message position
     * @return ChatMessage
     */
    public ChatMessage getLastIncomingSms(int messagePosition) {
        return mAdapter.getLastIncomingSms(messagePosition);
    }

    /**
     * <p>
     * Update Editable text with spans of new emoticons based on before and after info on the text.
     * Search for the last emoticon before the cursor in case it has changed with the last edit operation
     * and rebuild the Editable text.
     * </p>
     *
     * @param inputMessage          input that needs to update
     * @param lastTextBeforeChanges previous text of the input
     * @param currentTextAfterChanges       current text of the input
     * @param selection             selection of the input
     */
    protected void setNewText(EditText inputMessage, String lastTextBeforeChanges, String currentTextAfterChanges, int selection) {
        boolean addAnotherEmoticon = false;
        // selection > 0 guards charAt(selection - 1). A space typed while an emoticon span is
        // missing asks for one more emoticon image.
        if (currentTextAfterChanges.length() > 0 && selection > 0) {
            char lastChar = currentTextAfterChanges.charAt(selection - 1);
            if (lastChar == ' ' && EmoticonManager.getInstance(mActivity).isEmoticonSpanMissing(inputMessage, currentTextAfterChanges)) {
                addAnotherEmoticon = true;
            }
        }
        SpannableString emoticonizedText = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImagesOnText(mActivity, lastTextBeforeChanges, currentTextAfterChanges, inputMessage.getText(), R.dimen.emoticon_chat_balloon, addAnotherEmoticon, true);

        // A null result means nothing needs re-rendering, so the input is left untouched.
        if (emoticonizedText != null) {
            inputMessage.clearComposingText();
            inputMessage.setText(emoticonizedText);
            // Clamp the caret, because the rebuilt text can be shorter than the old selection.
            inputMessage.setSelection(selection > emoticonizedText.length() ? emoticonizedText.length() : selection);
        }
    }

    /**
     * Check if this conversation has capabilities
     *
     * @return true if the conversation has capabilities
     */
    public boolean hasCapabilities() {
        return mHasCapabilities;
    }

    protected void setHasCapabilities(boolean bool) {
        // The adapter is refreshed only when the value actually changes, and always on the UI
        // thread whatever thread calls this.
        if (mHasCapabilities != bool && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        mHasCapabilities = bool;
    }

    protected boolean getFragmentsHasFocus() {
        return mFragmentHasFocus;
    }

    public void setFragmentHasFocus(boolean value) {
        mFragmentHasFocus = value;
        // Read notifications held back while the fragment lacked focus are sent once focus
        // returns.
        if (value && mAdapter != null) {
            mAdapter.flushPendingEntries();
        }
    }

    protected void notifyAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown only while this app is not the default SMS app and the send button exists, because the
     * send button is the balloon's anchor.
     */
    protected void showKitKatWarningTooltip(boolean shouldAddOnDismissListener) {
        if (mActivity != null && !KitKatHelper.isDefaultSmsApp(mActivity) && mTechSendButton != null) {

            final List<OobeTourBalloon> balloons = new ArrayList<>();
            OobeTourBalloon wrapper = new OobeTourBalloon(mActivity,
                    mActivity.getString(R.string.actionbar_rollout_kitkat_sms),
                    mTechSendButton,
                    OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER,
                    (int) Utils.convertDpToPixel(mActivity, 3.0F),
                    "oobe_kitkat_default_tooltip",
                    OobeTourBalloon.BALLOON_TYPE.KITKAT, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity != null) {
                        mKitKatDefaultDialogIsVisible = true;
                        // The current default app is stored before the switch request replaces it.
                        Preferences.setKitKatOriginalDefaultApp(mActivity, KitKatHelper.getDefaultSmsAppPackageName(mActivity));
                        Preferences.setKitKatDialogChooser(mActivity, true);
                        KitKatHelper.setDefaultSmsApp(mActivity);
                        mOobeTourDialog.removeBallons(balloons);
                    }
                }
            });
            IAction actionDismiss = null;
            if (shouldAddOnDismissListener) {
                ViewTreeObserver vto = mTechSendButton.getViewTreeObserver();
                // Re-shows the tooltip on each layout so it follows the send button. The dismiss
                // action below removes this listener.
                final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mActivity != null) {
                            // Passes false so a re-shown tooltip never registers a further layout
                            // listener.
                            showKitKatWarningTooltip(false);
                        }
                    }
                };
                if (vto != null) {
                    vto.addOnGlobalLayoutListener(listener);
                }

                actionDismiss = new IAction() {
                    @Override
                    public void performAction(View view) {
                        if (null != mActivity && null != mTechSendButton) {
                            ViewTreeObserver vto = mTechSendButton.getViewTreeObserver();
                            if (vto != null) {
                                Utils.removeOnGlobalLayoutListener(vto, listener);
                            }
                        }
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                };
            }
            balloons.add(wrapper);
            addBalloonsToOobeDialog(balloons, true, actionDismiss);
        }
    }

    protected boolean isKitKatDefaultDialogVisible() {
        return mKitKatDefaultDialogIsVisible;
    }

    protected void setKitKatDefaultDialogIsVisible(boolean visible) {
        mKitKatDefaultDialogIsVisible = visible;
    }

    /**
     * Method used to initialize the mActionBarDelete object. This object will
     * be used in every place where there is the need to show/hide the delete layout.
     */
    private void setupActionBarDeleteMode() {
        // Looked up in the activity rather than this fragment's view, and kept hidden until delete
        // mode is entered.
        mActionBarDelete = (ActionBar) mActivity.findViewById(R.id.ab_actionbar_delete);

        if (mActionBarDelete != null) {
            mActionBarDelete.setVisibility(View.GONE);

            mActionBarDelete.setOnClickListener(null);
            mActionBarDelete.setDisplayShowHomeEnabled(false);
            mActionBarDelete.setDisplayShowBackEnabled(true);
            mActionBarDelete.setDisplayShowTitleEnabled(false);
            mActionBarDelete.setDisplayShowTitleIconEnabled(false);
            mActionBarDelete.setDisplayShowSubtitleEnabled(false);
            mActionBarDelete.setDisplayShowSpinnerEnabled(true);
            mActionBarDelete.animateShowLineBelow(false, 0);

            // Resolves into the shared tv field. The cancel action's getDrawable reads
            // tv.resourceId when it is called, so a later resolveAttribute on tv changes that icon
            // as well.
            getActivity().getTheme().resolveAttribute(R.attr.actionBarDeleteCancelButton, tv, true);
            mActionBarDelete.setBackIcon(tv.resourceId);
            mActionBarDelete.setBackAction(createCancelDeleteMenuAction());
            mActionBarDelete.hideActions();

            updateActionBarList();
        }
    }

    /**
     * Creates the action triggered when the user clicks on the "Cancel" button of the delete
     * action bar, which hides the delete layout.
     *
     * @return The cancel action.
     */
    private IAction createCancelDeleteMenuAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                hideDeleteMultipleLayout(false);
            }

            @Override
            public int getDrawable() {
                return tv.resourceId;
            }
        };
    }

    /**
     * Lets fixEmoticonString hand the new caret position back to its caller.
     */
    protected static class MutableInteger {
        int value;

        MutableInteger(int value) {
            this.value = value;
        }
    }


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
                                                mAdapter.setMessages(new Vector<MessageItem2>(), false);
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

        MessageItem2 firstVisibleMessageEntry = null;
        boolean scrollToBottom = false;
        // Remember the first visible message so the view can return to it after the list is
        // rebuilt. Rows whose getMessage() is null are skipped by walking forward. An invalid
        // position means scroll to the bottom instead.
        if (mFirstVisiblePosition != ListView.INVALID_POSITION) {
            firstVisibleMessageEntry = mAdapter.getItem(mFirstVisiblePosition);
            int index = mFirstVisiblePosition + 1;
            while (index < mAdapter.getCount() &&
                    firstVisibleMessageEntry.getEntry() == null) {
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
        List<MessageItem2> messageEntries = new ArrayList<>(mAdapter.getConversationMessages());
        mAdapter.setMessages(messageEntries, true);
        loadingHistory = false;
        handlePendingMessages();

        MessageItem2 finalFirstVisibleMessageEntry = firstVisibleMessageEntry;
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
                        finalFirstVisibleMessageEntry.getEntry() != null) {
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

        MessageItem2 firstVisibleMessageEntry = null;
        boolean scrollToBottom = false;
        if (mFirstVisiblePosition != ListView.INVALID_POSITION) {
            firstVisibleMessageEntry = mAdapter.getItem(mFirstVisiblePosition);
            if (firstVisibleMessageEntry != null) {
                int index = mFirstVisiblePosition + 1;
                while (index < mAdapter.getCount() &&
                        firstVisibleMessageEntry.getEntry() == null) {
                    firstVisibleMessageEntry = mAdapter.getItem(index);
                    index++;
                }
            }
        } else {
            scrollToBottom = true;
        }

        final MessageItem2 finalFirstVisibleMessageEntry = firstVisibleMessageEntry;
        final boolean finalScrollToBottom = scrollToBottom;
        // The delete bar is hidden before the widths are recomputed, so isInDeleteMode() is false
        // for them. The selection is emptied on every exit from delete mode.
        mActionBarDelete.setVisibility(View.GONE);
        mSelectedMessages.clear();
        mSelectedItems.clear();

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
            List<MessageItem2> messageEntries = new ArrayList<>();
            // Rows without a message are dropped before the messages are stacked again.
            for (MessageItem2 messageEntry : mAdapter.getConversationMessages()) {
                if (messageEntry.getEntry() != null) {
                    messageEntry.setIsSelectedForDeletion(false);
                    messageEntries.add(messageEntry);
                }
            }

            // Group messages before showing them on chat

            mAdapter.setMessages(messageEntries, true);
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
    private void scrollConversationToMessageEntry(MessageItem2 messageEntry) {
        if (messageEntry != null && messageEntry.getEntry() != null) {
            HistoryEntry entry = messageEntry.getEntry();
            ChatAdapter.MessageLookup messageInformation = mAdapter.findMessage(entry.getHistoryId().getEntryId(), entry.getHistoryId().getEntryType());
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
                    for (MessageItem2 entry : mAdapter.getConversationMessages()) {
                        entry.setIsSelectedForDeletion(true);
                        mSelectedItems.add(entry);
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
        }, historyFilter);
    }

    /**
     * Unselect all messages.
     */
    public void selectNoneMultiDelete() {
        for (MessageItem2 entry : mAdapter.getConversationMessages()) {
            entry.setIsSelectedForDeletion(false);
        }
        mSelectedMessages.clear();
        mSelectedItems.clear();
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
            for (MessageItem2 me : mAdapter.getConversationMessages()) {
                me.setIsSelectedForDeletion(mSelectedItems.contains(me));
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
    protected OnEmoticonGridPageChangeListener createEmoticonsPageChangedListener() {
        return new OnEmoticonGridPageChangeListener() {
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

    /*package*/ class TextChangeObserver implements TextWatcher {

        /**
         * Forgets the text seen so far; typing starts anew. withCounter also refreshes the
         * character counter.
         */
        public void reset(boolean withCounter) {
            isEditingText = false;
            if (withCounter) {
                updateCharCounter(false);
            }
        }

        private FontEditText mInputMessage;
        private int mCursorIndex;
        private String mPreviousText;
        private String mCurrentText;
        /**
         * -1 means onTextChanged has not run yet, which lets the first callback be told apart from
         * real edits.
         */
        private int mPreviousTextSize = -1;
        private int mCurrentTextSize = -1;
        /**
         * Starts as a value no computed hint takes, so the first afterTextChanged always applies a
         * hint.
         */
        private String lastHint = "empty";
        private boolean mIsMMS;
        private boolean mLastEncodeableGsm = true;
        private int emoStartCursorIndex;
        private int emoEndCursorIndex;

        public TextChangeObserver(FontEditText mInputMessage) {
            this.mInputMessage = mInputMessage;
            this.mPreviousText = this.mInputMessage.getText().toString().trim();
            this.mCursorIndex = mInputMessage.getSelectionStart();
            // Passing false means no MMS toast is shown while the composer is being set up.
            updateCharCounter(false);
        }

        public void updateCharCounter(boolean changedText) {
            if (mActivity != null && mSmsCharCounter != null) {
                // Once the text needs MMS, the counter is hidden, and the toast shows only on the
                // switch into MMS caused by an edit, not on every keystroke.
                if (ChatUtils.shouldConvertToMMS(mTechType != ChatUtils.TECH_TYPE.TECH_CHAT, mInputMessage.getText().toString())) {
                    hideSmsCharCounter();
                    updateSwitchTechText(true);
                    if (!mIsMMS && changedText) {
                        Toast.makeText(mActivity, R.string.chat_message_as_mms, Toast.LENGTH_SHORT).show();
                    }
                    mIsMMS = true;
                }
                else {
                    // Above N_XMS_MIN_CHARACTERS and still one segment, the counter is hidden, but
                    // only on a real edit. Without an edit the current state, including mIsMMS, is
                    // kept.
                    if (ChatUtils.getSmsCounter(mInputMessage.getText().toString()) > N_XMS_MIN_CHARACTERS && ChatUtils.getSmsCounterSegment(mInputMessage.getText().toString()) <= 1) {
                        if (changedText) {
                            hideSmsCharCounter();
                            updateSwitchTechText(false);
                            mIsMMS = false;
                        }
                    } else {
                        mSmsCharCounter.setText(ChatUtils.getSmsCounterText(mInputMessage.getText().toString()));
                        showSmsCharCounter();
                        updateSwitchTechText(false);
                        mIsMMS = false;
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Once the fragment has no activity, the watcher detaches itself so later edits stop
            // reaching this fragment.
            if(mActivity == null) {
                if(mInputMessage != null) {
                    mInputMessage.removeTextChangedListener(this);
                }
            }
            else {
                String prevText = mPreviousText;
                String currentText = mCurrentText;
                int cursorIndex = mCursorIndex;

                // mCurrentText may have been rewritten or reset in onTextChanged. Only a
                // difference from the text before the edit triggers a rewrite.
                boolean changedText = !prevText.equals(currentText);
                String hint = "";

                if (currentText != null) {
                    if (changedText) {
                        // The stored cursor can lie past the end of a shortened rewrite, so it is
                        // clamped to the new length.
                        if (cursorIndex > currentText.length()) {
                            cursorIndex = currentText.length();
                        }
                        setNewText(mInputMessage, prevText, currentText, cursorIndex);
                    }
                }

                // Typing state is only reported for chat tech and only while the field is
                // non-empty.
                handleIsTyping(s.length() > 0 && (mTechType == ChatUtils.TECH_TYPE.TECH_CHAT));

                // A hint is only picked for an empty field. Otherwise the hint becomes "".
                if (mInputMessage.getText().toString().length() == 0) {
                    if (mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) {
                        if (BaseChatFragment.this instanceof GroupChatFragment) {
                            boolean hasGroupInfo = ((GroupChatFragment) BaseChatFragment.this).getGroupChatInfo() != null;
                            boolean groupClosed = hasGroupInfo && ((GroupChatFragment) BaseChatFragment.this).getGroupChatInfo().getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
                            // A closed group with a non-null empty participant list reads as
                            // closed. Any other closed group reads as the user having left.
                            if (hasGroupInfo && groupClosed) {
                                GroupChatInfo gcInfo = ((GroupChatFragment) BaseChatFragment.this).getGroupChatInfo();
                                if (gcInfo.getParticipants() != null && gcInfo.getParticipants().isEmpty()) {
                                    hint = getString(R.string.group_chat_group_closed);
                                } else {
                                    hint = getString(R.string.group_chat_user_left);
                                }
                            } else {
                                hint = getString(R.string.chat_send_message_hint_group);
                            }
                        } else {
                            hint = getString(R.string.chat_send_message_hint_group);
                        }
                    } else {
                        hint = getString(R.string.chat_send_message_hint);
                    }
                }

                // setHint is only called when the hint actually changes, not on every keystroke.
                if (!hint.equals(lastHint)) {
                    lastHint = hint;
                    mInputMessage.setHint(lastHint);
                }

                // Outside SMS/MMS the GSM flag is reset, so the popup can show again after
                // switching back.
                boolean isSMS = mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS;
                if (isSMS) {
                    updateCharCounter(changedText);

                    boolean automatic = Preferences.isSmsAutomaticInputMode(WmcApplication.getContext());
                    // The GSM alphabet check only runs in manual input mode.
                    if (!automatic) {
                        if (ChatUtils.getGSMEncondingInfo(mInputMessage.getText().toString()) == null) {
                            // show the popup only when the text stops being GSM encodable
                            if (mLastEncodeableGsm) {
                                showInvalidSMSForGsmAlphabetPopup();
                            }
                            mLastEncodeableGsm = false;
                        } else {
                            mLastEncodeableGsm = true;
                        }
                    }
                } else {
                    mLastEncodeableGsm = true;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot taken before the edit. onTextChanged uses it to rebuild or keep the text.
            this.mPreviousText = (s == null) ? null : s.toString();
            if (this.mPreviousText == null) {
                mPreviousTextSize = 0;
            }
            else {
                mPreviousTextSize  = this.mPreviousText.length();
            }

            // Must run before the edit lands, because a deleted emoticon's span is gone
            // afterwards.
            getLastEmoticonIndexesBeforeSelectionStart();
        }

        /**
         * Finds the last ImageSpan returned for the 8 characters before the cursor. Example:
         * cursor 20 searches 12..20, cursor 5 searches 0..5. When there is no span, both indexes
         * are -1.
         */
        private void getLastEmoticonIndexesBeforeSelectionStart(){

            int start = -1;
            int end = -1;
            int currentCursorIndex = mInputMessage.getSelectionStart();

            int offset = 8;
            int limitToSearch = currentCursorIndex - offset;

            int before_limit = limitToSearch > 0 ? limitToSearch : 0;

            int lastSpanStart;
            int lastSpanEnd;
            ImageSpan[] spans = mInputMessage.getText().getSpans(before_limit, currentCursorIndex, ImageSpan.class);
            if(spans.length > 0){
                lastSpanStart = mInputMessage.getText().getSpanStart(spans[spans.length - 1]);
                lastSpanEnd = mInputMessage.getText().getSpanEnd(spans[spans.length - 1]);

                start = lastSpanStart;
                end = lastSpanEnd;
            }

            emoStartCursorIndex = start;
            emoEndCursorIndex = end;

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(mActivity != null) {

                mCurrentText = s.toString();

                boolean isFirstTime = false;

                // The first callback only records the size. It does not count as a length change
                // below.
                if (mCurrentTextSize == -1) {
                    isFirstTime = true;
                }

                mCurrentTextSize = mCurrentText.length();

                // Only the empty/non-empty transitions change the send button, delete button and
                // tech label, so typing inside a non-empty field skips this work.
                if ((mPreviousTextSize == 0 && mCurrentTextSize > 0)
                        || (mPreviousTextSize > 0 && mCurrentTextSize == 0)) {
                    // update visibility from send button
                    setSendButtonAppearance();
                    // update visibility from emoticon delete button
                    updateDeleteButtonEmoticonsVisibility(mCurrentTextSize);
                    // update tech
                    mTechCurrent.setText((mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) ? mActivity.getString(R.string.dialog_chat) : mActivity.getString(R.string.dialog_sms));
                    // update tech text color
                    mActivity.getTheme().resolveAttribute((mTechType == ChatUtils.TECH_TYPE.TECH_CHAT) ? R.attr.textViewChatSendMessageChat : R.attr.textViewChatSendMessageSms, tv, true);
                    mTechCurrent.setTextAppearance(mActivity, tv.resourceId);
                }

                // Any length change after the first callback closes the single chat status
                // rollout.
                if(!isFirstTime && mPreviousTextSize != mCurrentTextSize) {
                    if(BaseChatFragment.this instanceof SingleChatFragment) {
                        ((SingleChatFragment) BaseChatFragment.this).hideStatusRollout();
                    }
                }

                // Deletions only. before > count means more characters were removed than inserted.
                if(before > count) {
                    // A single-character backspace with no selection may land inside an emoticon.
                    // fixEmoticonString can then drop the whole emoticon, using the span indexes
                    // captured before the edit.
                    if(mInputMessage.getSelectionStart() == mInputMessage.getSelectionEnd() && (before - count) == 1){
                        String text = mInputMessage.getText().toString();
                        if (text.length() > 0) {

                            // Carries the cursor out of fixEmoticonString, which may move it.
                            MutableInteger integer = new MutableInteger(mInputMessage.getSelectionStart());
                            text = fixEmoticonString(
                                    mActivity,
                                    mInputMessage,
                                    mPreviousText,
                                    text,
                                    emoStartCursorIndex,
                                    emoEndCursorIndex,
                                    integer
                            );

                            mCurrentText = text;
                            mCursorIndex = integer.value;
                            // Returns early so the cursor set by fixEmoticonString is not
                            // overwritten by start + count below.
                            return;
                        }
                    } else {
                        // Other deletions make the current text equal the previous one.
                        // afterTextChanged then sees no change and leaves the widget's text as the
                        // edit left it.
                        mCurrentText = mPreviousText;
                        return;
                    }
                }

                if(!mPreviousText.equals(mCurrentText)) {
                    // Cursor goes right after the inserted text. Example: 3 characters inserted at
                    // index 4 give 7.
                    mCursorIndex = start + count;
                }
            }
        }
    }

    /**
     * Looks up an address for a place or location off the UI thread, then fills the share preview
     * on the UI thread.
     */
    private class ProcessingLocationThread extends Thread {

        private Location mLocation;
        private Place mPlace;
        private boolean mCancel;
        private String mDialogId;

        public ProcessingLocationThread(String dialogId, Place place) {
            mDialogId = dialogId;
            mPlace = place;
            mLocation = null;
            mCancel = false;
        }

        public ProcessingLocationThread(String dialogId, Location location) {
            mDialogId = dialogId;
            mLocation = location;
            mPlace = null;
            mCancel = false;
        }

        public void cancel() {
            mCancel = true;
        }

        @Override
        public void run() {

            // get location address
            Location loc = new Location();
            // A place only gives its coordinates to a new Location. A Location is used as is and
            // gets the address set on it.
            if (mPlace != null) {
                loc.setLatitude(mPlace.getLatitude());
                loc.setLongitude(mPlace.getLongitude());
            } else if (mLocation != null) {
                loc = mLocation;
            }

            // This lookup may block, which is why it runs on this thread.
            LocationController.LocationInfo addrInfo = mLocationController.getLocationInfo(mActivity, loc);

            // only populate location layout if the background thread was not cancelled
            if (!mCancel) {

                if (mPlace != null) {
                    // When no address info is found, the place is still shared without an address.
                    if (addrInfo != null) {
                        mPlace.setAddress(addrInfo.getAddress());
                    }
                    mFileTransferController.setShareAction(ShareAction.LOCATION);
                    mFileTransferController.setPlace(mPlace);
                } else if (mLocation != null) {
                    if (addrInfo != null) {
                        mLocation.setAddress(addrInfo.getAddress());
                    }
                    mFileTransferController.setShareAction(ShareAction.CURRENT_LOCATION);
                    mFileTransferController.setLocation(mLocation);
                }

                // Controller state is set even without an activity. The dialog and layout are only
                // updated when an activity exists.
                if (mActivity != null) {
                    final LocationController.LocationInfo finalAddrInfo = addrInfo;
                    final Location finalLoc = loc;
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // close processing location dialog
                            DialogManager.dismissDialog(mDialogId);

                            // and populate location layout
                            setLocationLayout(finalAddrInfo, finalLoc);
                            hideStatusRolloutAfterSharePreview();
                        }
                    });
                }
            }
        }
    }

    protected void sendPluginMessage(final URI contactUri,
                                     final String extensionMimetype,
                                     final String objectMimetype,
                                     final String text,
                                     final String extensionId,
                                     final String streamId,
                                     final String userId) {
        // A blocked single contact is unblocked first. The same call is repeated from the unblock
        // callback, and the send button is refreshed after it.
        if (mIsContactBlocked && (this instanceof SingleChatFragment)) {
            // unblock the contact first, then send
            ((SingleChatFragment) this).unblockContactOnSendMessage(new Runnable() {
                @Override
                public void run() {
                    sendPluginMessage(contactUri, extensionMimetype, objectMimetype, text, extensionId, streamId, userId);

                    setSendButtonAppearance();
                }
            });
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendPluginMessage | extensionMimetype : " + extensionMimetype + " | objectMimetype : " + objectMimetype + " | text : " + text + " | extensionId : " + extensionId + " | streamId : " + streamId + " | userId : " + userId);
            // A missing object mimetype is only logged. Sending still goes on through the branches
            // below.
            if(android.text.TextUtils.isEmpty(objectMimetype)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "objectMimetype is null");
            }
            FileStorePath fsPath = new FileStorePath(streamId, FileStorePath.View.ORIGINAL);
            MediaType mediaType = new MediaType(extensionMimetype);

            // When the extension is known, its normalized package name becomes the media subtype.
            ExtensionInfo extensionInfo = ExtensionsManager.getInstance(mActivity.getApplicationContext()).getExtensionInfo(extensionMimetype);
            if(extensionInfo != null) {
                String subtype = extensionInfo.packageName;
                subtype = Utils.normalizeString(subtype);
                mediaType.setSubtype(subtype);
            }

            // text/plain content is read from the stored file and re-wrapped in a base64 store
            // under the original stream id. It is sent over IM or XMS depending on the tech.
            if(!android.text.TextUtils.isEmpty(objectMimetype) && objectMimetype.equals("text/plain")) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendPluginMessage | text/plain (base64)");
                String textBase64 = Utils.getTextFromFile(FileStore.fullpath(fsPath));
                fsPath = FileStoreBase64.create(textBase64.getBytes());
                fsPath.setTempFilename(streamId);
                mFileTransferController.sendFileTransfer(contactUri, fsPath, mediaType, null, getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, false);
            } else if(getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendPluginMessage | original mime type");
                mFileTransferController.sendFileTransfer(contactUri, fsPath, mediaType, null, ChatMessage.Tech.TECH_IM);
            } else if(!android.text.TextUtils.isEmpty(text)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendPluginMessage | text/plain (base64) fallback");
                fsPath = FileStoreBase64.create(text.getBytes());
                fsPath.setTempFilename(streamId);
                mFileTransferController.sendFileTransfer(contactUri, fsPath, mediaType, null, ChatMessage.Tech.TECH_XMS, false);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "sendPluginMessage | no content to be sent");
            }

            // unblock if group chat
            if (this instanceof GroupChatFragment) {
                ContactBlockHelper.unblockContactsFromGroup(mActivity, ((GroupChatFragment) this).getGroupChatInfo());
            }
        }
    }

    protected abstract void activityResult(int requestCode, int resultCode, Intent data);

    protected abstract void clearCachedInformation();

    protected void sendFileTransfer() {
        sendFileTransfer(true);
    }

    /**
     * Sends the file of the input composer; checkTechType asks first when the file needs MMS.
     */
    public void sendFileTransfer(boolean checkTechType) {
    }

    /**
     * Sends a file of this chat as the given kind of share.
     */
    protected void sendFileTransfer(String path, ShareAction shareAction) {
        mFileTransferController.setFilePath(path);
        mFileTransferController.setShareAction(shareAction);
        sendFileTransfer(true);
    }

    /**
     * Puts a text into the message input.
     */
    protected void setMessageText(String message) {
        if (messageInput != null) {
            messageInput.setText(message);
            messageInput.setSelection(messageInput.getText().length());
        }
    }

    protected abstract void handleIsTyping(boolean isTyping);

    protected abstract void sendMessage(FontEditText inputMessage);

    protected void createSpecificLongClickDialog(List<ChatOptionChooserAdapter.ChatOptionChooserItem> items, MessageEntry message) {
    }

    /**
     * Adds the long press options of a balloon of the chat screens.
     */
    protected void createSpecificLongClickDialog(List<SimpleTextAdapter.ListItem> items, MessageItem2 item) {
    }

    protected abstract IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(FontEditText inputMessage);

    protected abstract View.OnClickListener createEmoticonsButtonClickListener(FontEditText inputMessage);

    protected abstract IInputMessageDeleteListener createInputMessageDeleteListener(FontEditText inputMessage);

    protected abstract void setSpecificUIComponents();

    protected abstract void refreshSpecificUIComponents();

    protected abstract void createAdapter(Activity activity, List<MessageItem2> dataList, BaseChatFragment fragment);

    public abstract String getShareFilter();

    protected abstract View.OnClickListener composerEmoticonsButtonClickListener(FontEditText inputMessage);

    protected void updateSendButtonState(boolean enable) {
        updateSendButtonState();
    }

    /**
     * Enables the send button when there is something to send.
     */
    protected void updateSendButtonState() {
    }

    protected abstract void updateEmoticonButtonBackgroundResource(boolean enable);

    protected abstract void showSpecificOobeTour();

    /* ******************* Members of the one-to-one and group chat screens ******************* */

    /** Technology of the chat as the screens and the controllers name it: "CHAT", "SMS" or "MMS". */
    protected String messageType = "CHAT";

    /** The message input of the chat screen. */
    protected FontEditText messageInput;

    protected TypedValue typedValue = new TypedValue();

    /** Sends messages and typing states and reports chat events of this chat. */
    public com.calmetra.wmc.chats.controller.ChatController chatSender;

    /** Shares and forwards locations of this chat. */
    protected com.calmetra.wmc.chats.controller.LocationController activityResultHandler;

    /** Shares files of this chat. */
    protected com.calmetra.wmc.chats.controller.FileTransferController shareData;

    /** Tech switch of the contact; set by the screen. */
    protected ChatCapabilityHandler capabilitiesHelper;

    /** The send button, which also switches between chat and SMS. */
    protected InputCapabilitiesToggle capabilitiesToggle;

    /** The emoticon / keyboard toggle of the input bar. */
    protected ImageView avatarView;

    /** The picture of the chat in the action bar. */
    protected View chatImage;

    /** The action that opens the chat details. */
    protected IAction actionHandler;

    /** Texts computed per entry id; cleared with the cached information. */
    protected SparseArray<String> stringCache = new SparseArray<>();

    /** The message the user typed last; the typing state follows it. */
    public boolean isEditingText;

    /** An audio message is being recorded. */
    public boolean isRecording;

    protected boolean isRecordingAudio;

    /** The launch intent's action is kept for the next resume. */
    protected boolean keepIntentAction;

    /** A share was requested before the chat was ready; it opens when capabilities arrive. */
    protected boolean pendingShare;

    protected boolean uxReportEnabled = ModuleManager.isBoolArgumentEnabledName(TAG_PKG, "ux_report");

    protected boolean emoticonKeyboardRequested;

    /** The peer of this chat is a chatbot (set by the chat activity). */
    protected boolean fileTransferAllowed;

    protected boolean hasSharedContent;

    protected boolean autoScrollEnabled2;

    protected boolean isSearchActive;

    protected boolean hasRecipientOverride;

    /** The history of the chat is loaded. */
    public boolean chatLoaded;

    /** The first page of history is shown. */
    public boolean initialLoadDone;

    /** Margins of the balloons: wide plugin balloons, and the side margin with or without avatar. */
    public int balloonMarginWide;
    public int balloonSideMargin;
    public int balloonSideMarginWithAvatar;

    private Bundle locationForward;
    private boolean processedActivityResult;
    private HistoryEntry historyMessageForward;
    private ProgressDialog shareLoadingDialog;
    private final SparseArray<Pair<Integer, Integer>> itemScrollPositions = new SparseArray<>();

    /**
     * The peer of this chat.
     */
    public URI getContactUri() {
        return mContactUri;
    }

    /**
     * Sets the technology by its name ("CHAT", "SMS" or "MMS", or the ChatUtils.TECH_TYPE name).
     */
    public void setTechType(String techType) {
        if (techType == null) {
            return;
        }
        if (techType.startsWith("TECH_")) {
            techType = techType.substring(5);
        }
        messageType = techType;
        if ("SMS".equals(techType)) {
            mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
        } else if ("MMS".equals(techType)) {
            mTechType = ChatUtils.TECH_TYPE.TECH_MMS;
        } else {
            mTechType = ChatUtils.TECH_TYPE.TECH_CHAT;
        }
    }

    /**
     * Redraws the messages of the chat.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The last message of the chat, or null while it has none.
     */
    public MessageItem2 getLastMessage() {
        return mAdapter != null ? mAdapter.getLastEntry() : null;
    }

    /**
     * Time of the last incoming SMS at or before the given list position.
     */
    public Date getLastIncomingSmsTimestamp(int index) {
        return mAdapter != null ? mAdapter.getLastIncomingSmsTimestamp(index) : null;
    }

    /**
     * Scroll state of a horizontal card list shown at a list position; (0, 0) when unknown.
     */
    public Pair<Integer, Integer> getItemScrollPosition(int position) {
        Pair<Integer, Integer> value = itemScrollPositions.get(position);
        return value != null ? value : new Pair<>(0, 0);
    }

    public void setItemScrollPosition(int position, Pair<Integer, Integer> scrollPosition) {
        itemScrollPositions.put(position, scrollPosition);
    }

    /**
     * Sends a chatbot reply or suggestion response to the peer of this chat.
     */
    public void sendChatbotMessage(String message, MediaType mediaType, boolean isReply) {
        if (chatSender != null) {
            chatSender.sendChatbotTextMessage(message, mediaType, isReply);
        }
    }

    public Bundle getLocationForward() {
        return locationForward;
    }

    public void setLocationForward(Bundle locationForward) {
        this.locationForward = locationForward;
        if (activityResultHandler != null) {
            activityResultHandler.setLocationMessageForward(locationForward);
        }
    }

    public boolean hasProcessedActivityResult() {
        return processedActivityResult;
    }

    public void setProcessedActivityResult(boolean processed) {
        processedActivityResult = processed;
    }

    /**
     * Dismisses the tour and tooltip dialogs of the chat.
     */
    public void dismissTooltips() {
        if (mOobeTourDialog != null) {
            mOobeTourDialog.dismiss();
        }
        if (mOverlayedOobeTourDialog != null) {
            mOverlayedOobeTourDialog.dismiss();
        }
    }

    /**
     * Shows a progress dialog while a shared file is prepared.
     */
    protected void showShareLoadingDialog() {
        if (mActivity == null || !mShowShareOptions || (shareLoadingDialog != null && shareLoadingDialog.isShowing())) {
            return;
        }
        shareLoadingDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.chat_file_transfer_processing_image), true);
    }

    protected void hideShareLoadingDialog() {
        if (shareLoadingDialog != null && shareLoadingDialog.isShowing()) {
            shareLoadingDialog.dismiss();
        }
        shareLoadingDialog = null;
    }

    /**
     * Shows the call action of the chat activity; type 0 is a plain call.
     */
    protected void updateCallAction(int type) {
        callActionType = type;
        ActionBar actionBar = mActivity != null ? (ActionBar) mActivity.findViewById(R.id.ab_actionbar) : null;
        if (actionBar == null || mContactUri == null) {
            return;
        }
        if (callAction == null) {
            callAction = new IAction() {
                @Override
                public void performAction(View view) {
                    AppUtils.startCsCall(mActivity, mContactUri.getUsername(), callActionType == 1, null);
                }

                @Override
                public int getDrawable() {
                    return WmcApplication.getAttributeId(R.attr.actionBarCallButton);
                }
            };
        }
        if (actionBar.indexOfAction(callAction) == -1) {
            actionBar.addAction(callAction);
        }
    }

    /** The call action of the action bar; its type is 0 for a plain call, 1 with the calling app. */
    private IAction callAction;
    private int callActionType;

    /**
     * Input and send button for chat.
     */
    protected void updateJoynTechLayouts() {
        setTechType("CHAT");
        setLayoutJoyn();
    }

    /**
     * Input and send button for SMS or MMS.
     */
    protected void updateXmsTechLayouts() {
        if (!"MMS".equals(messageType)) {
            setTechType("SMS");
        }
        setLayoutXms();
    }

    /**
     * Keeps SMS or MMS as the input grows or shrinks.
     */
    protected void updateXmsTechType() {
        if (mTechType == ChatUtils.TECH_TYPE.TECH_MMS) {
            messageType = "MMS";
        } else if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS) {
            messageType = "SMS";
        }
        setLayoutXms();
    }

    /**
     * An in-call share of this chat was added or changed.
     */
    public void updateOrAddInCallSharing(HistoryEntry entry) {
        if (mAdapter != null) {
            mAdapter.updateOrAddEntry(entry, false);
        }
    }

    protected void onPluginSessionChanged(PluginSession session) {
        updateRolloutPluginLayout();
    }

    protected void pluginNoSessionsAvailable() {
        updateRolloutPluginLayout();
    }

    protected void pluginRemoteSessionViews(String objectId, String objectKey, RemoteViews remoteViews, String remoteViewsId) {
        updateRolloutPluginLayout();
    }

    /**
     * A participant of the group started or stopped typing.
     */
    public void updateParticipantIsTyping(URI groupChatUri, URI participantUri, boolean isTyping) {
        if (isTyping) {
            showTyping(participantUri);
        } else {
            hideTyping(participantUri);
        }
    }

    /**
     * The participants of the group changed.
     */
    public void updateParticipants(GroupChatParticipantsBundle participantsBundle) {
        if (participantsBundle == null || participantsBundle.getPeers() == null) {
            return;
        }
        // A participant who left stops typing.
        if (participantsBundle.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT) {
            for (URI peer : participantsBundle.getPeers()) {
                hideTyping(peer);
            }
        }
    }

    private DialogFragment mCustomDialog;

    /**
     * Shows a dialog for the location controller, replacing the one it showed before.
     */
    public void showCustomDialog(DialogFragment dialogFragment) {
        dismissCustomDialog();
        if (dialogFragment != null && getFragmentManager() != null) {
            mCustomDialog = dialogFragment;
            dialogFragment.show(getFragmentManager(), "location_dialog");
        }
    }

    public void dismissCustomDialog() {
        if (mCustomDialog != null) {
            mCustomDialog.dismissAllowingStateLoss();
            mCustomDialog = null;
        }
    }

    /**
     * One participant of the group changed (event of the chats.controllers.ChatController): handled
     * as a participants bundle holding that peer.
     */
    public void updateParticipant(GroupChatParticipant participant) {
        if (participant != null) {
            updateParticipants(new GroupChatParticipantsBundle(Collections.singleton(participant.getUri()),
                    participant.getState(), null));
        }
    }

    /**
     * Progress from the chats.controllers.FileTransferController (transferred and total bytes),
     * handed on in percent.
     */
    public void onEventFileTransferProgress(int fileTransferId, long transferred, long total) {
        onEventFileTransferProgress(fileTransferId, total > 0 ? (int) (transferred * 100 / total) : 0);
    }

    /**
     * Progress of a file transfer of this chat, in percent.
     */
    public void onEventFileTransferProgress(int fileTransferId, int percentage) {
        if (mAdapter != null) {
            mAdapter.updateFileTransferProgress(fileTransferId, percentage);
        }
    }

    /**
     * Hands the controllers of the chat screens this fragment's state: the peer, the technology
     * by name, and the location, contact card and file shares.
     */
    private class HostBridge implements ChatHost, LocationHost {

        @Override
        public Fragment getFragment() {
            return BaseChatFragment.this;
        }

        @Override
        public FragmentActivity getActivity() {
            return BaseChatFragment.this.getActivity();
        }

        @Override
        public URI getContactUri() {
            return mContactUri;
        }

        @Override
        public String getTechType() {
            return messageType;
        }

        @Override
        public boolean isContactAvailable() {
            return BaseChatFragment.this.isContactAvailable();
        }

        @Override
        public void setTechType(String techType) {
            BaseChatFragment.this.setTechType(techType);
        }

        @Override
        public void startShare(int share) {
            BaseChatFragment.this.startShare(share);
        }

        @Override
        public void setMessageForward(HistoryEntry entry) {
            historyMessageForward = entry;
        }

        @Override
        public void onEventFileTransferProgress(int notificationId, int percentage) {
            BaseChatFragment.this.onEventFileTransferProgress(notificationId, percentage);
        }

        @Override
        public void onEventFileTransferStateChanged(FileTransferInfo fileTransfer) {
            BaseChatFragment.this.onEventFileTransferStateChanged(fileTransfer);
        }

        @Override
        public void handleSelectedChatBackground(String fileName) {
            BaseChatFragment.this.handleSelectedChatBackground(fileName);
        }

        @Override
        public void onVideoLoadingFinished() {
            hideShareLoadingDialog();
        }

        @Override
        public void onVideoLoadingStarted() {
            showShareLoadingDialog();
        }

        @Override
        public void updateRecentSticker(String selectedStickerFileName) {
            if (mEmoticonGrid != null) {
                mEmoticonGrid.updateRecents();
            }
        }

        @Override
        public boolean isTechSwitchAvailable() {
            return mIsTechSwitchAllowed;
        }

        @Override
        public String getPluginMessageReceiver() {
            return mContactUri != null ? mContactUri.getUsername() : "";
        }

        @Override
        public void updateLocationState(Location location) {
            BaseChatFragment.this.updateLocationState(location);
        }

        @Override
        public void sendLocation(Location location, String techType, boolean showPreview) {
            BaseChatFragment.this.setTechType(techType);
            if (showPreview) {
                addLocationPreview(location);
            } else {
                mFileTransferController.setLocation(location);
                mFileTransferController.setShareAction(ShareAction.LOCATION);
                mFileTransferController.sendFileTransfer(Collections.singleton(mContactUri));
            }
        }

        @Override
        public void sendPlace(Place place, String techType, boolean showPreview) {
            BaseChatFragment.this.setTechType(techType);
            if (showPreview) {
                addLocationPreview(place);
            } else {
                mFileTransferController.setPlace(place);
                mFileTransferController.setShareAction(ShareAction.LOCATION);
                mFileTransferController.sendFileTransfer(Collections.singleton(mContactUri));
            }
        }

    }

    /**
     * Sends a contact card to the peer of this chat with the given technology.
     */
    @Override
    public void sendVCard(VCard vCard, String preferredTechnology, boolean isGroupChat) {
        if (preferredTechnology != null) {
            setTechType(preferredTechnology);
        }
        mFileTransferController.setVCard(vCard);
        mFileTransferController.setShareAction(ShareAction.VCARD);
        mFileTransferController.sendFileTransfer(Collections.singleton(mContactUri));
    }

    /**
     * Creates the controllers of the chat screens; called once the peer is known.
     */
    private void createScreenControllers() {
        HostBridge bridge = new HostBridge();
        chatSender = new com.calmetra.wmc.chats.controller.ChatController(this, mContactUri);
        activityResultHandler = new com.calmetra.wmc.chats.controller.LocationController(bridge);
        shareData = new com.calmetra.wmc.chats.controller.FileTransferController(bridge, mContactUri);
    }

    /* *************** Further members of the one-to-one and group chat screens *************** */

    /** The quick share of the input bar (audio recorder and shortcuts). */
    public QuickShareAudioController quickShareManager;

    /**
     * The input's look for a technology given by name ("CHAT", "SMS" or "MMS").
     */
    protected void setInputTextAppearance(String techType) {
        setTechType(techType);
        setInputTextAppearance(mTechType);
    }

    /**
     * Starts a share given by the number of its {@link ShareAction}.
     */
    public void startShare(int share) {
        if (share >= 0 && share < ShareAction.values().length) {
            startShare(ShareAction.values()[share]);
        }
    }

    protected void showKitKatWarningTooltip() {
        showKitKatWarningTooltip(true);
    }

    /**
     * Refreshes the details dialog of a group message with the participants' states.
     */
    protected void updateGroupDetailsListInfo(final int messageId, final List<ChatEntryHeader> peersDetails) {
        if (mGroupDetailsListDialog == null || !mGroupDetailsListDialog.isVisible()
                || mGroupDetailsListDialog.getMessageId() != messageId || peersDetails == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGroupDetailsListDialog != null) {
                    mGroupDetailsListDialog.updateList(peersDetails);
                }
            }
        });
    }

    /**
     * A balloon of the chat screens was checked or unchecked in delete mode.
     */
    public void toggleMessageFromSelectedForDeletion(MessageItem2 item, boolean checked) {
        item.setIsSelectedForDeletion(checked);
        if (checked) {
            if (!mSelectedItems.contains(item)) {
                mSelectedItems.add(item);
            }
        } else {
            mSelectedItems.remove(item);
        }
        updateActionBarList();
    }

    /** Balloons of the chat screens selected in delete mode. */
    protected final List<MessageItem2> mSelectedItems = new CopyOnWriteArrayList<>();

    /**
     * The partial delivery tooltip of a group message balloon of the chat screens.
     */
    public void showPartialDeliveredTooltip(final Activity activity, final View view,
            final boolean setSharedPreferences, HistoryEntry entry, boolean shouldCheckIfDisplayNotificationsExist) {
        if (shouldCheckIfDisplayNotificationsExist && isGroupDisplayNotificationsSupported()) {
            return;
        }
        mPartialView = view;
        showPartialDeliveredTooltip(activity, view, setSharedPreferences, true);
    }

    /**
     * Two neighbouring balloons stack on top of each other when they are on the same side, at
     * most timeRange milliseconds apart and, in a group, from the same participant.
     */
    public boolean isTopStacked(MessageItem2 currentItem, MessageItem2 lastItem, int timeRange) {
        return areStacked(currentItem, lastItem, timeRange);
    }

    public boolean isBottomStacked(MessageItem2 currentItem, MessageItem2 nextItem, int timeRange) {
        return areStacked(currentItem, nextItem, timeRange);
    }

    private boolean areStacked(MessageItem2 first, MessageItem2 second, int timeRange) {
        HistoryEntry a = first.getEntry();
        HistoryEntry b = second.getEntry();
        if (a == null || b == null) {
            return false;
        }
        boolean incomingA = HistoryEntryUtils.isIncoming(a);
        boolean incomingB = HistoryEntryUtils.isIncoming(b);
        Date timeA = HistoryEntryUtils.getTimestamp(a);
        Date timeB = HistoryEntryUtils.getTimestamp(b);
        boolean inRange = timeA != null && timeB != null && Math.abs(timeA.getTime() - timeB.getTime()) <= timeRange;
        boolean sameParticipant = true;
        if ((incomingA || incomingB) && this instanceof GroupChatFragment) {
            URI peerA = ChatUtils.getPeerFromEntry(a);
            sameParticipant = peerA != null && peerA.equals(ChatUtils.getPeerFromEntry(b));
        }
        return incomingA == incomingB && inRange && sameParticipant;
    }

    /*
     * The plugin session callbacks of the chat screens: a screen passes them on to the rollout.
     */
    public void onSessionStarted(PluginSession session) {
        onPluginSessionChanged(session);
    }

    public void onSessionChanged(PluginSession session) {
        onPluginSessionChanged(session);
    }

    /*
     * Sessions reported by the chats.controllers.PluginController come as PluginSessionInfo (the
     * same fields as PluginSession) and go to the same handlers. That controller reports a closed
     * session as the next started one or as noSessionsAvailable.
     */
    public void onSessionStarted(PluginSessionInfo sessionInfo) {
        onSessionStarted(new PluginSession(sessionInfo.getSessionId(), sessionInfo.getUserId(), sessionInfo.getSessionTitle(),
                sessionInfo.getSessionSubtitle(), sessionInfo.getIcon(), sessionInfo.getMimeType()));
    }

    public void onSessionChanged(PluginSessionInfo sessionInfo) {
        onSessionChanged(new PluginSession(sessionInfo.getSessionId(), sessionInfo.getUserId(), sessionInfo.getSessionTitle(),
                sessionInfo.getSessionSubtitle(), sessionInfo.getIcon(), sessionInfo.getMimeType()));
    }

    public void onSessionClosed(PluginSessionInfo sessionInfo) {
    }

    /**
     * A call of this chat went unanswered; the chat screens add it to the conversation.
     */
    public void updateOrAddCallUnanswered(HistoryEntry entry) {
        if (mAdapter != null) {
            mAdapter.updateOrAddEntry(entry, false);
        }
    }

    /**
     * The send button was pressed long: switch between chat and SMS.
     */
    public void onTechSwitchAction() {
        setTechType("CHAT".equals(messageType) ? "SMS" : "CHAT");
    }

    /**
     * A contact was picked; the chat screens handle it, other screens use its number.
     */
    public void selectContact(Contact contact) {
        if (contact != null && contact.getNumbers() != null && !contact.getNumbers().isEmpty()) {
            selectContactNumber(contact.getNumbers().get(0).getValue());
        }
    }

    /**
     * The keyboard committed an image (a GIF): it is sent as a file of this chat.
     */
    @Override
    public void onCommitContent(InputContentInfoCompat inputContentInfo) {
        if (inputContentInfo != null && inputContentInfo.getContentUri() != null && mFileTransferController != null) {
            mFileTransferController.handleGalleryFile(inputContentInfo.getContentUri(),
                    mTechType != ChatUtils.TECH_TYPE.TECH_CHAT, 5);
        }
    }
}
