package com.dortatra.wcl;

/**
 * Contains event types received by AppEventCallback.
 */
public class AppEvents {

    /** App events related with sync */
    public static final String APP_SYNC_TRIGGER = "/wcl/app/sync/trigger";

    /** App events for promotion and client settings */
    public static final String APP_MPLUS_PROMOTION_TRIGGER = "/wcl/app/mplus/promotion/trigger";
    public static final String APP_MPLUS_CLIENTSETTINGS_UPDATED = "/wcl/app/mplus/clientSettings/updated";

    /** Params for APP_USER_STATE_CHANGED event */
    public static final String APP_USER_STATE_CHANGED = "/wcl/app/user/stateChanged";
    public static final String APP_PARAM_USER_STATE_CHANGED_STEADY_ACTIVE = "steadyActive";
    public static final String APP_PARAM_USER_STATE_CHANGED_ACTIVE = "active";
    public static final String APP_PARAM_USER_STATE_CHANGED_INACTIVE = "inactive";

    /** App events related with chat */
    public static final String APP_CHAT_ENTER = "/wcl/app/chat/enter";
    public static final String APP_CHAT_LEAVE = "/wcl/app/chat/leave";
    public static final String APP_CHATLIST_ENTER = "/wcl/app/chatlist/enter";
    public static final String APP_CHATLIST_LEAVE = "/wcl/app/chatlist/leave";

    public final static String APP_ENRICHEDCALLING_CALLCOMPOSER_STARTCALLCOMPOSER = "/wcl/app/enrichedcalling/callcomposer/startcallcomposer";
    public final static String APP_ENRICHEDCALLING_CALLCOMPOSER_CANCELCALLCOMPOSER = "/wcl/app/enrichedcalling/callcomposer/cancelcallcomposer";

    /**
     * App event for CleverTap reports
     */
    public final static String APP_REPORTS_CLEVERTAP_SEND = "wcl/app/report/rae/clevertap";

    private AppEvents() {
    }
}
