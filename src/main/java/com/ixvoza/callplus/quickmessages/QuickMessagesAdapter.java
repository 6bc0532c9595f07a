/*
 * Keeps an in-memory list of QuickMessage rows copied from a cursor and binds them into
 * QuickMessageViewHolder rows. Taps come back from the holders through QuickMessagesInterface. The
 * adapter turns them into edit or remove requests on its own listener, based on the message
 * status. The list changes only through loadFromCursor and clear.
 */
package com.ixvoza.callplus.quickmessages;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.callplus.R;

import java.util.ArrayList;

public class QuickMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements QuickMessageViewHolder.QuickMessagesInterface {

  private ArrayList<QuickMessage> messages;
  private QuickMessagesAdapterInterface listener;

  public QuickMessagesAdapter(QuickMessagesAdapterInterface listener) {
    this.listener = listener;
    messages = new ArrayList<>();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.c_quick_message_list_item, parent, false);
    // The adapter passes itself as each holder's listener, so taps return here before they reach
    // the activity.
    return new QuickMessageViewHolder(view, this);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Every holder comes from onCreateViewHolder, so the cast in the next line always holds.
    QuickMessage qm = messages.get(position);
    ((QuickMessageViewHolder) holder).bind(qm);
  }

  @Override
  public int getItemCount() {
    return messages.size();
  }

  /**
   * Copies each row into its own QuickMessage, so the list no longer reads the cursor after this
   * returns. Moving to position -1 makes sure every row is read, even if the cursor was moved
   * before.
   */
  public void loadFromCursor(Cursor cursor) {
    clear();
    cursor.moveToPosition(-1);
    while (cursor.moveToNext()) {
      QuickMessage qm = QuickMessage.createFromCursor(cursor);
      messages.add(qm);
    }
    notifyDataSetChanged();
  }

  /**
   * Empties the list without notifying the RecyclerView; loadFromCursor notifies after it refills
   * the list.
   */
  public void clear() {
    messages.clear();
  }

  // QuickMessageViewHolder.QuickMessagesInterface callbacks implementations here
  @Override
  public void onItemTap(long itemId, int itemAdapterPosition) {
    // The item id is ignored; the message is found by adapter position.
    QuickMessage qm = messages.get(itemAdapterPosition);
    listener.editItem(qm);
  }

  @Override
  public void onItemIconTap(long itemId, int itemAdapterPosition) {
    QuickMessage qm = messages.get(itemAdapterPosition);
    int status = qm.getStatus();
    // A default message can only be edited from its icon, never removed. User and automatic rows
    // are removed. Any other status does nothing.
    switch (status) {
      case QuickMessage.STATUS_DEFAULT_ORIGINAL:
      case QuickMessage.STATUS_DEFAULT_MODIFIED:
        listener.editItem(qm);
        break;
      case QuickMessage.STATUS_USER_INSERTED:
      case QuickMessage.STATUS_AUTOMATICALLY_INSERTED:
        listener.removeItem(qm);
        break;
    }
  }
  // QuickMessageViewHolder.QuickMessagesInterface callbacks implementations end here

  public interface QuickMessagesAdapterInterface {
    void editItem(QuickMessage qm);

    void removeItem(QuickMessage qm);
  }
}
