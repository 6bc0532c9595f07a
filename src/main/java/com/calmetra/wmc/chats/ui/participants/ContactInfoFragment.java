/*
 * A fragment that shows the info screen for one chat peer, which may be a single contact, a group
 * chat or a chatbot, identified by the URI string in its arguments. The public setters can be
 * called by the host before the views exist; in that case they store their arguments in pending
 * fields, and onActivityCreated replays them through applyPendingUpdates once it has found the
 * views. An app bar offset listener blends the title and subtitle colours, scales and positions
 * between the expanded header and the compact toolbar. Cards for contact, shared media, mutual
 * groups, participants, mute, invite and bot details are inflated from ViewStubs on first use and
 * filled from history and group chat API callbacks, with view work posted to the UI thread.
 * resetLayout pushes the cards off screen, and contactInfoContentCompletelyVisible animates them
 * back and starts a layout watcher that fills the total-messages and creation-date tickers once
 * they scroll into view.
 */
package com.calmetra.wmc.chats.ui.participants;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.balloon.ParticipantSortItem;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentAdapter;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentListener;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedMediaController;
import com.calmetra.wmc.chats.ui.sharedcontent.items.ItemHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.items.ImageItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedVideoItem;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chatlist.BitmapCache2;
import com.calmetra.wmc.chatlist.ChatListEntry;
import com.calmetra.wmc.chatlist.MutualGroupAdapter;
import com.calmetra.wmc.chatlist.RecentEntryClickListener;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.IDescAction;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.components.ticker.TickerUtils;
import com.calmetra.wmc.components.ticker.TickerView;
import com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager;
import com.calmetra.wmc.components.twowayview.widget.TwoWayView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.PeerMute;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.storage.cache.ImageDiskCache;
import com.calmetra.wmc.tellafriend.TellAFriendApiProvider;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.UiThreadUtils;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives shared media results as the listener of its own SharedMediaController, and reports user
 * actions such as block, add contact, invite and share to a SharedContentListener set by the host.
 */
public class ContactInfoFragment extends BaseFragment implements SharedMediaController.SharedMediaChangeListener {

    /**
     * Peer URI parsed in onCreate from the argument string. Stays null when newInstance was given
     * no URI, because the argument key is then never written.
     */
    private URI uri;

    private View rootView;

    private SharedContentAdapter sharedMediaAdapter;

    private TwoWayView sharedMediaView;

    private ActionBar actionBar;

    /**
     * False after resetLayout and true after contactInfoContentCompletelyVisible. The setters call
     * resetLayout again only while it is false, and the mute switch ignores changes while it is
     * false.
     */
    private boolean contentVisible;

    private Activity activity;

    private boolean isGroupChat;

    private Contact contact;

    private SharedMediaController mediaLoader;

    private ViewGroup cardsContainer;

    private NestedScrollView scrollView;

    /**
     * Observer of the total-messages title, set by watchInitialLayout and cleared once the tickers
     * are filled. Scrolling and the card animations use it to re-run the visibility check by
     * dispatching a global layout.
     */
    private ViewTreeObserver layoutObserver;

    private AppBarLayout appBar;

    private CollapsingToolbarLayout collapsingToolbar;

    private TextView title;

    private TextView subtitle;

    private ImageView blockedIcon;

    private LinearLayout nameWrapper;

    /**
     * True while the app bar is more than 95% collapsed. It suppresses repeated offset work and
     * keeps the large subtitle and blocked icon hidden when setters run in that state.
     */
    private boolean titleCollapsed;

    private SharedContentListener sharedEventsListener;

    /**
     * The four sizes are passed to setTextSize, which takes sp. The ratios small/large (20/24 and
     * 12/14) give the scale the title and subtitle reach when the bar is fully collapsed.
     */
    private int titleSize = 24;

    private int titleSmallSize = 20;

    private int subtitleSize = 14;

    private int subtitleSmallSize = 12;

    /**
     * The colour the subtitle blends towards as the bar collapses. It is first read from the view
     * and later replaced by setContactStatus, so the blend follows the current status colour.
     */
    private int subtitleColor;

    private int titleColor;

    /**
     * Guards against opening a second options dialog. Every selection, cancel, key and dismiss
     * path resets it to false, and so does onPause.
     */
    private boolean optionsDialogShown;

    private ImageView wallpaperView;

    /**
     * Filled together by loadParticipants in the same sorted order. Index i in both lists refers
     * to the same participant, with -1 as the contact id for non-contacts.
     */
    private List<URI> participantUris;

    private List<Long> participantContactIds;

    private ParticipantsAdapter participantsAdapter;

    private View participantsContainer;

    private String displayName;

    private RecyclerView participantsList;

    /**
     * Participant URI with the most messages, computed by loadHistoryCount and shown with a crown
     * in the participants card of group chats.
     */
    private URI talkMaster;

    /**
     * The last target colour of the app bar background. It starts at the int default 0, and the
     * offset listener animates only when the newly chosen end colour differs from it.
     */
    private int headerColor;

    private boolean inviteEnabled;

    private boolean inviteInvited;

    /**
     * Filled only when invites are enabled and the peer was already invited. A non-null date moves
     * the re-invite option from the contact card into the options dialog.
     */
    private Date invitationDate;

    /**
     * Set by setContactInfo from the phone number checks. showCallAction adds the call action only
     * when this is true.
     */
    private boolean callAvailable = false;

    private boolean isBlocked = false;

    private IAction moreAction;

    private IAction callAction;

    private int totalMessages;

    private boolean isBroadcast;

    private Date chatCreationDate;

    /**
     * Becomes true at the start of onActivityCreated. Before that, every public setter only
     * records its arguments in the pending fields below.
     */
    private boolean viewCreated;

    /**
     * Each pending flag marks a setter that ran before the view existed, and the pending value
     * fields next to it hold that call's arguments. The flags are read only in
     * applyPendingUpdates.
     */
    private boolean pendingTitle;

    private boolean pendingContactInfo;

    private boolean pendingWallpaper;

    private boolean pendingContactStatus;

    private boolean pendingInviteVisibility;

    private boolean pendingHistory;

    private boolean pendingGroupChat;

    private boolean pendingParticipants;

    private boolean pendingMuteCard;

    private boolean pendingVisible;

    private String pendingTitleText;

    private Contact pendingContact;

    private String pendingContactName;

    private URI pendingContactUri;

    private Bitmap pendingWallpaperBitmap;

    private CharSequence pendingStatus;

    private int pendingStatusColor;

    private boolean pendingLastSeen;

    private boolean pendingInviteEnabled;

    private boolean pendingInviteInvited;

    private URI pendingGroupChatUri;

    private GroupChatInfo pendingGroupChatInfo;

    private CharSequence pendingGroupChatSubtitle;

    private SpannableStringBuilder pendingGroupChatTitle;

    private GroupChatInfo pendingMuteInfo;

    /**
     * Chatbot looked up from the URI in onCreate. When it is non-null, this fragment skips the
     * media loader, history counts, call action and the contact card, and shows the bot card
     * instead.
     */
    private Chatbot chatbot;

    private boolean isChatbot;

    private TextView anonymousModeTitle;

    private static final String EXTRA_URI_STRING = "EXTRA_URI_STRING";

    private static final String TAG = "ContactInfoFragment";

