/*
 * Hosts a chat screen made of a subclass-supplied chat fragment and a sliding contact info panel
 * (the "shared content") that is dragged or animated sideways over it. onCreate reads the
 * conversation URI and caller from the intent, commits the chat fragment at once, checks chatbot
 * status, then schedules the panel, whose fragment is attached 1.5 s later. Touch intercept
 * callbacks feed finger positions into dragSharedContent and fling releases into onDragReleased,
 * and both move the panel. The flags sharedContentVisible and sharedContentCompletelyVisible
 * follow the panel and drive the chat fragment's focus, keyboards and audio. Most other methods
 * relay panel listener callbacks to the chat fragment, or push updates to the panel, often on the
 * UI thread and skipping a null fragment.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.callplus.ICPlusAPI;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.ui.participants.ContactInfoFragment;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentListener;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.components.CustomListView;
import com.calmetra.wmc.components.CustomRelativeLayout;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.contacts.ui.ContactAvatarDrawable;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.media.audio.AudioPlayer;
import com.calmetra.wmc.media.audio.AudioPlayerManager;
import com.calmetra.wmc.oobe.Balloon;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.storage.cache.ImageDiskCache;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity used to manage chat.
 */
public abstract class BaseChatActivity extends AbstractFragActivity
        implements SharedContentListener,
        CustomListView.OnInterceptTouchListener,
        CustomRelativeLayout.OnInterceptTouchListener {

    /**
     * Conversation URI from the PHONE_NUMBER extra; it may be a group chat URI. When it is null
     * the panel is never built, and updateContactUri can replace it later.
     */
    protected URI phoneNumber;

    /**
     * Assigned by the subclass in createChatFragment before onCreate commits it, and set to null
     * in onDestroy, so callbacks that can arrive late check it first.
     */
    protected BaseChatFragment chatFragment;

    /**
     * Created by the runnable in initSharedContentViewFragment, and attached to the layout only
     * 1500 ms after that; it stays null when there is no phone number.
     */
    protected ContactInfoFragment sharedContentFragment;

    /**
     * Container used to place the shared content fragment
     */
    private FrameLayout sharedContentContainer;

    protected TypedValue typedValue;

    /**
     * Starts as TECH_UNKNOWN; when it equals TECH_CS, onBackPressed closes the whole task after
     * its normal handling.
     */
    protected Call.Tech tech = Call.Tech.TECH_UNKNOWN;

    /**
     * True from the moment a show animation starts until a hide animation starts (see
     * applySharedContentState).
     */
    private boolean sharedContentVisible = false;

    /**
     * Becomes true only when a show animation has finished. It is cleared when a hide animation
     * ends, and at once by openChatInput.
     */
    private boolean sharedContentCompletelyVisible = false;

    /**
     * True while the delete-list dialog is open. Select all, deselect all and cancel clear it; the
     * key and dismiss actions leave it as it is.
     */
    protected boolean multiDeleteActive;

    /**
     * -1 when the intent carries no caller extra; in that case closing the chat with back also
     * opens the chat list.
     */
    protected int callerFragment;

    /**
     * Set in onCreate only for one-to-one URIs that ChatbotsUtils resolves to a chatbot.
     */
    protected boolean isChatbot = false;

    protected ContactAvatarDrawable chatbotPlaceholder = null;

    /**
     * Created on first use by getImageFetcher, closed and set to null in onDestroy, and cleared in
     * onLowMemory.
     */
    private ImageDiskCache imageCache;
    private CustomRelativeLayout chatScreenLayout;
    /**
     * Stops a second panel setup from being queued while one is pending or done; it goes back to
     * false only when the setup finds nothing to build.
     */
    private boolean sharedContentInitScheduled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);

        // create the fragments for this layout
        createChatFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fl_chat_fragment, chatFragment);
        ft.commit();

        // Force the execution of the transactions to get the fragment's instance.
        fm.executePendingTransactions();

        // Read after the chat fragment has been committed and executed, because the chatbot check
        // below writes fileTransferAllowed straight onto that fragment.
        phoneNumber = (URI) getIntent().getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
        callerFragment = getIntent().getIntExtra("com.ixvoza.messaging.intent.extra.EXTRA_CALLER_FRAGMENT", -1);
        typedValue = new TypedValue();

        Logger.debug("BaseChatActivity", "opening chat with=" + phoneNumber);
        // Group chat URIs skip the chatbot lookup, so fileTransferAllowed keeps the fragment's own
        // value for them. For a one-to-one contact it becomes true only when the contact is a
        // chatbot.
        if (phoneNumber != null && !GroupChatUtils.isGroupChatURI(phoneNumber)) {
            isChatbot = ChatbotsUtils.getChatbot(phoneNumber) != null;
            chatFragment.fileTransferAllowed = isChatbot;
            if (isChatbot) {
                chatbotPlaceholder = ChatbotsUtils.getChatBotPlaceholderSmall(phoneNumber);
            }
        }

        // Setup action bar
        setupActionBar();

        if (getIntent().getExtras() != null) {
            // The UX event is sent only when the notification extra is present and true; a missing
            // or false extra reports nothing.
            if (getIntent().hasExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION") && getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", false)) {
                // If it's from the notification, register that info
                UxReportEvents.sendClientOpenedEvent(getApplicationContext(), "notification");
            }
        }

        // Runs last because the panel setup needs phoneNumber, which was read above.
        initSharedContentViewFragment();
    }

    protected abstract void createChatFragment();

    protected abstract void setupActionBar();

    protected abstract void onShareAction();

    /**
     * Tooltips of the quick share bar: the bar itself, and what a tap (not a long press) on one of
     * its buttons explains.
     */
    public enum QUICK_SHARE_TOOLTIPS {
        QUICK_SHARE, AUDIO, VIDEO, PHOTO
    }

    /**
     * File transfer action of the action bar. The chat screens share from the input bar
     * (btn_chat_share), so none is added to the bar and the fragment finds no index for it.
     */
    public IAction mFileTransferAction;

    /**
     * The one quick share tooltip dialog; null when no tooltip is showing or after
     * hideQuickShareTooltip.
     */
    private OobeTourDialog quickShareTooltipDialog;

    /**
     * Shows one quick share tooltip over its button, replacing the one shown before.
     */
    public void showQuickShareTooltip(QUICK_SHARE_TOOLTIPS tooltip) {
        // Hiding first makes each call replace the tooltip already shown, so at most one is on
        // screen.
        hideQuickShareTooltip();
        if (chatFragment == null) {
            return;
        }
        // QUICK_SHARE takes its balloon from the chat fragment, and the other values anchor on
        // their button wrappers. If no balloon is made (for example the wrapper is hidden),
        // nothing is shown and the dialog field stays null from the hide above.
        Balloon balloon = null;
        switch (tooltip) {
            case QUICK_SHARE:
                balloon = chatFragment.createQuickShareTooltipBalloon();
                break;
            case AUDIO:
                balloon = createQuickShareBalloon(R.id.ll_audio_wrapper, R.string.quick_share_audio_tooltip);
                break;
            case VIDEO:
                balloon = createQuickShareBalloon(R.id.ll_video_wrapper, R.string.conversations_quick_share_video_tooltip);
                break;
            case PHOTO:
                balloon = createQuickShareBalloon(R.id.ll_photo_wrapper, R.string.conversations_quick_share_photo_tooltip);
                break;
            default:
                break;
        }
        if (balloon != null) {
            List<Balloon> balloons = new ArrayList<>();
            balloons.add(balloon);
            quickShareTooltipDialog = new OobeTourDialog(this, balloons);
            quickShareTooltipDialog.show();
        }
    }

    /**
     * Returns null when the anchor view is absent or not VISIBLE; otherwise the balloon sits
     * centred above the anchor.
     */
    private Balloon createQuickShareBalloon(int anchorId, int textId) {
        View anchor = findViewById(anchorId);
        if (anchor == null || anchor.getVisibility() != View.VISIBLE) {
            return null;
        }
        return new OobeTourBalloon(this, getString(textId), anchor,
                OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER);
    }

    /**
     * Dismisses only a dialog that is still showing, but always drops the reference so the next
     * show starts fresh.
     */
    public void hideQuickShareTooltip() {
        if (quickShareTooltipDialog != null) {
            if (quickShareTooltipDialog.isShowing()) {
                quickShareTooltipDialog.dismiss();
            }
            quickShareTooltipDialog = null;
        }
    }

    public boolean isQuickShareTooltipsVisible() {
        return quickShareTooltipDialog != null && quickShareTooltipDialog.isShowing();
    }

    /**
     * Initialize the shared content fragment on this activity.
     */
    public void initSharedContentViewFragment() {

        // Later calls return here. The flag is reset only when the runnable finds no phone number
        // or a finishing activity, so a later call can retry; after a successful build it stays
        // true and the panel is built once.
        if (sharedContentInitScheduled) {
            return;
        }
        sharedContentInitScheduled = true;

        // runOnUiThread runs the block at once when called on the UI thread and posts it
        // otherwise; findViewById and the fragment work below need that thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The sharedContentContainer is only created if we're creating a chat with a phone number.
                if (phoneNumber == null || isFinishing()) {
                    sharedContentInitScheduled = false;
                    return;
                }

                // The container starts GONE; animateSharedContent and dragSharedContent make it
                // VISIBLE when the panel moves in.
                sharedContentContainer = (FrameLayout) findViewById(R.id.fl_shared_content);
                sharedContentContainer.setVisibility(View.GONE);

                chatScreenLayout = (CustomRelativeLayout) findViewById(R.id.rl_chat_screen);
                // This activity's onMoveView and onDragReleased receive the drag gesture from the
                // chat screen layout.
                chatScreenLayout.setOnInterceptTouchListener(BaseChatActivity.this);

                sharedContentFragment = ContactInfoFragment.newInstance(phoneNumber);
                sharedContentFragment.setSharedEventsListener(BaseChatActivity.this);
                // The Handler is bound to the UI thread's looper (this runs there), and the
                // fragment is attached only after 1500 ms. Until then sharedContentFragment exists
                // but is not added to the layout.
                Handler hdlr = new Handler();
                hdlr.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Don't execute stuff if the activity is closed
                        if (AppUtils.isActivityFinished(BaseChatActivity.this)) {
                            return;
                        }

                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.fl_shared_content, sharedContentFragment);
                        // commitAllowingStateLoss is used because the delayed commit may run after
                        // onSaveInstanceState, where a plain commit would throw.
                        ft.commitAllowingStateLoss();
                        // Force the execution of the transactions to get the fragment's instance.
                        fm.executePendingTransactions();
                    }
                }, 1500);
            }
        });
    }

    /**
     * Notify the Shared Media Fragment that the history is deleted.
     */
    protected void notifySharedContentDelete() {
        // Rebuilds the panel's history on the UI thread; it does nothing before the panel fragment
        // exists.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (sharedContentFragment != null) {
                    sharedContentFragment.initHistory();
                }
            }
        });
    }

    public ImageDiskCache getImageFetcher() {
        if (imageCache == null) {
            imageCache = AppUtils.createImageFetcherCache(this);
        }
        return this.imageCache;
    }

    /**
     * Back is handled in order: close the emoticon grid if one is open, else slide the panel away
     * if visible, else close the chat. When closing, the chat list is opened if no caller fragment
     * was given.
     */
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        // if back was pressed to hide the emoticon pane don't close the activity.
        if (!chatFragment.hideEmoticonGrid(true)) {
            if (chatScreenLayout != null && sharedContentVisible) {
                hideSharedContent();
            } else {
                AppUtils.hideKeyboard(this);
                super.onBackPressed();
                supportFinishAfterTransition();
                if (callerFragment == -1) {
                    // Open the chat list
                    startActivity(IntentUtils.openChatList(getApplicationContext()));
                }
            }
        }

        // Runs whatever happened above, even when back only closed the emoticon grid. For TECH_CS
        // the task ends with finishAffinity on API 16 and up, and is moved to the back on older
        // versions.
        if (tech == Call.Tech.TECH_CS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    @Override
    protected void onResume() {
        // Reports RESUME to the common library with the contact's username, before super, and only
        // once the fragment knows the contact URI.
        if (chatFragment != null && chatFragment.getContactUri() != null) {
            COMLibImpl.getCPlusCommonApp().getAppAPIInterface().signalActivityState(ICPlusAPI.ActivityState.RESUME, this, chatFragment.getContactUri().getUsername());
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cleared first so callbacks that run during teardown find no fragment and skip their
        // work.
        chatFragment = null;

        if (imageCache != null) {
            imageCache.closeCache();
            imageCache = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Reports PAUSE the same way onResume reports RESUME, again only when the contact URI is
        // known.
        if (chatFragment != null && chatFragment.getContactUri() != null) {
            COMLibImpl.getCPlusCommonApp().getAppAPIInterface().signalActivityState(ICPlusAPI.ActivityState.PAUSE, this, chatFragment.getContactUri().getUsername());
        }
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // While the panel is visible, the chat fragment is told it has no focus, whatever the
        // window reports.
        if (chatFragment != null) {
            if (sharedContentVisible) {
                chatFragment.setFragmentHasFocus(false);
            } else {
                chatFragment.setFragmentHasFocus(hasFocus);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saves the pending forward, its entry type, whether a quick share photo was started, and
        // the tech as a string. The location bundle is saved only when non-empty.
        if (chatFragment != null) {
            outState.putString("FORWARD_ENTRY", chatFragment.getMessageForward());
            outState.putInt("FORWARD_ENTRY_TYPE", chatFragment.getMessageForwardEntryType());
            outState.putBoolean("CAMERA_SHARE_STARTED", chatFragment.getQuickSharePhotoStarted());
            outState.putString("KEY_CURRENT_TECH", String.valueOf(chatFragment.getTechType()));
            if (chatFragment.getLocationForward() != null && !chatFragment.getLocationForward().isEmpty()) {
                outState.putBundle("FORWARD_LOCATION_ENTRY", chatFragment.getLocationForward());
            }
        }
        // keep the Intent Action
        outState.putString("INTENT_ACTION", getIntent().getAction());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {

        // onSaveInstanceState writes the forward, type, camera and tech keys together, so finding
        // both forward keys means the others were saved too.
        if (chatFragment != null && savedInstanceState.containsKey("FORWARD_ENTRY") && savedInstanceState.containsKey("FORWARD_ENTRY_TYPE")) {
            chatFragment.setMessageForward((String) savedInstanceState.get("FORWARD_ENTRY"));
            chatFragment.setMessageForwardEntryType((Integer) savedInstanceState.get("FORWARD_ENTRY_TYPE"));
            chatFragment.setQuickSharePhotoStarted((Boolean) savedInstanceState.get("CAMERA_SHARE_STARTED"));
            chatFragment.setTechType(savedInstanceState.getString("KEY_CURRENT_TECH"));

            if (savedInstanceState.containsKey("FORWARD_LOCATION_ENTRY")) {
                chatFragment.setLocationForward((Bundle) savedInstanceState.get("FORWARD_LOCATION_ENTRY"));
            }
        }

        // Restore the Intent Action
        getIntent().setAction((String) savedInstanceState.get("INTENT_ACTION"));


        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns a listener whose onSelection does nothing.
     */
    public SelectionListener getDismissAction() {
        return new SelectionListener() {

            @Override
            public void onSelection(DialogFragment dialog) {
            }
        };
    }

    /**
     * Does nothing without a chat fragment or when it is detached. "Deselect all" is offered only
     * while some messages are selected.
     */
    protected void showDeleteListDialog() {

        if (chatFragment != null) {

            if (chatFragment.isDetached()) {
                return;
            }

            DialogConfig.Builder dialogBuilder = new DialogConfig.Builder(3, 2)
                    .dialogId("Chat list action bar actions")
                    .persistent(false)
                    .setEventSubscription(true)
                    .setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
                    .setDialogOnTop(true)
                    .setDialogOnLeft(true)
                    .setOffsetLeft((int) getResources().getDimension(R.dimen.action_bar_default_height));

            dialogBuilder.addItem(getString(R.string.recent_delete_select_all), new SelectionListener() {

                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    multiDeleteActive = false;
                    chatFragment.selectAllConversations();
                }
            });

            if (!chatFragment.mSelectedMessages.isEmpty()) {
                dialogBuilder.addItem(getString(R.string.recent_delete_deselect_all), new SelectionListener() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        multiDeleteActive = false;
                        chatFragment.selectNoneMultiDelete();
                    }
                });
            }

            dialogBuilder.setKeyAction(new SelectionListener() {

                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                }
            });

            dialogBuilder.setCancelAction(new SelectionListener() {

                @Override
                public void onSelection(DialogFragment dialog) {
                    multiDeleteActive = false;
                }
            });

            dialogBuilder.setDismissAction(new SelectionListener() {

                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                }
            });

            // Set before the dialog is created; the select, deselect and cancel actions clear it
            // again.
            multiDeleteActive = true;
            DialogManager.createDialog(dialogBuilder.build());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the custom open and close animations replace the default
        // transition.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    public void setDontHideKeyboardsOnPause(boolean value) {
        // Sets the fragment's isRecording flag; there is no null check, so the chat fragment must
        // exist.
        chatFragment.isRecording = value;
    }

    @Override
    public void onMoveView(MotionEvent event) {
        // Each move event places the panel at the finger's x position with no animation.
        dragSharedContent(event.getX());
    }

    @Override
    public void onDragReleased(MotionEvent event, float xVelocity) {
        if (chatScreenLayout != null && chatFragment != null) {
            float positionFrom = event.getX();
            float positionTo;
            // A leftward fling (negative velocity) sends the panel to offset 0, which
            // animateSharedContent treats as shown. Any other velocity sends it to the chat width,
            // which is treated as hidden.
            if (xVelocity < 0) {
                // hide and set focus on the chat
                positionTo = 0;
                chatFragment.setRightDetection(false);
                chatScreenLayout.setLeftDetection(true);
            } else {
                // keep shared content visible and set focus to it
                positionTo = chatFragment.getWidth();
                chatFragment.setRightDetection(true);
                chatScreenLayout.setLeftDetection(false);
            }
            // Zero velocity uses 150 ms and avoids dividing by zero. Otherwise the time is the
            // distance left divided by the speed, capped at 400 ms. From x=540 to a width of 1080
            // at 2000 px/s gives 540*1000/2000 = 270 ms; at 500 px/s it would be 1080 ms, capped
            // to 400.
            int duration = 150;
            if (xVelocity != 0) {
                duration = Math.min(400, (int) (Math.abs(positionTo - event.getX()) * 1000 / Math.abs(xVelocity)));
            }
            animateSharedContent(positionFrom, positionTo, duration);
        }
    }

    /**
     * Show or hide the shared content.
     */
    private void animateSharedContent(float positionFrom, float positionTo, int duration) {

        // Called while the container may still be GONE, so it can tell that the panel is coming in
        // from hidden.
        showMultipleClientsDialogIfNeeded();

        // make the view available to be animated
        sharedContentContainer.setVisibility(View.VISIBLE);

        // application of the animation on the view
        TranslateAnimation animation = new TranslateAnimation(positionFrom, positionTo, 0, 0);
        animation.setDuration(duration);
        // setFillAfter keeps the final translation after the animation ends; without it the panel
        // would jump back to its layout position.
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        sharedContentContainer.startAnimation(animation);

        // A target above 0 means sliding out. The visible state drops at once, and when the time
        // is up the container is hidden, its animation cleared and the fragment re-initialised. A
        // target of 0 means shown, and completely visible is set only after the slide.
        if (positionTo > 0) {
            sharedContentContainer.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // make the view no longer able to be used after animating it
                    sharedContentContainer.setVisibility(View.GONE);
                    sharedContentContainer.clearAnimation();

                    sharedContentContainer.requestLayout();
                    sharedContentFragment.init();
                    sharedContentCompletelyVisible = false;
                }
            }, duration);
            applySharedContentState(false);
        } else {
            sharedContentContainer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    sharedContentCompletelyVisible = true;
                    sharedContentFragment.contactInfoContentCompletelyVisible();
                }
            }, duration);
            applySharedContentState(true);
        }
    }

    /**
     * Showing hides the keyboards, takes focus from the chat and dismisses its tooltips. Hiding
     * gives focus back and refreshes the chat adapter. Either way, playing audio is stopped.
     */
    private void applySharedContentState(boolean state) {
        sharedContentVisible = state;

        if (sharedContentVisible) {
            if (chatFragment != null) {
                chatFragment.hideKeyboards();
                chatFragment.setFragmentHasFocus(false);
                chatFragment.dismissTooltips();
            }
        } else {
            if (chatFragment != null) {
                chatFragment.setFragmentHasFocus(true);
                chatFragment.notifyAdapter();
            }
        }

        AudioPlayer audioPlayer = AudioPlayerManager.getInstance();
        if (audioPlayer.isPlaying()) {
            audioPlayer.stopAudio();
        }
    }

    /**
     * A zero-length translate animation with fill-after moves the panel to positionX. Any expanded
     * quick share bar is collapsed so it does not stay open under the panel.
     */
    private void dragSharedContent(float positionX) {
        if (sharedContentContainer != null) {
            showMultipleClientsDialogIfNeeded();

            sharedContentContainer.setVisibility(View.VISIBLE);

            TranslateAnimation animation = new TranslateAnimation(positionX, positionX, 0, 0);
            animation.setDuration(0);
            animation.setFillAfter(true);
            sharedContentContainer.startAnimation(animation);

            if (chatFragment != null && chatFragment.quickShareManager != null && chatFragment.quickShareManager.isExpanded()) {
                chatFragment.quickShareManager.reset();
            }
        }
    }

    /**
     * Posts a panel init only when the container is not yet VISIBLE, which is when a drag or slide
     * begins from the hidden state.
     */
    private void showMultipleClientsDialogIfNeeded() {
        // Initialize the shared content fragment if it's not visible
        if (sharedContentContainer.getVisibility() != View.VISIBLE) {
            sharedContentContainer.post(new Runnable() {

                @Override
                public void run() {
                    sharedContentFragment.init();
                }
            });
        }
    }

    public void showSharedContent(final boolean animate) {
        if (sharedContentContainer != null && chatFragment != null) {
            // The flag is set before the animation so callers see the panel as visible at once;
            // the runnable applies the same state again.
            sharedContentVisible = true;
            // since the view only accepts animations when set to VISIBLE, use INVISIBLE as a way to keep it hidden while
            // setting up
            sharedContentContainer.setVisibility(View.INVISIBLE);
            // Posting lets layout finish first so chatFragment.getWidth() is measured. With
            // animate false the slide goes from 0 to 0 in 0 ms, so the panel just appears.
            sharedContentContainer.post(new Runnable() {

                @Override
                public void run() {
                    int duration = animate ? 250 : 0;
                    animateSharedContent(animate ? chatFragment.getWidth() : 0, 0, duration);
                    chatFragment.setRightDetection(false);
                    chatScreenLayout.setLeftDetection(true);
                }
            });

            if (chatFragment != null && chatFragment.quickShareManager != null && chatFragment.quickShareManager.isExpanded()) {
                chatFragment.quickShareManager.reset();
            }
        }
    }

    public void hideSharedContent() {
        // Only a VISIBLE container is slid out: from 0 to the chat width over 250 ms, and then
        // right-edge detection is handed back to the chat.
        if (sharedContentContainer != null && chatFragment != null && sharedContentContainer.getVisibility() == View.VISIBLE) {
            animateSharedContent(0, chatFragment.getWidth(), 250);
            chatFragment.setRightDetection(true);
            chatScreenLayout.setLeftDetection(false);
        }
    }

    /**
     * Display the contact information on shared content.
     */
    protected void setContactInfo(com.ixvoza.common_library.contacts.entities.Contact aContact, String additionalInfo) {
        // Passes the activity's current phoneNumber along with the contact; there is no null check
        // on the panel fragment.
        sharedContentFragment.setContactInfo(aContact, additionalInfo, phoneNumber);
    }

    /**
     * Set the contact status in the shared content view.
     */
    protected void setContactStatus(CharSequence newStatus, int presenceStatus, boolean showRuxMic) {
        sharedContentFragment.setContactStatus(newStatus, presenceStatus, showRuxMic);
    }

    public boolean isSharedContentCompletelyVisible() {
        return sharedContentCompletelyVisible;
    }

    public boolean isSharedContentVisible() {
        return sharedContentVisible;
    }

    public void loadHistory() {
        if (chatFragment != null) {
            // Always asks the chat fragment to reload history with true; it does nothing once the
            // fragment is gone.
            chatFragment.loadHistory(true);
        }
    }

    public void updateGcParticipantsList() {
        // Runs on the UI thread and does nothing before the panel fragment exists; the two update
        // methods below work the same way.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (sharedContentFragment != null) {
                    sharedContentFragment.updateGcParticipantsList();
                }
            }
        });
    }

    public void updateGcInfo(final GroupChatInfo groupInfo, final CharSequence title, final SpannableStringBuilder status) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (sharedContentFragment != null) {
                    sharedContentFragment.updateGcInfo(phoneNumber, groupInfo, title, status);
                }
            }
        });
    }

    public void leaveGroupChat() {
        if (chatFragment != null) {
            chatFragment.chatSender.leaveGroupChat(phoneNumber);
        }
    }

    public void setInviteFriendVisibility(final boolean showit, final boolean setExisting) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (sharedContentFragment != null) {
                    sharedContentFragment.setInviteFriendVisibility(showit, setExisting);
                }
            }
        });
    }

    public List<SharedContentItem> getGalleryMediaItems() {
        // Returns null, not an empty list, when the panel has not been created.
        return sharedContentFragment != null ? sharedContentFragment.getGalleryMediaItems() : null;
    }

    public void updateGroupChatMute(GroupChatInfo info) {
        // Unlike the update methods above, this runs on the caller's thread.
        if (sharedContentFragment != null) {
            sharedContentFragment.updateMuteGroupChatCardView(info);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The common library is told about every result before any of them are handled here.
        COMLibImpl.getCPlusCommonApp().getAppAPIInterface().signalOnActivityResult(this);

        // The request code is decoded with extractRequestCodeValue only when the fragment has not
        // yet handled this result; otherwise the raw code is used.
        if (!chatFragment.hasProcessedActivityResult()) {
            requestCode = AppUtils.extractRequestCodeValue(requestCode);
        }

        switch (requestCode) {

            // results handled by the chat fragment
            case Values.REQUEST_CODE_CAMERA_VIDEO:
            case Values.REQUEST_CODE_SELECT_FILE:
            case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT:
            case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD:
            case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD:
            case Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK:
            case Values.REQUEST_CODE_BACKGROUND_CAMERA_PICTURE:
            case 18:
            case Values.REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO:
            case Values.REQUEST_CODE_WALLPAPER_PICK:
            case 58: {
                // Results for the codes listed above go to the chat fragment only when RESULT_OK;
                // cancelled results are dropped.
                if (resultCode == AbstractFragActivity.RESULT_OK) {
                    if (chatFragment != null) {
                        chatFragment.onActivityResult(requestCode, resultCode, intent);
                    }
                }
            }
            break;

            case 28:
                // Opens SharedContentActivity for this conversation only when the result is OK and
                // carries open_shared_media set to true.
                if (resultCode == AbstractFragActivity.RESULT_OK && intent != null) {
                    boolean openSharedMedia = intent.getBooleanExtra("open_shared_media", false);
                    if (openSharedMedia) {
                        Intent setIntent = new Intent(this, SharedContentActivity.class);
                        setIntent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber.toString());
                        startActivity(setIntent);
                    }
                }
                break;

            default:

                break;
        }

        // Reset after every result so the next one starts as unprocessed.
        chatFragment.setProcessedActivityResult(false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onLowMemory() {
        // Clears the image cache only if it was created; the Glide memory cache is cleared every
        // time.
        if (imageCache != null) {
            imageCache.clearCache();
        }
        Glide.get(this).clearMemory();
        super.onLowMemory();
    }

    /************************************************************************************
     * SHARED CONTENT LISTENER
     ************************************************************************************/

    @Override
    public void sharedContentBlockContact(Contact contact, boolean isChatbot) {
        // Only SingleChatActivity handles blocking; other subclasses ignore this callback, as they
        // do unblock and the invite dialog below.
        if (this instanceof SingleChatActivity) {
            ((SingleChatActivity) this).blockContact(contact, isChatbot);
        }
    }

    @Override
    public void sharedContentUnblockContact(Contact contact) {
        if (this instanceof SingleChatActivity) {
            ((SingleChatActivity) this).unblockContact(contact);
        }
    }

    @Override
    public void onSharedContentBackPressed() {
        hideSharedContent();
    }

    @Override
    public void startShare(final int shareType) {
        if (chatFragment != null && chatScreenLayout != null) {
            // The share starts 250 ms later, the same time as the hide slide, so it begins after
            // the panel has left the screen.
            hideSharedContent();
            chatScreenLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    chatFragment.startShare(shareType);
                }
            }, 250);
        }
    }

    @Override
    public void onSharedContentItemsDeleted() {
        // Deleting items from the panel reloads the chat history so removed messages disappear
        // from the chat as well.
        loadHistory();
    }

    @Override
    public void sharedContentCreateInviteFriendDialog(String inviteFriendURI) {
        if (this instanceof SingleChatActivity) {
            ((SingleChatActivity) this).createInviteFriendDialog(inviteFriendURI);
        }
    }

    @Override
    public void addContact() {
        if (chatFragment != null) {
            chatFragment.startContactAdd();
        }
    }

    @Override
    public void showBackgroundSelectionDialog() {
        if (chatFragment != null) {
            chatFragment.showBackgroundSelectionDialog();
        }
    }

    @Override
    public void openChatInput() {
        hideSharedContent();
        // Cleared at once, not when the slide ends, so the panel stops counting as fully shown
        // before the keyboard opens.
        sharedContentCompletelyVisible = false;
        if (chatFragment != null) {
            chatFragment.showSoftKeyboard();
        }
    }

    /**
     * Set the selected wallpaper on the shared content wallpaper option.
     */
    public void updateChatInfoWallpaper(Bitmap wallpaper) {
        if (sharedContentFragment != null) {
            sharedContentFragment.setChatWallpaper(wallpaper);
        }
    }

    public void updateContactUri(URI contactUri) {
        // Only replaces the stored URI; the panel and chat fragment are not updated here.
        phoneNumber = contactUri;
    }
}
