/*
 * Shows a dialog with a title, a message, an optional bitmap and one button whose action receives
 * this fragment. The config supplies every value; without one, onCreateView returns the bare
 * inflated layout. Only the first entry of the config's button list is read, so that list needs at
 * least one entry. onDestroy runs the base class first and then tells DialogManager to drop this
 * dialog's id.
 */
package com.calmetra.wmc.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.RaisedButton;

public class CustomImageDialog extends CustomDialogFragment {

    public CustomImageDialog() {
        super();
        logTag = "CustomImageDialog";
    }

    public CustomImageDialog(DialogConfig params) {
        super(params);
        logTag = "CustomImageDialog";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs the view type, or that there is no config, before inflating.
        if (dialogParams != null) {
            Logger.debug(logTag, "Dialog | type=" + dialogParams.getViewType());
        } else {
            Logger.debug(logTag, "Dialog | mDialogParams=null");
        }

        View rootView = inflater.inflate(R.layout.custom_dialog_image, container);

        // Unlike the group dialog, a missing config still returns the inflated layout, left
        // unfilled.
        if (dialogParams == null) {
            return rootView;
        }

        Dialog fragment = getDialog();
        if (fragment != null) {
            fragment.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = fragment.getWindow();
            // The window can be null, so the transparent background is set only when it exists.
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } else {
            super.setShowsDialog(false);
        }

        setCancelable(!dialogParams.isPersistent());

        TextView title = (TextView) rootView.findViewById(R.id.tv_custom_dialog_title);
        title.setText(dialogParams.getTitle());

        // Set main message text
        TextView message = (TextView) rootView.findViewById(R.id.tv_custom_dialog_message);
        message.setText(dialogParams.getMessage());
        message.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) rootView.findViewById(R.id.iv_custom_dialog_image);
        // Without a bitmap the image view keeps its layout defaults for size and content.
        if (dialogParams.getDialogImageBitmap() != null) {
            image.setImageBitmap(dialogParams.getDialogImageBitmap());

            // -1 means the image dimension is not set
            ViewGroup.LayoutParams params = image.getLayoutParams();
            // A width such as 120.7F is cut to 120 pixels by the cast; -1.0F leaves the layout's
            // own width.
            if (dialogParams.getDialogImageWidth() != -1.0F) {
                params.width = (int) dialogParams.getDialogImageWidth();
            }

            // Same rule for height: -1.0F keeps the layout value, and any other value is truncated
            // to whole pixels.
            if (dialogParams.getDialogImageHeiht() != -1.0F) {
                params.height = (int) dialogParams.getDialogImageHeiht();
            }
            image.setLayoutParams(params);
        }

        // Button
        RaisedButton confRaisedButton
                = (RaisedButton) rootView.findViewById(R.id.b_custom_dialog_button);

        // Only the first button is shown; an empty list makes get(0) throw an
        // IndexOutOfBoundsException.
        final DialogButton dialogButton = dialogParams.getButtons().get(0);

        confRaisedButton.setVisibility(View.VISIBLE);
        confRaisedButton.setText(dialogButton.getText());
        confRaisedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives this dialog instance itself, not the clicked view.
                dialogButton.getAction().onSelection(CustomImageDialog.this);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove references from dialog manager
        if (dialogParams != null) {
            DialogManager.dismissDialog(dialogParams.getDialogId());
        }
    }

}
