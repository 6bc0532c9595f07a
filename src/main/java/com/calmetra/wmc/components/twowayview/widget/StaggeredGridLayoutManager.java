package com.calmetra.wmc.components.twowayview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Staggered grid of a given number of columns and rows: the lanes are the rows of a horizontal
 * grid and the columns of a vertical one.
 */
public class StaggeredGridLayoutManager extends android.support.v7.widget.StaggeredGridLayoutManager {

    /**
     * @param orientation {@link #HORIZONTAL} or {@link #VERTICAL}
     */
    public StaggeredGridLayoutManager(int orientation, int numColumns, int numRows) {
        super(orientation == HORIZONTAL ? numRows : numColumns, orientation);
    }

    /**
     * Layout parameters of the grid's items.
     */
    public static class LayoutParams extends android.support.v7.widget.StaggeredGridLayoutManager.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
