/*
 * Shows the user's chat history in a scrolling list with a search bar on top, and sends the tapped
 * conversation either back to the caller as a picked number or on to a chat, group chat, file
 * preview or gallery composer, depending on the launching intent. onActivityCreated subscribes to
 * session registration events and builds the list first and then the search bar. RecentController
 * loads history pages and calls back setEntries and updateEntries, which apply adapter changes on
 * the UI thread. Typed text passes through a delayed watcher into search, which matches cached
 * contacts on a background thread and hands the matching URIs to the controller. The searchText
 * field is shared between that thread and the UI thread so that stale results are dropped.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactSearchResult;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.SessionAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chatlist.ChatListEntry;
import com.calmetra.wmc.chatlist.RecentController;
import com.calmetra.wmc.chatlist.RecentEntryClickListener;
import com.calmetra.wmc.chatlist.RecentListView;
import com.calmetra.wmc.chatlist.RecentLoadMoreItem;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.components.DelayedTextWatcher;
import com.calmetra.wmc.components.ITextWatcherListener;
import com.calmetra.wmc.components.QuickReturnListView;
import com.calmetra.wmc.components.SearchView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.b.ListItem;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Fragment that lets the user pick a conversation from the history.
 */
public class ConversationPickerFragment extends BaseFragment implements SessionAPI.EventRegistrationCallback, RecentListView, RecentLoadMoreItem.LoadMoreListener {

