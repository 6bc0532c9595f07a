/*
 * Callbacks through which the tech switch controller drives its view: contact status and
 * capability updates, the chosen im or xms tech, and whether the user may switch tech.
 */
package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.Entry;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;

import java.util.ArrayList;

public interface TechSwitchControllerCallback extends CapabilitiesControllerCallback {

	void updateContactStatus(boolean forceGuiUpdate, Capabilities capabilities);

	/**
	 * The invite flags stay false until a tellafriend status fetch returns, and reset on pause.
	 */
	void onTechnologyXms(boolean first, boolean canBeInvited, boolean alreadyInvited);

	void onTechnologyIm(boolean first);
	
	void sendAsXms(ArrayList<Entry> imEntries);
	
	void allowTechSwitch(boolean status);

	void setHasCapabilities(boolean hasCapabilities);
}
