package com.calmetra.wmc.dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Defines callback for Recently Shared items
 *
 */
public interface ICustomDialogRecentlySharedAction {
    /**
     * Action performed on selection
     */
    void onSelection(DialogFragment dialog, String selectedValue);
}
