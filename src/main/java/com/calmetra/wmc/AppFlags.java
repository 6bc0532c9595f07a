package com.calmetra.wmc;

/**
 * Process-wide flags shared between screens.
 */
public class AppFlags {

    /**
     * Set when the service options were changed from the external settings screen.
     */
    public static boolean settingsChangedExternally = false;

    private AppFlags() {
    }
}
