package com.calmetra.wmc.chats.ui;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.components.IAction;

/**
 * Interface that must be used on fragments where it's possible to select and
 * delete more than one item.
 */
public interface IDeleteMultipleItems {

    /**
     * Used to check if element is selected.
     *
     * @param uri URI of selected element
     */
    public Boolean isElementSelected(URI uri);

    /**
     * Used to delete selected elements.
     */
    public void handleDeleteElements();

    /**
     * Used to select all elements.
     */
    public void handleSelectAllMultiDelete();

    /**
     * Used to select no elements.
     */
    public void handleSelectNoneMultiDelete();

    /**
     * Used to interact with element click.
     *
     * @param uri URI of selected element
     */
    public void onClickElementMultiDelete(URI uri);

    /**
     * Used to check if delete multiple mode is active.
     */
    public boolean isDeleteMultipleActive();

    /**
     * Used to show delete layout.
     */
    public void showDeleteMultipleLayout();

    /**
     * Used to hide delete layout.
     */
    public void hideDeleteMultipleLayout();

    /**
     * Used to get the IAction that must be displayed to cancel delete multiple
     * mode.
     */
    public IAction getCancelDelete();
}
