/*
 * Builds one pager page that shows a chat's shared videos in a three-column staggered grid, or an
 * empty-state panel with a status message when there are none. instantiateItem inflates the
 * layout, stores the view references in fields, and wires the adapter and a scroll listener. It
 * then calls updateMessage and updateEmptyView, which read those fields, so those helpers and
 * onShareMediaVideoChangeListener must only run after it. The swipe flag lives in a field, so a
 * change made before the views exist is applied when the grid is built. The scroll state pauses
 * and resumes the disk image cache's work.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.components.NoSwipeRecyclerView;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.List;

/**
 * Shared media page that lists the shared videos.
 */
public class SharedMediaVideoPage extends SharedMediaPage {
    // Controller
    private VideoMediaAdapter adapter;
    // Elements
    private TextView emptyMessageView;
    private NoSwipeRecyclerView recyclerView;
    private RelativeLayout emptyWrapper;
    private LinearLayout buttonsWrapper;
    /**
     * List shared with the adapter and replaced by onShareMediaVideoChangeListener;
     * updateEmptyView reads its size, so it must not be null once the page is built.
     */
    private List<SharedContentItem> items;
    // Variables
    private boolean swipeEnabled;

    /**
     * Only stores data; no views exist until instantiateItem runs. emptyMessageArg is an inherited
     * field that updateMessage formats into the video empty text.
     */
    public SharedMediaVideoPage(Activity _activity,
                                ImageDiskCache _mediaStorage,
                                ShareContentListener _shareContentListener,
                                URI _chatUri,
                                List<SharedContentItem> _items,
                                boolean _swipeEnabled,
                                String _emptyMessageArg,
                                boolean _hideButtons,
                                boolean isCallChat) {
        super(_activity, _mediaStorage, _shareContentListener, _chatUri, _hideButtons, isCallChat);
        items = _items;
        swipeEnabled = _swipeEnabled;
        emptyMessageArg = _emptyMessageArg;
    }

    // --------------------------------------------------------------------------------------------
    // PagerAdapter METHODS
    // --------------------------------------------------------------------------------------------
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.shared_media_video_page, container, false);

        // Buttons
        buttonsWrapper = view.findViewById(R.id.rl_buttons_wrapper);

        // updateMessage repeats this check and may then switch the buttons to INVISIBLE when
        // storage permission is missing.
        if (hideButtons) {
            buttonsWrapper.setVisibility(View.GONE);
        } else {
            buttonsWrapper.setVisibility(View.VISIBLE);
        }

        // Grid
        recyclerView = view.findViewById(R.id.rv_grid);

        // Empty wrapper
        emptyWrapper = view.findViewById(R.id.rl_empty_wrapper);

        // Video image
        ImageView videoImageView = view.findViewById(R.id.iv_video);

        // Empty message
        emptyMessageView = view.findViewById(R.id.tv_empty_message);

        // Video action
        videoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareListener.starShare(2);
            }
        });

        // Set empty message
        updateMessage();

        // Recyclerview properties
        recyclerView.setHasFixedSize(false);

        // Recyclerview layout type
        StaggeredGridLayoutManager layoutManager =
                new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Set swipe enabled
        recyclerView.setSwipeEnabled(swipeEnabled);

        // Recyclerview adapter
        adapter = new VideoMediaAdapter(activity, items, mediaStorage);
        // Item clicks follow the swipe flag, so taps work only while swiping is allowed.
        adapter.setClickEnabled(swipeEnabled);
        recyclerView.setAdapter(adapter);

        // Pause image loading while scrolling
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loading resumes only when the grid is idle; dragging and settling both pause it.
                // The null checks let the page work without a cache.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mediaStorage != null) mediaStorage.setPauseWork(false);
                } else {
                    if (mediaStorage != null) mediaStorage.setPauseWork(true);
                }
            }
        });

        // Runs after recyclerView and emptyWrapper are assigned, and shows exactly one of them.
        updateEmptyView();
        view.setTag(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem() {
        // Only the activity reference is released; the view fields and the adapter stay in place.
        activity = null;
    }

    @Override
    public void refresh() {
        // The adapter is null until instantiateItem, so a refresh before then does nothing.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    // --------------------------------------------------------------------------------------------
    // SharedMediaPage METHODS
    // --------------------------------------------------------------------------------------------
    @Override
    public void setRecyclerViewSwipeEnabled(boolean enabled) {
        // Stored first so a later instantiateItem applies it; the null checks allow calls before
        // the views exist.
        swipeEnabled = enabled;
        if (recyclerView != null) recyclerView.setSwipeEnabled(enabled);
        if (adapter != null) adapter.setClickEnabled(enabled);
    }

    // --------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    // --------------------------------------------------------------------------------------------

    /**
     * Called when the media video items list is updated.
     *
     * @param _items updated media video items list
     */
    public void onShareMediaVideoChangeListener(List<SharedContentItem> _items) {
        items = _items;

        // adapter is used without a null check, so this must only be called after instantiateItem.
        adapter.setItems(items);

        updateEmptyView();
    }

    // --------------------------------------------------------------------------------------------
    // PRIVATE METHODS
    // --------------------------------------------------------------------------------------------

    /**
     * Update the empty view based on the items list state.
     * If the list is empty then the empty view is shown, otherwise it is the recyclerview which
     * is shown.
     */
    private void updateEmptyView() {
        // For an empty list, the grid is GONE, which also makes canScrollUp return false.
        if (items.size() == 0) {
            emptyWrapper.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyWrapper.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update empty message.
     */
    private void updateMessage() {
        if (hideButtons) {
            buttonsWrapper.setVisibility(View.GONE);
        } else {
            buttonsWrapper.setVisibility(View.VISIBLE);
        }

        // Permission is checked first, so the permission text wins whether or not media is ready.
        // INVISIBLE keeps the buttons' space while hiding them.
        if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            emptyMessageView.setText(activity.getString(R.string.permission_denied_shared_media));
            buttonsWrapper.setVisibility(View.INVISIBLE);
        } else if (sharedMediaReady) {
            // Once ready, hidden buttons give the general empty text; otherwise the video text is
            // formatted with emptyMessageArg.
            if (hideButtons) {
                emptyMessageView.setText(activity.getString(R.string.shared_media_all_empty_message));
            } else {
                // Update empty video message
                emptyMessageView.setText(activity.getString(
                        R.string.shared_media_video_empty_message,
                        emptyMessageArg));
            }
        } else {
            // Shown until onSharedMediaReady sets the flag.
            emptyMessageView.setText(R.string.loading);
        }
    }

    /**
     * Marks the shared media as ready and updates the empty message accordingly.
     */
    @Override
    public void onSharedMediaReady() {
        // Set before updateMessage so that it takes the ready branch. This requires the views to
        // have been built.
        sharedMediaReady = true;
        updateMessage();
    }

    @Override
    public boolean canScrollUp() {
        // True only when the grid exists, is shown, and is not at its top, since
        // canScrollVertically(-1) checks upward. A hidden grid for an empty list gives false.
        return recyclerView != null && recyclerView.getVisibility() == View.VISIBLE && recyclerView.canScrollVertically(-1);
    }
}
