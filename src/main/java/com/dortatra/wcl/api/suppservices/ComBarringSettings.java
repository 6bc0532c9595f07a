/*
 * Holds call barring settings keyed by barring type plus active and incoming flags; the
 * supplementary services barring calls take and return this object.
 */
package com.dortatra.wcl.api.suppservices;

import com.dortatra.wcl.api.suppservices.SuppServBarringValues.BarringType;

import java.util.HashMap;
import java.util.Map;

public class ComBarringSettings {

    private boolean mActive = false;
    private boolean mIncomingBarring = false;
    private Map<BarringType, SuppServBarringValues> mBarringSettings = new HashMap<BarringType, SuppServBarringValues>();

    public ComBarringSettings() {}

    /**
     * Returns the live map, so changes made through it alter this object.
     */
    public Map<BarringType, SuppServBarringValues> getAllSettings() {
        return mBarringSettings;
    }

    public SuppServBarringValues getSetting(BarringType type) {
        return mBarringSettings.get(type);
    }

    public boolean hasSetting(BarringType type) {
        return mBarringSettings.containsKey(type);
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isIncomingBarring() {
        return mIncomingBarring;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Stores the given map itself, not a copy; passing null makes later lookups and setSetting
     * throw NullPointerException.
     */
    public void setAllSettings(Map<BarringType, SuppServBarringValues> settings) {
        mBarringSettings = settings;
    }

    /**
     * Only ever sets the flag to true and returns it; nothing in this class clears it.
     */
    public boolean setIncomingBarring() {
        mIncomingBarring = true;
        return mIncomingBarring;
    }

    public void setSetting(BarringType type, SuppServBarringValues settings) {
        mBarringSettings.put(type, settings);
    }

}
