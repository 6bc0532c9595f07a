/*
 * Declares the chat-specific capability operations that subclasses must supply. These cover IM
 * availability, current capabilities and tech, creation, resuming for a URI or group, and offline
 * chatting. The view is passed straight to the parent controller.
 */
package com.calmetra.wmc.chats.controller;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;

public abstract class ChatCapabilityHandler extends CapabilitiesController {

    public ChatCapabilityHandler(TechSwitchView view) {
        super(view);
    }

    public abstract boolean isImAvailable(Capabilities capabilities, boolean isType);

    public abstract Capabilities getCurrentCapabilities();

    public abstract void setCurrentTech(ChatMessage.Tech techCreated);

    public abstract void create();

    public abstract void resume(URI uri, boolean isGroup);

    public abstract boolean allowChatWhenOfflineEnabled(Capabilities capabilities);
}
