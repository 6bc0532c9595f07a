package com.calmetra.wmc.chats.balloon;

/**
 * A plugin balloon that shows contact settings rather than a conversation message; such balloons
 * get no on-call status.
 */
public interface ContactSettings {
}
