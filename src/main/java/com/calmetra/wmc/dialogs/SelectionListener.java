package com.calmetra.wmc.dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Defines a callback that is invoked when a selection is made on a Dialog.
 */
public interface SelectionListener {

    /**
     * Called when a selection is made.
     *
     * @param dialog The dialog which owns this listener.
     */
    public void onSelection(DialogFragment dialog);
}
