package com.calmetra.wmc.database.entities;

/**
 * Wallpaper of a chat under the name some callers use; the members stand in
 * {@link ChatBackground}.
 */
public class ChatWallpaper extends ChatBackground {

    public ChatWallpaper(String chatId, boolean hasWallpaper, String filename) {
        super(chatId, hasWallpaper, filename);
    }
}
