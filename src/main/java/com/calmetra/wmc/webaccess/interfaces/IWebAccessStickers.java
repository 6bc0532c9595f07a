package com.calmetra.wmc.webaccess.interfaces;

import com.calmetra.wmc.webaccess.listeners.WebAccessStickersEventsListener;
import com.calmetra.wmc.webaccess.objects.WebStickerLibrary;

import java.util.List;

/**
 * Sticker component. Only downloaded libraries are exposed, and packid selects one of them. After
 * onStickersUpdated, earlier results may no longer match.
 */
public interface IWebAccessStickers
{
    /**
     * Subscribe to the web access stickers component for event notification.
     *
     * @param listener see {@link WebAccessStickersEventsListener}.
     */
    void subscribe(WebAccessStickersEventsListener listener);

    /**
     * Unsubscribe to the web access stickers component for event notification.
     */
    void unsubscribe();

    /**
     * Get the downloaded sticker libraries.
     *
     * @return list of downloaded sticker libraries.
     */
    List<WebStickerLibrary> getDownloadedStickerLibraries();

    /**
     * Get a specific downloaded sticker library.
     *
     * @param packid sticker library identifier.
     * @return sticker library.
     */
    WebStickerLibrary getStickerLibrary(String packid);
}
