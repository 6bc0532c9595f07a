package com.calmetra.wmc.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The row of category icons over the emoticon and sticker pages: one icon per page, a tapped icon
 * opens its page, and the icon of the shown page is the selected one.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTabPageIndicatorTest {

    /** Pages with an icon each, as the emoticon pager adapters hand them out. */
    private static class IconPages extends PagerAdapter implements ICategoryIconPagerAdapter {
        private final IconTabIndicator[] icons;

        IconPages(Activity activity, int count) {
            icons = new IconTabIndicator[count];
            for (int i = 0; i < count; i++) {
                icons[i] = new IconTabIndicator(activity);
                icons[i].setImageStateInative(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
                icons[i].setImageStateActive(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            }
        }

        @Override
        public IconTabIndicator getIcon(int position) {
            return icons[position];
        }

        @Override
        public int getCount() {
            return icons.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Test
    public void iconsFollowThePagerBothWays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        CategoryTabPageIndicator indicator = new CategoryTabPageIndicator(activity);
        ViewPager pager = new ViewPager(activity);
        IconPages pages = new IconPages(activity, 3);
        pager.setAdapter(pages);
        screen.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        screen.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        activity.setContentView(screen);

        indicator.setViewPager(pager);
        // Icons with images lay out in the row
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 500);
        assertTrue(pages.getIcon(0).isSelected());

        // A tapped icon opens its page
        ((View) pages.getIcon(2).getParent()).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pages.getIcon(2).isSelected());
        assertFalse(pages.getIcon(0).isSelected());

        // A page opened by the pager selects its icon
        pager.setCurrentItem(1);
        assertTrue(pages.getIcon(1).isSelected());
        assertFalse(pages.getIcon(2).isSelected());
    }
}
