/*
 * Holds the mutable data for one grouped call notification, keyed in practice by the cached
 * contact name. It keeps a call counter and flags for importance, location, picture and voice
 * message, plus optional subject, reason and location address strings. Callers create an item for
 * a contact, update the counter and details as calls arrive, and read them back through the
 * getters when building the notification.
 */
package com.ixvoza.callplus.component;

import com.ixvoza.callplus.utils.Logger;

public class GroupCallNotificationItem {

    private static final String LOGTAG = GroupCallNotificationItem.class.getName();

    private boolean haveVoiceMessage;
    private boolean importance;
    private boolean haveLocation;
    private boolean havePicture;
    private String cachedName;
    private String reason;
    private String subject;
    private String locationAddress;
    private int count;



    /**
     * A new item starts with count 0, every flag false and subject, reason and location address
     * null; the name is logged as given and may be null.
     */
    public GroupCallNotificationItem(String pCachedName) {
        this.cachedName = pCachedName;

        Logger.d(LOGTAG, "NEW GroupCallNotificationItem -> Cached name:" + cachedName);
        this.haveVoiceMessage = false;
        this.havePicture = false;
        this.haveLocation = false;
        this.importance = false;
        this.subject = null;
        this.reason = null;
        this.locationAddress = null;
        this.count = 0;

    }

    @Override
    public String toString() {
        // Builds a one-line summary for logging; the location address is not included.
        return "Contact name: " + cachedName + " Call counter: " + count + " Importance: " + importance + " Location: " + haveLocation + " Picture: " + havePicture + " Subject: " + subject + " Reason: " + reason + " VoiceMessage: " + haveVoiceMessage;
    }

    public boolean isImportant() {
        return importance;
    }

    public void setImportance(boolean importance) {
        this.importance = importance;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean havePicture() {
        return havePicture;
    }

    public void setHavePicture(boolean havePicture) {
        this.havePicture = havePicture;
    }

    public boolean haveLocation() {
        return haveLocation;
    }

    public void setHaveLocation(boolean haveLocation) {
        this.haveLocation = haveLocation;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
    /**
     * Adds one per call with no upper bound; setCount replaces the value instead.
     */
    public void increasesCount() {
        this.count++;
    }
    public String getCachedName() {
        return cachedName;
    }

    public void setCachedName(String cachedName) {
        this.cachedName = cachedName;
    }
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
    public boolean haveVoiceMessage() {
        return haveVoiceMessage;
    }

    public void setHaveVoiceMessage(boolean haveVoiceMessage) {
        this.haveVoiceMessage = haveVoiceMessage;
    }
    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

}
