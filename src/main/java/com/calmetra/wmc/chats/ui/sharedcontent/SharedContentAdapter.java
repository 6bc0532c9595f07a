/*
 * Binds shared items into a staggered grid and sizes each cell before delegating binding to the
 * item's own class. In card mode, widths are fractions of a quarter of the recycler's width and
 * depend on the item count. Otherwise spans of 1 to 3 and heights come from dimension resources,
 * with a taller first cell for media. The adapter registers itself as a global layout listener on
 * the recycler, so a width change rebinds everything, and destroy() must be called to unregister
 * it. Card mode and click state are plain fields read at bind time.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.items.AudioItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.ImageItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.LocationItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SeparatorItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedVideoItem;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.AudioViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.FileViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.ImageViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SelectableViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SeparatorViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.ThumbnailViewHolder;
import com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter responsible to show {@link SharedContentItem items}.
 */
public class SharedContentAdapter extends RecyclerView.Adapter<SelectableViewHolder> implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Host activity.
     */
    private Activity activity;

    /**
     * List of shared items.
     */
    private List<SharedContentItem> items;

    /**
     * Image disk cache.
     */
    private ImageDiskCache mediaCache;

    /**
     * Flag that indicates if click is enabled.
     */
    private boolean clickEnabled = false;

    /**
     * Flag that indicates if its from card.
     */
    private boolean isFromCard = false;

    /**
     * Recycler view.
     */
    private RecyclerView recyclerView;

    /**
     * The last width.
     */
    private int lastWidth;

    /**
     * Instantiates a new Shared media adapter.
     *
     * @param activity       the host activity
     * @param items          the items
     * @param mediaCache     the media storage
     * @param recyclerView   the recycler view
     */
    public SharedContentAdapter(Activity activity, List<SharedContentItem> items, ImageDiskCache mediaCache, RecyclerView recyclerView) {
        this.activity = activity;
        this.items = items;
        this.mediaCache = mediaCache;
        this.recyclerView = recyclerView;

        // May be 0 if the recycler has not been laid out yet. The first layout with a real width
        // then triggers a rebind.
        lastWidth = recyclerView.getWidth();
        // Pairs with destroy(). Until it is called, the view tree observer keeps a reference to
        // this adapter.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        SelectableViewHolder viewHolder;

        // Types 1 and 2 share the image layout but get different holders. Any type other than 1 to
        // 4 gets a separator holder.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_image_item, parent, false);
            viewHolder = new ThumbnailViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_image_item, parent, false);
            viewHolder = new ImageViewHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_audio_item, parent, false);
            viewHolder = new AudioViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_video_item, parent, false);
            viewHolder = new FileViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_separator_item, parent, false);
            viewHolder = new SeparatorViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        View itemView = holder.itemView;
        SharedContentItem item = items.get(position);
        // The cast requires the recycler to use the custom StaggeredGridLayoutManager, not the
        // support library one.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams();
        boolean isSeparator = item instanceof SeparatorItem;

        if (isFromCard) {
            int desiredWidth = 0;
            // Before the first layout the width is 0, so every card cell width becomes 0 until
            // onGlobalLayout rebinds.
            if (recyclerView.getWidth() > 0) {
                desiredWidth = recyclerView.getWidth() / 4;
            }
            int desiredHeight = (int) (activity.getResources().getDimension(R.dimen.shared_content_card_grid_item_height));

            // Position 0 is always first. Position 1 also counts when there are 2 or 4 items, so
            // those counts get two large cells.
            boolean isFirstItem = position == 0 || (position == 1 && (items.size() == 2 || items.size() == 4));
            int width;
            int height;
            int span;

            if (isFirstItem) {
                // Example with recycler width 400 (desiredWidth 100). One item is 400 wide with
                // span 4. Two items are 200 each with span 2. Three items are 300, 100, 100. Four
                // items are 150, 150, 100, 100. Five items start with a 200-wide cell and the rest
                // are 100. Six or more start with a square cell as wide as the card height.
                switch (items.size()) {
                    case 1:
                        // 4 columns
                        width = desiredWidth * 4;
                        height = desiredHeight;
                        span = 4;
                        break;
                    case 2:
                    case 5:
                        // 2 columns
                        width = desiredWidth * 2;
                        height = desiredHeight;
                        span = 2;
                        break;
                    case 3:
                        // 3 columns
                        width = (desiredWidth * 3);
                        height = desiredHeight;
                        span = 3;
                        break;
                    case 4:
                        // 2 columns
                        width = (int) (desiredWidth * 1.5f);
                        height = desiredHeight;
                        span = 2;
                        break;
                    default:
                        // all other cases
                        // 2 columns, width taken from the item height
                        width = desiredHeight;
                        height = desiredHeight;
                        span = 2;
                        break;
                }
            } else {
                // 1 column
                width = desiredWidth;
                height = desiredHeight;
                span = 1;
            }

            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.span = span;
        } else {

            boolean isWide = false;

            // Obtain if the first view is wide (double height).
            if (position == 0 && (item instanceof ImageItem || item instanceof SharedVideoItem || item instanceof LocationItem
                    || item instanceof AudioItem)) {
                isWide = true;
            }

            // Separators get span 3, the largest span used in this branch.
            int spans = 2;
            if (isSeparator) {
                spans = 3;
            } else if (isWide) {
                // Full span
                if (items.size() == 1 || items.get(1) instanceof SeparatorItem) {
                    spans = 3;
                } else {
                    // Only two spans
                    spans = 2;
                }
            } else {
                // One span
                spans = 1;
            }

            int height;
            if (isSeparator) {
                height = (int) activity.getResources().getDimension(R.dimen.shared_media_separator_height);
            } else if (isWide) {
                // The cast happens before doubling. For example, a dimension of 100.6px gives 100
                // * 2 = 200.
                height = (int) activity.getResources().getDimension(R.dimen.shared_content_grid_item_height) * 2;
            } else {
                height = (int) activity.getResources().getDimension(R.dimen.shared_content_grid_item_height);
            }

            layoutParams.span = spans;
            layoutParams.height = height;
        }

        // Writes the adjusted params back so the new span and size take effect on this layout
        // pass.
        itemView.setLayoutParams(layoutParams);

        // Image and video items get a freshly filtered list of card items and the computed cell
        // height on every bind.
        if (item instanceof ImageItem) {
            ((ImageItem) item).onBindViewHolder(holder, activity, mediaCache, getCardItems(), layoutParams.height, clickEnabled);
        } else if (item instanceof LocationItem) {
            ((LocationItem) item).onBindViewHolder(holder, activity, mediaCache, layoutParams.height, clickEnabled);
        } else if (item instanceof SharedVideoItem) {
            ((SharedVideoItem) item).onBindViewHolder(holder, activity, mediaCache, getCardItems(), layoutParams.height, clickEnabled);
        } else if (item instanceof AudioItem) {
            // Recomputes the same quarter width as card mode. The last argument is true only for a
            // one-column card cell; for example, with 4 items the 150-wide first cells give false.
            int desiredWidth = 0;
            if (recyclerView.getWidth() > 0) {
                desiredWidth = recyclerView.getWidth() / 4;
            }
            ((AudioItem) item).onBindViewHolder(holder, activity, clickEnabled, isFromCard && layoutParams.width == desiredWidth);
        } else if (item instanceof SeparatorItem) {
            ((SeparatorItem) item).onBindViewHolder(activity, holder);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item and must match the values handled in onCreateViewHolder.
        return items.get(position).getViewType();
    }

    /**
     * Set items to the adapter
     *
     * @param items the {@link SharedContentItem items}
     */
    public void setItems(List<SharedContentItem> items) {
        // Keeps the caller's list itself, so later changes to it appear on the next bind.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Sets click enabled on the adapter.
     *
     * @param enabled true to enable click and false otherwise
     */
    public void setClickEnabled(boolean enabled) {
        // Rebinds every item so visible cells pick up the new click state.
        clickEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Gets items that should be shown on card.
     *
     * @return items that are shown on card
     */
    private List<SharedContentItem> getCardItems() {
        // Keeps only image and video items, in adapter order.
        ArrayList<SharedContentItem> cardItems = new ArrayList<>();
        for (SharedContentItem it : items) {
            if (it instanceof ImageItem || it instanceof SharedVideoItem) {
                cardItems.add(it);
            }
        }

        return cardItems;
    }

    /**
     * Sets flag to indicated that adapter will be show in card.
     *
     * @param isFromCard True/False
     */
    public void setIsFromCard(boolean isFromCard) {
        // Does not rebind; the new mode applies from the next bind.
        this.isFromCard = isFromCard;
    }

    /**
     * Destroys required objects.
     */
    public void destroy() {
        if (recyclerView != null) {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Global layout fires often, so the width comparison limits rebinding to real width
        // changes that card sizes depend on.
        if (recyclerView != null && recyclerView.getWidth() != lastWidth) {
            lastWidth = recyclerView.getWidth();
            notifyDataSetChanged();
        }
    }
}
