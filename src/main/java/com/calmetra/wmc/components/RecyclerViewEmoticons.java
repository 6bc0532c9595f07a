/*
 * Emoticon or sticker grid whose column count is the view's width divided by a cell width chosen
 * by setType. onMeasure recomputes the spans the first time and whenever the width spec changes.
 * Nothing changes unless a GridLayoutManager is attached and both sizes are positive.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;

/**
 * Used to represent the available emoticons in the chat screen
 */
public class RecyclerViewEmoticons extends RecyclerView {

	/**
	 * Becomes true only after a span count is applied with a grid layout manager present.
	 */
	private boolean alreadySet;
	private int mWidthSpec;
	private int mItemWidth;

	public RecyclerViewEmoticons(Context context) {
		super(context);
	}

	public RecyclerViewEmoticons(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerViewEmoticons(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		// Recomputes on the first measure or when the width spec differs from the last one;
		// unchanged specs skip the work.
		if (!alreadySet || mWidthSpec != widthSpec) {
			updateNumColumns(View.MeasureSpec.getSize(widthSpec));
		}

		mWidthSpec = widthSpec;
	}

	public void setType(int type) {
		// Type 1 uses the sticker cell size; any other value uses the emoticon width.
		if (type == 1) {
			mItemWidth = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.chat_sticker_grid_cell_size);
		} else {
			mItemWidth = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.emoticon_chat_width);
		}

		// Update number of columns
		updateNumColumns(getWidth());
	}

	private void updateNumColumns(int width) {
		if (width <= 0 || mItemWidth <= 0) {
			// Return since we don't have a valid size yet
			return;
		}

		if (getLayoutManager() != null && getLayoutManager() instanceof GridLayoutManager) {
			// Integer division drops partial cells, for example 1080 / 135 gives 8 columns; a
			// width smaller than one cell gives 0, which is not applied.
			int spanCount = width / mItemWidth;
			if (spanCount > 0) {
				((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
			}
			alreadySet = true;
		}
	}
}
