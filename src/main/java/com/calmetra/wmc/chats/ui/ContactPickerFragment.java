/*
 * Lists contacts for choosing a recipient, with a search bar that hides and returns as the list
 * scrolls, plus voice search. Contacts load on a worker thread and the list is shown on the UI
 * thread. A chosen number is returned to the caller when the launching intent asks to pick a phone
 * number. Otherwise it opens a chat or group chat, a file transfer preview or the gallery
 * composer, depending on the gallery items carried by the launching intent. Results from the phone
 * picker, voice recognition and the composer come back through onActivityResult.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.a.ContactListLoadedListener;
import com.calmetra.wmc.contacts.ui.ContactsListFragment;
import com.calmetra.wmc.contacts.ui.VerticalContactsListAdapter;
import com.calmetra.wmc.components.DelayedTextWatcher;
import com.calmetra.wmc.components.ITextWatcherListener;
import com.calmetra.wmc.components.QuickReturnListView;
import com.calmetra.wmc.components.RecyclerViewFastScroller;
import com.calmetra.wmc.components.SearchView;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reuses the fields and list logic of ContactsListFragment and adds only picker-specific setup and
 * selection handling.
 */
public class ContactPickerFragment extends ContactsListFragment {

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are set up only while attached to an activity, because every later step reads
        // the activity field.
        activity = getActivity();
        if (activity != null) {
            setupViews();
            setupQuickReturnSearch();
        }
    }

    private void setupViews() {
        if (getView() == null) {
            return;
        }

        // Action Handler
        contactActionHandler = new ContactsController(this, getListMode());

        // Contacts List
        contactsListView = (QuickReturnListView) getView().findViewById(R.id.lv_contacts_list);
        contactsListView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        contactsListView.setHasFixedSize(true);
        contactsListView.setSeparatorLayout(
            (TextView) getView().findViewById(R.id.tv_first_letter_separator),
            R.id.tv_contact_first_letter,
            true);

        // Fast scroller
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) getView().findViewById(R.id.rvfs_contacts);
        fastScroller.setRecyclerView(contactsListView, 0);

        // No contacts messages
        noContactsContainer = getView().findViewById(R.id.rl_no_contacts_container);
        noContactsMessage = (TextView) getView().findViewById(R.id.tv_no_contacts_message);
        noContactsMessage.setText(R.string.loading);
        // The "loading" text and flag stay until the worker thread's callback clears the flag.
        contactsLoading = true;

        // Adapter
        contactsAdapter = new VerticalContactsListAdapter(this, true);
        contactsAdapter.setHeaderVisible(true);

        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                // Posting defers the separator refresh to the list's message queue, after the
                // adapter change has been laid out.
                contactsListView.post(new Runnable() {
                    @Override public void run() {
                        contactsListView.updateSeparators();
                    }
                });
            }
        };

        contactsAdapter.registerAdapterDataObserver(adapterDataObserver);

        // setData runs off the main thread. Its callback clears contactsLoading there, and only
        // the list refresh is sent to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                contactsAdapter.setData(new ContactListLoadedListener() {
                    @Override
                    public void onContactListLoaded() {
                        contactsLoading = false;
                        UiThreadUtils.runOnUIThread(new Runnable() {
                            @Override public void run() {
                                setVerticalContactList();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    @Override
    public void selectContactNumber(String number) {
        // A valid number is turned into a URI and handled like any selection. An invalid one
        // closes the picker without setting a result.
        if (PhoneNumberUtils.isValidNumber(number)) {
            URI contactUri = COMLibApp.comLibInstance().uri().builder(number).build();
            handleContactSelected(contactUri);
        } else {
            Logger.error("ContactPickerFragment", "Invalid number");
            activity.finish();
        }
    }

    @Override
    public int getListFilter() {
        // Returned to ContactsListFragment, which owns the code that reads it.
        return 1;
    }

    @Override
    public int getListMode() {
        return 5;
    }

    /*
     ************************************************* SEARCH ********************************************************
     */

    /**
     * Creates the search view
     */
    private void setupQuickReturnSearch() {
        if (getView() == null) {
            return;
        }

        FrameLayout qr = (FrameLayout) getView().findViewById(R.id.quick_return_bar);
        // The search view is built in code and placed in the quick-return bar. The list then hides
        // or shows that bar as it scrolls.
        searchView = new SearchView(activity);
        searchView.setHint(getString(R.string.vf_hint_search));
        searchView.setSearchAction(createSearchWatcher());
        searchView.setCancelAction(createClearAction());
        searchView.setMicrophoneAction(createVoiceAction());
        qr.setVisibility(View.VISIBLE);
        qr.addView(searchView);
        contactsListView.prepareQuickReturn(qr);
    }

    /**
     * Creates the text watcher that triggers the search action (avoid fast consecutive calls)
     */
    private DelayedTextWatcher createSearchWatcher() {
        // Searches run once typing has paused for 500 ms, but the icons and text refresh on every
        // change.
        return new DelayedTextWatcher(500L, new ITextWatcherListener() {

            @Override
            public void applyChanges(String text) {
                applySearchFilter(text, false);
            }

            @Override
            public void onTextChanged(String text) {
                searchView.updateSearchViewIconsAndText(text, true);
            }

            @Override
            public void onInvalidPasteDetected() {
            }
        });
    }

    /**
     * Creates the action performed when clicking the clear search button
     */
    private View.OnClickListener createClearAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing sends an empty filter and asks for the keyboard to close.
                applySearchFilter("", true);
            }
        };
    }

    /**
     * Creates the action performed when clicking the voice search button
     */
    private View.OnClickListener createVoiceAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = IntentUtils.startVoiceRecognition(getString(R.string.vf_hint_search));
                // REQUEST_CODE_SEARCH_VOICE_RECOGNITION is matched in onActivityResult, where the
                // first recognition result fills the search box.
                startActivityForResult(intent, Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result with no data intent is ignored for every request code, including the phone
        // picker.
        if (intent != null) {
            switch (requestCode) {

                case Values.REQUEST_CODE_PICK_PHONE_NUMBER:
                    if (resultCode == Activity.RESULT_OK) {
                        if (intent.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")) {
                            // The number comes back as a serialized URI and follows the same path
                            // as a tap on a contact.
                            URI uri = (URI) intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
                            handleContactSelected(uri);
                        }
                    }
                    break;

                case Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION:
                    ArrayList<String> speechResults = intent.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);
                    if (speechResults != null && !speechResults.isEmpty()) {
                        String searchText = speechResults.get(0);
                        searchView.setText(searchText.trim());
                    }
                    break;

                // The request code handleContactSelected uses when it opens the gallery composer.
                // If the composer returns an empty item list, the picker closes.
                case 46:
                    if (intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST")) {
                        List<GalleryItem> list = new ArrayList<>(intent.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"));
                        if (list.isEmpty()) {
                            activity.finish();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /*
     ***************************************** HELPER METHODS ***********************************************************
     */

    private void applySearchFilter(String filter, boolean closeKeyboard) {

        if (filter != null) {
            // Lowercased so the search ignores case; a null filter passes through unchanged.
            filter = filter.toLowerCase();
        }

        // The clear button shows only while there is text; TextUtils.isEmpty treats null as empty.
        if (TextUtils.isEmpty(filter)) {
            if (searchView.isClearButtonVisible()) {
                searchView.hideClearButton();
            }
        } else {
            searchView.showClearButton();
        }

        setContactsSearchFilter(filter, closeKeyboard);
    }

    /**
     * With the pick-phone-number action, the URI goes back to the caller and the picker closes.
     * Otherwise the number of gallery items in the launching intent picks the next screen.
     */
    private void handleContactSelected(URI phoneNumber) {
        if ("com.ixvoza.messaging.intent.action.PICK_PHONE_NUMBER".equals(activity.getIntent().getAction())) {
            Intent resultIntent = IntentUtils.phoneNumberPickerResult(phoneNumber);
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        } else {
            ArrayList<GalleryItem> list = new ArrayList<>(activity.getIntent().getParcelableArrayListExtra(
                    "com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"));
            if (list.size() == 1) {
                GalleryItem item = list.get(0);
                // A single item with no path or no file on disk does nothing, and the picker stays
                // open.
                if (item == null || TextUtils.isEmpty(item.getPath()) || !new File(item.getPath()).exists()) {
                    return;
                }
                // Files that are neither video nor image go straight to the file transfer preview
                if (!MediaTypeUtils.isVideoMediaType(item.getPath(), new MediaType(item.getMimeType())) &&
                        !MediaTypeUtils.isImageMediaType(item.getPath(), new MediaType(item.getMimeType()))) {
                    startActivity(IntentUtils.showFileTransferPreview(activity, phoneNumber, new ArrayList<>(Collections.singletonList(item))));
                    return;
                }
            } else if (list.isEmpty()) {
                // With no items, a chat opens, or a group chat for a group URI, prefilled with any
                // message passed in the launching intent.
                if (GroupChatUtils.isGroupChatURI(phoneNumber)) {
                    startActivity(IntentUtils.openGroupChat(activity,
                            phoneNumber,
                            activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE")));
                } else {
                    startActivity(IntentUtils.openChat(activity,
                            phoneNumber,
                            activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"),
                            false));
                }
                return;
            }
            // Reached with one image or video, or with two or more items of any type. The composer
            // result comes back under request code 46.
            Intent intent = IntentUtils.openGalleryComposer(activity, list, phoneNumber, null, null, null,
                    activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"),
                    activity.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", false), null, -1, -1);
            startActivityForResult(intent, 46);
        }
    }
}
