package com.calmetra.wmc.settings.ui;

import com.calmetra.wmc.settings.StateChangedHandler;

/**
 * Data for one settings row. Every constructor chains to the full one, filling defaults: hint "",
 * layout and state -1, no secondary action, tag "", not dismissible, enabled.
 */
public class SettingsItem
{

    /**
     * The kind of settings item.
     */
    private int kind;

    /**
     * Settings item title.
     */
    private String title;

    /**
     * Settings item hint.
     */
    private String hint;

    /**
     * Settings item layout.
     */
    private int layout;

    /**
     * Settings item state.
     */
    private int state;

    /**
     * Settings item action.
     */
    private StateChangedHandler action;

    /**
     * Settings item secondary action.
     */
    private StateChangedHandler secondaryAction;

    /**
     * Settings item tag.
     */
    private String tag;

    /**
     * Whether the item is dismissible or not.
     */
    private boolean dismissible;

    /**
     * Whether the item is enabled or not.
     */
    private boolean enabled;

    /**
     * Constructor.
     *
     * @param title  Settings item title.
     * @param action Action invoked.
     */
    public SettingsItem(String title, StateChangedHandler action)
    {
        // kind defaults to 0.
        this(0, title, action);
    }

    /**
     * Constructor.
     *
     * @param kind   The kind of item.
     * @param title  Settings item title.
     * @param action Action invoked.
     */
    public SettingsItem(int kind, String title, StateChangedHandler action)
    {
        this(kind, title, action, true);
    }

    /**
     * Constructor.
     *
     * @param kind         Settings item kind.
     * @param title        Settings item title.
     * @param action       Action invoked.
     * @param enabled      Whether the item is enabled or not.
     */
    public SettingsItem(int kind, String title, StateChangedHandler action,
                        boolean enabled)
    {
        // With no hint, layout, state, secondary action or tag, this fills "", -1, -1, null and
        // "".
        this(kind, title, "", -1, -1, action, null, "", false, enabled);
    }

    /**
     * Constructor.
     *
     * @param title  Settings item title.
     * @param hint   Settings item hint.
     * @param action Action invoked.
     */
    public SettingsItem(String title, String hint, StateChangedHandler action)
    {
        this(title, hint, action, "");
    }

    /**
     * Constructor
     *
     * @param title        Settings item title.
     * @param hint         Settings item hint.
     * @param action       Action invoked.
     * @param secondary    Secondary action when switch change state.
     * @param tag          Item tag.
     */
    public SettingsItem(String title, String hint, StateChangedHandler action,
                        StateChangedHandler secondary, String tag)
    {
        // The only constructor that sets kind to -1; all others use 0 unless given a kind.
        this(-1, title, hint, -1, -1, action, secondary, tag, false, true);
    }

    /**
     * Constructor.
     *
     * @param title  Settings item title.
     * @param hint   Settings item hint.
     * @param action Action invoked.
     * @param tag    Item tag.
     */
    public SettingsItem(String title, String hint, StateChangedHandler action, String tag)
    {
        // Layout and state are both -1 here.
        this(title, hint, -1, -1, action, tag);
    }

    /**
     * Constructor.
     *
     * @param title  Settings item title.
     * @param layout Settings item layout.
     * @param state  Settings item state.
     * @param action Action invoked.
     * @param tag    Item tag.
     */
    public SettingsItem(String title, int layout, int state, StateChangedHandler action, String tag)
    {
        // Hint is the empty string, not null.
        this(title, "", layout, state, action, tag);
    }

    /**
     * Constructor.
     *
     * @param title  Settings item title.
     * @param hint   Settings item hint.
     * @param layout Settings item layout.
     * @param state  Settings item state.
     * @param action Action invoked.
     * @param tag    Item tag.
     */
    public SettingsItem(String title, String hint, int layout, int state, StateChangedHandler action,
                        String tag)
    {
        this(0, title, hint, layout, state, action, null, tag, false, true);
    }

    /**
     * Constructor.
     *
     * @param title  Settings item title.
     * @param action Action invoked.
     * @param dismissible   Shows a button to dismiss this item.
     */
    public SettingsItem(String title, StateChangedHandler action, boolean dismissible)
    {
        // The tag is the empty string and the item stays enabled.
        this(title, "", -1, -1, action, "", dismissible, true);
    }

    /**
     * Constructor.
     *
     * @param title        Settings item title.
     * @param hint         Settings item hint.
     * @param layout       Settings item layout.
     * @param state        Settings item state.
     * @param action       Action invoked.
     * @param tag          Item tag.
     * @param dismissible  Shows a button to dismiss this item.
     * @param enabled      Whether the item is enabled or not.
     */
    public SettingsItem(String title, String hint, int layout, int state, StateChangedHandler action,
                        String tag, boolean dismissible, boolean enabled)
    {
        this(0, title, hint, layout, state, action, null, tag, dismissible, enabled);
    }

    /**
     * Constructor.
     *
     * @param kind         Settings item kind.
     * @param title        Settings item title.
     * @param hint         Settings item hint.
     * @param layout       Settings item layout.
     * @param state        Settings item state.
     * @param action       Action invoked.
     * @param secondary    Secondary action when switch change state.
     * @param tag          Item tag.
     * @param dismissible  Shows a button to dismiss this item.
     * @param enabled      Whether the item is enabled or not.
     */
    public SettingsItem(int kind, String title, String hint, int layout, int state,
                        StateChangedHandler action, StateChangedHandler secondary, String tag,
                        boolean dismissible, boolean enabled)
    {
        // Values are stored as given, with no null or range checks.
        this.kind = kind;
        this.title = title;
        this.hint = hint;
        this.layout = layout;
        this.state = state;
        this.action = action;
        this.secondaryAction = secondary;
        this.tag = tag;
        this.dismissible = dismissible;
        this.enabled = enabled;
    }

    /**
     * Get the kind of settings item.
     *
     * @return The kind of settings item.
     */
    int getKind()
    {
        // Package-private, like the secondary action and dismissible getters.
        return kind;
    }

    /**
     * Get the title.
     *
     * @return The title.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Get the hint.
     *
     * @return The hint.
     */
    public String getHint()
    {
        return hint;
    }

    /**
     * Get the layout.
     *
     * @return The layout.
     */
    public int getLayout()
    {
        return layout;
    }

    /**
     * Get the item tag.
     *
     * @return The item tag.
     */
    public String getTag()
    {
        return tag;
    }

    /**
     * Get the main action.
     *
     * @return The action.
     */
    public StateChangedHandler getAction()
    {
        return action;
    }

    /**
     * Get the secondary action.
     *
     * @return The secondary action.
     */
    StateChangedHandler getSecondaryAction()
    {
        return secondaryAction;
    }

    /**
     * Get the item state.
     *
     * @return The state if any.
     */
    public int getState()
    {
        return state;
    }

    /**
     * Set the item state.
     */
    public void setState(int value)
    {
        // State and hint are the only fields that can change after construction.
        state = value;
    }

    /**
     * Set the settings item hint.
     *
     * @param hint The hint.
     */
    public void setHint(String hint)
    {
        this.hint = hint;
    }

    /**
     * Get whether the item is dismissible or not.
     *
     * @return true if dismissible.
     */
    boolean isDismissible()
    {
        return dismissible;
    }

    /**
     * Get whether the item is enabled or not.
     *
     * @return true if enabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

}
