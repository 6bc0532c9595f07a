/*
 * Base for the shared-content entries. It stores the entry type and id pair, date, selection
 * state, URI, call flag, and the drag and edit-mode controllers that subclasses use. Subclasses
 * supply the view type, view, click handling, file path and gallery entry, and call
 * setTouchListener and updateSelectedState while binding. Selection changes flow through
 * performLongClick or a subclass's performClick and are reported to the EditModeController.
 * compareTo orders items newest first, and getItemsCount counts everything except separators.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.items;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.chats.ui.sharedcontent.DragListener;
import com.calmetra.wmc.chats.ui.sharedcontent.EditModeController;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SelectableViewHolder;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.Date;
import java.util.List;

/**
 * Base class for shared content items.
 */
public abstract class SharedContentItem implements Comparable<SharedContentItem> {

    /**
     * Entry type and entry id; getId reduces this pair to its hash code.
     */
    private Pair<Integer, Integer> pairId;
    private Date date;
    private boolean selected;
    private URI uri;

    /**
     * Read directly by subclasses while binding; either controller may be null, and each shown use
     * checks for that.
     */
    public DragListener dragListener;
    public EditModeController editModeListener;
    protected boolean sharedDuringCall = false;

    protected SharedContentItem(int entryType, int entryId, Date date, boolean duringCall, DragListener dragListener, EditModeController editModeListener, URI uri) {
        this.dragListener = dragListener;
        this.editModeListener = editModeListener;
        pairId = new Pair<>(entryType, entryId);
        this.date = date;
        sharedDuringCall = duringCall;
        this.uri = uri;
    }

    /**
     * The same entry type and id give the same id; ImageItem.performClick also compares view types
     * when matching on it.
     */
    public int getId() {
        return pairId.hashCode();
    }

    public Pair<Integer, Integer> getPairId() {
        return pairId;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Counts all items minus separators, and null or empty lists give 0. Example: five items of
     * which two are separators give 3.
     */
    public static int getItemsCount(List<SharedContentItem> items) {
        int itemCount = 0;

        if (items != null && items.size() != 0) {
            itemCount = items.size();
            for (SharedContentItem item : items) {
                if (item instanceof SeparatorItem) {
                    itemCount--;
                }
            }
        }

        return itemCount;
    }

    /**
     * Perform long click event to enter edit mode.
     */
    public void performLongClick() {
        // Without a controller, a long press does nothing; otherwise edit mode is switched on
        // first and the toggled selection is then reported.
        if (editModeListener != null) {
            editModeListener.setSharedContentInEditMode(true);

            // Toggle this item's selection
            setIsSelected(!isSelected());
            editModeListener.editItemSelectionChanged(isSelected());
        }
    }

    /**
     * Installs a touch listener that handles taps, long presses and drags on the item.
     */
    protected void setTouchListener(final SelectableViewHolder holder,
                                    final DragListener mOnTouchListener,
                                    final Activity activity,
                                    final List<SharedContentItem> items) {
        // The touch listener below consumes every event, so click and long-click listeners from an
        // edit-mode bind are cleared.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);

        holder.itemView.setClickable(true);

        // One-element array so the anonymous listeners can share a mutable flag through a final
        // variable; it marks that the current press became a long press.
        final boolean[] longPressed = {false};
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Set before performLongClick so the following ACTION_UP does not also count as a
                // tap.
                longPressed[0] = true;
                performLongClick();
            }
        });

        holder.itemView.setOnTouchListener(new View.OnTouchListener() {

            // moved is true while the gesture still counts as a tap and false once it has become a
            // drag; downX and downY hold the raw press point.
            private boolean moved = false;
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first, so a long press can fire before the up
                // event is handled.
                gestureDetector.onTouchEvent(event);

                if (mOnTouchListener != null) {
                    // Every event, whether part of a tap or a drag, is passed to the drag listener
                    // for velocity tracking.
                    mOnTouchListener.onProcessVelocity(event);
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();

                    moved = true;
                    longPressed[0] = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap that was not a long press becomes performClick; a drag reports its
                    // start and end Y to the drag listener instead.
                    if (moved) {
                        if (!longPressed[0]) {
                            performClick(activity, holder, items);
                        }
                    } else {
                        if (mOnTouchListener != null) {
                            mOnTouchListener.onDragRelease(downY, event.getRawY());
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The gesture stays a tap until the finger leaves a 10px box around the down point
                    if (Math.abs(event.getRawX() - downX) < 10 && Math.abs(event.getRawY() - downY) < 10 && moved) {
                        moved = true;
                    } else {
                        // Once outside the box, moved stays false until the next down, and each
                        // further move reports a drag. Example: down at y 100, a move to y 105
                        // with x unchanged stays a tap, and a move to y 112 calls onDrag(100,
                        // 112).
                        moved = false;
                        if (mOnTouchListener != null) {
                            mOnTouchListener.onDrag(downY, event.getRawY());
                        }
                    }
                }

                // Consuming every event keeps the rest of the gesture coming to this listener.
                return true;
            }
        });
    }

    public abstract void performClick(Activity activity, SelectableViewHolder holder, List<SharedContentItem> items);

    /**
     * Get the type of the view this item uses.
     *
     * @see #getView(View, ViewGroup, Activity, LayoutInflater, ImageDiskCache)
     */
    public abstract int getViewType();

    public abstract View getView(View convertView,
                                 ViewGroup parent,
                                 Activity currentActivity,
                                 LayoutInflater inflater,
                                 ImageDiskCache imageDiskCache);

    public abstract FileStorePath getFilePath();

    public abstract GalleryItem getGalleryItem();

    public boolean isSelected() {
        return selected;
    }

    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    public void updateSelectedState(SelectableViewHolder holder) {
        // The overlay copies whatever height the cell's layout params hold at this moment.
        holder.selectedOverlay.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
        holder.selectedOverlay.getLayoutParams().height = holder.itemView.getLayoutParams().height;
    }

    public boolean sharedDuringACall() {
        return sharedDuringCall;
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public int compareTo(@NonNull SharedContentItem other) {
        // The arguments are reversed, so a later date sorts before an earlier one.
        return other.getDate().compareTo(date);
    }
}
