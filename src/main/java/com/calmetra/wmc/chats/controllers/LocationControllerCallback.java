/*
 * Callbacks a chat view implements so LocationController can reach its activity, add location or
 * place previews, and refresh a shown location's transfer state.
 */
package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.Location;
import com.dortatra.wcl.Place;

public interface LocationControllerCallback {

    /**
     * A null result makes the controller skip its low-storage dialog.
     */
    public FragmentActivity getActivity();

    public void dismissCustomDialog();

    public void showCustomDialog(DialogFragment dialogFragment);

    public void addLocationPreview(Place place);

    public void addLocationPreview(Location loc);

    /**
     * Called on every state change and for each incoming location not refused for lack of space.
     */
    public void updateLocationState(Location location);
}
