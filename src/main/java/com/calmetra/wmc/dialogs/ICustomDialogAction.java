package com.calmetra.wmc.dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Defines methods for a Dialog to have access to the caller Fragment
 *
 */
public interface ICustomDialogAction extends SelectionListener {
    /**
     * Action performed on selection
     */
    public void onSelection(DialogFragment dialog);
}
