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
 * Share media audio page
 */

public class ShareMediaAudioPage extends ShareMediaPage
{

    /**
     * These are set only in instantiateItem and stay null before it runs.
     */
    private NoSwipeRecyclerView mRecyclerView;
    private RelativeLayout mEmptyWrapper;
    private TextView mEmptyMessage;
    private ShareMediaAudioAdapter mAdapter;
    private List<GenericItem> mItems;
    private boolean mSwipeEnabled;

    public ShareMediaAudioPage(Activity activity,
                               ImageFetcher imageFetcher,
                               IShareAction shareAction,
                               URI uri,
                               List<GenericItem> items,
                               boolean swipeEnabled,
                               String groupChatSubject)
    {
        super(activity, imageFetcher, shareAction, uri);
        this.mItems = items;
        this.mSwipeEnabled = swipeEnabled;
        // For group chats this subject is the name in the empty message. It stays as passed here
        // until setGroupChatSubject replaces it.
        this.mGroupChatSubject = groupChatSubject;
    }

    /**
     * Instantiate view item
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Instantiate views
        View baseLayout = mInflater.inflate(R.layout.shared_media_audio_page, container, false);
        // The layout must contain all four ids, because these views are used without null checks.
        mRecyclerView = (NoSwipeRecyclerView) baseLayout.findViewById(R.id.rv_grid);
        mEmptyWrapper = (RelativeLayout) baseLayout.findViewById(R.id.rl_empty_wrapper);
        ImageView audioButton = (ImageView) baseLayout.findViewById(R.id.iv_audio);
        mEmptyMessage = (TextView) baseLayout.findViewById(R.id.tv_empty_message);

        // Setup audio button
        audioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mShareAction.starShare(BaseChatFragment.ShareAction.AUDIO_FILE);
            }
        });

        // Set empty text message
        setEmptyTextMessage();

        // Setup content view
        mRecyclerView.setHasFixedSize(false);

        // Setup layout manager
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        // There are three vertical columns. Separators use full span, so they cover all three.
        mRecyclerView.setLayoutManager(layoutManager);

        // Setup swipe enabled
        mRecyclerView.setSwipeEnabled(mSwipeEnabled);

        // Init adapter
        mAdapter = new ShareMediaAudioAdapter(mActivity, mItems);
        // Clicks follow the swipe flag, as on the All page.
        mAdapter.setClickEnabled(mSwipeEnabled);
        mRecyclerView.setAdapter(mAdapter);

        // Image loading pauses during drag or settle and resumes on idle.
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
                        mImageFetcher.setPauseWork(true);
                }
            }
        });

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
     * Method must be called when orientation change
     */
    public void onOrientationChanged()
    {
        // The rebind is posted 200 ms later on the view's thread, so it runs after the rotated
        // layout has been measured. Nothing is posted if the page was never instantiated.
        if (mRecyclerView != null)
        {
            // Wait for layout
            mRecyclerView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Ok, update adapter
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
            }, 200);
        }
    }

    /**
     * On Share media Audio page change listener
     *
     * @param audioMedia Audio media content
     */
    public void onShareMediaAudioChangeListener(List<GenericItem> audioMedia)
    {
        // Update members
        mItems = audioMedia;

        // Views are not created yet, instantiateItem will use the updated items
        if (mAdapter == null)
            return;

        // Notify adapter
        mAdapter.setItems(audioMedia);

        // Set layout visibility
        setLayoutVisibility();
    }

    /**
     * Set layout visibility
     * If there is not content it will show a hint message
     */
    private void setLayoutVisibility()
    {
        // An empty list shows the hint wrapper and hides the grid. Both views must exist, so this
        // runs only after instantiateItem.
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
     * Set the empty text message
     */
    private void setEmptyTextMessage()
    {
        // Get name to show
        String name;

        // Group chats show the subject, otherwise the contact name
        if (GroupChatUtils.isGroupChatURI(mUri))
            name = mGroupChatSubject;
        else
            name = ContactUtils.getContactName(mUri);

        // Set message
        mEmptyMessage.setText(mActivity.getString(R.string.shared_media_audio_empty_message, name));
    }

    /**
     * This rebuilds the empty message, which needs mEmptyMessage and mActivity. It is valid only
     * between instantiateItem and destroyItem.
     */
    @Override
    public void setGroupChatSubject(String subject)
    {
        // Update the subject and set the empty text message again
        mGroupChatSubject = subject;
        setEmptyTextMessage();
    }
}
