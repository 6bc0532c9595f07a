/*
 * Shows a list of ChatListEntry rows in a RecyclerView, and each entry builds and binds its own
 * view through MutualGroupAdapter.getViewHolder and ChatListEntry.onBindViewHolder. The caller
 * supplies the rows with setItems and may register a RecentEntryClickListener, which receives the
 * tapped entry.
 */
package com.calmetra.wmc.chats.ui.participants;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.chatlist.ChatListEntry;
import com.calmetra.wmc.chatlist.MutualGroupAdapter;
import com.calmetra.wmc.chatlist.RecentEntryClickListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ItemListAdapter extends RecyclerView.Adapter<ChatListEntry.EntryViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Starts as an empty list, so getItemCount returns 0 until setItems is called; setItems then
     * replaces this reference with the caller's own list.
     */
    private List<ChatListEntry> items = new CopyOnWriteArrayList<>();
    private Activity activity;
    private RecentEntryClickListener onItemClickListener;

    public ItemListAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(this.activity);
    }

    public void setItems(List<ChatListEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ChatListEntry.EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return MutualGroupAdapter.getViewHolder(parent, viewType, inflater, activity, null, this);
    }

    @Override
    public void onBindViewHolder(final ChatListEntry.EntryViewHolder holder, int position) {
        if(holder != null){
            final ChatListEntry item = items.get(position);

            // The listener is read at bind time, so a listener set after a row is bound only
            // reaches that row once the row is bound again.
            if (holder.itemView != null && onItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClickListener.onClickListener(item);
                    }
                });
            }
            // The entry fills the holder itself, using the same inflater, activity and adapter
            // that were used to create the holder.
            item.onBindViewHolder(holder, inflater, activity, null, this, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();

    }

    public void setOnItemClickListener(RecentEntryClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
