/*
 * Backs a list of chat options, where each item pairs a title with a dialog action and each row
 * shows only the title in the platform's one-line text layout. The adapter keeps the caller's list
 * itself, so count, lookup and row binding all read that same list.
 */
package com.calmetra.wmc.chats.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmetra.wmc.dialogs.ICustomDialogAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Chat option chooser
 */
public class ChatOptionChooserAdapter extends BaseAdapter {
    private List<ChatOptionChooserItem> mOptionsPoint = new ArrayList<ChatOptionChooserItem>();

    public ChatOptionChooserAdapter(List<ChatOptionChooserItem> optionsPoints) {
        // The given list is stored, not copied, so later changes the caller makes to it are seen
        // by getCount and getItem.
        mOptionsPoint = optionsPoints;
    }

    @Override
    public int getCount() {
        return mOptionsPoint.size();
    }

    @Override
    public ChatOptionChooserItem getItem(int position) {
        // A position at or past the end gives null; for three items, position 3 returns null.
        return (mOptionsPoint.size() > position) ? mOptionsPoint.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatOptionChooserItem feature = getItem(position);
        // Reuses a recycled convertView tagged with a ViewHolder, or inflates a new row when none
        // is given.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(feature.title);
        return convertView;
    }

    static class ViewHolder {
        TextView title;
    }

    /**
     * The adapter reads only title; action travels with the item for whoever handles the chosen
     * row.
     */
    public static class ChatOptionChooserItem {
        public String title;

        public ICustomDialogAction action;

        public ChatOptionChooserItem(String title, ICustomDialogAction action) {
            this.title = title;
            this.action = action;
        }
    }
}
