package com.calmetra.wmc.webaccess.listeners;

/**
 * Carries no data; read again through getDownloadedStickerLibraries.
 */
public interface WebAccessStickersEventsListener
{
    /**
     * Called after the stickers are updated.
     */
    void onStickersUpdated();
}
