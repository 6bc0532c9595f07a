/*
 * Serves the web client's sticker library requests and pushes a library-list event when sticker
 * libraries change. subscribe and unsubscribe register this controller as the listener with the
 * stickers source, guarded by a lock and a flag. onStickersUpdated, the listener callback,
 * debounces and sends the list built by addLibrariesToJson. sendStickersLibrary returns one
 * library either as the text of its file or as JSON built from its sticker list. Each message is a
 * WebCommandUtils prefix followed by JSON text, sent through webAccess.sendData.
 */
package com.calmetra.wmc.webaccess.calls;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calmetra.wmc.webaccess.ChannelClient;
import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessStickers;
import com.calmetra.wmc.webaccess.listeners.WebAccessStickersEventsListener;
import com.calmetra.wmc.webaccess.objects.WebSticker;
import com.calmetra.wmc.webaccess.objects.WebStickerLibrary;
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
 * Class for controlling stickers methods
 */
public class StickersController implements WebAccessStickersEventsListener {

    private final Boolean lock = false;

    private WebAccess webAccess;

    private IWebAccessStickers stickers;

    private Runnable pendingUpdate;
    private Handler handler;

    /**
     * Tracks whether this controller is registered with stickers, so a repeated subscribe or
     * unsubscribe call does nothing.
     */
    private boolean subscribed;

    public StickersController(WebAccess webAccess, IWebAccessStickers stickers) {
        this.webAccess = webAccess;
        this.stickers = stickers;
    }

    /**
     * Subscribe to stickers updates
     */
    public void subscribe() {
        // The flag check and the registration run under the same lock as unsubscribe, so the two
        // methods cannot interleave their check and update.
        synchronized (lock) {
            if (!subscribed) {
                stickers.subscribe(this);
                subscribed = true;
            }
        }
    }

    /**
     * Unsubscribe to stickers updates
     */
    public void unsubscribe() {
        synchronized (lock) {
            if (subscribed) {
                // Reached only while subscribed, so it pairs with one earlier stickers.subscribe
                // call.
                stickers.unsubscribe();
                subscribed = false;
            }
        }
    }

    /**
     * Send stickers available libraries
     *
     * @param tid      Transaction id
     * @param instance WebSocketClient instance for specific command
     */
    public void sendStickersLibraries(String tid, ChannelClient instance) throws JSONException {
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("tid", tid);
        jsonResponse.put("status", 200);
        addLibrariesToJson(jsonResponse);

        String data = WebCommandUtils.buildPrefix("d", "res", "getAvailableStickersLibraries") + jsonResponse.toString();
        webAccess.sendData(tid, data, instance);
    }

