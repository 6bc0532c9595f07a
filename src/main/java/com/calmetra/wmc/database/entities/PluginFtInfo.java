package com.calmetra.wmc.database.entities;

/**
 * The plug-in stream a file transfer belongs to.
 */
public class PluginFtInfo {

    private final int ftId;
    private final String streamId;
    private final String extensionMimeType;

    public PluginFtInfo(int ftId, String streamId, String extensionMimeType) {
        this.ftId = ftId;
        this.streamId = streamId;
        this.extensionMimeType = extensionMimeType;
    }

    public int getFtId() {
        return ftId;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getExtensionMimeType() {
        return extensionMimeType;
    }
}
