package com.calmetra.wmc.chats.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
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
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.oobe.OverlayedOobeTourDialog;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import java.util.ArrayList;
import java.util.List;

/**
 * Base screen for chat conversations.
 */
public abstract class BaseChatFragment extends BaseFragment implements AdapterView.OnItemLongClickListener,
        ChatControllerCallback, ChatBackgroundControllerCallback, LocationControllerCallback, VCardControllerCallback,
        CapabilitiesControllerCallback, FileTransferControllerCallback, ContactsControllerCallback,
        PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback {

    //  ANDROID
    protected FragmentActivity mActivity;
    //  COMPONENTS
    protected CustomListView mConversationList;
    //  CONTROLLERS
    protected ChatBackgroundController mChatBackgroundController;
    //  DATA
    public URI mContactUri;
    protected String mMessageText;
    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
    protected Boolean mTechForCurrentActionIsXMS = null;
    private BroadcastReceiver mHistoryReadyReceiver;
    /** Indicates if the message received from an external action should be sent */
    private boolean mChatSendMessage;
    /** The message received from an external action to be sent */
    private String mMessageToSendComposer;
    /** The Tech to send the message received from an external action with */
    private ChatMessage.Tech mMessageTechToSendComposer;
    protected VCardController mVcardController;
    protected FileTransferController mFileTransferController;
    //  OOBE
    private OobeTourDialog mOobeTourDialog;
    protected OverlayedOobeTourDialog mOverlayedOobeTourDialog;
    private boolean mAlreadyShownOverlayedDialog;
    //  FLAGS
    /** Indicates if we are in a chat head layout */
    protected boolean mIsChatHeadLayout;
    protected ImageView mChatBackgroundImageView;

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
    private URI getContactUriForDrafts() {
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
    public void addBalloonsToOobeDialog(List<OobeTourBalloon> balloons, boolean hideSoftkey, final IAction dismissAction) {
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
        MessageEntry mEntry;
        int pos = -1;
        int bubblePosition = mConversationList.getLastVisiblePosition();

        if (bubblePosition < 0)
            return;

        // go backwards in order to get the last pending chat message
        for (int i = bubblePosition; i >= 0; i--) {
            mEntry = (MessageEntry) mConversationList.getItemAtPosition(i);
            if (mEntry == null) {
                continue;
            }

            if (mEntry.getMessage() == null) {
                continue;
            }

            Entry entry = mEntry.getMessage().getEntry();
            // entry type 1 holds a chat message
            if (entry.isIncoming() || entry.getType() != 1) {
                continue;
            }

            ChatMessage message = ((ChatMessageEntry) entry).getData();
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
                    mVcardController.handleExternalAction(intent, action, null, mTechForCurrentActionIsXMS);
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
}
