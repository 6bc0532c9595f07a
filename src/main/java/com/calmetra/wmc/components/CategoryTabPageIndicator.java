package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Row of category icons (emoticons, sticker libraries) for a view pager: one icon per page, taken
 * from the pager's {@link ICategoryIconPagerAdapter}; tapping an icon opens its page and the row
 * follows the pager.
 */
public class CategoryTabPageIndicator extends HorizontalScrollView implements PageIndicator {

    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mSelectedTabIndex;
    private boolean mDeleteIconVisible;

    public CategoryTabPageIndicator(Context context) {
        this(context, null);
    }

    public CategoryTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    /**
     * Rebuilds the icons from the pager's adapter.
     *
     * @param animated Scroll smoothly to the selected icon
     */
    public void notifyDataSetChanged(boolean animated) {
        mTabLayout.removeAllViews();
        if (mViewPager == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        ICategoryIconPagerAdapter iconAdapter = adapter instanceof ICategoryIconPagerAdapter ? (ICategoryIconPagerAdapter) adapter : null;
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View tab = iconAdapter != null ? iconAdapter.getIcon(i) : null;
            if (tab == null) {
                continue;
            }
            ViewParent parent = tab.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(tab);
            }
            final int index = i;
            // Each icon sits centred in a cell of its own (IconTabIndicator lays itself out in a
            // RelativeLayout)
            RelativeLayout cell = new RelativeLayout(getContext());
            cell.addView(tab, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
            mTabLayout.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (mSelectedTabIndex >= count) {
            mSelectedTabIndex = Math.max(0, count - 1);
        }
        selectTab(mSelectedTabIndex, animated);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        selectTab(item, true);
    }

    private void selectTab(int index, boolean animated) {
        mSelectedTabIndex = index;
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            mTabLayout.getChildAt(i).setSelected(i == index);
        }
        final View selected = index < mTabLayout.getChildCount() ? mTabLayout.getChildAt(index) : null;
        if (selected != null) {
            int scrollTo = selected.getLeft() - (getWidth() - selected.getWidth()) / 2;
            if (animated) {
                smoothScrollTo(scrollTo, 0);
            } else {
                scrollTo(scrollTo, 0);
            }
        }
    }

    /**
     * Leaves room at the row's end while the delete key beside it is shown.
     */
    public void setDeleteIconVisible(boolean visible) {
        mDeleteIconVisible = visible;
        setPadding(getPaddingLeft(), getPaddingTop(), visible ? getHeight() : 0, getPaddingBottom());
        setClipToPadding(!visible);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Unbinds from the pager and drops the icons.
     */
    public void destroy() {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
            mViewPager = null;
        }
        mListener = null;
        mTabLayout.removeAllViews();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position, true);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
