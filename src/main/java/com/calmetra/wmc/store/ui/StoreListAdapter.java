/*
 * Backs a DragSortListView with a list of StoreItem objects, letting each item build its own row.
 * It reports one view type per StoreItem.TYPE constant, so recycled rows match their type.
 * changeItemPosition, deleteItem and addItem edit the list in memory and refresh the view.
 * applyOrderChages then writes each item's index back through updateItemOrder. setItems must run
 * before the list is shown, because getCount reads mItems directly.
 */
package com.calmetra.wmc.store.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.calmetra.wmc.store.object.StoreItem;

import java.util.List;

public class StoreListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    protected Activity mActivity;
    /**
     * Taken from getView's parent, so it is set only once a row has been drawn, and the parent is
     * cast to DragSortListView.
     */
    protected DragSortListView mListView;
    protected List<StoreItem> mItems;

    public StoreListAdapter(Activity activity) {
        mLayoutInflater = LayoutInflater.from(activity);
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public StoreItem getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Save current list view to check for drag and drop
        mListView = (DragSortListView) viewGroup;
        // Let each item build its own view
        StoreItem storeItem = getItem(i);
        return storeItem.getView(i, view, viewGroup, mLayoutInflater);
    }

    @Override
    public int getItemViewType(int position) {
        // An ordinal lies in 0 to values().length - 1, which is the range getViewTypeCount allows.
        return getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return StoreItem.TYPE.values().length;
    }

    public void setItems(List<StoreItem> items) {
        // The given list is stored as is, so the edit methods below change the caller's list.
        mItems = items;
    }

    public List<StoreItem> getItems() {
        return mItems;
    }

    /**
     * Moving from 0 to 2 in [A,B,C,D] removes A to give [B,C,D], then inserts it at 2 to give
     * [B,C,A,D]. The to index refers to the list after the removal.
     */
    public void changeItemPosition(int from, int to) {
        StoreItem itemAtFrom = getItem(from);
        mItems.remove(from);
        mItems.add(to, itemAtFrom);
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(int position, StoreItem item) {
        mItems.add(position, item);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Each item's stored order becomes its current index, so [B,C,A,D] gives B 0, C 1, A 2 and D
     * 3.
     */
    public void applyOrderChages() {
        for (int i = 0; i < mItems.size(); ++i) {
            StoreItem item = mItems.get(i);
            item.updateItemOrder(i);
        }
    }
}
