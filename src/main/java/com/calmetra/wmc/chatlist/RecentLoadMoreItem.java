package com.calmetra.wmc.chatlist;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;

/**
 * The last row of a paged list: once shown it asks its listener for the next page.
 */
public class RecentLoadMoreItem extends ChatListEntry {

    /**
     * Loads the next page of conversations.
     */
    public interface LoadMoreListener {
        void loadMoreRecents();
    }

    static class LoadMoreViewHolder extends ChatListEntry.EntryViewHolder {
        TextView loadMoreText;
        ProgressBar spinner;

        LoadMoreViewHolder(View itemView) {
            super(itemView);
            loadMoreText = (TextView) itemView.findViewById(R.id.tv_load_more);
            spinner = (ProgressBar) itemView.findViewById(R.id.pb_spinner);
        }
    }

    private final LoadMoreListener listener;
    private boolean requested;

    public RecentLoadMoreItem(Activity activity, LoadMoreListener listener) {
        super(activity);
        this.listener = listener;
    }

    public static ChatListEntry.EntryViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        return new LoadMoreViewHolder(inflater.inflate(R.layout.recent_load_more_item, parent, false));
    }

    @Override
    public void updateEntry(HistoryChatListEntry historyEntry, boolean loadUnreadCount, String highlightQuery) {
    }

    @Override
    public void updateEntry(HistoryEntry historyEntry, boolean loadUnreadCount, String highlightQuery) {
    }

    @Override
    public void updateDraft(String draft, MediaType mediaType) {
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, LayoutInflater inflater, Activity activity,
                                 BaseFragment fragment, RecyclerView.Adapter adapter, int position) {
        if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadMoreHolder = (LoadMoreViewHolder) holder;
            loadMoreHolder.loadMoreText.setText(activity.getString(R.string.recent_loading_more));
            loadMoreHolder.spinner.setVisibility(View.VISIBLE);
        }
        // One request per row: the listener replaces this row when the page arrives.
        if (!requested && listener != null) {
            requested = true;
            listener.loadMoreRecents();
        }
    }

    @Override
    public int getViewType() {
        return 6;
    }

    @Override
    public void onItemAction(BaseFragment fragment, RecyclerView.Adapter adapter) {
        if (!requested && listener != null) {
            requested = true;
            listener.loadMoreRecents();
        }
    }
}
