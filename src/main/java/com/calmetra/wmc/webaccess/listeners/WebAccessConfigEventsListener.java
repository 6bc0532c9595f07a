/*
 * Signals that the GCM token or configuration changed, without passing the new values.
 */
package com.calmetra.wmc.webaccess.listeners;

public interface WebAccessConfigEventsListener
{

    void onUpdatedGcmToken();

    void onUpdatedConfig();
    
}
