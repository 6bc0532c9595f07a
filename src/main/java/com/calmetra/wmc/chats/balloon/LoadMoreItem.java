/*
 * Renders the "load more" row of a chat list and starts the loading as a side effect of being
 * drawn: each getView call asks the owning chat fragment to load more recents, then shows the
 * loading text with a visible spinner. Inflated views are recycled through a ViewHolder kept in
 * the view's tag.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

public class LoadMoreItem extends MessageItem2 {

    private Activity activity;

    public LoadMoreItem(Activity activity,BaseChatFragment adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        ViewHolder viewHolder;
        // A recycled view is reused only if its tag is this class's ViewHolder; views left over
        // from other row kinds are inflated afresh.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = inflater.inflate(R.layout.recent_load_more_item, parent, false);

            // Create holder
            viewHolder = new ViewHolder();
            viewHolder.loadMoreText = (TextView) convertView.findViewById(R.id.tv_load_more);
            viewHolder.spinner = (ProgressBar) convertView.findViewById(R.id.pb_spinner);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Called on every bind, so the request is sent again each time this row is rebound.
        requestMoreRecents();

        viewHolder.loadMoreText.setText(activity.getString(R.string.recent_loading_more));
        viewHolder.spinner.setVisibility(View.VISIBLE);

        return convertView;
    }

    private void requestMoreRecents() {
        // With no fragment passed in, the row still shows the spinner but requests nothing.
        if (adapter != null) {
            adapter.loadMoreRecents();
        }
    }

    @Override
    public int getViewType() {
        return 14;
    }

    private class ViewHolder {

        TextView loadMoreText;
        ProgressBar spinner;

    }

}
