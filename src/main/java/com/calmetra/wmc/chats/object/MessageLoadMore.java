/*
 * Renders a list row that asks the chat fragment for more recent entries, either as soon as the
 * row is bound or when the user taps it. The mode comes from a module string argument read on
 * every bind. getView fills a cached holder and calls loadMoreRecents, which forwards to the
 * fragment when one was given.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.modules.ModuleManager;

/**
 * Message entry to show a "Load more" button.
 */
public class MessageLoadMore extends MessageEntry {

    private Activity mActivity;

    public MessageLoadMore(Activity activity, BaseChatFragment chatFragment) {
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater layoutInflater,
            ChatAdapter adapter) {
        LoadMoreHolder holder;

        // A recycled view is reused only when its tag is a LoadMoreHolder; an untagged view or one
        // tagged for another entry type is replaced by a freshly inflated layout.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof LoadMoreHolder)) {
            convertView = layoutInflater.inflate(R.layout.recent_load_more_item, parent, false);
            holder = new LoadMoreHolder();
            holder.loadMoreText = (TextView) convertView.findViewById(R.id.tv_load_more);
            holder.spinner = (ProgressBar) convertView.findViewById(R.id.pb_spinner);
            convertView.setTag(holder);
        } else {
            holder = (LoadMoreHolder) convertView.getTag();
        }

        // In AUTO mode every bind of this row starts a load and shows the loading text and spinner
        // at once, so a load is requested each time the row is drawn.
        if (getLoadMoreMode() == LoadMoreMode.AUTO) {
            loadMoreRecents();
            holder.loadMoreText.setText(mActivity
                    .getString(R.string.recent_loading_more));
            holder.spinner.setVisibility(View.VISIBLE);
        } else {
            holder.loadMoreText.setText(mActivity
                    .getString(R.string.recent_load_more));
            holder.spinner.setVisibility(View.GONE);

            // Copied into a final local so the anonymous listener can capture it; a click switches
            // the row to its loading state before requesting more.
            final LoadMoreHolder clickHolder = holder;
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickHolder.loadMoreText.setText(mActivity
                            .getString(R.string.recent_loading_more));
                    clickHolder.spinner.setVisibility(View.VISIBLE);
                    loadMoreRecents();
                }
            });
        }

        return convertView;
    }

    @Override
    public int getViewType() {
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOAD_MORE.ordinal();
    }

    @Override
    public boolean isMessage() {
        return false;
    }

    private enum LoadMoreMode {
        BUTTON,
        AUTO,
    }

    private class LoadMoreHolder {
        private TextView loadMoreText;
        private ProgressBar spinner;
    }

    /**
     * valueOf needs the argument to match BUTTON or AUTO exactly; any other string throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    private LoadMoreMode getLoadMoreMode() {
        String defaultModeName = ModuleManager.getStringArgument(
                ChatListFragment.class.getName(), "load_more_mode");
        return LoadMoreMode.valueOf(defaultModeName);
    }

    private void loadMoreRecents() {
        // Without a fragment the request is dropped, though the row still shows its loading state.
        if (mChatFragment != null) {
            mChatFragment.loadMoreRecents();
        }
    }
}
