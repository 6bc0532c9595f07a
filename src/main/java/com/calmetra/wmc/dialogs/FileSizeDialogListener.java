package com.calmetra.wmc.dialogs;

/**
 * Defines a callback for the user's choice in the file size dialogs.
 */
public interface FileSizeDialogListener {
    /**
     * Called when the user selects to continue with the operation.
     */
    void sendAnyway();

    /**
     * Called when the user desists from the operation.
     */
    void onCancel();
}
