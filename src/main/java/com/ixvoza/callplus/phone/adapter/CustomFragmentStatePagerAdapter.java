/*
 * Supplies the three tabs of the phone screen (call log, contacts, favourites) to a ViewPager,
 * building a new fragment for a page only when the FragmentStatePagerAdapter asks for one. The
 * page constants index the titles array, which fixes both the page count and the order of the
 * tabs.
 */
package com.ixvoza.callplus.phone.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.fragment.BasePhoneFragment;
import com.ixvoza.callplus.phone.fragment.CallLogFragment;
import com.ixvoza.callplus.phone.fragment.ContactsFragment;
import com.ixvoza.callplus.phone.fragment.FavouritesFragment;

public class CustomFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    public static final int CALL_LOG_PAGE = 0;
    public static final int CONTACTS_PAGE = 1;
    public static final int FAVORITES_PAGE = 2;

    public String[] titles;

    public CustomFragmentStatePagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        titles = new String[] { context.getString(R.string.c_tab_call_log),
                context.getString(R.string.c_tab_contacts), context.getString(R.string.c_tab_favourites) };
    }

    /**
     * Each page's fragment receives its tab title; any position other than 0, 1 or 2 throws.
     */
    @Override
    public BasePhoneFragment getItem(int position) {
        switch (position) {
            case CALL_LOG_PAGE:
                return CallLogFragment.newInstance(titles[CALL_LOG_PAGE]);
            case CONTACTS_PAGE:
                return ContactsFragment.newInstance(titles[CONTACTS_PAGE]);
            case FAVORITES_PAGE:
                return FavouritesFragment.newInstance(titles[FAVORITES_PAGE]);
            default:
                throw new IllegalArgumentException("Invalid index " + position);
        }
    }

    @Override
    public int getCount() {

        // The count comes from the titles array, so adding a page requires both a new title and a
        // new case in getItem.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
