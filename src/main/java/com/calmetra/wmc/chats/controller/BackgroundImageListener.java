package com.calmetra.wmc.chats.controller;

import android.graphics.Bitmap;

/**
 * Listener for handling the update of background applied to view.
 */

public interface BackgroundImageListener {

    /**
     * Apply the loaded background image to the view.
     * @param bitmap bitmap to be applied to view
     */
     void applyBackgroundImage(Bitmap bitmap);
}
