/*
 * Runs a contact picker: it shows one or more pages of contact lists in a pager with tabs, and
 * keeps the chosen contacts in selectedContacts, keyed by contact id with the chosen number as
 * value. The launching intent's action sets listMode (0 to 4), and for invites an
 * inviteFriendsMode. Together they decide which pages are built and what the action bar offers: a
 * send-message dialog, a done action, a search action or nothing. Participants passed in by the
 * activity become starting participants. These cannot be deselected and are left out of the
 * selection limit, the done count and the returned numbers. Contact, capability and polling events
 * arrive through the listener methods, are moved onto the UI thread or buffered, and are passed to
 * each page's ContactsListFragment, which is looked up by its pager tag. onActivityCreated must
 * run before onResume, because it sets activity, listMode and the change buffer that onResume
 * subscribes.
 */
package com.calmetra.wmc.contacts.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.common_library.contacts.cb.IGeneralContactUpdateCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CapabilityAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesListListener;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.DelayedTextWatcher;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.ITextWatcherListener;
import com.calmetra.wmc.components.ParticipantsDrawer;
import com.calmetra.wmc.components.SearchView;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactUtils;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.a.ContactSelectionListener;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.ContactsTabContentFactory;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.tellafriend.BatchInvitesManager;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactsListPagerFragment extends BaseFragment
        implements IGeneralContactUpdateCallback, CapabilityAPI.EventPollingProgressCallback,
        CapabilitiesListListener, ContactSelectionListener {
    /**
     * Bundle keys shared by onSaveInstanceState and onViewStateRestored; each value written under
     * one key is read back under the same key, so both methods must keep using these constants.
     */
    private static final String KEY_SELECTED_CONTACTS = "selected contacts";
    private static final String KEY_CURRENT_PARTICIPANTS = "current participants";
    private static final String KEY_STARTING_PARTICIPANTS = "stating participants";
    private static final String KEY_STARTING_UNKNOWN_PARTICIPANTS = "stating unknown participants";
    private static final String KEY_PARTICIPANTS_COUNT = "participants count";
    protected FragmentActivity activity;
    private ContactsController presenter;
    protected ActionBar actionBar;
    protected ActionBar contactsActionBar;
    protected ViewPager viewPager;
    protected List<PageEntry> pages;
    protected PagesAdapter pagesAdapter;
    /**
     * 0 is the default, 1 picks one phone number, 2 picks several numbers, 3 picks a contact and 4
     * invites friends. onActivityCreated sets it from the intent action. buildPages,
     * setupActionBar, onResume and onPause branch on it.
     */
    protected int listMode;
    protected FragmentManager childFragmentManager;
    protected String[] pageTitles;
    /**
     * Created in onActivityCreated, subscribed in onResume and unsubscribed in onPause. Capability
     * updates are queued through it with scheduleContactCapsUpdate instead of being applied
     * directly.
     */
    protected ContactsListOperationBuffer contactsChangeSubscriber;
    protected TypedValue typedValue;
    /**
     * Maps contact id to the chosen number. Starting participants are added here too, through
     * selectGroupChatParticipants, so the number of new picks is always computed as
     * selectedContacts.size() - startingParticipants.size(); with 3 starting participants and 5
     * entries, 2 are new picks.
     */
    protected HashMap<Long, String> selectedContacts;
    /**
     * Participants given by the activity that match a cached contact, mapped from contact id to
     * number; deselectContact ignores these ids, and getNumbersSelected skips their numbers.
     */
    protected HashMap<Long, String> startingParticipants;
    /**
     * Participant numbers with no cached contact; they only appear as placeholder contacts with id
     * -1 in the drawer and the summary.
     */
    protected HashSet<String> startingUnknownParticipants;
    /**
     * Only set when listMode is 4, where it is limited to 0 to 2. It picks the single page built
     * by buildPages.
     */
    private int inviteFriendsMode;
    private TabHost tabHost;
    private SearchView searchView;
    /**
     * Created once in loadGroupChatParticipants and reused on every reload; it is handed to the
     * participants drawer, which sends it messages that deselect a contact.
     */
    private Handler pageChangeHandler;
    private ParticipantsDrawer participantsDrawer;
    /**
     * Last filter passed to setSearchFilter, kept as given rather than lowercased; selectContact
     * checks it to clear the search after a pick.
     */
    private String searchFilter;
    /**
     * Holds the send-message dialog so that onPause can dismiss it.
     */
    private DialogFragment currentDialog;
    /**
     * Only saved and restored in this class; no other shown code reads it.
     */
    private ArrayList<String> currentParticipants;
    /**
     * Least number of new picks needed before the done action appears and before it returns a
     * result; it is 1 unless the activity supplies a value other than -1.
     */
    private int minContactsNumber;
    /**
     * Only saved and restored in this class.
     */
    private int participantsCount;

    /**
     * Every collection is created here, so the selection methods find non-null maps even before
     * any state is restored. The screen name comes from the application context because the
     * fragment has no activity yet.
     */
    public ContactsListPagerFragment() {
        minContactsNumber = 1;
        typedValue = new TypedValue();
        selectedContacts = new HashMap<>();
        participantsCount = 0;
        screenName = WmcApplication.getContext().getString(R.string.tab_contacts);
        startingParticipants = new HashMap<>();
        startingUnknownParticipants = new HashSet<>();
        presenter = new ContactsController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("ContactsListPagerFragment", "Entered onCreateView...");
        return inflater.inflate(R.layout.contacts_list_pager, container, false);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle on first creation keeps the empty collections from the constructor; a
        // saved bundle replaces all five values written by onSaveInstanceState.
        if (savedInstanceState != null) {
            currentParticipants = savedInstanceState.getStringArrayList(KEY_CURRENT_PARTICIPANTS);
            selectedContacts = (HashMap<Long, String>) savedInstanceState.getSerializable(KEY_SELECTED_CONTACTS);
            startingParticipants = (HashMap<Long, String>) savedInstanceState.getSerializable(KEY_STARTING_PARTICIPANTS);
            startingUnknownParticipants = (HashSet<String>) savedInstanceState.getSerializable(KEY_STARTING_UNKNOWN_PARTICIPANTS);
            participantsCount = savedInstanceState.getInt(KEY_PARTICIPANTS_COUNT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_CURRENT_PARTICIPANTS, currentParticipants);
        outState.putSerializable(KEY_SELECTED_CONTACTS, selectedContacts);
        outState.putSerializable(KEY_STARTING_PARTICIPANTS, startingParticipants);
        outState.putSerializable(KEY_STARTING_UNKNOWN_PARTICIPANTS, startingUnknownParticipants);
        outState.putInt(KEY_PARTICIPANTS_COUNT, participantsCount);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.info("ContactsListPagerFragment", "Entered onActivityCreated...");
        activity = getActivity();
        Intent intent = activity.getIntent();
        // Reset on each call, so any action not matched below leaves the default mode 0.
        listMode = 0;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixvoza.messaging.intent.action.PICK_PHONE_NUMBER".equals(action)) {
                listMode = 1;
            } else if ("com.ixvoza.messaging.intent.action.PICK_MULTI_PHONE_NUMBER".equals(action)) {
                listMode = 2;
            } else if ("com.ixvoza.messaging.intent.action.PICK_CONTACT".equals(action)) {
                listMode = 3;
            } else if ("com.ixvoza.messaging.intent.action.INVITE_FRIENDS".equals(action)) {
                listMode = 4;
                inviteFriendsMode = 0;
                Bundle extras = intent.getExtras();
                // The invite mode extra is accepted only in the range 0 to 2; a value of 5, for
                // example, leaves the mode at 0.
                if (extras != null && extras.containsKey("com.ixvoza.messaging.intent.extra.EXTRA_INVITE_MODE")) {
                    int newMode = extras.getInt("com.ixvoza.messaging.intent.extra.EXTRA_INVITE_MODE", inviteFriendsMode);
                    if (newMode >= 0 && newMode <= 2) {
                        inviteFriendsMode = newMode;
                    }
                }
                // Invite mode 1 starts the contact manager's initial contact load before the pages
                // are built.
                if (inviteFriendsMode == 1) {
                    ContactManager.getInstanceInternal().initialLoadContacts();
                }
            }
        }
        if (activity != null) {
            // Must exist before onResume, which calls subscribeChanges on it unconditionally.
            contactsChangeSubscriber = new ContactsListOperationBuffer();
            this.pageTitles = activity.getResources().getStringArray(R.array.contacts_list_page_titles);
            // This runs on the UI thread, so runOnUiThread runs setUIComponents at once, before
            // the minimum contact number is read below.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContactsListPagerFragment.this.setUIComponents(ContactsListPagerFragment.this.getView(), true);
                }
            });

            //Set the minimum number of contacts to enable the done action
            int minNumber = ((ContactPickerActivity) activity).getMinContactsNumber();
            // -1 from the activity means "no value given", and the default of 1 is kept.
            if (minNumber != -1) {
                this.minContactsNumber = minNumber;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("ContactsListPagerFragment", "Entered onResume...");
        contactsChangeSubscriber.subscribeChanges(this);
        ContactManager.getInstanceInternal().subscribeContactChanges(this);
        // Presenter and capability-update work is skipped in list mode 4 or invite mode 2; onPause
        // uses the same test, so every subscribe here has a matching unsubscribe.
        if (getListMode() != 4 && getInviteFriendsMode() != 2) {
            presenter.resume();
            // A true result means capability updates came in while unsubscribed, so each page's
            // capabilities are refreshed to catch up.
            if (CapabilitiesManager.getInstance().subscribeCapabilitiesUpdatedEvent(this)) {
                Logger.info("ContactsListPagerFragment", "Capability updates occured since last unsubscribe. Contacts list will be refreshed");
                refreshCapabilities();
            }
        }
        // The polling subscription is made in every mode; onEventPollingProgress handles later
        // progress events, and the load below reports a poll that is already running at resume
        // time.
        COMLibApp.comLibInstance().apis().capability().subscribePollingProgressEvent(this, CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);
        if (COMLibApp.comLibInstance().apis().capability().isPollingInProgress(CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS)) {
            COMLibApp.comLibInstance().apis().capability().loadPollingProgress(new CapabilityAPI.CapabilitiesPollingProgressCallback() {
                @Override
                public void onCapabilitiesPollingProgress(CapabilitiesDefinitions.CapabilitiesTech capType, final long total, final long remaining) {
                    // The progress callback may arrive on another thread, so the UI work is posted
                    // to the activity. It is dropped if the fragment is no longer added. With
                    // total 200 and remaining 50 the progress rollout is shown or updated;
                    // remaining 0 hides it and reloads the lists.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.trace("ContactsListPagerFragment", "onCapabilitiesPollingProgress: Total-> " + total + " | Remaining-> " + remaining);
                                if (!isDetached() && isAdded()) {
                                    if (remaining > 0) {
                                        actionBar.showOrUpdateProgressStatusRollout(true, 2, getString(R.string.actionbar_rollout_loading_contacts), ContextCompat.getColor(activity, R.color.vf_dark_black_opacity_60), ContextCompat.getColor(activity, R.color.vf_ab_loading_group_chat_contacts), activity.findViewById(R.id.fr_contacts_list_fragment), null, total, remaining);
                                    } else {
                                        actionBar.hideStatusRollout(true, activity.findViewById(R.id.fr_contacts_list_fragment), null);
                                        onListContactsChanged();
                                    }
                                }
                            }
                        });
                    }
                }
            }, CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("ContactsListPagerFragment", "Entered onPause...");
        // Undoes each subscription made in onResume, using the same mode test for the presenter
        // and capability pair.
        contactsChangeSubscriber.unsubscribe();
        ContactManager.getInstanceInternal().unsubscribeContactChanges(this);
        if (getListMode() != 4 && getInviteFriendsMode() != 2) {
            presenter.pause();
            CapabilitiesManager.getInstance().unsubscribeCapabilitiesUpdatedEvent(this);
        }
        COMLibApp.comLibInstance().apis().capability().unsubscribePollingProgressEvent(this);
        // The dialog is dismissed and forgotten, so no send-message dialog stays open past a
        // pause.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION:
                    // Reached only for a RESULT_OK voice search; an empty or absent result list
                    // leaves the filter as it was.
                    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && !matches.isEmpty()) {
                        // REQUEST_CODE_SEARCH_VOICE_RECOGNITION matches the voice search launches
                        // in this class. Only the first recognition result is used, trimmed, and
                        // focus is cleared.
                        String searchTerm = matches.get(0);
                        setSearchFilter(searchTerm.trim(), true);
                        if (this.actionBar.isSearchVisible()) {
                            this.actionBar.setSearchTerm(searchTerm.trim());
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Builds the pages and adapter, then sets the pager's offscreen limit to the page count so
     * that every page fragment is created and kept alive. The fan-out methods (search, info,
     * capability, back) depend on this, because they reach every page through getPageFragment.
     */
    protected void setUIComponents(final View v, boolean showTab) {
        this.viewPager = (ViewPager) v.findViewById(R.id.vp_contacts_list_pager);
        buildPages();
        this.childFragmentManager = getChildFragmentManager();
        this.pagesAdapter = new PagesAdapter(this.childFragmentManager);
        this.viewPager.setOffscreenPageLimit(this.pagesAdapter.getCount());
        this.viewPager.setAdapter(this.pagesAdapter);
        this.viewPager.setOnPageChangeListener(createPageChangeListener());
        // Maps the activity's initial page id to a position in pages; an id that is not present
        // gives -1, which falls back to page 0.
        int startPage = findPagePosition(((ContactPickerActivity) this.activity).getInitialPage());
        if (startPage > this.pagesAdapter.getCount() || startPage < 0) {
            startPage = 0;
        }
        this.searchView = new SearchView(this.activity);
        this.searchView.setHint(getString(R.string.vf_hint_search));
        this.searchView.setSearchAction(getSearchTextWatcher());
        this.searchView.setCancelAction(getSearchCancelOnClickListener());
        this.searchView.setMicrophoneAction(getSearchMicrophoneOnClickListener());
        this.searchView.hideClearButton();
        // Posted to run after the current UI work, once the adapter is attached. It selects the
        // start page, sets up the action bar and tabs, then marks the starting participants as
        // selected.
        final int pageIndex = startPage;
        new Handler().post(new Runnable() {
            public void run() {
                ContactsListPagerFragment.this.setCurrentPage(pageIndex);
                ContactsListPagerFragment.this.updateTabsVisibility(v, showTab);
                ContactsListPagerFragment.this.selectGroupChatParticipants();
            }
        });
        this.participantsDrawer = (ParticipantsDrawer) v.findViewById(R.id.rl_chat_participants_drawer);
        // Fills startingParticipants before the posted selectGroupChatParticipants runs. So when
        // selectContact adds those ids, the count of new picks stays at or below zero and the slot
        // limit is not reached.
        loadGroupChatParticipants();
        this.participantsDrawer.setOnHideAction(new IAction() {
            @Override
            public void performAction(View v) {

                // When the drawer hides, the line below the action bar is shown only for a single
                // page, where the tab strip is hidden and would not separate the bar from the
                // list.
                if (ContactsListPagerFragment.this.pages.size() < 2) {
                    ContactsListPagerFragment.this.actionBar.animateShowLineBelow(true);
                } else {
                    ContactsListPagerFragment.this.actionBar.animateShowLineBelow(false);
                }
            }

            @Override
            public int getDrawable() {
                return 0;
            }
        });
    }

    /**
     * Each participant number is looked up in the contact cache, and the first match becomes a
     * starting participant keyed by its id. Non-empty numbers with no match become placeholder
     * contacts with id -1 whose name is the number; empty numbers are skipped. The drawer gets the
     * list in Contact's natural order.
     */
    private void loadGroupChatParticipants() {
        List<String> participants = ((ContactPickerActivity) this.activity).getGroupChatParticipants();
        ArrayList<Contact> contacts = new ArrayList();
        if (participants != null) {
            for (String recipient : participants) {
                List<Contact> resultList = ContactManager.getInstanceInternal().getCachedContactsByNumber(recipient);
                if (resultList.size() > 0) {
                    this.startingParticipants.put(resultList.get(0).getId(), recipient);
                    contacts.add(resultList.get(0));
                } else if (!TextUtils.isEmpty(recipient)) {
                    this.startingUnknownParticipants.add(recipient);
                    Contact unknown = new Contact(-1);
                    unknown.addNumber(new PhoneNumber(recipient));
                    unknown.setDisplayName(recipient);
                    contacts.add(unknown);
                }
            }
            Collections.sort(contacts);
        }
        if (this.pageChangeHandler == null) {
            // Each message from the drawer deselects the contact id read from its data. It also
            // posts a resize of the drawer's last row, which runs after the current message is
            // handled.
            this.pageChangeHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ContactsListPagerFragment.this.participantsDrawer.forceResizeLastListElement();
                        }
                    });
                    deselectContact(msg.getData().getLong(null));
                }
            };
        }
        this.participantsDrawer.setContactListParticipantsList(contacts, this, this.pageChangeHandler);
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            // Switching pages hides the soft keyboard opened for the search field.
            public void onPageSelected(int pageIndex) {
                if (ContactsListPagerFragment.this.activity != null && ContactsListPagerFragment.this.searchView != null) {
                    ((InputMethodManager) ContactsListPagerFragment.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ContactsListPagerFragment.this.searchView.findViewById(R.id.et_actionbar_search_text).getWindowToken(), 0);
                }
            }

            public void onPageScrolled(int pageIndex, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int state) {
                // State 0 is the idle scroll state, so the tab follows the pager only after a
                // swipe has settled; the tab listener in setupTabs moves the pager the other way.
                if (ContactsListPagerFragment.this.tabHost != null && state == 0) {
                    ContactsListPagerFragment.this.tabHost.setCurrentTab(ContactsListPagerFragment.this.viewPager.getCurrentItem());
                }
            }
        };
    }

    private void updateTabsVisibility(View v, boolean ignoreTabs) {
        if (ignoreTabs) {
            setupActionBar();
            setupTabs();
            hideContactsActionBar();
        }
        // With fewer than two pages, the tab strip and its divider are removed from the layout.
        if (this.pages.size() < 2) {
            v.findViewById(R.id.pts_contacts_list_pager).setVisibility(View.GONE);
            v.findViewById(R.id.view_tabs_divider).setVisibility(View.GONE);
        }
    }

    private void selectGroupChatParticipants() {
        List<String> participants = ((ContactPickerActivity) this.activity).getGroupChatParticipants();
        if (participants != null) {
            for (String recipient : participants) {
                List<Contact> resultList = ContactManager.getInstanceInternal().getCachedContactsByNumber(recipient);
                if (resultList.size() > 0) {
                    selectContact(resultList.get(0).getId(), recipient);
                }
            }
        }
    }

    /**
     * Page order comes from one of three sources. Invite mode 4 gives one page (mode 0 uses page
     * 1, mode 1 uses page 4, mode 2 uses page 5). Otherwise the activity's own pages are used.
     * Failing those, the enabled default tabs in the order 0, 2, 6, 1 are used, which with
     * isTabEnabled gives pages 6 then 1.
     */
    private void buildPages() {
        this.pages = new ArrayList();
        if (listMode == 4) {
            switch (inviteFriendsMode) {
                case 0:
                    this.pages.add(createPage(1));
                    return;
                case 1:
                    this.pages.add(createPage(4));
                    return;
                case 2:
                    this.pages.add(createPage(5));
                    return;
                default:
                    return;
            }
        }
        if ((this.activity instanceof ContactPickerActivity) && ((ContactPickerActivity) this.activity).isPagesSet()) {
            Iterator it = ((ContactPickerActivity) this.activity).getPages().iterator();
            while (it.hasNext()) {
                // IntentCreator hands the pages over as filters, IntentUtils as their numbers.
                Object page = it.next();
                this.pages.add(createPage(page instanceof ContactsListFilter ? ((ContactsListFilter) page).ordinal() : ((Integer) page).intValue()));
            }
            // An empty page list from the activity falls through to the default tabs, so at least
            // one default page is tried.
            if (!this.pages.isEmpty()) {
                return;
            }
        }
        if (isTabEnabled(0)) {
            this.pages.add(createPage(0));
        }
        if (isTabEnabled(2)) {
            this.pages.add(createPage(2));
        }
        if (isTabEnabled(6)) {
            this.pages.add(createPage(6));
        }
        if (isTabEnabled(1)) {
            this.pages.add(createPage(1));
        }
    }

    /**
     * The page id indexes the title array directly; an id past its end gets an empty title.
     * Html.fromHtml turns the markup in the resource into plain text, and PageEntry then
     * uppercases it.
     */
    private PageEntry createPage(int pageId) {
        Spanned pageTitle;
        if (pageId < this.pageTitles.length) {
            pageTitle = Html.fromHtml(this.pageTitles[pageId]);
        } else {
            pageTitle = Html.fromHtml("");
        }
        return new PageEntry(pageId, pageTitle.toString());
    }

    /**
     * buildPages only asks about ids 0, 2, 6 and 1, and ids 0 and 2 are disabled, so the default
     * pages are 6 and 1; ids outside 0 to 9 are disabled.
     */
    private boolean isTabEnabled(int tabId) {
        switch (tabId) {
            case 0:
                return false;
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return true;
            case 4:
                return true;
            case 5:
                return true;
            case 6:
                return true;
            case 7:
                return true;
            case 8:
                return true;
            case 9:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the position of the first page with the given id, or -1 when no page has it.
     */
    private int findPagePosition(int pageId) {
        for (int i = 0; i < this.pages.size(); i++) {
            if (this.pages.get(i).pageId == pageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes over the activity's shared action bar and removes any actions left from before. The
     * list mode decides what is added: mode 1 gets the send-message action, mode 2 the done or
     * empty action through checkSelectionActionBar, mode 3 a search action, and every other mode
     * has its actions hidden.
     */
    private void setupActionBar() {
        if (this.activity != null && isAdded()) {
            this.actionBar = (ActionBar) this.activity.findViewById(R.id.ab_actionbar);
            if (this.actionBar != null) {
                configureActionBarDefaults();
                if (this.actionBar.getActionsNumber() > 0) {
                    this.actionBar.removeAllActions();
                }
                this.actionBar.setActionListMaxLines(2);
                this.actionBar.showLineBelow(false);
                if (this.pages.size() < 2) {
                    this.actionBar.showLineBelow(true);
                } else {
                    this.actionBar.showLineBelow(false);
                }
                this.actionBar.setDisplayShowTitleEnabled(true);
                this.actionBar.setTitle(resolveTitle());
                if (this.listMode == 1) {
                    this.actionBar.addAction(createSendMessageAction());
                } else if (this.listMode == 2) {
                    checkSelectionActionBar(false, false);
                } else if (this.listMode == 3) {
                    this.actionBar.addAction(new IAction() {
                        @Override
                        public void performAction(View v) {
                            // Mode 3 searches through the action bar's own search view rather than
                            // the SearchView built in setUIComponents. Spoken results come back
                            // through onActivityResult with the same request code.
                            ContactsListPagerFragment.this.actionBar.showSearchView(ContactsListPagerFragment.this.getString(R.string.vf_hint_search), new ActionBar.OnSearchUpdateListener() {
                                @Override
                                public void onTextChanged(String text) {
                                    ContactsListPagerFragment.this.setSearchFilter(text, false);
                                }

                                @Override
                                public void startVoiceRecognition() {
                                    if (ContactsListPagerFragment.this.activity != null) {
                                        Intent intent = IntentUtils.startVoiceRecognition(ContactsListPagerFragment.this.activity.getString(R.string.vf_hint_search));
                                        ContactsListPagerFragment.this.startActivityForResult(intent, Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION);
                                    }
                                }
                            });
                        }

                        @Override
                        public int getDrawable() {
                            return WmcApplication.getAttributeId(R.attr.actionBarSearchIcon);
                        }
                    });
                } else {
                    this.actionBar.hideActions();
                }
            }
        }
    }

    /**
     * Sets a back button that finishes the activity. updateParticipantsSummary calls this again
     * after replacing the action list, so these display flags are restored.
     */
    private void configureActionBarDefaults() {
        if (this.actionBar != null) {
            this.actionBar.setDisplayShowHomeEnabled(false);
            this.actionBar.setDisplayHomeAsUpEnabled(false);
            this.actionBar.setDisplayShowBackEnabled(true);
            this.actionBar.setDisplayShowTitleEnabled(true);
            this.actionBar.setDisplayShowTitleIconEnabled(false);
            this.actionBar.setDisplayShowSubtitleEnabled(false);
            this.actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
            this.actionBar.setBackAction(createBackAction());
        }
    }

    private void setActionBarTitle(String title) {
        if (this.actionBar != null) {
            this.actionBar.setDisplayShowBackEnabled(true);
            this.actionBar.setDisplayShowTitleEnabled(true);
            this.actionBar.setTitle(title);
        }
    }

    /**
     * Uses the activity's picker title, falling back to the string named by a theme attribute when
     * that title is null or empty. This overwrites the shared typedValue, which other action-bar
     * code also reads.
     */
    private String resolveTitle() {
        String title = ((ContactPickerActivity) this.activity).getPickerTitle();
        if (title == null || title.length() <= 0) {
            this.activity.getTheme().resolveAttribute(R.attr.actionBarSingleContactText, this.typedValue, true);
            return getString(this.typedValue.resourceId);
        }
        return title;
    }

    /**
     * Each tab's tag is its page id as a string. The change listener parses the tag back and moves
     * the pager to the position with that id, the reverse of the sync in onPageScrollStateChanged.
     * With fewer than two pages the tab wrapper is hidden and no tabs are added.
     */
    private void setupTabs() {
        int i = 0;
        if (this.activity != null) {
            this.tabHost = (TabHost) this.activity.findViewById(android.R.id.tabhost);
            if (this.tabHost != null) {
                this.tabHost.setup();
                if (this.pages.size() < 2) {
                    this.activity.findViewById(R.id.ll_tabs_wrapper).setVisibility(View.GONE);
                    this.tabHost.setVisibility(View.GONE);
                    return;
                }
                TabWidget tw = (TabWidget) this.activity.findViewById(android.R.id.tabs);
                LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                while (i < this.pages.size()) {
                    PageEntry page = this.pages.get(i);
                    TabHost.TabSpec ts = this.tabHost.newTabSpec(String.valueOf(page.pageId));
                    View tabContent = inflater.inflate(R.layout.tab_content, tw, false);
                    // -1 is MATCH_PARENT; each tab gets weight 0.5, so the tabs share the widget's
                    // width equally.
                    tabContent.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 0.5f));
                    ((TextView) tabContent.findViewById(R.id.tv_tab_name)).setText(page.title);
                    // The last tab hides its splitter, so separators appear only between tabs.
                    if (i == this.pages.size() - 1) {
                        tabContent.findViewById(R.id.tv_tab_splitter).setVisibility(View.GONE);
                    }
                    ts.setIndicator(tabContent);
                    ts.setContent(new ContactsTabContentFactory(this.activity));
                    this.tabHost.addTab(ts);
                    i++;
                }
                // setCurrentPage ran earlier in the same posted runnable, so the initial tab
                // matches the pager's start page.
                this.tabHost.setCurrentTab(this.viewPager.getCurrentItem());
                updateTabColors();
                this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    public void onTabChanged(String tabId) {
                        ContactsListPagerFragment.this.updateTabColors();
                        for (int i = 0; i < ContactsListPagerFragment.this.pages.size(); i++) {
                            if (ContactsListPagerFragment.this.pages.get(i).pageId == Integer.parseInt(tabId)) {
                                ContactsListPagerFragment.this.setCurrentPage(i);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Tab views are read by page position, which holds because setupTabs adds tabs in page order.
     * The current tab is drawn red and the others grey.
     */
    private void updateTabColors() {
        for (int i = 0; i < this.pages.size(); i++) {
            View v = this.tabHost.getTabWidget().getChildTabViewAt(i);
            if (i == this.tabHost.getCurrentTab()) {
                ((TextView) v.findViewById(R.id.tv_tab_name)).setTextColor(ContextCompat.getColor(this.activity, R.color.vf_red_live));
            } else {
                ((TextView) v.findViewById(R.id.tv_tab_name)).setTextColor(ContextCompat.getColor(this.activity, R.color.vf_clean_grey));
            }
        }
    }

    /**
     * false switches pages without a smooth scroll animation.
     */
    private void setCurrentPage(int pageIndex) {
        this.viewPager.setCurrentItem(pageIndex, false);
    }

    private IAction createBackAction() {
        return new IAction() {
            @Override
            public void performAction(View v) {
                ((AbstractFragActivity) ContactsListPagerFragment.this.activity).setIgnorePauseApplication(true);
                ContactsListPagerFragment.this.activity.finish();
            }

            @Override
            public int getDrawable() {
                return ContactsListPagerFragment.this.typedValue.resourceId;
            }
        };
    }

    /**
     * The OK button handles three cases: an empty entry shows a warning toast; a valid number is
     * returned as the picker result and the activity finishes; any other number shows the second
     * entry of the message array. The dialog is kept in currentDialog so that onPause dismisses
     * it.
     */
    private IAction createSendMessageAction() {
        return new IAction() {
            @Override
            public void performAction(View v) {
                FragmentManager fm = ContactsListPagerFragment.this.activity.getSupportFragmentManager();
                String title;
                if (((ContactPickerActivity) ContactsListPagerFragment.this.activity).isSendMessage()) {
                    title = ContactsListPagerFragment.this.activity.getString(R.string.dialog_send_message_title);
                    // Resolves the theme attribute into the shared typedValue; the dialog built
                    // below does not read it.
                    ContactsListPagerFragment.this.activity.getTheme().resolveAttribute(R.attr.customDialogSendMessage, ContactsListPagerFragment.this.typedValue, true);
                } else {
                    title = ContactsListPagerFragment.this.activity.getString(R.string.enter_a_number);
                }
                DialogConfig dialogCfg = new DialogConfig.Builder(0, 2).dialogId("Send message").title(title).viewType(2).addButton(ContactsListPagerFragment.this.activity.getString(R.string.dialog_ok), 0, new SelectionListener() {
                    public void onSelection(DialogFragment dialog) {
                        String recipient = ((CustomButtonDialog) dialog).getEditTextValue();
                        if (TextUtils.isEmpty(recipient)) {
                            Toast.makeText(ContactsListPagerFragment.this.activity, ContactsListPagerFragment.this.getString(R.string.dialog_msisdn_warn), Toast.LENGTH_SHORT).show();
                        } else if (PhoneNumberUtils.isValidNumber(recipient)) {
                            // The typed number is turned into a URI by the library's builder and
                            // wrapped by IntentUtils as a single-number picker result.
                            ContactsListPagerFragment.this.activity.setResult(Activity.RESULT_OK, IntentUtils.phoneNumberPickerResult(COMLibApp.comLibInstance().uri().builder(recipient).build()));
                            ((AbstractFragActivity) ContactsListPagerFragment.this.activity).setIgnorePauseApplication(true);
                            ContactsListPagerFragment.this.activity.finish();
                        } else {
                            Toast.makeText(ContactsListPagerFragment.this.activity, ContactsListPagerFragment.this.getResources().getStringArray(R.array.dialog_msisdn_message)[1], Toast.LENGTH_SHORT).show();
                        }
                    }
                }).addButton(ContactsListPagerFragment.this.activity.getString(R.string.dialog_cancel), 2, new SelectionListener() {
                    public void onSelection(DialogFragment dialog) {
                        dialog.dismiss();
                    }
                }).build();
                ContactsListPagerFragment.this.currentDialog = new CustomButtonDialog(dialogCfg);
                ContactsListPagerFragment.this.currentDialog.show(fm, "send_message_dialog");
            }

            @Override
            public int getDrawable() {
                // The icon attribute is resolved into the shared typedValue on each call, and its
                // resource id is returned.
                ContactsListPagerFragment.this.activity.getTheme().resolveAttribute(R.attr.actionBarSendMessageIcon, ContactsListPagerFragment.this.typedValue, true);
                return ContactsListPagerFragment.this.typedValue.resourceId;
            }
        };
    }

    private void hideContactsActionBar() {
        ActionBar abMyInfo = (ActionBar) this.activity.findViewById(R.id.ab_contacts_actionbar);
        if (abMyInfo != null) {
            abMyInfo.setVisibility(View.GONE);
        }
    }

    /**
     * applyChanges filters the lists after typing has paused for 500 ms, while onTextChanged
     * updates the page icons on every change without waiting.
     */
    public DelayedTextWatcher getSearchTextWatcher() {
        return new DelayedTextWatcher(500, new ITextWatcherListener() {
            @Override
            public void applyChanges(String text) {
                ContactsListPagerFragment.this.setSearchFilter(text, false);
            }

            @Override
            public void onTextChanged(String text) {
                updateSearchIcons(text);
            }

            @Override
            public void onInvalidPasteDetected() {
                if (ContactsListPagerFragment.this.activity != null) {
                    Toast.makeText(ContactsListPagerFragment.this.activity, R.string.unable_perform_action, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public View.OnClickListener getSearchCancelOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing passes a null filter, which hides the clear button and resets every
                // page; the contacts action bar hidden in setup is shown again.
                ContactsListPagerFragment.this.clearSearchFilter();
                if (ContactsListPagerFragment.this.contactsActionBar != null) {
                    ContactsListPagerFragment.this.contactsActionBar.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    public View.OnClickListener getSearchMicrophoneOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentUtils.startVoiceRecognition(getString(R.string.vf_hint_search));
                ContactsListPagerFragment.this.startActivityForResult(intent, Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION);
            }
        };
    }

    /**
     * The raw text is stored, and a lowercased copy in the default locale goes to every page.
     * Non-current pages, and all pages when clearFocus is true, are told to drop focus. For
     * example, with pages 0 and 1, page 1 current and clearFocus false, page 0 gets true and page
     * 1 gets false.
     */
    protected void setSearchFilter(String filter, boolean clearFocus) {
        this.searchFilter = filter;
        String filterLowercase = filter == null ? null : filter.toLowerCase();
        if (TextUtils.isEmpty(filterLowercase)) {
            if (this.searchView.isClearButtonVisible()) {
                this.searchView.hideClearButton();
            }
        } else {
            this.searchView.showClearButton();
        }
        if (this.pagesAdapter != null) {
            for (int page = 0; page < this.pagesAdapter.getCount(); page++) {
                ContactsListFragment fragment = getPageFragment(page);
                if (fragment != null) {
                    fragment.setContactsSearchFilter(filterLowercase, clearFocus || this.viewPager.getCurrentItem() != page);
                }
            }
        }
    }

    /**
     * Same fan-out as setSearchFilter, but only updates each page's search icons and text; the
     * unfiltered text is passed through unchanged.
     */
    private void updateSearchIcons(String filter) {
        if (this.pagesAdapter != null) {
            for (int page = 0; page < this.pagesAdapter.getCount(); page++) {
                ContactsListFragment fragment = getPageFragment(page);
                if (fragment != null) {
                    fragment.updateSearchViewIconsAndText(filter, this.viewPager.getCurrentItem() != page);
                }
            }
        }
    }

    private void clearSearchFilter() {
        setSearchFilter(null, true);
    }

    public boolean isStartingParticipant(long contactId) {
        return this.startingParticipants.containsKey(contactId);
    }

    public boolean isContactSelected(long contactId) {
        return this.selectedContacts.containsKey(contactId);
    }

    /**
     * Starting participants are never removed. For any other id, the entry is removed if present,
     * the action bar is rebuilt as a deselect (which may animate in the empty action), and every
     * page redraws that contact's row.
     */
    public void deselectContact(long contactId) {
        if (!this.startingParticipants.containsKey(contactId)) {
            if (this.selectedContacts.containsKey(contactId)) {
                this.selectedContacts.remove(contactId);
            }
            checkSelectionActionBar(false, true);
            applyInfoChanges(contactId);
        }
    }

    /**
     * The "%1$d" placeholder in the warning string is replaced by hand with the configured maximum
     * group size.
     */
    private void showMaxParticipantsWarning() {
        int mMAX_PARTICIPANTS = ConfigurationCache2.getInstance().getMaxGroupChatSize();
        Toast.makeText(this.activity, getString(R.string.group_chat_max_participants_warning).replace("%1$d", "" + mMAX_PARTICIPANTS), Toast.LENGTH_SHORT).show();
    }

    /**
     * A null number is accepted; a non-null number that fails validation opens the
     * invalid-recipient dialog instead. The limit counts new picks only, and -1 slots means no
     * limit. For example, with 2 slots, 1 starting participant and 3 entries, 3 - 1 = 2 >= 2 shows
     * the warning. After a pick, an active search is cleared so the full list returns.
     */
    public void selectContact(long contactId, String phoneNumber) {
        if (phoneNumber == null || PhoneNumberUtils.isValidNumber(phoneNumber)) {
            int maxSelected = ((ContactPickerActivity) this.activity).getAvailableSlots();
            if (this.selectedContacts.size() - this.startingParticipants.size() >= maxSelected && maxSelected != -1) {
                showMaxParticipantsWarning();
                return;
            }
            this.selectedContacts.put(contactId, phoneNumber);
            checkSelectionActionBar(true, false);
            applyInfoChanges(contactId);
            if (!TextUtils.isEmpty(this.searchFilter)) {
                clearSearchFilter();
                return;
            }
            return;
        }
        showInvalidRecipientsDialog();
    }

    /**
     * Builds the URIs returned or invited by the done action. A number is skipped when it equals a
     * starting participant's number or fails validation, so only new picks are returned.
     */
    protected HashSet<URI> getNumbersSelected() {
        URI uri;
        HashSet<URI> numbers = new HashSet();
        for (String number : this.selectedContacts.values()) {
            if (!(numbers.contains(number) || this.startingParticipants.containsValue(number) || !PhoneNumberUtils.isValidNumber(number))) {
                uri = COMLibApp.comLibInstance().uri().builder(number).build();
                numbers.add(uri);
            }
        }
        return numbers;
    }

    /**
     * The dialog is persistent, so its OK handler removes it from the fragment manager as well as
     * dismissing it. Showing is posted to the UI thread, so callers off that thread can use this.
     */
    private void showInvalidRecipientsDialog() {

        final DialogConfig dialogConfig = new DialogConfig.Builder(0, 2).dialogId("Invalid contact").title(activity.getString(R.string.dialog_invalid_recipients)).message(activity.getString(R.string.dialog_invalid_recipient_single)).persistent(true).addButton(getString(R.string.dialog_ok), 0, new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialog) {
                dialog.dismiss();
                // Persistent dialogs have to be removed from the fragment manager explicitly
                ContactsListPagerFragment.this.activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
        }).build();

        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = ContactsListPagerFragment.this.activity.getSupportFragmentManager();
                    new CustomButtonDialog(dialogConfig).show(fm, "not_allowed");
                }
            });
        }
    }

    /**
     * Rebuilds the title and summary, then swaps in one action. When the first page's id is 8 no
     * action is added. If new picks are below the minimum (or zero), an empty action is shown,
     * with a pop-in animation only when a deselect just reached zero picks. Otherwise the done
     * action is shown, animated only when a select just made exactly one pick. With a minimum of
     * 2, one pick shows the empty action, and the second pick shows done without animation.
     */
    protected void checkSelectionActionBar(boolean fromSelect, boolean fromDeselect) {
        if (this.actionBar != null) {
            updateSelectionActionBar();
            this.actionBar.removeAllActions();
            AnimatorSet animatorSet = new AnimatorSet();
            // Scales from 0 to 1 over 200 ms with an overshoot; addAction is given this set only
            // for the two animated cases below.
            animatorSet.playTogether(ObjectAnimator.ofFloat(null, "scaleX", new float[]{0.0f, 1.0f}), ObjectAnimator.ofFloat(null, "scaleY", new float[]{0.0f, 1.0f}));
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new OvershootInterpolator());
            if (this.pages.get(0).pageId == 8) {
                return;
            }
            if (this.selectedContacts.size() == this.startingParticipants.size() || this.selectedContacts.size() - this.startingParticipants.size() < this.minContactsNumber) {
                if (fromDeselect && this.selectedContacts.size() - this.startingParticipants.size() == 0) {
                    this.actionBar.addAction(createEmptyAction(), animatorSet);
                } else {
                    this.actionBar.addAction(createEmptyAction());
                }
            } else if (fromSelect && this.selectedContacts.size() - this.startingParticipants.size() == 1) {
                this.actionBar.addAction(createDoneAction(), animatorSet);
            } else {
                this.actionBar.addAction(createDoneAction());
            }
        }
    }

    /**
     * With nothing selected, the plain title returns, the participant list is removed and an open
     * drawer is hidden. Otherwise the title is blanked and the summary list takes its place.
     */
    private void updateSelectionActionBar() {
        String title = resolveTitle();
        if (this.selectedContacts.isEmpty()) {
            setActionBarTitle(title);
            this.actionBar.removeActionList();
            if (this.participantsDrawer.isVisible()) {
                this.participantsDrawer.hide(false);
                return;
            }
            return;
        }
        setActionBarTitle("");
        updateParticipantsSummary();
    }

    /**
     * Builds a comma-separated list of first names. Starting participants (unknown placeholders
     * plus cached starting contacts) come first, then sorted new picks. The new picks are coloured
     * from selectedLength on. For starting Ann and Bob plus new pick Cy, the text is "Ann, Bob,
     * Cy", with "Cy" and " (3)" in the accent colour. The count is coloured only when there are
     * new picks.
     */
    private void updateParticipantsSummary() {
        if (this.actionBar != null) {
            Contact contact;
            Iterator it;
            String title = resolveTitle();
            SpannableStringBuilder contactsSelectedString = new SpannableStringBuilder();
            ArrayList<Contact> startingParticipantsList = new ArrayList();
            Iterator iterator = this.startingUnknownParticipants.iterator();
            while (iterator.hasNext()) {
                String unknownParticipant = (String) iterator.next();
                Contact unknownContact = new Contact(-1);
                unknownContact.addNumber(new PhoneNumber(unknownParticipant));
                unknownContact.setDisplayName(unknownParticipant);
                startingParticipantsList.add(unknownContact);
            }
            iterator = this.startingParticipants.keySet().iterator();
            while (iterator.hasNext()) {
                long id = ((Long) iterator.next()).longValue();
                // The cache lookup result is added unchecked, so this list can hold null; the null
                // checks in the append loop below skip such entries.
                startingParticipantsList.add(ContactManager.getInstanceInternal().getCachedContactById(id));
            }
            ArrayList<Contact> auxParticipants = new ArrayList();
            iterator = this.selectedContacts.keySet().iterator();
            while (iterator.hasNext()) {
                long id = ((Long) iterator.next()).longValue();
                if (!this.startingParticipants.containsKey(Long.valueOf(id))) {
                    contact = ContactManager.getInstanceInternal().getCachedContactById(id);
                    if (contact != null) {
                        auxParticipants.add(contact);
                    }
                }
            }
            // Sorting compares elements, so a null entry makes it throw; the failure is logged and
            // the list keeps its insertion order.
            try {
                Collections.sort(startingParticipantsList);
            } catch (NullPointerException e) {
                Logger.debug("ContactsListPagerFragment", "Error sorting contacts");
            }
            try {
                Collections.sort(auxParticipants);
            } catch (Exception e2) {
                Logger.debug("ContactsListPagerFragment", "Error sorting contacts");
            }
            it = startingParticipantsList.iterator();
            while (it.hasNext()) {
                contact = (Contact) it.next();
                if (contact != null) {
                    contactsSelectedString.append(contact.getFirstName());
                    if (it.hasNext() || auxParticipants.size() != 0) {
                        contactsSelectedString.append(", ");
                    }
                }
            }
            int selectedLength = contactsSelectedString.length();
            it = auxParticipants.iterator();
            while (it.hasNext()) {
                contact = (Contact) it.next();
                if (contact != null) {
                    contactsSelectedString.append(contact.getFirstName());
                    if (it.hasNext()) {
                        contactsSelectedString.append(", ");
                    }
                }
            }
            this.activity.getTheme().resolveAttribute(R.attr.actionBarContactListColor, this.typedValue, true);
            // The same resolved colour is used for both spans. Flag 33 is
            // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does not take the colour.
            contactsSelectedString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.activity, this.typedValue.resourceId)), selectedLength, contactsSelectedString.length(), 33);
            SpannableStringBuilder cSString = new SpannableStringBuilder(" (" + (startingParticipantsList.size() + auxParticipants.size()) + ")");
            if (auxParticipants.size() != 0) {
                cSString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.activity, this.typedValue.resourceId)), 0, cSString.length(), 33);
            }
            this.participantsDrawer.updateContactListParticipantsList(auxParticipants);
            // Tapping the participant list toggles the drawer. Opening it first hides the keyboard
            // raised by the search field, then shows the line below the action bar.
            this.actionBar.setActionList(new IAction() {
                @Override
                public void performAction(View view) {

                    if (ContactsListPagerFragment.this.participantsDrawer.isVisible()) {
                        ContactsListPagerFragment.this.participantsDrawer.hide();
                    } else {
                        ContactsListPagerFragment.this.participantsDrawer.requestFocus();

                        if (ContactsListPagerFragment.this.activity != null && ContactsListPagerFragment.this.searchView != null) {
                            ((InputMethodManager) ContactsListPagerFragment.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ContactsListPagerFragment.this.searchView.findViewById(R.id.et_actionbar_search_text).getWindowToken(), 0);
                        }
                        ContactsListPagerFragment.this.participantsDrawer.show();
                        ContactsListPagerFragment.this.actionBar.animateShowLineBelow(true);
                    }
                }

                @Override
                public int getDrawable() {
                    return 0;
                }
            }, title, contactsSelectedString, cSString, false);
            configureActionBarDefaults();
        }
    }

    /**
     * Recomputes the returned numbers on tap and does nothing unless there are at least
     * minContactsNumber of them. When the intent carries the batch-invites extra, invites are sent
     * directly instead of returning a result; either way the keyboard is hidden and the activity
     * finishes.
     */
    private ITextAction createDoneAction() {
        return new ITextAction() {
            @Override
            public void performAction(View v) {
                HashSet<URI> numbers = ContactsListPagerFragment.this.getNumbersSelected();
                Logger.debug("ContactsListPagerFragment", "Numbers selected: " + numbers);
                if (numbers.size() >= ContactsListPagerFragment.this.minContactsNumber) {
                    View view = ContactsListPagerFragment.this.activity.getCurrentFocus();
                    if (view != null) {
                        ((InputMethodManager) ContactsListPagerFragment.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    if (ContactsListPagerFragment.this.activity.getIntent() != null && ContactsListPagerFragment.this.activity.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES", false)) {
                        BatchInvitesManager.getInstance().sendInvites(numbers, true, true);
                    } else {
                        ContactsListPagerFragment.this.activity.setResult(Activity.RESULT_OK, IntentUtils.multiPhoneNumberPickerResult(numbers));
                    }
                    ((AbstractFragActivity) ContactsListPagerFragment.this.activity).setIgnorePauseApplication(true);
                    ContactsListPagerFragment.this.activity.finish();
                }
            }

            @Override
            public int getDrawable() {
                return 0;
            }

            @Override
            public Drawable getBackgroundDrawable() {
                return null;
            }

            @Override
            public String getText() {
                return ((ContactPickerActivity) ContactsListPagerFragment.this.activity).getActionBarActionTitle();
            }

            @Override
            public int getTextColor() {
                return ContextCompat.getColor(ContactsListPagerFragment.this.activity, R.color.vf_red_live);
            }
        };
    }

    /**
     * Shows the same label as the done action in black, and tapping it does nothing;
     * checkSelectionActionBar uses it while too few contacts are picked.
     */
    private ITextAction createEmptyAction() {
        return new ITextAction() {
            @Override
            public void performAction(View v) {
            }

            @Override
            public int getDrawable() {
                return 0;
            }

            @Override
            public Drawable getBackgroundDrawable() {
                return null;
            }

            @Override
            public String getText() {
                return ((ContactPickerActivity) ContactsListPagerFragment.this.activity).getActionBarActionTitle();
            }

            @Override
            public int getTextColor() {
                return ContextCompat.getColor(ContactsListPagerFragment.this.activity, R.color.vf_clean_black);
            }
        };
    }

    /**
     * Passes the changed ids to every page fragment that exists; pages whose fragment is not found
     * are skipped.
     */
    public void applyInfoChanges(Set<Long> contactIds) {
        if (this.pagesAdapter != null) {
            for (int page = 0; page < this.pagesAdapter.getCount(); page++) {
                ContactsListFragment fragment = getPageFragment(page);
                if (fragment != null) {
                    fragment.applyInfoChanges(contactIds);
                }
            }
        }
    }

    /**
     * Deletion events are moved onto the UI thread; a deleted starting participant stays, because
     * deselectContact ignores those ids.
     */
    public void onContactDeleted(final long id) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ContactsListPagerFragment.this.deselectContact(id);
                }
            });
        }
    }

    /**
     * These listener methods have empty or constant bodies here; selection goes through
     * selectContact(long, String) and deselectContact instead, and toggleContactSelected always
     * reports false.
     */
    public void setContactPhotos(long id) {
    }

    public boolean toggleContactSelected(long contactId, String number) {
        return false;
    }

    public void selectContactNumber(String number) {
    }

    public void selectContact(Contact contact) {
    }

    /**
     * Ignores the given id and contact and reloads every eligible page.
     */
    public void refreshContact(long id, Contact contact) {
        onListContactsChanged();
    }

    /**
     * Only pages whose list filter passes ContactUtils.fromAndroid reload their contacts; the
     * other pages are left as they are.
     */
    public void onListContactsChanged() {
        if (this.pagesAdapter != null) {
            for (int page = 0; page < this.pagesAdapter.getCount(); page++) {
                ContactsListFragment fragment = getPageFragment(page);
                if (fragment != null && ContactUtils.fromAndroid(fragment.getListFilter())) {
                    fragment.onContactsChanged();
                }
            }
        }
    }

    /**
     * The starting maps are cleared first because loadGroupChatParticipants only adds to them. The
     * cache may now match participant numbers to different contacts. selectedContacts is left as
     * it is.
     */
    public void onContactsChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ContactsListPagerFragment.this.startingParticipants.clear();
                    ContactsListPagerFragment.this.startingUnknownParticipants.clear();
                    ContactsListPagerFragment.this.loadGroupChatParticipants();
                    ContactsListPagerFragment.this.updateSelectionActionBar();
                }
            });
        }
    }

    /**
     * Rebuilds the starting participants in the same way as onContactsChanged, because a new
     * contact may now match a participant's number.
     */
    public void onContactAdded(Contact contact) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ContactsListPagerFragment.this.startingParticipants.clear();
                    ContactsListPagerFragment.this.startingUnknownParticipants.clear();
                    ContactsListPagerFragment.this.loadGroupChatParticipants();
                    ContactsListPagerFragment.this.updateSelectionActionBar();
                }
            });
        }
    }

    /**
     * Updates are ignored until the control manager reports registration. A number with no cached
     * contact is dropped; otherwise all matching contact ids are queued in the buffer rather than
     * applied at once.
     */
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        if (ControlManager.getInstance().isRegistered()) {
            List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(capabilities.getNumber());
            if (!contacts.isEmpty()) {
                HashSet<Long> contactIds = new HashSet();
                for (Contact contact : contacts) {
                    contactIds.add(contact.getId());
                }
                this.contactsChangeSubscriber.scheduleContactCapsUpdate(contactIds);
            }
        }
    }

    /**
     * Collects the ids for the whole batch into one set and schedules it once; the set may be
     * empty when no number matches a cached contact.
     */
    public void onCapabilitiesListUpdate(List<Capabilities> capabilities) {
        if (ControlManager.getInstance().isRegistered()) {
            Set<Long> ids = new HashSet();
            for (Capabilities caps : capabilities) {
                List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(caps.getNumber());
                if (!contacts.isEmpty()) {
                    for (Contact contact : contacts) {
                        ids.add(contact.getId());
                    }
                }
            }
            this.contactsChangeSubscriber.scheduleContactCapsUpdate(ids);
        }
    }

    /**
     * A page whose fragment is missing, or whose filter is still -1, reschedules the whole id set
     * through the buffer. With three pages and one not ready, the set is applied to the ready
     * pages that pass fromAndroid and queued once more.
     */
    public void applyCapabilityChanges(Set<Long> contactIds) {
        if (this.pagesAdapter != null) {
            for (int page = 0; page < this.pagesAdapter.getCount(); page++) {
                ContactsListFragment fragment = getPageFragment(page);
                if (fragment != null && fragment.getListFilter() != -1) {
                    if (ContactUtils.fromAndroid(fragment.getListFilter())) {
                        fragment.applyCapabilityChanges(contactIds);
                    }
                } else {
                    Logger.warn("ContactsListPagerFragment", "Fragment is not fully initialized. Rescheduling capabilities update for " + contactIds.size() + " contacts");
                    this.contactsChangeSubscriber.scheduleContactCapsUpdate(contactIds);
                }
            }
        }
    }

    /**
     * Asks each eligible page to reload capabilities; onResume uses this after updates were missed
     * while unsubscribed.
     */
    public void refreshCapabilities() {
        if (this.pagesAdapter != null) {
            for (int page = 0; page < this.pagesAdapter.getCount(); page++) {
                ContactsListFragment fragment = getPageFragment(page);
                if (fragment != null && ContactUtils.fromAndroid(fragment.getListFilter())) {
                    fragment.refreshCapabilities();
                }
            }
        }
    }

    // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
    private ContactsListFragment getPageFragment(int page) {
        return (ContactsListFragment) this.childFragmentManager.findFragmentByTag("android:switcher:" + this.viewPager.getId() + ":" + page);
    }

    public int getListMode() {
        return this.listMode;
    }

    public int getInviteFriendsMode() {
        return this.inviteFriendsMode;
    }

    /**
     * Wraps one id in a set so that single-contact changes use the same per-page fan-out.
     */
    public void applyInfoChanges(long contactId) {
        Set<Long> contactIds = new HashSet();
        contactIds.add(contactId);
        applyInfoChanges(contactIds);
    }

    /**
     * Live polling events take the same path as the load callback in onResume: they are moved onto
     * the UI thread, ignored once the fragment is gone, shown as progress while contacts remain,
     * and reload the lists at zero.
     */
    public void onEventPollingProgress(CapabilitiesDefinitions.CapabilitiesTech capType, final long total, final long remaining) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.trace("ContactsListPagerFragment", "onEventPollingProgress: Total-> " + total + " | Remaining-> " + remaining);
                    if (isDetached() || !isAdded()) {
                        return;
                    }
                    if (remaining > 0) {
                        actionBar.showOrUpdateProgressStatusRollout(true, 2, getString(R.string.actionbar_rollout_loading_contacts), ContextCompat.getColor(activity, R.color.vf_dark_black_opacity_60), ContextCompat.getColor(activity, R.color.vf_ab_loading_group_chat_contacts), activity.findViewById(R.id.fr_contacts_list_fragment), null, total, remaining);
                    } else {
                        actionBar.hideStatusRollout(true, activity.findViewById(R.id.fr_contacts_list_fragment), null);
                        onListContactsChanged();
                    }
                }
            });
        }
    }

    /**
     * A participant is refused when any selected number matches it under PhoneNumberUtils.sameAs;
     * with nothing selected, every participant is allowed.
     */
    public boolean isGroupChatParticipantAllowed(String participant) {
        if (!this.selectedContacts.isEmpty()) {
            for (String phone : this.selectedContacts.values()) {
                if (PhoneNumberUtils.sameAs(phone, participant)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Names the first cached contact for the number, or the raw number when none matches.
     */
    public void showGroupChatParticipantNotAllowed(String number) {
        String receiver;
        List<Contact> resultList = ContactManager.getInstanceInternal().getCachedContactsByNumber(number);
        if (resultList.size() > 0) {
            receiver = resultList.get(0).getDisplayName();
        } else {
            receiver = number;
        }
        Toast.makeText(this.activity, getString(R.string.group_chat_participant_already_added, new Object[]{receiver}), Toast.LENGTH_SHORT).show();
    }

    /**
     * An open search is dismissed and the press counts as handled. Otherwise every page is asked,
     * with no early exit, and the press is handled if any page handled it.
     */
    public boolean onBackPressed() {
        boolean handled;
        if (this.actionBar == null || !this.actionBar.isSearchVisible()) {
            boolean visiblePage = this.pagesAdapter != null;
            handled = false;
            if (visiblePage) {
                for (int i = 0; i < this.pagesAdapter.getCount(); i++) {
                    ContactsListFragment fragment = getPageFragment(i);
                    if (fragment != null && fragment.onBackPressed()) {
                        handled = true;
                    }
                }
            }
        } else {
            this.actionBar.dismissSearchView();
            handled = true;
        }
        return handled;
    }

    /**
     * The title is uppercased in the default locale when the entry is created.
     */
    private class PageEntry {
        public int pageId;
        public String title;

        public PageEntry(int pageId, String title) {
            this.pageId = pageId;
            this.title = title.toUpperCase(Locale.getDefault());
        }
    }

    /**
     * The page count is read live from pages. FragmentPagerAdapter calls getItem only when no
     * fragment with the position's tag exists, creating a list fragment for that position's page
     * id.
     */
    protected class PagesAdapter extends FragmentPagerAdapter {
        public PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            return ContactsListPagerFragment.this.pages.size();
        }

        public Fragment getItem(int position) {
            return ContactsListFragment.newInstance(ContactsListPagerFragment.this.pages.get(position).pageId);
        }

        public CharSequence getPageTitle(int position) {
            return ContactsListPagerFragment.this.pages.get(position).title;
        }

    }
}
