package com.calmetra.wmc.dialogs;

/**
 * Dialog action with a sort order
 *
 */
public interface ICustomSortedAction extends ICustomDialogAction {
    /**
     * Sort order of the action
     * 
     * @return
     */
    public int getOrder();
}
