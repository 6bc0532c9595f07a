/*
 * Turns sticker data from StickerManager into WebStickerLibrary and WebSticker value objects for
 * the web-access layer, and forwards sticker update events to one listener. The library list
 * carries only id, order, version and file-store path. getStickerLibrary returns a single library
 * that also has its title, thumbnails and stickers. subscribe and unsubscribe only set or clear
 * the listener field, so the listener hears of updates only when something calls
 * onStickersUpdated.
 */
package com.calmetra.wmc.webaccess.chat;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessStickers;
import com.calmetra.wmc.webaccess.listeners.WebAccessStickersEventsListener;
import com.calmetra.wmc.webaccess.objects.WebSticker;
import com.calmetra.wmc.webaccess.objects.WebStickerLibrary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebStickersProvider implements IWebAccessStickers {
    /**
     * Single listener slot; null means onStickersUpdated does nothing.
     */
    private WebAccessStickersEventsListener eventsListener;

    @Override
    public void subscribe(WebAccessStickersEventsListener listener) {
        eventsListener = listener;
    }

    @Override
    public void unsubscribe() {
        eventsListener = null;
    }

    /**
     * Copies the downloaded libraries into a HashSet first, so entries equal to one another are
     * merged. The returned list follows hash order, not the order StickerManager gave.
     */
    @Override
    public List<WebStickerLibrary> getDownloadedStickerLibraries() {
        List<WebStickerLibrary> stickerLibrariesWebObjects;
        Set<StickerLibrary> listStickerLibrariesSet;
        WebStickerLibrary currentStickerLibraryWebObject;

        // Create array list
        stickerLibrariesWebObjects = new ArrayList<>();
        // Get downloaded sticker libraries from sticker manager
        listStickerLibrariesSet = new HashSet<>(StickerManager.getInstance().getDownloadedStickerLibraries());
        // Go through all sticker library objects
        for (StickerLibrary stickerLibraryObject : listStickerLibrariesSet) {
            // Create the sticker library object
            currentStickerLibraryWebObject = new WebStickerLibrary.Builder()
                    .setId(stickerLibraryObject.getId())
                    .setOrder(stickerLibraryObject.getOrder())
                    .setVersion(stickerLibraryObject.getVersion())
                    .setPath(FileStore.fullpath(
                            new FileStorePath(stickerLibraryObject.getLibraryUrl(), FileStorePath.View.ORIGINAL)))
                    .build();
            stickerLibrariesWebObjects.add(currentStickerLibraryWebObject);
        }

        return stickerLibrariesWebObjects;
    }

    @Override
    public WebStickerLibrary getStickerLibrary(String stickerLibraryId) {
        // Precondition: the id must resolve to a library in StickerManager, since the result is
        // used directly.
        StickerLibrary currentStickerLibrary = StickerManager.getInstance().getStickerLibrary(stickerLibraryId);
        List<WebSticker> stickerWebObjects = new ArrayList<>();

        // Every entry of getStickers must be a Sticker; the cast throws ClassCastException for any
        // other Emoticon type.
        for (Emoticon e : currentStickerLibrary.getStickers()) {
            // Preview and image URLs are passed on as returned, unlike the library path, which
            // goes through FileStore.fullpath.
            stickerWebObjects.add(new WebSticker.Builder()
                    .setName(((Sticker) e).getName())
                    .setThumbnail(((Sticker) e).getPreviewUrl())
                    .setImage(((Sticker) e).getUrl()).build());
        }

        WebStickerLibrary currentStickerLibraryWebObject = new WebStickerLibrary.Builder()
                .setId(currentStickerLibrary.getId())
                .setOrder(currentStickerLibrary.getOrder())
                .setVersion(currentStickerLibrary.getVersion())
                .setPath(FileStore.fullpath(new FileStorePath(currentStickerLibrary.getLibraryUrl(), FileStorePath.View.ORIGINAL)))
                .setTitle(currentStickerLibrary.getTitle())
                .setThumbnailNormal(currentStickerLibrary.getThumbnailNormal())
                .setThumbnailActive(currentStickerLibrary.getThumbnailActive())
                .setStickers(stickerWebObjects).build();

        return currentStickerLibraryWebObject;
    }

    /**
     * Only notifies the current listener, if there is one; calls made before subscribe or after
     * unsubscribe have no effect.
     */
    public void onStickersUpdated() {
        if (eventsListener != null) {
            eventsListener.onStickersUpdated();
        }
    }
}
