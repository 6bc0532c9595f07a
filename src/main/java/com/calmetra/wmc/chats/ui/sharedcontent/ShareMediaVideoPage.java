/*
 * Shows the video tab of the shared-media pager: it inflates a layout holding a three-column
 * staggered grid of the chat's videos and an empty-state panel. The empty panel's message names
 * the group subject or the contact, and a video icon asks the share action to start a video share.
 * One swipe flag controls both swiping on the grid and clicks on its items, and it can change
 * before or after the views exist. instantiateItem must run before onShareMediaVideoChangeListener
 * or setGroupChatSubject, since those use the adapter and views it creates.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.components.NoSwipeRecyclerView;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.List;

/**
 * Implements the ShareMediaVideoPage
 *
 */
public class ShareMediaVideoPage extends ShareMediaPage
{
    /*
     * UI elements
     */
    private NoSwipeRecyclerView mRecyclerView;
    private RelativeLayout mEmptyWrapper;
    private TextView mEmptyMessage;

    /*
     * Videos Adapter
     */
    private ShareMediaVideoAdapter mAdapter;

    /*
     * List of video contents
     */
    private List<GenericItem> mItems;

    /**
     * Cached so a swipe state set before instantiateItem is applied when the grid and adapter are
     * built.
     */
    private boolean mSwipeEnabled;

    public ShareMediaVideoPage(Activity activity,
                               ImageFetcher imageFetcher,
                               IShareAction shareAction,
                               URI uri,
                               List<GenericItem> videosMedia,
                               boolean isSwipedEnabled,
                               String groupChatSubject)
    {
        super(activity, imageFetcher, shareAction, uri);
        // The list reference is kept because setLayoutVisibility checks its size to pick between
        // the grid and the empty panel.
        mItems = videosMedia;
        mSwipeEnabled = isSwipedEnabled;
        // Stored before any view exists, because setEmptyTextMessage reads it when instantiateItem
        // runs.
        mGroupChatSubject = groupChatSubject;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // attachToRoot is false because the view is added to the container by hand at the end of
        // this method.
        View baseLayout = mInflater.inflate(R.layout.shared_media_video_page, container, false);

        mRecyclerView = (NoSwipeRecyclerView) baseLayout.findViewById(R.id.rv_grid);
        mEmptyWrapper = (RelativeLayout) baseLayout.findViewById(R.id.rl_empty_wrapper);
        ImageView ivVideo = (ImageView) baseLayout.findViewById(R.id.iv_video);
        mEmptyMessage = (TextView) baseLayout.findViewById(R.id.tv_empty_message);
        ivVideo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the video icon hands control back through the share action, asking for a
                // video share.
                mShareAction.starShare(BaseChatFragment.ShareAction.VIDEO);
            }
        });
        // Must come after mEmptyMessage is looked up, since the message text is written into that
        // view.
        setEmptyTextMessage();

        //RecyclerView: set the LayoutManager & the Adapter
        mRecyclerView.setHasFixedSize(false);
        RecyclerView.LayoutManager layoutManager;
        // Three columns, scrolling vertically.
        layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setSwipeEnabled(mSwipeEnabled);
        mAdapter = new ShareMediaVideoAdapter(mActivity, mItems, mImageFetcher);
        // The same flag gates item clicks, so clicks are on exactly when swiping is on.
        mAdapter.setClickEnabled(mSwipeEnabled);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading is paused while the grid moves and resumed once it settles to
                // idle; the fetcher may be null, so each call is guarded.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    if (mImageFetcher != null)
                    {
                        mImageFetcher.setPauseWork(false);
                    }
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

        // Runs after the adapter is attached: an empty list shows the empty panel and hides the
        // grid; otherwise the grid is shown.
        setLayoutVisibility();

        // The root view itself is returned as the page's key, which the pager adapter's identity
        // check in isViewFromObject relies on.
        baseLayout.setTag(position);
        container.addView(baseLayout);
        return baseLayout;
    }

    @Override
    public void destroyItem()
    {
        // Only the activity reference is dropped here; the pager adapter removes the view from its
        // container itself.
        mActivity = null;
    }

    @Override
    public void refresh()
    {
        // The adapter is null until instantiateItem has run, so the refresh is skipped in that
        // case.
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setRecyclerViewSwipeEnabled(boolean enable)
    {
        // Stored even when no views exist yet, so a later instantiateItem applies it.
        mSwipeEnabled = enable;
        if (mRecyclerView != null)
        {
            mRecyclerView.setSwipeEnabled(enable);
        }
        if (mAdapter != null)
        {
            mAdapter.setClickEnabled(enable);
        }
    }

    /**
     * Called on the UI thread by the pager adapter; mAdapter is used without a check, so
     * instantiateItem must already have run.
     */
    public void onShareMediaVideoChangeListener(final List<GenericItem> videos)
    {
        mItems = videos;
        mAdapter.setItems(videos);
        // Rechecked against the new list: an update from three videos to zero switches the page
        // from the grid to the empty panel.
        setLayoutVisibility();
    }

    private void setLayoutVisibility()
    {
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

    /**
     * Add a text to content explaining why there is nothing to show
     */
    private void setEmptyTextMessage()
    {
        // Group chat URIs show the stored group subject; any other URI shows the contact name
        // looked up from the URI.
        String userName = GroupChatUtils.isGroupChatURI(mUri) ? mGroupChatSubject :
                          ContactUtils.getContactName(mUri);
        mEmptyMessage.setText(mActivity.getString(R.string.shared_media_video_empty_message,
            userName));
    }

    @Override
    public void setGroupChatSubject(String groupChatSubject)
    {
        mGroupChatSubject = groupChatSubject;
        // The message is rewritten at once, which needs mEmptyMessage from instantiateItem.
        setEmptyTextMessage();
    }
}