    /**
     * Stores the URI as a string argument. A null URI is only logged, and the bundle then lacks
     * the key, so onCreate leaves the uri field null.
     */
    public static ContactInfoFragment newInstance(URI uri) {
        ContactInfoFragment fragment = new ContactInfoFragment();
        Bundle bundle = new Bundle();
        if (uri != null) {
            bundle.putString(EXTRA_URI_STRING, uri.toString());
        } else {
            Logger.error(TAG, "newInstance | URI is null");
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses the URI only when the key exists. A null string is replaced with an empty one
        // before it is handed to the URI builder.
        if (getArguments().containsKey(EXTRA_URI_STRING)) {
            String uriString = getArguments().getString(EXTRA_URI_STRING);
            uri = COMLibApp.comLibInstance().uri().builder(uriString == null ? "" : uriString).build();
            // The chatbot lookup runs here, before any view exists, because isChatbot changes
            // which loaders and cards onActivityCreated sets up.
            chatbot = ChatbotsUtils.getChatbot(uri);
            isChatbot = (chatbot != null);
        }
    }

    /**
     * Only inflates the layout. All view lookup and wiring happens in onActivityCreated, where the
     * activity is also known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                             ViewGroup container,
                             @Nullable
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_info_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag here means that after the fragment resumes, an options press opens a
        // new dialog instead of trying to dismiss one that no longer exists.
        optionsDialogShown = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        optionsDialogShown = false;
        // Both checks are needed: chatbots never get a loader, and the adapter exists only after a
        // non-empty media list has arrived.
        if (mediaLoader != null) {
            mediaLoader.destroy();
        }
        if (sharedMediaAdapter != null) {
            sharedMediaAdapter.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the shared media on every resume, so items shared while the screen was hidden
        // appear in the card.
        initHistory();
    }

    /**
     * Updates background title with input chat subject/description
     *
     * @param title the background title
     */
    public void updateBackgroundTitle(String title) {
        // Same deferral pattern as the other setters: the text is kept and replayed by
        // applyPendingUpdates after the view is created.
        if (!viewCreated) {
            pendingTitle = true;
            pendingTitleText = title;
            return;
        }

        if (rootView != null) {
            FontTextView wallPaperTitle = (FontTextView) rootView.findViewById(R.id.card_chat_wallpaper_title);
            wallPaperTitle.setText(title);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is set before the null check. If the activity or view is missing, later setters
        // therefore skip buffering and rely on their own null checks.
        viewCreated = true;
        activity = getActivity();
        rootView = getView();
        if (activity == null || rootView == null) {
            return;
        }
        isGroupChat = GroupChatUtils.isGroupChatURI(uri);
        // initActionBar reads the activity field for its colour, so it has to run after the
        // activity is assigned above.
        initActionBar();
        cardsContainer = (LinearLayout) rootView.findViewById(R.id.contact_info_cards_container);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.contact_info_scroll_view);
        appBar = (AppBarLayout) rootView.findViewById(R.id.appbar);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        nameWrapper = (LinearLayout) rootView.findViewById(R.id.ll_contact_name_wrapper);
        title = (TextView) rootView.findViewById(R.id.contact_title);
        subtitle = (TextView) rootView.findViewById(R.id.contact_subtitle);
        blockedIcon = (ImageView) rootView.findViewById(R.id.contact_blocked_icon);
        wallpaperView = (ImageView) rootView.findViewById(R.id.image_chat_wallpaper);
        // Only non-chatbot peers load shared media. Registering this fragment as listener routes
        // the results to onShareMediaAllChangeListener.
        if (!isChatbot) {
            // init media loader
            mediaLoader = new SharedMediaController(null, null);
            mediaLoader.init(uri, null);
            mediaLoader.setOnShareMediaChangeListener(this);
        }

        // The full-size text values are applied first; the offset listener later scales the views
        // down from these sizes.
        title.setTextSize(titleSize);
        subtitle.setTextSize(subtitleSize);

        final ImageView backIcon = actionBar.getBackIcon();
        final View appBarBackground = rootView.findViewById(R.id.app_bar_background);
        View actionView = actionBar.getActionView(getMoreAction());
        final ImageView toolbarIcon = actionView != null ? (ImageView) actionView.findViewById(R.id.btn_actionbar_item) : null;
        // The colours set by the layout are captured as the end points of the white-to-colour
        // blend done while collapsing.
        titleColor = title.getCurrentTextColor();
        subtitleColor = subtitle.getCurrentTextColor();
        // A pivot at the left edge makes the scale changes shrink the text towards its start, so
        // it stays aligned with the back icon.
        ViewCompat.setPivotX(title, 0);
        ViewCompat.setPivotX(subtitle, 0);
        ViewCompat.setPivotX(blockedIcon, 0);

        final View subtitleWrapper = rootView.findViewById(R.id.subtitle_wrapper);
        // Runs on every app bar offset change and updates, in one pass: call action, divider line,
        // icon tint, text colours, translations, the visibility of the large title against the
        // toolbar title, and the background colour.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // i is 0 when fully expanded and minus the total scroll range when collapsed, so
                // alpha runs from 0 to 1. For example, i = -300 with a range of 400 gives alpha
                // 0.75.
                double alpha = ((double) -i) / appBar.getTotalScrollRange();
                // Once the bar is past 95% and already marked collapsed, further offsets change
                // nothing and are skipped. The single crossing event still does the full update.
                if (alpha > 0.95 && titleCollapsed) {
                    return;
                }

                titleCollapsed = alpha > 0.95;
                // hide/show call action
                if (alpha > 0.95) {
                    showCallAction();
                } else {
                    hideCallAction();
                }
                actionBar.showLineBelow(alpha > 0.95);
                // backdrop overlay alpha
                int overlayAlpha = (int) (255 * (1 - alpha));
                // set overlay backdrop alpha and icons and text colors
                // back icon
                int iconColor = Color.argb(overlayAlpha, 255, 255, 255);
                // title and subtitle text, blended from white towards their own colors
                int titleBlendRedColor = (int) ((255 - Color.red(titleColor)) * alpha);
                // Each channel becomes 255 - (255 - c) * alpha, which is white when expanded and
                // the original colour when collapsed. For example, red 33 at alpha 0.5 gives 255 -
                // 111 = 144.
                titleBlendRedColor = 255 - titleBlendRedColor;
                int titleBlendGreenColor = (int) ((255 - Color.green(titleColor)) * alpha);
                titleBlendGreenColor = 255 - titleBlendGreenColor;
                int titleBlendBlueColor = (int) ((255 - Color.blue(titleColor)) * alpha);
                titleBlendBlueColor = 255 - titleBlendBlueColor;

                int subtitleBlendRedColor = (int) ((255 - Color.red(subtitleColor)) * alpha);
                subtitleBlendRedColor = 255 - subtitleBlendRedColor;
                int subtitleBlendGreenColor = (int) ((255 - Color.green(subtitleColor)) * alpha);
                subtitleBlendGreenColor = 255 - subtitleBlendGreenColor;
                int subtitleBlendBlueColor = (int) ((255 - Color.blue(subtitleColor)) * alpha);
                subtitleBlendBlueColor = 255 - subtitleBlendBlueColor;

                int newTitleColor = Color.argb(255, titleBlendRedColor, titleBlendGreenColor, titleBlendBlueColor);
                int newSubtitleColor = Color.argb(255, subtitleBlendRedColor, subtitleBlendGreenColor, subtitleBlendBlueColor);
                title.setTextColor(newTitleColor);
                subtitle.setTextColor(newSubtitleColor);

                // set backdrop overlay colors
                backIcon.setColorFilter(iconColor);
                blockedIcon.setColorFilter(newSubtitleColor);
                if (toolbarIcon != null) {
                    toolbarIcon.setColorFilter(iconColor);
                }

                // Moves the name block right by up to 54dp to clear the back icon, and up by 9dp *
                // (1 - alpha) + 7dp, plus 7dp * alpha when the subtitle is not visible. For
                // example, alpha 0.5 with a visible subtitle lifts it 11.5dp.
                int xIconOffset = (int) (AppUtils.convertDpToPixel(activity, 54) * alpha);
                float yTitleOffset = (float) (AppUtils.convertDpToPixel(activity, 9) * (1 - alpha));
                float yIconOffset = yTitleOffset + (AppUtils.convertDpToPixel(activity, 7));
                int yOffset = (int) (yIconOffset + ((subtitle.getVisibility() == View.VISIBLE ? 0 : (AppUtils.convertDpToPixel(activity, 7) * alpha))));
                nameWrapper.setTranslationX(xIconOffset);
                nameWrapper.setTranslationY(-yOffset);

                // Past 95% the action bar shows its own title, and its subtitle only when the
                // status text is non-empty. The large views are hidden so the text is not drawn
                // twice.
                if (alpha > 0.95) {
                    // show actionbar title
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayShowSubtitleEnabled(!TextUtils.isEmpty(subtitle.getText()));
                    // hide title and subtitle while actionbar is shown
                    title.setVisibility(View.GONE);
                    subtitle.setVisibility(View.GONE);
                    blockedIcon.setVisibility(View.GONE);
                } else {
                    // show/hide blocked icon
                    blockedIcon.setVisibility(isBlocked ? View.VISIBLE : View.GONE);
                    // show title and subtitle if collapsing bar is no more visible
                    title.setVisibility(View.VISIBLE);
                    // The subtitle is shown again only when it has text, so an unset status leaves
                    // no empty line under the title.
                    if (!TextUtils.isEmpty(subtitle.getText())) {
                        subtitle.setVisibility(View.VISIBLE);
                    }
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setDisplayShowSubtitleEnabled(false);

                    // change title and subtitle scale
                    float titleScaleValue = 1.0f - 1.0f * titleSmallSize / titleSize;
                    title.setScaleX((1.0f * titleSmallSize / titleSize) + (float) (titleScaleValue * (1 - alpha)));
                    title.setScaleY((1.0f * titleSmallSize / titleSize) + (float) (titleScaleValue * (1 - alpha)));
                    float subtitleScaleValue = 1.0f - 1.0f * subtitleSmallSize / subtitleSize;
                    subtitle.setScaleX((1.0f * subtitleSmallSize / subtitleSize) + (float) (subtitleScaleValue * (1 - alpha)));
                    subtitle.setScaleY((1.0f * subtitleSmallSize / subtitleSize) + (float) (subtitleScaleValue * (1 - alpha)));
                    ((ViewGroup.MarginLayoutParams) subtitleWrapper.getLayoutParams()).topMargin = (int) (AppUtils.convertDpToPixel(activity, (float) (-3.0f * (alpha))));

                    // change blocked icon scale and margin
                    float blockedIconScaleValue = 1.0f - 0.7f;
                    blockedIcon.setScaleX(0.7f + (float) (blockedIconScaleValue * (1 - alpha)));
                    blockedIcon.setScaleY(0.7f + (float) (blockedIconScaleValue * (1 - alpha)));
                    ViewGroup.MarginLayoutParams blockedParams = (ViewGroup.MarginLayoutParams) blockedIcon.getLayoutParams();
                    blockedParams.rightMargin = (int) AppUtils.convertDpToPixel(activity, -10 + 10 * (float) (1 - alpha));
                    blockedIcon.setLayoutParams(blockedParams);
                }

                int color = headerColor;
                int endColor;
                // hide/show action bar background
                if (collapsingToolbar.getHeight() + i < ViewCompat.getMinimumHeight(collapsingToolbar) * 2) {
                    endColor = ContextCompat.getColor(activity, R.color.white);
                } else {
                    endColor = ContextCompat.getColor(activity, R.color.transparent);
                }

                // headerColor is updated before the animation starts, so later offset events with
                // the same target do not start it again. A new animation starts only when the
                // target flips.
                if (headerColor != endColor) {
                    headerColor = endColor;
                    ValueAnimator headerColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), color, endColor);
                    headerColorAnimation.setDuration(color > endColor ? 600 : 600);
                    headerColorAnimation.setInterpolator(color > endColor ? new FastOutLinearInInterpolator() : new LinearOutSlowInInterpolator());
                    headerColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // The animation can outlive the view setup, so each frame first checks
                            // that the activity field is still set.
                            if (activity != null) {
                                appBarBackground.setBackgroundColor((Integer) animation.getAnimatedValue());
                            }
                        }
                    });
                    headerColorAnimation.start();
                }
            }
        });

        // Each scroll dispatches a global layout, which re-runs the watchInitialLayout check for
        // whether the total-messages card has come on screen.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (layoutObserver != null) {
                    layoutObserver.dispatchOnGlobalLayout();
                }
            }
        });
        // A known contact opens the native contact details. Otherwise adding a contact is offered
        // only for one-to-one chats whose username is a valid phone number, not a Namek contact
        // and not a chatbot.
        nameWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open contact details screen
                if (contact != null) {
                    startActivity(IntentUtils.openNativeContactDetails(contact.getId()));
                } else {
                    // add contact
                    if (sharedEventsListener != null && !GroupChatUtils.isGroupChatURI(uri)
                            && PhoneNumberUtils.isValidNumber(uri.getUsername()) && !NamekUtils.isNamekContact(uri) && !isChatbot) {
                        sharedEventsListener.addContact();
                    }
                }
            }
        });
        wallpaperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sharedEventsListener != null) {
                    sharedEventsListener.showBackgroundSelectionDialog();
                }
            }
        });

        if (isGroupChat) {
            // inflate participants content
            if (rootView.findViewById(R.id.rl_chat_info_participants) instanceof ViewStub) {
                ((ViewStub) rootView.findViewById(R.id.rl_chat_info_participants)).inflate();
            }

            // init participants list
            participantsContainer = rootView.findViewById(R.id.rl_chat_info_participants);
            // Kept hidden until updateGcInfo shows it with group data.
            participantsContainer.setVisibility(View.GONE);
            participantsList = (RecyclerView) participantsContainer.findViewById(R.id.rv_gc_participants);
            participantsList.setHasFixedSize(true);
            LinearLayoutManager participantsListLayoutManager = new LinearLayoutManager(activity);
            participantsList.setLayoutManager(participantsListLayoutManager);
            // Disabling nested scrolling lets the list scroll as part of the outer
            // NestedScrollView instead of on its own.
            participantsList.setNestedScrollingEnabled(false);
            List<ItemHolder> items = new ArrayList<>();
            // The adapter starts empty; updateGcParticipantsList fills it from the group chat API.
            participantsAdapter = new ParticipantsAdapter(this, items);
            participantsList.setAdapter(participantsAdapter);
            // For group chats the subtitle is the time of the last message, set when
            // loadLastMessage's callback arrives.
            loadLastMessage();
        }

        if (!isChatbot) {
            loadHistoryCount();
            loadChatCreationDate();
        }
        // resetLayout hides and lowers the cards before the buffered setters run, so every card
        // filled by them waits for the entry animation.
        resetLayout();

        applyPendingUpdates();
    }

    /**
     * Replays buffered setter calls in a fixed order: the contact goes before status and invite,
     * which read it, and group info goes before participants. The visibility animation comes last
     * so it runs over fully filled cards.
     */
    private void applyPendingUpdates() {
        if (pendingTitle) {
            updateBackgroundTitle(pendingTitleText);
        }

        if (pendingContactInfo) {
            setContactInfo(pendingContact, pendingContactName, pendingContactUri);
        }

        if (pendingWallpaper) {
            setChatWallpaper(pendingWallpaperBitmap);
        }

        if (pendingContactStatus) {
            setContactStatus(pendingStatus, pendingStatusColor, pendingLastSeen);
        }

        if (pendingInviteVisibility) {
            setInviteFriendVisibility(pendingInviteEnabled, pendingInviteInvited);
        }

        if (pendingHistory) {
            initHistory();
        }

        if (pendingGroupChat) {
            updateGcInfo(pendingGroupChatUri, pendingGroupChatInfo, pendingGroupChatSubtitle, pendingGroupChatTitle);
        }

        if (pendingParticipants) {
            updateGcParticipantsList();
        }

        if (pendingMuteCard) {
            updateMuteGroupChatCardView(pendingMuteInfo);
        }

        if (pendingVisible) {
            contactInfoContentCompletelyVisible();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The notify is posted so it runs after the new configuration has been laid out, letting
        // the grid measure its cells for the new width.
        if (sharedMediaAdapter != null && sharedMediaView != null) {
            sharedMediaView.post(new Runnable() {
                @Override
                public void run() {
                    sharedMediaAdapter.notifyDataSetChanged();
                }
            });
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the toolbar in its expanded state: transparent, with no title or subtitle. The
     * offset listener switches these on when the bar collapses.
     */
    private void initActionBar() {
        if (rootView != null) {
            actionBar = (ActionBar) rootView.findViewById(R.id.toolbar);
            actionBar.setTitleSingleLine(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowBackEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowTitleIconEnabled(false);
            actionBar.setDisplayShowSubtitleEnabled(false);
            actionBar.showLineBelow(false);
            actionBar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
            actionBar.setBackAction(new IAction() {
                @Override
                public void performAction(View view) {
                    onBackPressedShared();
                }

                @Override
                public int getDrawable() {
                    return 0;
                }
            });
            actionBar.setTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressedShared();
                }
            });
            // Group chats get no options menu; the action would do nothing there anyway, because
            // performAction also skips group URIs.
            if (!isGroupChat) {
                actionBar.addAction(getMoreAction());
            }
        }
    }

    @Override
    public void onOptionsPressed() {
        // The options key toggles the dialog: a second press dismisses it by its dialog id instead
        // of opening another one.
        if (optionsDialogShown) {
            DialogManager.dismissDialog("Chat list action bar actions");
            optionsDialogShown = false;
        } else {
            getMoreAction().performAction(null);
        }
    }

    private void hideCallAction() {
        // getCallAction returns the same cached instance each time, so hasAction and removeAction
        // can find the action that was added earlier.
        if (actionBar.hasAction(getCallAction())) {
            actionBar.removeAction(getCallAction());
        }
    }

    private void showCallAction() {
        // Added at position 0 and only when the peer can be called. The hasAction check prevents
        // duplicates when the offset listener fires repeatedly.
        if (!actionBar.hasAction(getCallAction()) && callAvailable) {
            actionBar.addAction(getCallAction(), 0);
        }
    }

    /** Notify listener of back button pressed in shared content fragments. */
    private void onBackPressedShared() {
        if (sharedEventsListener != null) {
            sharedEventsListener.onSharedContentBackPressed();
        }
    }

    public void init() {
        resetLayout();
    }

    /**
     * Returns null when there is no media loader, as for chatbots. Otherwise it returns only the
     * image and video items from all loaded media, in the loader's order.
     */
    public List<SharedContentItem> getGalleryMediaItems() {
        List<SharedContentItem> items = null;
        if (mediaLoader != null) {
            items = new ArrayList<>();
            List<SharedContentItem> allItems = mediaLoader.getAllMedia();
            for (SharedContentItem sharedItem : allItems) {
                if (sharedItem instanceof ImageItem || sharedItem instanceof SharedVideoItem) {
                    items.add(sharedItem);
                }
            }
        }
        return items;
    }

    public void setSharedEventsListener(SharedContentListener listener) {
        this.sharedEventsListener = listener;
    }

    public void initHistory() {
        if (!viewCreated) {
            pendingHistory = true;
            return;
        }

        // Chatbots have no loader, so this does nothing for them.
        if (mediaLoader != null) {
            mediaLoader.loadHistory();
        }
    }

    public void setContactInfo(Contact newContact, String contactDisplayName, URI uri) {
        if (!viewCreated) {
            pendingContactInfo = true;
            pendingContact = newContact;
            pendingContactName = contactDisplayName;
            pendingContactUri = uri;
            return;
        }

        // Applies the contact to the header: block state, title text, photo or bot image, call
        // availability, block button and contact card. For one-to-one chats it then loads the
        // mutual groups.
        if (rootView != null && activity != null) {

            contact = newContact;
            // The block state is read fresh here; it drives the overlay, the header icon, the more
            // button label and what the more button does.
            isBlocked = BlacklistManager.getInstance().isBlocked(uri);
            View blockedOverlay = rootView.findViewById(R.id.blocked_contact_overlay);
            RaisedButton moreOptionButton = (RaisedButton) rootView.findViewById(R.id.button_more);
            blockedOverlay.setVisibility(isBlocked ? View.VISIBLE : View.GONE);
            // While collapsed the header icon stays hidden, because only the toolbar title is
            // shown then.
            blockedIcon.setVisibility(isBlocked && !titleCollapsed ? View.VISIBLE : View.GONE);
            moreOptionButton.setText(activity.getString(isBlocked ? R.string.chat_more_option_unblock_contact : R.string.chat_more_option_block_contact));
            moreOptionButton.setVisibility(View.VISIBLE);

            final String phoneNumber = uri.getUsername();
            final ImageView backdrop = (ImageView) rootView.findViewById(R.id.backdrop);
            final RoundedImageView avatar = (RoundedImageView) rootView.findViewById(R.id.avatar);
            // set toolbar text
            if (title != null) {
                title.setText(contactDisplayName);
            }
            if (actionBar != null) {
                actionBar.setTitle(contactDisplayName);
            }

            // -1 is passed to the photo loader when there is no contact. The display name then
            // falls back to the fragment's own URI username.
            long contactId = -1;
            if (newContact != null) {
                contactId = newContact.getId();
                displayName = newContact.getFirstName();
            } else {
                displayName = this.uri.getUsername();
            }
            if (isChatbot) {
                avatar.setRoundedEnabled(true);
                int color = ChatbotsUtils.getChatbotThemeColor(chatbot);
                // -1 means the bot has no theme colour, and the rollout chat background attribute
                // is used instead.
                if (color != -1) {
                    backdrop.setBackgroundColor(color);
                } else {
                    backdrop.setBackgroundColor(ContextCompat.getColor(activity,
                            WmcApplication.getAttributeId(R.attr.actionBarRolloutChatBgColor)));
                }
                int size = getResources().getDimensionPixelSize(R.dimen.chat_bot_avatar_size);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) avatar.getLayoutParams();
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.margin_36dp);
                avatar.setLayoutParams(params);
                // Width and height are set on the params object just assigned, so the new size
                // applies at the next layout pass.
                avatar.getLayoutParams().width = size;
                avatar.getLayoutParams().height = size;
                // The bot's welcome image is preferred when present; otherwise its icon is loaded,
                // with a placeholder shown while loading.
                Glide.with(activity)
                        .load(!TextUtils.isEmpty(chatbot.getWelcomeImage()) ?
                                chatbot.getWelcomeImage() :
                                chatbot.getIcon())
                        .placeholder(R.drawable.ic_avatar_info)
                        .override(size, size)
                        .fitCenter()
                        .into(avatar);
            } else {
                // The photo may come back at once from the cache or later through onPhotoLoaded.
                // Both paths call setContactPhoto. The backdrop is passed as the image target and
                // the round avatar as the placeholder, which is hidden when a real photo exists.
                ContactPhotoBitmap contactPhoto = ContactManager.getInstanceInternal().getContactPhoto(contactId, true, new IContactLoadedCallback() {
                    @Override
                    public void onPhotoLoaded(long l, ContactPhotoBitmap contactPhotoBitmap) {
                        setContactPhoto(uri, contactPhotoBitmap, backdrop, avatar);
                    }

                    @Override
                    public void onDetailsLoaded(Contact contact) {

                    }
                }, true, true);
                if (contactPhoto != null) {
                    setContactPhoto(uri, contactPhoto, backdrop, avatar);
                }
            }

            // show/hide call action
            if (!TextUtils.isEmpty(phoneNumber) && PhoneNumberUtils.isValidNumber(phoneNumber) &&
                    !NamekUtils.isNamekContact(uri) && !isChatbot) {
                callAvailable = true;
                showCallAction();
            } else {
                callAvailable = false;
                hideCallAction();
            }

            anonymousModeTitle = (TextView) rootView.findViewById(R.id.card_anonymous_mode_title);
            CardView anonymousMode = (CardView) rootView.findViewById(R.id.card_anonymous_mode);
            // hide anonymous mode card
            anonymousMode.setVisibility(View.GONE);

            // The button's action follows the block state read above: unblock when blocked,
            // otherwise block with the flag set to true.
            moreOptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharedEventsListener != null) {
                        // block/unblock contact
                        if (isBlocked) {
                            sharedEventsListener.sharedContentUnblockContact(contact);
                        } else {
                            sharedEventsListener.sharedContentBlockContact(contact, true);
                        }
                    }
                }
            });

            updateContactCard();

            // resize layout if necessary (in case post init has happened and title is hidden)
            if (!contentVisible) {
                resetLayout();
            }

            // Mutual groups make sense only for a single peer; group chats show participants
            // instead.
            if (!isGroupChat) {
                loadMutualGroups();
            }
        }
    }

    /**
     * Inflates the media card on first use, hides it for an empty list, and otherwise builds a
     * preview grid on the UI thread and makes the card open the full shared content screen.
     */
    private void updateSharedMedia(final List<SharedContentItem> items) {
        if (rootView == null || activity == null) {
            return;
        }
        // inflate shared media card
        if (rootView.findViewById(R.id.contact_info_shared_media) instanceof ViewStub) {
            ((ViewStub) rootView.findViewById(R.id.contact_info_shared_media)).inflate();
        }

        if (items == null || items.size() == 0) {
            rootView.findViewById(R.id.contact_info_shared_media).setVisibility(View.GONE);
        } else {
            // init shared media
            UiThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ((FontTextView) rootView.findViewById(R.id.shared_media_title)).setText(activity.getString(R.string.shared_media_title1, String.valueOf(items.size())));
                    sharedMediaView = (TwoWayView) rootView.findViewById(R.id.twv_list);
                    if (sharedMediaView != null) {
                        sharedMediaView.setHasFixedSize(true);
                        sharedMediaView.setSwipeEnabled(false);
                        sharedMediaView.setNestedScrollingEnabled(false);
                        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(0, 4, 2);
                        sharedMediaView.setLayoutManager(layoutManager);
                        // Reuses the host chat activity's image fetcher when there is one;
                        // otherwise it creates a cache for this activity.
                        ImageDiskCache cache;
                        if (activity instanceof BaseChatActivity) {
                            BaseChatActivity chatActivity = (BaseChatActivity) activity;
                            cache = chatActivity.getImageFetcher();
                        } else {
                            cache = AppUtils.createImageFetcherCache((FragmentActivity) activity);
                        }
                        // check first 5 items to load on adapter
                        List<SharedContentItem> finalList;
                        // Only the first five items are previewed, while the title counts them
                        // all. For example, 12 items show 5 cells under a title built with 12.
                        if (items.size() > 5) {
                            finalList = new ArrayList<>();
                            for (int i = 0; i < 5; i++) {
                                finalList.add(items.get(i));
                            }
                        } else {
                            finalList = new ArrayList<>(items);
                        }
                        sharedMediaAdapter = new SharedContentAdapter(activity, finalList, cache, sharedMediaView);
                        sharedMediaAdapter.setIsFromCard(true);
                        // Clicks on cells are disabled so the whole card acts as one click target,
                        // set below, that opens the full gallery.
                        sharedMediaAdapter.setClickEnabled(false);
                        sharedMediaView.setAdapter(sharedMediaAdapter);
                        rootView.findViewById(R.id.contact_info_shared_media).setVisibility(View.VISIBLE);
                    }
                }
            });
            rootView.findViewById(R.id.shared_media_card).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SharedContentActivity.class);
                    intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", uri.toString());
                    intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_GROUP_CHAT_SUBJECT", displayName);
                    // Request code 59 ties this launch to the branch in onActivityResult that
                    // reads the chosen share option.
                    startActivityForResult(intent, 59);
                }
            });

            // resize layout if necessary (in case post init has happened and title is hidden)
            if (!contentVisible) {
                UiThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!contentVisible) {
                            resetLayout();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result carries the share option as an Integer extra. The listener starts
        // the share and then leaves the info screen.
        if (requestCode == 59) {
            if (resultCode == Activity.RESULT_OK) {
                Serializable serializable = data.getSerializableExtra("com.ixvoza.messaging.intent.extra.EXTRA_SHARE");
                int shareOption = (Integer) serializable;
                if (sharedEventsListener != null) {
                    sharedEventsListener.startShare(shareOption);
                    sharedEventsListener.onSharedContentBackPressed();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets the status line in both the large subtitle and the toolbar subtitle, and stores its
     * colour as the target of the collapse blend.
     */
    public void setContactStatus(CharSequence status, int statusColor, boolean isLastSeen) {
        if (!viewCreated) {
            pendingContactStatus = true;
            pendingStatus = status;
            pendingStatusColor = statusColor;
            pendingLastSeen = isLastSeen;
            return;
        }

        // For last-seen values the status is prefixed with the last-seen resource text and a
        // space, and the value is trimmed.
        if (isLastSeen) {
            status = activity.getString(R.string.chat_info_last_seen) + " " + status.toString().trim();
        }
        // set toolbar subtitle
        if (subtitle != null) {
            // The large subtitle is shown only while the bar is expanded; when collapsed the
            // toolbar subtitle takes its place.
            subtitle.setVisibility(!titleCollapsed ? View.VISIBLE : View.GONE);
            subtitle.setText(status.toString());
            // -1 selects the default grey. Storing the colour in subtitleColor makes the next
            // offset event blend towards it.
            if (statusColor != -1) {
                subtitleColor = statusColor;
                actionBar.getSubtitleTextView().setTextColor(statusColor);
            } else {
                subtitleColor = ContextCompat.getColor(activity, R.color.vf_clean_grey);
                actionBar.getSubtitleTextView().setTextColor(subtitleColor);
            }
        }
        if (actionBar != null) {
            // The plain String is passed for last-seen text, which was rebuilt as a String above;
            // other statuses keep the original CharSequence and any spans in it.
            actionBar.setSubtitle(isLastSeen ? status.toString() : status, false, false);
        }
    }

    /**
     * Fetches the group from the API, pairs each participant with its cached contact, and hands
     * the list to the adapter on the UI thread together with the current talk master.
     */
    public void updateGcParticipantsList() {
        if (!viewCreated) {
            pendingParticipants = true;
            return;
        }

        COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
            @Override
            public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                if (groupChatInfo != null) {
                    final List<ParticipantSortItem> participantsToSort;
                    // A null participant set gives an empty list, so the adapter is cleared
                    // instead of being left out of date.
                    if (groupChatInfo.getParticipants() == null) {
                        participantsToSort = new ArrayList<>();
                    } else {
                        participantsToSort = new ArrayList<>(groupChatInfo.getParticipants().size());
                        for (GroupChatParticipant participant : groupChatInfo.getParticipants()) {
                            Contact contact = ContactUtils.getCachedContact(participant.getUri().getUsername());
                            ParticipantSortItem item = new ParticipantSortItem(participant, contact);
                            participantsToSort.add(item);
                        }
                    }
                    UiThreadUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            participantsAdapter.updateGcParticipantsList(participantsToSort);
                            participantsAdapter.updateTalkMaster(talkMaster);
                        }
                    });
                }
            }
        }, uri, true);
    }

    /**
     * Fills the group header, participants card, talk master, mute card, group image and group
     * action buttons. The displayName parameter is the header title, while the displayName field
     * later receives the group subject.
     */
    public void updateGcInfo(final URI mainGroupChatUri,
                             final GroupChatInfo groupChatInfo,
                             CharSequence displayName,
                             final SpannableStringBuilder collapsedTitle) {
        if (!viewCreated) {
            pendingGroupChat = true;
            pendingGroupChatUri = mainGroupChatUri;
            pendingGroupChatInfo = groupChatInfo;
            pendingGroupChatSubtitle = displayName;
            pendingGroupChatTitle = collapsedTitle;
            return;
        }

        if (rootView == null || activity == null) {
            return;
        }
        final View addParticipantButton = rootView.findViewById(R.id.group_chat_add_participant_button);
        // check if it's a broadcast message group chat
        if (groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
            isBroadcast = true;
            displayName = activity.getString(R.string.recent_start_sms_broadcast);
            addParticipantButton.setVisibility(View.GONE);
        }
        participantsContainer.setVisibility(View.VISIBLE);
        // set toolbar title
        if (title != null) {
            // The header uses the larger balloon emoticon size; the toolbar title below uses the
            // default size.
            title.setText(EmoticonsManager.getInstance().replaceEmoticonsWithImages(activity, displayName.toString(),
                    R.dimen.emoticon_chat_balloon, false));
        }
        SpannableString text = EmoticonsManager.getInstance().replaceEmoticonsWithImages(activity, displayName.toString(),
                R.dimen.emoticon_default, false);
        if (actionBar != null) {
            actionBar.setTitle(text);
        }
        // set group name
        this.displayName = groupChatInfo.getSubject();
        // check if group name is empty
        if (TextUtils.isEmpty(this.displayName)) {
            this.displayName = activity.getString(R.string.recent_start_group_chat);
        }

        final ImageView backdrop = (ImageView) rootView.findViewById(R.id.backdrop);
        final ImageView avatar = (ImageView) rootView.findViewById(R.id.avatar);
        final ImageView iconView = (ImageView) rootView.findViewById(R.id.iv_icon);
        final TextView titleView = (TextView) rootView.findViewById(R.id.tv_title);
        final View separator = rootView.findViewById(R.id.v_separator);
        TextView groupStateText = (TextView) rootView.findViewById(R.id.tv_group_chat_state);
        RaisedButton moreButton = (RaisedButton) rootView.findViewById(R.id.button_more);
        final RelativeLayout participantsWrapper = (RelativeLayout) rootView.findViewById(R.id.rl_gc_participants_wrapper);
        final RoundedImageView groupImage = (RoundedImageView) rootView.findViewById(R.id.iv_image);

        //update participants of recent entry from DB
        loadParticipants(groupChatInfo.getParticipants());

        // Only RCS groups have a talk master and a mute card; other types clear the talk master
        // view by passing null.
        if (groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS) {
            //update talk master view
            updateTalkMasterView(talkMaster);

            updateMuteGroupChatCardView(groupChatInfo);
        } else {
            updateTalkMasterView((URI) null);
        }

        final String participantText;
        if (groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
            participantText = activity.getString(R.string.contact_card_people_in_this_broadcast);
        } else {
            // setup multiple participants text
            participantText = activity.getString(R.string.contact_card_people_in_this_group);
        }
        // The expand state is read from the list's current visibility. When collapsed, the header
        // shows the collapsed title instead of the participants label and hides the separator.
        iconView.setImageResource(participantsList.getVisibility() == View.VISIBLE ? R.drawable.vf_ic_expand : R.drawable.vf_ic_collapse);
        titleView.setText(participantsList.getVisibility() == View.VISIBLE ? participantText : collapsedTitle);
        separator.setVisibility(participantsList.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        // Toggling the list also refreshes the talk master line, which is visible only while the
        // list is collapsed.
        participantsWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (participantsList.getVisibility() == View.VISIBLE) {
                    participantsList.setVisibility(View.GONE);
                    iconView.setImageResource(R.drawable.vf_ic_collapse);
                    iconView.requestLayout();
                    titleView.setText(participantsList.getVisibility() == View.VISIBLE ? participantText : collapsedTitle);
                } else {
                    participantsList.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.vf_ic_expand);
                    iconView.requestLayout();
                    titleView.setText(participantsList.getVisibility() == View.VISIBLE ? participantText : collapsedTitle);
                }
                separator.setVisibility(participantsList.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                updateTalkMasterView(talkMaster);
            }
        });

        if (groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS) {
            backdrop.setBackgroundColor(ContextCompat.getColor(activity,
                    WmcApplication.getAttributeId(R.attr.actionBarRolloutChatBgColor)));
        } else {
            backdrop.setBackgroundColor(ContextCompat.getColor(activity,
                    WmcApplication.getAttributeId(R.attr.actionBarRolloutSmsBgColor)));
        }

        avatar.setImageResource(R.drawable.icon_group_big);
        avatar.setVisibility(View.VISIBLE);

        Bitmap groupImageToSet = null;
        // The image is cached under the group username. If it is missing, the participant images
        // are loaded and the cache is read again; if it is still empty, a null bitmap is set.
        Bitmap cachedImage = BitmapCache2.getInstance().getBitmapFromMemCache(mainGroupChatUri.getUsername());

        //check if image already in memory cache,otherwise load participant images
        if (cachedImage == null) {
            ChatUtils.loadParticipantImages(mainGroupChatUri, participantContactIds,
                    participantUris, getActivity(), groupImage);
            cachedImage = BitmapCache2.getInstance().getBitmapFromMemCache(mainGroupChatUri.getUsername());
        }
        groupImageToSet = cachedImage;
        groupImage.setImageBitmap(groupImageToSet);
        groupImage.setRoundedEnabled(true);
        groupImage.roundedBottomRightEnabled(false);

        // setup button for group chat remove and invite participants actions

        if (groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS) {
            // A closed group hides its actions. An empty participant set means the group itself
            // closed; otherwise the text says the user left.
            if (groupChatInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {
                addParticipantButton.setVisibility(View.GONE);
                // hide button and update title and subtitle according to group state
                if (groupChatInfo.getParticipants().isEmpty()){
                    groupStateText.setText(activity.getString(R.string.group_chat_group_closed));
                } else {
                    groupStateText.setText(activity.getString(R.string.group_chat_user_left));
                }
                groupStateText.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
            } else { // Open group
                // An open group gets a leave button, which works only when the host is a
                // BaseChatActivity, and a visible add-participant button.
                moreButton.setText(activity.getString(R.string.group_chat_leave_group));
                groupStateText.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity instanceof BaseChatActivity) {
                            ((BaseChatActivity) activity).leaveGroupChat();
                        }
                    }
                });
                addParticipantButton.setVisibility(View.VISIBLE);
            }
        }

        // Opens the participant picker of the hosting group chat activity.
        addParticipantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupChatActivity groupChatActivity = (GroupChatActivity) activity;
                groupChatActivity.openAddParticipantsPicker();
            }
        });

        // resize layout if necessary (in case post init has happened and title is hidden)
        if (!contentVisible) {
            resetLayout();
        }
    }

    public void setChatWallpaper(Bitmap background) {
        if (!viewCreated) {
            pendingWallpaper = true;
            pendingWallpaperBitmap = background;
            return;
        }

        // The bitmap is applied as given; a null bitmap clears the wallpaper view.
        if (wallpaperView != null) {
            wallpaperView.setImageBitmap(background);
        }
    }

    private void loadMutualGroups() {

        // Mutual groups are looked up only for valid phone numbers that are neither Namek contacts
        // nor chatbots.
        if (!PhoneNumberUtils.isValidNumber(uri.getUsername()) || NamekUtils.isNamekContact(uri) || isChatbot) {
            return;
        }

        final long startTime = System.currentTimeMillis();
        COMLibApp.comLibInstance().apis().groupChat().getGroupChatsWithParticipant(new GroupChatAPI.GroupChatsInfoCallback() {
            @Override
            public void onGroupChatInfos(List<GroupChatInfo> list) {
                Logger.debug(TAG, "loadMutualGroups | callback time=" + (System.currentTimeMillis() - startTime));
                // The list is filled in the callback and then read on the UI thread by
                // showMutualGroups.
                List<ChatListEntry> entries = new CopyOnWriteArrayList<>();
                // create mutual group chat entries
                for (GroupChatInfo info : list) {
                    // A group is listed only if it is RCS and the peer is a member who has not
                    // left. The break after the first match adds at most one entry per group.
                    if (info.getType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS) {
                        boolean isParticipant = false;
                        for (GroupChatParticipant participant : info.getParticipants()) {
                            if (uri.equals(participant.getUri()) &&
                                    participant.getState() != GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT) {
                                isParticipant = true;
                            }
                            if (isParticipant) {
                                entries.add(new MutualGroupAdapter(activity, info, ""));
                                break;
                            }
                        }
                    }
                }
                showMutualGroups(entries);
            }
        }, uri);
    }

    /**
     * Counts the entries of the chat history based on specific Entry type.
     */
    private void loadHistoryCount() {
        totalMessages = 0;
        COMLibApp.comLibCoreInstance().apis().history().countEntriesURI(new HistoryAPI.EntriesURICountCallback() {
            @Override
            public void onCount(int count, List<Pair<URI, Integer>> list) {
                totalMessages = count;
                int maxCount = -1;
                for (Pair<URI, Integer> pair : list) {
                    totalMessages += pair.second;
                    if (pair.second > 0 && pair.second > maxCount) {
                        maxCount = pair.second;
                        talkMaster = pair.first;
                    }
                }
                // For example, count 10 with [(A, 4), (B, 7)] gives a total of 21 and a maximum of
                // 7; since 10 > 7, the own number becomes talk master. An empty list leaves the
                // maximum at -1, so any count picks the own number.
                if (count > maxCount) {
                    // current talk master is the main chat participant, update URI to userURI
                    talkMaster = AppUtils.getMyPhoneNumber();
                }
                // update talk master if group chat
                if (GroupChatUtils.isGroupChatURI(uri)) {
                    updateTalkMasterView(talkMaster);
                }

            }
        }, uri, ParticipantMenus.getTotalMessagesHistoryFilter());
    }

    /**
     * Stores the given URI as talk master, so passing null clears it, and then updates the
     * subtitle line and the adapter on the UI thread.
     */
    private void updateTalkMasterView(final URI uri) {
        talkMaster = uri;
        // update talk master view with crowned contact or participant
        UiThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                TextView titleView = (TextView) rootView.findViewById(R.id.tv_subtitle);
                // Broadcasts never show a talk master. Otherwise the user's own number gets the
                // "you" text, and others get their cached first name or their URI username.
                if (talkMaster != null && !isBroadcast) {
                    // check if talk master is a group chat participant or contact
                    Contact crownedContact = ContactUtils.getCachedContact(talkMaster.getUsername());

                    // inform adapter to set a new talk master on RecyclerView
                    participantsAdapter.updateTalkMaster(talkMaster);

                    // set text of talk master
                    titleView.setText(" " + (talkMaster.equals(AppUtils.getMyPhoneNumber()) ?
                            activity.getString(R.string.contact_card_you_talk_master) :
                            activity.getString(R.string.contact_card_talk_master, crownedContact != null ?
                                    crownedContact.getFirstName() : talkMaster.getUsername())));
                    titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_crowne_small, 0, 0, 0);
                    // The crown line is shown only while the participants list is collapsed,
                    // because the expanded list marks the talk master itself.
                    titleView.setVisibility(participantsList.getVisibility() == View.VISIBLE ? View.GONE :
                            View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loads, from history database, the chat creation date to show on chat info card
     */
    private void loadChatCreationDate() {
        HistoryFilter filter = new HistoryFilter();
        filter.setFlags(HistoryFilter.FLAG_IGNORE_EMPTY_CALLS);
        filter.setCount(1);
        filter.setReverseOrder(true);
        final long startTime = System.currentTimeMillis();
        COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {
            @Override
            public void onChatLoaded(List<HistoryEntry> list) {
                Logger.debug(TAG, "chat created on | callback time=" + (System.currentTimeMillis() - startTime));
                if (list != null && !list.isEmpty()) {
                    Logger.debug(TAG, "chat created on: " + HistoryEntryUtils.getTimestamp(list.get(0)));
                    chatCreationDate = HistoryEntryUtils.getTimestamp(list.get(0));
                }
            }
        }, uri, filter);
    }

    /**
     * Loads one entry of the message types counted as total messages and shows its time, as a
     * difference from now, as the subtitle status with the default colour.
     */
    private void loadLastMessage() {
        HistoryFilter filter = new HistoryFilter();
        filter.setFlags(HistoryFilter.FLAG_IGNORE_EMPTY_CALLS);
        filter.setTypes(ParticipantMenus.getTotalMessagesHistoryFilter());
        filter.setCount(1);
        final long startTime = System.currentTimeMillis();
        COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {
            @Override
            public void onChatLoaded(final List<HistoryEntry> list) {
                Logger.debug(TAG, "last message | callback time=" + (System.currentTimeMillis() - startTime));
                if (list != null && !list.isEmpty()) {
                    Logger.debug(TAG, "last message on: " + HistoryEntryUtils.getTimestamp(list.get(0)));
                    // update last seen view with last message timestamp
                    UiThreadUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            String text = activity.getString(R.string.chat_info_last_message,
                                    AppUtils.getFormattedTimeDiff(HistoryEntryUtils.getTimestamp(list.get(0))));
                            setContactStatus(text, -1, false);
                        }
                    });
                }
            }
        }, uri, filter);
    }

    /**
     * Initializes the mutual group chats view
     *
     * @param chats to be displayed
     */
    private void showMutualGroups(final List<ChatListEntry> chats) {
        if (rootView == null || activity == null || chats == null) {
            return;
        }
        UiThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable, because the view or activity may be gone by
                // the time it runs.
                if (rootView == null || activity == null) {
                    return;
                }
                // If stub was already inflated, no need to inflate it again
                if (rootView.findViewById(R.id.rl_chat_info_groups) instanceof ViewStub) {
                    ((ViewStub) rootView.findViewById(R.id.rl_chat_info_groups)).inflate();
                }
                View mutualGroupsContainer = rootView.findViewById(R.id.rl_chat_info_groups);
                mutualGroupsContainer.setVisibility(chats.isEmpty() ? View.GONE : View.VISIBLE);
                TextView mutualChatsTitle = (TextView) mutualGroupsContainer.findViewById(R.id.tv_mutual_groups_title);
                Contact mutualContact = ContactUtils.getCachedContact(uri.getUsername());
                mutualChatsTitle.setText(activity.getString(R.string.contact_card_chat_mutual_groups,
                        mutualContact != null ? mutualContact.getFirstName() : uri.getUsername(), chats.size()));
                RecyclerView groupChats = (RecyclerView) mutualGroupsContainer.findViewById(R.id.rv_group_chats);
                ItemListAdapter adapter = new ItemListAdapter(activity);
                adapter.setItems(chats);
                groupChats.setLayoutManager(new LinearLayoutManager(activity));
                groupChats.setNestedScrollingEnabled(false);
                groupChats.setAdapter(adapter);
                adapter.setOnItemClickListener(new RecentEntryClickListener() {
                    @Override
                    public void onClickListener(ChatListEntry entry) {
                        // open selected chat
                        activity.startActivity(IntentUtils.openGroupChat(activity, entry.getPeer()));
                    }

                    @Override
                    public void onLongClickListener(View view, final ChatListEntry entry) {

                    }
                });
            }
        });

    }

    /**
     * Disables/enables toolbar and scrollview swipe
     *
     * @param disable true to consume the touch events
     */
    public void disableSwipe(boolean disable) {
        if (appBar != null) {
            final boolean disableFinal = disable;
            appBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return disableFinal;
                }
            });
        }

        if (scrollView != null) {
            final boolean disableFinal = disable;
            scrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return disableFinal;
                }
            });
        }

    }

    /**
     * Updates wallPaper total messages card with data received from database, or hide if contact is not a MSISDN
     */
    private void updateContactCard() {
        if (rootView == null || activity == null) {
            return;
        }
        // Non-phone peers, Namek contacts and chatbots lose the contact, creation and
        // total-message cards; chatbots get the bot card in their place.
        if (!PhoneNumberUtils.isValidNumber(uri.getUsername()) || NamekUtils.isNamekContact(uri) || isChatbot) {
            // hide contact cards
            rootView.findViewById(R.id.card_chat_total_messages).setVisibility(View.GONE);
            rootView.findViewById(R.id.card_chat_creation).setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_chat_total_messages_wrapper).setVisibility(View.GONE);
            if (isChatbot) {
                updateBotCard();
            }
            return;
        }

        // inflate contact card
        if (rootView.findViewById(R.id.contact_info_card) instanceof ViewStub) {
            ((ViewStub) rootView.findViewById(R.id.contact_info_card)).inflate();
        }
        View contactInfoCardView = rootView.findViewById(R.id.contact_info_card);
        contactInfoCardView.setVisibility(View.VISIBLE);
        final View contactCard = contactInfoCardView;

        contactCard.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showContactLongPressDialog(contactCard);
                return true;
            }
        });

        contactCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.startCsCall(activity, uri.getUsername(), true, "chat");
            }
        });
        final View addToContactsButton = contactCard.findViewById(R.id.button_add_to_contacts);
        final View inviteButton = contactCard.findViewById(R.id.button_invite);
        // init contact name views
        TextView contactNameView = (TextView) contactCard.findViewById(R.id.contact_name);
        TextView contactTypeView = (TextView) contactCard.findViewById(R.id.contact_type);
        View callIcon = contactCard.findViewById(R.id.icon_call);
        if (contact != null) {
            String type = ContactUtils.getContactNumberType(activity, contact, uri.getUsername());
            if (!TextUtils.isEmpty(type)) {
                // The number type is capitalised on its first letter only, so "mobile" becomes
                // "Mobile".
                contactTypeView.setText(type.substring(0, 1).toUpperCase() + type.substring(1));
                contactTypeView.setVisibility(View.VISIBLE);
            } else {
                contactTypeView.setVisibility(View.GONE);
            }
        } else {
            contactTypeView.setVisibility(View.GONE);
        }
        contactNameView.setText(uri.getUsername());
        // check if participant is a contact
        if (contact == null) {
            addToContactsButton.setVisibility(View.VISIBLE);
            addToContactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharedEventsListener != null) {
                        sharedEventsListener.addContact();
                    }
                }
            });
        } else {
            addToContactsButton.setVisibility(View.GONE);
        }

        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.startCsCall(activity, uri.getUsername(), true, "chat");
            }
        });

        // The re-invite button sits in this card only when the peer was invited and no date is
        // known; with a date the option moves into the options dialog.
        if (inviteEnabled && inviteInvited && invitationDate == null) {
            inviteButton.setVisibility(View.VISIBLE);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sharedEventsListener != null) {
                        sharedEventsListener.sharedContentCreateInviteFriendDialog(uri.getUsername());
                    }
                }
            });
        } else {
            inviteButton.setVisibility(View.GONE);
        }

        // get wallPaper total messages card and set text
        TextView totalMessagesSubtitle = (TextView) rootView.findViewById(R.id.tv_total_messages_shared_subtitle);
        if (totalMessagesSubtitle != null) {
            if (!GroupChatUtils.isGroupChatURI(uri)) {
                totalMessagesSubtitle.setText(activity.getString(R.string.contact_card_total_messages,
                        contact != null ? contact.getFirstName() : uri.getUsername()));
            } else {
                totalMessagesSubtitle.setText(activity.getString(R.string.contact_card_total_messages_group_chat));
            }
        }
    }

    /**
     * Updates bot info card
     */
    private void updateBotCard() {
        if (rootView == null || activity == null) {
            return;
        }

        if (rootView.findViewById(R.id.bot_info_card) instanceof ViewStub) {
            ((ViewStub) rootView.findViewById(R.id.bot_info_card)).inflate();
        }

        View botCard = rootView.findViewById(R.id.bot_info_card);
        botCard.setVisibility(View.VISIBLE);

        final TextView numberView = (TextView) botCard.findViewById(R.id.bot_number);
        final TextView emailView = (TextView) botCard.findViewById(R.id.bot_email_address);
        final TextView websiteView = (TextView) botCard.findViewById(R.id.bot_website);

        final View numberRoot = botCard.findViewById(R.id.bot_number_wrapper);
        final View websiteRoot = botCard.findViewById(R.id.bot_website_wrapper);
        final View emailRoot = botCard.findViewById(R.id.bot_email_address_wrapper);

        if (!TextUtils.isEmpty(chatbot.getPhoneNumber())) {
            numberRoot.setVisibility(View.VISIBLE);
            numberView.setText(chatbot.getPhoneNumber());
            numberRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.startCsCall(activity, chatbot.getPhoneNumber(), true, "chat");
                }
            });
        } else {
            numberRoot.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chatbot.getEmailAddress())) {
            emailRoot.setVisibility(View.VISIBLE);
            emailView.setText(chatbot.getEmailAddress());
            emailRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(IntentUtils.sendEmail(activity, chatbot.getEmailAddress(), false, "", ""));
                }
            });
        } else {
            // The separator is hidden along with its row, so no empty divider is left.
            botCard.findViewById(R.id.v_separator_email).setVisibility(View.GONE);
            emailRoot.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chatbot.getWebsite())) {
            websiteRoot.setVisibility(View.VISIBLE);
            websiteView.setText(chatbot.getWebsite());
            websiteRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(IntentUtils.openUrl(chatbot.getWebsite()));
                }
            });
        } else {
            botCard.findViewById(R.id.v_separator_website).setVisibility(View.GONE);
            websiteRoot.setVisibility(View.GONE);
        }

        // Terms and Conditions
        if (rootView.findViewById(R.id.bot_terms_conditions_card) instanceof ViewStub) {
            ((ViewStub) rootView.findViewById(R.id.bot_terms_conditions_card)).inflate();
        }
        final View termsAndConditionsCard = rootView.findViewById(R.id.bot_terms_conditions_card);
        if (!TextUtils.isEmpty(chatbot.getTermsAndConditionsUrl())) {
            termsAndConditionsCard.setVisibility(View.VISIBLE);
            termsAndConditionsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(IntentUtils.openUrl(chatbot.getTermsAndConditionsUrl()));
                }
            });
        } else {
            termsAndConditionsCard.setVisibility(View.GONE);
        }
    }

    /**
     * Sets contact photo based on given contact thumbnail and placeholder contact details and sets the given
     * avatar as background with correspondent background colour. In case the contact has an avatar, the correspondent
     * bitmap is set and the placeholder is hidden.
     *
     * @param contactUri       contact uri, used to pick the avatar background colour
     * @param contactThumbnail contact thumbnail or null if it doesn't have one
     * @param avatar           the avatar image view
     * @param placeHolder      the avatar place holder
     */
    private void setContactPhoto(final URI contactUri, final ContactPhotoBitmap contactThumbnail,
                                 final ImageView avatar, final ImageView placeHolder) {
        UiThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (contactThumbnail != null && !contactThumbnail.isDefault() && contactThumbnail.getAvatar() != null) {
                    avatar.setImageBitmap(contactThumbnail.getAvatar());
                    placeHolder.setVisibility(View.GONE);
                } else {
                    avatar.setImageBitmap(null);
                    avatar.setBackgroundColor(ContextCompat.getColor(activity, ChatUtils.getContactBackgroundColor(contactUri)));
                    placeHolder.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sorts the given participants and loads their uris and contact ids
     *
     * @param participants set of current participants
     */
    private synchronized void loadParticipants(Set<GroupChatParticipant> participants) {

        this.participantContactIds = new ArrayList<>();
        this.participantUris = new ArrayList<>();

        // drop the cached group image so it is built again
        BitmapCache2.getInstance().removeBitmapFromMemCache(uri.getUsername());

        List<GroupChatParticipant> list = new ArrayList<>(participants);
        Collections.sort(list, ParticipantMenus.getGroupChatParticipantsListComparator());
        Contact contact;
        for (GroupChatParticipant addedPart : list) {
            contact = ContactUtils.getCachedContact(addedPart.getUri().getUsername());
            if (contact != null) {
                participantContactIds.add(contact.getId());
            } else {
                // -1 keeps the two lists aligned by index for participants without a cached
                // contact.
                participantContactIds.add(-1l);
            }
            participantUris.add(addedPart.getUri());
        }
    }

    /**
     * Shows the group chat mute card
     */
    public void updateMuteGroupChatCardView(final GroupChatInfo chatInfo) {

        if (!viewCreated) {
            pendingMuteCard = true;
            pendingMuteInfo = chatInfo;
            return;
        }

        if (rootView == null) {
            return;
        }
        // inflate group mute card
        if (rootView.findViewById(R.id.group_mute) instanceof ViewStub) {
            ((ViewStub) rootView.findViewById(R.id.group_mute)).inflate();
        }

        final View muteGroupChatButton = rootView.findViewById(R.id.group_mute);
        SwitchCompat muteSwitch = (SwitchCompat) rootView.findViewById(R.id.mute_switch);
        TextView muteSubtitle = (TextView) rootView.findViewById(R.id.mute_subtitle);
        if (chatInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {
            muteGroupChatButton.setVisibility(View.GONE);
        } else {
            muteGroupChatButton.setVisibility(View.VISIBLE);

            // check if group chat is muted or not - and update UI accordingly
            PeerMute peerMute = GroupChatMuteNotificationDatabaseAdapter.getInstance().read(uri.toString());
            // The listener is removed before setChecked, so setting the stored state does not fire
            // a mute or unmute request.
            muteSwitch.setOnCheckedChangeListener(null);
            if (peerMute != null) {
                boolean shouldMute = peerMute.shouldMute();
                muteSwitch.setChecked(shouldMute);
                // set text depending of mute duration
                if (shouldMute) {
                    muteSubtitle.setVisibility(View.VISIBLE);
                    long timestamp = peerMute.getTimestamp();
                    long duration = peerMute.getMuteDuration();
                    // The mute ends at its start timestamp plus its duration. For example, a
                    // 2-hour mute started at 13:00 ends at 15:00.
                    long endTimestamp = timestamp + duration;

                    // prepare text to show
                    // get current calendar
                    Calendar currCal = Calendar.getInstance();
                    currCal.setTimeInMillis(System.currentTimeMillis());
                    // get time left based on end timestamp
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(endTimestamp);
                    // check if end of mute is today or another day
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    // Hours and minutes are padded to two digits, so 9 and 5 become "09:05".
                    String time = (hour < 10 ? "0" + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute);
                    // The same day of year as today gives the "today" text and a difference of one
                    // gives "tomorrow"; anything else gives the weekday name. The weekdays array
                    // is indexed directly by DAY_OF_WEEK, which runs from 1 to 7.
                    if (cal.get(Calendar.DAY_OF_YEAR) == currCal.get(Calendar.DAY_OF_YEAR)) {
                        muteSubtitle.setText(activity.getString(R.string.contact_card_mute_group_until_today, time));
                    }
                    // check if end of mute is tomorrow or another day
                    else if (cal.get(Calendar.DAY_OF_YEAR) - currCal.get(Calendar.DAY_OF_YEAR) == 1) {
                        muteSubtitle.setText(activity.getString(R.string.contact_card_mute_group_until_tomorrow, time));
                    }
                    // show end of mute next [week day]
                    else {
                        DateFormatSymbols symbols = new DateFormatSymbols();
                        String weekDay = symbols.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
                        muteSubtitle.setText(activity.getString(R.string.contact_card_mute_group_until_next, weekDay, time));
                    }
                } else {
                    muteSubtitle.setVisibility(View.GONE);
                }
            } else {
                muteSwitch.setChecked(false);
                muteSubtitle.setVisibility(View.GONE);
            }

            muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch acts only inside a GroupChatActivity and once the content is
                    // visible. It reads the stored mute state again to decide between unmuting and
                    // showing the mute dialog.
                    if (activity instanceof GroupChatActivity && contentVisible) {
                        // check if group chat is muted or not - and update UI accordingly
                        PeerMute peerMute = GroupChatMuteNotificationDatabaseAdapter.getInstance().read(uri.toString());
                        if (peerMute != null && peerMute.shouldMute()) {
                            ((GroupChatActivity) activity).unmuteGroupChat(chatInfo.getUri());
                        } else {
                            ((GroupChatActivity) activity).showMuteGroupDialog(chatInfo.getUri().toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * Records the invite flags, reads the invitation date when already invited, and shows the
     * invite card only when invites are enabled and the peer was not yet invited.
     */
    public void setInviteFriendVisibility(boolean inviteEnabled, boolean inviteInvited) {
        if (!viewCreated) {
            pendingInviteVisibility = true;
            pendingInviteEnabled = inviteEnabled;
            pendingInviteInvited = inviteInvited;
            return;
        }

        this.inviteEnabled = inviteEnabled;
        this.inviteInvited = inviteInvited;

        if (rootView != null) {
            // inflate invite card if necessary
            if (rootView.findViewById(R.id.ll_invite_card) instanceof ViewStub) {
                ((ViewStub) rootView.findViewById(R.id.ll_invite_card)).inflate();
            }

            // if friend invitation is enabled and was already invited, invitation date needs to be obtained
            if (this.inviteEnabled && this.inviteInvited) {
                invitationDate = TellAFriendApiProvider.getInstance().getInvitationDate(uri.getUsername());
            } else {
                invitationDate = null;
            }

            // init friend invitation card views
            final View inviteCardRoot = rootView.findViewById(R.id.ll_invite_card);
            inviteCardRoot.setVisibility(inviteEnabled && !inviteInvited ? View.VISIBLE : View.GONE);
            TextView inviteButton = (TextView) rootView.findViewById(R.id.invite_button);
            // The button text uses the contact's first name, or the URI username when there is no
            // contact.
            inviteButton.setText(activity.getString(R.string.invite_card_invite, contact != null ? contact.getFirstName() :
                    uri.getUsername()));
            // send invitation button click
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharedEventsListener != null) {
                        sharedEventsListener.sharedContentCreateInviteFriendDialog(uri.getUsername());
                    }
                }
            });
            // close invitation card button click
            rootView.findViewById(R.id.invite_close_button).setOnClickListener(new View.OnClickListener() {
                // Closing marks the peer as invited and clears the date. The final
                // updateContactCard then finds it enabled, invited and without a date, and shows
                // the re-invite button in the contact card.
                @Override
                public void onClick(View view) {
                    TellAFriendApiProvider.getInstance().markAsInvited(uri.getUsername());
                    TellAFriendApiProvider.getInstance().clearInvitationDate(uri.getUsername());
                    ContactInfoFragment.this.inviteInvited = true;
                    // start card hide animation
                    ViewCompat.animate(inviteCardRoot).
                            translationX(inviteCardRoot.getWidth()).
                            setDuration(500).
                            setListener(new ViewPropertyAnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(View view) {
                                    // start card height animation
                                    ValueAnimator heightAnimator = ValueAnimator.ofInt(inviteCardRoot.getHeight(), 0);
                                    heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            inviteCardRoot.getLayoutParams().height = (int) valueAnimator.
                                                    getAnimatedValue();
                                            inviteCardRoot.requestLayout();
                                        }
                                    });
                                    heightAnimator.setDuration(500);
                                    // hide card after animation
                                    heightAnimator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            inviteCardRoot.setVisibility(View.GONE);
                                            updateContactCard();
                                        }
                                    });
                                    heightAnimator.start();
                                }
                            });
                }
            });

            // The contact card is refreshed every time, because its invite button depends on the
            // flags and date just set.
            updateContactCard();
        }

        // resize layout if necessary (in case post init has happened and title is hidden)
        if (!contentVisible) {
            resetLayout();
        }
    }

    // *********************************************************************************
    // ************************* SharedMediaChangeListener *****************************
    // *********************************************************************************

    @Override
    public void onShareMediaAllChangeListener(List<SharedContentItem> items) {
        mediaLoader.removeSeparators(items);
        updateSharedMedia(items);
    }

    /**
     * The screen builds its single card from the combined list only; the per-category updates
     * below are left empty.
     */
    @Override
    public void onShareMediaPhotosChangeListener(List<SharedContentItem> items) {

    }

    @Override
    public void onShareMediaVideosChangeListener(List<SharedContentItem> items) {

    }

    @Override
    public void onShareMediaAudiosChangeListener(List<SharedContentItem> items) {

    }

    @Override
    public void onShareMediaLocationsChangeListener(List<SharedContentItem> items) {

    }

    @Override
    public void onShareMediaCallChangeListener(List<SharedContentItem> items) {

    }

    @Override
    public void onItemsDeleted() {

    }

    @Override
    public void onSharedMediaReady() {

    }

    /**
     * Watches initial chat creation card and total messages card layout to determine when total
     * messages card is completely visible on screen
     */
    private void watchInitialLayout() {
        if (rootView == null) {
            return;
        }

        final View totalMessagesTitle = rootView.findViewById(R.id.tv_total_messages_shared_title);
        final View day = rootView.findViewById(R.id.tv_chat_creation_date_day);
        View month = rootView.findViewById(R.id.tv_chat_creation_date_month);
        totalMessagesTitle.setVisibility(View.INVISIBLE);
        day.setVisibility(View.INVISIBLE);
        month.setVisibility(View.INVISIBLE);
        layoutObserver = totalMessagesTitle.getViewTreeObserver();
        layoutObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The title's rectangle is converted to screen coordinates, and its top (bottom
                // minus height) is compared with the visible bottom of the cards container. For
                // example, a top at 1800 against a visible bottom of 1700 waits.
                if (totalMessagesTitle.getHeight() > 0) {
                    int[] location = new int[2];
                    Rect rect = new Rect();
                    Rect root = new Rect();
                    totalMessagesTitle.getLocationOnScreen(location);
                    totalMessagesTitle.getDrawingRect(rect);
                    rect.offset(location[0], location[1]);
                    cardsContainer.getGlobalVisibleRect(root);
                    if (rect.bottom - totalMessagesTitle.getHeight() < root.bottom) {
                        updateTotalMessagesTicker();
                        updateChatCreationCard();
                        AppUtils.removeOnGlobalLayoutListener(totalMessagesTitle.getViewTreeObserver(), this);
                        // Clearing the field stops scrolling and card animations from dispatching
                        // layouts once the tickers are done.
                        layoutObserver = null;
                    }
                }
            }
        });
    }

    /**
     * Updates the total messages ticker view
     */
    private void updateTotalMessagesTicker() {
        if (rootView != null) {
            rootView.findViewById(R.id.ll_chat_total_messages_wrapper).setVisibility(!isChatbot ? View.VISIBLE : View.GONE);
            TickerView tickerView = (TickerView) rootView.findViewById(R.id.tv_total_messages_shared_title);
            TextView subtitle = (TextView) rootView.findViewById(R.id.tv_total_messages_shared_subtitle);
            tickerView.setVisibility(View.VISIBLE);
            if (!GroupChatUtils.isGroupChatURI(uri)) {
                String name = "";
                if (contact != null) {
                    name = contact.getFirstName();
                } else {
                    Chatbot chatbot = ChatbotsUtils.getChatbot(uri);
                    if (chatbot != null) {
                        name = chatbot.getName();
                    } else {
                        name = uri.getUsername();
                    }
                }
                subtitle.setText(activity.getString(R.string.contact_card_total_messages, name));
            } else {
                subtitle.setText(activity.getString(R.string.contact_card_total_messages_group_chat));
            }
            tickerView.setAnimationDuration(1000);
            tickerView.setTypeface(FontUtils.getFont(activity, "Roboto_Light.ttf"));
            tickerView.setGravity(Gravity.CENTER);
            if (totalMessages > 0) {
                tickerView.setCharacterList(TickerUtils.getDefaultNumberList());
                String text = String.valueOf(totalMessages);
                // The ticker first gets an unanimated string of zeros of the same length, so each
                // digit rolls up from 0. For example, 345 starts at "000".
                String padText = "";
                for (int i = 0; i < text.length(); i++) {
                    padText += "0";
                }
                try {
                    tickerView.setText(padText, false);
                    tickerView.setText(text);
                } catch (Exception e) {
                    Logger.error("Ticker View", "Failed to setText");
                }
            } else {
                // With no messages the ticker switches to the currency character list, which
                // covers the ":-(" text, and shows it without animation.
                tickerView.setCharacterList(TickerUtils.getDefaultListForUSCurrency());
                try {
                    tickerView.setAnimationDuration(0);
                    tickerView.setText("");
                    tickerView.setText(":-(");
                } catch (Exception e) {
                    Logger.error("Ticker View", "Failed to setText");
                }
            }
        }
    }


    /**
     * Updates the chat creation card ticker views
     */
    private void updateChatCreationCard() {
        if (rootView != null) {
            // Without a creation date the card becomes INVISIBLE, keeping its space, for normal
            // chats; chatbots drop it with GONE.
            if (chatCreationDate == null) {
                rootView.findViewById(R.id.card_chat_creation).setVisibility(!isChatbot ? View.INVISIBLE : View.GONE);
            } else {
                rootView.findViewById(R.id.card_chat_creation).setVisibility(!isChatbot ? View.VISIBLE : View.GONE);
                TickerView tickerDay = (TickerView) rootView.findViewById(R.id.tv_chat_creation_date_day);
                TickerView tickerMonth = (TickerView) rootView.findViewById(R.id.tv_chat_creation_date_month);
                TextView monthDummy = (TextView) rootView.findViewById(R.id.tv_chat_creation_date_month_dummy);
                TextView yearDummy = (TextView) rootView.findViewById(R.id.tv_chat_creation_year);
                tickerDay.setVisibility(View.VISIBLE);
                tickerMonth.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(chatCreationDate);
                // The month is the locale's abbreviated name, which can contain characters the
                // ticker cannot roll.
                String month = new SimpleDateFormat("MMM", Locale.getDefault()).format(chatCreationDate);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // setup day ticker
                tickerDay.setCharacterList(TickerUtils.getDefaultNumberList());
                tickerDay.setAnimationDuration(1000);
                tickerDay.setTypeface(FontUtils.getFont(activity, "Roboto_Light.ttf"));
                tickerDay.setGravity(Gravity.CENTER);
                String nr = String.valueOf(day);
                String padText = "";

                for (int i = 0; i < nr.length(); i++) {
                    padText += "0";
                }
                tickerDay.setText(padText, false);
                tickerDay.setText(String.valueOf(day));

                // setup month ticker
                boolean monthInCharList = true;
                char[] charList = TickerUtils.getDefaultAlphabetList();
                for (int i = 0; i < month.length(); i++) {
                    boolean isInList = false;
                    for (char c : charList) {
                        if (c == month.charAt(i)) {
                            isInList = true;
                            break;
                        }
                    }
                    monthInCharList = monthInCharList && isInList;
                }

                if (monthInCharList) {
                    tickerMonth.setVisibility(View.VISIBLE);
                    monthDummy.setVisibility(View.GONE);
                    tickerMonth.setCharacterList(charList);
                    tickerMonth.setAnimationDuration(1000);
                    tickerMonth.setTypeface(FontUtils.getFont(activity, "Roboto_Light.ttf"));
                    tickerMonth.setGravity(Gravity.CENTER);
                    // A fixed starting text is set without animation, so the ticker always
                    // animates from the same letters to the month.
                    tickerMonth.setText("Zaz", false);
                    tickerMonth.setText(month);
                } else {
                    tickerMonth.setVisibility(View.GONE);
                    monthDummy.setVisibility(View.VISIBLE);
                    monthDummy.setText(month);
                }
                // The year is put into the creation-card string resource.
                yearDummy.setText(activity.getString(R.string.contact_card_chat_creation, String.valueOf(calendar.get(Calendar.YEAR))));
            }
        }
    }

    /**
     * Created once and cached, so the action bar can match it by identity in hasAction and
     * removeAction.
     */
    private IAction getMoreAction() {
        if (moreAction == null) {
            moreAction = new IDescAction() {
                @Override
                public void performAction(View view) {
                    // Ignored while a dialog is open and for group chats. The flag is set before
                    // the dialog is built, so a quick second tap cannot open another one.
                    if (!optionsDialogShown && !GroupChatUtils.isGroupChatURI(uri)) {
                        optionsDialogShown = true;
                        showMoreDialog();
                    }
                }

                @Override
                public int getDrawable() {
                    return WmcApplication.getAttributeId(R.attr.actionBarMoreIcon);
                }

                @Override
                public String getContentDescription() {
                    return "MORE";
                }
            };
        }
        return moreAction;
    }

    private IAction getCallAction() {
        if (callAction == null) {
            callAction = new IDescAction() {
                @Override
                public void performAction(View view) {
                    AppUtils.startCsCall(activity, uri.getUsername(), true, "chat");
                }

                @Override
                public int getDrawable() {
                    return WmcApplication.getAttributeId(R.attr.actionBarCallButton);
                }

                @Override
                public String getContentDescription() {
                    return "CALL";
                }
            };
        }
        return callAction;
    }

    /**
     * Builds the options dialog: go to contact or add contact, block or unblock, and re-invite
     * when a past invitation date is known. Every close path resets the shown flag.
     */
    private void showMoreDialog() {

        // only show the dialog while attached to an activity
        if (isDetached() || activity == null) {
            return;
        }

        DialogConfig.Builder builder = new DialogConfig.Builder(3, 2)
                .dialogId("Chat list action bar actions")
                .persistent(false)
                .setEventSubscription(true)
                .setChoiceMode(3)
                .setDialogOnTop(true)
                .setDialogOnMiddle(false);
        if (contact != null) {
            builder.addItem(activity.getString(R.string.chat_more_option_go_to_contact),
                    new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);
                            optionsDialogShown = false;
                            startActivity(IntentUtils.openNativeContactDetails(contact.getId()));
                        }
                    });
        } else {
            // Add contact
            if (PhoneNumberUtils.isValidNumber(uri.getUsername()) && !NamekUtils.isNamekContact(uri) && !isChatbot) {
                builder.addItem(activity.getString(R.string.chat_more_option_add_contact),
                        new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                DialogManager.dismissDialog(dialogFragment);
                                optionsDialogShown = false;
                                if (sharedEventsListener != null) {
                                    sharedEventsListener.addContact();
                                }
                            }
                        });
            }
        }
        // add block/unblock option
        if (BlacklistManager.getInstance().isBlocked(uri)) {
            builder.addItem(activity.getString(R.string.chat_more_option_unblock_contact),
                    new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            optionsDialogShown = false;
                            DialogManager.dismissDialog(dialogFragment);
                            if (sharedEventsListener != null) {
                                sharedEventsListener.sharedContentUnblockContact(contact);
                            }
                        }
                    });
        } else {
            builder.addItem(activity.getString(R.string.chat_more_option_block_contact),
                    new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            optionsDialogShown = false;
                            DialogManager.dismissDialog(dialogFragment);
                            if (sharedEventsListener != null) {
                                sharedEventsListener.sharedContentBlockContact(contact, true);
                            }
                        }
                    });
        }
        // add invitation option if needed
        if (inviteEnabled && inviteInvited && invitationDate != null) {
            // The last invitation date is shown with a pattern of day, short month and 24-hour
            // time in the default locale.
            SimpleDateFormat format = new SimpleDateFormat("dd. MMM, HH:mm", Locale.getDefault());
            String subtitle = activity.getString(R.string.contact_card_invite_last_invited, format.format(invitationDate));
            builder.addItem(activity.getString(R.string.contact_card_invite_contact_again),
                    subtitle,
                    new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);
                            optionsDialogShown = false;
                            if (sharedEventsListener != null) {
                                sharedEventsListener.sharedContentCreateInviteFriendDialog(uri.getUsername());
                            }
                        }
                    }
            );
        }
        builder.setKeyAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                optionsDialogShown = false;
                DialogManager.dismissDialog(dialogFragment);
            }
        });
        builder.setCancelAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                optionsDialogShown = false;
            }
        });
        builder.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                optionsDialogShown = false;
                DialogManager.dismissDialog(dialogFragment);
                // Dismissing also shows the toolbar divider line again with an animation.
                actionBar.animateShowLineBelow(true);
            }
        });
        optionsDialogShown = true;
        DialogManager.createDialog(builder.build());
    }

    /**
     * Long-press menu for the contact card, vertically anchored at the middle of the card. Swiping
     * is disabled while it is open and enabled again on every close path.
     */
    private void showContactLongPressDialog(View anchor) {

        // only show the dialog while attached to an activity
        if (isDetached() || activity == null) {
            return;
        }

        int[] location = new int[2];
        Rect rect = new Rect();
        anchor.getLocationOnScreen(location);
        anchor.getDrawingRect(rect);
        // The drawing rectangle is moved to screen coordinates; the dialog offset is the card's
        // top plus half its height.
        rect.offset(location[0], location[1]);
        DialogConfig.Builder builder = new DialogConfig.Builder(3, 2)
                .dialogId("Chat list action bar actions")
                .persistent(false)
                .setDialogOnMiddle(true)
                .setOffsetTop(rect.top + anchor.getHeight() / 2)
                .setChoiceMode(3);

        String participantName = "";
        if (contact != null) {
            participantName = contact.getFirstName();
        } else {
            participantName = uri.getUsername();
        }

        builder.addItem(activity.getString(R.string.contact_card_message_to, participantName),
            new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    optionsDialogShown = false;
                    if (sharedEventsListener != null) {
                        sharedEventsListener.openChatInput();
                    }
                }
            });

        builder.addItem(activity.getString(R.string.contact_card_call, participantName),
            new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    optionsDialogShown = false;
                    AppUtils.startCsCall(activity, uri.getUsername(), true, "chat");
                }
            });

        if (contact != null) {
            builder.addItem(activity.getString(R.string.chat_more_option_go_to_contact),
                    new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog(dialogFragment);
                            optionsDialogShown = false;
                            startActivity(IntentUtils.openNativeContactDetails(contact.getId()));
                        }
                    });
        } else {
            // Add contact
            if (PhoneNumberUtils.isValidNumber(uri.getUsername()) && !NamekUtils.isNamekContact(uri) && !isChatbot) {
                builder.addItem(activity.getString(R.string.chat_more_option_add_contact),
                        new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                DialogManager.dismissDialog(dialogFragment);
                                optionsDialogShown = false;
                                if (sharedEventsListener != null) {
                                    sharedEventsListener.addContact();
                                }
                            }
                        });
            }
        }

        builder.setKeyAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                optionsDialogShown = false;
                DialogManager.dismissDialog(dialogFragment);
                disableSwipe(false);
            }
        });

        builder.setCancelAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                optionsDialogShown = false;
                disableSwipe(false);
            }
        });

        builder.setDismissAction(new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                optionsDialogShown = false;
                DialogManager.dismissDialog(dialogFragment);
                disableSwipe(false);
            }
        });

        optionsDialogShown = true;
        DialogManager.createDialog(builder.build());
        // Swipes are disabled after the dialog is created, so the app bar and scroll view do not
        // move while it is open.
        disableSwipe(true);
    }


    /**
     * Notify fragment that its content is completely visible in pager
     */
    public void contactInfoContentCompletelyVisible() {

        if (!viewCreated) {
            pendingVisible = true;
            return;
        }

        // The contentVisible guard makes the animation run once after each resetLayout.
        if (cardsContainer != null && activity != null && !contentVisible) {
            watchInitialLayout();
            if (!isChatbot) {
                // reload history
                loadHistoryCount();
                loadChatCreationDate();
                if (GroupChatUtils.isGroupChatURI(uri)) {
                    loadLastMessage();
                } else {
                    loadMutualGroups();
                }
            }

            // hide group participants card if necessary
            if (rootView != null && participantsList != null && participantsList.getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.rl_gc_participants_wrapper).performClick();
            }
            // start cards animation
            ViewCompat.animate(cardsContainer).translationY(0).setInterpolator(new AccelerateInterpolator()).setDuration(300);
            for (int i = 0; i < cardsContainer.getChildCount(); i++) {
                final View child = cardsContainer.getChildAt(i);
                child.setAlpha(0);
                int delay = i * 50;
                ValueAnimator anim = ValueAnimator.ofFloat(child.getTranslationY(), 0.0f);
                anim.setDuration(200);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setStartDelay(delay);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Float value = (Float) valueAnimator.getAnimatedValue();
                        child.setTranslationY(value);
                    }
                });
                // After every card except the last, a global layout is dispatched, so the watcher
                // can notice the total-messages card while the cards are still moving.
                if (i != cardsContainer.getChildCount() - 1) {
                    // dispatch the layout observer after each card animation except the last one
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (layoutObserver != null) {
                                layoutObserver.dispatchOnGlobalLayout();
                            }
                            super.onAnimationEnd(animation);
                        }
                    });
                }
                anim.start();
                ViewCompat.animate(child).alpha(1).setStartDelay(delay).setInterpolator(new AccelerateInterpolator()).
                        setDuration(300);
            }
        }
        // Set even when the guard skipped the animation, so later setters stop calling
        // resetLayout.
        contentVisible = true;
    }

    /**
     * Reset layout to animate if necessary
     */
    private void resetLayout() {
        contentVisible = false;
        if (cardsContainer != null && activity != null) {
            appBar.setExpanded(true, false);
            // scroll to first index
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
            // move the cards down and hide them
            for (int i = 0; i < cardsContainer.getChildCount(); i++) {
                View child = cardsContainer.getChildAt(i);
                child.setTranslationY(AppUtils.convertDpToPixel(activity, 300));
                child.setAlpha(0);
            }
        }
    }
}
