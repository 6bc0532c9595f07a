package com.calmetra.wmc.settings;

import android.util.SparseArray;

/**
 * Class that holds the setting item structure
 */
public class SettingItem {

    /**
     * title, subtitle, hint and groupName are never null after construction, because the
     * constructor replaces null with an empty string.
     */
    private String title;
    private String subtitle;
    private String hint;
    private int iconRef;
    private int layout;
    private int state;
    private int priority;
    private String groupName;
    private StateChangedHandler secondaryAction;
    private SparseArray<SettingItem> subSettings;
    private StateChangedHandler action;
    private boolean forceShow;
    private String tag;

    /**
     * Constructor
     *
     * @param title       Setting Title
     * @param subtitle    Setting Subtitle
     * @param hint        setting hint (description)
     * @param type        setting icon reference
     * @param layout      list item layout to render this setting
     * @param state       setting current state
     * @param priority    setting priority
     * @param groupName   setting group name, used to show a label above this setting
     * @param subSettings settings associated with a settings selection
     * @param action      action to perform after settings change.
     * @param forceShow   indicates that setting should be shown even if it's hidden in client settings
     * @param tag         a tag to identify and search for a setting
     */
    public SettingItem(String title, String subtitle, String hint, int type, int layout, int state, int priority, String groupName, SparseArray<SettingItem> subSettings, StateChangedHandler action, boolean forceShow, String tag) {
        // Delegates to the full constructor with no secondary action.
        this(title, subtitle, hint, type, layout, state, priority, groupName, subSettings, action, forceShow, tag, null);
    }

    /**
     * Constructor
     *
     * @param title           Setting Title
     * @param subtitle        Setting Subtitle
     * @param hint            setting hint (description)
     * @param type            setting icon reference
     * @param layout          list item layout to render this setting
     * @param state           setting current state
     * @param priority        setting priority
     * @param groupName       setting group name, used to show a label above this setting
     * @param subSettings     settings associated with a settings selection
     * @param action          action to perform after settings change.
     * @param forceShow       indicates that setting should be shown even if it's hidden in client settings
     * @param tag             a tag to identify and search for a setting
     * @param secondaryAction secondary action to perform after settings change.
     */
    public SettingItem(String title, String subtitle, String hint, int type, int layout, int state, int priority, String groupName, SparseArray<SettingItem> subSettings, StateChangedHandler action, boolean forceShow, String tag, StateChangedHandler secondaryAction) {
        this.title = title != null ? title : "";
        this.subtitle = subtitle != null ? subtitle : "";
        this.hint = hint != null ? hint : "";
        // The type parameter holds the icon reference.
        this.iconRef = type;
        this.layout = layout;
        this.state = state;
        this.priority = priority;
        this.groupName = groupName != null ? groupName : "";
        // subSettings, action, tag and secondaryAction are stored as given and may be null.
        this.subSettings = subSettings;
        this.action = action;
        this.forceShow = forceShow;
        this.tag = tag;
        this.secondaryAction = secondaryAction;
    }

    /**
     * @return Setting Title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return Setting Subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * @return Setting hint (description)
     */
    public String getHint() {
        return hint;
    }

    /**
     * Update setting hint
     *
     * @param hint New hint (description)
     */
    public void setHint(String hint) {
        // Unlike the constructor, this does not replace null with an empty string.
        this.hint = hint;
    }

    /**
     * @return Setting icon reference
     */
    public int getIconRef() {
        return iconRef;
    }

    /**
     * @return List item layout to render this setting
     */
    public int getLayout() {
        return layout;
    }

    /**
     * @return Setting current state
     */
    public int getState() {
        return state;
    }

    /**
     * Update setting state
     *
     * @param state New setting state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @return Action to perform after settings change or null
     */
    public StateChangedHandler getAction() {
        return action;
    }

    /**
     * @return Setting priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return Setting group name, used to show a label above this setting
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return Indicates if this setting should be shown, even if it's hidden in client settings
     */
    public boolean isForceShow() {
        return forceShow;
    }

    /**
     * @return Setting tag (identification)
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return Secondary action to perform after settings change or null
     */
    public StateChangedHandler getSecondaryIAction() {
        // Returns the secondary action given to the constructor, or null if the shorter
        // constructor was used.
        return secondaryAction;
    }
}
