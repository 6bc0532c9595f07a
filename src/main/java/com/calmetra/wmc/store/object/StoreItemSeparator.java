/*
 * Draws a titled separator row in the store list and ignores reorder requests. A recycled row is
 * reused only when its tag holds a SeparatorViewHolder; otherwise a new row is inflated.
 */
package com.calmetra.wmc.store.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoza.messaging.R;

/** This class represents a store item separator */
public class StoreItemSeparator extends StoreItem {

    private String mTitle;

    public StoreItemSeparator(String title) {
        mTitle = title;
    }

    @Override
    public TYPE getType() {
        return TYPE.SEPARATOR;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {

        SeparatorViewHolder holder;
        // A new row is inflated when there is no recycled view or its tag is some other holder
        // type, such as a sticker row's.
        if (convertView == null
                || convertView.getTag() == null
                || !(convertView.getTag() instanceof SeparatorViewHolder)) {

            convertView = inflater.inflate(R.layout.store_list_separator_row, null);

            holder = new SeparatorViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_separator_title);
        } else {
            holder = (SeparatorViewHolder) convertView.getTag();
        }

        // The title is set on both paths, so a reused row shows this separator's text.
        holder.title.setText(mTitle);

        return convertView;
    }

    @Override
    public void updateItemOrder(int to) {
        // Nothing to be done here
    }

    private class SeparatorViewHolder {
        TextView title;
    }
}
