package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.AudioViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.GenericViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.ImageViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.LocationViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.SeparatorViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.VideoViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.object.AudioItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.ImageItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.LocationItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.SeparatorItem;
import com.calmetra.wmc.chats.ui.sharedcontent.object.VideoItem;
import com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager;
import com.calmetra.wmc.storage.cache.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays shared media out on a staggered grid. A span of 3 is the full row width, as the separator
 * rule below shows.
 */
public class ShareMediaAllAdapter extends RecyclerView.Adapter<GenericViewHolder> {
    private Activity mActivity;
    private List<GenericItem> mItems;
    private ImageFetcher mImageFetcher;
    /**
     * Clicks stay off until setClickEnabled(true). The flag is passed to every item bind, so
     * changing it rebinds the whole list.
     */
    private boolean mClickEnabled = false;

    public ShareMediaAllAdapter(Activity activity, List<GenericItem> items, ImageFetcher imageFetcher) {
        mActivity = activity;
        mItems = items;
        mImageFetcher = imageFetcher;
    }

    /**
     * Create a new view holder based on the {@link GenericViewHolder} object.
     *
     * @param parent The RecyclerView
     * @param viewType The view type
     * @return {@link GenericViewHolder}
     */
    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GenericViewHolder holder;

        // viewType is compared with ITEM_TYPE ordinals. Any value not matched falls through to the
        // separator layout, and locations reuse the image layout.
        if (viewType == GenericItem.ITEM_TYPE.LOCATION.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_image_item, parent, false);
            holder = new LocationViewHolder(v);
        } else if (viewType == GenericItem.ITEM_TYPE.IMAGE.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_image_item, parent, false);
            holder = new ImageViewHolder(v);
        } else if (viewType == GenericItem.ITEM_TYPE.AUDIO.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_audio_item, parent, false);
            holder = new AudioViewHolder(v);
        } else if (viewType == GenericItem.ITEM_TYPE.VIDEO.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_video_item, parent, false);
            holder = new VideoViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_separator_item, parent, false);
            holder = new SeparatorViewHolder(v);
        }

        return holder;
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link GenericViewHolder#itemView} to reflect the item at the
     * given position.
     */
    @Override
    public void onBindViewHolder(GenericViewHolder viewHolder, int position) {
        View itemView = viewHolder.itemView;
        GenericItem item = mItems.get(position);

        // Decide whether this item is a separator or not
        final boolean isSeparator = item instanceof SeparatorItem;

        // Decide if this item should be a big picture or not
        final boolean isBigPicture =
                position == 0 &&
                        (item instanceof ImageItem ||
                         item instanceof VideoItem ||
                         item instanceof LocationItem);

        // Define how many columns this item will span
        int span;

        // Separators should always span the width of the RecyclerView
        // If we are dealing with a "big picture"...
        // 1. Check if the next item is a separator -> if so, we have to span the width of the RecyclerView
        // 2. Span two columns if not
        // Otherwise just span one
        if(isSeparator) {
            span = 3;
        } else if(isBigPicture) {
            // Only a media item at position 0 can be big. If it is alone, or followed by a
            // separator, it takes all 3 columns. Otherwise it takes 2, leaving one column beside
            // it for the next item.
            if(mItems.size() == 1 || mItems.get(1) instanceof SeparatorItem) {
                span = 3;
            } else {
                span = 2;
            }
        } else {
            span = 1;
        }

        // Define the height of each view
        int height;
        if(isSeparator) {
            height = (int) mActivity.getResources().getDimension(R.dimen.shared_media_separator_height);
        } else if(isBigPicture) {
            // A big picture is two cells tall plus two paddings. For example, a 100 px cell and 4
            // px padding give 100*2 + 4*2 = 208 px. Each dimension is cut to int before it is
            // multiplied.
            height = (int) mActivity.getResources().getDimension(R.dimen.shared_content_grid_item_height) * 2 +
                    (int) mActivity.getResources().getDimension(R.dimen.shared_content_grid_item_padding) * 2;
        } else {
            height = (int) mActivity.getResources().getDimension(R.dimen.shared_content_grid_item_height);
        }

        // Configure the span and height values
        StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
        lp.span = span;
        lp.height = height;
        itemView.setLayoutParams(lp);

        // Invoke specific view holder binding
        if (item instanceof ImageItem) {
            ImageItem imageItem = (ImageItem) item;
            // Each image or video bind gets a fresh list of all images and videos, in current
            // adapter order.
            imageItem.onBindViewHolder(viewHolder, mActivity, mImageFetcher, getItemsForGallery(), height, mClickEnabled);
        } else if (item instanceof LocationItem) {
            LocationItem locationItem = (LocationItem) item;
            locationItem.onBindViewHolder(viewHolder, mActivity, mImageFetcher, height, mClickEnabled);
        } else if (item instanceof VideoItem) {
            VideoItem videoItem = (VideoItem) item;
            videoItem.onBindViewHolder(viewHolder, mActivity, mImageFetcher, getItemsForGallery(), height, mClickEnabled);
        } else if (item instanceof AudioItem) {
            AudioItem audioItem = (AudioItem) item;
            audioItem.onBindViewHolder(viewHolder, mActivity, mClickEnabled);
        } else if (item instanceof SeparatorItem) {
            SeparatorItem separatorItem = (SeparatorItem) item;
            separatorItem.onBindViewHolder(mActivity, viewHolder);
        }

        // The activity must be a BaseChatActivity, or this cast throws. Until the shared content
        // is fully shown, bound views stay invisible, and animateViewAppear reveals them; once it
        // is, a view bound again (one hidden earlier and recycled) is shown.
        if (!((BaseChatActivity) mActivity).isSharedContentCompletelyVisible()) {
            viewHolder.itemView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.itemView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        GenericItem item = mItems.get(position);
        return item.getViewType();
    }

    /**
     * The new list is kept by reference, and later addItem and removeItem calls change it.
     */
    public void setItems(List<GenericItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * initialPosition must lie between 0 and the current size, inclusive.
     */
    public void addItem(int initialPosition, GenericItem item) {
        mItems.add(initialPosition, item);
        notifyItemInserted(initialPosition);
    }

    public void removeItem(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    public void setClickEnabled(boolean clickEnabled) {
        mClickEnabled = clickEnabled;
        notifyDataSetChanged();
    }

    private List<GenericItem> getItemsForGallery() {
        List<GenericItem> genericItems = new ArrayList<>();

        for (GenericItem item : mItems) {
            if (item instanceof ImageItem || item instanceof VideoItem) {
                genericItems.add(item);
            }
        }

        return genericItems;
    }

    /**
     * Only the children currently attached are animated. Each child's index sets its stagger
     * delay.
     */
    public void animateViewsOnOpen(RecyclerView recyclerView) {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View view = recyclerView.getChildAt(i);
                if (view != null) {
                    animateViewAppear(recyclerView.getChildViewHolder(view).itemView, i);
                }
            }
        }
    }

    public void animateViewAppear(final View view, int position) {
        if (view != null) {
            // Scales from nothing to full size about the view's centre.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(300);
            // Each child starts 50 ms after the one before. For example, child 4 waits 200 ms and
            // finishes at 500 ms.
            scaleAnimation.setStartOffset(50 * position);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view becomes visible only when its own animation begins, so views hidden
                    // during binding never show at full size during their delay.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            view.startAnimation(scaleAnimation);
        }
    }
}
