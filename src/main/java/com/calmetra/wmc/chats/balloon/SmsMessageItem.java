package com.calmetra.wmc.chats.balloon;

/**
 * A balloon that can show an SMS or MMS (texts and file transfers); the adapter looks among these
 * for the last incoming SMS.
 */
public interface SmsMessageItem {
}
