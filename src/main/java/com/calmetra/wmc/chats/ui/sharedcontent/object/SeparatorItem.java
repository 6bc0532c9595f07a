/*
 * Month header row in the shared-content views. It shows a month label and a total count, backed
 * by no file transfer and no drag listener. onBindViewHolder fills a SeparatorViewHolder for the
 * grid. getView inflates or reuses a list row, sets a fixed height and disables the row.
 * performClick does nothing, so taps on a header never select anything or open a view.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.GenericViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.SeparatorViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.storage.cache.ImageFetcher;

import java.util.List;

public class SeparatorItem extends GenericItem
{
    /**
     * Attributes
     */
    private String mMonth;
    /**
     * The count is passed into the shared_media_total format string as its argument.
     */
    private int mCount;

    /**
     * Constructor
     */
    public SeparatorItem(String month, int count)
    {
        // A separator has no file transfer and no drag listener, so both are passed to the
        // superclass as null.
        super(null, null);
        mMonth = month;
        mCount = count;
    }

    /**
     * The cast below assumes the adapter created a SeparatorViewHolder for the SEPARATOR view
     * type.
     */
    public void onBindViewHolder(Context context, GenericViewHolder viewHolder)
    {
        // get view holder
        SeparatorViewHolder holder = (SeparatorViewHolder) viewHolder;

        // set month
        holder.month.setText(mMonth);
        // set total
        holder.count.setText(context.getString(R.string.shared_media_total, mCount));
    }

    @Override
    public View getView(View convertView, ViewGroup parent, Activity activity, LayoutInflater inflater, ImageFetcher mImageFetcher)
    {
        TextView month, total;

        // A recycled view is reused as is; its text views are looked up again on every call
        // because no holder is cached.
        if (convertView == null)
        {
            // inflate item view
            convertView = inflater.inflate(R.layout.shared_media_separator_item, parent, false);
        }

        // set texts
        month = (TextView) convertView.findViewById(R.id.tv_separator_month);
        total = (TextView) convertView.findViewById(R.id.tv_separator_count);
        month.setText(mMonth);
        total.setText(activity.getString(R.string.shared_media_total, mCount));

        // set layout params (for grid view)
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
        // The cast above assumes the row's parent is an AbsListView, such as a grid view; the
        // dimension value in pixels is cut to an int.
        lp.height = (int) activity.getResources().getDimension(R.dimen.shared_media_separator_height);
        convertView.setLayoutParams(lp);

        // disabled
        convertView.setEnabled(false);

        // The row was disabled just before this, so the list treats the header as a
        // non-interactive divider.
        return convertView;
    }

    @Override
    public GalleryItem getGalleryItem()
    {
        // currently not supported
        return null;
    }

    @Override
    public int getViewType()
    {
        return ITEM_TYPE.SEPARATOR.ordinal();
    }

    /**
     * An empty body means a separator never toggles selection, even in edit mode.
     */
    @Override
    public void performClick(Activity activity, GenericViewHolder viewHolder, List<GenericItem> items)
    {

    }
}
