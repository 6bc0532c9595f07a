/*
 * Gives a chat fixed capabilities that do not depend on what the network reports. The constructor
 * builds one Capabilities object from NamekUtils for the peer URI. Every capability query and
 * update then returns that object, and IM and chat-when-offline always count as available. On
 * resume the view is set to IM with switching disabled.
 */
package com.calmetra.wmc.chats.controller;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.utils.NamekUtils;

public class NamekChatController extends ChatCapabilityHandler {

    /**
     * Log TAG.
     */
    protected String logTag = "NamekTechSwitchController";

    /**
     * Class listener.
     */
    private TechSwitchView listener;
    private URI uri;
    private Capabilities capabilities;

    public NamekChatController(TechSwitchView listener, URI uri) {
        super(listener);
        this.listener = listener;
        this.uri = uri;

        // Built only once, from the constructor's URI; resume replaces uri but does not rebuild
        // this object.
        this.capabilities = new Capabilities(NamekUtils.getNamekCapabilities(this.uri));
    }

    /**
     * Delegate onCreate from the view to this controller.
     */
    @Override
    public void create() {
        Logger.debug(logTag, "onCreate");
    }

    /**
     * Delegate onResume from the view to this controller.
     */
    @Override
    public void resume(URI peer, boolean forceXms) {
        this.uri = peer;
        super.resume(this.uri, 2);
        Logger.debug(logTag, "onResume");

        // The view shows IM and may not switch, whatever the capabilities contain.
        listener.onTechnologyIm(true);
        listener.allowTechSwitch(false);
        listener.setHasCapabilities(true);
        listener.updateContactStatus(true, capabilities);
    }

    /**
     * Delegate onPause from the view to this controller.
     */
    @Override
    public void pause() {
        Logger.debug(logTag, "onPause");
        super.pause();
    }

    /**
     * Left empty so that no requested technology overrides the IM state set in resume.
     */
    @Override
    public void setCurrentTech(ChatMessage.Tech tech) {

    }


    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        // Always reports the fixed Namek capabilities, not the received ones
        super.onCapabilitiesUpdate(this.capabilities);
    }

    @Override
    public synchronized Capabilities getCurrentCapabilities() {
        return capabilities;
    }

    @Override
    public boolean isImAvailable(Capabilities capabilities, boolean checkChatOffline) {
        // Returns true even for null capabilities, and for either value of the offline flag.
        return true;
    }

    @Override
    public boolean allowChatWhenOfflineEnabled(Capabilities capabilities) {
        return true;
    }
}
