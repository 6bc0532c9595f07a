package com.calmetra.wmc.components.twowayview.widget;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The shared media grids: items that cover several lanes sit beside stacks of one-lane items, as
 * the shared content adapter sizes them (the full list in three columns, the contact card's strip
 * in two rows).
 */
@RunWith(RobolectricTestRunner.class)
public class StaggeredGridLayoutManagerTest {

    /** Items of given spans and lengths (along the scrolling direction), set on bind as the app does. */
    private static class Cells extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int[] spans;
        final int[] lengths;
        final boolean vertical;

        Cells(boolean vertical, int[] spans, int[] lengths) {
            this.vertical = vertical;
            this.spans = spans;
            this.lengths = lengths;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // As inflating an item layout into the grid gives it
            View item = new View(parent.getContext());
            item.setLayoutParams(((RecyclerView) parent).getLayoutManager().generateDefaultLayoutParams());
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            lp.span = spans[position];
            if (vertical) {
                lp.height = lengths[position];
            } else {
                lp.width = lengths[position];
            }
            holder.itemView.setLayoutParams(lp);
        }

        @Override
        public int getItemCount() {
            return spans.length;
        }
    }

    private static TwoWayView grid(RecyclerView.LayoutManager manager, Cells cells, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwoWayView view = new TwoWayView(activity);
        if (manager != null) {
            view.setLayoutManager(manager);
        }
        view.setAdapter(cells);
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    private static View at(TwoWayView view, int position) {
        return view.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void wideItemsSitBesideStacksOfSmallOnesInTheFullList() {
        // A wide first item (2 of 3 columns, twice as tall), two small ones, a separator row, one more
        TwoWayView view = grid(null, new Cells(true, new int[]{2, 1, 1, 3, 1}, new int[]{200, 100, 100, 40, 100}), 300, 1000);

        assertEquals(0, at(view, 0).getLeft());
        assertEquals(200, at(view, 0).getWidth());
        assertEquals(200, at(view, 1).getLeft());
        assertEquals(0, at(view, 1).getTop());
        assertEquals(200, at(view, 2).getLeft());
        assertEquals(100, at(view, 2).getTop());
        // The separator takes the whole row under all of them
        assertEquals(0, at(view, 3).getLeft());
        assertEquals(300, at(view, 3).getWidth());
        assertEquals(200, at(view, 3).getTop());
        assertEquals(240, at(view, 4).getTop());
        assertEquals(100, at(view, 4).getWidth());
    }

    @Test
    public void contactCardStripFillsTwoRowsBesideItsFirstItem() {
        // As the contact card lays out five items: the first covers both rows and two columns
        TwoWayView view = grid(new StaggeredGridLayoutManager(StaggeredGridLayoutManager.HORIZONTAL, 4, 2),
                new Cells(false, new int[]{2, 1, 1, 1, 1}, new int[]{200, 100, 100, 100, 100}), 400, 200);

        assertEquals(200, at(view, 0).getHeight());
        assertEquals(200, at(view, 1).getLeft());
        assertEquals(0, at(view, 1).getTop());
        assertEquals(200, at(view, 2).getLeft());
        assertEquals(100, at(view, 2).getTop());
        assertEquals(300, at(view, 3).getLeft());
        assertEquals(300, at(view, 4).getLeft());
        assertEquals(100, at(view, 4).getTop());
    }
}
