/*
 * Adapter that shows a chooser list of contact points, each paired with an RCS flag. getView
 * writes the type label and the value into the row's text views and enables the icon only when the
 * flag is set.
 */
package com.calmetra.wmc.contacts.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.common_library.contacts.entities.IContactPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to display contact points in contact point chooser dialog
 */
public class ContactPointChooserAdapter extends BaseAdapter {

    /**
     * Pairs a contact point with its RCS flag, which getView uses to enable the icon.
     */
    static class ContactPointChooserItem {
        public IContactPoint contactPoint;

        public boolean isRcs = false;

        public ContactPointChooserItem(IContactPoint contactPoint, boolean isRcs) {
            this.contactPoint = contactPoint;
            this.isRcs = isRcs;
        }
    }

    private List<ContactPointChooserItem> mContactPoint = new ArrayList<ContactPointChooserItem>();
    private Context mContext;
    private LayoutInflater mInflater;

    static class ViewHolder {
        ImageView icon;
        TextView type;
        TextView value;
    }

    public ContactPointChooserAdapter(Context ctx, List<ContactPointChooserItem> contactPoints) {
        this.mContext = ctx;
        mInflater = LayoutInflater.from(mContext);

        // Keeps the caller's list reference, so later changes to that list show up here.
        this.mContactPoint = contactPoints;
    }

    @Override
    public int getCount() {
        return mContactPoint.size();
    }

    @Override
    public ContactPointChooserItem getItem(final int position) {
        // A position past the end returns null instead of throwing; with 3 items, position 3 gives
        // null.
        return mContactPoint.size() > position ? mContactPoint.get(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        // The position serves as the id, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactPointChooserItem item = getItem(position);
        // Requires a recycled convertView whose tag is already a ViewHolder, because nothing is
        // inflated here.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.type.setText(item.contactPoint.getTypeLabel(mContext));
        holder.value.setText(item.contactPoint.getValue());
        holder.icon.setEnabled(item.isRcs);

        return convertView;
    }
}
