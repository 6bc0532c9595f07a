package com.calmetra.wmc.plugin;

import java.io.Serializable;

/**
 * Session information object.
 */
public class PluginSessionInfo implements Serializable {

    /**
     * Session ID.
     */
    private String mSessionId;
    /**
     * User ID.
     */
    private String mUserId;
    /**
     * Plugin session title.
     */
    private String mTitle;
    /**
     * Plugin session subtitle.
     */
    private String mSubtitle;
    /**
     * The session icon.
     */
    private Integer mIcon;
    /**
     * Plugin session mimetype.
     */
    private String mMimeType;

    /**
     * PluginSessionInfo constructor
     *
     * @param sessionId        Session ID.
     * @param userId           User ID.
     * @param title            Plugin session title.
     * @param subtitle         Plugin session subtitle.
     * @param icon             The session icon.
     * @param mimetype         Plugin session mimetype.
     */
    public PluginSessionInfo(String sessionId, String userId, String title, String subtitle, Integer icon, String mimetype) {
        // All six values are set only here and there are no setters, so an instance never changes
        // after construction. Nulls are stored as given.
        mSessionId = sessionId;
        mUserId = userId;
        mTitle = title;
        mSubtitle = subtitle;
        mIcon = icon;
        mMimeType = mimetype;
    }

    /**
     * @return The session ID.
     */
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * @return The user ID.
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * @return The plugin session title.
     */
    public String getSessionTitle() {
        // Getter names differ from the fields: title and subtitle are read through getSessionTitle
        // and getSessionSubtitle.
        return mTitle;
    }

    /**
     * @return The plugin session subtitle.
     */
    public String getSessionSubtitle() {
        return mSubtitle;
    }

    /**
     * @return The session icon.
     */
    public Integer getIcon() {
        return mIcon;
    }

    /**
     * @return The plugin session mimetype.
     */
    public String getMimeType() { return mMimeType; }
}
