package com.calmetra.wmc.settings;

import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

/**
 * Interface for handling setting state change
 */
public interface StateChangedHandler {
    /**
     * Called when a state changes
     *
     * @param activity    The activity that created the handler
     * @param adapter     The adapter of the settings list
     * @param settingItem The settings item reference
     * @return true if handled properly, false otherwise
     */
    boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object settingItem);
}
