/*
 * Answers the web client's plugin requests and pushes a plugin-list event when plugins change.
 * sendPluginsList and the debounced update event both build the same "plugins" array through
 * addPluginsToJson from plugins.getPlugins(). sendPluginInfo reads one plugin's file from disk and
 * returns its text. Each message is a WebCommandUtils prefix followed by JSON text, sent through
 * webAccess.sendData. Replies carry the request's tid, while update events get a new transaction
 * id and no target client.
 */
package com.calmetra.wmc.webaccess.calls;

import android.os.Handler;
import android.os.Looper;

import com.calmetra.wmc.webaccess.ChannelClient;
import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessPlugins;
import com.calmetra.wmc.webaccess.listeners.WebAccessPluginsEventsListener;
import com.calmetra.wmc.webaccess.objects.WebPlugin;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for controlling plugins methods
 */
public class PluginsController implements WebAccessPluginsEventsListener {

    private final Boolean lock = false;

    private WebAccess webAccess;

    private IWebAccessPlugins plugins;

    /**
     * Debounce state for onPluginsUpdated: both are created on the first update and reused
     * afterwards, so later calls only reschedule the same runnable.
     */
    private Runnable pendingUpdate;
    private Handler handler;

    public PluginsController(WebAccess webAccess, IWebAccessPlugins plugins) {
        this.webAccess = webAccess;
        this.plugins = plugins;
    }

    /**
     * Send plugins list
     *
     * @param tid      Transaction id
     * @param instance WebSocketClient instance for specific command
     */
    public void sendPluginsList(String tid, ChannelClient instance) throws JSONException {
        // The list reply always has status 200; an empty plugin list still yields an empty
        // "plugins" array.
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("tid", tid);
        jsonResponse.put("status", 200);
        addPluginsToJson(jsonResponse);

        String data = WebCommandUtils.buildPrefix("d", "res", "getPlugins") + jsonResponse.toString();
        webAccess.sendData(tid, data, instance);
    }

    /**
     * Builds one JSON object per plugin that holds only its non-null id, installed, version and
     * mime type values, and stores the array under "plugins" in the given object.
     */
    private void addPluginsToJson(JSONObject jsonObject) throws JSONException {
        JSONArray pluginsJSONArray = new JSONArray();

        for (WebPlugin plugin : plugins.getPlugins()) {
            JSONObject pluginJSONObject = new JSONObject();

            if (plugin.getId() != null) {
                pluginJSONObject.put("id", plugin.getId());
            }

            if (plugin.getInstalled() != null) {
                pluginJSONObject.put("installed", plugin.getInstalled());
            }

            if (plugin.getVersion() != null) {
                pluginJSONObject.put("version", plugin.getVersion());
            }

            if (plugin.getMimetype() != null) {
                pluginJSONObject.put("mimeType", plugin.getMimetype());
            }

            // A plugin whose four values are all null adds nothing, so the array can be shorter
            // than the plugin list; three plugins with one fully null give two entries.
            if (pluginJSONObject.length() > 0) {
                pluginsJSONArray.put(pluginJSONObject);
            }
        }

        jsonObject.put("plugins", pluginsJSONArray);
    }

    /**
     * Send plugins info
     *
     * @param tid      Transaction id
     * @param plugin   Request arguments holding the id of the plugin whose info should be sent
     * @param instance WebSocketClient instance to which the plugin info should be sent
     */
    public void sendPluginInfo(String tid, JSONObject plugin, ChannelClient instance) throws JSONException {
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("tid", tid);

        // The request must carry an "id"; without it getString throws JSONException and no reply
        // is built here.
        String id = plugin.getString("id");

        WebPlugin webPlugin = plugins.getPluginInfo(id);

        // Status 404 covers three cases: no path, no file at the path, and an IOException while
        // opening or reading it.
        if (webPlugin.getPath() == null) {
            jsonResponse.put("status", 404);

        } else {
            File pluginFile = new File(webPlugin.getPath());
            if (pluginFile.exists()) {
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(pluginFile);
                    BufferedReader fileReader = new BufferedReader(
                            new InputStreamReader(fin));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops each line ending and a "\n" is appended, so CRLF text comes
                    // back with LF endings and a non-empty file always ends with a newline.
                    while ((line = fileReader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    fileReader.close();
                    fin.close();
                    jsonResponse.put("plugin", builder.toString());
                    jsonResponse.put("status", 200);

                } catch (IOException e) {
                    jsonResponse.put("status", 404);
                } finally {
                    // Closes the stream when an exception skipped the explicit close calls above.
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else {
                jsonResponse.put("status", 404);
            }
        }

        String data = WebCommandUtils.buildPrefix("d", "res", "getPluginInfo") + jsonResponse.toString();
        webAccess.sendData(tid, data, instance);
    }

    /**
     * Debounces update notifications: each call cancels the queued send and posts it again 500 ms
     * later on the main looper, so updates at 0, 200 and 400 ms produce one event at about 900 ms.
     */
    @Override
    public void onPluginsUpdated() {
        if (pendingUpdate == null) {

            handler = new Handler(Looper.getMainLooper());

            pendingUpdate = new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject();
                        addPluginsToJson(json);

                        String evt = WebCommandUtils.buildPrefix("d", "evt", "pluginsUpdated") + json.toString();
                        // The event uses a fresh transaction id and no client instance, unlike the
                        // replies to a request.
                        webAccess.sendData(webAccess.createTransactionId(), evt);

                    } catch (JSONException e) {
                        webAccess.debug("Web.PluginsController", "Unable to send plugins updated event; code: " + e.getMessage());
                    }
                }
            };
        }

        handler.removeCallbacks(pendingUpdate);
        handler.postDelayed(pendingUpdate, 500);
    }
}
