package com.ixvoza.glympseextension.fullscreenglympse;

import com.briroto.android.api.GPlace;

/**
 * What a UserInfoFragment asks of the screen that hosts it: the shown users, the clock and the
 * actions on the shown share.
 */
public interface UserInfoCallbacks {
    UserAvatar getUserAvatar(int position);

    long getCurrentTime();

    long getMaxDuration();

    boolean isMetric();

    void onAddFifteenMinutes();

    void onEditClicked();

    void onExpireClicked();

    void onRouteToDestination(GPlace destination);

    void onDestinationClicked(GPlace destination);

    void onUserInfoHeaderClicked();
}