    /**
     * The runnable and main-looper handler are created on the first call; each call removes the
     * queued send and posts it again, so a burst of updates sends a single event 500 ms after the
     * last one.
     */
    @Override
    public void onStickersUpdated() {
        if (pendingUpdate == null) {

            handler = new Handler(Looper.getMainLooper());

            pendingUpdate = new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject();
                        addLibrariesToJson(json);

                        String evt = WebCommandUtils.buildPrefix("d", "evt", "stickersUpdated") + json.toString();
                        webAccess.sendData(webAccess.createTransactionId(), evt);

                    } catch (JSONException e) {
                        webAccess.debug("Web.StickersController", "Unable to send stickers updated event; code: " + e.getMessage());
                    }
                }
            };
        }

        handler.removeCallbacks(pendingUpdate);
        handler.postDelayed(pendingUpdate, 500);
    }

    /**
     * Lists only the libraries returned by getDownloadedStickerLibraries, each with its non-null
     * id, order, version and hidden values; a library with all four null is left out, and the
     * array goes under "libraries".
     */
    private void addLibrariesToJson(JSONObject jsonObject) throws JSONException {
        JSONArray libsJSONArray = new JSONArray();

        for (WebStickerLibrary library : stickers.getDownloadedStickerLibraries()) {
            JSONObject libJSONObject = new JSONObject();

            if (library.getId() != null) {
                libJSONObject.put("id", library.getId());
            }

            if (library.getOrder() != null) {
                libJSONObject.put("order", library.getOrder());
            }

            if (library.getVersion() != null) {
                libJSONObject.put("version", library.getVersion());
            }

            if (library.isHidden() != null) {
                libJSONObject.put("hidden", library.isHidden());
            }

            if (libJSONObject.length() > 0) {
                libsJSONArray.put(libJSONObject);
            }
        }

        jsonObject.put("libraries", libsJSONArray);
    }

    /**
     * Send a sticker library as a JSONObject
     *
     * @param tid      Transaction id
     * @param command  The command that requested this
     * @param instance The instance through which the library should be sent
     */
    public void sendStickersLibrary(String tid, JSONObject command, ChannelClient instance) throws JSONException {
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("tid", tid);

        String libraryId = command.getString("id");
        // The format defaults to "xml" when "type" is absent; "id" is required and its absence
        // throws JSONException before any reply is built.
        String type = command.optString("type", "xml");

        WebStickerLibrary library = stickers.getStickerLibrary(libraryId);

        // The file branch is taken for "xml" and also whenever the library has no sticker list, so
        // a "json" request for such a library still gets the file text; any other type with a
        // sticker list gets JSON.
        if (type.equals("xml") || library.getStickers() == null) {
            //Send library in xml
            if (library.getPath() == null) {
                jsonResponse.put("status", 404);

            } else {
                File stickerFile = new File(library.getPath());
                if (stickerFile.exists()) {
                    try {
                        FileInputStream fin = new FileInputStream(stickerFile);
                        BufferedReader fileReader = new BufferedReader(
                                new InputStreamReader(fin));
                        StringBuilder builder = new StringBuilder();
                        // The inner finally closes the reader and stream even when readLine
                        // throws; that IOException then reaches the outer catch and becomes a 404.
                        try {
                            String line;
                            while ((line = fileReader.readLine()) != null) {
                                builder.append(line).append("\n");
                            }
                        } finally {
                            fileReader.close();
                            fin.close();
                        }
                        // Here "library" holds the file's text as a string, whereas the JSON
                        // branch stores an object under the same key.
                        jsonResponse.put("library", builder.toString());
                        jsonResponse.put("status", 200);

                    } catch (IOException e) {
                        jsonResponse.put("status", 404);
                    }
                } else {
                    jsonResponse.put("status", 404);
                }
            }
        } else {
            //Send library in json
            JSONObject libraryJson = new JSONObject();
            // TextUtils.isEmpty treats null and the empty string alike, so either one leaves the
            // key out.
            if (!TextUtils.isEmpty(library.getTitle())) {
                libraryJson.put("title", library.getTitle());
            }

            if (!TextUtils.isEmpty(library.getVersion())) {
                libraryJson.put("version", library.getVersion());
            }

            if (!TextUtils.isEmpty(library.getThumbnailActive())) {
                libraryJson.put("thumbnailActiveUrl", library.getThumbnailActive());
            }

            if (!TextUtils.isEmpty(library.getThumbnailNormal())) {
                libraryJson.put("thumbnailNormalUrl", library.getThumbnailNormal());
            }

            JSONArray stickersJSONArray = new JSONArray();
            for (WebSticker sticker : library.getStickers()) {
                JSONObject stickerJSONObject = new JSONObject();

                // Sticker values are put without the emptiness checks used for the library values
                // above.
                stickerJSONObject.put("name", sticker.getName());
                stickerJSONObject.put("thumbnailUrl", sticker.getThumbnail());
                stickerJSONObject.put("imageUrl", sticker.getImage());
                stickersJSONArray.put(stickerJSONObject);
            }
            libraryJson.put("stickers", stickersJSONArray);

            jsonResponse.put("library", libraryJson);
            jsonResponse.put("status", 200);
        }

        String data = WebCommandUtils.buildPrefix("d", "res", "getStickersLibrary") + jsonResponse.toString();
        webAccess.sendData(tid, data, instance);
    }
}
