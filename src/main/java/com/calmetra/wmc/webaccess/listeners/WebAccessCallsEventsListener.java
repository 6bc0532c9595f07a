/*
 * Receives call events: updated call options as JSON text, incoming video share invitations with
 * their SDP, and video share state changes.
 */
package com.calmetra.wmc.webaccess.listeners;

public interface WebAccessCallsEventsListener
{

    void onUpdatedCallOptions(String json);

    void onIncomingVideoShare(int requestId, String callId, String sdp);

    void onVideoShareStateChanged(int requestId, String callId, String contact, String state, boolean sharing);
}
