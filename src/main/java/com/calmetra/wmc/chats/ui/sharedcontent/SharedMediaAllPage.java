package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.components.twowayview.widget.TwoWayView;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.List;

/**
 * Page with a grid that contains all shared items.
 */
public class SharedMediaAllPage extends SharedMediaPage {

    /**
     * Recycler view where the adapter with the items is set.
     */
    private TwoWayView listView;

    /**
     * List of items to show on the adapter.
     */
    private List<SharedContentItem> items;

    /**
     * Adapter instance.
     */
    private SharedContentAdapter adapter;

    /**
     * Flag that indicates if it is possible to perform action on the view.
     */
    private boolean swipeEnabled;

    /**
     * The empty wrapper.
     */
    private RelativeLayout emptyWrapper;

    /**
     * The empty message.
     */
    private TextView emptyMessage;

    /**
     * Instantiates a new Shared media all page.
     *
     * @param activity        the host activity
     * @param mediaStorage    the media storage
     * @param shareListener   the share listener
     * @param uri             the uri of the contact
     * @param items           the list of items
     * @param swipeEnabled    true if the user can perform actions in the layout
     * @param hideButtons     true if call buttons must be hidden
     * @param isCurrentUser   true if user is the logged in
     */
    public SharedMediaAllPage(Activity activity, ImageDiskCache mediaStorage, ShareContentListener shareListener, URI uri,
                                 List<SharedContentItem> items, boolean swipeEnabled, boolean hideButtons, boolean isCurrentUser) {

        // The common page state is set up by the superclass before the page's own fields.
        super(activity, mediaStorage, shareListener, uri, hideButtons, isCurrentUser);

        this.items = items;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = layoutInflater.inflate(R.layout.shared_media_all_page, container, false);
        listView = (TwoWayView) view.findViewById(R.id.twv_list);

        emptyWrapper = (RelativeLayout) view.findViewById(R.id.rl_empty_wrapper);
        emptyMessage = (TextView) view.findViewById(R.id.tv_empty_message);

        // The placeholder text is set first. It depends on the storage permission and on whether
        // shared media is ready.
        updatePlaceholderText();

        if (listView != null) {
            listView.setHasFixedSize(false);
            listView.setLongClickable(true);
            listView.setSwipeEnabled(swipeEnabled);
            // Clicks on items are enabled together with swipe, and setRecyclerViewSwipeEnabled
            // keeps both in step.
            adapter = new SharedContentAdapter(activity, items, mediaStorage, listView);
            adapter.setClickEnabled(swipeEnabled);
            listView.setAdapter(adapter);

            listView.setOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);

                    // Image cache work pauses while the list scrolls and resumes once it is idle.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (mediaStorage != null)
                            mediaStorage.setPauseWork(false);
                    } else {
                        if (mediaStorage != null)
                            mediaStorage.setPauseWork(true);
                    }
                }
            });
        }

        // Visibility is set after the adapter so an empty list shows the empty wrapper from the
        // start.
        updateEmptyState();

        view.setTag(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem() {
        // Releases the activity reference
        activity = null;
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Performs updates on listView based on the given items.
     *
     * @param updatedItems new items to present
     */
    public void onShareMediaAllChangeListener(List<SharedContentItem> updatedItems) {
        // This needs instantiateItem to have run, since adapter is used without a null check.
        items = updatedItems;
        adapter.setItems(items);
        updateEmptyState();
    }

    @Override
    public void setRecyclerViewSwipeEnabled(boolean isSwipeEnabled) {
        // The flag is kept so that an instantiateItem run later applies the current value.
        swipeEnabled = isSwipeEnabled;

        if (listView != null) {
            listView.setSwipeEnabled(isSwipeEnabled);
        }

        if (adapter != null) {
            adapter.setClickEnabled(isSwipeEnabled);
        }
    }

    /**
     * Updates the view of the empty wrapper based on the shown items.
     */
    private void updateEmptyState() {
        if (items.size() == 0) {
            emptyWrapper.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyWrapper.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the placeholder text.
     */
    private void updatePlaceholderText() {
        // Without storage permission the permission message wins, whatever the readiness.
        if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            emptyMessage.setText(activity.getString(R.string.permission_denied_shared_media));
        } else if (sharedMediaReady) {
            if (hideButtons) {
                emptyMessage.setText(R.string.shared_media_call_empty_message);
            } else {
                emptyMessage.setText(R.string.shared_media_all_empty_message);
            }
        } else {
            emptyMessage.setText(R.string.loading);
        }
    }

    @Override
    public void onSharedMediaReady() {
        sharedMediaReady = true;
        if (emptyMessage != null) {
            updatePlaceholderText();
        }
    }

    @Override
    public boolean canScrollUp() {
        if (listView != null && listView.getVisibility() == View.VISIBLE) {
            // This returns true when the list can scroll up, or when it cannot but listIsAtTop
            // reports false. A hidden list always returns false.
            if (!listView.canScrollVertically(-1) && !listView.listIsAtTop() || listView.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
