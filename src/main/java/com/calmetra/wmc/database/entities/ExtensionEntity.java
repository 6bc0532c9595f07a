package com.calmetra.wmc.database.entities;

/**
 * Data of an extension shown in the inbox: its MIME type, inbox icon and name.
 */
public class ExtensionEntity {

    private final String mimeType;
    private final String inboxIcon;
    private final String name;

    public ExtensionEntity(String mimeType, String inboxIcon, String name) {
        this.mimeType = mimeType;
        this.inboxIcon = inboxIcon;
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getInboxIcon() {
        return inboxIcon;
    }

    public String getName() {
        return name;
    }
}
