package com.calmetra.wmc.chats.controller;

import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.Location;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;

/**
 * LocationHost to be implemented by the hosting classes, in order to provide some methods that are needed to location controller.
 *
 */
public interface LocationHost {

    /**
     * Gets the host activity
     *
     * @return activity
     */
    FragmentActivity getActivity();

    /**
     * Gets the technology used
     *
     * @return the technology type, e.g. "CHAT" or "SMS"
     */
    String getTechType();

    /**
     * Sets the technology used
     *
     * @param techType the technology type
     */
    void setTechType(String techType);

    /**
     * Gets the URI.
     *
     * @return URI
     */
    URI getContactUri();

    /**
     * Checks if the tech switch is available
     *
     * @return true for available
     */
    boolean isTechSwitchAvailable();

    /**
     * Updates location
     *
     * @param location location to be updated
     */
    void updateLocationState(Location location);

    /**
     * Sends the location message
     *
     * @param location    the location
     * @param techType    the technology to use
     * @param showPreview to show preview of the balloon
     */
    void sendLocation(Location location, String techType, boolean showPreview);

    /**
     * Sends a place
     *
     * @param place       the place
     * @param techType    the technology to use
     * @param showPreview if we should show the preview
     */
    void sendPlace(Place place, String techType, boolean showPreview);

}
