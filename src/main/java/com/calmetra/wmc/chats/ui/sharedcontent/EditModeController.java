package com.calmetra.wmc.chats.ui.sharedcontent;

/**
 * Handles the edit mode of the shared content.
 */
public interface EditModeController {

    /**
     * Checks current state of edit mode.
     *
     * @return true when the edit mode is enabled and false otherwise
     */
    boolean isInEditMode();

    /**
     * Enables or disables the edit mode for share.
     *
     * @param editMode true when edit mode should be enabled and false otherwise
     */
    void setSharedContentInEditMode(boolean editMode);

    /**
     * Called when one item have been selected or unselected.
     *
     * @param isDeleteActionEnabled True if is needed activate the delete action, or false otherwise
     */
    void editItemSelectionChanged(boolean isDeleteActionEnabled);

}
