/*
 * Supplies one FolderListFragment per media type to the gallery view pager, using the page
 * position as the type.
 */
package com.calmetra.wmc.gallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class GalleryPagerAdapter extends FragmentPagerAdapter {

    public GalleryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gives images, 1 videos.
        return FolderListFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return FolderListFragment.getNumberOfTypes();
    }


}
