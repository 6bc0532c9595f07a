package com.calmetra.wmc.chats.controllers;

import android.graphics.Bitmap;

/**
 * Receives every background change from ChatBackgroundController.
 */
public interface ChatBackgroundControllerCallback {

    /**
     * Sets a background into the chat view
     */
    void applyBackgroundImage(Bitmap background);
}
