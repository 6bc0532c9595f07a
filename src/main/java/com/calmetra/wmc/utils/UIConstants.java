package com.calmetra.wmc.utils;

/**
 * Constant ints are inlined into calling classes at compile time, so a changed value needs those
 * classes rebuilt too.
 */
public class UIConstants {

    /**
     * Maximum number of chat heads allowed
     */
    public static final int MAXIMUM_CHAT_HEADS = 10;

    /**
     * Number of contacts background assets available
     */
    public static final int CONTACTS_BACKGROUND_ASSETS_NUMBER = 7;

    /**
     * Default contacts background
     */
    public static final int CONTACTS_DEFAULT_BACKGROUND = 0;

    /**
     * Number of chat heads background assets available
     */
    public static final int CHAT_HEADS_BACKGROUND_ASSETS_NUMBER = 7;

    /**
     * Number of minimum messages for OOBE
     */
    public static final int OOBE_CHAT_MESSAGE_MINIMUM = 4;
}
