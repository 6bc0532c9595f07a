/*
 * Callbacks that chat controllers use to show the active technology, whether switching is allowed,
 * and the contact status.
 */
package com.calmetra.wmc.chats.controller;

import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesListener;

public interface TechSwitchView extends CapabilitiesListener{
    public void allowTechSwitch(boolean allow);

    public void onTechnologyIm(boolean animation);

    /**
     * TechSwitchController passes its tell-a-friend supported and invited flags as the last two
     * arguments.
     */
    public void onTechnologyXms(boolean animation, boolean canInviteFriend, boolean tafFirstTime);

    public void setHasCapabilities(boolean hasCapabilities);

    public void updateContactStatus(boolean shouldAnimate, Capabilities capabilities);
}
