/*
 * Common base for shared-content items, each wrapping one FileTransferInfo and the fragment's drag
 * listener. Subclasses supply the view type, tap handling and gallery item. The base returns id,
 * network id and date straight from the transfer and keeps a per-item selected flag that
 * updateSelectedState mirrors onto the holder's overlay. It also counts items without separators.
 * setTouchListener swaps click listeners for a raw touch handler that tells taps, long presses and
 * drags apart and forwards drags to the OnDrag listener.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.object;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.FileTransferInfo;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentFragment;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.GenericViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.storage.cache.ImageFetcher;

import java.util.Date;
import java.util.List;

/**
 * This class contains the common methods and members for the GenericItem object that
 * represents an item in a RecyclerView list
 *
 */
public abstract class GenericItem {

    public FileTransferInfo fileTransferInfo;

    /** Listen to user drag actions */
    public SharedContentFragment.OnDrag onDragListener;

    /**
     * AudioItem returns AUDIO.ordinal() as its view type, so reordering these constants changes
     * the view type numbers.
     */
    public enum ITEM_TYPE {
        SEPARATOR,
        LOCATION,
        IMAGE,
        VIDEO,
        AUDIO,
    }

    /** Flag to indicate if the item is currently selected */
    private boolean mIsSelected;

    protected GenericItem(FileTransferInfo fileTransferInfo, SharedContentFragment.OnDrag onDrag) {
        this.fileTransferInfo = fileTransferInfo;
        this.onDragListener = onDrag;
    }

    /**
     * Get the obj view item type
     *
     * @return the obj view item type
     */
    public abstract int getViewType();

    /**
     * Get the obj view
     *
     * @return the obj view
     */
    public abstract View getView(View convertView, ViewGroup parentView, Activity activity, LayoutInflater layoutInflater, ImageFetcher imageFetcher);

    public int getId() {
        return fileTransferInfo.getId();
    }

    public String getNetworkId() {
        return fileTransferInfo.getNetworkId();
    }

    public Date getDate() {
        return fileTransferInfo.getHistoryTimestamp();
    }

    /**
     * A null or empty list gives 0; otherwise it is the list size minus each SeparatorItem. For
     * example, 7 items with 2 separators give 5.
     */
    public static int getItemsCount(List<GenericItem> items) {
        int size = 0;
        if (items != null && items.size() != 0) {
            size = items.size();

            for (GenericItem item : items) {
                if (item instanceof SeparatorItem) {
                    --size;
                }
            }
        }

        return size;
    }

    public abstract void performClick(Activity activity, GenericViewHolder holderGeneric, List<GenericItem> groupedItems);

    /**
     * Only a BaseChatActivity reacts: edit mode is switched on, this item's selection flips and
     * the new state is reported. The overlay changes only when updateSelectedState runs again.
     */
    public void performLongClick(Activity activity) {
        if (activity instanceof BaseChatActivity) {
            ((BaseChatActivity) activity).setSharedContentInEditMode(true);
            setIsSelected(!isSelected());
            ((BaseChatActivity) activity).editItemSelectionChanged(isSelected());
        }
    }

    /**
     * Click and long-click listeners are cleared so this touch handler alone turns gestures into
     * taps, long presses and drags.
     */
    protected void setTouchListener(final GenericViewHolder holder, final SharedContentFragment.OnDrag onDrag, final Activity activity, final List<GenericItem> groupedItems) {
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setClickable(true);
        // A one-element array lets the gesture listener and the touch listener share the
        // long-press flag, which a final local boolean could not do.
        final boolean[] longPressed = new boolean[1];
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                // The flag keeps the ACTION_UP that ends this press from also counting as a tap.
                longPressed[0] = true;
                performLongClick(activity);
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
        });

        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            private boolean isValidClick;
            private float X;
            private float Y;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each event goes first to the gesture detector, which finds long presses, and to
                // onProcessVelocity, before the action is examined.
                gestureDetector.onTouchEvent(motionEvent);
                onDrag.onProcessVelocity(motionEvent);
                // The down point is the origin for the 10 px click box and for every drag call;
                // both flags are reset for the new gesture.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    X = motionEvent.getRawX();
                    Y = motionEvent.getRawY();
                    isValidClick = true;
                    longPressed[0] = false;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // A release with no move outside the 10 pixel box around the down point counts
                    // as a click unless a long press already fired. Otherwise it ends a drag that
                    // started at the down Y.
                    if (isValidClick) {
                        if (!longPressed[0]) {
                            performClick(activity, holder, groupedItems);
                        }
                    } else {
                        onDrag.onDragRelease(Y, motionEvent.getRawY());
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // A move keeps the click valid only while both axes stay within 10 px of the
                    // down point and no earlier move broke it. For example, with down at
                    // (100,200), a move to (105,215) is 15 px off in Y. isValidClick turns false,
                    // and from then on every move calls onDrag with the down Y and the current Y.
                    if ((Math.abs(motionEvent.getRawX() - X) < 10 && Math.abs(motionEvent.getRawY() - Y) < 10)
                            && isValidClick) {
                        isValidClick = true;
                    } else {
                        isValidClick = false;
                        onDrag.onDrag(Y, motionEvent.getRawY());
                    }
                }
                // The event is consumed every time, so the MOVE and UP events that follow keep
                // reaching this handler.
                return true;
            }
        });
    }

    public abstract GalleryItem getGalleryItem();

    /**
     * Check if the current item is selected or not
     *
     * @return 'true' if the item is selected. 'false', otherwise
     */
    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Set the selected status for the current item
     */
    public void setIsSelected(boolean selected) {
        mIsSelected = selected;
    }

    /**
     * The overlay shows when the item is selected and is gone otherwise.
     */
    public void updateSelectedState(GenericViewHolder holder) {
        holder.selected.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
    }
}
