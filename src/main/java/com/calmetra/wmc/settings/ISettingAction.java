package com.calmetra.wmc.settings;

import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

/**
 * Defines the behavior a setting will perform when changing its state.
 */
public interface ISettingAction {

    /**
     * Performs the system's configuration change associated with a setting's state change.
     * @param activity Activity where the setting resides
     * @param adapter  Adapter associated with the listview.
     * @param newValue Object
     * @return Whether or not the setting's new state has been successfully applied
     */
    boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newValue);
}
