/*
 * Backs a tab strip and a view pager with the same sorted list of user avatars. Each tab shows the
 * avatar's circular image, and each page is a fragment created from its position. The SortedList
 * is given a callback that holds this adapter. Positions can change as avatars are added, so every
 * page is reported as changed, and indexOfUser and getUserAt read the current order.
 */
package com.ixvoza.glympseextension.fullscreenglympse;

import android.content.Context;
import android.support.design.widget.EnhancedTabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.util.SortedList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.briroto.android.api.GUser;
import com.ixvoza.glympseextension.R;

import java.util.ArrayList;
import java.util.List;

class UserTabPagerAdapter extends FragmentStatePagerAdapter implements EnhancedTabLayout.b {

    private Context context;
    private LayoutInflater inflater;
    private SortedList<UserAvatar> users;

    UserTabPagerAdapter(Context context, FragmentManager manager) {
        super(manager);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // SortedItemCallback receives this adapter, and it decides the order and how list changes
        // reach the pager.
        users = new SortedList<>(UserAvatar.class, new SortedItemCallback(this));
    }

    int indexOfUser(GUser user) {
        if (user != null) {
            for (int i = 0; i < users.size(); i++) {
                GUser u = users.get(i).getUser();
                // Matches by user id, not by object identity. Returns -1 for a null user or when
                // no avatar's user has that id.
                if (u != null && user.getId().equals(u.getId())) return i;
            }
        }
        return -1;
    }

    @Override
    public View a(int index) {
        UserAvatar userAvatar = users.get(index);
        View customTab = inflater.inflate(R.layout.g_tab_layout, null);
        ((ImageView) customTab.findViewById(R.id.avatar_view)).setImageDrawable(userAvatar.loadAvatar(context));
        return customTab;
    }

    void clear() {
        users.clear();
    }

    void add(UserAvatar avatar) {
        users.add(avatar);
    }

    UserAvatar getUserAt(int position) {
        // Positions at or past the end give null instead of throwing.
        return position >= users.size() ? null : users.get(position);
    }

    /**
     * Returns a snapshot copy, so later adds or clears don't change it. An empty adapter returns
     * an empty list.
     */
    List<UserAvatar> getUsers() {
        List<UserAvatar> elements;
        if (users.size() == 0) {
            elements = new ArrayList<>(1);
        } else {
            elements = new ArrayList<>(users.size());
            for (int i = 0; i < users.size(); i++) {
                elements.add(users.get(i));
            }
        }
        return elements;
    }


    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment gets only the position. It has to look up its avatar from the adapter's
        // current order.
        return UserInfoFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return users.get(position).getKey();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on each data change. This keeps
        // fragments in line with the sorted order after inserts.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }
}
