package com.calmetra.wmc.location;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

/**
 * The device's GPS and network fixes as the map's location source: FollowMeLocationSource under
 * the name and members that LocationFragment uses.
 */
public class DeviceLocationSource extends FollowMeLocationSource {

    public DeviceLocationSource(FragmentActivity activity, Handler handler) {
        super(activity, handler);
    }

    public boolean isLocationEnabled() {
        return hasLocationActive();
    }

    public void destroy() {
        deactivate();
    }
}
