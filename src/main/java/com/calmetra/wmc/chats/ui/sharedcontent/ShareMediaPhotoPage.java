/*
 * Builds the photo page of shared content: a three-column staggered grid of images and separators,
 * an empty-state message, and two buttons. The buttons ask the share callback to take a photo or
 * to pick an image file. instantiateItem inflates the layout and creates the
 * ShareMediaPhotoAdapter over mItems. It must run before the update methods, which use the views
 * and adapter it creates. Scrolling pauses the image fetcher's work and going idle resumes it,
 * while mSwipeEnabled drives both grid swiping and whether cells react to clicks.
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

public class ShareMediaPhotoPage extends ShareMediaPage {

    private ShareMediaPhotoAdapter mAdapter;
    private TextView mEmptyMessage;
    private RelativeLayout mEmptyWrapper;
    /**
     * onShareMediaPhotoChangeListener keeps this in step with the adapter, because
     * setLayoutVisibility judges emptiness from this list rather than from the adapter.
     */
    private List<GenericItem> mItems;
    private NoSwipeRecyclerView mRecyclerView;
    private boolean mSwipeEnabled;

    public ShareMediaPhotoPage(Activity activity, ImageFetcher imageFetcher,
                               IShareAction shareAction, URI uri, List<GenericItem> items,
                               boolean swipeEnabled, String groupChatSubject) {
        super(activity, imageFetcher, shareAction, uri);
        mItems = items;
        mSwipeEnabled = swipeEnabled;
        mGroupChatSubject = groupChatSubject;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View baseLayout = mInflater.inflate(R.layout.shared_media_photo_page, container, false);
        mRecyclerView = (NoSwipeRecyclerView) baseLayout.findViewById(R.id.rv_grid);
        mEmptyWrapper = (RelativeLayout) baseLayout.findViewById(R.id.rl_empty_wrapper);
        ImageView takePhotoButton = (ImageView) baseLayout.findViewById(R.id.iv_take_photo);
        ImageView photoButton = (ImageView) baseLayout.findViewById(R.id.iv_photo);
        mEmptyMessage = (TextView) baseLayout.findViewById(R.id.tv_empty_message);

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareAction.starShare(BaseChatFragment.ShareAction.PHOTO);
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareAction.starShare(BaseChatFragment.ShareAction.IMAGE_FILE);
            }
        });

        // Needs mUri and mGroupChatSubject, set in the constructor, and mEmptyMessage, found
        // above.
        setEmptyTextMessage();

        mRecyclerView.setHasFixedSize(false);
        // Three vertical columns; separators span all of them through the full-span params set in
        // the adapter.
        RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setSwipeEnabled(mSwipeEnabled);
        mAdapter = new ShareMediaPhotoAdapter(mActivity, mItems, mImageFetcher);
        // Cells react to clicks only while swiping is enabled, which keeps them in step with the
        // grid's swipe state.
        mAdapter.setClickEnabled(mSwipeEnabled);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // On scroll without acceleration, resume run tasks
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Both branches check for null, so a page built without a fetcher still
                    // scrolls.
                    if (mImageFetcher != null){
                        mImageFetcher.setPauseWork(false);
                    }
                } else {
                    // On scroll or ACTION_SCROLL_FLING, pause run tasks
                    if (mImageFetcher != null) {
                        mImageFetcher.setPauseWork(true);
                    }
                }
            }
        });

        // Runs after the adapter is set, so the visibility of the empty wrapper and the grid
        // reflects the initial list.
        setLayoutVisibility();

        baseLayout.setTag(position);
        container.addView(baseLayout);
        return baseLayout;
    }

    @Override
    public void destroyItem() {
        // Only the activity reference is dropped; the adapter stays, so refresh can still notify
        // it.
        mActivity = null;
    }

    @Override
    public void refresh() {
        if (mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setRecyclerViewSwipeEnabled(boolean enabled) {
        // The flag is stored even before the views exist, so instantiateItem uses it later. The
        // adapter then rebinds every cell to apply the new click state.
        mSwipeEnabled = enabled;
        if (mRecyclerView != null) {
            mRecyclerView.setSwipeEnabled(enabled);
        }

        if (mAdapter != null) {
            mAdapter.setClickEnabled(enabled);
        }
    }

    public void onShareMediaPhotoChangeListener(List<GenericItem> photoMedia) {
        // mItems must be replaced too, because setLayoutVisibility reads it. The adapter must
        // already exist, so this needs instantiateItem to have run.
        mItems = photoMedia;
        mAdapter.setItems(photoMedia);
        setLayoutVisibility();
    }

    private void setLayoutVisibility() {
        // An empty list shows the wrapper and hides the grid entirely. A list holding only
        // separators still counts as non-empty.
        if (mItems.size() == 0) {
            mEmptyWrapper.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyWrapper.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setEmptyTextMessage() {
        String name;
        // Group chats use the subject and other chats the contact name from the URI; the chosen
        // name is inserted into the empty-message string.
        if (GroupChatUtils.isGroupChatURI(mUri)) {
            name = mGroupChatSubject;
        } else {
            name = ContactUtils.getContactName(mUri);
        }

        mEmptyMessage.setText(
                mActivity.getString(
                        R.string.shared_media_photo_empty_message, name));
    }

    @Override
    public void setGroupChatSubject(String subject) {
        // Updates the text immediately, so instantiateItem must have run first.
        mGroupChatSubject = subject;
        setEmptyTextMessage();
    }

}
