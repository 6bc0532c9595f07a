package com.calmetra.wmc.webaccess.listeners;

import com.calmetra.wmc.webaccess.ChannelClient;

/**
 * Event listener interface for the {@link ChannelClient} object.
 */
public interface WebSocketListener
{
    /**
     * Informs when the {@link ChannelClient} has successfully opened.
     *
     * @param client calling instance.
     */
    void onOpen(ChannelClient client);

    /**
     * Informs when the {@link ChannelClient} has successfully closed.
     *
     * @param code   close code.
     * @param reason close reason.
     * @param client calling instance.
     */
    void onClose(int code, String reason, ChannelClient client);

    /**
     * Informs when the {@link ChannelClient} has received a text frame.
     *
     * @param message Message received.
     * @param client  calling instance.
     */
    void onTextMessage(String message, ChannelClient client);
}
