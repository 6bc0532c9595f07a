package com.calmetra.wmc.settings;

import android.util.SparseArray;

/**
 * Settings entry class
 */
public class Setting {

    /* Title of the setting */
    private String title;

    /* Subtitle of the setting */
    private String subtitle;

    /* Hint of the setting */
    private String hint;

    /* Resource id of the icon of the setting */
    private int iconRef;

    /* Desired layout to be used */
    private int layout;

    /* State of the setting */
    private int state;

    /* Priority order of the setting */
    private int priority;

    /* Setting's group name */
    private String groupName;

    /* Settings that depend on this one */
    private SparseArray<Setting> dependencies;

    /* Interface to be called if an action is performed on the setting */
    private ISettingAction iAction;

    /**
     * Only the longest constructor sets this; every other constructor reaches it through the
     * 12-argument one, which passes null.
     */
    private ISettingAction secondaryIAction;

    /* Indicates if the setting is always shown even if the state is disable */
    private boolean forceShow = false;

    /* Additional identification of the setting */
    private String tag;

    /**
     * Creates a Setting with default properties
     *
     * @param title Title of the setting
     */
    public Setting(String title) {
        // Defaults: -1 for iconRef, layout, state and priority, an empty tag, and a fresh empty
        // SparseArray so addDependency has a map to put into.
        this(title, null, null, -1, -1, -1, -1, null, new SparseArray<Setting>(), null, false, "");
    }

    /**
     * Creates a Setting with default properties
     *
     * @param title Title of the setting
     * @param hint Hint of the setting
     */
    public Setting(String title, String hint) {
        this(title, null, hint, -1, -1, -1, -1, null,
                new SparseArray<Setting>(), null, false, "");
    }

    /**
     * Creates a Setting with an icon and an action
     *
     * @param title Title of the setting
     * @param iconRef Resource id of the icon of the setting
     * @param iAction Interface to be called if an action is performed on the setting
     */
    public Setting(String title, int iconRef, ISettingAction iAction) {
        this(title, null, null, iconRef, -1, -1, -1, null, new SparseArray<Setting>(), iAction, false, "");
    }

    /**
     * Creates a Setting with an action
     *
     * @param title Title of the setting
     * @param iAction Interface to be called if an action is performed on the setting
     */
    public Setting(String title, ISettingAction iAction) {
        this(title, null, null, -1, -1, -1, -1, null, new SparseArray<Setting>(), iAction, false, "");
    }

    /**
     * Creates a Setting
     *
     * @param title Title of the setting
     * @param iconRef Resource id of the icon of the setting
     * @param layout Desired layout to be used
     * @param state State of the setting
     */
    public Setting(String title, int iconRef, int layout, int state) {
        this(title, null, null, iconRef, layout, state, -1, null, new SparseArray<Setting>(), null, false, "");
    }

    /**
     * Creates a Setting with an action
     *
     * @param title Title of the setting
     * @param hint Hint of the setting
     * @param layout Desired layout to be used
     * @param state State of the setting
     * @param iAction Interface to be called if an action is performed on the setting
     */
    public Setting(String title, String hint, int layout, int state, ISettingAction iAction) {
        this(title, null, hint, -1, layout, state, -1, null,
                new SparseArray<Setting>(), iAction, false, "");
    }

    /**
     * Creates a Setting with an action
     *
     * @param title Title of the setting
     * @param hint Hint of the setting
     * @param layout Desired layout to be used
     * @param state State of the setting
     * @param groupName Setting's group
     * @param iAction Interface to be called if an action is performed on the setting
     */
    public Setting(String title, String hint, int layout, int state, String groupName,
            ISettingAction iAction) {
        this(title, null, hint, -1, layout, state, -1, groupName,
                new SparseArray<Setting>(), iAction, false, "");
    }

