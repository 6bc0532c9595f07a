package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.components.twowayview.widget.TwoWayView;
import com.calmetra.wmc.storage.cache.ImageFetcher;

import java.util.List;

/**
 * Media/All page
 */

public class ShareMediaAllPage extends ShareMediaPage
{

    /**
     * These views and the adapter are created only in instantiateItem and stay null before it
     * runs.
     */
    private TwoWayView mRecyclerView;
    private RelativeLayout mEmptyWrapper;
    private ShareMediaAllAdapter mAdapter;
    private List<GenericItem> mItems;
    private boolean mSwipeEnabled;

    public ShareMediaAllPage(Activity activity,
                             ImageFetcher imageFetcher,
                             IShareAction shareAction,
                             URI uri,
                             List<GenericItem> items,
                             boolean swipeEnabled)
    {
        super(activity, imageFetcher, shareAction, uri);

        // The list is kept by reference, not copied. It must not be null, because
        // setLayoutVisibility reads its size.
        this.mItems = items;
        this.mSwipeEnabled = swipeEnabled;
    }

    /**
     * Instantiate view item
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Instantiate views
        View baseLayout = mInflater.inflate(R.layout.shared_media_all_page, container, false);
        mRecyclerView = (TwoWayView) baseLayout.findViewById(R.id.twv_list);
        mEmptyWrapper = (RelativeLayout) baseLayout.findViewById(R.id.rl_empty_wrapper);
        TextView emptyMessage = (TextView) baseLayout.findViewById(R.id.tv_empty_message);
        emptyMessage.setText(mActivity.getString(R.string.shared_media_all_empty_message));

        // Setup content view
        if (mRecyclerView != null)
        {
            mRecyclerView.setHasFixedSize(false);

            // Setup long click listener
            mRecyclerView.setLongClickable(true);

            // Setup swipe enabled
            mRecyclerView.setSwipeEnabled(mSwipeEnabled);

            // Init adapter
            mAdapter = new ShareMediaAllAdapter(mActivity, mItems, mImageFetcher);
            // Clicks follow the swipe flag, so both are switched on and off together.
            // setRecyclerViewSwipeEnabled keeps them in step later.
            mAdapter.setClickEnabled(mSwipeEnabled);
            mRecyclerView.setAdapter(mAdapter);

            // Image loading pauses while the list is dragged or settling and resumes only when it
            // is idle, so decoding does not compete with scrolling.
            mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    super.onScrollStateChanged(recyclerView, newState);

                    // If it scrolling still pause image fetcher
                    if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    {
                        if (mImageFetcher != null)
                            mImageFetcher.setPauseWork(false);
                    }
                    else
                    {
                        if (mImageFetcher != null)
                        {
                            mImageFetcher.setPauseWork(true);
                        }
                    }
                }
            });
        }

        // Set layout visibility
        setLayoutVisibility();

        // Set page tag
        baseLayout.setTag(position);

        // Add view to container
        container.addView(baseLayout);

        return baseLayout;
    }

    @Override
    public void destroyItem()
    {
        // It must be set to null because when this object is destroyed
        // it may continue attached to activity (Like when screen
        // rotation occurs) and this can generate a memory leak
        mActivity = null;
    }

    /**
     * Refresh grid view content items
     */
    @Override
    public void refresh()
    {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Shared media content completely visible
     */
    public void sharedMediaContentCompletelyVisible()
    {
        // The adapter exists only after instantiateItem, so call this only after the page has been
        // instantiated.
        mAdapter.animateViewsOnOpen(mRecyclerView);
    }

    /**
     * The All page shows no name-dependent text, so the subject is ignored here.
     */
    @Override
    public void setGroupChatSubject(String subject)
    {
        // Do nothing
    }

    /**
     * On Share media All page change listener
     *
     * @param allMedia All media content
     */
    public void onShareMediaAllChangeListener(List<GenericItem> allMedia)
    {
        // Update members
        mItems = allMedia;

        // Notify adapter
        mAdapter.setItems(allMedia);

        // Set layout visibility
        setLayoutVisibility();
    }

    /**
     * Set the recycler view swipe enabled
     *
     * @param enabled Swipe enabled
     */
    @Override
    public void setRecyclerViewSwipeEnabled(boolean enabled)
    {
        // Update swipe enabled
        mSwipeEnabled = enabled;

        // Update recycler view
        if (mRecyclerView != null)
            mRecyclerView.setSwipeEnabled(enabled);

        // Update adapter
        if (mAdapter != null)
            mAdapter.setClickEnabled(enabled);
    }

    /**
     * Set layout visibility
     * If there is not content it will show a hint message
     */
    private void setLayoutVisibility()
    {
        // An empty list shows the hint and removes the list from layout. Both views must already
        // exist, so this runs only after instantiateItem.
        if (mItems.size() == 0)
        {
            mEmptyWrapper.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
        else
        {
            mEmptyWrapper.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
