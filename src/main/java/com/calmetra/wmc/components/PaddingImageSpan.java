/*
 * Draws an image span with extra space reserved around the image. getSize widens the slot the
 * superclass reports by the side padding on both edges. draw shifts the image right by one side
 * padding so it sits centred in that wider slot, and hands the superclass a bottom lowered by the
 * top padding. Both paddings start at zero, and then the span measures and draws exactly like a
 * plain ImageSpan.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;

public class PaddingImageSpan extends ImageSpan {
	/**
	 * Pixels reserved on each of the left and right edges, so the total added width is twice this
	 * value.
	 */
	private int mSidePadding;
    private int mTopPadding;

	public PaddingImageSpan(Bitmap b) {
		super(b);
	}

	public PaddingImageSpan(Bitmap b, int verticalAlignment) {
		super(b, verticalAlignment);
	}

	public PaddingImageSpan(Context context, Bitmap b) {
		super(context, b);
	}

	public PaddingImageSpan(Context context, Bitmap b, int verticalAlignment) {
		super(context, b, verticalAlignment);
	}

	public PaddingImageSpan(Drawable drawable) {
		super(drawable);
	}

	public PaddingImageSpan(Drawable drawable, int verticalAlignment) {
		super(drawable, verticalAlignment);
	}

	public PaddingImageSpan(Drawable drawable, String source) {
		super(drawable, source);
	}

	public PaddingImageSpan(Drawable drawable, String source, int verticalAlignment) {
		super(drawable, source, verticalAlignment);
	}

	public PaddingImageSpan(Context context, Uri uri) {
		super(context, uri);
	}

	public PaddingImageSpan(Context context, Uri uri, int verticalAlignment) {
		super(context, uri, verticalAlignment);
	}

	public PaddingImageSpan(Context context, int resourceId) {
		super(context, resourceId);
	}

	public PaddingImageSpan(Context context, int resourceId, int verticalAlignment) {
		super(context, resourceId, verticalAlignment);
	}

	public void setSidePadding(int padding) {
		mSidePadding = padding;
	}

	public void setTopPadding(int paddingTop) {
		mTopPadding = paddingTop;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		int size = super.getSize(paint, text, start, end, fm);
		// Example: a 20-pixel-wide image with side padding 4 reports 20 + 4*2 = 28, leaving 4 free
		// pixels on each side.
		return size + mSidePadding*2;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
	                 float x, int top, int y, int bottom, Paint paint) {
		// Moving x by one side padding lands the image after the left gap. Bottom grows by the top
		// padding, while top and y are passed unchanged.
		super.draw(canvas, text, start, end, x+mSidePadding, top, y, bottom+mTopPadding, paint);
	}
}
