/*
 * Wraps a user as a lockable item whose map region is the single point of the user's current
 * location.
 */
package com.briroto.android.map;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

public class LockableItemUser implements GLockableItem {

    private GUser user;

    public LockableItemUser(GUser user) {
        this.user = user;
    }

    @Override
    public GMapRegion getMapRegion() {
        // A null user or a null location gives a null region.
        if (user != null) {
            GLatLng location = user.getLocation();
            if (location != null) {
                // All four coordinates come from the same point, so the region has zero size.
                return new MapRegion(location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude());
            }
        }
        return null;
    }

    @Override
    public GCommon getItem() {
        return user;
    }
}
