package com.calmetra.wmc.settings.ui;

import com.calmetra.wmc.settings.ISettingAction;

/**
 * Holds the data for one row of the settings list. Only the state and the hint can change after
 * construction; every other field is fixed by the constructor.
 */
public class NewSetting {

    /**
     * Resource id fot the icon.
     */
    private int mIconResourceId;
    /**
     * Setting title.
     */
    private String mTitle;
    /**
     * Setting hint/description.
     */
    private String mHint;
    /**
     * Layout id for the view.
     */
    private int mLayout;
    /**
     * State.
     */
    private int mState;
    /**
     * Action for setting item.
     */
    private ISettingAction mAction;
    /**
     * Secondary action for setting item.
     */
    private ISettingAction mSecondaryAction;
    /**
     * Setting tag.
     */
    private String mTag;

    /**
     * Constructor.
     *
     * @param iconResId       Icon resource identifier.
     * @param title           Title.
     * @param hint            Hint text to be displayed.
     * @param layout          Layout resource identifier.
     * @param state           State of the setting.
     * @param action          Main action.
     * @param secondaryAction Secondary action.
     * @param tag             Identification tag.
     */
    public NewSetting(int iconResId,
                      String title,
                      String hint,
                      int layout,
                      int state,
                      ISettingAction action,
                      ISettingAction secondaryAction,
                      String tag) {

        // The full form. Both actions and the tag are stored as given, and none of them is checked
        // for null.
        this.mIconResourceId = iconResId;
        this.mTitle = title;
        this.mHint = hint;
        this.mLayout = layout;
        this.mState = state;
        this.mAction = action;
        this.mSecondaryAction = secondaryAction;
        this.mTag = tag;
    }

    /**
     * Constructor.
     *
     * @param iconResId Icon resource identifier.
     * @param title     Title.
     * @param hint      Hint text to be displayed.
     * @param layout    Layout resource identifier.
     * @param state     State of the setting.
     * @param action    Main action.
     * @param tag       Identification tag.
     */
    public NewSetting(int iconResId,
                      String title,
                      String hint,
                      int layout,
                      int state,
                      ISettingAction action,
                      String tag) {

        this.mIconResourceId = iconResId;
        this.mTitle = title;
        this.mHint = hint;
        this.mLayout = layout;
        this.mState = state;
        this.mAction = action;
        // This form has no secondary action, so getSecondaryAction returns null for such rows.
        this.mSecondaryAction = null;
        this.mTag = tag;
    }

    /**
     * Constructor.
     *
     * @param title  Title.
     * @param hint   Hint text to be displayed.
     * @param layout Layout resource identifier.
     * @param state  State of the setting.
     * @param action Main action.
     * @param tag    Identification tag.
     */
    public NewSetting(String title,
                      String hint,
                      int layout,
                      int state,
                      ISettingAction action,
                      String tag) {

        // 0 is never a valid Android resource id, so it marks a row without an icon. This form
        // also leaves the secondary action null.
        this.mIconResourceId = 0;
        this.mTitle = title;
        this.mHint = hint;
        this.mLayout = layout;
        this.mState = state;
        this.mAction = action;
        this.mSecondaryAction = null;
        this.mTag = tag;
    }

    public int getIconResourceId() {
        return mIconResourceId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHint() {
        return mHint;
    }

    public int getLayout() {
        return mLayout;
    }

    public String getTag() {
        return mTag;
    }

    public ISettingAction getAction() {
        return mAction;
    }

    public ISettingAction getSecondaryAction() {
        return mSecondaryAction;
    }

    public int getState() {
        return mState;
    }

    /**
     * State and hint are the only setters, so a row can be refreshed in place without building a
     * new NewSetting.
     */
    public void setState(int newState) {
        this.mState = newState;
    }

    public void setHint(String hint) {
        this.mHint = hint;
    }

}
