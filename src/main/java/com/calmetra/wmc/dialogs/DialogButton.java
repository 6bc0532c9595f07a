package com.calmetra.wmc.dialogs;

/**
 * This class is used to set custom dialog buttons.
 */
public class DialogButton {

    /**
     * Class members
     */
    private final String text;
    private final int buttonType;
    private final SelectionListener action;
    private int resourceId;

    /**
     * Constructor
     *
     * @param text     text on button
     * @param buttonType button type
     * @param action   interface to handle selection action
     */
    public DialogButton(String text, int buttonType, SelectionListener action) {
        // Text, type and action are fixed once constructed.
        this.text = text;
        this.buttonType = buttonType;
        this.action = action;
    }

    /**
     * Get button text
     */
    public String getText() {
        return text;
    }

    /**
     * Get button background
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * Get button type
     */
    public int getButtonType() {
        return buttonType;
    }

    /**
     * Get button action listener
     *
     * @return action listener
     */
    public SelectionListener getAction() {
        // Dialogs call onSelection on this listener and pass themselves, so the action can dismiss
        // the dialog.
        return action;
    }

}
