/*
 * Shows one filtered page of a contacts list inside a parent ContactsListPagerFragment, loading
 * rows through an adapter on a background thread and switching between loading, empty and
 * populated states. The parent fragment owns the list mode, the selection set and the search
 * listeners, and this fragment forwards clicks, selection toggles and search text to it and to a
 * ContactsController. In list mode 3 it also drives a contact preview sheet with a send toggle
 * that picks "CHAT" or an SMS/MMS tech, may show a confirmation panel first, then sends and
 * finishes the activity. Capability polling progress, subscribed in onResume and unsubscribed in
 * onPause, only changes which empty-list message is shown. Most views, the adapter and the
 * controller stay null until onActivityCreated has run its setup, so the other methods depend on
 * it having run first.
 */
package com.calmetra.wmc.contacts.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CapabilityAPI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.controller.TechSwitchController;
import com.calmetra.wmc.chats.controller.TechSwitchView;
import com.calmetra.wmc.clientsettings.ChatbotsSettingsManager;
import com.calmetra.wmc.components.CapabilitiesToggle;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.OnItemClickListener;
import com.calmetra.wmc.components.QuickReturnListView;
import com.calmetra.wmc.components.RecyclerViewFastScroller;
import com.calmetra.wmc.components.RecyclerViewSlideAnimator;
import com.calmetra.wmc.components.SearchView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.b.ChatbotItem;
import com.calmetra.wmc.contacts.b.ContactItem;
import com.calmetra.wmc.contacts.b.ListItem;
import com.calmetra.wmc.contacts.a.ContactListLoadedListener;
import com.calmetra.wmc.contacts.a.ContactListView;
import com.calmetra.wmc.contacts.a.ContactSelectionListener;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceQuirks;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.Set;

/**
 * Class responsible for displaying and handling the contacts on the ContactsListPagerFragment
 */
