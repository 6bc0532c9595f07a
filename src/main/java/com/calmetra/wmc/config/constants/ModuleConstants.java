package com.calmetra.wmc.config.constants;

/**
 * File that stores constants for module configuration
 */
public class ModuleConstants {

    /*
     * Modules
     */
    public static final String RECENT_MODULE = "Recent";
    /**
     * Module names shared as constants so every user refers to the same spelling.
     */
    public static final String CONFIGURATIONS_MODULE = "Configurations";

}
