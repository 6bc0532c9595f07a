/*
 * Runs the recent-conversations screen: a RecyclerView of chat list entries backed by
 * ChatListAdapter, with a main action bar, a floating compose button, status banners, a sync
 * alert, tours and a multi-delete mode. The controllers built in the constructor load history and
 * report back through setEntries, updateEntries and the add or update message, entry and file
 * transfer callbacks, which post their work to the UI thread and feed the adapter.
 * onActivityCreated builds the views and the long-lived receivers, onResume subscribes and loads
 * the first page, onPause unregisters and unsubscribes what onResume set up, and onDestroy
 * releases the rest. The shared flags entriesLoading and actionInProgress gate updates, and
 * selectedUris holds the multi-delete selection.
 */
package com.calmetra.wmc.chats.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvoza.common_library.contacts.cb.IContactCacheLoadedCallback;
import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactSearchResult;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.messageplus.cb.IWebAccessStateCallback;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CallAPI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.KitKatHelper;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.botmanagement.cb.IChatbotChangedCallback;
import com.calmetra.botmanagement.cb.IChatbotsCacheLoadListener;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.alias.listener.ContactNameListener;
import com.calmetra.wmc.betarecruitment.BetaRecruitmentManager;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.blacklist.ContactBlockHelper;
import com.calmetra.wmc.chatbots.ChatbotCache;
import com.calmetra.wmc.chatbots.ChatbotsManagerProvider;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chatlist.ChatListEntry;
import com.calmetra.wmc.chatlist.GroupChatListEntry;
import com.calmetra.wmc.chatlist.IsTypingManager;
import com.calmetra.wmc.chatlist.RecentController;
import com.calmetra.wmc.chatlist.RecentEntryClickListener;
import com.calmetra.wmc.chatlist.RecentListView;
import com.calmetra.wmc.chatlist.RecentLoadMoreItem;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.SmsSyncListener;
import com.calmetra.wmc.chats.controller.CallHistoryListener;
import com.calmetra.wmc.chats.controller.ChatController;
import com.calmetra.wmc.chats.controller.ChatHost;
import com.calmetra.wmc.chats.controller.ChatView;
import com.calmetra.wmc.chats.controller.FileTransferController;
import com.calmetra.wmc.chats.controller.LocationController;
import com.calmetra.wmc.chats.controller.LocationHost;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.chats.controller.PostCallController;
import com.calmetra.wmc.chats.controller.VCardController;
import com.calmetra.wmc.chats.controller.VCardHost;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.CustomRelativeLayout;
import com.calmetra.wmc.components.FloatingActionButton;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.IDescAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.components.itemanimator.SlideAnimator;
import com.calmetra.wmc.components.itemanimator.ViewHelper;
import com.calmetra.wmc.clientsettings.GooglePlayPromptManager;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.b.ListItem;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CommonDialogs;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.notifications.badge.IconBadgeManager;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.oobe.OverlayedOobeTourDialog;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginSession;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.plugin.parser.PluginUtils;
import com.calmetra.wmc.rate.RateListener;
import com.calmetra.wmc.rate.RateManager;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.tellafriend.BatchInvitesManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.CaCertificateValidator;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.utils.UserManagerUtils;
import com.calmetra.wmc.utils.Values;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.webaccess.callbacks2.EnabledChangeListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The fragment is its own listener for every interface it implements: contact, web access,
 * chatbot, alias, rating, settings and history events are subscribed with this, while ChatView,
 * ChatHost, LocationHost, VCardHost and RecentListView are the views through which the controllers
 * report back. Methods that touch the adapter post their work with runOnUiThread rather than
 * relying on the caller's thread.
 */
