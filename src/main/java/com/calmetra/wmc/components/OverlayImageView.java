/*
 * An image view that draws up to three extra layers over its image, in this order: a full-view dim
 * color, an overlay drawable, and a banner drawable. The overlay is either stretched to the view
 * or centered at its intrinsic size. The banner sits in the bottom-left corner, inset by a
 * padding. Each layer's look comes from XML attributes read once in initView. Each layer also has
 * a visibility flag toggled by show and hide methods, which invalidate the view so it redraws.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.FlagUtils;

public class OverlayImageView extends AppCompatImageView {

    /**
     * Overlay placement types, tested in onDraw with MATCH_PARENT checked before CENTERED.
     */
    public static final int OVERLAY_MATCH_PARENT = 1;
    public static final int OVERLAY_CENTERED = 2;

    private Drawable mOverlay;
    private int mOverlayType;
    private boolean mShowOverlay;

    private int mDimColor;
    private boolean mShowDim;

    private Drawable mBottomBanner;
    private int mBottomBannerPadding;
    private boolean mShowBottomBanner;

    public OverlayImageView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public OverlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Initialize the view
     *
     * @param context  Context to use
     * @param attrs    Attributes from xml
     * @param defStyle Style
     */
    private void initView(final Context context, final AttributeSet attrs, final int defStyle) {
        // In the layout editor nothing is set, so every flag stays false and no extra layer is
        // drawn.
        if (!isInEditMode()) {
            // Defaults for views built in code, where attrs is null: no dim, and the overlay and
            // banner flags on but with no drawables, so nothing extra appears.
            mDimColor = Color.TRANSPARENT;
            mShowDim = true;
            mShowOverlay = true;
            mShowBottomBanner = true;
            if (attrs != null) {
                final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OverlayImageView, defStyle, 0);
                mOverlay = a.getDrawable(R.styleable.OverlayImageView_overlay);
                // A missing overlayType means the overlay is stretched to the view.
                mOverlayType = a.getInt(R.styleable.OverlayImageView_overlayType, OVERLAY_MATCH_PARENT);
                mDimColor = a.getColor(R.styleable.OverlayImageView_dim, Color.TRANSPARENT);
                mShowDim = a.getBoolean(R.styleable.OverlayImageView_showDim, true);
                mBottomBanner = a.getDrawable(R.styleable.OverlayImageView_bottomBanner);
                mBottomBannerPadding = a.getDimensionPixelSize(R.styleable.OverlayImageView_bottomBannerPadding, 0);
                a.recycle();
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // A transparent dim is skipped, since drawing it would change nothing.
        if (mShowDim && mDimColor != Color.TRANSPARENT) {
            canvas.drawColor(mDimColor);
        }
        if (mShowOverlay && mOverlay != null) {
            // Bounds are recomputed on every draw, so size changes are picked up without a
            // separate hook. A type that matches neither check leaves the drawable's existing
            // bounds.
            if (FlagUtils.isEnabled(mOverlayType, OVERLAY_MATCH_PARENT)) {
                mOverlay.setBounds(0, 0, getWidth(), getHeight());
            } else if (FlagUtils.isEnabled(mOverlayType, OVERLAY_CENTERED)) {
                // Example: a 100x60 overlay in a 300x200 view gives bounds (100,70,200,130).
                // Halves are rounded down, so an odd intrinsic size draws one pixel smaller.
                final int halfOverlayHeight = mOverlay.getIntrinsicHeight() / 2;
                final int halfOverlayWidth = mOverlay.getIntrinsicWidth() / 2;
                final int halfViewWidth = getWidth() / 2;
                final int halfViewHeight = getHeight() / 2;
                mOverlay.setBounds(
                    halfViewWidth - halfOverlayWidth, // left
                    halfViewHeight - halfOverlayHeight, // top
                    halfViewWidth + halfOverlayWidth, // right
                    halfViewHeight + halfOverlayHeight); // bottom
            }
            mOverlay.draw(canvas);
        }
        if (mShowBottomBanner && mBottomBanner != null) {
            // The banner keeps its intrinsic size, with the padding applied on both the left and
            // the bottom. Example: a 40x20 banner with padding 8 in a view 200 tall gets bounds
            // (8,172,48,192).
            mBottomBanner.setBounds(
                // left
                mBottomBannerPadding,
                // top
                getHeight() - mBottomBanner.getIntrinsicHeight() - mBottomBannerPadding,
                // right
                mBottomBanner.getIntrinsicWidth() + mBottomBannerPadding,
                // bottom
                getHeight() - mBottomBannerPadding);
            mBottomBanner.draw(canvas);
        }
    }

    /**
     * The show and hide methods only flip a flag and request a redraw; the drawables and colors
     * stay as configured.
     */
    public void showDim() {
        mShowDim = true;
        invalidate();
    }

    public void hideDim() {
        mShowDim = false;
        invalidate();
    }

    public void showOverlay() {
        mShowOverlay = true;
        invalidate();
    }

    public void hideOverlay() {
        mShowOverlay = false;
        invalidate();
    }

    public void showBottomBanner() {
        mShowBottomBanner = true;
        invalidate();
    }

    public void hideBottomBanner() {
        mShowBottomBanner = false;
        invalidate();
    }

}
