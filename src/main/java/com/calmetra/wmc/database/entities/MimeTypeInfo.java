package com.calmetra.wmc.database.entities;

/**
 * A plug-in's MIME type and whether it is new, under the name some callers use; the members stand
 * in {@link PluginDbEntry}.
 */
public class MimeTypeInfo extends PluginDbEntry {

    public MimeTypeInfo(String mimeType, int isNew) {
        super(mimeType, isNew);
    }
}
