/*
 * Pairs a MIME type with a new flag read from an integer value.
 */
package com.calmetra.wmc.database.entities;

public class PluginDbEntry {

    private String mMimeType;
    private boolean mIsNew;

    /**
     * Plugin Db constructor
     *
     * @param mimeType
     * @param isNew (0 - disabled), (1 - enabled)
     */
    public PluginDbEntry(String mimeType, int isNew) {
        this.mMimeType = mimeType;
        // Any nonzero value, not just 1, gives true.
        this.mIsNew = (isNew != 0);
    }

    public String getMimeType() {
        return this.mMimeType;
    }

    public boolean isNew(){
        return mIsNew;
    }
}
