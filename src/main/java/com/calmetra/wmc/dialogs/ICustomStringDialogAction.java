package com.calmetra.wmc.dialogs;

/**
 * Dialog action that receives a String value
 *
 */
public interface ICustomStringDialogAction extends ICustomDialogAction {
    /**
     * Action performed on selection
     * 
     * @param value
     */
    public void onSelection(String value);
}
