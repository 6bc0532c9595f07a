/*
 * Chooses the chat capability handler for a remote URI. Contacts that pass the NamekUtils check
 * get a NamekChatController, and all others get a TechSwitchController. Both are given the same
 * view and URI.
 */
package com.calmetra.wmc.chats.ui;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.controller.ChatCapabilityHandler;
import com.calmetra.wmc.chats.controller.NamekChatController;
import com.calmetra.wmc.chats.controller.TechSwitchController;
import com.calmetra.wmc.chats.controller.TechSwitchView;
import com.calmetra.wmc.utils.NamekUtils;

/**
 * Factory where one should ask for a ChatCapabilityHandler based on the remote uri
 */
public class TechSwitchControllerFactory
{

    public static ChatCapabilityHandler obtainTechSwitchControllerForContact(URI remoteURI, TechSwitchView techSwitchView)
    {
        // A new controller is built on every call, so each caller gets its own handler.
        if (NamekUtils.isNamekContact(remoteURI))
        {
            return new NamekChatController(techSwitchView, remoteURI);
        }
        else
        {
            return new TechSwitchController(techSwitchView, remoteURI);
        }
    }
}
