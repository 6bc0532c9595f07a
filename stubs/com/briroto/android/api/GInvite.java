// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * One way of handing a ticket to its recipients. States: 1 created, 2 waiting for the server,
 * 3 ready for the app to send, 4 being sent, 5 sent, 6 failed.
 */
public class GInvite implements GCommon {
    public static final int STATE_CREATED = 1, STATE_SERVER = 2, STATE_NEEDTOSEND = 3, STATE_CLIENTSENDING = 4,
            STATE_SUCCEEDED = 5, STATE_FAILED = 6;

    private final int type;
    private final String name;
    private final String address;
    private int state = STATE_CREATED;
    private String code;
    private String url;
    private int viewers;

    GInvite(int type, String name, String address) {
        this.type = type;
        this.name = name;
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getState() {
        return state;
    }

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public int getViewers() {
        return viewers;
    }

    /** The service has given the invite its code and link; the app now sends it itself. */
    void issue(String code, String url) {
        this.code = code;
        this.url = url;
        state = STATE_NEEDTOSEND;
    }

    void viewed() {
        viewers++;
    }

    public boolean initiateClientSideSend() {
        if (state != STATE_NEEDTOSEND) {
            return false;
        }
        state = STATE_CLIENTSENDING;
        return true;
    }

    public boolean completeClientSideSend(boolean succeeded) {
        if (state != STATE_CLIENTSENDING) {
            return false;
        }
        state = succeeded ? STATE_SUCCEEDED : STATE_FAILED;
        return true;
    }
}
