/*
 * Shared base for RecyclerView adapters that list contacts for a ContactListView host. The
 * constructor caches the host's activity and an inflater, starts with an empty item list, and
 * reads the name display order and sort field from preferences only once. A preference change made
 * later is therefore not seen by an adapter that already exists. Subclasses fill items and create
 * the view holders. getItemViewType reports each ListItem's own type, so the subclass holder
 * creation must handle every type those items can return.
 */
package com.calmetra.wmc.contacts.ui;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.components.OnItemClickListener;
import com.calmetra.wmc.contacts.a.ContactListView;
import com.calmetra.wmc.contacts.b.ListItem;
import com.calmetra.wmc.contacts.ContactUtils.ContactNameField;
import com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactsListAdapter extends RecyclerView.Adapter {

    protected String tag;
    protected ContactListView contactsHost;

    protected ContactNameOrder viewMode;
    protected ContactNameField sortMode;

    /**
     * Adapter positions index straight into this list, so getItemViewType throws
     * IndexOutOfBoundsException for a position at or past its size.
     */
    protected List<ListItem> items;
    protected Activity activity;
    protected LayoutInflater layoutInflater;
    /**
     * The flag is only stored here, and subclasses decide how it affects the rows.
     */
    protected boolean headerVisible;

    protected OnItemClickListener itemClickListener;

    public BaseContactsListAdapter(ContactListView contactsList) {
        contactsHost = contactsList;
        activity = contactsList.getActivity();
        layoutInflater = LayoutInflater.from(activity);

        this.tag = "AbstractBaseContactsListAdapter";
        items = new ArrayList<>();

        this.viewMode = PreferencesHelper.getContactsViewMode(activity);
        this.sortMode = PreferencesHelper.getContactsSortMode(activity);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    public void setHeaderVisible(boolean visible) {
        headerVisible = visible;
    }

    /**
     * Inner, not static, so each holder keeps a reference to its adapter.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The TextView is looked up once when the holder is built, so binding does not repeat
     * findViewById. If the inflated layout lacks tv_date, dateText is null.
     */
    static class DateViewHolder extends RecyclerView.ViewHolder {

        public TextView dateText;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tv_date);
        }
    }
}
