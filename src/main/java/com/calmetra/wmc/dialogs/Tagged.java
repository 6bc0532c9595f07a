package com.calmetra.wmc.dialogs;

/**
 * Marker interface to indicate that the dialog implementing it uses tags to identify itself.
 */
public interface Tagged {
}
