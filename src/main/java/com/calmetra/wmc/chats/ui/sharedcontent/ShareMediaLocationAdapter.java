/*
 * Backs a list view with the location items supplied through setLocations. Each GenericItem builds
 * or recycles its own row view, and a new list triggers a refresh.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.storage.cache.ImageFetcher;

import java.util.List;

public class ShareMediaLocationAdapter extends BaseAdapter {

    private Activity mActivity;
    private LayoutInflater mInflater;
    private List<GenericItem> mLocations;
    private ImageFetcher mImageFetcher;

    public ShareMediaLocationAdapter(Activity activity, LayoutInflater inflater, ImageFetcher imageFetcher) {
        this.mActivity = activity;
        this.mInflater = inflater;
        this.mImageFetcher = imageFetcher;
    }

    @Override
    public int getCount() {
        // Stays empty until setLocations is called.
        return (mLocations == null ? 0 : mLocations.size());
    }

    @Override
    public GenericItem getItem(int position) {
        return mLocations == null ? null : mLocations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return mLocations.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        // Items must report view type 0 or 1, because only two types are declared.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GenericItem item = getItem(position);
        return item.getView(convertView, parent, mActivity, mInflater, mImageFetcher);
    }

    // Set

    public void setLocations(List<GenericItem> locations) {
        // Keeps the given list itself and reads it live. Changes made to it later are not
        // announced to the view.
        this.mLocations = locations;
        notifyDataSetChanged();
    }
}
