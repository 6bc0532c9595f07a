package com.calmetra.wmc.emoticons;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.calmetra.wmc.components.EmoticonGrid;

/**
 * This adapter is responsible of adapting the stickers and emoticons base screens.
 * It supports two distinctive page types: StickersFragment and EmoticonsFragment.
 *
 */
public class EmoticonsGridAdapterBase extends FragmentStatePagerAdapter {

    private EmoticonGrid mEmoticonGrid;

    /**
     * Constructor.
     * Takes reference to the fragment manager and the emoticon grid parent.
     *
     * @param fm The fragment manager
     * @param emoticonGrid The parent emoticon grid
     */
    public EmoticonsGridAdapterBase(FragmentManager fm, EmoticonGrid emoticonGrid) {
        super(fm);
        mEmoticonGrid = emoticonGrid;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Position 0 is the stickers page and 1 is the emoticons page. Any other position returns
        // null.
        switch(position) {
            case 0:
                fragment = StickersFragment.newInstance(mEmoticonGrid);
                break;
            case 1:
                fragment = EmoticonsFragment.newInstance(mEmoticonGrid);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // The count follows the TYPE enum size, which must match the cases in getItem.
        return EmoticonGrid.TYPE.values().length;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every notifyDataSetChanged recreates both pages.
        return PagerAdapter.POSITION_NONE;
    }

}
