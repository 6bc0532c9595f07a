/*
 * Picks the dialog fragment class for a DialogConfig from its dialog type and constructs it, so
 * callers get a CustomDialogFragment without naming the subclass. The one-argument form passes
 * null for the host fragment, the adapter and the item click listener. Only the popup dialog (type
 * 2) and the sticker grid dialog (type 4) receive those.
 */
package com.calmetra.wmc.dialogs;

import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.dialogs.share.ShareDialog;

/**
 * Helper class to create Custom Dialogs
 */
public class CustomDialogBuilder {

    /**
     * Create a new Custom Dialog
     *
     * @param dialogParams parameters of this dialog
     * @return a new Custom Dialog
     */
    public static CustomDialogFragment createCustomDialog(DialogConfig dialogParams) {
        return createCustomDialog(dialogParams, null, null, null);
    }

    /**
     * Create a new Custom Dialog
     *
     * @param dialogParams parameters of this dialog
     * @return a new Custom Dialog
     */
    public static CustomDialogFragment createCustomDialog(DialogConfig dialogParams, Fragment fragment,
                                                          BaseAdapter adapter, AdapterView.OnItemClickListener itemClickListener) {
        CustomDialogFragment dialog = null;

        Logger.debug("CustomDialogBuilder", "Creating new dialog. Type=" + dialogParams.getDialogType());
        // Types 6, 7 and 10 share ShareDialog. Any type without a case falls back to the plain
        // base fragment, so the method never returns null.
        switch (dialogParams.getDialogType()) {
            case 0:
                dialog = new CustomButtonDialog(dialogParams);
                break;
            case 1:
                dialog = new ListDialog(dialogParams);
                break;
            case 2:
                dialog = new PopupDialog(dialogParams, adapter, itemClickListener);
                break;
            case 3:
                dialog = new SubMenuDialog(dialogParams);
                break;
            case 4:
                dialog = new StickerGridDialog(dialogParams, fragment);
                break;
            case 5:
                dialog = new CustomGroupListDialog(dialogParams);
                break;
            case 6:
            case 7:
            case 10:
                dialog = new ShareDialog(dialogParams);
                break;
            case 8:
                dialog = new CustomImageDialog(dialogParams);
                break;
            case 9:
                dialog = new CustomBannerDialog(dialogParams);
                break;
            default:
                dialog = new CustomDialogFragment(dialogParams);
        }

        return dialog;
    }
}
