/*
 * Connects the recent-chat list view to the history API. It loads chat-list entries either as a
 * plain history query or, while a search is active, as a URI-and-text search, then turns them into
 * ChatListEntry rows and gives them to the RecentListView to replace or merge. The search flag,
 * URI list and text live in fields, so later reloads repeat the same search until cancelSearch
 * clears them. Deleting a chat first registers its files and only then deletes the filtered
 * history.
 */
package com.calmetra.wmc.chatlist;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.ChatListAdapter;
import com.calmetra.wmc.chats.ui.OperationCallback;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent controller, will load recent chats and manage the deletion of the chats from DB
 */
public class RecentController {

    private boolean searching;
    private String searchText = "";
    public static long pageSize = 32;
    private RecentListView view;
    private List<URI> searchUris;

    /**
     * Create the recent controller
     *
     * @param view to interact with
     */
    public RecentController(RecentListView view) {
        this.view = view;
        searchUris = new ArrayList<>();
    }

    public void resume() {

    }

    public void pause() {

    }

    public void destroy() {

    }

    public long getGeneralUnreadCount() {
        return COMLibApp.comLibCoreInstance().apis().history().getEntryTypeUnreadCounter(AppUtils.getEntryFilterUnreadCount());
    }

    public void loadLastHistory(HistoryFilter filter, final boolean replace) {
        final long startTime = System.currentTimeMillis();
        // While a search is active, a reload repeats the stored search with the stored URIs and
        // text instead of loading the full chat list, so refreshing keeps the filtered results.
        if(searching) {
            searchLastHistory(filter, replace, searchUris, searchText);
        } else {
            COMLibApp.comLibCoreInstance().apis().history().loadChatList(new HistoryAPI.ChatListLoadedCallback() {
                @Override
                public void onChatListLoaded(List<HistoryChatListEntry> list) {
                    Logger.debug("RecentController", "loadLastHistory | callback time=" + (System.currentTimeMillis() - startTime));
                    handleLoadedEntries(list, replace);
                }
            }, filter);
        }
    }

    /**
     * Does nothing when the view has no activity, because building rows needs one; replace true
     * swaps the whole list, while false passes the rows to updateEntries.
     */
    private void handleLoadedEntries(List<HistoryChatListEntry> historyChatListEntryList, boolean replace) {
        if (view.getRecentActivity() != null) {
            Logger.debug("RecentController", "onLastMessagesLoaded count=" + historyChatListEntryList.size());
            List<ChatListEntry> entries = ChatListAdapter.createRecents(historyChatListEntryList, view.getRecentActivity(), searchText);
            if (replace) {
                view.setEntries(entries);
            } else {
                view.updateEntries(entries);
            }
        }
    }

    public void deleteHistory(final URI uri, final HistoryFilter filter, final HistoryAPI.DeleteHistoryCallback callback) {
        // The chat's files are registered before anything is deleted, since deleteFiltered is only
        // called from the completion callback.
        ChatUtils.registerFilesForUri(uri, new OperationCallback() {
            @Override
            public void onOperationCompleted() {
                // A callback from the caller replaces the default one, so the conversation-deleted
                // event to web access and the log line happen only when callback is null.
                COMLibApp.comLibCoreInstance().apis().history().deleteFiltered(callback != null ? callback : new HistoryAPI.DeleteHistoryCallback() {
                    @Override
                    public void onDeleteHistory(boolean succeeded) {
                        WebAccessManager.getInstance().sendConversationDeletedEvent(uri);
                        Logger.debug("RecentController", "delete result=" + succeeded);
                    }
                }, uri, filter);
            }
        });
    }

    public void loadAllHistory(HistoryFilter filter) {
        COMLibApp.comLibCoreInstance().apis().history().loadChatList(new HistoryAPI.ChatListLoadedCallback() {
            @Override
            public void onChatListLoaded(List<HistoryChatListEntry> historyChatListEntryList) {
                view.selectAllEntries(historyChatListEntryList);
            }
        }, filter);
    }

    /**
     * Search for recent history entries
     */
    public void searchLastHistory(final HistoryFilter filter, final boolean replace, List<URI> uris, final String text) {
        // The URIs are copied, so later changes to the caller's list do not alter the stored
        // search.
        searchUris = new ArrayList<>(uris);
        searching = true;
        searchText = text;
        COMLibApp.comLibCoreInstance().apis().history().searchChatListByURIs(new HistoryAPI.ChatListLoadedCallback() {
            @Override
            public void onChatListLoaded(List<HistoryChatListEntry> list) {
                // Results are dropped if the search was cancelled or the view's search text
                // changed after this request, so a slow, stale answer cannot overwrite newer
                // results.
                if (searching && view != null && view.getSearchText().equals(text)) {
                    handleLoadedEntries(list, replace);
                }
            }
        }, filter, uris, text);
    }

    public void cancelSearch(HistoryFilter filter) {
        if(searching) {
            // The flag is cleared before reloading so loadLastHistory takes the plain history path
            // instead of repeating the search.
            searching = false;
            if(filter != null) {
                loadLastHistory(filter, true);
            }
        }

        searching = false;
        this.searchUris = new ArrayList<>();
        this.searchText = "";
    }

    public boolean isSearching() {
        return searching;
    }
}
