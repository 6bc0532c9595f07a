/*
 * Holds a chat id, a flag for whether that chat has a wallpaper, and a filename, as a plain
 * mutable record.
 */
package com.calmetra.wmc.database.entities;

public class ChatBackground {
    
    private String mChatId;
    private boolean mHasWallpaper;
    private String mFilename;
    
    /**
     * Each argument goes through its setter, so construction and later updates take the same path.
     */
    public ChatBackground(final String chatId, final boolean hasWallpaper, final String filename) {
        setChatId(chatId);
        setHasWallpaper(hasWallpaper);
        setFilename(filename);
    }
    
    public String getChatId() {
        return mChatId;
    }
    
    public void setChatId(String mChatId) {
        this.mChatId = mChatId;
    }
    
    public boolean hasWallpaper() {
        return mHasWallpaper;
    }
    
    public void setHasWallpaper(boolean hasWallpaper) {
        this.mHasWallpaper = hasWallpaper;
    }
    
    public String getFilename() {
        return mFilename;
    }
    
    public void setFilename(String mFilename) {
        this.mFilename = mFilename;
    }
}
