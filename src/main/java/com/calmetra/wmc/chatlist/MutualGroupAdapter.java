/*
 * Shows one mutual group as a row on the chat information screen, with its avatar, subject and
 * participant list. getViewHolder inflates the row layout and wraps it in MutualGroupViewHolder,
 * and onBindViewHolder later fills that holder from this entry's group data. The avatar is read
 * from the shared BitmapCache2 under the chat's username, and loadGroupAvatar is tried when the
 * cache has nothing for that key.
 */
package com.calmetra.wmc.chatlist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.GroupChatInfo;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.RoundedImageView;

/**
 * Entry presenting a mutual group on the chat information screen
 */
public class MutualGroupAdapter extends GroupChatListEntry {

    /**
     * A layout row holder
     */
    public static class MutualGroupViewHolder extends ChatListEntry.EntryViewHolder {

        //Common attributes
        TextView titleView;

        TextView subtitleView;

        RoundedImageView imageView;

        /**
         * Looks up the three child views once per inflated row, so each later bind reuses them
         * instead of searching the view tree again.
         */
        MutualGroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
            imageView = (RoundedImageView) itemView.findViewById(R.id.iv_image);
        }
    }


    /**
     * Constructor
     *
     * @param activity Activity
     * @param groupChat Group chat data
     * @param chatCapabilities Chat capabilities
     */
    public MutualGroupAdapter(Activity activity, GroupChatInfo groupChat, String chatCapabilities) {
        super(activity, groupChat, chatCapabilities);
    }


    /**
     * View holder creation
     */
    public static ChatListEntry.EntryViewHolder getViewHolder(ViewGroup parent, int viewType, LayoutInflater layoutInflater, Activity activity,
                                         BaseFragment fragment, RecyclerView.Adapter adapter) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = layoutInflater.inflate(R.layout.chat_info_mutual_group_row, parent, false);

        return new MutualGroupViewHolder(itemView);
    }

    /**
     * Bind ViewHolder
     */
    @Override
    public void onBindViewHolder(ChatListEntry.EntryViewHolder entryViewHolder, LayoutInflater layoutInflater, Activity activity, BaseFragment fragment, RecyclerView.Adapter adapter, int viewType) {
        // A holder of any other type is left untouched, so that row stays unbound.
        if (entryViewHolder instanceof MutualGroupViewHolder) {
            // Keeps a reference to the holder that currently shows this entry.
            viewHolder = entryViewHolder;
            MutualGroupViewHolder holder = (MutualGroupViewHolder) entryViewHolder;

            // Set the group default avatar
            Bitmap avatar = BitmapCache2.getInstance().getBitmapFromMemCache(chatUri.getUsername());
            // On a cache miss the second lookup picks up whatever loadGroupAvatar stored under the
            // same key by the time it returns. If nothing is there, avatar stays null and the
            // image view is cleared.
            if (avatar == null) {
                loadGroupAvatar(context, holder.imageView);
                avatar = BitmapCache2.getInstance().getBitmapFromMemCache(chatUri.getUsername());
            }
            holder.imageView.setImageBitmap(avatar);
            holder.imageView.setRoundedEnabled(true);
            holder.imageView.roundedBottomRightEnabled(false);

            // Set the title
            holder.titleView.setText(this.getSubject());

            // Set the subtitle
            holder.subtitleView.setText(this.getParticipantsString());
        }
    }
}
