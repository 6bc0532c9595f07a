package com.calmetra.wmc.oobe;

/**
 * Action button that contains a SelectionListener and a button text
 */
public class ActionButton {

    /**
     * Both values are set only by the constructor; there are no setters.
     */
    private String buttonText;
    private SelectionListener action;

	/**
	 * Default ActionButton constructor
     * @param action Callback action to be performed when the button is clicked
     * @param buttonText String to show in the button
	 */
    public ActionButton(SelectionListener action, String buttonText) {
        this.action = action;
        this.buttonText = buttonText;
    }

    public SelectionListener getAction() {
        return action;
    }

    public String getButtonText() {
        return buttonText;
    }
}
