/*
 * Receives a server response as an action name plus its JSON data.
 */
package com.calmetra.wmc.webaccess.listeners;

import org.json.JSONObject;

public interface WebResponseListener
{
    void onResponse(String action, JSONObject data);
}
