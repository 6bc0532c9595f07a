package com.calmetra.wmc.dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Defines a callback that is invoked when a selection is made on a Dialog and is capable to handle
 * events from the Cancel action.
 */
public interface CancelableSelectionListener extends SelectionListener {

    /**
     * Called when the action is canceled.
     *
     * @param dialog The dialog which owns this listener.
     */
    public void onCancel(DialogFragment dialog);
}
