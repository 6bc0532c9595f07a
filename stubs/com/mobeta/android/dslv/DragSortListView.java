/*
 * Stand-in for DragSortListView (com.mobeta.android.dslv), which no registry here serves: a small
 * working replacement with the members the sticker store calls. While dragging is enabled, a row
 * pressed and released over another row is dropped there (DropListener.drop(from, to));
 * removeItem hands the row to the RemoveListener.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragSortListener extends DropListener, DragListener, RemoveListener {
    }

    private boolean dragEnabled = true;
    private ListAdapter inputAdapter;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private int dragFrom = INVALID_POSITION;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        inputAdapter = adapter;
        super.setAdapter(adapter);
    }

    /** The adapter given to setAdapter. */
    public ListAdapter getInputAdapter() {
        return inputAdapter;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        dragFrom = INVALID_POSITION;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    /** Removes a row: the RemoveListener does the removal. */
    public void removeItem(int which, float velocityX) {
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragEnabled || inputAdapter == null) {
            return super.onTouchEvent(ev);
        }
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = position;
                break;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                if (dragFrom != INVALID_POSITION && position != INVALID_POSITION && position != dragFrom) {
                    int from = dragFrom;
                    dragFrom = INVALID_POSITION;
                    if (dropListener != null) {
                        dropListener.drop(from, position);
                    }
                    return true;
                }
                dragFrom = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragFrom = INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