    /**
     * Creates a Setting with an action
     *
     * @param title Title of the setting
     * @param hint Hint of the setting
     * @param layout Desired layout to be used
     * @param state State of the setting
     * @param iAction Interface to be called if an action is performed on the setting
     * @param isForceShow Indicates if the setting is always shown even if the state is disable
     */
    public Setting(String title, String hint, int layout, int state, String groupName,
            ISettingAction iAction, boolean isForceShow) {
        this(title, null, hint, -1, layout, state, -1, groupName,
                new SparseArray<Setting>(), iAction, isForceShow, "");
    }

    /**
     * Creates a Setting
     *
     * @param title Title of the setting
     * @param subtitle Subtitle of the setting
     * @param layout Desired layout to be used
     * @param state State of the setting
     * @param iAction Interface to be called if an action is performed on the setting
     */
    public Setting(String title, String subTitle, String hint, int layout, int state,
            ISettingAction iAction) {
        this(title, subTitle, hint, -1, layout, state, -1, null,
                new SparseArray<Setting>(), iAction, false, "");
    }

    /**
     * Same as the full constructor with no secondary action.
     */
    public Setting(String title, String subtitle, String hint, int iconRef, int layout, int state, int priority,
            String groupName, SparseArray<Setting> dependencies, ISettingAction iAction, boolean isForceShow, String tag) {

        this(title, subtitle, hint, iconRef, layout, state, priority, groupName, dependencies,
                iAction, isForceShow, tag, null);
    }

    /**
     * Creates a Setting
     *
     * @param title Title of the setting
     * @param subtitle Subtitle of the setting
     * @param hint Hint of the setting
     * @param iconRef Resource id of the icon of the setting
     * @param layout Desired layout to be used
     * @param state State of the setting
     * @param priority Priority order of the setting
     * @param groupName Setting's group name
     * @param dependencies Settings that depend on this one
     * @param iAction Interface to be called if an action is performed on the setting
     * @param isForceShow Indicates if the setting is always shown even if the state is disable
     * @param tag Additional identification of the setting
     */
    public Setting(String title, String subtitle, String hint, int iconRef, int layout, int state, int priority,
            String groupName, SparseArray<Setting> dependencies, ISettingAction iAction,
            boolean isForceShow, String tag, ISettingAction secondaryAction) {

        // Null title, subtitle, hint and groupName become "", so the getters return non-null right
        // after construction. The setters do not do this, so setTitle(null) makes getTitle()
        // return null again.
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.hint = hint == null ? "" : hint;
        this.iconRef = iconRef;
        this.layout = layout;
        this.state = state;
        this.priority = priority;
        this.groupName = groupName == null ? "" : groupName;
        // Stored as given, not copied. A null here makes addDependency throw NullPointerException.
        this.dependencies = dependencies;
        this.iAction = iAction;
        this.forceShow = isForceShow;
        // Unlike the text fields, tag is kept as passed, including null.
        this.tag = tag;
        this.secondaryIAction = secondaryAction;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the value as given, with no null-to-"" normalization.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getIconRef() {
        return iconRef;
    }

    public void setIconRef(int iconRef) {
        this.iconRef = iconRef;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public int getState() {
        return state;
    }

    /**
     * Any non-zero state counts as enabled, including the -1 default from the short constructors.
     * Only exactly 0 is disabled.
     */
    public boolean isEnabled() {
        return this.state != 0;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ISettingAction getAction() {
        return iAction;
    }

    public void setAction(ISettingAction iAction) {
        this.iAction = iAction;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the live array, so changes made through it change this setting's dependencies.
     */
    public SparseArray<Setting> getDependencies() {
        return dependencies;
    }

    /**
     * The key is the current size, so adds after an empty start get keys 0, 1, 2 in order. If
     * setDependencies supplied other keys, a key can collide and be replaced: for example, with
     * only key 1 present, size is 1 and put(1, ...) overwrites it.
     */
    public void addDependency(Setting dependency) {
        dependencies.put(dependencies.size(), dependency);
    }

    public void setDependencies(SparseArray<Setting> dependencies) {
        this.dependencies = dependencies;
    }

    public boolean isForceShow() {
        return forceShow;
    }

    public String getTag() {
        return tag;
    }

    public ISettingAction getSecondaryIAction() {
        return secondaryIAction;
    }
}
