/*
 * Builds the page that lists a chat's shared locations in a list view, with a shortcut button row
 * and an empty-state panel. instantiateItem inflates the layout and creates and fills the adapter.
 * It attaches tap and long-press handlers only while swiping is enabled. A tap toggles selection
 * if the item's edit-mode listener reports edit mode, and otherwise opens the location on a map. A
 * long press outside edit mode is passed to the item. New lists arrive through
 * onShareMediaLocationChangeListener, and the empty panel follows the adapter's count.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.items.LocationItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.components.NoSwipeListView;
import com.calmetra.wmc.location.MapLauncher;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.List;

/**
 * This class manages the page where the locations are shown in the list.
 * A location page has:
 *    -> A list view with a location adapter;
 *    -> A linear layout with shortcut buttons (location);
 *    -> A relative layout with empty state.
 */
public class LocationMediaPage extends SharedMediaPage {

  /**
   * Created in each instantiateItem and cleared by destroyItem; refresh and updateEmptyState
   * handle it being null.
   */
  private LocationMediaAdapter locationAdapter;
  private NoSwipeListView listView;
  private RelativeLayout emptyWrapper;
  private LinearLayout buttonsWrapper;
  private TextView emptyMessageView;
  private List<SharedContentItem> items;
  private boolean swipeEnabled;

