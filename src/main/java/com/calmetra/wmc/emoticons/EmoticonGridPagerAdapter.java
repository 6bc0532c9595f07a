/*
 * Supplies the two top-level pages of the emoticon grid's pager, a stickers fragment at position 0
 * and an emoticons fragment at position 1, each given the grid and theme flag kept from
 * construction. The page count comes from a static count on EmoticonGrid. Every item reports
 * POSITION_NONE, so a data-set change makes the pager rebuild all pages.
 */
package com.calmetra.wmc.emoticons;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.calmetra.wmc.components.EmoticonGrid;

public class EmoticonGridPagerAdapter extends FragmentStatePagerAdapter {
    private EmoticonGrid emoticonGrid;

    private boolean darkTheme;

    public EmoticonGridPagerAdapter(FragmentManager fm, EmoticonGrid grid, boolean darkTheme) {
        super(fm);
        emoticonGrid = grid;
        this.darkTheme = darkTheme;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Any position other than 0 or 1 falls through and returns null.
        switch (position) {
            case 0:
                fragment = StickersFragment.newInstance(emoticonGrid, darkTheme);
                break;
            case 1:
                fragment = EmoticonsFragment.newInstance(emoticonGrid, darkTheme);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return EmoticonGrid.getCount();
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
