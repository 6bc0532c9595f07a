/*
 * Backs a list view with shared-content items, handing each row's view creation and recycling to
 * the item itself along with the activity, inflater and image cache. The list is absent until
 * setLocations supplies it and refreshes the view.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.List;

public class LocationMediaAdapter extends BaseAdapter {

  private Activity activity;
  private LayoutInflater layoutInflater;
  private List<SharedContentItem> locations;
  private ImageDiskCache mediaStorage;

  public LocationMediaAdapter(Activity activity, LayoutInflater layoutInflater, ImageDiskCache mediaStorage) {
    this.activity = activity;
    this.layoutInflater = layoutInflater;
    this.mediaStorage = mediaStorage;
  }

  @Override
  public int getCount() {
    // Zero before setLocations, so the adapter can be attached to a list before any data exists.
    return locations == null ? 0 : locations.size();
  }

  @Override
  public SharedContentItem getItem(int position) {
    return locations == null ? null : locations.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    return locations.get(position).getViewType();
  }

  @Override
  public int getViewTypeCount() {
    // Under the BaseAdapter contract, every item's getViewType must then be 0 or 1.
    return 2;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SharedContentItem item = getItem(position);
    // convertView is passed through so the item can reuse a recycled row of the same view type.
    return item.getView(convertView, parent, activity, layoutInflater, mediaStorage);
  }

  public void setLocations(List<SharedContentItem> locations) {
    this.locations = locations;
    notifyDataSetChanged();
  }
}
