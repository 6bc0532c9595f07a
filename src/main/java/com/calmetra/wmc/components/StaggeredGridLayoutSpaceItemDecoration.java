/*
 * Gives every RecyclerView item half the configured space on each of its four sides, so two
 * adjacent items end up a full space apart.
 */
package com.calmetra.wmc.components;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class StaggeredGridLayoutSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public StaggeredGridLayoutSpaceItemDecoration(int theSpace) {
        // Integer division: a space of 5 gives 2 pixels per side.
        space = theSpace/2;
    }

    @Override
    public void getItemOffsets(Rect theOutRect, View theView, RecyclerView theParent, RecyclerView.State theState) {
        theOutRect.bottom = space;
        theOutRect.top = space;
        theOutRect.right = space;
        theOutRect.left = space;
    }
}
