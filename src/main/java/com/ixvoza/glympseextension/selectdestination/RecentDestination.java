/*
 * Holds one recent destination: the base Destination fields set from the constructor and stamped
 * with the current time, plus a second address line and a starred flag that only the getters
 * expose.
 */
package com.ixvoza.glympseextension.selectdestination;

import com.ixvoza.glympseextension.database.Destination;

public class RecentDestination extends Destination {

    private String address2;
    private boolean starred;

    public RecentDestination(String name, String address2, boolean starred, String address, double latitude, double longitude){
        setInsertionTime(System.currentTimeMillis());
        setLatitude(latitude);
        setLongitude(longitude);
        setReceiver(name);
        setPlace(address);
        this.address2 = address2;
        this.starred = starred;
    }

    public String getAddress2() {
        return address2;
    }

    public boolean isStarred() {
        return starred;
    }
}