  public LocationMediaPage(Activity activity, ImageDiskCache mediaStorage, ShareContentListener listener, URI chatUri,
                           List<SharedContentItem> items, boolean swipeEnabled, String emptyMessageArg, boolean hideButtons, boolean sharedMediaReady) {
    super(activity, mediaStorage, listener, chatUri, hideButtons, sharedMediaReady);
    this.items = items;
    this.swipeEnabled = swipeEnabled;
    this.emptyMessageArg = emptyMessageArg;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Inflated unattached; container.addView at the end attaches the finished page.
    View locationView = layoutInflater.inflate(R.layout.shared_media_location_page, container, false);
    buttonsWrapper = (LinearLayout) locationView.findViewById(R.id.rl_buttons_wrapper);
    if (hideButtons) {
      buttonsWrapper.setVisibility(View.GONE);
    } else {
      buttonsWrapper.setVisibility(View.VISIBLE);
    }
    listView = (NoSwipeListView) locationView.findViewById(R.id.lv_list);
    ImageView locationIconView = (ImageView) locationView.findViewById(R.id.iv_location);
    emptyMessageView = (TextView) locationView.findViewById(R.id.tv_empty_message);
    emptyWrapper = (RelativeLayout) locationView.findViewById(R.id.rl_empty_wrapper);
    locationAdapter = new LocationMediaAdapter(activity, layoutInflater, mediaStorage);
    // The adapter must hold the items before updateEmptyState, which reads the adapter's count and
    // not the items field.
    locationAdapter.setLocations(items);
    updateEmptyState();
    listView.setSwipeEnabled(swipeEnabled);
    listView.setAdapter(locationAdapter);
    // Rows respond only while swiping is enabled; otherwise both handlers are removed, so taps and
    // long presses do nothing.
    if (swipeEnabled) {
      listView.setOnItemClickListener(createItemClickListener());
      listView.setOnItemLongClickListener(createItemLongClickListener());
    } else {
      listView.setOnItemClickListener(null);
      listView.setOnItemLongClickListener(null);
    }
    // Must follow the findViewById calls, since it writes to buttonsWrapper and emptyMessageView.
    updateEmptyMessage();
    locationIconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareListener.starShare(7);
      }
    });
    locationView.setTag(position);
    container.addView(locationView);
    return locationView;
  }

  /**
   * Each call returns a new listener that reads locationAdapter when the tap happens, not when the
   * listener is created.
   */
  private AdapterView.OnItemClickListener createItemClickListener() {
    return new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SharedContentItem item = locationAdapter.getItem(position);
        // An item with no edit-mode listener counts as not in edit mode and goes on to the map
        // branch.
        boolean isInEditMode = item.editModeListener != null ? item.editModeListener.isInEditMode() : false;
        if (isInEditMode) {
          // Toggles selection and reports the new state, so two taps on the same row first select
          // it and then deselect it.
          item.setIsSelected(!item.isSelected());
          if (item.editModeListener != null) {
            item.editModeListener.editItemSelectionChanged(item.isSelected());
          }
        } else if (item instanceof LocationItem) {
          LocationItem locationItem = (LocationItem) item;
          // For a group-chat URI the sender's URI goes to the map launcher; otherwise the item's
          // own URI is used.
          URI uri = GroupChatUtils.isGroupChatURI(locationItem.getUri()) ? locationItem.getFrom() : locationItem.getUri();
          MapLauncher.openLocation(activity, locationItem.getLatitude(), locationItem.getLongitude(), locationItem.isIncoming(), uri);
        }
      }
    };
  }

  private AdapterView.OnItemLongClickListener createItemLongClickListener() {
    return new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SharedContentItem item = locationAdapter.getItem(position);
        // Returning true consumes the long press; in edit mode, or with no edit-mode listener,
        // returning false leaves the event to the list.
        if (item != null && item.editModeListener != null && !item.editModeListener.isInEditMode()) {
          item.performLongClick();
          return true;
        }
        return false;
      }
    };
  }

  @Override
  public void destroyItem() {
    // With the adapter cleared, refresh does nothing and updateEmptyState treats the list as
    // empty.
    activity = null;
    locationAdapter = null;
  }

  @Override
  public void refresh() {
    if (locationAdapter != null) {
      locationAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void setRecyclerViewSwipeEnabled(boolean enabled) {
    // Both the click and long-click handlers follow the flag here.
    swipeEnabled = enabled;
    // Without a list view only the flag is stored, for the next instantiateItem to apply.
    if (listView != null) {
      listView.setSwipeEnabled(enabled);
      if (enabled) {
        listView.setOnItemClickListener(createItemClickListener());
        listView.setOnItemLongClickListener(createItemLongClickListener());
      } else {
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
      }
    }
  }

  /**
   * Call only after instantiateItem. this.items is updated as well; the empty state follows the
   * adapter's list.
   */
  public void onShareMediaLocationChangeListener(List<SharedContentItem> items) {
    this.items = items;
    locationAdapter.setLocations(items);
    updateEmptyState();
  }

  private void updateEmptyState() {
    // A null adapter counts as empty; only emptyWrapper's visibility changes here.
    if (locationAdapter == null || locationAdapter.getCount() == 0) {
      emptyWrapper.setVisibility(View.VISIBLE);
    } else {
      emptyWrapper.setVisibility(View.GONE);
    }
  }

  /**
   * Starts with buttons following hideButtons. If storage permission is missing, the permission
   * text is shown and the buttons become INVISIBLE whatever hideButtons says. With permission, the
   * loading text shows until shared media is ready. After that, hidden buttons get the general
   * empty text, and visible buttons get the location text formatted with emptyMessageArg.
   */
  private void updateEmptyMessage() {
    if (hideButtons) {
      buttonsWrapper.setVisibility(View.GONE);
    } else {
      buttonsWrapper.setVisibility(View.VISIBLE);
    }
    if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
      emptyMessageView.setText(activity.getString(R.string.permission_denied_shared_media));
      buttonsWrapper.setVisibility(View.INVISIBLE);
    } else {
      if (sharedMediaReady) {
        if (hideButtons) {
          emptyMessageView.setText(activity.getString(R.string.shared_media_all_empty_message));
        } else {
          emptyMessageView.setText(activity.getString(R.string.shared_media_location_empty_message, new Object[]{emptyMessageArg}));
        }
      } else {
        emptyMessageView.setText(R.string.loading);
      }
    }
  }

  @Override
  public void onSharedMediaReady() {
    sharedMediaReady = true;
    updateEmptyMessage();
  }

  @Override
  public boolean canScrollUp() {
    return listView != null && listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
  }
}
