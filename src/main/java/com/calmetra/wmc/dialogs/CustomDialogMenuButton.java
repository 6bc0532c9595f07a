package com.calmetra.wmc.dialogs;

/**
 * Custom Dialog Button
 * 
 */
public class CustomDialogMenuButton {
    /**
     * Positive, neutral or negative button.
     */
    public static enum ButtonType {
        BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE
    }

    /**
     * Stays 0 when built with the constructor without refId. It has no setter.
     */
    private int mRefId;
    private final String mText;
    private final ICustomDialogAction mAction;
    private final ButtonType mButtonType;

    /**
     * Constructors
     * 
     * @param text button text
     * @param refId Id reference
     * @param buttonType button type
     * @param action action
     */
    public CustomDialogMenuButton(String text, ButtonType buttonType, ICustomDialogAction action) {
        // mRefId is left at 0 in this constructor.
        mText = text;
        mButtonType = buttonType;
        this.mAction = action;
    }

    public CustomDialogMenuButton(String text, int refId, ButtonType buttonType, ICustomDialogAction action) {
        this.mRefId = refId;
        mText = text;
        mButtonType = buttonType;
        mAction = action;
    }

    /**
     * Text
     * 
     * @return text
     */
    public String getText() {
        return mText;
    }

    /**
     * Reference Id
     * 
     * @return reference id
     */
    public int getResourceId() {
        return mRefId;
    }

    /**
     * Button type
     * 
     * @return button type
     */
    public ButtonType getButtonType() {
        return mButtonType;
    }

    /**
     * Action
     * 
     * @return action
     */
    public ICustomDialogAction getAction() {
        return mAction;
    }
}