public class ContactsListFragment extends BaseFragment implements CapabilityAPI.EventPollingProgressCallback,
        TechSwitchView, CapabilitiesToggle.CapabilitiesToggleCallback, OnItemClickListener, ContactSelectionListener,
        ContactListView {

    private static final String TAG = "ContactsListFragment";

    /**
     * The filter travels in the arguments bundle rather than a constructor parameter, so it is
     * still there when the framework recreates the fragment; onActivityCreated reads it back with
     * the same key, so both keys must stay identical.
     */
    public static ContactsListFragment newInstance(final int contactListFilter) {
        final ContactsListFragment contactsListFragment = new ContactsListFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("com.ixvoza.messaging.intent.extra.CONTACTS_LIST_FILTER", contactListFilter);
        contactsListFragment.setArguments(bundle);
        return contactsListFragment;
    }

    // MEMBERS
    private int listFilter;
    /**
     * Last orientation seen by onConfigurationChanged; it stays -1 until a configuration change is
     * delivered.
     */
    public int orientation = -1;
    /**
     * Host activity captured in onActivityCreated; callbacks that may arrive on other threads
     * check it for null before posting work to the UI thread.
     */
    protected FragmentActivity activity;
    private Context appContext;
    /**
     * Parent fragment that holds the list mode, the selected contacts and the search listeners. It
     * is set only when the parent is a ContactsListPagerFragment; otherwise onActivityCreated
     * returns early and it stays null.
     */
    private ContactsListPagerFragment pagerFragment;
    protected QuickReturnListView contactsListView;
    protected AbstractContactsListAdapter contactsAdapter;
    /**
     * Kept so onDestroy can unregister the observer that refreshes the letter separators.
     */
    protected RecyclerView.AdapterDataObserver adapterDataObserver;
    protected View noContactsContainer;
    protected TextView noContactsMessage;
    /**
     * String resource for the default empty-list message. -1 means unset and is replaced lazily by
     * the "no contacts" string in checkNoContactsVisibility, while updatePollingStatus switches it
     * between the polling and the "no contacts" strings.
     */
    protected int emptyMessageRes = -1;
    /**
     * True from setPhoneUI until the first load callback; while it is true the default empty case
     * keeps the "loading" text instead of emptyMessageRes.
     */
    protected boolean contactsLoading;
    /**
     * Resolved from a theme attribute, and forced to false for filters 8 and 10. It decides
     * whether the adapter shows a header, whether the quick return search bar is built, and how
     * letter separators are laid out.
     */
    private boolean quickReturnSearchEnabled;
    protected SearchView searchView;
    private FontButton composeChatButton;

    /**
     * Tech tag handed to the send toggle and to ContactsController: "CHAT", "SMS" or "MMS". It may
     * be replaced by the intent extra and later by setTechIm or setTechXms. Every value other than
     * "CHAT" takes the SMS/MMS path in onSendButtonClickListener.
     */
    private String preferredTech = "SMS";
    /**
     * Tracks whether the confirmation panel is open, so showMmsConfirmation and
     * hideMmsConfirmation only act on a real state change, and hideContactPreview and the send
     * click branch on it.
     */
    private boolean mmsConfirmationShown;
    /**
     * Computed once in setupViews and passed to the adapter, so rows know whether to load
     * pictures.
     */
    private boolean photosAvailable;
    /**
     * Recipient read from the intent in list mode 3. It decides the initial tech and is handed
     * back to TechSwitchController on every resume; it may be null.
     */
    private URI phoneNumberUri;

    /**
     * Created only for a recipient that is neither a group chat URI nor a Namek contact; it is
     * null otherwise, which is why onResume and onPause check it.
     */
    private TechSwitchController contactSelectionController;

    // CONTACT SELECTION
    private CapabilitiesToggle sendButton;
    /**
     * Preview sheet views, looked up only in list mode 3; in other modes they stay null.
     */
    private ImageView contactAvatar;
    private TextView locationSubtitle;
    private View bottomWrapper;
    private View overlayView;
    private View actionBarOverlay;
    /**
     * Contact shown in the preview; onSendButtonClickListener sends to it if it is set.
     */
    private Contact selectedContact;
    protected ContactsController contactActionHandler;

    // COMPOSE MESSAGE
    private View.OnClickListener composeClickListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info(TAG, "Entered onActivityCreated...");

        // The application context obtained here is used later for strings, colours and toasts, so
        // it outlives the activity reference.
        activity = getActivity();
            appContext = activity.getApplicationContext();
        // Without a pager parent the method returns before the filter is read, the views are set
        // up and ContactsController is created, so those fields stay at their defaults.
        if (getParentFragment() != null && getParentFragment() instanceof ContactsListPagerFragment) {
            pagerFragment = (ContactsListPagerFragment) getParentFragment();
            listFilter = getArguments().getInt("com.ixvoza.messaging.intent.extra.CONTACTS_LIST_FILTER");
        } else {
            return;
        }

        if (activity != null) {
            // List mode 3 sends to one recipient from the intent, so the starting tech is chosen
            // here before the views are built.
            if (getListMode() == 3) {
                // Get the phone number from intent
                phoneNumberUri = (URI) activity.getIntent().getSerializableExtra(
                        "com.ixvoza.messaging.intent.extra.PHONE_NUMBER");

                if (activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH") != null) {
                    preferredTech = activity.getIntent().getStringExtra(
                            "com.ixvoza.messaging.intent.extra.PREFERRED_TECH");
                }

                // There are three branches. A group chat URI asks for its info asynchronously and
                // picks XMS for a broadcast and IM for any other type. Any other non-Namek URI
                // gets a TechSwitchController, which later reports through onTechnologyIm,
                // onTechnologyXms and allowTechSwitch. A null or Namek URI goes straight to IM.
                if (phoneNumberUri != null && !NamekUtils.isNamekContact(phoneNumberUri)) {
                    if (GroupChatUtils.isGroupChatURI(phoneNumberUri)) {
                        COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI
                                .GroupChatInfoCallback() {
                            @Override
                            public void onGroupChatInfo(final GroupChatInfo groupChatInfo) {
                                // The callback may run before sendButton exists; setTechXms and
                                // setTechIm still update preferredTech, and setupViews then passes
                                // that value to the toggle.
                                if (groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
                                    setTechXms();
                                } else {
                                    setTechIm();
                                }
                            }
                        }, phoneNumberUri, false);
                    } else {
                        // create() is called once here, while resume and pause follow the fragment
                        // lifecycle in onResume and onPause.
                        contactSelectionController = new TechSwitchController(this, phoneNumberUri);
                        contactSelectionController.create();
                    }
                } else {
                    setTechIm();
                }
            }

            if (listFilter == 8 || listFilter == 10) {
                // The quick return search bar is disabled for these filters
                quickReturnSearchEnabled = false;
            } else {
                // Get information about the quick return search bar
                TypedValue typedValue = new TypedValue();
                // With resolveRefs set to true the attribute resolves to the boolean resource id,
                // which getBoolean then reads, so the theme must define
                // isQuickReturnSearchBarEnabled.
                activity.getTheme().resolveAttribute(R.attr.isQuickReturnSearchBarEnabled, typedValue, true);
                quickReturnSearchEnabled = activity.getResources().getBoolean(typedValue.resourceId);
            }

            // setupViews must run first, because setupQuickReturnSearch calls prepareQuickReturn
            // on the list view found there.
            setupViews();
            setupQuickReturnSearch();
        }

        // getListMode reads pagerFragment, which is guaranteed here because the early return above
        // covers the case without a pager.
        this.contactActionHandler = new ContactsController(this, getListMode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. For voice search the first recognised phrase,
        // trimmed, goes into the search view, whose listeners come from the pager fragment.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION: {
                    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && !matches.isEmpty()) {
                        String criteria = matches.get(0);
                        searchView.setText(criteria.trim());
                    }
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "Entered onCreateView...");
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.contacts_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The controller gets the same recipient again on each resume so it can refresh the tech
        // state it reports.
        if (contactSelectionController != null) {
            contactSelectionController.resume(phoneNumberUri, false);
        }

        // The one-off polling query runs before the event subscription, so the empty message
        // already reflects the current progress before any new event arrives.
        checkPollingStatus();
        checkNoContactsVisibility();

        // This is paired with the unsubscribe in onPause, so progress events only reach this
        // fragment while it is resumed.
        COMLibApp.comLibInstance().apis().capability().subscribePollingProgressEvent(this, CapabilitiesDefinitions
                .CapabilitiesTech.TECH_OPTIONS);
    }

    @Override
    public void onPause() {
        if (contactSelectionController != null) {
            contactSelectionController.pause();
        }

        COMLibApp.comLibInstance().apis().capability().unsubscribePollingProgressEvent(this);

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both checks are needed because setupViews may never have created the adapter or the
        // observer.
        if (adapterDataObserver != null && contactsAdapter != null) {
            contactsAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
    }

    private void setupViews() {
        screenName = appContext.getString(R.string.tab_contacts);

        if (getView() != null) {
            contactsListView = (QuickReturnListView) getView().findViewById(R.id.lv_contacts_list);

            LinearLayoutManager layoutManager = new LinearLayoutManager
                    (activity, OrientationHelper.VERTICAL, false);

            contactsListView.setLayoutManager(layoutManager);
            // Row changes do not resize the RecyclerView itself, which lets it skip a full layout
            // pass on adapter updates.
            contactsListView.setHasFixedSize(true);

            RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) getView()
                    .findViewById(R.id.rvfs_contacts);
            fastScroller.setRecyclerView(contactsListView, 0);

            // Filters 0, 1, 9 and 10 get the floating first-letter separator; the row view id
            // tells the list which view in each row carries the letter.
            if (this.listFilter == 1 ||
                    this.listFilter == 0 ||
                    this.listFilter == 9 ||
                    this.listFilter == 10) {
                TextView separatorTextView = (TextView) getView().findViewById(R.id.tv_first_letter_separator);
                contactsListView.setSeparatorLayout(separatorTextView, R.id.tv_contact_first_letter, quickReturnSearchEnabled);
            }

            noContactsContainer = getView().findViewById(R.id.rl_no_contacts_container);
            noContactsMessage = (TextView) getView().findViewById(R.id.tv_no_contacts_message);
            // This must be computed before setPhoneUI below, which passes it to the adapter
            // constructor.
            photosAvailable = isContactPhotoAvailable();

            // Only list mode 3 has the preview sheet and the send toggle, and it gets an item
            // animator so rows slide in when setVerticalContactList reports them as inserted.
            if (getListMode() == 3) {
                sendButton = (CapabilitiesToggle) getView().findViewById(R.id.fab_send);
                sendButton.setCallback(this);
                sendButton.setTech(preferredTech);

                contactAvatar = (ImageView) getView().findViewById(R.id.iv_contact_avatar);
                locationSubtitle = (TextView) getView().findViewById(R.id.tv_location_subtitle);
                bottomWrapper = getView().findViewById(R.id.ll_bottom_wrapper);
                overlayView = getView().findViewById(R.id.v_overlay);
                actionBarOverlay = activity.findViewById(R.id.v_ab_overlay);

                // These timings apply to the per-item notifyItemInserted calls in
                // setVerticalContactList.
                RecyclerViewSlideAnimator recyclerViewSlideAnimator = new
                        RecyclerViewSlideAnimator();
                recyclerViewSlideAnimator.setAddDuration(200);
                recyclerViewSlideAnimator.setDelayBetweenAnimations(25);
                recyclerViewSlideAnimator.setStartDelay(300);
                contactsListView.setItemAnimator(recyclerViewSlideAnimator);
            }

            // For filter 8 the compose button starts disabled, greyed out and with no listener.
            // updateComposeButton attaches composeClickListener once at least one contact is
            // selected.
            if (listFilter == 8) {
                // Show the compose button, disabled until contacts are selected
                View divider = getView().findViewById(R.id.v_divider);
                divider.setVisibility(View.VISIBLE);
                composeChatButton = (FontButton) getView().findViewById(R.id.b_compose_chat);
                composeChatButton.setEnabled(false);
                composeChatButton.setTextColor(ContextCompat.getColor(activity, R.color.vf_text_field_color_disabled));
                composeChatButton.setVisibility(View.VISIBLE);
                composeChatButton.setOnClickListener(null);

                // The selection is read at click time. With exactly one number the composer opens
                // for that URI; with more it gets the whole set and a true flag.
                composeClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getSelectedContactsCount() == 1) {
                            URI numberSelected = pagerFragment.getNumbersSelected().iterator().next();
                            startActivity(IntentUtils.openMessageComposerTextMessage(activity, "", numberSelected));
                        } else {
                            startActivity(IntentUtils.openMessageComposerTextMessage(activity, "",
                                    pagerFragment.getNumbersSelected(), true));
                        }
                    }
                };
            }

            // setPhoneUI uses noContactsMessage and photosAvailable, so it must run after both are
            // set above.
            setPhoneUI();
        }
    }

    /**
     * The search view takes its text watcher, cancel and microphone listeners from the pager
     * fragment, so typing here is handled by the same code as the pager's own search.
     */
    private void setupQuickReturnSearch() {
        if (quickReturnSearchEnabled && pagerFragment != null && getView() != null) {
            FrameLayout quickReturnContainer = (FrameLayout) getView().findViewById(R.id.quick_return_bar);

            searchView = new SearchView(activity);
            searchView.setHint(getString(R.string.vf_hint_search));
            searchView.setSearchAction(pagerFragment.getSearchTextWatcher());
            searchView.setCancelAction(pagerFragment.getSearchCancelOnClickListener());
            searchView.setMicrophoneAction(pagerFragment.getSearchMicrophoneOnClickListener());

            quickReturnContainer.setVisibility(View.VISIBLE);
            quickReturnContainer.addView(searchView);

            // The list view needs the container so its scrolling can show and hide the bar.
            contactsListView.prepareQuickReturn(quickReturnContainer);
        }
    }

    /**
     * Check if contacts photos are available
     *
     * @return Returns true if they are, false otherwise
     */
    private boolean isContactPhotoAvailable() {
        // Defaults to true, so filters that fromAndroid does not accept skip the check. For
        // Android-backed filters a throwaway row is inflated, and photos count as available only
        // if its picture view exists and is not GONE in the current resources.
        boolean photoAvailable = true;
        if (com.calmetra.wmc.contacts.ContactUtils.fromAndroid(getListFilter())) {
            // Only Android contacts can have photos
            View view = LayoutInflater.from(activity).inflate(R.layout.contacts_row, null);
            if (view == null) {
                photoAvailable = false;
            } else {
                View imageView = view.findViewById(R.id.iv_contact_picture);
                if (imageView == null || imageView.getVisibility() == View.GONE) {
                    photoAvailable = false;
                }
            }
        }
        return photoAvailable;
    }

    /**
     * Sets the UI for smart phones
     */
    protected void setPhoneUI() {
        Logger.info(TAG, "Starting contacts list for smartphones. List filter=" + getListFilter() + "; Photos " +
                "available=" + photosAvailable);

        // The loading text and the flag are set before the adapter is created, so any empty check
        // during the load shows "loading" rather than an empty message.
        noContactsMessage.setText(R.string.loading);
        contactsLoading = true;

        contactsAdapter = new VerticalContactsListAdapter(this, photosAvailable);
        contactsAdapter.setHeaderVisible(quickReturnSearchEnabled);
        // The observer is kept in a field so onDestroy can unregister it.
        contactsAdapter.registerAdapterDataObserver(adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Refresh the letter separators once the data changes
                contactsListView.post(new Runnable() {
                    @Override
                    public void run() {
                        contactsListView.updateSeparators();
                    }
                });
            }
        });
        // setData is started on a new thread, and the listener moves the completion work back to
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                contactsAdapter.setData(new ContactListLoadedListener() {
                    @Override
                    public void onContactListLoaded() {
                        UiThreadUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is cleared before setVerticalContactList, because that
                                // method runs checkNoContactsVisibility, which would otherwise
                                // keep the loading text.
                                contactsLoading = false;
                                setVerticalContactList();
                                // For filter 9 the numbers supplied by the host
                                // ContactPickerActivity are preselected. Numbers with no cached
                                // contact are skipped. Because selectedContacts is keyed by
                                // contact id, a second number of the same contact replaces the
                                // first, and the selection bar is refreshed for each match.
                                if (listFilter == 9)
                                    for (URI uri : ((ContactPickerActivity) activity).getNumbers()) {
                                        Contact contact = ContactUtils.getCachedContact(uri.getUsername());
                                        if (contact != null) {
                                            pagerFragment.selectedContacts.put(contact.getId(), uri.getUsername());
                                            pagerFragment.checkSelectionActionBar(true, false);
                                        }
                                    }
                            }
                        });

                    }
                });
            }
        }).start();
    }

    /**
     * Sets the vertical list
     */
    protected void setVerticalContactList() {
        // The empty state is checked before the adapter is attached, so the empty container
        // matches the loaded data.
        checkNoContactsVisibility();
        contactsListView.setAdapter(this.contactsAdapter);
        // Notify when the item is added so that the animation can run
        if (getListMode() == 3) {
            // In mode 3 each position is reported as inserted so the slide animator animates the
            // rows one by one; with three rows this calls notifyItemInserted(0), (1) and (2).
            for (int i = 0; i < contactsAdapter.getItemCount(); i++) {
                contactsAdapter.notifyItemInserted(i);
            }
        }

        // Click handling is attached only after the first load, so rows cannot be clicked before
        // their data is ready.
        this.contactsAdapter.setOnItemClickListener(this);
    }

    /**
     * Checks if a "You have no contacts" message should be shown
     */
    @Override
    public void checkNoContactsVisibility() {
        // Nothing happens before the view exists. If the adapter is null the else branch only
        // hides an already visible container.
        if (getView() != null) {
            if (emptyMessageRes == -1) {
                emptyMessageRes = R.string.contacts_you_have_no_contacts;
            }

            if (this.contactsAdapter != null && this.contactsAdapter.getContactsCount() == 0) {
                noContactsContainer.setVisibility(View.VISIBLE);

                // An active search takes priority over the filter-specific messages, so an empty
                // search on any filter shows "no contacts could be found".
                if (this.contactsAdapter.isSearchFilterActive()) {
                    noContactsMessage.setText(R.string.no_contacts_could_be_found);
                } else {
                    // Filters 2, 6, 7 and 9 always show their own message. Every other filter
                    // keeps the current text while loading and afterwards shows emptyMessageRes;
                    // for example, during polling with 5 contacts remaining that is the polling
                    // string.
                    switch (getListFilter()) {
                        case 2:
                            noContactsMessage.setText(R.string.contacts_you_have_no_favorite_contacts);
                            break;
                        case 6:
                        case 7:
                            noContactsMessage.setText(R.string.contacts_you_have_no_most_contacted_contacts);
                            break;
                        case 9:
                            noContactsMessage.setText(R.string.contacts_you_have_no_invitable_contacts);
                            break;
                        default:
                            if (!contactsLoading) {
                                noContactsMessage.setText(emptyMessageRes);
                            }
                            break;
                    }
                }
            } else if (noContactsContainer.getVisibility() == View.VISIBLE) {
                noContactsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds a filtering search text to the contacts adapter in order to perform a search in the contacts list
     *
     * @param search         the search text
     * @param quickReturnBar whether the text should be changed on the quick return bar
     */
    public void setContactsSearchFilter(String search, boolean quickReturnBar) {
        // The search view is touched only when the quick return bar exists. When quickReturnBar is
        // true the text is copied with setTextWithoutNotification, and the clear button is shown
        // for non-empty text and hidden for empty or null text.
        if (contactsListView.hasQuickReturnView()) {
            if (quickReturnBar) {
                searchView.setTextWithoutNotification(search);
            }

            if (TextUtils.isEmpty(search)) {
                if (searchView.isClearButtonVisible()) {
                    searchView.hideClearButton();
                }
            } else {
                searchView.showClearButton();
            }
        }

        if (contactsAdapter != null) {
            //Trim whitespace
            String searchQuery = !TextUtils.isEmpty(search) ? search.trim() : search;
            contactsAdapter.setSearchCriteria(searchQuery);

            // Reload the list with the new search criteria and notify the adapter once done
            contactsAdapter.setData(new ContactListLoadedListener() {
                @Override
                public void onContactListLoaded() {
                    contactsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Update the state of a search view
     *
     * @param text  the text of the search view
     * @param focus the focused state
     */
    public void updateSearchViewIconsAndText(String text, boolean focus) {
        if (searchView != null) {
            searchView.updateSearchViewIconsAndText(text, focus);
        }
    }

    /**
     * Applies contact info changes to the adapter and updates the compose button
     */
    public void applyInfoChanges(final Set<Long> contactId) {
        // The adapter is updated on the caller's thread, while the compose button update is posted
        // to the UI thread because it touches views.
        if (contactsAdapter != null) {
            contactsAdapter.applyInfoChanges(contactId);
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateComposeButton();
                }
            });
        }
    }

    @Override
    public boolean isStartingParticipant(long contactId) {
        // This returns false when there is no pager parent.
        return pagerFragment != null && pagerFragment.isStartingParticipant(contactId);
    }

    @Override
    public boolean isContactSelected(long contactId) {
        return pagerFragment != null && pagerFragment.isContactSelected(contactId);
    }

    /**
     * This counts selected numbers rather than contacts and returns 0 without a pager parent.
     */
    private int getSelectedContactsCount() {
        if (this.pagerFragment != null) {
            return pagerFragment.getNumbersSelected().size();
        }
        return 0;
    }

    /**
     * The data is reloaded in full and the whole adapter is notified, unlike
     * applyCapabilityChanges, which passes only the changed ids.
     */
    public void onContactsChanged() {
        if (this.contactsAdapter != null) {
            this.contactsAdapter.setData(new ContactListLoadedListener() {
                @Override
                public void onContactListLoaded() {
                    contactsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Applies capability changes to the contact adapter
     *
     * @param contactIds The contact ids whose capabilities have been updated
     */
    public void applyCapabilityChanges(Set<Long> contactIds) {
        if (this.contactsAdapter != null) {
            this.contactsAdapter.applyCapabilityChanges(contactIds);
        }
    }

    /**
     * Refresh the capabilities on the adapters.
     */
    public void refreshCapabilities() {
        // Capabilities are refreshed through the same full reload and notify as onContactsChanged.
        if (this.contactsAdapter != null) {
            this.contactsAdapter.setData(new ContactListLoadedListener() {
                @Override
                public void onContactListLoaded() {
                    contactsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onItemClick(final ListItem item) {
        // The keyboard is hidden after the click is handled; searchView is null when the quick
        // return search is disabled.
        handleItemClick(item);
        if (searchView != null)
            searchView.hideKeyboard();
    }


    /**
     * Only item types 1 and 6 are handled; any other type, or a null item, is just logged.
     */
    private void handleItemClick(final ListItem item) {
        if (item != null && (item.getType() == 1 ||
                item.getType() == 6)) {
            // Contacts
            if (com.calmetra.wmc.contacts.ContactUtils.fromAndroid(getListFilter()) && item instanceof ContactItem) {
                final ContactItem contactItem = (ContactItem) item;
                final Contact contact = ContactManager.getInstanceInternal().getCachedContactById(contactItem
                        .getContactId());

                // In mode 2 a click on an already selected contact deselects it and updates the
                // compose button. Every other case in modes 1 and 2, and every other mode, calls
                // reloadContact.
                if (getListMode() == 1 ||
                        getListMode() == 2) {
                    // When selecting for result, a selected contact is deselected
                    if (getListMode() == 2 &&
                            isContactSelected(contact.getId())) {
                        pagerFragment.deselectContact(contact.getId());
                        updateComposeButton();
                    } else {
                        contactActionHandler.reloadContact(contact);
                    }
                } else {
                    // Open contact card
                    contactActionHandler.reloadContact(contact);
                }
            } else if (item.getType() == 6) {
                final ChatbotItem chatbotItem = (ChatbotItem) item;
                if (chatbotItem.getUri() != null) {
                    startActivity(IntentUtils.openChat(getContext(), chatbotItem.getUri()));
                } else {
                    Logger.error(TAG, "onItemClick: bot uri is null");
                    Toast.makeText(appContext, appContext.getString(R.string.dialog_invalid_recipients), Toast
                            .LENGTH_SHORT).show();
                }

            }

        } else {
            Logger.info(TAG, "onItemClick: invalid contact index or invalid contact type");
        }

    }

    @Override
    public void onContactDeleted(final long contactId) {
        // Do nothing
    }

    @Override
    public void setContactPhotos(final long contactId) {
        // Do nothing
    }

    /**
     * This may be called off the UI thread, so the work is posted. Filters 0, 7 and 8 allow
     * selection, and only filter 9 allows editing, when the list action starts.
     */
    @Override
    public void refreshContact(final long contactId, final Contact contactSharedCard) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean contactCanBeSelected = getListFilter() == 0 ||
                            getListFilter() == 7 ||
                            getListFilter() == 8;
                    boolean contactCanBeEdited = getListFilter() == 9;
                    contactActionHandler.startListAction(contactSharedCard, contactCanBeSelected, contactCanBeEdited);
                }
            });
        }
    }

    /**
     * Updates the compose button according of the number of contacts selected
     */
    private void updateComposeButton() {
        // This applies to filter 8 only, the one filter where setupViews creates
        // composeChatButton. With 2 or more selected it shows the group text, with 1 the single
        // text, and both attach composeClickListener; with 0 it is disabled, greyed out and its
        // listener removed.
        if (this.listFilter == 8) {
            int contactsSelectedCount = getSelectedContactsCount();
            if (contactsSelectedCount > 0) {
                // Enable the compose button
                composeChatButton.setEnabled(true);
                if (contactsSelectedCount > 1) {
                    // Group chat
                    composeChatButton.setText(getString(R.string.new_contacts_compose_chat_group));
                    composeChatButton.setTextColor(ContextCompat.getColor(appContext, R.color.vf_gc_topbar_subject));
                    composeChatButton.setOnClickListener(composeClickListener);
                } else {
                    composeChatButton.setText(getString(R.string.new_contacts_compose_chat_single));
                    composeChatButton.setTextColor(ContextCompat.getColor(appContext, R.color.vf_gc_topbar_subject));
                    composeChatButton.setOnClickListener(composeClickListener);
                }

            } else {
                // Disable the compose button
                composeChatButton.setEnabled(false);
                composeChatButton.setText(getString(R.string.new_contacts_compose_chat_single));
                composeChatButton.setTextColor(ContextCompat.getColor(appContext, R.color.vf_text_field_color_disabled));
                composeChatButton.setOnClickListener(null);
            }
        }
    }

    /**
     * Returns true only when the contact becomes selected. A deselection, or a number the pager
     * rejects as a group participant, returns false, and the rejection is reported through the
     * pager. The compose button is refreshed in every case.
     */
    @Override
    public boolean toggleContactSelected(long contactId, String phoneNumber) {
        boolean contactSelected = false;

        if (isContactSelected(contactId)) {
            pagerFragment.deselectContact(contactId);
        } else {
            // Validate if the selected contact is allowed to join the group
            if (pagerFragment.isGroupChatParticipantAllowed(phoneNumber)) {
                pagerFragment.selectContact(contactId, phoneNumber);
                contactSelected = true;
            } else {
                pagerFragment.showGroupChatParticipantNotAllowed(phoneNumber);
            }
        }

        updateComposeButton();
        return contactSelected;
    }

    @Override
    public void selectContactNumber(String phoneNumber) {
        // If the phone number is clicked. Do nothing
    }

    @Override
    public void selectContact(final Contact contact) {
        // An open search in the pager's action bar is dismissed first so it does not cover the
        // preview.
        if (this.pagerFragment.actionBar.isSearchVisible()) {
            pagerFragment.actionBar.dismissSearchView();
        }

        locationSubtitle.setText(contact.getDisplayName());

        // The first number becomes the URI; with no numbers the display name is tried instead. If
        // the builder throws IllegalArgumentException, uri stays null and the preview still opens
        // with that null URI.
        URI uri = null;
        if (contact.getNumbers().size() > 0) {
            uri = COMLibApp.uri().builder(contact.getNumbers().get(0).getValue()).build();

        } else {
            try {
                uri = COMLibApp.uri().builder(contact.getDisplayName()).build();
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "IllegalArgumentException | creating uri");
            }
        }


        // When DeviceQuirks.waitForKeyboard() is true the preview is posted 250 ms later on the
        // avatar view. The copy into finalUri is needed because the anonymous Runnable may capture
        // only an effectively final variable, and uri is assigned twice.
        if (DeviceQuirks.waitForKeyboard()) {
            final URI finalUri = uri;

            contactAvatar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContactPreview(contact, finalUri);
                }
            }, 250);
        } else {
            showContactPreview(contact, uri);
        }


    }

    /**
     * Shows the contact preview
     *
     * @param contact The related contact
     * @param uri     The contact uri
     */
    private void showContactPreview(final Contact contact, final URI uri) {
        // The avatar and contact are refreshed on every call, but the slide-in animation runs only
        // if the sheet is not yet visible, so picking another contact while it is open just swaps
        // the content.
        contactAvatar.setVisibility(View.VISIBLE);
        ContactUtils.loadContactPhoto(activity, contact.getId(), contactAvatar, uri);

        if (this.bottomWrapper.getVisibility() != View.VISIBLE) {
            bottomWrapper.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            actionBarOverlay.setVisibility(View.VISIBLE);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300);
            // After the sheet lands, the send button is centred on the sheet's top edge (y = sheet
            // y − half the button height; for example 1200 − 112 / 2 = 1144) and grows from scale
            // 0 to 1 with an overshoot.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    sendButton.setVisibility(View.VISIBLE);
                    ViewCompat.setY(sendButton, bottomWrapper.getY() - sendButton.getButtonHeight() / 2);
                    ViewCompat.setScaleX(sendButton, 0f);
                    ViewCompat.setScaleY(sendButton, 0f);
                    ViewCompat.animate(sendButton)
                            .scaleX(1f)
                            .scaleY(1f)
                            .setInterpolator(new OvershootInterpolator())
                            .setListener(null)
                            .setDuration(400)
                            .start();
                }
            });
            // The overlays fade in while the sheet slides up from an offset equal to its own
            // height to its resting position.
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(overlayView, View.ALPHA, 0, 1),
                    ObjectAnimator.ofFloat(actionBarOverlay, View.ALPHA, 0, 1),
                    ObjectAnimator.ofFloat(bottomWrapper, View.TRANSLATION_Y, bottomWrapper.getHeight(), 0));
            animatorSet.start();
        }

        // A tap on either overlay closes the preview; hideContactPreview removes these listeners
        // again.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContactPreview();
            }
        });

        actionBarOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContactPreview();
            }
        });

        // This is stored last, so a send click after the preview opens uses this contact.
        selectedContact = contact;
    }

    /**
     * Hide the contact preview
     */
    private void hideContactPreview() {
        // While the confirmation panel is open, the first close request only closes the panel and
        // leaves the sheet up.
        if (mmsConfirmationShown) {
            hideMmsConfirmation(true);
        } else {
            overlayView.setOnClickListener(null);
            actionBarOverlay.setOnClickListener(null);

            // The steps run in sequence: the button shrinks, then it is hidden, then the overlays
            // fade and the sheet slides down by its own height, and only then are all three set to
            // GONE. Until that point onBackPressed still sees the sheet as visible.
            ViewCompat.animate(sendButton)
                    .scaleX(0f)
                    .scaleY(0f)
                    .setInterpolator(new FastOutLinearInInterpolator())
                    .setDuration(200)
                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View view) {
                            sendButton.setVisibility(View.GONE);

                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.setDuration(300);
                            animatorSet.playTogether(
                                    ObjectAnimator.ofFloat(overlayView, View.ALPHA, 0),
                                    ObjectAnimator.ofFloat(actionBarOverlay, View.ALPHA, 0),
                                    ObjectAnimator.ofFloat(bottomWrapper, View.TRANSLATION_Y, bottomWrapper.getHeight()));
                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    overlayView.setVisibility(View.GONE);
                                    actionBarOverlay.setVisibility(View.GONE);
                                    bottomWrapper.setVisibility(View.GONE);
                                }
                            });
                            animatorSet.start();
                        }
                    })
                    .start();
        }
    }

    @Override
    public int getListFilter() {
        return this.listFilter;
    }

    @Override
    public int getListMode() {
        // This delegates to the parent, so it needs pagerFragment to be set.
        return this.pagerFragment.getListMode();
    }

    @Override
    public int getFirstVisiblePosition() {
        // Both position getters map the first or last attached child view to its adapter position.
        return contactsListView.getChildAdapterPosition(contactsListView.getChildAt(0));
    }

    @Override
    public int getLastVisiblePosition() {
        return contactsListView.getChildAdapterPosition(contactsListView.getChildAt(contactsListView.getChildCount()
                - 1));
    }
    // POLLING

    /**
     * Check the progress of the polling sync
     */
    public void checkPollingStatus() {
        // This is a one-off query of the current progress; it feeds the same updatePollingStatus
        // as the subscribed events in onEventPollingProgress.
        COMLibApp.comLibInstance().apis().capability().loadPollingProgress(new CapabilityAPI
                .CapabilitiesPollingProgressCallback() {
            @Override
            public void onCapabilitiesPollingProgress(final CapabilitiesDefinitions.CapabilitiesTech tech, final
            long total, final long remaining) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.trace(TAG, "onCapabilitiesPollingProgress: Total-> " + total + " | " +
                                    "Remaining-> " + remaining);
                            updatePollingStatus(remaining);
                        }
                    });
                }
            }
        }, CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);
    }

    @Override
    public void onEventPollingProgress(final CapabilitiesDefinitions.CapabilitiesTech tech, final
    long total, final long remaining) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.trace(TAG, "onEventPollingProgress: Total-> " + total + " | " +
                            "Remaining-> " + remaining);
                    updatePollingStatus(remaining);
                }
            });
        }
    }

    /**
     * With remaining 12 the default empty message becomes the polling string, and with 0 it goes
     * back to "no contacts". The message is then applied only if the list is empty and the default
     * case is reached.
     */
    private void updatePollingStatus(final long remaining) {
        if (remaining > 0) {
            emptyMessageRes = R.string.contacts_polling_contacts;
        } else {
            emptyMessageRes = R.string.contacts_you_have_no_contacts;
        }

        checkNoContactsVisibility();
    }

    // CAPABILITY CALLBACKS

    @Override
    public void onTechnologyIm(boolean activeFallback) {
        setTechIm();
    }

    @Override
    public void onTechnologyXms(boolean im, boolean sms, boolean mms) {
        setTechXms();
    }

    /**
     * For a non-chatbot recipient, or when chatbot SMS fallback is enabled, the controller's flag
     * is passed to the toggle. When switching is allowed, IM is chosen only if the intent gave no
     * preferred tech; when it is not allowed, XMS is chosen. A chatbot without fallback is locked
     * to IM.
     */
    @Override
    public void allowTechSwitch(boolean allowsTechSwitch) {
        // Only allow TECH_SWITCH on XMS chats for bots -> When smsFallback is active
        if (!ChatbotsUtils.isChatbotURI(phoneNumberUri) || ChatbotsSettingsManager.getInstance().hasSmsFallback()) {
            sendButton.allowTechSwitch(allowsTechSwitch);
            if (allowsTechSwitch) {
                if (activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH") == null) {
                    setTechIm();
                }
            } else {
                setTechXms();
            }
        } else {
            // Do not allow techSwitch
            Logger.debug(TAG, "Chat only. SMS Fallback for chatbots is not enabled.");
            sendButton.allowTechSwitch(false);
            setTechIm();
        }
    }

    @Override
    public void updateContactStatus(boolean onLine, Capabilities capabilities) {
        // Do nothing
    }

    @Override
    public void setHasCapabilities(boolean hasCapabilities) {
        // Do nothing
    }

    @Override
    public void onExpandedChanged(boolean expanded) {
        // Do nothing
    }

    @Override
    public void refreshedCapabilities(Capabilities capabilities) {
        // Do nothing
    }

    @Override
    public void refreshedCapabilities() {
        // Do nothing
    }

    // SETTING TECH

    public void setTechIm() {
        // The field changes at once, while the toggle update is posted to the UI thread and reads
        // preferredTech when it runs, so the latest call wins. Moving to CHAT also closes any open
        // SMS/MMS confirmation.
        preferredTech = "CHAT";
        if (sendButton != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideMmsConfirmation(true);
                    sendButton.setTech(preferredTech);
                }
            });
        }
    }

    public void setTechXms() {
        // The tech is "SMS" when the download-link preference is on and "MMS" otherwise; the
        // confirmation texts and preferences below follow the same preference.
        preferredTech = PreferencesHelper.getSmsWithDownloadLink(activity) ? "SMS" : "MMS";
        if (sendButton != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendButton.setTech(preferredTech);
                }
            });
        }
    }

    // MMS CONFIRMATION

    private void showMmsConfirmation() {
        // Runs only with a view and a closed panel. The texts name SMS or MMS according to the
        // same preference as setTechXms, the checkbox is cleared each time, and the animation
        // fades the panel in, fades the sheet out and moves the send button onto the panel's top
        // edge.
        if (getView() != null && !mmsConfirmationShown) {
            mmsConfirmationShown = true;

            TextView title = (TextView) getView().findViewById(R.id.tv_mms_title);
            TextView message = (TextView) getView().findViewById(R.id.tv_mms_message);

            if (PreferencesHelper.getSmsWithDownloadLink(getActivity())) {
                title.setText(getString(R.string.chat_dialog_send_tech, getString(R.string.chat_tech_sms)));
                message.setText(getString(R.string.chat_dialog_send_tech_message_confirmation, getString(R
                        .string.chat_tech_sms)));
            } else {
                title.setText(getString(R.string.chat_dialog_send_tech, getString(R.string.chat_tech_mms)));
                message.setText(getString(R.string.chat_dialog_send_tech_message_confirmation, getString(R
                        .string.chat_tech_mms)));
            }
            final RelativeLayout mmsWrapper = (RelativeLayout) getView().findViewById(R.id.rl_mms_wrapper);
            CheckBox checkBox = (CheckBox) getView().findViewById(R.id.cb_mms);
            checkBox.setChecked(false);
            mmsWrapper.setVisibility(View.VISIBLE);

            FontButton cancelButton = (FontButton) getView().findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMmsConfirmation(true);
                }
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(mmsWrapper, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(bottomWrapper, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(sendButton, "y", mmsWrapper.getY() - sendButton.getButtonHeight() / 2));
            animatorSet.setDuration(350);
            animatorSet.start();
        }
    }

    /**
     * The animated path reverses showMmsConfirmation and hides the panel at the end; the direct
     * path hides it and moves the button back at once. The panel ends up INVISIBLE rather than
     * GONE.
     */
    private void hideMmsConfirmation(boolean animate) {
        if (getView() != null && mmsConfirmationShown) {
            mmsConfirmationShown = false;
            final RelativeLayout mmsWrapper = (RelativeLayout) getView().findViewById(R.id.rl_mms_wrapper);

            if (animate) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(mmsWrapper, "alpha", 0f),
                        ObjectAnimator.ofFloat(bottomWrapper, "alpha", 1f),
                        ObjectAnimator.ofFloat(sendButton, "y", bottomWrapper.getY() - sendButton.getButtonHeight()
                                / 2));
                animatorSet.setDuration(350);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mmsWrapper.setVisibility(View.INVISIBLE);
                    }
                });
                animatorSet.start();
            } else {
                mmsWrapper.setVisibility(View.INVISIBLE);
                sendButton.setY(bottomWrapper.getY() - sendButton.getButtonHeight() / 2);
            }
        }
    }

    /**
     * Handles back button pressed events
     *
     * @return true if the contact preview was visible and is being hidden, false otherwise
     */
    public boolean onBackPressed() {
        // Back is consumed only while the preview sheet is visible, so the host can fall back to
        // its default behaviour otherwise.
        if (bottomWrapper != null && bottomWrapper.getVisibility() == View.VISIBLE) {
            hideContactPreview();
            return true;
        }

        return false;
    }

    @Override
    public void onSendButtonClickListener() {
        if (getView() != null) {
            // For any non-CHAT tech the app must be the default SMS app; if it is not, a change is
            // requested and nothing is sent on this click.
            if (!KitKatHelper.isDefaultSmsApp(activity) && !preferredTech.equals("CHAT")) {
                AppUtils.requestChangeSmsDefaultApp(activity);
            } else {
                // A missing SMS permission is requested and the click ends there, so the user has
                // to press send again.
                if (activity != null && !preferredTech.equals("CHAT") &&
                        !PermissionHelper.hasPermission(activity, PermissionHelper
                                .PermissionType.PERMISSION_SMS)) {
                    PermissionHelper.requestPermissionOrShowBottomSnackbar(activity,
                            PermissionHelper.PermissionType.PERMISSION_SMS);
                    return;
                }

                // The second press with the panel open saves the checkbox for the active tech,
                // where checked means stop asking next time, closes the panel and falls through to
                // sending.
                if (mmsConfirmationShown) {
                    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.cb_mms);
                    if (PreferencesHelper.getSmsWithDownloadLink(getActivity())) {
                        if (checkBox.isChecked()) {
                            PreferencesHelper.setShowDialogSmsConfirmation(activity, false);
                        } else {
                            PreferencesHelper.setShowDialogSmsConfirmation(activity, true);
                        }
                    } else {
                        if (checkBox.isChecked()) {
                            PreferencesHelper.setShowDialogMmsConfirmation(activity, false);
                        } else {
                            PreferencesHelper.setShowDialogMmsConfirmation(activity, true);
                        }
                    }

                    hideMmsConfirmation(true);
                } else {
                    // The first press for SMS/MMS shows the panel if the matching preference still
                    // asks for it and returns without sending. For example, with MMS and the MMS
                    // confirmation preference on, the first press opens the panel and the second
                    // one sends.
                    if (!preferredTech.equals("CHAT")) {
                        boolean showConfirmation;
                        if (PreferencesHelper.getSmsWithDownloadLink(getActivity())) {
                            showConfirmation = PreferencesHelper.getShowDialogSmsConfirmation(activity);
                        } else {
                            showConfirmation = PreferencesHelper.getShowDialogMmsConfirmation(activity);
                        }

                        if (showConfirmation) {
                            showMmsConfirmation();
                            return;
                        }
                    }
                }

                ViewCompat.animate(sendButton)
                        .scaleX(0f)
                        .scaleY(0f)
                        .setInterpolator(new AnticipateInterpolator())
                        .setDuration(200)
                        .start();

                // Send contact
                if (selectedContact != null) {
                    // The contact action runs only if a contact was previewed; the activity is
                    // finished either way.
                    contactActionHandler.startContactAction(selectedContact, preferredTech);
                }

                if (sendButton != null) {
                    // The toggle is detached from this fragment before finishing, so it no longer
                    // reports clicks here.
                    sendButton.setCallback(null);
                }

                activity.finish();
                // An enter animation of 0 means none, so only the exit animation plays while the
                // activity closes.
                activity.overridePendingTransition(0, R.anim.activity_scale_down_slide_out_top);
            }
        }
    }

    @Override
    public void onTechSwitchAction() {
        // Each press flips between CHAT and the XMS tech chosen by setTechXms.
        if (preferredTech.equals("CHAT")) {
            setTechXms();
        } else {
            setTechIm();
        }
    }

    @Override
    public void contactRemoved(final long contactId) {
        if (activity != null) {
            // The deselection is posted to the UI thread and skipped when there is no pager
            // parent.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ContactsListFragment.this.pagerFragment != null) {
                        ContactsListFragment.this.pagerFragment.deselectContact(contactId);
                    }
                }
            });
        }
    }

}