  /**
   * Set in onActivityCreated and null before it; the callbacks from the history controller and the
   * session check it before posting work to the UI thread.
   */
  private Activity activity;
  private QuickReturnListView listView;
  private LinearLayoutManager layoutManager;
  private ConversationPickerAdapter adapter;
  private SearchView searchView;
  /**
   * Holds the lowercased search text, or null when a null string was passed to search;
   * getSearchText turns null into an empty string.
   */
  private String searchText;
  /**
   * A value of -1 means no filter has been built yet; buildHistoryFilter replaces it with a
   * page-aligned count that setEntries compares against to decide whether to add a load-more row.
   */
  private long historyCount = -1;
  /**
   * Created in initList after the adapter exists, because buildHistoryFilter reads the adapter's
   * item count while building the first filter.
   */
  private RecentController historyLoader;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.conversation_picker_fragment, container, false);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    activity = getActivity();

    // Paired with the unsubscribe in onDestroy, so registration changes refresh the list for as
    // long as the fragment exists.
    COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(this);

    // Must run before initSearchBar, which calls prepareQuickReturn on the list view that this
    // call creates.
    initList();
    initSearchBar();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    COMLibApp.comLibInstance().apis().session().unsubscribeRegistrationEvent(this);
  }

  /**
   * Initiates the list view and loads the history
   */
  private void initList() {
    if (getView() != null) {
      layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
      listView = (QuickReturnListView) getView().findViewById(R.id.rv_conversations);
      listView.setLayoutManager(layoutManager);
      adapter = new ConversationPickerAdapter(activity, this);
      listView.setAdapter(adapter);
      adapter.setOnItemClickListener(new RecentEntryClickListener() {
        @Override
        public void onClickListener(ChatListEntry data) {
          // The listener treats view type 3 as a group chat and view type 5 as a broadcast; every
          // other view type is handled as a one-to-one chat whose peer username must be a valid
          // phone number.
          final boolean isGroupChat = data.getViewType() == 3;
          final boolean isBroadcast = data.getViewType() == 5;
          // Both extras default to true, so group chats and broadcasts are allowed unless the
          // launching intent turns them off.
          boolean includeGroupChats =
              activity.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.CONVERSATION_LIST_INCLUDE_GROUP_CHATS", true);
          boolean includeBroadcastChats =
              activity.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.CONVERSATION_LIST_INCLUDE_BROADCASTS", true);
          boolean isValidNumber = PhoneNumberUtils.isValidNumber(data.getPeer().getUsername());
          // A tap is rejected with a snackbar for an excluded group chat or broadcast, for a peer
          // that NamekUtils flags, and for a one-to-one entry whose username is not a valid
          // number.
          if ((isGroupChat && !includeGroupChats)
              || (isBroadcast && !includeBroadcastChats)
              || NamekUtils.isNamekContact(data.getPeer())
              || !isValidNumber && !isGroupChat && !isBroadcast) {
            Snackbar.make(listView, R.string.dialog_invalid_recipients, Snackbar.LENGTH_LONG).show();
          } else if (isGroupChat && COMLibApp.comLibInstance().apis().session().getSessionState() !=
              Session.SessionState.REG_STATE_REGISTERED) {
            Snackbar.make(listView, R.string.group_chat_session_offline_warn, Snackbar.LENGTH_LONG)
                      .show();
          } else {

            // The keyboard is hidden before leaving, because the search view may still hold focus.
            if (searchView != null) {
              searchView.hideKeyboard();
            }

            openPickedContact(data.getPeer());
          }
        }

        @Override
        public void onLongClickListener(View itemView, ChatListEntry data) {

        }
      });

      historyLoader = new RecentController(this);
      // The first load passes true; loadMoreRecents passes false for later pages.
      historyLoader.loadLastHistory(buildHistoryFilter(), true);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A result with no intent is ignored for every request code, even when the result code is OK.
    if (data == null) {
      return;
    }

    switch (requestCode) {
      // Phone number picked
      case Values.REQUEST_CODE_PICK_PHONE_NUMBER:
        if (resultCode == Activity.RESULT_OK) {
          if (data.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")) {
            openPickedContact((URI) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER"));
          }
        }
        break;
      // Voice recognition
      case Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION:
        ArrayList<String> voiceResults =
            data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

        if ((voiceResults != null) && !voiceResults.isEmpty()) {
          // Only the first entry of the recognizer's result list is used, with surrounding
          // whitespace trimmed before it is placed in the search view.
          String word = voiceResults.get(0);
          searchView.setText(word.trim());
        }
        break;
      // 46 is the request code that openPickedContact uses when it launches the gallery composer.
      case 46:
        if (data.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST")) {
          ArrayList<GalleryItem> items =
              new ArrayList<>(data.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"));
          // If the composer hands back an empty list, the picker activity is finished; the result
          // code is not checked here.
          if (items.isEmpty()) {
            activity.finish();
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Initializes the search bar, sets all the layout parameters and adds it to the quick return bar
   */
  private void initSearchBar() {
    if (getView() != null) {
      FrameLayout quickReturnBar =
          (FrameLayout) getView().findViewById(R.id.quick_return_bar);

      searchView = new SearchView(activity);
      searchView.setHint(getString(R.string.search_chatlist_hint));
      searchView.setSearchAction(createSearchWatcher());
      searchView.setCancelAction(createClearAction());
      searchView.setMicrophoneAction(createVoiceAction());

      quickReturnBar.setVisibility(View.VISIBLE);
      quickReturnBar.addView(searchView);

      // The bar is given to the list view so it can show and hide it as the user scrolls.
      listView.prepareQuickReturn(quickReturnBar);
    }
  }

  /**
   * Creates the listener to get notified when the text is inserted in the search view
   *
   * @return Listener called when the text is inserted in the search view
   */
  private DelayedTextWatcher createSearchWatcher() {
    // applyChanges runs the search only after the text has stopped changing for 500 ms, while
    // onTextChanged updates the icons on every change.
    return new DelayedTextWatcher(500, new ITextWatcherListener() {
      @Override
      public void applyChanges(String string) {
        search(string, false);
      }

      @Override
      public void onTextChanged(String string) {
        //Update the search view icons and text
        searchView.updateSearchViewIconsAndText(string, true);
      }

      @Override
      public void onInvalidPasteDetected() {
      }
    }
    );
  }

  /**
   * Creates the listener to get notified when the cancel button is pressed
   *
   * @return Listener called when the cancel button is pressed
   */
  private View.OnClickListener createClearAction() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing passes forceUpdate so the search view's text is also reset to an empty string
        // without triggering the watcher again.
        search("", true);
      }
    };
  }

  /**
   * Creates the listener to get notified when the microphone button is pressed
   *
   * @return Listener called when the microphone button is pressed
   */
  private View.OnClickListener createVoiceAction() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent speechIntent =
            IntentUtils.startVoiceRecognition(getString(R.string.search_chatlist_hint));
        startActivityForResult(speechIntent, Values.REQUEST_CODE_SEARCH_VOICE_RECOGNITION);
      }
    };
  }


  /**
   * Filters the history by a certain string keyword.
   * A non-empty keyword starts a new thread that matches the cached contacts against it
   * and then calls the History search method with the matching numbers
   *
   * @param searchString string to search
   */
  private void search(String searchString, boolean forceUpdate) {
    // The search thread works on a copy of this field, and its result is applied only if this
    // field still holds the same text.
    searchText = (searchString == null) ? null : searchString.toLowerCase();

    // Only the clear action sets this flag; typed text already sits in the search view.
    if (forceUpdate) {
      searchView.setTextWithoutNotification(searchString);
    }

    if (TextUtils.isEmpty(searchString)) {
      //Hide the clear action button
      if (searchView.isClearButtonVisible()) {
        searchView.hideClearButton();
      }
    } else {
      //Show the clear action button
      searchView.showClearButton();
    }

    // An empty query cancels the search with a filter reset to offset 0, so the controller reloads
    // from the top of the unfiltered history.
    if (TextUtils.isEmpty(searchString)) {
      updateEmptyViews();
      //Cancel the filter
      if (historyLoader != null) {
        HistoryFilter filter = buildHistoryFilter();
        filter.setOffset(0);
        historyLoader.cancelSearch(filter);
      }
    } else {
      // The background thread keeps its own final copy of the query; the UI-thread check below
      // compares that copy against the field.
      final String query = searchText;
      //Search in a separated thread
      new Thread(new Runnable() {
        @Override
        public void run() {
          Set<Contact> contacts = ContactManager.getInstance().getCachedContacts();
          Comparator<ListItem> contactComparator = ContactUtils.getComparator(activity);
          final List<URI> uriFilters = new ArrayList<>();

          // When no comparator is available, no contacts are scanned, and the history search still
          // runs with an empty URI list and the text query.
          if (contactComparator != null) {
            // Iterate each contact
            for (Contact contact : contacts) {
              ContactSearchResult searchResult = ContactUtils.search(query, contact);

              // If the contact match or contain the searched tokens
              if (searchResult.getMatchStatus().match()) {
                // If we match the contact using the phone number, use the source
                // to build the new URI
                if (searchResult.getMatchStatus() == ContactSearchResult.ContactSearchStatus.MATCH_NUMBER) {
                  URI.Builder uriBuilder =
                      COMLibApp.comLibInstance().uri().builder(searchResult.getSource());
                  uriFilters.add(uriBuilder.build());
                } else {
                  // For each phone number add it to the uri filters
                  for (PhoneNumber number : contact.getNumbers()) {
                    uriFilters.add(COMLibApp.comLibInstance().uri().builder(number.getValue()).build());
                  }
                }
              }
            }
          }
          // The history controller and searchText are used on the UI thread, so the matched URIs
          // are handed back there before searching.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // A newer query has replaced this one, so its result is not applied.
              if (!query.equals(searchText)) {
                return;
              }
              HistoryFilter filter = buildHistoryFilter();
              filter.setOffset(0);
              // The search restarts at offset 0, because the offset from buildHistoryFilter is
              // based on the current, unfiltered item count.
              historyLoader.searchLastHistory(filter, true, uriFilters, query);
            }
          });
        }
      }).start();
    }
  }

  /**
   * Show or hide the text view that indicates if there is no conversations showing the corresponding message
   */
  private void updateEmptyViews() {
    if (getView() != null && adapter != null) {
      if (adapter.getItemCount() == 0) {
        // With an empty list, a search in progress shows the no-results text, and otherwise the
        // no-chats text; the other text view is always hidden.
        if(historyLoader.isSearching()) {
          getView().findViewById(R.id.tv_no_chats_found).setVisibility(View.VISIBLE);
          getView().findViewById(R.id.tv_no_chats).setVisibility(View.GONE);
        } else {
          getView().findViewById(R.id.tv_no_chats).setVisibility(View.VISIBLE);
          getView().findViewById(R.id.tv_no_chats_found).setVisibility(View.GONE);
        }
      } else {
        getView().findViewById(R.id.tv_no_chats).setVisibility(View.GONE);
        getView().findViewById(R.id.tv_no_chats_found).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Handles the contact picked based on its URI or the URI of the selected group chat
   *
   * @param uri URI of contact picked
   */
  private void openPickedContact(URI uri) {
    // When the activity was started to pick a phone number, the URI goes back to the caller as the
    // result and no chat is opened.
    if ("com.ixvoza.messaging.intent.action.PICK_PHONE_NUMBER".equals(activity.getIntent().getAction())) {
      activity.setResult(Activity.RESULT_OK, IntentUtils.phoneNumberPickerResult(uri));
      activity.finish();
    } else {
      ArrayList<GalleryItem> selectedItems = new ArrayList<>(activity.getIntent().getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"));

      // With exactly one attached item, nothing is opened unless the item has a non-empty path
      // that exists on disk.
      if (selectedItems.size() == 1) {
        GalleryItem file = selectedItems.get(0);

        if (file != null && !TextUtils.isEmpty(file.getPath()) && new File(file.getPath()).exists()) {
          // If the file is not an image or video, show the file transfer preview
          if (!MediaTypeUtils.isVideoMediaType(file.getPath(), new MediaType(file.getMimeType()))
              && !MediaTypeUtils.isImageMediaType(file.getPath(), new MediaType(file.getMimeType()))) {
            startActivity(IntentUtils.showFileTransferPreview(activity, uri, new ArrayList<>(Collections.singletonList(file))));
          } else {
            startActivityForResult(IntentUtils.openGalleryComposer(
                activity,
                selectedItems,
                uri, null,
                null,
                null,
                activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"),
                activity.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", false),
                null,
                -1,
                -1),
                46);
          }
        }
      } else if (selectedItems.isEmpty()) {
        if (GroupChatUtils.isGroupChatURI(uri)) {
          startActivity(IntentUtils.openGroupChat(activity, uri, activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE")));
        } else {
          startActivity(IntentUtils.openChat(activity, uri, activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"), false));
        }

      } else {
        // Two or more items always go to the composer, whatever their types, under the same
        // request code 46 that onActivityResult handles.
        startActivityForResult(IntentUtils.openGalleryComposer(
            activity,
            selectedItems,
            uri, null,
            null,
            null,
            activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"),
            activity.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", false),
            null,
            -1,
            -1),
            46);
      }
    }
  }

  /**
   * Builds the History filter
   *
   * @return The History filter to retrieve history information
   */
  private HistoryFilter buildHistoryFilter() {
    HistoryFilter filter = new HistoryFilter();
    // The history types come from the chat manager's filter builder; the flags passed to it are
    // fixed for this picker.
    filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(false, true, false, true, false));
    // Get visible history page
    if (historyCount != -1 && adapter != null) {
      // Number of pages up to the last visible item
      int currentPages =
          ((int) (layoutManager.findLastVisibleItemPosition() / RecentController.pageSize)) + 1;
      historyCount = (currentPages * RecentController.pageSize);
      // This keeps the count at one page or more, so a reload never asks for less than a full
      // page.
      if (historyCount < RecentController.pageSize) {
        historyCount = RecentController.pageSize;
      }
    } else {
      historyCount = RecentController.pageSize;
    }
    filter.setCount(historyCount);
    // The offset is one less than the current item count, with a floor of 0; 21 rows give 20, and
    // an empty list gives 0.
    filter.setOffset(Math.max(0, adapter.getItemCount() - 1));
    filter.setSpamFilter(HistoryFilter.SpamFilterType.NON_SPAM);
    // Spam conversations are excluded, and the ignore-closed-group-chat flag is set on every
    // filter this method builds.
    filter.setFlags(HistoryFilter.FLAG_IGNORE_CLOSED_GC);
    return filter;
  }

  @Override
  public Activity getRecentActivity() {
    return activity;
  }

  @Override
  public void setEntries(final List<ChatListEntry> entries) {
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          adapter.setEntries(entries);
          if (getView() != null) {
            // A full first load of historyCount entries or more suggests more history exists, so a
            // load-more row is added at the bottom.
            if (adapter.getItemCount() >= historyCount) {
              adapter.addEntryBottom(new RecentLoadMoreItem(activity, ConversationPickerFragment.this));
            }
            updateEmptyViews();
            Logger.debug("ConversationPickerFragment", "LoadingChats setEntries count=" + entries.size());
          }
        }
      });
    }
  }

  @Override
  public void updateEntries(final List<ChatListEntry> entries) {
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Remove load more items
          for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
            if (adapter.getItem(i).getViewType() == 6) {
              adapter.deleteEntry(i);
            }
          }

          // Add history retrieved
          adapter.addEntriesBottom(entries);

          // Only a full page in this batch earns a new load-more row; a shorter page is taken as
          // the end of the history.
          if (entries.size() >= RecentController.pageSize) {
            adapter.addEntryBottom(new RecentLoadMoreItem(activity,
                ConversationPickerFragment.this));
          }
          updateEmptyViews();
        }
      });
    }
  }

  @Override
  public void selectAllEntries(List<HistoryChatListEntry> list) {
  }

  @Override
  public String getSearchText() {
    // The controller always gets a non-null string, with an empty string when no search text is
    // set.
    return searchText != null ? searchText : "";
  }

  @Override
  public void loadMoreRecents() {
    // Each further page uses a fresh filter, whose offset follows the adapter's current item
    // count.
    historyLoader.loadLastHistory(buildHistoryFilter(), false);
  }

  @Override
  public void onEventRegistration(Session.SessionState sessionState, Session.SessionRegistrationError sessionRegistrationError, int reasonCause, int sipStatusCode) {
    Logger.debug("ConversationPickerFragment", "onEventRegistration state=" + sessionState
        + "; error=" + sessionRegistrationError + "; reasonCause= " + reasonCause + "; sipStatusCode= " + sipStatusCode);
    // Any registration change rebinds every row; the inner null check is there because the
    // runnable runs later on the UI thread.
    if (activity != null && adapter != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }
  }
}
