/*
 * Represents a month header in the shared-content lists, showing the month label and the count of
 * items under it. It is built without entry ids, listeners or URI, and getItemsCount leaves
 * separators out of its total.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.items;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SelectableViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SeparatorViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.Date;
import java.util.List;

public class SeparatorItem extends SharedContentItem {

    private String month;
    private int count;

    public SeparatorItem(Date date, String month, int count) {
        // Type and id are both 0, with no call flag, listeners or URI, so every separator has the
        // same getId.
        super(0, 0, date, false, null, null, null);
        this.month = month;
        this.count = count;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public View getView(View view, ViewGroup container, Activity activity, LayoutInflater inflater,
                        ImageDiskCache imageDiskCache) {
        if (view == null) {
            view = inflater.inflate(R.layout.shared_media_separator_item, container, false);
        }

        TextView monthView = (TextView) view.findViewById(R.id.tv_separator_month);
        TextView countView = (TextView) view.findViewById(R.id.tv_separator_count);
        monthView.setText(month);
        // The list row shows the bare number, while onBindViewHolder formats it through the
        // shared_media_total string.
        countView.setText(count + "");

        // The header view is disabled on every bind, including recycled views.
        view.setEnabled(false);
        return view;
    }

    /**
     * Expects a SeparatorViewHolder; another holder type makes the cast throw.
     */
    public void onBindViewHolder(Context context, final SelectableViewHolder vh) {
        final SeparatorViewHolder holder = ((SeparatorViewHolder) vh);

        holder.monthView.setText(month);
        holder.countView.setText(context.getString(R.string.shared_media_total, count + ""));
    }

    /**
     * A header has no click action, so taps do nothing.
     */
    @Override
    public void performClick(Activity activity, SelectableViewHolder holder, List<SharedContentItem> items) {

    }

    @Override
    public FileStorePath getFilePath() {
        return null;
    }

    @Override
    public GalleryItem getGalleryItem() {
        return null;
    }
}
