package com.calmetra.wmc.dialogs;

import android.graphics.drawable.Drawable;

/**
 * This class is used to set up an item in a custom selection list.
 */
public class DialogItem {

    /**
     * Class members
     */
    protected String mainText;
    /**
     * secondaryText, action, rowType and rowStatus are fixed; only iconId and tag have setters.
     */
    protected final String secondaryText;
    protected final SelectionListener action;
    protected final int rowType;
    protected final int rowStatus;
    /**
     * -1 means no resource icon; the adapters check for it before using iconId.
     */
    protected int iconId;
    protected Drawable iconDrawable;
    /**
     * Option rows use this as the content description of their main text.
     */
    protected String tag;
    protected String colour;
    protected boolean featured;
    protected int sortOrder;
    protected boolean allowedDuringCall;

    /**
     * Constructor
     */
    public DialogItem(String mainText, String secondaryText,
                      int iconId, SelectionListener action, String language, int sortOrder, boolean allowedDuringCall) {
        // The language value is stored in the tag slot, with colour "", row type 0, status 0 and
        // no drawable.
        this(mainText, secondaryText, iconId, null, action, 0, 0, language, "", false, sortOrder, allowedDuringCall);
    }

    /**
     * Constructor for country item
     */
    public DialogItem(String mainText, String secondaryText, Drawable iconDrawable,
                      SelectionListener action, String language, String font, boolean isCountryFeatured, boolean allowedDuringCall) {

        // iconId -1 makes the adapters use the drawable; language goes to tag and font goes to
        // colour; sortOrder is 0.
        this(mainText, secondaryText, -1, iconDrawable, action, 0, 0, language, font, isCountryFeatured, 0, allowedDuringCall);
    }

    public DialogItem(String mainText, String secondaryText,
                      int iconId, SelectionListener action, int rowStatus, String font) {

        // The font value is stored as the tag, with colour "" and row type 0.
        this(mainText, secondaryText, iconId, null, action, 0, rowStatus, font, "");
    }

    /**
     * Constructor
     *
     * @param mainText      main text to appear on the selection list item
     * @param secondaryText secondary text to appear on the selection list item
     * @param iconId        id of the icon drawable to appear on the selection list item
     * @param action        interface to handle selection action
     * @param rowType       row layout type
     * @param rowStatus     row current status
     */
    public DialogItem(String mainText, String secondaryText, int iconId, Drawable iconDrawable,
                      SelectionListener action, int rowType, int rowStatus, String tag, String colour) {

        // Defaults: not featured, sortOrder 0, allowed during a call.
        this(mainText, secondaryText, iconId, iconDrawable, action, rowType, rowStatus, tag, colour,
                false, 0, true);
    }

    /**
     * Constructor
     */
    public DialogItem(String mainText, String secondaryText, int iconId, Drawable iconDrawable,
                      SelectionListener action, int rowType, int rowStatus, String tag, String colour,
                      boolean featured, int sortOrder, boolean allowedDuringCall) {

        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.iconId = iconId;
        this.action = action;
        this.rowType = rowType;
        this.rowStatus = rowStatus;
        this.iconDrawable = iconDrawable;
        this.tag = tag;
        this.colour = colour;
        this.featured = featured;
        this.sortOrder = sortOrder;
        this.allowedDuringCall = allowedDuringCall;

    }

    /**
     * Get main text displayed on the dialog
     *
     * @return main text
     */
    public String getMainText() {
        return mainText;
    }

    /**
     * Get secondary text displayed on the dialog
     *
     * @return secondary text
     */
    public String getSecondaryText() {
        return secondaryText;
    }

    /**
     * Get icon id from the dialog
     *
     * @return icon id
     */
    public int getIconId() {
        return iconId;
    }

    /**
     * Get icon drawable object from the dialog
     *
     * @return drawable object
     */
    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    /**
     * Get action listener
     *
     * @return action listener
     */
    public SelectionListener getAction() {
        return action;
    }

    /**
     * Get row layout type
     *
     * @return row layout type
     */
    public int getRowType() {
        return rowType;
    }

    /**
     * Set icon id for the dialog item
     *
     * @param iconId id to set
     */
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * Gets the row current status
     *
     * @return row status
     */
    public int getRowStatus() {
        return rowStatus;
    }

    /**
     * Set tag for dialog item
     *
     * @param tag label to be applied to the dialog item
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Gets currently used label
     *
     * @return label of dialog item
     */
    public String getTag() {
        return tag;
    }

    /**
     * Gets the colour of the dialog item
     */
    public String getColour() {
        return colour;
    }

    /**
     * Whether the item is featured or not
     */
    public boolean isFeatured() {
        return featured;
    }

    /**
     * Whether option status is marked as allowed or not during call
     */
    public boolean isAllowedDuringCall() { return allowedDuringCall; }
}
