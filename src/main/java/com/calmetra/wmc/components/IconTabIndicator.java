/*
 * An ImageView tab icon that keeps one bitmap for the active state and one for the inactive state,
 * and shows the matching one when its selected state changes. Icons come from a resource id (sized
 * to the emoticon icon height), from a file path (sized to the tab height), or from a ready
 * bitmap, and each setter displays its bitmap immediately. Once it has a drawable, the view
 * measures as a fixed square and centers itself in its RelativeLayout parent. Equality and hashing
 * use only the library id.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmetra.wmc.R;
import com.calmetra.wmc.storage.cache.ImageResizer;

public class IconTabIndicator
        extends
            ImageView {

    private Bitmap mImageActive;
    private Bitmap mImageInactive;
    private int mEmoTabIconHeight;
    private int mStickerTabIconHeight;
    private int mOrder;
    private String mLibraryId;

    public IconTabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public IconTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public IconTabIndicator(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        // Only this constructor reads the two heights; the other constructors leave both at 0, and
        // the decoding setters then pass 0 as their target size.
        mEmoTabIconHeight = (int) getResources().getDimension(R.dimen.emoticon_tab_icon_height);
        mStickerTabIconHeight = (int) getResources().getDimension(R.dimen.emoticon_tab_height);
    }

    public void setImageStateActive(int fileId) {
        int maxSize = mEmoTabIconHeight;
        // Sampled toward a square of mEmoTabIconHeight on each side.
        mImageActive = ImageResizer.decodeSampledBitmapFromResource(getResources(), fileId, maxSize, maxSize);
        setImageBitmap(mImageActive);
    }

    public void setImageStateInactive(int fileId) {
        int maxSize = mEmoTabIconHeight;
        mImageInactive = ImageResizer.decodeSampledBitmapFromResource(getResources(), fileId, maxSize, maxSize);
        setImageBitmap(mImageInactive);
    }

    public void setImageStateActive(String bitmapPath) {
        int maxSize = mStickerTabIconHeight;
        // File icons use the larger tab height instead of the emoticon icon height.
        mImageActive = ImageResizer.decodeSampledBitmapFromFile(bitmapPath, maxSize, maxSize);
        setImageBitmap(mImageActive);
    }

    public void setImageStateInactive(String bitmapPath) {
        int maxSize = mStickerTabIconHeight;
        mImageInactive = ImageResizer.decodeSampledBitmapFromFile(bitmapPath, maxSize, maxSize);
        setImageBitmap(mImageInactive);
    }

    public void setImageStateActive(Bitmap image) {
        // The caller's bitmap is used as-is, without resizing.
        mImageActive = image;
        setImageBitmap(mImageActive);
    }

    public void setImageStateInative(Bitmap image) {
        mImageInactive = image;
        setImageBitmap(mImageInactive);
    }

    public void showRoundBackground(boolean visible) {
        if (visible) {
            TypedValue roundBackground = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.emoticonRoundedBackground, roundBackground, true);
            // Resolves the theme attribute to a drawable resource id.
            setBackgroundResource(roundBackground.resourceId);
        }
        else {
            setBackgroundResource(0);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The superclass runs first, so the selected state updates before the swap; a missing
        // stored bitmap leaves the current image.
        super.setSelected(selected);
        if (selected) {
            if (mImageActive != null) {
                setImageBitmap(mImageActive);
            }
        }
        else {
            if (mImageInactive != null) {
                setImageBitmap(mImageInactive);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getDrawable() != null) {
            // Assumes RelativeLayout params; other parameter types fail this cast.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
            if (params != null) {
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                setLayoutParams(params);
            }

            int configurationHeight = (int) getResources().getDimension(R.dimen.emoticon_tab_height);
            // Ignores the parent's specs: a dimension of 48 px gives 48 × 48 whatever space is
            // offered.
            setMeasuredDimension(configurationHeight, configurationHeight);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    public String getLibraryId() {
        return mLibraryId;
    }

    public void setLibraryId(String libraryId) {
        mLibraryId = libraryId;
    }

    @Override
    public boolean equals(Object o) {
        // Either id being null yields false, even when compared with itself.
        if (o == null || !(o instanceof IconTabIndicator) || ((IconTabIndicator) o).getLibraryId() == null || mLibraryId == null) {
            return false;
        }
        return (((IconTabIndicator) o).getLibraryId().equals(mLibraryId));
    }

    @Override
    public int hashCode() {
        // Returns 0 without an id; equal views share a non-null id and therefore its hash.
        return mLibraryId != null ? mLibraryId.hashCode() : 0;
    }
}
