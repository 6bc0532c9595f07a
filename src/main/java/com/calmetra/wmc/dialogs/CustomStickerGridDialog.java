package com.calmetra.wmc.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvoza.messaging.R;

/**
 * Dialog to display stickers grid.
 */
public class CustomStickerGridDialog extends CustomDialogFragment {

    /**
     * Constructor used when the framework re-creates the fragment. No params are set, so
     * onCreateView makes no view and the base class dismisses the dialog on resume.
     */
    public CustomStickerGridDialog() {
        TAG = "StickerGridDialog";
    }

    /**
     * Constructor
     *
     * @param dialogParams       the dialog params
     * @param targetFragment the target fragment
     */
    public CustomStickerGridDialog(DialogParams dialogParams, Fragment targetFragment) {
        super(dialogParams);
        TAG = "StickerGridDialog";

        // Request code 20 is what the target fragment receives in onActivityResult for a sticker
        // pick.
        setTargetFragment(targetFragment, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mDialogParams == null) {
            // Re-created without params, so there is nothing to show.
            return null;
        }

        View dialogView = inflater.inflate(R.layout.sticker_grid_dialog, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Persistent dialogs ignore both the back key and outside touches.
        setCancelable(!mDialogParams.isPersistent());

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_custom_dialog_title);
        tvTitle.setText(mDialogParams.getTitle());

        // set the sticker grid adapter

        final GridView stickerGrid = (GridView) dialogView.findViewById(R.id.gv_sticker);
        stickerGrid.setAdapter(new CustomStickerGridAdapter(getActivity()));

        stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the result is delivered.
                DialogManager.dismissDialog(mDialogParams.getDialogId());

                // Return the selected sticker code to the target fragment as an activity result
                Intent resultData = new Intent();
                // Adapter items must be Strings. The extra key must match the one the target
                // fragment reads.
                resultData.putExtra("com.ixvoza.messaging.intent.extra.STICKER", (String) stickerGrid.getAdapter().getItem(position));

                // Calls the target directly and synchronously. A target fragment must have been
                // set, otherwise this throws.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultData);
            }
        });

        return dialogView;
    }

}
