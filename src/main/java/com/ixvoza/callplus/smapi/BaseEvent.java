package com.ixvoza.callplus.smapi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * BaseEvent for SMAPI messages.
 */
public class BaseEvent implements Serializable {
    /**
     * Payload keys shared by every event subclass.
     */
    public static final String MODULE = "module";
    public static final String RCS_IDENTITY = "rcs-identity";
    private static final long serialVersionUID = 2849523347897525156L;

    private String action;

    protected BaseEvent(String action) {
        this.action = action;
    }

    /**
     * Gets the action.
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the action.
     * @param action
     *            the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Gets the payload as a map.
     * @return the payload map
     */
    public Map<String, String> getPayloadMap() {
        return new HashMap<>();
    }

    /**
     * Format boolean to string
     */
    public static String format(boolean boolValue) {
        return boolValue ? "true" : "false";
    }

    public static String format(int intValue) {
        return String.valueOf(intValue);
    }

    public static String format(long longValue) {
        return String.valueOf(longValue);
    }
}
