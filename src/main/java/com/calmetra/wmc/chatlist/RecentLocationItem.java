package com.calmetra.wmc.chatlist;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.HistoryEntry;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;

/**
 * A one-to-one row whose last entry is a shared location.
 */
public class RecentLocationItem extends RecentChatItem {

    public RecentLocationItem(Activity activity, HistoryEntry historyEntry, String highlightQuery) {
        super(activity, historyEntry, highlightQuery);
    }

    public static ChatListEntry.EntryViewHolder getViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater,
                                                               Activity activity, BaseFragment fragment,
                                                               RecyclerView.Adapter adapter) {
        return new ChatListEntry.EntryViewHolder(inflater.inflate(R.layout.recent_location_chat_list_item, parent, false));
    }

    @Override
    protected SpannableString buildLastMessage() {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.imageChatListLocation, typedValue, true);
        setIconDrawable(context.getResources().getDrawable(typedValue.resourceId));
        if (HistoryEntryUtils.isIncoming(lastEntry) && !HistoryEntryUtils.isDisplayed(lastEntry)) {
            return new SpannableString(context.getString(R.string.notification_unread_new_location));
        }
        return new SpannableString(context.getString(R.string.notification_new_location));
    }

    @Override
    public int getViewType() {
        return 4;
    }
}
