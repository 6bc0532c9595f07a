/*
 * Holds call forwarding settings keyed by forward type, plus an active flag and a no-reply time
 * that starts at 0; the diversion fetch and update calls exchange this object.
 */
package com.dortatra.wcl.api.suppservices;

import com.dortatra.wcl.api.suppservices.SuppServDiversionValues.ForwardType;

import java.util.HashMap;
import java.util.Map;

public class ComDiversionSettings {

    private boolean mActive = false;
    private long mNoReplyTime = 0;
    private Map<ForwardType, SuppServDiversionValues> mForwardingSettings = new HashMap<ForwardType, SuppServDiversionValues>();

    public ComDiversionSettings() {}

    /**
     * Returns the live map; edits made through it change this object.
     */
    public Map<ForwardType, SuppServDiversionValues> getAllSettings() {
        return mForwardingSettings;
    }

    public long getNoReplyTime() {
        return mNoReplyTime;
    }

    public SuppServDiversionValues getSetting(ForwardType type) {
        return mForwardingSettings.get(type);
    }

    public boolean hasSetting(ForwardType type) {
        return mForwardingSettings.containsKey(type);
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Keeps the given map by reference; a null map makes later lookups throw NullPointerException.
     */
    public void setAllSettings(Map<ForwardType, SuppServDiversionValues> settings) {
        mForwardingSettings = settings;
    }

    public void setNoReplyTime(long value) {
        mNoReplyTime = value;
    }

    /**
     * A second setting for the same type replaces the first.
     */
    public void setSetting(ForwardType type, SuppServDiversionValues settings) {
        mForwardingSettings.put(type, settings);
    }

}
