package com.calmetra.wmc.dialogs;

import android.graphics.drawable.Drawable;

import com.calmetra.wmc.dialogs.CustomDialogMenuAdapter.RowTypes;

/**
 * Container used to hold items to be displayed in a binary/options menu. Each created item includes the following attributes:
 * <b>Item Text - String</b><br>
 * Text displayed in the submenu
 * <b>Item Icon - Integer/Drawable ID/Resource</b><br>
 * Icon displayed in the submenu
 * <b>Item Callback - ICustomDialogAction</b><br>
 * Action to execute when the item has been selected
 * <b>Item tag - String</b><br>
 * Tag to identify the item
 *
 */
public class CustomDialogMenuItem {
    public static final String TAG_FEATURED = "tag_featured";

    /**
     * ON is shown bold in single mode. ON and OFF pick the theme status icon in multiple mode, and
     * NONE hides it.
     */
    public enum RowStatus {
        NONE, ME, ON, OFF
    }

    // Main Text
    protected String mMainText;
    // Secondary Text
    protected final String mSecondaryText;
    // Icon Resource Id
    protected int mIconId;
    // Icon Drawable
    protected Drawable mIconDrawable;
    // Row Status
    protected final RowStatus mRowStatus;
    // Item Action
    protected final ICustomDialogAction mAction;
    // Row type
    protected final RowTypes mType;
    // Item TAG
    protected String mTag;

    /**
     * Constructor
     *
     * @param text Main Text
     * @param secondaryText Second Text
     * @param iconRes Icon drawable ID
     * @param action Item action
     */
    public CustomDialogMenuItem(String text, String secondaryText, int iconRes, ICustomDialogAction action) {
        // Defaults are ROW_ITEM, NONE status and an empty tag. The tag becomes the row's content
        // description in single mode.
        this(text, secondaryText, iconRes, null, action, RowTypes.ROW_ITEM, RowStatus.NONE, "");
    }

    public CustomDialogMenuItem(String text, String secondaryText, int iconRes, ICustomDialogAction action, String tag) {
        this(text, secondaryText, iconRes, null, action, RowTypes.ROW_ITEM, RowStatus.NONE, tag);
    }

    /**
     * Constructor
     *
     * @param text Main Text
     * @param secondaryText Second Text
     * @param iconRes Icon drawable ID
     * @param action Item action
     * @param rowStatus Row status
     */
    public CustomDialogMenuItem(String text, String secondaryText, int iconRes, ICustomDialogAction action, RowStatus rowStatus) {
        this(text, secondaryText, iconRes, null, action, RowTypes.ROW_ITEM, rowStatus, "");
    }

    /**
     * Constructor
     *
     * @param text Main Text
     * @param secondaryText Second Text
     * @param iconDrawable Icon drawable
     * @param action Item action
     */
    public CustomDialogMenuItem(String text, String secondaryText, Drawable iconDrawable, ICustomDialogAction action) {
        // -1 is the "no icon resource" value the adapter checks for.
        this(text, secondaryText, -1, iconDrawable, action, RowTypes.ROW_ITEM, RowStatus.NONE, "");
    }

    public CustomDialogMenuItem(String text, String secondaryText, Drawable iconDrawable, ICustomDialogAction action, String tag) {
        this(text, secondaryText, -1, iconDrawable, action, RowTypes.ROW_ITEM, RowStatus.NONE, tag);
    }

    /**
     * Constructor
     *
     * @param text Main Text
     * @param secondaryText Second Text
     * @param iconDrawable Icon drawable
     * @param action Item action
     * @param rowStatus Row status
     */
    public CustomDialogMenuItem(String text, String secondaryText, Drawable iconDrawable, ICustomDialogAction action, RowStatus rowStatus) {
        this(text, secondaryText, -1, iconDrawable, action, RowTypes.ROW_ITEM, rowStatus, "");
    }

    /**
     * Constructor
     *
     * @param text Main Text
     * @param secondaryText Second Text
     * @param iconRes Icon drawable ID
     * @param action Item action
     * @param Type Row type to display
     * @param rowStatus Row status
     */
    public CustomDialogMenuItem(String text, String secondaryText, int iconRes, ICustomDialogAction action, RowTypes Type, RowStatus rowStatus) {
        this(text, secondaryText, iconRes, null, action, Type, rowStatus, "");
    }

    /**
     * Constructor
     *
     * @param text Main Text
     * @param secondaryText Second Text
     * @param iconRes Icon drawable ID
     * @param action Item action
     * @param rowStatus Row status
     */
    public CustomDialogMenuItem(String text, String secondaryText, int iconRes, ICustomDialogAction action, RowStatus rowStatus, String tag) {
        this(text, secondaryText, iconRes, null, action, RowTypes.ROW_ITEM, rowStatus, tag);
    }

    /**
     * Constructor
     *
     * @param text Main Text
     * @param secondaryText Second Text
     * @param iconRes Icon drawable ID
     * @param action Item action
     * @param Type Row type to display
     * @param rowStatus Row status
     * @param tag This item TAG
     */
    public CustomDialogMenuItem(String text, String secondaryText, int iconRes, ICustomDialogAction action, RowTypes Type, RowStatus rowStatus,
            String tag) {
        this(text, secondaryText, iconRes, null, action, Type, rowStatus, tag);
    }

    /**
     * Constructor
     *
     * @param text Main Text
     * @param secondaryText Second Text
     * @param iconRes Icon drawable ID
     * @param iconDrawable icon drawable
     * @param action Item action
     * @param Type Row type to display
     * @param rowStatus Row status
     */
    public CustomDialogMenuItem(String text, String secondaryText, int iconRes, Drawable iconDrawable, ICustomDialogAction action, RowTypes Type,
            RowStatus rowStatus, String tag) {
        // Both an icon id and a drawable may be set. The adapter uses the drawable first. Main
        // text must be non-null for updateSessionState's lookup.
        mMainText = text;
        mSecondaryText = secondaryText;
        mIconId = iconRes;
        mAction = action;
        mType = Type;
        mRowStatus = rowStatus;
        mIconDrawable = iconDrawable;
        mTag = tag;
    }

    /**
     * Item Text
     *
     * @return text
     */
    public String getMainText() {
        return mMainText;
    }

    /**
     * Secondary Text
     *
     * @return secondary text
     */
    public String getSecondaryText() {
        return mSecondaryText;
    }

    /**
     * Icon resource ID
     *
     * @return icon res ID
     */
    public int getIconId() {
        return mIconId;
    }

    /**
     * Icon drawable
     *
     * @return icon drawable
     */
    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    /**
     * Action to execute when item is selected
     *
     * @return action
     */
    public ICustomDialogAction getAction() {
        return mAction;
    }

    /**
     * Get row type to display
     *
     * @return row type
     */
    public RowTypes getRowType() {
        return mType;
    }

    /**
     * Used by updateSessionState. The change shows only after the adapter calls
     * notifyDataSetChanged.
     */
    public void setMainText(String text) {
        mMainText = text;
    }

    /**
     * -1 clears the resource icon as far as the adapter is concerned.
     */
    public void setIconId(int iconId) {
        mIconId = iconId;
    }

    public void setIconDrawable(Drawable drawable) {
        mIconDrawable = drawable;
    }

    public RowStatus getRowStatus() {
        return mRowStatus;
    }

    public void setTag(String data) {
        mTag = data;
    }

    public String getTag() {
        return mTag;
    }
}
