package com.ixvoza.callplus.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image view that can also show a local picture: setting a bitmap or drawable directly
 * keeps it until the next URL is set.
 */
public class CustomNetworkImageView extends NetworkImageView {

    private Bitmap mLocalBitmap;
    private Drawable mLocalDrawable;

    public CustomNetworkImageView(Context context) {
        super(context);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mLocalBitmap = bm;
        mLocalDrawable = null;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mLocalDrawable = drawable;
        mLocalBitmap = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageUrl(String url, com.android.volley.toolbox.ImageLoader imageLoader) {
        mLocalBitmap = null;
        mLocalDrawable = null;
        super.setImageUrl(url, imageLoader);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Bitmap localBitmap = mLocalBitmap;
        Drawable localDrawable = mLocalDrawable;
        super.onLayout(changed, left, top, right, bottom);
        mLocalBitmap = localBitmap;
        mLocalDrawable = localDrawable;
        // A layout pass makes the network view load its URL (or clear the image without one):
        // a local picture set meanwhile is shown again.
        if (mLocalBitmap != null) {
            super.setImageBitmap(mLocalBitmap);
        } else if (mLocalDrawable != null) {
            super.setImageDrawable(mLocalDrawable);
        }
    }
}
