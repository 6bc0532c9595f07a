/*
 * Stand-in for the Urban Airship push SDK (com.urbanairship), which no registry here serves: a
 * plain stand-in for a push service. It registers no channel with any server: the channel id stays
 * null and no push arrives. Called members only.
 */
package com.urbanairship.push;

/**
 * Push settings of the device. Without a push server no channel is made, so the channel id is
 * null.
 */
public class PushManager {

    private boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public String getChannelId() {
        return null;
    }
}
