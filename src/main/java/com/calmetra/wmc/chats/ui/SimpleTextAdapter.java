/*
 * Backs a list of text rows, each paired with a SelectionListener; getView looks up the row at a
 * position and writes its text into the label held in the row view's tag.
 */
package com.calmetra.wmc.chats.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmetra.wmc.dialogs.SelectionListener;

import java.util.List;

public class SimpleTextAdapter extends BaseAdapter {

    public static class ListItem {
        public String text;
        public SelectionListener data;

        public ListItem(final String text, final SelectionListener data) {
            this.text = text;
            this.data = data;
        }
    }

    private List<ListItem> items;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem getItem(final int position) {
        // Positions at or past the end give null, e.g. position 3 in a three-item list.
        return items.size() > position ? items.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // The id is the position itself, so a row's id changes when rows shift.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final ListItem item = getItem(position);
        // Reuses the row view it is given and expects its tag to be a ViewHolder; no new view is
        // inflated here.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.label.setText(item.text);

        return convertView;
    }

    static class ViewHolder {
        TextView label;
    }
}
