/*
 * Holds the view for one quick-message row, showing its text and an icon chosen by its status.
 * Taps on the text or the icon go to the listener with this holder's position in the adapter.
 */
package com.ixvoza.callplus.quickmessages;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.R;

public class QuickMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
  private TextView messageTextView;
  private ImageView messageIcon;
  private QuickMessagesInterface listener;

  public QuickMessageViewHolder(View itemView, QuickMessagesInterface listener) {
    super(itemView);
    this.listener = listener;
    messageTextView = (TextView) itemView.findViewById(R.id.message_textview);
    messageTextView.setOnClickListener(this);
    messageIcon = (ImageView) itemView.findViewById(R.id.message_icon);
    messageIcon.setOnClickListener(this);
  }

  /**
   * Defaults get the edit icon; user and automatic rows get the close icon. Any other status
   * leaves the icon null, which clears an image left over from an earlier binding.
   */
  public void bind(QuickMessage qm) {
    messageTextView.setText(qm.getMessage());
    int status = qm.getStatus();
    Drawable icon = null;
    switch (status) {
      case QuickMessage.STATUS_DEFAULT_ORIGINAL:
      case QuickMessage.STATUS_DEFAULT_MODIFIED:
        icon = itemView.getContext().getResources().getDrawable(R.drawable.cp_icon_edit);
        break;
      case QuickMessage.STATUS_USER_INSERTED:
      case QuickMessage.STATUS_AUTOMATICALLY_INSERTED:
        icon = itemView.getContext().getResources().getDrawable(R.drawable.cp_after_edit_close);
        break;
    }
    messageIcon.setImageDrawable(icon);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.message_textview) {
      // The adapter does not enable stable ids, so getItemId returns RecyclerView.NO_ID here, and
      // the adapter finds the message by position instead.
      listener.onItemTap(getItemId(), getAdapterPosition());
    } else if (id == R.id.message_icon) {
      listener.onItemIconTap(getItemId(), getAdapterPosition());
    }
  }

  public interface QuickMessagesInterface {
    void onItemTap(long itemId, int itemAdapterPosition);
    void onItemIconTap(long itemId, int itemAdapterPosition);
  }
}
