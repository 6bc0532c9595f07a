/*
 * Orders UserAvatar entries for a SortedList so the local user's entry comes first and the others
 * follow by nickname. Identity is decided by user id, while contentsMatch always reports a
 * difference. So any re-added entry with a matching id counts as changed.
 */
package com.ixvoza.glympseextension.fullscreenglympse;

import android.support.v4.view.PagerAdapter;
import android.support.v7.util.SortedList;

import com.briroto.android.api.GUser;

/**
 * Sorts the items in the list, so the actual user is first, and everyone else is sorted alphabetically.
 */
class SortedItemCallback extends SortedList.Callback<UserAvatar> {
    private PagerAdapter adapter;

    SortedItemCallback(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onInserted(int position, int count) {
    }

    @Override
    public void onRemoved(int position, int count) {
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
    }

    @Override
    public int compare(UserAvatar u1, UserAvatar u2) {
        return compareUsers(u1, u2);
    }

    @Override
    public boolean areContentsTheSame(UserAvatar oldItem, UserAvatar newItem) {
        return contentsMatch(oldItem, newItem);
    }

    @Override
    public boolean areItemsTheSame(UserAvatar item1, UserAvatar item2) {
        return sameUser(item1, item2);
    }

    @Override
    public void onChanged(int position, int count) {
    }

    boolean contentsMatch(UserAvatar u1, UserAvatar u2) {
        return false;
    }

    /**
     * Entries match only when both avatars and both users are present and their ids are equal; any
     * null gives false.
     */
    boolean sameUser(UserAvatar u1, UserAvatar u2) {
        if (u1 != null && u2 != null) {
            GUser user1 = u1.getUser();
            GUser user2 = u2.getUser();
            if (user1 != null && user2 != null) {
                return user1.getId().equals(user2.getId());
            }
        }
        return false;
    }

    /**
     * Two self entries compare equal, and a self entry sorts before any other. The rest use
     * case-sensitive String.compareTo on nicknames, so "Zoe" sorts before "adam". A missing user
     * or nickname makes the pair compare equal.
     */
    int compareUsers(UserAvatar u1, UserAvatar u2) {
        if (u1.isSameUser(u2)) {
            return 0;
        } else if (u1.isSelf2() && u2.isSelf2()) {
            return 0;
        } else if (u1.isSelf2()) {
            return -1;
        } else if (u2.isSelf2()) {
            return 1;
        } else {
            if (u1.getUser() != null && u1.getUser().getNickname() != null && u2.getUser() != null && u2.getUser().getNickname() != null) {
                return u1.getUser().getNickname().compareTo(u2.getUser().getNickname());
            } else {
                return 0;
            }
        }
    }
}