public class ChatListFragment extends BaseFragment implements IGeneralContactUpdateCallback, IWebAccessStateCallback,
        CallAPI.CallStateEventCallback, HistoryAPI.EventEntriesChangedCallback, IChatbotChangedCallback,
        IChatbotsCacheLoadListener, ContactNameListener, ChatView, ChatHost, CallHistoryListener, LocationHost,
        VCardHost, GooglePlayPromptManager.GooglePlayPromptListener, ActionBar.OnRolloutStateChangedListener, ActionBar.OnSearchUpdateListener,
        RecentEntryClickListener, RecentListView, RecentLoadMoreItem.LoadMoreListener, EnabledChangeListener, RateListener,
        ClientSettingsManager.SettingsLoadedListener {

    private static FragmentActivity staticActivity;

    private static CustomButtonDialog sharedDialog;

    /**
     * Captured from getActivity() in onActivityCreated and never cleared on destroy; the
     * activate-service click handler reassigns it from getActivity(). Most callbacks check it for
     * null before use.
     */
    private Activity hostActivity;
    /**
     * Created only by initChatList, which runs only when both the activity and the root view
     * exist, so code reached without that call must check it for null.
     */
    private ChatListAdapter chatAdapter;

    /**
     * Main bar holding the title, search, more and web access actions; it also hosts the status
     * rollout banner and the search view.
     */
    private ActionBar actionBar;
    /**
     * Separate bar shown in multi-delete mode; its visibility is what isDeleteMultipleActive
     * reports, so showing or hiding it is what switches the mode.
     */
    private ActionBar deleteActionBar;

    /**
     * Built once by getDeleteAction and reused, so the instance updateDeleteTitle adds is the same
     * one it later tests with hasAction and removes.
     */
    private ITextAction deleteAction;

    /**
     * Counterpart of deleteAction, cached the same way by getDisabledDeleteAction and placed on
     * the bar instead of it while nothing is selected.
     */
    private ITextAction disabledDeleteAction;
    /**
     * Set in initActionBar; onOptionsPressed triggers it directly so the options key opens the
     * same menu as the icon.
     */
    private IAction moreAction;
    /**
     * Cached by getWebAccessAction; onEnabledChange adds or removes it, and its equals matches any
     * action with the same drawable.
     */
    private IAction webAccessAction;
    /**
     * Both are created once in onActivityCreated but registered on the host activity in every
     * onResume and unregistered in every onPause, so they only react while the list is in front.
     */
    private BroadcastReceiver reloadHistoryReceiver, errorToastReceiver;

    /**
     * Broadcast listener for connectivity events
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Any connectivity change recomputes the whole status rollout; the receiver is
            // registered on the host activity in onResume and unregistered at the start of
            // onPause.
            updateStatusRollout();
        }
    };

    /**
     * muteChangedReceiver is created anew in each onResume on the local broadcast manager and
     * released in onPause; contactBlockedReceiver is registered once in onActivityCreated and
     * released only in onDestroy, so it stays registered while the fragment is paused.
     */
    private BroadcastReceiver muteChangedReceiver, contactBlockedReceiver;
    /**
     * Broadcast listener for sim states
     */
    private BroadcastReceiver simStateReceiver;
    /**
     * Kept as a field so buildHistoryFilter can read the last visible position when it sizes a
     * reload.
     */
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView chatList;
    /**
     * Looked up in the activity layout rather than the fragment view by initFloatingButton, and
     * null-checked in several places.
     */
    private FloatingActionButton floatingButton;
    /**
     * URIs of the conversations ticked in multi-delete mode; being a set, toggling the same URI
     * twice removes it. Cleared when the delete layout finishes hiding and by the deselect-all
     * option.
     */
    protected Set<URI> selectedUris = new HashSet<>();
    /**
     * Most recent load-more row appended to the bottom; updateEntries removes every row of that
     * view type before appending the next page.
     */
    private ChatListEntry loadingRow;
    /**
     * Shared scratch value for theme attribute lookups. Several actions return
     * typedValue.resourceId from getDrawable, so the id they report is whichever attribute was
     * resolved into it most recently.
     */
    private TypedValue typedValue = new TypedValue();

    private LocationController locationController;

    private VCardController vCardController;

    private FileTransferController fileTransferController;

    private RecentController recentController;

    private ChatController chatController;

    private OverlayedOobeTourDialog oobeDialog;

    /**
     * True from the start of loadHistory or loadMoreRecents until a page is applied or dropped.
     * While set, further load requests are skipped and single entry, message and file transfer
     * events are logged and ignored rather than applied.
     */
    private boolean entriesLoading = false;
    /**
     * Entries applied to the adapter and then cleared each time flushPendingEntries runs after a
     * page arrives; a Vector, so each of its calls is synchronized.
     */
    private Vector<HistoryChatListEntry> pendingEntries = new Vector<>();
    /**
     * Number of rows the next full reload asks for. -1 means no size is known, which makes
     * buildHistoryFilter fall back to one page; setEntries compares the adapter size with it to
     * decide whether more pages may exist.
     */
    private long loadedCount = -1;
    /**
     * Last text reported by onTextChanged; null before the first search, so getSearchText and the
     * leave-group path substitute an empty string.
     */
    private String searchText;
    /**
     * Set when a list entry is opened and cleared in onResume. While set, further clicks are
     * ignored and full list replacements, contact-driven redraws and cache-loaded redraws are
     * skipped.
     */
    private boolean actionInProgress;
    /**
     * Set when the store link in the feedback bar is tapped; onStop then hides the bar and turns
     * its preference off, and onResume resets the flag.
     */
    private boolean googlePlayClicked = false;
    /**
     * Whether the default SMS request has been made for the limited-use launch flag; the first
     * resume with the flag makes the request, later resumes fall back to showDefaultSmsDialog.
     */
    private boolean defaultSmsRequested;
    /**
     * Set by showDefaultSmsDialog so the limited-use flow shows that dialog at most once per
     * fragment instance.
     */
    private boolean defaultSmsDialogShown;
    /**
     * Set just before launching voice recognition and cleared in onResume, so onPause can tell the
     * pause was caused by the recognizer.
     */
    private boolean voiceSearchActive;
    /**
     * Number of delete callbacks still outstanding in handleDeleteElements; decremented on the UI
     * thread, and the callback that brings it to 0 finishes the multi-delete.
     */
    private int pendingDeleteCount;
    /**
     * Computed once in onActivityCreated by shouldShowWhatsNew and cleared when the what's-new
     * tour is shown.
     */
    private boolean whatsNewPending = false;
    /**
     * Handle returned by subscribeEventEntriesChanged in onResume and passed back to unsubscribe
     * in onPause.
     */
    private EventSubscription entriesSubscription;
    /**
     * Draft updates are posted to the UI thread and applied to the matching row; nothing happens
     * while the fragment has no host activity.
     */
    private HistoryAPI.EventDraftChangedCallback draftChangedCallback = new HistoryAPI.EventDraftChangedCallback() {
        @Override
        public void onEventDraftChanged(final URI uri, final byte[] draft, final MediaType mediaType) {
            if (hostActivity != null) {
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // new String(byte[]) decodes the draft with the platform default charset;
                        // the empty byte array written by deleteConversation gives an empty draft.
                        chatAdapter.updateDraft(uri, new String(draft), mediaType);
                    }
                });
            }
        }
    };

    /**
     * Handle from subscribeDraftChanges, kept so onPause can unsubscribe the draft callback.
     */
    private EventSubscription draftSubscription;

    /**
     * Queues the feedback bar until the prompt manager reports; set by onResume or triggerRate and
     * consumed once by onGooglePlayPromptManagerReady or showFeedbackBar.
     */
    private boolean feedbackPending;
    /**
     * One shared instance so onStateChange can remove a pending refresh before posting another,
     * keeping at most one rollout refresh queued on the action bar.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatusRollout();
        }
    };
    /**
     * Created in each onResume and removed in onPause; the field holds the exact instance that
     * removal needs.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Width of the list at its first layout, -1 until then; later layouts compare against it.
     */
    private int listWidth = -1;
    /**
     * Guards the overflow menu: set while its dialog is up so another tap or options key press
     * does not build a second one; reset by each menu item, by the cancel action and by onPause.
     */
    private boolean actionMenuShown = false;

    /**
     * Runs before any view or activity exists; the controllers only receive this as their host
     * here and are resumed and paused with the fragment.
     */
    public ChatListFragment() {
        fragmentId = WmcApplication.getAttributeId(R.attr.tabRecent);
        screenName = WmcApplication.getContext().getString(R.string.tab_chat);

        locationController = new LocationController(this);
        vCardController = new VCardController(this);
        fileTransferController = new FileTransferController(this, null);
        recentController = new RecentController(this);
        chatController = new ChatController(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("Recent", "onCreateView");
        // Only inflates; views are wired in onActivityCreated because initChatList reads them
        // through getView().
        return inflater.inflate(R.layout.recent_list_screen, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stored for the fragment's lifetime; the list, bars and floating button are only
        // initialized when an activity is present.
        hostActivity = getActivity();
        if (hostActivity != null) {
            initChatList();
        }

        // The post-call controller is attached through the lifecycle observables of BaseFragment,
        // with this fragment as its host.
        addLifecycleObservable(new PostCallController(this));
        applyCallPlusTourFlags();

        // Evaluated once per fragment; shouldShowWhatsNew may already store the current version
        // when there is nothing new to show.
        whatsNewPending = shouldShowWhatsNew();

        // A pending what's-new tour also forces the sticker libraries to update.
        StickerManager.getInstance().setForceLibrariesUpdate(whatsNewPending);

        // Created once but registered only between onResume and onPause; this class itself sends
        // the reload broadcast from the undo-block, block, mark-all-read and sync alert paths.
        reloadHistoryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY")) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reloads only after the control manager is initialized; before that
                            // only the contact cache subscription below takes effect.
                            if (ControlManager.getInstance().isInitialized()) {
                                Logger.debug("Recent", "synchronization terminated. Reload history");
                                // Resetting loadedCount to -1 makes buildHistoryFilter request
                                // exactly one page from offset 0 instead of sizing it by the
                                // scroll position. If a load is already running, nothing is
                                // reloaded and loadedCount keeps its value.
                                if (!entriesLoading) {
                                    loadedCount = -1;
                                    loadHistory();
                                }
                                Logger.debug("Recent", "LoadingChats onActivityCreated state=" + COMLibApp.comLibInstance().apis().simManager().getState());
                            }
                        }
                    });
                    // Each reload broadcast also adds a contact cache subscription; when it fires,
                    // the rows are checked for distinct conversations sharing a contact and all
                    // redrawn, unless the adapter is missing or an entry action is in progress.
                    ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
                        @Override
                        public void onCacheLoaded() {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (chatAdapter != null && !actionInProgress) {
                                            ChatUtils.checkDistinctConversationsWithSameContact(chatAdapter.getItems());
                                            chatAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };

        // Shows a toast for an error named by a resource key in the "key" extra; keys that resolve
        // to no string show nothing, and any exception while making or showing the toast is logged
        // instead of thrown.
        errorToastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.dortatra.wcl.SHOW_ERROR_KEY")) {
                    final String message = AppUtils.getResourceString(intent.getStringExtra("key"), context);
                    if (message != null) {
                        try {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } catch (Exception e1) {
                            Logger.error("Recent", "Failed to show toast message:" + message, e1);
                        }
                    }
                }
            }
        };
        // Reacts only to SIM state changes: it refreshes the web access action and switches the
        // floating button between single-press compose and its options menu.
        simStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
                    // Notify sim state changes
                    onEnabledChange(AppUtils.isWebAccessEnabled());
                    updateFloatingButtonPress();
                }
            }
        };
        //subscribe to sim state changes
        IntentFilter intent = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        // Registered on the application context rather than the activity and unregistered only in
        // onDestroy, so SIM changes are handled while the fragment is paused too.
        getActivity().getApplicationContext().registerReceiver(simStateReceiver, intent);
        Logger.debug("Recent", "onActivityCreated");
        // Redraws the list once the contact cache is loaded, so rows can pick up contact data;
        // skipped while an entry action is running or before the adapter exists.
        ContactManager.getInstanceInternal().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chatAdapter != null && !actionInProgress) {
                                ChatUtils.checkDistinctConversationsWithSameContact(chatAdapter.getItems());
                                chatAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
        // A launch intent from the batch invites notification opens that dialog straight away.
        if (hostActivity.getIntent() != null &&
                hostActivity.getIntent().hasExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES_NOTIFICATION")) {
            Logger.debug("Recent", "BatchInvites | onActivityCreated | EXTRA_BATCH_INVITES_NOTIFICATION | call showBatchInviteDialog");
            BatchInvitesManager.showBatchInvitesDialog(hostActivity);
        }
        //Check for beta program invite notification
        if (hostActivity.getIntent() != null &&
                hostActivity.getIntent().hasExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_NOTIFICATION")) {
            // The beta invite dialog is shown whenever the extra is present; the trigger is
            // recorded as notification only when the app was entered through it.
            showBetaProgramInviteDialog();
            //check if user entered in the app via the notification
            if (hostActivity.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_FROM_NOTIFICATION", false)) {
                BetaRecruitmentManager.getInstance().setTrigger("notification");
            }
        }
        // Paired with the "contact_blocked" local broadcast sent by the block option in
        // showEntryOptions; the receiver stays registered until onDestroy.
        LocalBroadcastManager.getInstance(WmcApplication.getContext()).registerReceiver(contactBlockedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showContactBlockedSnackbar(context, intent);
            }
        }, new IntentFilter("contact_blocked"));
        // A launch intent carrying the undo-block extra shows the same snackbar, read from that
        // intent; showContactBlockedSnackbar still needs the URI extra to show anything.
        if (hostActivity.getIntent() != null &&
                hostActivity.getIntent().hasExtra("com.ixvoza.messaging.intent.extra.UNDO_BLOCK_CONTACT")) {
            showContactBlockedSnackbar(hostActivity, hostActivity.getIntent());
        }
    }

    /**
     * Shows a snackbar naming the blocked contact, with an undo action. It does nothing without an
     * adapter, without a fragment view, or without the URI extra.
     */
    private void showContactBlockedSnackbar(final Context context, Intent intent) {
        if (chatAdapter == null || getView() == null) return;
        if (intent.hasExtra("com.ixvoza.messaging.intent.extra.URI")) {
            final String contactUserName = intent.getStringExtra("com.ixvoza.messaging.intent.extra.URI");
            Contact blockContact = ContactUtils.getCachedContact(contactUserName);
            final Chatbot chatbot = ChatbotsUtils.getChatbot(contactUserName);
            // The display name falls back in order: cached contact first name, then chatbot name,
            // then the raw extra string.
            String name = blockContact != null ?
                    blockContact.getFirstName() :
                    chatbot != null ? chatbot.getName() : intent.getStringExtra("com.ixvoza.messaging.intent.extra.URI");
            Snackbar snackbar = Snackbar
                    .make(getView(), name + " " + context.getString(R.string.toast_contact_blocked),
                            Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    URI uri;
                    // Chatbots are unblocked by the URI the chatbot cache maps the string to;
                    // other strings become a parsed URI when AppUtils.isValidUri accepts them,
                    // otherwise an "sms" URI with the string as username.
                    if (chatbot != null) {
                        uri = ChatbotCache.getInstance().getURI(contactUserName);
                    } else {
                        URI.Builder builder = COMLibApp.comLibInstance().uri().builder(contactUserName);
                        uri = AppUtils.isValidUri(contactUserName) ? builder.build() :
                                new URI.Builder().setUsername(contactUserName).setScheme("sms").build();
                    }
                    // After unblocking, the reload broadcast makes reloadHistoryReceiver, while
                    // the list is resumed, fetch the first page again so the conversation shows
                    // up.
                    ContactBlockHelper.unblockAllNumbersFromUri(hostActivity, uri, new Runnable() {
                        @Override
                        public void run() {
                            hostActivity.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
                        }
                    });
                }
            });
            snackbar.show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // CaCertificateValidator.showSecurityWarning runs on every resume.
        CaCertificateValidator.showSecurityWarning(getContext());

        // Returning to the list ends any voice search round trip and any opened entry, so both
        // flags start cleared and clicks and list replacements are accepted again.
        voiceSearchActive = false;
        actionInProgress = false;

        PermissionHelper.refreshUXContext("chat-list");
        Logger.debug("Recent", "[onResume] Subscribing events");

        // Paired with the unregister at the start of onPause; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two must stay balanced.
        hostActivity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Controllers are resumed here and paused in onPause in the same order.
        vCardController.resume();
        locationController.resume(null);
        fileTransferController.resume();
        recentController.resume();
        chatController.resumeList();

        // While resumed, new history entries arrive in onEventEntriesChanged.
        entriesSubscription = COMLibApp.comLibCoreInstance().apis().history().subscribeEventEntriesChanged(this);

        // Message, failed and undelivered notifications are cleared because the list is now on
        // screen.
        NotificationHelper.cancelAllMessageNotifications(hostActivity, true);
        NotificationHelper.cancelFailedNotification(hostActivity);
        NotificationHelper.cancelUndeliveredNotification(hostActivity);

        ContactManager.getInstance().subscribeContactChanges(this);
        WebAccessManager.getInstance().subscribeStateEvents(this);
        WebAccessManager.getInstance().subscribeEnabledChanges(this);
        // The feedback bar is only queued here. It is shown when onGooglePlayPromptManagerReady
        // reports it is not blacklisted, at once on subscribing if the manager is ready.
        if (PreferencesHelper.getBoolean(WmcApplication.getContext(), "google_play_rate_show", false) && !AppUtils.isSystemApp(hostActivity))
            feedbackPending = true;
        GooglePlayPromptManager.getInstance().subscribeGooglePlayPromptUpdates(this);

        // Syncs the web access action with the current setting on each resume, since changes made
        // while paused were not received.
        onEnabledChange(AppUtils.isWebAccessEnabled());

        // Wait for the chatbots cache load if it is not loaded yet, else subscribe to chatbot changes
        if (!ChatbotsManagerProvider.getInstance().getBotAPI().isCacheLoaded()) {
            // Until the chatbot cache loads, only the load event is subscribed and
            // onChatbotsLoaded later removes both subscriptions and reloads history; with the
            // cache already loaded, chatbot changes are followed instead.
            ChatbotsManagerProvider.getInstance().getBotAPI().subscribeCacheLoadEvent(this);
        } else {
            ChatbotsManagerProvider.getInstance().getBotAPI().subscribeChatbotChangedEvent(this);
        }

        // Both receivers were created once in onActivityCreated and are registered on the activity
        // for this resume only.
        IntentFilter filter = new IntentFilter("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY");
        hostActivity.registerReceiver(reloadHistoryReceiver, filter);

        filter = new IntentFilter("com.dortatra.wcl.SHOW_ERROR_KEY");
        hostActivity.registerReceiver(errorToastReceiver, filter);
        // Reloads the chat list with the current filter and updates only the row whose URI equals
        // the broadcast URI, stopping at the first match; no match leaves the list as it is.
        // buildHistoryFilter also resizes loadedCount as a side effect, and broadcasts without the
        // URI extra or before the adapter exists are ignored.
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(muteChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (chatAdapter == null || !intent.hasExtra("com.ixvoza.messaging.intent.extra.URI")) return;
                HistoryFilter filter = buildHistoryFilter();
                final String uriString = intent.getStringExtra("com.ixvoza.messaging.intent.extra.URI");
                final URI chatUri = COMLibApp.comLibInstance().uri().builder(uriString).build();
                COMLibApp.comLibCoreInstance().apis().history().loadChatList(
                        new HistoryAPI.ChatListLoadedCallback() {
                            @Override
                            public void onChatListLoaded(List<HistoryChatListEntry> entries) {
                                for (HistoryChatListEntry chatListEntry : entries) {
                                    if (chatListEntry.getURI().equals(chatUri)) {
                                        chatAdapter.updateEntry(chatListEntry, true);
                                        break;
                                    }
                                }
                            }
                        }, filter);
            }
        }, new IntentFilter("broadcast_group_mute_changed"));
        // Sync progress is posted to the UI thread before touching views; onPause sets the
        // callback back to null.
        ChatManager.getInstance().setSyncMessagesProgressCallback(new SmsSyncListener() {
            @Override
            public void onSmsSyncProgress(final int progress) {
                UiThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSyncAlert(progress, false);
                    }
                });
            }
        });
        // Shows or hides the sync alert right away from the current progress, so a sync that
        // started while paused is visible without waiting for the next callback.
        updateSyncAlert(ChatManager.getInstance().getSyncMessagesProgress(), false);

        View rootView = getView();
        if (rootView != null) {
            // An empty adapter shows the loading text instead of the empty-state text until
            // setEntries hides it.
            if (chatAdapter.getItemCount() == 0) {
                rootView.findViewById(R.id.tv_no_chats).setVisibility(View.GONE);
                rootView.findViewById(R.id.tv_loading_chats).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.tv_loading_chats).setVisibility(View.GONE);
                rootView.findViewById(R.id.tv_no_chats).setVisibility(View.GONE);
            }
        }

        // Draft changes are followed only while resumed; onPause unsubscribes them.
        subscribeDraftChanges();
        // Starts the first page; does nothing if a load from an earlier trigger is still running.
        loadHistory();
        Logger.debug("Recent", "Loading Chats onResume state=" + COMLibApp.comLibInstance().apis().simManager().getState());

        // Handle any pending action of the launch intent
        handleLaunchIntent(getActivity().getIntent());

        // Invalidates the list when its width changes between layouts. Example: the first layout
        // at 720 px records 720 and does nothing else; a later layout at 1280 px records 1280 and
        // invalidates.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = chatList.getWidth();
                if (listWidth == -1)
                    listWidth = chatList.getWidth();
                else if (listWidth != width) {
                    listWidth = width;
                    chatList.invalidate();
                }
            }
        };

        // Added on each resume and removed in onPause through the same field, so one instance is
        // attached at a time.
        chatList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        actionBar.addOnRolloutStateChangedListener(this);

        // A tap on the store link during an earlier visit no longer counts once the list is back
        // in front.
        googlePlayClicked = false;

        RateManager.INSTANCE.subscribeRateManager(this);
        // Shows the contacts-permission snackbar if that permission is denied.
        PermissionHelper.showConvenientSnackbarIfPermissionDenied(getActivity(), hostActivity.findViewById(R.id.cl_root), PermissionHelper
                .PermissionType.PERMISSION_CONTACTS);

        if (floatingButton != null)
            ViewHelper.clear(floatingButton);
        ViewHelper.clear(actionBar);
        ViewHelper.clear(chatList);

        // Handle a request to show the limited use dialog
        if (hostActivity.getIntent() != null &&
                hostActivity.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.SHOW_LIMITED_USE_DIALOG", false)) {
            // Limited-use flow: the first resume with the flag asks to become the default SMS app;
            // a later resume, if the app is still not default and the dialog has not yet been
            // shown, shows showDefaultSmsDialog and clears the flag in the launch intent so it is
            // not acted on again.
            if (!defaultSmsRequested) {
                KitKatHelper.setDefaultSmsApp(hostActivity);
                defaultSmsRequested = true;
            } else if (!KitKatHelper.isDefaultSmsApp(hostActivity) && !defaultSmsDialogShown) {
                // Example: resume one calls setDefaultSmsApp and the user declines; resume two
                // finds defaultSmsRequested true and isDefaultSmsApp false, so the dialog appears.
                showDefaultSmsDialog();
                hostActivity.getIntent().putExtra("com.ixvoza.messaging.intent.extra.SHOW_LIMITED_USE_DIALOG", false);
            }
        }
        // Chooses the floating button mode from whether the network is allowed for the selected
        // SIM.
        updateFloatingButtonPress();
        // Both subscriptions are released at the end of onPause.
        ClientSettingsManager.getInstance(hostActivity).subscribe(this);
        AliasManagerHolder.getInstance().subscribeContactAliasChanges(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String permissions[], @NonNull final int[] grantResults) {
        // Request code 43 is the one the stickers store item passes when asking for storage, so a
        // grant opens the store it was requested for.
        switch (requestCode) {
            // On code 29 with every permission granted, rows are checked again for distinct
            // conversations sharing a contact and redrawn.
            case 29:
                if (PermissionHelper.areAllPermissionsGranted(permissions, grantResults)) {
                    // Now that we read contacts, check distinct conversations contact.
                    ChatUtils.checkDistinctConversationsWithSameContact(chatAdapter.getItems());
                    chatAdapter.notifyDataSetChanged();
                }
                break;
            case 43:
                if (PermissionHelper.hasPermission(hostActivity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                    startActivity(IntentUtils.openStickersStore(hostActivity));
                }
                break;
            default:
                break;
        }
        // Runs for every request code, so a contacts denial is reported even after an unrelated
        // request.
        PermissionHelper.showConvenientSnackbarIfPermissionDenied(hostActivity, hostActivity.findViewById(R.id.cl_root), PermissionHelper
                .PermissionType.PERMISSION_CONTACTS);
        // super is called last, after this fragment has handled the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        // Removes any permission snackbar before the screen leaves.
        PermissionHelper.dismissBottomSnackbar();
        // Clearing the flag lets the overflow menu open again after returning, even if its dialog
        // went away without any of its handlers running.
        actionMenuShown = false;
        Logger.debug("Recent", "[onPause] Unsubscribing events");
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        hostActivity.unregisterReceiver(connectivityReceiver);
        vCardController.pause();
        locationController.pause(null);
        fileTransferController.pause();
        recentController.pause();
        chatController.pauseList();

        // Stops history entry callbacks while the list is not in front; the loadHistory call in
        // the next onResume picks up what arrived meanwhile.
        COMLibApp.comLibCoreInstance().apis().history().unsubscribe(entriesSubscription);
        ContactManager.getInstance().unsubscribeContactChanges(this);
        WebAccessManager.getInstance().unsubscribeStateEvents(this);
        WebAccessManager.getInstance().unsubscribeEnabledChanges(this);
        GooglePlayPromptManager.getInstance().unsubscribeGooglePlayPromptUpdates(this);

        // onResume subscribes to only one of these two, so both are removed.
        ChatbotsManagerProvider.getInstance().getBotAPI().unsubscribeCacheLoadEvent(this);
        ChatbotsManagerProvider.getInstance().getBotAPI().unsubscribeChatbotChangedEvent(this);

        // The null checks cover the fields cleared in onDestroy; while they exist they were
        // registered in onResume.
        if (reloadHistoryReceiver != null) {
            hostActivity.unregisterReceiver(reloadHistoryReceiver);
        }
        if (errorToastReceiver != null) {
            hostActivity.unregisterReceiver(errorToastReceiver);
        }
        if (muteChangedReceiver != null) {
            LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(muteChangedReceiver);
        }

        // A visible tour dialog is dismissed when the list pauses.
        if (oobeDialog != null && oobeDialog.isShowing()) {
            oobeDialog.dismiss();
        }

        // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN); older versions only offer
        // the deprecated removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            chatList.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        } else {
            chatList.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        actionBar.removeOnRolloutStateChangedListener(this);
        RateManager.INSTANCE.unsubscribeRateManager(this);
        unsubscribeDraftChanges();

        // Sync progress stops updating the alert while paused; onResume installs the callback
        // again and reads the current progress.
        ChatManager.getInstance().setSyncMessagesProgressCallback(null);

        // Voice search starts another activity, which pauses this fragment. The search bar is kept
        // open so onActivityResult (REQUEST_CODE_SEARCH_VOICE_RECOGNITION) can put the recognized
        // text into it; onResume clears the flag.
        if (!voiceSearchActive) {
            closeSearchBar();
            if (recentController != null) {
                // A fresh filter is built for cancelling, which also resizes loadedCount from the
                // last visible row.
                recentController.cancelSearch(buildHistoryFilter());
            }
        }
        // These two unsubscriptions pair with the last two subscriptions made in onResume.
        ClientSettingsManager.getInstance(hostActivity).unsubscribe(this);
        AliasManagerHolder.getInstance().unsubscribeContactAliasChanges(this);
        // super.onPause runs only after every unsubscribe.
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // The typing tracker is started before super.onStart.
        IsTypingManager.getInstance().start();
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        // After the store link was used, the bar is hidden and its preference turned off so it
        // does not come back.
        if (googlePlayClicked)
            hideFeedbackBar();
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Same tour dismissal as in onPause, for a dialog shown after the last pause.
        if (oobeDialog != null && oobeDialog.isShowing()) {
            oobeDialog.dismiss();
        }
        // Unregistered on the application context, matching where onActivityCreated registered it;
        // skipped without an activity.
        if (simStateReceiver != null && getActivity() != null) {
            //unsubscribe to sim state changes
            getActivity().getApplicationContext().unregisterReceiver(simStateReceiver);
        }

        // Released only here, since it stays registered across pause and resume.
        if (contactBlockedReceiver != null) {
            LocalBroadcastManager.getInstance(WmcApplication.getContext()).unregisterReceiver(contactBlockedReceiver);
        }

        // Drops the references held by the static fields and the receivers once the fragment is
        // destroyed.
        staticActivity = null;
        sharedDialog = null;
        connectivityReceiver = null;
        reloadHistoryReceiver = null;
        errorToastReceiver = null;
        simStateReceiver = null;
        super.onDestroy();
    }

    @Override
    public void updateContactName(final URI uri) {
        // Called when a contact's display name changes; only rows currently on screen are
        // refreshed, since RecyclerView binds off-screen rows again when they scroll in.
        UiThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) chatList.getLayoutManager();
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // Bails out when there is no valid visible range, e.g. both positions -1
                // (RecyclerView.NO_POSITION) before any row is laid out, or a range running past
                // the adapter.
                if (firstVisiblePosition > lastVisiblePosition || firstVisiblePosition < 0 || lastVisiblePosition >= chatAdapter.getItemCount()) {
                    return;
                }

                // Every visible row whose peer equals the URI is refreshed; with rows 3 to 7
                // visible and rows 4 and 6 belonging to that peer, two item changes are notified.
                for (int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
                    if (chatAdapter.getItem(position).getPeer().equals(uri)) {
                        chatAdapter.notifyItemChanged(position);
                    }
                }
            }
        });
    }

    /**
     * Updates the sync messages alert based on the progress.
     *
     * @param progress      current progress of the sync operation.
     * @param sendBroadcast boolean to check if there is the need to reload the history for this specific update on UI.
     */
    private void updateSyncAlert(int progress, boolean sendBroadcast) {
        // Progress 0 or 100 hides the alert; any other value shows it. The reload broadcast is
        // sent only for in-progress values and only when sendBroadcast is true.
        Logger.debug("Recent", "updateSyncAlert | progress = " + progress + " | sendBroadcast = " + sendBroadcast);
        if (progress == 0 || progress == 100) {
            hideSyncMessagesAlert();
        } else {
            showSyncMessagesAlert(progress);

            if (sendBroadcast) {
                hostActivity.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
            }
        }
    }

    /**
     * Initializes the chat list and it's related views.
     */
    private void initChatList() {
        // Needs the fragment view; without it nothing is created, and chatAdapter, chatList and
        // both bars stay null.
        View rootView = getView();

        if (rootView != null) {
            FrameLayout chatFragmentLayout = (FrameLayout) rootView.findViewById(R.id.fl_chat_fragment);
            chatList = (RecyclerView) rootView.findViewById(R.id.lv_chats);
            // Tells RecyclerView that adapter changes do not alter the list's own size.
            chatList.setHasFixedSize(true);
            chatAdapter = new ChatListAdapter(getActivity(), chatList);
            // The adapter keeps a back-reference to this fragment.
            chatAdapter.setChatListFragment(this);
            // Adds, moves and removals animate over 400 ms; change animations are set to 0 so
            // in-place row updates, such as typing or name changes, redraw without animating.
            SlideAnimator slideAnimator = new SlideAnimator();
            chatList.setItemAnimator(slideAnimator);
            slideAnimator.setAddDuration(400L);
            slideAnimator.setChangeDuration(0);
            slideAnimator.setMoveDuration(400L);
            slideAnimator.setRemoveDuration(400L);
            slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            layoutManager = new LinearLayoutManager(getActivity());
            chatList.setLayoutManager(layoutManager);
            chatList.setAdapter(chatAdapter);
            chatAdapter.setOnItemClickListener(this);
            // The fragment container starts hidden.
            if (chatFragmentLayout != null)
                chatFragmentLayout.setVisibility(View.INVISIBLE);

            // Order matters: initFloatingButton reads the overlay view out of actionBar, so the
            // action bar must be initialized first.
            initActionBar();
            initFloatingButton();
            initDeleteActionBar();
            // The quick return bar starts hidden.
            rootView.findViewById(R.id.quick_return_bar).setVisibility(View.GONE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs the tour selection again after a configuration change.
        super.onConfigurationChanged(newConfig);
        showOobeDialogs();
    }

    /**
     * Shows the sync alert with the current progress.
     *
     * @param progress Current progress.
     */
    private void showSyncMessagesAlert(int progress) {
        // Nothing happens without an activity.
        if (getActivity() == null)
            return;

        Logger.debug("Recent", "showSyncMessagesAlert - progress=" + progress);
        // The alert may still be an uninflated ViewStub, and making a ViewStub visible inflates
        // it. When it is a stub or not visible it is shown and slid in from the bottom; otherwise
        // only its progress changes.
        if (((getActivity().findViewById(R.id.rl_sync_messages_alert) instanceof ViewStub)) || (!(getActivity().findViewById(R.id.rl_sync_messages_alert)
                .getVisibility() == View.VISIBLE))) {
            getActivity().findViewById(R.id.rl_sync_messages_alert).setVisibility(View.VISIBLE);
            Animation LeftSwipe = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_bottom);
            getActivity().findViewById(R.id.rl_sync_messages_alert).startAnimation(LeftSwipe);
            setSyncProgress(progress);
        } else {
            Logger.debug("Recent", "showSyncMessagesAlert - already showing...");
            setSyncProgress(progress);
        }
    }

    /**
     * Sets the progress of the sync alert.
     *
     * @param progress Current progress.
     */
    private void setSyncProgress(int progress) {
        ((ProgressBar) getActivity().findViewById(R.id.pb_sync_progressbar)).setProgress(progress);
    }

    /**
     * Hides the sync messages alert.
     */
    private void hideSyncMessagesAlert() {
        // Returns when detached or when the alert is not visible, so repeated hides do not restart
        // the animation.
        if (getActivity() == null || getActivity().findViewById(R.id.rl_sync_messages_alert).getVisibility() != View.VISIBLE)
            return;

        Logger.debug("Recent", "hideSyncMessagesAlert");
        // slide out animation
        final TranslateAnimation aniSlide = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.8f);
        // 200 ms accelerating translation; the view becomes GONE only when the animation ends with
        // an activity still attached.
        aniSlide.setDuration(200);
        aniSlide.setInterpolator(new AccelerateInterpolator());
        aniSlide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    getActivity().findViewById(R.id.rl_sync_messages_alert).setVisibility(View.GONE);
                }
            }
        });
        // The slide-out is started through runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().findViewById(R.id.rl_sync_messages_alert).startAnimation(aniSlide);
            }
        });
    }

    /**
     * Show Oobe Dialogs (Overlayed Tour or Original Tour) according to the rules depending on what we already saw, if we came from an update and considering
     * Call Plus app.
     */
    private synchronized void showOobeDialogs() {
        // Picks at most one tour per call, in priority order: the call-plus tour for a system app
        // that has neither opened call-plus nor shown its tour, then the chat list tour until its
        // preference is set, then the what's-new tour. Dismiss handlers call back into this
        // method, so tours follow one another.
        if (AppUtils.isSystemApp(hostActivity) && !PreferencesHelper.wasCallPlusOpened(hostActivity) && !PreferencesHelper.wasCallPlusTourShown
                (hostActivity)) {
            // A dialog that is already showing is left alone instead of stacking a second one.
            if (oobeDialog == null || !oobeDialog.isShowing()) {
                oobeDialog = new OverlayedOobeTourDialog(getActivity(), null, 8, "");
                oobeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Marks the call-plus tour shown and runs the selection again after 500
                        // ms, which can then move on to the chat list tour.
                        oobeDialog = null;
                        PreferencesHelper.setCallPlusTourShown(hostActivity);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showOobeDialogs();
                            }
                        }, 500);
                    }
                });
                oobeDialog.show();
            }
        } else if (!PreferencesHelper.getBoolean(hostActivity, "oobe_chatlist_tour", false)) {
            // The chat list tour is shown from layout passes rather than at once; each pass calls
            // showChatListTour, which repositions an existing dialog through
            // refreshDialogPositions. Each pass schedules removal of the listener after 3 s, but
            // only when neither the setup wizard nor the splash screen is running, and removal
            // happens only if the list exists and the control manager is initialized by then.
            chatList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    showChatListTour();
                    final ViewTreeObserver.OnGlobalLayoutListener listener = this;
                    if (!AppUtils.isActivityRunning(hostActivity, OobeWizardActivity.class.getName()) && !AppUtils.isActivityRunning(hostActivity,
                            SplashScreenActivity.class.getName())) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (chatList != null && ControlManager.getInstance().isInitialized()) {
                                    AppUtils.removeOnGlobalLayoutListener(chatList.getViewTreeObserver(), listener);
                                }
                            }
                        }, 3000);
                    }
                }
            });
        } else if (whatsNewPending && shouldShowMessagePlusTour() && (oobeDialog == null || !oobeDialog.isShowing())) {
            oobeDialog = new OverlayedOobeTourDialog(getActivity(), null, 6, "");
            oobeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // On dismissal the current major.minor version is stored as last seen, so
                    // shouldShowWhatsNew returns false until the version changes.
                    String version = PreferencesHelper.getVersionMajor() + "." + PreferencesHelper.getVersionMinor();
                    PreferencesHelper.setLastApplicationVersion(hostActivity, version);
                    oobeDialog = null;
                }
            });
            // Cleared before showing so a later call does not start the same tour again.
            whatsNewPending = false;
            oobeDialog.show();
        }
    }

    /**
     * Whether the Message+ tour can be shown; currently always false.
     *
     * @return flag indicating if we can show the tour
     */
    private boolean shouldShowMessagePlusTour() {
        return false;
    }

    /**
     * Compares the stored last version with "major.minor" ignoring case; a null stored value
     * counts as different. A new version shows what's new only when either resource array has
     * content; when both are empty the current version is stored at once. Example: stored "5.2",
     * current "5.3", both arrays empty stores "5.3" and returns false.
     */
    private boolean shouldShowWhatsNew() {
        boolean shouldShow = false;
        String lastVersion = PreferencesHelper.getLastApplicationVersion(hostActivity);
        String currentVersion = PreferencesHelper.getVersionMajor() + "." + PreferencesHelper.getVersionMinor();
        if (!currentVersion.equalsIgnoreCase(lastVersion)) {
            String[] whatsNewTexts = hostActivity.getResources().getStringArray(R.array.oobe_whats_new_tour_texts);
            String[] whatsNewImages = hostActivity.getResources().getStringArray(R.array.oobe_whats_new_tour_images);
            if (whatsNewTexts.length > 0 || whatsNewImages.length > 0)
                shouldShow = true;
            else
                PreferencesHelper.setLastApplicationVersion(hostActivity, currentVersion);
        }
        return shouldShow;
    }

    /**
     * Show Chat List overlayed tour if it was not already shown.
     */
    private void showChatListTour() {
        // Once the preference is set, both this check and the layout-driven branch of
        // showOobeDialogs stop showing the tour.
        if (!PreferencesHelper.getBoolean(getActivity(), "oobe_chatlist_tour", false))
            showOverlayedOobeDialog();
    }

    /**
     * Show the chat list overlayed tour dialog.
     */
    public void showOverlayedOobeDialog() {
        // With a dialog already open, its positions are refreshed instead of opening a second one;
        // repeated layout passes rely on this.
        if (oobeDialog != null) {
            oobeDialog.refreshDialogPositions(null, 1, "oobe_chatlist_tour");
        } else {
            oobeDialog = new OverlayedOobeTourDialog(getActivity(), null, 1, "oobe_chatlist_tour");
            oobeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field lets the next showOobeDialogs call choose the following
                    // tour.
                    oobeDialog = null;
                    showOobeDialogs();
                }
            });
            oobeDialog.show();
        }
    }

    /**
     * One-time setup the first time call-plus is seen installed: the marker preference is set so
     * later runs do nothing, the replace-tour flag follows whether this is a system app, and its
     * counter starts at 0.
     */
    private void applyCallPlusTourFlags() {
        if (AppUtils.isCallPlusInstalled(hostActivity)) {
            if (!PreferencesHelper.getBoolean(hostActivity, "oobe_replace_messaging_tour_with_call_plus", false)) {
                PreferencesHelper.putBoolean(hostActivity, "oobe_replace_messaging_tour_with_call_plus", true);
                PreferencesHelper.putBoolean(hostActivity, "oobe_replace_messaging_tour", AppUtils.isSystemApp(hostActivity));
                PreferencesHelper.putInt(hostActivity, "oobe_replace_messaging_tour_counter", 0);
            }
        }
    }

    /**
     * Handles the action of the launch intent and clears it.
     * @param launchIntent intent
     */
    private void handleLaunchIntent(Intent launchIntent) {
        // Either shares each file URI as a vCard to the given numbers or hands the intent to the
        // file transfer controller; afterwards the action is cleared so the next resume does not
        // act on it again.
        String action = launchIntent.getAction();
        if (TextUtils.equals(action, "com.ixvoza.messaging.intent.action.ACTION_SHARE_VCARD_FROM_URI")) {
            // The phone numbers extra is read as a raw Set and passed through unchecked.
            Set numbersToSend = (Set) launchIntent.getExtras().get("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS");
            List<Uri> uris = launchIntent.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI");
            // Without available storage no vCard is sent and a storage warning dialog is shown
            // instead.
            if (StorageManager.getInstance().isAvailable()) {
                for (Uri uri : uris) {
                    vCardController.sendUriAsVCard(numbersToSend, uri, null);
                }
            } else {
                DialogManager.createDialog(ChatUtils.getStorageWarningDialog(getActivity()));
            }
        } else {
            // Every other action, including a null one, goes to handleExternalActions.
            fileTransferController.handleExternalActions(launchIntent, action, false);
        }
        // Clear the handled action from the intent.
        launchIntent.setAction(null);
    }

    /**
     * Initializes the Action Bar.
     */
    private void initActionBar() {
        // Requires the fragment view; without it actionBar stays null.
        View view = getView();
        if (view != null) {
            actionBar = (ActionBar) view.findViewById(R.id.ab_actionbar);
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowBackEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowTitleIconEnabled(true);
                actionBar.setDisplayShowSubtitleEnabled(false);

                FragmentActivity activity = getActivity();

                // Title icon comes from a theme attribute; the title is resolved into typedValue
                // and set by its resource id.
                actionBar.setTitleIcon(WmcApplication.getAttributeId(R.attr.actionBarChatListIcon));
                getActivity().getTheme().resolveAttribute(R.attr.actionBarRecentsTitle, typedValue, true);
                actionBar.setTitle(typedValue.resourceId);

                // Search is added first; the more action follows through addActionToBar with left
                // set to false.
                actionBar.addAction(createSearchAction());

                moreAction = createMoreAction();
                // Resolved just before adding the more action because its getDrawable returns
                // whatever typedValue holds when it is read.
                activity.getTheme().resolveAttribute(R.attr.actionBarMoreIcon, typedValue, true);
                addActionToBar(actionBar, moreAction, false);
            }
        }
    }

    /**
     * Initializes the Floating Button.
     */
    private void initFloatingButton() {
        // Looked up in the activity layout, not the fragment view.
        floatingButton = (FloatingActionButton) hostActivity.findViewById(R.id.fab);
        View overlayLayout = actionBar.findViewById(R.id.ab_overlay);
        // The overlay comes from the action bar, which is why initActionBar must run before this
        // method.
        floatingButton.enableOverlay(overlayLayout);
        // Two options, compose and group chat, each passed its own icon attribute and label; their
        // actions' getDrawable is not what supplies the icon here.
        floatingButton.addOption(WmcApplication.getAttributeId(R.attr.floatingActionButtonChatComposerIcon), R.string.chat_new_message,
                createComposeAction(), false);
        floatingButton.addOption(WmcApplication.getAttributeId(R.attr.floatingActionButtonGroupChatIcon), R.string.chat_new_group_chat,
                createGroupChatAction(), false);

        CustomRelativeLayout customLayout = (CustomRelativeLayout) hostActivity.findViewById(R.id.fl_recent_layout);
        customLayout.setOnMeasureListener(new CustomRelativeLayout.OnMeasureListener() {
            @Override
            public void onLayoutMeasure(int left, int top, int right, int bottom) {
                //Empty
            }

            @Override
            public void onLayoutSizeChanged(final int left, final int top, final int right, final int bottom) {
                // Size changes reporting a bottom of 0 are ignored; the visibility check runs on
                // the UI thread.
                if (hostActivity != null && bottom != 0) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The threshold is 100 dp in pixels. With density 2.0 it is 200 px:
                            // bottom - top = 250 hides the button, top - bottom = 250 shows it,
                            // and a difference of 150 either way leaves it unchanged.
                            if (bottom - top > (getResources().getDisplayMetrics().density * 100)) {
                                floatingButton.setVisibility(View.INVISIBLE);
                            } else if (top - bottom > (getResources().getDisplayMetrics().density * 100))
                                floatingButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * When the selected SIM's network is not allowed, the button becomes a single button whose
     * press opens the composer directly; otherwise the options menu returns and the press listener
     * is removed. Does nothing before the button exists.
     */
    private void updateFloatingButtonPress() {
        if (floatingButton != null) {
            if (!WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim())) {
                floatingButton.setSingleButton(true);
                floatingButton.setPressListener(new FloatingActionButton.PressListener() {
                    @Override
                    public void onPressed() {
                        createComposeAction().performAction(floatingButton);
                    }
                });
            } else {
                floatingButton.setSingleButton(false);
                floatingButton.setPressListener(null);
            }
        }
    }

    /**
     * Initializes the Action Bar used to delete multiple elements.
     */
    private void initDeleteActionBar() {
        // The bar starts hidden; its back icon is the cancel button, and its back action leaves
        // multi-delete mode.
        View view = getView();
        if (view != null) {
            deleteActionBar = (ActionBar) view.findViewById(R.id.ab_actionbar_delete);

            if (deleteActionBar != null) {
                deleteActionBar.setVisibility(View.GONE);
                deleteActionBar.setDisplayShowHomeEnabled(false);
                deleteActionBar.setDisplayShowBackEnabled(true);
                deleteActionBar.setDisplayShowTitleEnabled(false);
                deleteActionBar.setDisplayShowTitleIconEnabled(false);
                deleteActionBar.setDisplayShowSubtitleEnabled(false);
                deleteActionBar.setDisplayShowSpinnerEnabled(true);
                deleteActionBar.animateShowLineBelow(false, 0);

                getActivity().getTheme().resolveAttribute(R.attr.actionBarDeleteCancelButton, typedValue, true);
                deleteActionBar.setBackIcon(typedValue.resourceId);
                deleteActionBar.setBackAction(createCancelDeleteAction());

                // Actions are hidden and the title set from the current selection, which also
                // places the matching delete action.
                deleteActionBar.hideActions();
                updateDeleteTitle();
            }
        }
    }

    private void updateDeleteTitle() {
        // Count plus singular or plural label: 0 gives the plural text, 1 the singular, 2 the
        // plural.
        String numberItems = selectedUris.size() + " ";
        String itemText = selectedUris.size() != 1 ? hostActivity.getString(R.string.recent_delete_selected_plural) : hostActivity.getString(R.string
                .recent_delete_selected_singular);
        deleteActionBar.setSpinnerText(numberItems + itemText, createSelectionAction());
        // Exactly one of the two delete actions sits on the bar: the disabled one for an empty
        // selection, the enabled one otherwise. The hasAction checks keep either from being added
        // twice.
        if (selectedUris.isEmpty()) {
            if (deleteActionBar.hasAction(getDeleteAction())) {
                deleteActionBar.removeAction(getDeleteAction());
            }
            if (!deleteActionBar.hasAction(getDisabledDeleteAction())) {
                deleteActionBar.addAction(getDisabledDeleteAction());
            }
        } else {
            if (!deleteActionBar.hasAction(getDeleteAction())) {
                deleteActionBar.addAction(getDeleteAction());
            }
            if (deleteActionBar.hasAction(getDisabledDeleteAction())) {
                deleteActionBar.removeAction(getDisabledDeleteAction());
            }
        }
    }

    /**
     * Adds an action to the Action Bar. The action can be added on the left of the Action Bar and on the right of the Action Bar.
     *
     * @param bar   Action Bar.
     * @param action Action that will be added to the Action Bar.
     * @param left  Field that defines which side of the Action Bar the action will be added.
     */
    private void addActionToBar(ActionBar bar, IAction action, boolean left) {
        if (left) {
            bar.addActionLeft(action);
        } else {
            bar.addAction(action);
        }
    }

    /**
     * Creates the Search Action, performed when the search icon is pressed.
     *
     * @return New Action.
     */
    private IAction createSearchAction() {
        return new IDescAction() {

            @Override
            public void performAction(View view) {
                // Opens the search view with this fragment as its listener.
                showSearchView();
            }

            @Override
            public int getDrawable() {
                return WmcApplication.getAttributeId(R.attr.actionBarSearchIcon);
            }

            @Override
            public String getContentDescription() {
                // Content description reported for the search action.
                return "SEARCH";
            }
        };
    }

    /**
     * Creates the Compose Action, performed when the compose icon is pressed.
     *
     * @return New Action.
     */
    private IAction createComposeAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                // The search bar is closed before leaving for the composer.
                closeSearchBar();
                Intent intent = new Intent(getActivity(), MessageComposerActivity.class);
                startActivity(intent);
                // Custom open and close transitions for the composer.
                hostActivity.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            }

            @Override
            public int getDrawable() {
                // Returns whatever resource id typedValue holds at call time.
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Creates the Group Chat Action, performed when the group chat icon is pressed.
     *
     * @return New Action.
     */
    private IAction createGroupChatAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                closeSearchBar();
                Intent intent = new Intent(getActivity(), MessageComposerActivity.class);
                // Same composer as the compose action, started in group chat mode by the intent
                // action.
                intent.setAction("com.ixvoza.messaging.intent.action.GROUP_CHAT_COMPOSER");
                startActivity(intent);
                hostActivity.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
            }

            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Lazily built and reused so onEnabledChange always works with one instance.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private IAction getWebAccessAction() {
        if (webAccessAction == null) {
            webAccessAction = new IDescAction() {
                @Override
                public void performAction(View view) {
                    if (hostActivity != null) {
                        // Opens settings at the web access page.
                        startActivity(IntentUtils.openSettings(hostActivity, "web_access"));
                    }
                }

                @Override
                public int getDrawable() {
                    return R.drawable.vf_ic_menu_web_access;
                }

                @Override
                public String getContentDescription() {
                    return "WEB";
                }

                @Override
                public boolean equals(Object o) {
                    // Equality by drawable id, so hasAction and removeAction treat any action with
                    // the same icon as this one.
                    return o instanceof IAction && getDrawable() == ((IAction) o).getDrawable();
                }
            };
        }
        return webAccessAction;
    }

    /**
     * Creates the More Action, which shows the more options menu when pressed.
     *
     * @return New Action.
     */
    private IAction createMoreAction() {
        return new IDescAction() {
            @Override
            public void performAction(View view) {
                // Ignored while the search view is open or while the menu is already up.
                if (!actionBar.isSearchVisible())
                {
                    if(!actionMenuShown)
                    {
                        actionMenuShown = true;
                        showMoreOptions();
                    }
                }
            }

            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }

            @Override
            public String getContentDescription() {
                return "MORE";
            }
        };
    }

    /**
     * Builds the overflow menu anew on each call, with only the items that apply right now. Does
     * nothing once detached or without an activity.
     */
    private void showMoreOptions() {
        if (isDetached() || hostActivity == null) {
            return;
        }

        // The dialog id matches the one onOptionsPressed dismisses to toggle the menu.
        DialogConfig.Builder builder = new DialogConfig.Builder(3, 2).dialogId("Chat list action bar actions")
                .persistent(false).setEventSubscription(true).setChoiceMode(3).setDialogOnTop(true).setDialogOnMiddle(false);
        // Batch invites appear only when the manager reports them available.
        if (BatchInvitesManager.getInstance().isBatchInvitesAvailable()) {
            builder.addItem(hostActivity.getString(R.string.batch_invite_menu_option), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    actionMenuShown = false;
                    actionBar.animateShowLineBelow(true);
                    if (hostActivity != null) {
                        // The last requested batch-invite contacts value is reset to -1 before the
                        // picker opens.
                        BatchInvitesManager.getInstance().setLastBatchInviteContactsRequested(-1);
                        startActivity(IntentUtils.pickNumbersForBatchInvite(hostActivity, new ArrayList<>(), hostActivity.getString(R.string
                                .batch_invite_contact_picker_title), hostActivity.getString(R.string.batch_invite_contact_picker_action), -1,
                                9));
                    }
                }
            });
        }
        // Mark all as read appears only with a non-empty list and a non-zero unread count from the
        // recent controller.
        if (chatAdapter.getItemCount() > 0 && recentController.getGeneralUnreadCount() > 0) {
            builder.addItem(hostActivity.getString(R.string.options_mark_all_as_read), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    // mark all events as displayed
                    COMLibApp.comLibCoreInstance().apis().history().markAllAsDisplayed(new HistoryAPI.MarkAllDisplayedCallback() {
                        // Marks entries of type mask 2097151 as displayed. On success the list is
                        // reloaded by broadcast, the launcher badge is set to 0 and message
                        // notifications are cancelled; when nothing was updated nothing else
                        // happens.
                        @Override
                        public void onFinished(boolean updated) {
                            if (updated) {
                                hostActivity.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
                                IconBadgeManager.getInstance().updateIconNotification(0);
                                NotificationHelper.cancelAllMessageNotifications(hostActivity, true);

                            }
                        }
                    }, 2097151);
                    // The menu is dismissed at once, without waiting for the mark-all callback.
                    actionMenuShown = false;
                    DialogManager.dismissDialog(dialogFragment);
                }
            });
        }
        // Delete conversations is offered only outside multi-delete mode and with at least one
        // row.
        if (!isDeleteMultipleActive() && chatAdapter.getItemCount() > 0) {
            builder.addItem(hostActivity.getString(R.string.recent_delete_conversations), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    actionMenuShown = false;
                    DialogManager.dismissDialog(dialogFragment);
                    actionBar.animateShowLineBelow(true);
                    showDeleteMultipleLayout();
                }
            });
        }
        // The blocked list item appears only when at least one number is blocked.
        if (BlacklistManager.getInstance().getTotalBlockedNumbersCount() > 0) {
            builder.addItem(hostActivity.getString(R.string.setting_blocked_list_title), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    actionMenuShown = false;
                    actionBar.animateShowLineBelow(true);
                    if (hostActivity != null)
                        startActivity(IntentUtils.openBlockedSettings(hostActivity));
                }
            });
        }
        builder.addItem(hostActivity.getString(R.string.stickers_store_title), new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                actionMenuShown = false;
                actionBar.animateShowLineBelow(true);
                if (hostActivity != null) {
                    // Without storage permission the request uses code 43, which
                    // onRequestPermissionsResult answers by opening the store.
                    if (PermissionHelper.hasPermission(hostActivity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                        startActivity(IntentUtils.openStickersStore(hostActivity));
                    } else {
                        PermissionHelper.requestPermissionOrShowBottomSnackbar(hostActivity, PermissionHelper.PermissionType
                                .PERMISSION_STORAGE, 43);
                    }
                }
            }
        });
        builder.addItem(hostActivity.getString(R.string.options_settings), new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                actionMenuShown = false;
                actionBar.animateShowLineBelow(true);
                if (hostActivity != null) {
                    startActivity(IntentUtils.openSettings(hostActivity));
                }
            }
        });

        // The key action only dismisses; the cancel action also resets actionMenuShown.
        builder.setKeyAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
            }
        });
        builder.setCancelAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                actionBar.animateShowLineBelow(true);
                actionMenuShown = false;
            }
        });
        builder.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                actionBar.animateShowLineBelow(true);
            }
        });
        // The flag is set before the dialog is created so a quick second tap is ignored.
        actionMenuShown = true;
        DialogManager.createDialog(builder.build());
        actionBar.animateShowLineBelow(true);
        // Opening the menu closes an open search bar.
        closeSearchBar();
    }

    /**
     * Creates the Cancel Multiple Delete Action. This action is created when pressing the cancel button, on multiple delete state.
     *
     * @return New Action.
     */
    private IAction createCancelDeleteAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                // Leaves multi-delete mode with the slide-back animation, which also clears the
                // selection.
                hideDeleteMultipleLayout();
            }

            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Gets the Multiple Delete Action. This action is available when there is at least one selected element.
     *
     * @return Multiple Delete Action.
     */
    private IAction getDeleteAction() {
        // Lazily created and cached; see the deleteAction field.
        return deleteAction != null ? deleteAction : (deleteAction = new ITextAction() {
            @Override
            public void performAction(View view) {
                confirmDeleteSelected();
            }

            @Override
            public int getDrawable() {
                // Resolves the delete icon into the shared typedValue each time it is read.
                getActivity().getTheme().resolveAttribute(R.attr.actionBarDeleteIcon, typedValue, true);
                return typedValue.resourceId;
            }

            @Override
            public Drawable getBackgroundDrawable() {
                return ContextCompat.getDrawable(hostActivity, R.drawable.ab_text_item_selector);
            }

            @Override
            public String getText() {
                // No label, only the icon, with white text colour.
                return null;
            }

            @Override
            public int getTextColor() {
                return Color.WHITE;
            }

        });
    }

    /**
     * Returns the disabled delete action that is shown on the action bar when there are no elements selected.
     *
     * @return Disabled delete action.
     */
    private IAction getDisabledDeleteAction() {
        return disabledDeleteAction != null ? disabledDeleteAction : (disabledDeleteAction = new ITextAction() {
            @Override
            public void performAction(View view) {
                // Tapping the disabled action only shows an informational toast.
                Toast.makeText(hostActivity, hostActivity.getText(R.string.chatlist_delete_toast_info), Toast.LENGTH_SHORT).show();
            }

            @Override
            public int getDrawable() {
                getActivity().getTheme().resolveAttribute(R.attr.actionBarDisabledDeleteIcon, typedValue, true);
                return typedValue.resourceId;
            }

            @Override
            public Drawable getBackgroundDrawable() {
                return ContextCompat.getDrawable(hostActivity, R.drawable.ab_text_item_disabled_selector);
            }

            @Override
            public String getText() {
                return null;
            }

            @Override
            public int getTextColor() {
                return Color.WHITE;
            }
        });
    }

    /**
     * Creates the Selection Action
     */
    private IAction createSelectionAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                // The spinner in the delete bar opens the select all / deselect all menu.
                showSelectionOptions();
            }

            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Select all is offered while the selection size differs from the adapter count, deselect all
     * while anything is selected. Does nothing once detached.
     */
    private void showSelectionOptions() {
        if (isDetached() || hostActivity == null) {
            return;
        }

        DialogConfig.Builder builder = new DialogConfig.Builder(3, 2).dialogId("Chat list action bar actions")
                .persistent(false).setEventSubscription(true).setChoiceMode(3).setDialogOnTop(true).setDialogOnLeft(true).setOffsetLeft((int)
                getResources().getDimension(R.dimen.action_bar_default_height));
        if (selectedUris.size() != chatAdapter.getItemCount()) {
            builder.addItem(hostActivity.getString(R.string.recent_delete_select_all), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    actionMenuShown = false;
                    // Select all loads the whole unpaged history through loadAllHistory instead of
                    // ticking only the rows already loaded.
                    loadAllHistory();
                }
            });
        }
        if (!selectedUris.isEmpty()) {
            builder.addItem(hostActivity.getString(R.string.recent_delete_deselect_all), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    actionMenuShown = false;
                    handleSelectNoneMultiDelete();
                }
            });
        }
        builder.setKeyAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
            }
        });
        builder.setCancelAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                // Cancelling only resets actionMenuShown.
                actionMenuShown = false;
            }
        });
        builder.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
            }
        });
        actionMenuShown = true;
        DialogManager.createDialog(builder.build());
    }

    /**
     * BaseFragment teardown hook; it destroys the recent controller.
     */
    @Override
    protected void unsubscribe() {
        Logger.debug("Recent", "unsubscribeEventUnreadChatsCountChanged");
        recentController.destroy();
    }

    /**
     * Builds the long-press dialog for one entry: title and icon taken from the row, then open,
     * leave, delete, call, contact and block items depending on the peer.
     */
    private DialogConfig showEntryOptions(final ChatListEntry entry, View view) {
        final URI peer = entry.getPeer();
        SpannableString title = entry.getContactName();

        // View type 3 rows use the group subject as title and type 5 rows the participants string;
        // both are cast to GroupChatListEntry.
        if (entry.getViewType() == 3) {
            title = ((GroupChatListEntry) entry).getSubject();
        } else if (entry.getViewType() == 5) {
            title = new SpannableString(((GroupChatListEntry) entry).getParticipantsString());
        }

        DialogConfig.Builder builder = new DialogConfig.Builder(1, 2)
                .dialogId("Chat list entry options").setPopOutDialog(true).title(title);
        if (GroupChatUtils.isGroupChatURI(peer)) {
            if (entry.getViewType() == 3) {
                // Type 3 group rows scale the avatar drawable to the title icon size and round it;
                // type 5 rows use a bitmap drawn from the participants view.
                RoundedImageView avatarImage = (RoundedImageView) view.findViewById(R.id.iv_avatar);
                int size = (int) getResources().getDimension(R.dimen.custom_dialog_title_icon_size);
                Bitmap avatarBitmap = AppUtils.convertDrawableToBitmap(avatarImage.getDrawable(), size, size);
                avatarBitmap = RoundedImageView.convertToRoundedBitmap(avatarBitmap, false);
                builder.icon(avatarBitmap);
            } else if (entry.getViewType() == 5) {
                RelativeLayout participantView = (RelativeLayout) view.findViewById(R.id.ll_participants);
                Bitmap participantBitmap = AppUtils.loadBitmapFromView(participantView);
                builder.icon(participantBitmap);
            }
        } else {
            // One-to-one rows use the contact picture when the row has one; otherwise the dialog
            // has no icon.
            RoundedImageView avatarImage = (RoundedImageView) view.findViewById(R.id.iv_contact_picture);
            if (avatarImage != null) {
                int size = (int) getResources().getDimension(R.dimen.custom_dialog_title_icon_size);
                Bitmap avatarBitmap = AppUtils.convertDrawableToBitmap(avatarImage.getDrawable(), size, size);
                avatarBitmap = RoundedImageView.convertToRoundedBitmap(avatarBitmap, true);
                builder.icon(avatarBitmap);
            }
        }

        builder.addItem(hostActivity.getString(R.string.chat_list_dialog_open_chat_thread), WmcApplication.getAttributeId(R.attr
                .imageViewDialogOpenConversation), new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                // Group and one-to-one chats open different screens; the open-chat timing is keyed
                // by the full URI string for groups and by the username otherwise.
                if (GroupChatUtils.isGroupChatURI(peer)) {
                    startActivity(IntentUtils.openGroupChat(hostActivity, peer));
                    ApdexReportManager.getInstance().startOpenChatFromChatList(peer.toString());
                } else {
                    startActivity(IntentUtils.openChat(hostActivity, peer));
                    ApdexReportManager.getInstance().startOpenChatFromChatList(peer.getUsername());
                }
                hostActivity.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                closeSearchBar();
            }
        });

        // Leave is offered only for group entries that report canLeave.
        if (GroupChatUtils.isGroupChatURI(peer) && (entry instanceof GroupChatListEntry) && ((GroupChatListEntry) entry).canLeave()) {
            builder.addItem(hostActivity.getString(R.string.chat_list_dialog_leave), WmcApplication.getAttributeId(R.attr
                    .imageViewDialogLeaveGroup), new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    DialogManager.createDialog(new DialogConfig.Builder(0, 2).dialogId
                            ("Leave group chat").title(hostActivity.getString(R.string.recent_leave_warning_title)).message(hostActivity.getString(R
                            .string.recent_leave_warning_text)).addButton(getString(R.string.dialog_continue), 0, new SelectionListener
                            () {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);
                            // Notifications and the chat head are cleared only while the activity
                            // and view are alive and not finishing; the leave itself runs in
                            // either case.
                            if (hostActivity != null && getView() != null && !hostActivity.isFinishing()) {
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationHelper.cancelUndeliveredNotification(hostActivity, peer);
                                        NotificationHelper.cancelFailedNotification(hostActivity, peer);
                                        NotificationHelper.cancelNotification(hostActivity, peer.hashCode());
                                        NotificationHelper.removeChatHead(hostActivity, new ChatHead(peer));
                                    }
                                });
                            }
                            Logger.debug("Recent", "leaving group chat=" + String.valueOf(peer));
                            chatController.leaveGroupChat(peer);
                            // After leaving, typing is cleared and the row refreshed with the
                            // current search text, or an empty string when there is none.
                            entry.clearIsTyping();
                            entry.updateEntry(entry.lastEntry, true, searchText != null ? searchText : "");
                        }
                    }).addButton(getString(R.string.dialog_cancel), 2, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);
                        }
                    }).build());
                }
            });
        }

        builder.addItem(hostActivity.getString(R.string.chat_list_dialog_delete), WmcApplication.getAttributeId(R.attr
                .imageViewDialogDeleteConversation), new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                DialogManager.createDialog(new DialogConfig.Builder(0, 2).dialogId("Delete group chat")
                        .title(hostActivity.getString(R.string.recent_delete_warning_title)).message(hostActivity.getString(R.string
                        .recent_delete_warning_text)).addButton(getString(R.string.dialog_delete), 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                        // A loading dialog covers the deletion and is dismissed in the callback
                        // after the row is removed.
                        CommonDialogs.showLoadingDialog(hostActivity.getString(R.string.chat_dialog_deleting));
                        deleteConversation(peer, new HistoryAPI.DeleteHistoryCallback() {
                            @Override
                            public void onDeleteHistory(boolean arg0) {
                                if (hostActivity != null) {
                                    hostActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // deleteEntry returns the removed position; -1 means
                                            // the row was not found, and the whole list is redrawn
                                            // instead.
                                            int pos = chatAdapter.deleteEntry(peer);
                                            if (pos != -1) {
                                                chatAdapter.notifyItemRemoved(pos);
                                                // If the top of the list was visible it is scrolled
                                                // back to position 0.
                                                if (chatAdapter.isFirstPositionVisible()) {
                                                    chatList.scrollToPosition(0);
                                                }
                                            } else {
                                                chatAdapter.notifyDataSetChanged();
                                            }
                                            if (chatAdapter != null) {
                                                updateEmptyState(chatAdapter.getItemCount());
                                            }
                                            CommonDialogs.dismissLoadingDialog();
                                            // Web access is told about the deletion after the UI
                                            // update.
                                            WebAccessManager.getInstance().sendConversationDeletedEvent(peer);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }).addButton(getString(R.string.dialog_cancel), 2, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                    }
                }).build());
            }
        });

        // Call, contact and block items apply only to one-to-one chats.
        if (!GroupChatUtils.isGroupChatURI(peer)) {
            boolean chatbotChatSelected = ChatbotsUtils.getChatbot(peer) != null;
            boolean isValidNumber = PhoneNumberUtils.isValidNumber(peer.getUsername());
            // Call needs a valid phone number and a peer that is neither a Namek contact nor a
            // chatbot.
            if (isValidNumber && !NamekUtils.isNamekContact(peer) && !chatbotChatSelected) {
                builder.addItem(hostActivity.getString(R.string.chat_list_dialog_call), WmcApplication.getAttributeId(R.attr.imageViewDialogCall), new
                        SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                DialogManager.dismissDialog(dialogFragment);
                                AppUtils.startCsCall(hostActivity, peer.getUsername(), false, "chat-list");
                            }
                        });
            }
            if (!NamekUtils.isNamekContact(peer) && !chatbotChatSelected) {
                // Unknown valid numbers get an add-to-contacts item and known contacts an
                // open-contact-card item; unknown invalid numbers get neither.
                final Contact contactInfo = ChatManager.getInstanceInternal().getContactInfo(peer.getUsername());
                if (contactInfo == null) {
                    if (isValidNumber) {
                        builder.addItem(hostActivity.getString(R.string.chat_list_dialog_add_to_contacts), WmcApplication.getAttributeId(R.attr
                                .imageViewDialogAddContact), new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                final FragmentActivity activity = getActivity();
                                // Granted permission opens the contact editor; a permission
                                // disabled explicitly shows the settings snackbar; otherwise the
                                // permission is requested and the editor is not opened on this
                                // tap.
                                if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS)) {
                                    startActivity(IntentUtils.addOrEditContact(peer));
                                } else if (PermissionHelper.isPermissionExplicitlyDisabled(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS)) {
                                    PermissionHelper.showBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS);
                                } else {
                                    PermissionHelper.requestPermission(activity, PermissionHelper.PermissionType.PERMISSION_CONTACTS);
                                }
                                DialogManager.dismissDialog(dialogFragment);
                            }
                        });
                    }
                } else {
                    builder.addItem(hostActivity.getString(R.string.chat_list_dialog_open_contact_card), WmcApplication.getAttributeId(R.attr
                            .imageViewDialogOpenContactCard), new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);
                            startActivity(IntentUtils.openNativeContactDetails(contactInfo.getId()));
                        }
                    });
                }
            }

            builder.addItem(hostActivity.getString(R.string.chat_more_option_block_contact), WmcApplication.getAttributeId(R.attr.imageViewDialogBlockContact),
                    new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);
                            Contact contact = ChatManager.getInstanceInternal().getContactInfo(peer.getUsername());
                            // The block dialog is tagged with long-press as its source.
                            ContactBlockHelper.setBlockContactsAction("long-press");
                            ContactBlockHelper.showBlockContactDialog(hostActivity, contact, peer, new Runnable() {
                                @Override
                                public void run() {
                                    if (hostActivity != null) {
                                        hostActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Chatbot chatbot = ChatbotsUtils.getChatbot(peer);
                                                // The broadcast carries the username for people and
                                                // the service id for chatbots, which
                                                // showContactBlockedSnackbar then looks up; the
                                                // reload broadcast refreshes the list.
                                                LocalBroadcastManager.getInstance(WmcApplication.getContext()).sendBroadcast(new Intent(
                                                        "contact_blocked").putExtra("com.ixvoza.messaging.intent.extra.URI", chatbot == null ? peer.getUsername() : chatbot
                                                        .getServiceId()));
                                                hostActivity.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
                                                // close all current available sessions for the contact (block)
                                                for (PluginSession session : PluginApi.getCurrentAvailableSessions(PluginUtils.getUserId(peer))) {
                                                    // Every plugin session open for that user is closed.
                                                    PluginApi.startCloseRolloutPluginAction(hostActivity, session.getSessionId(), session.getMimeType());
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
        }
        return builder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOptionsPressed() {
        // Options key: ignored in multi-delete mode; otherwise it closes the menu by dialog id
        // when open, or opens it through the more action and collapses the floating button.
        if (!isDeleteMultipleActive())
        {
            if(actionMenuShown)
            {
                DialogManager.dismissDialog("Chat list action bar actions");
                actionMenuShown = false;
            }
            else
            {
                moreAction.performAction(null);
                collapseFloatingActionButton();
            }
        }
    }

    /**
     * Delete everything related with this conversation. This deletes all conversation messages, registers its files and deletes any plugin data associated
     * with this conversation.
     *
     * @param uri The URI to be deleted.
     */
    private void deleteConversation(final URI uri, final HistoryAPI.DeleteHistoryCallback callback) {
        // Full deletion of one conversation. When the activity or view is gone, or the activity is
        // finishing, it returns at once and callback is not invoked.
        if (hostActivity == null || getView() == null || hostActivity.isFinishing())
            return;

        // Notifications and the chat head for this conversation are cleared on the UI thread.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationHelper.cancelUndeliveredNotification(hostActivity, uri);
                NotificationHelper.cancelFailedNotification(hostActivity, uri);
                NotificationHelper.cancelNotification(hostActivity, uri.hashCode());
                NotificationHelper.removeChatHead(hostActivity, new ChatHead(uri));
            }
        });

        // Writing an empty draft clears any unsent text for the conversation.
        COMLibApp.comLibCoreInstance().apis().history().setDraftMessage(uri, "".getBytes(), AppUtils.getTextPlainMediaType());
        // History is deleted only after registerFilesForUri completes. Group chats are left first
        // and their history deleted in the leave callback; one-to-one history goes through the
        // recent controller. Both use the type mask 2097151 and pass the result on to callback.
        ChatUtils.registerFilesForUri(uri, new OperationCallback() {
            @Override
            public void onOperationCompleted() {
                if (GroupChatUtils.isGroupChatURI(uri)) {
                    Logger.debug("Recent", "leaving group chat=" + String.valueOf(uri));
                    GroupChatAPI api = COMLibApp.comLibInstance().apis().groupChat();
                    api.leaveGroupChat(new GroupChatAPI.GroupChatLeaveCallback() {
                        @Override
                        public void onGroupChatLeft(boolean arg0) {
                            HistoryFilter filter = new HistoryFilter();
                            filter.setTypes(2097151);
                            COMLibApp.comLibCoreInstance().apis().history().deleteFiltered(new HistoryAPI.DeleteHistoryCallback() {
                                @Override
                                public void onDeleteHistory(boolean result) {
                                    if (callback != null) {
                                        callback.onDeleteHistory(result);
                                    }
                                }
                            }, uri, filter);
                        }
                    }, uri);
                } else {
                    Logger.debug("Recent", "leaving chat=" + String.valueOf(uri));
                    HistoryFilter filter = new HistoryFilter();
                    filter.setTypes(2097151);
                    recentController.deleteHistory(uri, filter, callback);
                }

                // delete plugin data associated with current conversation
                if (getResources().getBoolean(R.bool.plugins_active)) {
                    // Plugin content is deleted when plugins are active, started right after the
                    // history deletion begins, without waiting for it.
                    PluginApi.startDeleteAllUserContent(hostActivity.getApplicationContext(), PluginUtils.getUserId(uri));
                }
            }
        });
    }

    @Override
    public void addChatMessage(ChatMessage chatMessage) {
        Logger.debug("Recent", "onEventMessageAdded message received=" + chatMessage.getContent() + ";from=" + chatMessage.getPeer() + " state:" +
                chatMessage.getState());
        // New one-to-one messages take the shared add-or-update path.
        addOrUpdateMessage(chatMessage);
    }

    @Override
    public void addGroupChatMessage(GroupChatMessage groupChatMessage) {
        Logger.debug("Recent", "onEventGroupChatMessageAdded message received=" + groupChatMessage.getContent() + ";from=" + groupChatMessage.getFrom() +
                ";gcUri=" + groupChatMessage.getGroupChatURI());
        // Group messages, added or updated, take the same path.
        addOrUpdateMessage(groupChatMessage);
    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage groupChatMessage) {
        Logger.debug("Recent", "onEventGroupChatMessageUpdated message received=" + groupChatMessage.getContent() + ";from=" + groupChatMessage
                .getFrom() + ";gcUri=" + groupChatMessage.getGroupChatURI());
        addOrUpdateMessage(groupChatMessage);
    }

    @Override
    public void updateGroupChatInfo(final GroupChatInfo contactInfo) {
        // The empty state is computed from the count before the entry is updated.
        final Activity a = getActivity();
        if (a != null) {
            Logger.debug("Recent", "onEventGroupChatUpdated contact=" + contactInfo.getUri() + ";state=" + contactInfo.getState());
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatAdapter != null) {
                        updateEmptyState(chatAdapter.getItemCount());
                        chatAdapter.updateEntry(contactInfo, a);
                    }
                }
            });
        }
    }

    @Override
    public void setupChat(URI uri) {
        Logger.debug("Recent", "Started chat, uri=" + uri);
        final FragmentActivity a = getActivity();
        if (a != null) {
            // Opens the one-to-one chat for the URI while still attached.
            startActivity(IntentUtils.openChat(a, uri));
        }
    }

    @Override
    public void setupGroupChat(GroupChatInfo contactInfo, boolean subjectPicked) {
        Logger.debug("Recent", "Started Group chat, id=" + contactInfo.getId() + ";uri=" + contactInfo.getUri());
        if (getActivity() == null) {
            Logger.debug("Recent", "null activity");
        } else {
            startActivity(IntentUtils.openGroupChat(getActivity(), contactInfo.getUri()));
        }
    }

    @Override
    public void requestSubject(Set<URI> list) {
        // The subject dialog reports back to chatController.
        DialogManager.createDialog(ChatUtils.createSelectSubjectDialog(getActivity(), list, getString(R.string.chat_list_group_chat_subject), chatController));
    }

    @Override
    public void updateChatMessage(ChatMessage chatMessage) {
        Logger.debug("Recent", "onEventMessageUpdated message received=" + chatMessage.getContent() + ";from=" + chatMessage.getPeer() + " state:" +
                chatMessage.getState());
        // Only outgoing message updates change the list; updates to incoming messages are ignored.
        if (!chatMessage.getIncoming()) {
            addOrUpdateMessage(chatMessage);
        }
    }

    @Override
    public void showTyping(final URI uri) {
        // Typing changes are posted to the UI thread; nothing happens before the adapter exists.
        if (hostActivity != null && chatAdapter != null) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatAdapter.updateIsTyping(uri, true);
                }
            });
        }
    }

    @Override
    public void hideTyping(final URI uri) {
        if (hostActivity != null && chatAdapter != null) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatAdapter.updateIsTyping(uri, false);
                }
            });
        }
    }

    @Override
    public void updateParticipantIsTyping(final URI groupUri, final URI peer, final boolean typing) {
        if (hostActivity != null && chatAdapter != null) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatAdapter.updateIsTyping(groupUri, peer, typing);
                }
            });
        }
    }

    @Override
    public void updateParticipants(GroupChatParticipantsBundle bundle) {
    }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {

        Logger.debug("Recent", "onEventFileTransferStateChanged from=" + fileTransferInfo.getPeer() + ";preview=" + fileTransferInfo.getFileName() +
                ";time=" + fileTransferInfo.getTimestamp());

        // File transfer state changes refresh the conversation row; the progress callback below
        // does nothing.
        addOrUpdateFileTransfer(fileTransferInfo);
    }

    // ############################################################################
    // File transfer progress callback
    // ############################################################################
    @Override
    public void onEventFileTransferProgress(int arg0, int arg1) {
        // empty
    }

    /**
     * The list is not bound to one conversation, so these host queries report no contact, a null
     * URI and an empty plugin receiver, and the host actions do nothing.
     */
    @Override
    public boolean isContactAvailable() {
        return false;
    }

    @Override
    public String getPluginMessageReceiver() {
        return "";
    }

    @Override
    public URI getContactUri() {
        return null;
    }

    @Override
    public void startShare(int pluginChooserMode) {
        //Do nothing
    }

    @Override
    public String getTechType() {
        // The tech type is fixed to "CHAT" and setTechType ignores changes.
        return "CHAT";
    }

    @Override
    public void updateRecentSticker(String sticker) {
        //Do nothing
    }

    @Override
    public boolean isTechSwitchAvailable() {
        return false;
    }

    @Override
    public void setTechType(String techType) {
        //Do nothing
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void setMessageForward(HistoryEntry entry) {
        //Do nothing
    }

    @Override
    public void handleSelectedChatBackground(String background) {
        //Do nothing
    }

    @Override
    public void onVideoLoadingStarted() {
        // nothing to do..
    }

    @Override
    public void onVideoLoadingFinished() {
        // nothing to do..
    }

    @Override
    public void updateLocationState(Location location) {
        Logger.debug("Recent", "location received=" + location.getAddress() + ";from=" + location.getPeer() + " state:" + location.getState());
        // A Location is passed where FileTransferInfo is expected, so location updates refresh
        // rows through the file transfer path.
        addOrUpdateFileTransfer(location);
    }

    @Override
    public void sendLocation(Location location, String txt, boolean forward) {
    }

    @Override
    public void sendPlace(Place place, String txt, boolean forward) {
    }

    @Override
    public void sendVCard(VCard vcard, String txt, boolean forward) {
    }

    @Override
    public void onCallStateEvent(Call call) {
    }

    @Override
    public Activity getRecentActivity() {
        // Controllers reach the activity through this; null when detached.
        return getActivity();
    }

    @Override
    public void setEntries(final List<ChatListEntry> entries) {
        // Replaces the list with a freshly loaded first page. actionInProgress is checked again
        // inside the runnable because it can change between posting and running; whenever the page
        // is dropped, entriesLoading is cleared so the next load can start.
        final Activity a = getActivity();
        if (a != null && !actionInProgress) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View rootView = getView();
                    if (rootView != null && !actionInProgress) {
                        // An empty adapter here means this is the first fill, which ends the
                        // open-from-icon timing.
                        if (chatAdapter.getItemCount() == 0) {
                            ApdexReportManager.getInstance().endOpenMessagePlusFromIcon();
                        }
                        chatAdapter.setEntries(entries);
                        // Replaced entries start without typing state, so it is applied again from
                        // IsTypingManager.
                        refreshTypingStates();
                        // A load-more row is added when the page filled the requested count: with
                        // loadedCount 20, 20 entries add the row and 12 do not.
                        if (chatAdapter.getItemCount() >= loadedCount) {
                            loadingRow = new RecentLoadMoreItem(a, ChatListFragment.this);
                            chatAdapter.addEntryBottom(loadingRow);
                        }
                        Logger.debug("Recent", "LoadingChats setEntries count=" + entries.size());
                        rootView.findViewById(R.id.tv_loading_chats).setVisibility(View.GONE);
                        if (chatAdapter != null) {
                            updateEmptyState(chatAdapter.getItemCount());
                        }

                        // Flushing also clears entriesLoading; tours and the rollout are evaluated
                        // once data is shown.
                        flushPendingEntries();
                        showOobeDialogs();
                        updateStatusRollout();
                    } else {
                        entriesLoading = false;
                    }
                }
            });
        } else {
            entriesLoading = false;
        }
    }

    @Override
    public void updateEntries(final List<ChatListEntry> entries) {
        // Appends a further page. entriesLoading is cleared before any check, so even a dropped
        // page lets the next load start.
        final Activity a = getActivity();
        entriesLoading = false;
        if (a != null && !actionInProgress) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!actionInProgress) {
                        // Existing view type 6 rows are removed first; the loop runs from the end
                        // so removals do not shift indices still to be visited.
                        for (int i = chatAdapter.getItemCount() - 1; i >= 0; i--) {
                            if (chatAdapter.getItem(i).getViewType() == 6) {
                                chatAdapter.deleteEntry(i);
                            }
                        }
                        chatAdapter.addEntriesBottom(entries);
                        // Another load-more row is added only for a full page; with a page size of
                        // 20 a page of 20 adds it and a page of 19 ends the list.
                        if (entries.size() >= RecentController.pageSize) {
                            loadingRow = new RecentLoadMoreItem(a, ChatListFragment.this);
                            chatAdapter.addEntryBottom(loadingRow);
                        }
                        flushPendingEntries();
                        if (chatAdapter != null) {
                            // The empty state ignores the load-more row.
                            updateEmptyState(chatAdapter.getItemCountNoLoadMore());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void selectAllEntries(List<HistoryChatListEntry> chatList) {
        // Adds the URI of every delivered entry not already selected, then refreshes the delete
        // title and rows on the UI thread.
        for (int i = 0; i < chatList.size(); i++) {
            HistoryEntry item = chatList.get(i);
            if (!isElementSelected(item.getURI())) {
                selectedUris.add(item.getURI());
            }
        }
        handleSelectAllMultiDelete();
    }

    @Override
    public void updateOrAddCallUnanswered(HistoryEntry he) {
        // Both call-related entries use the general history entry path.
        addOrUpdateEntry(he);
    }

    @Override
    public void updateOrAddInCallSharing(HistoryEntry he) {
        addOrUpdateEntry(he);
    }

    @Override
    public void onClickListener(ChatListEntry entry) {
        //Ignore click without an entry
        if (entry == null) {
            return;
        }
        // close search bar
        closeSearchBar();

        // Opening runs only outside multi-delete mode, never for view type 6 rows, and not while
        // another opened entry is pending; the search bar is closed in every non-null case.
        if (!isDeleteMultipleActive() && entry.getViewType() != 6 && !actionInProgress) {
            // Set before the entry acts so further taps are ignored until onResume clears it.
            actionInProgress = true;
            if (floatingButton != null) {
                floatingButton.restoreToCollapsedState();
            }
            entry.onItemAction(this, chatAdapter);
        }
    }

    @Override
    public void onLongClickListener(View view, ChatListEntry entry) {
        // Long press follows the same mode and view type rules but does not check
        // actionInProgress.
        if (entry != null && !isDeleteMultipleActive() && entry.getViewType() != 6) {
            DialogConfig currentDialog = showEntryOptions(entry, view);
            DialogManager.createDialog(currentDialog);
        }
    }

    /**
     * Clears the typing state of all entries and applies the users currently typing.
     */
    private void refreshTypingStates() {
        // Nothing is done for an empty adapter.
        if (chatAdapter != null && chatAdapter.getItemCount() > 0) {
            for (ChatListEntry entry : chatAdapter.getItems()) {
                entry.clearIsTyping();
            }
            for (URI uri : IsTypingManager.getInstance().getIsTypingUsersSingleChat()) {
                chatAdapter.updateIsTyping(uri, true);
            }
            // Group typing is kept as pairs of group URI and participant URI.
            for (Pair pair : IsTypingManager.getInstance().getIsTypingUsersGroupChat()) {
                chatAdapter.updateIsTyping((URI) pair.first, (URI) pair.second, true);
            }
        }
    }

    /**
     * Applies one history event to the list. Events during a load are logged and dropped. Group
     * chat entries always pass; one-to-one entries from blocked URIs are dropped. While searching,
     * only conversations already shown are updated and new ones are not added.
     */
    private void addOrUpdateEntry(final HistoryEntry he) {
        final Activity a = getActivity();
        if (a != null) {
            if (entriesLoading) {
                Logger.debug("Recent", "addOrUpdateHistoryEntry while loading");
            } else if ((he.isGC() || !BlacklistManager.getInstance().isBlocked(he.getURI()))) {
                if (recentController.isSearching() && chatAdapter.getItem(he.getURI()) == null) {
                    Logger.debug("Recent", "do not add new entries while searching");
                } else {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chatAdapter != null) {
                                // The empty state uses the count before the update;
                                // updateAdapterWithEntry computes it again afterwards.
                                updateEmptyState(chatAdapter.getItemCount());
                            }
                            updateAdapterWithEntry(he);
                        }
                    });
                }
            } else {
                Logger.debug("Recent", "entry from blocked contact");
            }
        }
    }

    /**
     * Same gating as addOrUpdateEntry, keyed by the message peer, without the blocked-contact
     * check.
     */
    private void addOrUpdateMessage(final ChatMessage message) {
        final Activity a = getActivity();
        if (a != null) {
            if (entriesLoading) {
                Logger.debug("Recent", "addOrUpdateHistoryEntry while loading");
            } else if (recentController.isSearching() && chatAdapter.getItem(message.getPeer()) == null) {
                Logger.debug("Recent", "do not add new entries while searching");
            } else {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (chatAdapter != null) {
                            updateEmptyState(chatAdapter.getItemCount());
                        }
                        updateAdapterWithMessage(message);
                    }
                });
            }
        }
    }

    /**
     * Same gating as addOrUpdateMessage, keyed by the transfer peer.
     */
    private void addOrUpdateFileTransfer(final FileTransferInfo fileTransferInfo) {
        final Activity a = getActivity();
        if (a != null) {
            if (entriesLoading) {
                Logger.debug("Recent", "addOrUpdateHistoryEntry while loading");
            } else if (recentController.isSearching() && chatAdapter.getItem(fileTransferInfo.getPeer()) == null) {
                Logger.debug("Recent", "do not add new entries while searching");
            } else {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (chatAdapter != null) {
                            updateEmptyState(chatAdapter.getItemCount());
                        }
                        updateAdapterWithFT(fileTransferInfo);
                    }
                });
            }
        }
    }

    /**
     * Zero rows show "no chats found" while searching and "no chats" otherwise; any other count
     * hides both. The loading text is handled separately in onResume and setEntries.
     */
    private void updateEmptyState(int count) {
        View rootView = getView();
        if (rootView != null) {
            if (count == 0) {
                if (recentController.isSearching()) {
                    rootView.findViewById(R.id.tv_no_chats_found).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.tv_no_chats).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.tv_no_chats).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.tv_no_chats_found).setVisibility(View.GONE);
                }
            } else {
                rootView.findViewById(R.id.tv_no_chats).setVisibility(View.GONE);
                rootView.findViewById(R.id.tv_no_chats_found).setVisibility(View.GONE);
            }
        }
    }

    private void subscribeDraftChanges() {
        // Paired with unsubscribeDraftChanges in onPause.
        draftSubscription = COMLibApp.comLibCoreInstance().apis().history().subscribeEventDraftChanged(draftChangedCallback);
    }

    private void unsubscribeDraftChanges() {
        COMLibApp.comLibCoreInstance().apis().history().unsubscribe(draftSubscription);
    }

    /**
     * Loads the first page sized by buildHistoryFilter; does nothing while a load is running. The
     * second argument is true here and false in loadMoreRecents.
     */
    private void loadHistory() {
        if (!entriesLoading) {
            entriesLoading = true;
            HistoryFilter filter = buildHistoryFilter();
            recentController.loadLastHistory(filter, true);
        }
    }

    @Override
    public void loadMoreRecents() {
        if (!entriesLoading) {
            entriesLoading = true;
            HistoryFilter filter = new HistoryFilter();
            // Uses the same type selection as buildHistoryFilter so later pages match the first
            // one.
            filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(false, true, false, true, true));
            filter.setCount(RecentController.pageSize);
            // The offset is the item count minus 1 because the load-more row at the bottom is not
            // a conversation: 20 conversations plus the row give a count of 21 and an offset of
            // 20.
            filter.setOffset(chatAdapter.getItemCount() - 1);
            filter.setSpamFilter(HistoryFilter.SpamFilterType.NON_SPAM);
            recentController.loadLastHistory(filter, false);
        }
    }

    private void loadAllHistory() {
        // Unlike the paged loads, count and offset are both 0; select all relies on this call.
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(false, true, false, true, true));
        filter.setCount(0);
        filter.setOffset(0);
        filter.setSpamFilter(HistoryFilter.SpamFilterType.NON_SPAM);
        recentController.loadAllHistory(filter);
    }

    /**
     * Flush the pending entries.
     */
    private void flushPendingEntries() {
        // entriesLoading is cleared even without an activity; entries are applied and the queue
        // emptied only while attached.
        entriesLoading = false;
        if (getActivity() != null) {
            for (HistoryChatListEntry e : pendingEntries) {
                updateAdapterWithEntry(e);
            }
            // Clear old pending entries.
            pendingEntries.clear();
        }
    }

    /**
     * Updates the adapter with the specified HistoryEntry.
     *
     * @param he HistoryChatListEntry
     */
    protected void updateAdapterWithEntry(final HistoryChatListEntry he) {
        // Chat list entry overload; Java picks between the two by the argument's static type, so
        // flushPendingEntries reaches this one and addOrUpdateEntry the HistoryEntry one.
        if (chatAdapter != null) {
            chatAdapter.updateEntry(he, false);
            updateEmptyState(chatAdapter.getItemCount());
        }
    }

    /**
     * Updates the adapter with the specified HistoryEntry.
     *
     * @param he HistoryEntry
     */
    protected void updateAdapterWithEntry(final HistoryEntry he) {
        // Both entry overloads pass false to updateEntry, while messages and file transfers pass
        // true.
        if (chatAdapter != null) {
            chatAdapter.updateEntry(he, false);
            updateEmptyState(chatAdapter.getItemCount());
        }
    }

    protected void updateAdapterWithMessage(final ChatMessage message) {
        if (chatAdapter != null) {
            chatAdapter.updateMessage(message, true);
            updateEmptyState(chatAdapter.getItemCount());
        }
    }

    protected void updateAdapterWithFT(final FileTransferInfo fileTransferInfo) {
        if (chatAdapter != null) {
            chatAdapter.updateFT(fileTransferInfo, true);
            updateEmptyState(chatAdapter.getItemCount());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored.
        if (resultCode == FragmentActivity.RESULT_OK) {
            URI peer;
            switch (requestCode) {
                // The picker returns a HashSet of URIs in the phone numbers extra, which starts a
                // group chat through chatController.
                case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT:
                    @SuppressWarnings("unchecked")
                    HashSet<URI> contacts = (HashSet<URI>) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS");
                    Logger.debug("Recent", "Numbers selected for group chat: " + contacts);
                    chatController.startGroupChat(contacts);
                    break;
                // The same extra starts an SMS broadcast.
                case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SMS_BROADCAST:
                    @SuppressWarnings("unchecked")
                    HashSet<URI> numbers = (HashSet<URI>) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS");
                    Logger.debug("Recent", "Numbers selected for sms broadcast: " + numbers);
                    chatController.startSMSBroadcast(numbers);
                    break;
                case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT:
                    // A single URI extra opens a one-to-one chat.
                    peer = (URI) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
                    Logger.debug("Recent", "Number selected for group chat: " + peer);
                    startActivity(IntentUtils.openChat(getActivity(), peer));
                    break;
                case Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION:
                    // REQUEST_CODE_SEARCH_VOICE_RECOGNITION matches startVoiceRecognition. Only
                    // the first recognition result is used, with surrounding whitespace trimmed.
                    final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // A missing or empty result list leaves the search term as it was.
                    if (matches != null && !matches.isEmpty()) {
                        String voiceSearchTerm = matches.get(0);

                        // remove surrounding whitespace from the recognized text
                        actionBar.setSearchTerm(voiceSearchTerm.trim());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @return the chatAdapter.
     */
    public ChatListAdapter getChatListAdapter() {
        return chatAdapter;
    }

    /**
     * Refreshes the list when the contacts change.
     */
    @Override
    public void onContactsChanged() {
        // Redraws all rows after contact changes, on the UI thread.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped while an entry action runs, while RecyclerView is computing a
                    // layout, where notifyDataSetChanged throws IllegalStateException, or during a
                    // smooth scroll; a skipped change is not applied later by this method.
                    if (!actionInProgress && !chatList.isComputingLayout() && !chatList.getLayoutManager().isSmoothScrolling()) {
                        // Check same numbers to avoid distinct same contact conversations.
                        ChatUtils.checkDistinctConversationsWithSameContact(chatAdapter.getItems());
                        chatAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onContactAdded(final Contact newContact) {
    }

    @Override
    public void onContactDeleted(final long iId) {
    }

    /**
     * Banner offering to activate the service, coloured from a theme attribute.
     */
    private void showActivateServiceRollout() {
        if (hostActivity == null) {
            return;
        }
        hostActivity.getTheme().resolveAttribute(R.attr.actionBarRolloutChatBgColor, typedValue, true);
        actionBar.setStatusRolloutOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the system-app flow without accepted terms, a tap opens the terms; otherwise,
                // unless the multiple-clients dialog is showing, it refreshes hostActivity,
                // activates the service and recomputes the rollout.
                if (AppUtils.shouldUseSystemAppFlow(hostActivity) && !PreferencesHelper.getTermsAndConditionsAcceptance(hostActivity)) {
                    startActivity(IntentUtils.openTerms(hostActivity, false));
                } else if (!DialogManager.isDialogVisible("Multiple joyn clients")) {
                    if ((hostActivity = getActivity()) != null) {
                        ControlManager.getInstance().activateService(hostActivity);
                    }
                    updateStatusRollout();
                }
            }
        });
        actionBar.showStatusRollout(true, 2, hostActivity.getString(R.string.actionbar_rollout_activate_service),
                ContextCompat.getColor(hostActivity, R.color.white), ContextCompat.getColor(hostActivity, typedValue.resourceId), hostActivity.findViewById
                        (R.id.cl_root),
                chatList, false, 6);
    }

    private void showSmsDefaultRollout() {
        if (hostActivity == null) {
            return;
        }
        // Default-SMS banner coloured from its own attribute; updateStatusRollout resets the
        // banner's click listener right after showing it.
        hostActivity.getTheme().resolveAttribute(R.attr.actionBarRolloutSmsBgColor, typedValue, true);
        actionBar.showStatusRollout(true, 2, hostActivity.getString(R.string.actionbar_rollout_kitkat_sms), ContextCompat
                .getColor(hostActivity, R.color
                        .white), ContextCompat.getColor(hostActivity, typedValue.resourceId), hostActivity.findViewById(R.id.cl_root), chatList,
                false, 4, true);
    }

    private void showNoNetworkRollout() {
        if (hostActivity == null) {
            return;
        }
        hostActivity.getTheme().resolveAttribute(R.attr.actionBarRolloutChatBgColor, typedValue, true);
        // The no-network and no-wifi banners share the chat rollout colour.
        actionBar.showStatusRollout(true, 0, hostActivity.getString(R.string.actionbar_rollout_no_network),
                ContextCompat.getColor(hostActivity, R.color.white), ContextCompat.getColor(hostActivity, typedValue.resourceId), hostActivity.findViewById
                        (R.id.cl_root),
                chatList, false, 1);
    }

    private void showNoWifiRollout() {
        if (hostActivity == null) {
            return;
        }
        hostActivity.getTheme().resolveAttribute(R.attr.actionBarRolloutChatBgColor, typedValue, true);
        actionBar.showStatusRollout(true, 2, hostActivity.getString(R.string.actionbar_rollout_no_connection_to_wifi),
                ContextCompat.getColor(hostActivity, R.color.white), ContextCompat.getColor(hostActivity, typedValue.resourceId), hostActivity.findViewById
                        (R.id.cl_root),
                chatList, false, 1);
    }

    private void showWebAccessRollout() {
        if (hostActivity == null) {
            return;
        }
        hostActivity.getTheme().resolveAttribute(R.attr.actionBarRolloutChatBgColor, typedValue, true);
        actionBar.showStatusRollout(true, 2, hostActivity.getString(R.string.web_access_banner), ContextCompat.getColor
                (hostActivity,
                        R.color
                                .white), ContextCompat.getColor(hostActivity, typedValue.resourceId), hostActivity.findViewById(R.id.cl_root), chatList,
                false, 7);
        // The click listener is reset after showing, so a handler set by
        // showActivateServiceRollout does not stay on this banner.
        actionBar.resetStatusRolloutOnClickListener();
    }

    private void hideRollout() {
        // Just animate out if there is a rollout shown
        if (actionBar.getCurrentRolloutType() != 0) {
            actionBar.hideStatusRollout(true, hostActivity.findViewById(R.id.cl_root), chatList, false);
        }
    }

    /**
     * Chooses the single status banner in priority order: not the default SMS app; then no IP
     * connection, giving no-wifi when wifi is enabled, no-network otherwise, or no banner when the
     * selected SIM's network is not allowed; then, when connected, activate-service if
     * isRcseEnabled is false, the user is the system user and the service can be enabled; then web
     * access while any channel is open; otherwise none. Example: default SMS app, disconnected,
     * network allowed, wifi on gives the no-wifi banner.
     */
    private synchronized void updateStatusRollout() {
        if(!KitKatHelper.isDefaultSmsApp(hostActivity)) {
            showSmsDefaultRollout();
            actionBar.resetStatusRolloutOnClickListener();
        }
        else {
            // WifiManager is taken from the application context.
            WifiManager wifiManager = (WifiManager) hostActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!PlatformService.getInstance().network().isIPNetworkConnected()) {
                if (WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim())) {
                    if (wifiManager.isWifiEnabled()) {
                        showNoWifiRollout();
                    } else {
                        showNoNetworkRollout();
                    }
                } else {
                    hideRollout();
                }
                // Every disconnected outcome resets the rollout click listener.
                actionBar.resetStatusRolloutOnClickListener();
            } else if (hostActivity != null) {
                // rcse disabled and activate service available
                if (!PreferencesHelper.isRcseEnabled(hostActivity) && UserManagerUtils.isSystemUser(hostActivity) && AppUtils.canEnableRcseService(true))
                    showActivateServiceRollout();
                else {
                    // show web access
                    if (WebAccessManager.getInstance().isAnyChannelOpen()) {
                        showWebAccessRollout();
                    } else {
                        hideRollout();
                    }
                }
            }
        }
    }

    /**
     * Searches on a new thread per call: contacts are matched against the text, their numbers
     * turned into URIs, alias and chatbot matches appended, and the recent controller searches
     * history with them. Text containing % or _ is not searched at all, leaving the list as it
     * was.
     */
    private void searchContacts(final String text) {
        if (text.contains("%") || text.contains("_")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<Contact> searchableContacts;
                // A text that is a valid number matches no contacts here; the history search still
                // receives the text itself.
                if (PhoneNumberUtils.isValidNumber(text)) {
                    searchableContacts = new HashSet<>();
                } else if (ContactManager.getInstance().isCachedContactsByInitialInitialized()) {
                    searchableContacts = new HashSet<>();
                    // With the initial index ready, only contacts under the first letter of each
                    // space-separated word are checked: "ann bo" checks initials "a" and "b", and
                    // empty words from repeated spaces are skipped.
                    String[] tokens = text.split(" ");
                    for (String token : tokens) {
                        if (token.isEmpty()) {
                            continue;
                        }
                        String initial = token.substring(0, 1);
                        searchableContacts.addAll(ContactManager.getInstance().getCachedContactsByInitial(initial));
                    }
                } else {
                    // Without the index every cached contact is checked.
                    searchableContacts = ContactManager.getInstance().getCachedContacts();
                }
                Comparator<ListItem> comparator = ContactUtils.getComparator(hostActivity);
                List<URI> searchResult = new ArrayList<>();
                // Contacts are matched only when a comparator is available for the activity.
                if (comparator != null) {
                    for (Contact contact : searchableContacts) {
                        // Match in display name
                        ContactSearchResult res = ContactUtils.search(text, contact);
                        if (!res.getMatchStatus().match()) {
                            continue;
                        }
                        // A number match adds only the matched number; a name match adds every
                        // number of the contact. Numbers that fail to parse into a URI are
                        // skipped.
                        if (res.getMatchStatus() == ContactSearchResult.ContactSearchStatus.MATCH_NUMBER) {
                            try {
                                searchResult.add(COMLibApp.comLibInstance().uri().builder(res.getSource()).build());
                            } catch(Exception e) {
                                //Not a valid number ... skip
                            }
                        } else {
                            // since same contact may have multiple numbers which can match
                            // same search query, we have to list all numbers separately
                            for (PhoneNumber phoneNumber : contact.getNumbers()) {
                                try {
                                    URI searchUri = COMLibApp.comLibInstance().uri().builder(phoneNumber.getValue()).build();
                                    searchResult.add(searchUri);
                                } catch(Exception e) {
                                    //Not a valid number ... skip
                                }
                            }
                        }
                    }
                }
                // add aliases which matched search text
                searchResult.addAll(AliasManagerHolder.getInstance().search(text));

                // add chatbots from the chatbot cache which matched search text
                searchResult.addAll(ChatbotsManagerProvider.getInstance().search(text));

                // Results are discarded when the search bar was closed meanwhile.
                if (actionBar != null && actionBar.isSearchVisible()) {
                    recentController.searchLastHistory(buildHistoryFilter(), true, searchResult, text);
                }
            }
        }).start();
    }

    /**
     * Builds the HistoryFilter.
     *
     * @return The History Filter used to retrieve the contacts.
     */
    private HistoryFilter buildHistoryFilter() {
        // Always requests from offset 0 and excludes spam. loadedCount is rewritten as a side
        // effect to cover every row up to the last visible one, rounded up to whole pages.
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(false, true, false, true, true));
        if (loadedCount != -1 && chatAdapter != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.layoutManager;
            int last = layoutManager.findLastVisibleItemPosition();
            // No visible row, position -1, falls back to one page.
            if (last < 0) {
                loadedCount = RecentController.pageSize;
            } else {
                // Integer division rounds down: with a page size of 20 and last visible position
                // 45, 45 / 20 = 2, so (2 + 1) * 20 = 60 rows; position 19 gives 20.
                loadedCount = (int) ((last / RecentController.pageSize) + 1) * RecentController.pageSize;
                if (loadedCount < RecentController.pageSize) {
                    loadedCount = RecentController.pageSize;
                }
            }
        } else {
            // No size yet, after a reset to -1 by the reload receiver, or no adapter: one page.
            loadedCount = RecentController.pageSize;
        }
        // Keeps the count from ever going negative.
        if (loadedCount < 0) {
            loadedCount = RecentController.pageSize;
        }
        filter.setCount(loadedCount);
        filter.setOffset(0);
        filter.setSpamFilter(HistoryFilter.SpamFilterType.NON_SPAM);
        return filter;
    }

    /**
     * Opens the search view, as the search action does.
     */
    public void onSearchRequested() {
        // force search action
        showSearchView();
    }

    public boolean isDeleteMultipleActive() {
        // Multi-delete mode is defined only by the delete bar's visibility.
        return deleteActionBar != null && deleteActionBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the multiple delete layout.
     */
    public void showDeleteMultipleLayout() {
        // Refresh the delete title
        updateDeleteTitle();
        // The bar becomes visible and rows are redrawn before any animation.
        deleteActionBar.setVisibility(View.VISIBLE);
        chatAdapter.notifyDataSetChanged();

        if (floatingButton.isExpanded()) {
            floatingButton.collapseFloatingOptions();
        }

        View fragmentView = getView();
        if (fragmentView != null) {
            ViewGroup.LayoutParams params = fragmentView.getLayoutParams();
            // The fragment view is widened by the checkbox column so the list can slide left by
            // that width: a 1080 px screen with a 48 px column becomes 1128 px wide.
            int screenWidth = AppUtils.getDisplayDimensions(hostActivity)[0];
            float slideLength = hostActivity.getResources().getDimension(R.dimen.chat_list_checkbox_size);
            params.width = (int) (screenWidth + slideLength);
        }
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) floatingButton.getLayoutParams();
        // Right margins of the floating button and both bars are set to the column width, keeping
        // them within the screen while the fragment is wider.
        params.rightMargin = (int) hostActivity.getResources().getDimension(R.dimen.chat_list_checkbox_size);
        RelativeLayout.LayoutParams actionBarParams = (RelativeLayout.LayoutParams) deleteActionBar.getLayoutParams();
        actionBarParams.rightMargin = (int) hostActivity.getResources().getDimension(R.dimen.chat_list_checkbox_size);
        RelativeLayout.LayoutParams collapsedActionBarParams = (RelativeLayout.LayoutParams) actionBar.getLayoutParams();
        collapsedActionBarParams.rightMargin = (int) hostActivity.getResources().getDimension(R.dimen.chat_list_checkbox_size);

        // Slides the list left by the column width over 350 ms.
        ObjectAnimator oa = ObjectAnimator.ofFloat(chatList, "translationX", 0, -(hostActivity.getResources().getDimension(R.dimen
                .chat_list_checkbox_size)));
        oa.setDuration(350);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If the mode is still active when the slide ends, the offset is pinned and the
                // floating button dismissed; if the mode was left meanwhile, the hide path runs.
                if (deleteActionBar.getVisibility() == View.VISIBLE) {
                    ObjectAnimator.ofFloat(chatList, "translationX", -(hostActivity.getResources().getDimension(R.dimen.chat_list_checkbox_size))).setDuration
                            (0).start();
                    floatingButton.dismiss();
                } else {
                    hideDeleteMultipleLayout();
                }
            }
        });
        oa.start();
    }

    /**
     * Hides the multiple delete layout.
     */
    public void hideDeleteMultipleLayout() {
        animateHideDeleteLayout(null);
    }

    /**
     * Reverses showDeleteMultipleLayout: slides the list back over 250 ms, and only when the slide
     * ends restores width and margins, clears the selection, hides the bar, shows the floating
     * button and resets the offset. A non-null deletedUri's row is removed at that point.
     */
    private void animateHideDeleteLayout(final URI deletedUri) {
        // Animate slided chatlist until checkbox column disappears completely and next remove deleteActionBar avoiding jumps in animation
        ObjectAnimator oa = ObjectAnimator.ofFloat(chatList, "translationX", -(hostActivity.getResources().getDimension(R.dimen.chat_list_checkbox_size)),
                0);
        oa.setDuration(250);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View fragmentView = getView();
                if (fragmentView != null) {
                    ViewGroup.LayoutParams params = fragmentView.getLayoutParams();
                    params.width = AppUtils.getDisplayDimensions(hostActivity)[0];
                }
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) floatingButton.getLayoutParams();
                params.rightMargin = 0;
                RelativeLayout.LayoutParams actionBarParams = (RelativeLayout.LayoutParams) deleteActionBar.getLayoutParams();
                actionBarParams.rightMargin = 0;
                RelativeLayout.LayoutParams collapsedActionBarParams = (RelativeLayout.LayoutParams) actionBar.getLayoutParams();
                collapsedActionBarParams.rightMargin = 0;
                // Deselect all selected uris
                selectedUris.clear();
                deleteActionBar.setVisibility(View.GONE);
                floatingButton.show();
                ObjectAnimator.ofFloat(chatList, "translationX", 0).setDuration(0).start();
                if (chatAdapter != null) {
                    if (deletedUri != null) {
                        chatAdapter.deleteEntry(deletedUri);
                    }
                    chatAdapter.notifyDataSetChanged();
                    // The empty state ignores the load-more row.
                    updateEmptyState(chatAdapter.getItemCountNoLoadMore());
                }
            }
        });
        oa.start();
    }

    /**
     * Handle the selection for a list item.
     *
     * @param uri The URI of the item.
     */
    public void onClickElementMultiDelete(final URI uri) {
        // Toggles one URI and refreshes the title and rows.
        if (isElementSelected(uri)) {
            selectedUris.remove(uri);
        } else {
            selectedUris.add(uri);
        }
        updateDeleteTitle();
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Handle the selection for all items.
     */
    public void handleSelectAllMultiDelete() {
        // Posted to the UI thread, so selectAllEntries may call it from any thread.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDeleteTitle();
                chatAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Handle deselection for all items.
     */
    public void handleSelectNoneMultiDelete() {
        selectedUris.clear();
        updateDeleteTitle();
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Handle delete for all selected items.
     */
    public void handleDeleteElements() {
        // Deletes every selected conversation. The loading dialog is shown only for a non-empty
        // selection; with nothing selected the worker finds nothing to delete and nothing else
        // happens.
        Logger.debug("Recent", "handleDeleteElements | init");
        if (!selectedUris.isEmpty()) {
            Logger.debug("Recent", "handleDeleteElements | show dialog");
            CommonDialogs.showLoadingDialog(hostActivity.getString(R.string.chat_dialog_deleting));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The count is set before any deletion starts, so the first callback already sees
                // the full total.
                pendingDeleteCount = selectedUris.size();
                Logger.debug("Recent", "handleDeleteElements | deleting | total: " + pendingDeleteCount);
                for (final URI uri : selectedUris) {
                    HistoryAPI.DeleteHistoryCallback deleteHistoryCallback = new HistoryAPI.DeleteHistoryCallback() {
                        @Override
                        public void onDeleteHistory(boolean b) {
                            Logger.debug("Recent", "handleDeleteElements | callback");
                            if (hostActivity != null) {
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each callback decrements on the UI thread. Before the
                                        // last one, its row is removed at once; the one reaching 0
                                        // sends the bulk deleted event for the whole selection and
                                        // leaves its own row to animateHideDeleteLayout. With 3
                                        // selected, the first two callbacks remove their rows and
                                        // the third finishes.
                                        pendingDeleteCount--;
                                        Logger.debug("Recent", "handleDeleteElements | deleting update | total: " + pendingDeleteCount);
                                        if (pendingDeleteCount == 0) {
                                            WebAccessManager.getInstance().sendConversationsDeletedEvent(selectedUris);
                                            if (chatAdapter != null) {
                                                // Minus 1 accounts for the final row, still present
                                                // until the hide animation removes it.
                                                updateEmptyState(chatAdapter.getItemCountNoLoadMore() - 1 /*Remove last position due to its still existent*/);
                                            }
                                            animateHideDeleteLayout(uri);
                                            Logger.debug("Recent", "handleDeleteElements | dismiss dialog");
                                            CommonDialogs.dismissLoadingDialog();
                                        } else {
                                            Logger.debug("Recent", "handleDeleteElements | notify");
                                            chatAdapter.deleteEntry(uri);
                                            chatAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Each URI goes through the same deleteConversation as a single delete.
                    deleteConversation(uri, deleteHistoryCallback);
                }
            }
        }).start();
    }

    public Boolean isElementSelected(URI uri) {
        return selectedUris.contains(uri);
    }

    private void confirmDeleteSelected() {
        // Title and message switch to plural wording for more than one conversation; with none
        // selected only a toast is shown.
        if (selectedUris.size() > 0) {
            DialogManager.createDialog(new DialogConfig.Builder(0, 2).dialogId("Delete group chat").title
                    (selectedUris.size() > 1 ? hostActivity.getString(R.string.recent_delete_conversations) : hostActivity.getString(R.string
                            .recent_delete_warning_title)).message(selectedUris.size() > 1 ? getActivity().getString(R.string
                    .recent_delete_conversations_warning_text) : hostActivity.getString(R.string.recent_delete_warning_text)).addButton(hostActivity
                    .getString(R.string.dialog_delete), 0, new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    handleDeleteElements();
                }
            }).addButton(getActivity().getString(R.string.dialog_cancel), 2, new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                }
            }).build());
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.recente_delete_select_one_conversation_to_delete_toast), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public String getSearchText() {
        // Never returns null.
        return searchText != null ? searchText : "";
    }

    @Override
    public void rolloutStateChanged(int newState) {
        // empty
    }

    /**
     * Shows the feedback bar.
     */
    public void showFeedbackBar() {
        // Shows the store feedback bar for non-system apps. feedbackPending is consumed first, so
        // one queued request shows the bar once. The bar may still be a ViewStub, which inflates
        // when made visible; a bar already visible is left as it is.
        if (getActivity() == null)
            return;
        feedbackPending = false;
        if (!AppUtils.isSystemApp(hostActivity)) {
            if (!((getActivity().findViewById(R.id.rl_google_play_prompt) instanceof ViewStub)) && (getActivity().findViewById(R.id.rl_google_play_prompt)
                    .getVisibility() == View.VISIBLE)) {
                Logger.debug("Recent", "Already showing...");
                return;
            } else {
                getActivity().findViewById(R.id.rl_google_play_prompt).setVisibility(View.VISIBLE);
                Animation LeftSwipe = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_bottom);
                getActivity().findViewById(R.id.rl_google_play_prompt).startAnimation(LeftSwipe);
                // Cancel hides the bar and turns its preference off.
                ImageView iv_google_play_cancel = (ImageView) getActivity().findViewById(R.id.iv_google_play_cancel);
                if (iv_google_play_cancel != null) {
                    iv_google_play_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideFeedbackBar();
                        }
                    });
                }
                LinearLayout ll_google_play = (LinearLayout) getActivity().findViewById(R.id.ll_google_play);
                if (ll_google_play != null) {
                    ll_google_play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the bar reports the rating to RateManager, marks
                            // googlePlayClicked so onStop hides the bar, and opens the store
                            // listing with an ACTION_VIEW intent.
                            if (getActivity() != null) {
                                RateManager.INSTANCE.onRateApp();
                                googlePlayClicked = true;
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ixvoza.messaging"));
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Hides the feedback bar.
     */
    public void hideFeedbackBar() {
        // The preference is turned off before the visibility check, so even a call with no bar
        // shown stops onResume from queueing it again.
        PreferencesHelper.putBoolean(WmcApplication.getContext(), "google_play_rate_show", false);
        if (getActivity() == null || getActivity().findViewById(R.id.rl_google_play_prompt).getVisibility() != View.VISIBLE)
            return;
        // slide out animation
        final TranslateAnimation aniSlide = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.8f);
        aniSlide.setDuration(200);
        aniSlide.setInterpolator(new AccelerateInterpolator());
        aniSlide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    getActivity().findViewById(R.id.rl_google_play_prompt).setVisibility(View.GONE);
                }
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().findViewById(R.id.rl_google_play_prompt).startAnimation(aniSlide);
            }
        });
    }

    @Override
    public void triggerRate() {
        // Shows the bar now if the prompt manager has parsed its data, subject to its blacklist;
        // otherwise queues it for onGooglePlayPromptManagerReady.
        Logger.debug("Recent", "Rate Triggered...");
        if (GooglePlayPromptManager.getInstance().isParsed()) {
            onGooglePlayPromptManagerReady(GooglePlayPromptManager.getInstance().isBlacklisted());
        } else {
            feedbackPending = true;
        }
    }

    /**
     * Shows the new plugin dialog download dialog.
     *
     * @param pluginId String with plugin identifier.
     */
    public void showNewPluginDialogDialog(String pluginId) {
        // Unknown plugin ids are ignored.
        PluginDetails plugin = PluginsInfoManager.getInstance().getPlugin(pluginId);
        if (plugin != null) {
            PluginFileTransferHelper.showDownloadPluginDialog(getActivity(), plugin);
        }
    }

    public void showNewMessagePlusContactsDialog(int count) {
        // "%1$d" is replaced textually with the count.
        String message = hostActivity.getString(R.string.message_plus_new_contacts_message).replace("%1$d", "" + count);
        int level = AppUtils.getLevelForContactsCount(count);
        int badgeDrawable = -1;
        // Only levels 15, 30, 50, 70 and 100 have a badge; any other level leaves badgeDrawable at
        // -1 and no dialog is shown. Example: level 30 selects the second badge.
        switch (level) {
            case 15: {
                badgeDrawable = R.drawable.illu_hero_badges_01;
                break;
            }
            case 30: {
                badgeDrawable = R.drawable.illu_hero_badges_02;
                break;
            }
            case 50: {
                badgeDrawable = R.drawable.illu_hero_badges_03;
                break;
            }
            case 70: {
                badgeDrawable = R.drawable.illu_hero_badges_04;
                break;
            }
            case 100: {
                badgeDrawable = R.drawable.illu_hero_badges_05;
                break;
            }
            default:
                break;
        }
        Bitmap badge = badgeDrawable != -1 ? BitmapFactory.decodeResource(getResources(), badgeDrawable) : null;
        if (badge != null) {
            // Dismiss other dialogs that may still be shown
            DialogManager.dismissDialog("New Message+ contacts dialog");
            // Other invite dialogs are dismissed by id so only this one is on screen.
            DialogManager.dismissDialog("Beta invite dialog");
            DialogManager.dismissDialog("Bath invite dialog");

            DialogManager.createDialog(new DialogConfig.Builder(8, 2).dialogId
                    ("New Message+ contacts dialog").persistent(false).title(hostActivity.getString(R.string.message_plus_new_contacts_title))
                    .message(message).image(badge).imageWidth(hostActivity.getResources().getDimension(R.dimen.new_friends_dialog_image_width))
                    .imageHeight(hostActivity.getResources().getDimension(R.dimen.new_friends_dialog_image_height)).addButton(hostActivity.getString
                    (R.string.message_plus_new_contacts_button), 0, new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    // The picker allows one participant fewer than the configured maximum group
                    // size, e.g. 99 for a maximum of 100, and returns under request code 8.
                    int maxParticipants = ConfigurationCache2.getInstance().getMaxGroupChatSize() - 1;
                    startActivityForResult(IntentUtils.pickMinMultiNumberGroupChat(hostActivity, new ArrayList<>(), maxParticipants, 1, getString
                            (R.string.message_plus_new_contacts_ab_title), -1, 8), 8);
                }
            }).build());
        }
    }

    /**
     * Attempts to close the search bar.
     *
     * @return true if the search bar was open and is now closed, otherwise - false.
     */
    public boolean closeSearchBar() {
        // Returns true only when the search view was visible and has been dismissed.
        boolean result = false;

        if (actionBar != null && actionBar.isSearchVisible()) {
            actionBar.dismissSearchView();
            result = true;
        }
        return result;
    }

    private void showSearchView() {
        if (actionBar == null)
            return;

        // This fragment receives the search view's text changes and voice requests.
        actionBar.showSearchView(getString(R.string.search_chatlist_hint), ChatListFragment.this);
    }

    @Override
    public void onTextChanged(String text) {
        // The text is stored first so getSearchText reflects it. Empty text hides "no chats found"
        // and cancels the search with a fresh filter; anything else starts a new contact search
        // thread.
        searchText = text;
        if (TextUtils.isEmpty(text)) {
            FontTextView noChatsFoundTV = null;
            View fragmentView = getView();
            if (fragmentView != null) {
                noChatsFoundTV = (FontTextView) fragmentView.findViewById(R.id.tv_no_chats_found);
            }
            if (noChatsFoundTV != null) {
                noChatsFoundTV.setVisibility(View.GONE);
            }
            if (recentController != null) {
                recentController.cancelSearch(buildHistoryFilter());
            }
        } else {
            searchContacts(text);
        }
    }

    @Override
    public void startVoiceRecognition() {
        if (hostActivity == null)
            return;

        // Launched for a result under REQUEST_CODE_SEARCH_VOICE_RECOGNITION with the search hint
        // as its prompt.
        voiceSearchActive = true;
        startActivityForResult(IntentUtils.startVoiceRecognition(getString(R.string.search_chatlist_hint)), Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION);
    }

    /**
     * Collapses the floating action button options if they are expanded.
     *
     * @return - true if the floating action is expanded, false otherwise.
     */
    public boolean collapseFloatingActionButton() {
        // Reports whether the options were expanded before this call.
        boolean wasExpanded = false;
        if (floatingButton != null && floatingButton.isExpanded()) {
            wasExpanded = true;
            floatingButton.collapseFloatingOptions();
        }
        return wasExpanded;
    }

    /**
     * Shows the beta program invite with a custom view, join and refuse buttons, and a stored
     * banner image when there is one. Does nothing without an activity.
     */
    public void showBetaProgramInviteDialog() {
        if (hostActivity != null) {
            // Dismiss other dialogs that may still be shown
            DialogManager.dismissDialog("New Message+ contacts dialog");
            DialogManager.dismissDialog("Bath invite dialog");

            View view = hostActivity.getLayoutInflater().inflate(R.layout.custom_dialog_beta_program, null, false);
            ImageView image = (ImageView) view.findViewById(R.id.iv_invite_beta_banner);
            FontTextView body = (FontTextView) view.findViewById(R.id.tv_invite_beta_message);

            body.setText(BetaRecruitmentManager.getInstance().getNotificationBody());
            DialogConfig.Builder dialogBuilder;
            Logger.debug("Recent", "Show Beta Program Invite Dialog");
            dialogBuilder = new DialogConfig.Builder(0, 2)
                    .dialogId("Beta invite dialog")
                    .persistent(false)
                    .persistentOnResume(true)
                    .viewType(10)
                    .externalView(view)
                    .addButton(hostActivity.getString(R.string.beta_invite_join_beta), 0, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            Logger.debug("Recent", "Join beta program");
                            // Joining turns off the beta invite notification even when the network
                            // check fails; with an IP connection the target URL opens and the
                            // accept event is reported, otherwise a no-network toast is shown.
                            PreferencesHelper.setShowBetaInviteNotification(getActivity(), false);
                            if (PlatformService.getInstance().network().isIPNetworkConnected()) {
                                hostActivity.startActivity(IntentUtils.openUrl(BetaRecruitmentManager.getInstance().getTargetUrl()));
                                BetaRecruitmentManager.getInstance().setUserAction("accept");
                                BetaRecruitmentManager.getInstance().setBetaRecruitmentSMAPIEvent();
                            } else {
                                Logger.debug("Recent", "Not connected to the internet");
                                Toast.makeText(hostActivity, hostActivity.getString(R.string.error_code_no_network_title), Toast.LENGTH_LONG).show();
                            }
                            DialogManager.dismissDialog("Beta invite dialog");
                        }
                    })
                    .addButton(hostActivity.getString(R.string.beta_invite_refuse_invite), 2, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            // Refusing and cancelling behave alike: a reminder toast, a dismiss
                            // event, and the dialog closed.
                            Logger.debug("Recent", "Invite refused");
                            if (hostActivity != null) {
                                Toast.makeText(hostActivity, hostActivity.getString(R.string.beta_join_toast_reminder), Toast.LENGTH_LONG).show();
                                BetaRecruitmentManager.getInstance().setUserAction("dismiss");
                                BetaRecruitmentManager.getInstance().setBetaRecruitmentSMAPIEvent();
                                DialogManager.dismissDialog("Beta invite dialog");
                            }
                        }
                    })
                    .setCancelAction(new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            if (hostActivity != null) {
                                Toast.makeText(hostActivity, hostActivity.getString(R.string.beta_join_toast_reminder), Toast.LENGTH_LONG).show();
                                BetaRecruitmentManager.getInstance().setUserAction("dismiss");
                                BetaRecruitmentManager.getInstance().setBetaRecruitmentSMAPIEvent();
                                DialogManager.dismissDialog("Beta invite dialog");
                            }
                        }
                    });

            String imageSource = BetaRecruitmentManager.getInstance().getBannerUrl();
            // The banner is replaced only when a non-empty path exists in the file store; it is
            // decoded to the current banner drawable's size, or 0 by 0 without one, and a failed
            // decode keeps the default image.
            if (!TextUtils.isEmpty(imageSource) && FileStore.exists(new FileStorePath(imageSource))) {
                int imageWidth = 0;
                int imageHeight = 0;
                // Get current banner size
                Drawable currentBannerDrawable = image.getDrawable();
                if (currentBannerDrawable != null) {
                    imageWidth = currentBannerDrawable.getIntrinsicWidth();
                    imageHeight = currentBannerDrawable.getIntrinsicHeight();
                }

                // Load image bitmap
                Bitmap newImage = ImageResizer.decodeSampledUpBitmapFromFile(FileStore.fullpath(new FileStorePath(imageSource)), imageWidth, imageHeight);

                if (newImage != null) {
                    image.setImageBitmap(newImage);
                }
            }

            // The title is set last, after the buttons and the view.
            dialogBuilder.title(BetaRecruitmentManager.getInstance().getNotificationTitle());
            DialogManager.createDialog(dialogBuilder.build());
        }
    }

    @Override
    public void onStateChange(boolean logged) {
        // A login refreshes the rollout at once; a logout waits 5 s. Removing the pending refresh
        // first means a burst of changes leaves one: three logouts within 5 s refresh once, 5 s
        // after the last.
        if (logged) {
            if (actionBar != null) {
                // Remove pending call from queue
                actionBar.removeCallbacks(refreshRunnable);
                actionBar.post(refreshRunnable);
            }
        } else {
            if (actionBar != null) {
                // Remove pending call from queue
                actionBar.removeCallbacks(refreshRunnable);
                actionBar.postDelayed(refreshRunnable, 5000);
            }
        }
    }

    @Override
    public void onEnabledChange(final boolean enabled) {
        if (actionBar != null) {
            // Posted to the action bar's queue so it runs on the UI thread. When enabled and
            // absent, the web access action is added at index 0 with a 200 ms fade in; when
            // present, its background visibility is toggled with restart true, restarting any
            // animation the drawable runs. When disabled it is removed with a 200 ms fade out.
            actionBar.post(new Runnable() {
                @Override
                public void run() {
                    if (enabled) {
                        if (!actionBar.hasAction(getWebAccessAction())) {
                            actionBar.addAction(getWebAccessAction(), 0, ObjectAnimator.ofFloat(null, View.ALPHA, 0f, 1f).setDuration(200));
                        } else {
                            Drawable background = actionBar.getActionView(getWebAccessAction()).getBackground();
                            if (background != null) {
                                background.setVisible(false, true);
                                background.setVisible(true, true);
                            }
                        }
                    } else {
                        actionBar.removeAction(getWebAccessAction(), ObjectAnimator.ofFloat(null, View.ALPHA, 1f, 0f).setDuration(200));
                    }
                }
            });
        }
    }

    @Override
    public void onEventEntriesChanged(List<HistoryEntry> newEntries, List<HistoryEntry> deletedEntries, List<HistoryID> changedEntries) {
        // Only new entries are applied; deleted and changed entries are not handled here.
        if (newEntries != null && newEntries.size() > 0) {
            for (HistoryEntry e : newEntries) {
                addOrUpdateEntry(e);
            }
        }
    }

    /**
     * Shows the dialog that asks the user to set this app as the default SMS app.
     */
    private void showDefaultSmsDialog() {
        // The flag is set first so the limited-use flow does not show the dialog again.
        defaultSmsDialogShown = true;
        String message = getString(R.string.sms_default_popup_message, AppUtils.getFaqUrl());
        // Newlines are replaced with <br> tags before the text goes to the dialog.
        message = message.replaceAll("\n", "<br>");
        DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                .dialogId("default sms").viewType(12)
                .titleIcon(R.drawable.vf_ic_dialog_alert).title(getString(R.string.sms_default_popup_title)).message(message).persistent(true)
                .addButton(getString(R.string.sms_default_popup_button_set_default), 0, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        // Before requesting the change, the current default SMS package and the
                        // chooser flag are stored.
                        PreferencesHelper.setKitKatOriginalDefaultApp(hostActivity, KitKatHelper.getDefaultSmsAppPackageName(hostActivity));
                        PreferencesHelper.setKitKatDialogChooser(hostActivity, true);
                        KitKatHelper.setDefaultSmsApp(hostActivity);
                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .addButton(getString(R.string.sms_default_popup_button_turn_off_sms), 2, new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                    }
                }).setDismissAction(new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        DialogManager.dismissDialog(dialogFragment);
                    }
                }).build());
    }

    @Override
    public void onGooglePlayPromptManagerReady(boolean blacklisted) {
        // Acts only while the bar is queued; the flag is consumed before checking, so a
        // blacklisted result also cancels the request.
        if (feedbackPending) {
            feedbackPending = false;
            Logger.debug("Recent", "Google Play feedback bar blacklisted: " + blacklisted);

            if (!blacklisted) {
                UiThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showFeedbackBar();
                    }
                });
            }
        }
    }

    @Override
    public void onLocalSettingsLoaded() {
        // Once local settings load, the web access action and the floating button mode are
        // refreshed.
        onEnabledChange(AppUtils.isWebAccessEnabled());
        UiThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                updateFloatingButtonPress();
            }
        });
    }

    @Override
    public void onChatbotsLoaded() {
        // Both chatbot subscriptions are dropped and the first page reloaded; if a load is already
        // running, loadHistory does nothing.
        ChatbotsManagerProvider.getInstance().getBotAPI().unsubscribeCacheLoadEvent(this);
        ChatbotsManagerProvider.getInstance().getBotAPI().unsubscribeChatbotChangedEvent(this);
        loadHistory();
    }

    @Override
    public void onChatbotChanged(@NonNull final Chatbot bot) {
        Logger.debug("Recent", "onChatbotChanged. bot=" + bot.toString());
        final Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any chatbot change redraws every row.
                    chatAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
