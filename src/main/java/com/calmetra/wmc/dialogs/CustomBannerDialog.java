/*
 * Shows a dialog fragment with a title, a linkable message, an optional banner image, one action
 * button and a close control, all taken from the config in mDialogParams. onCreateView logs the
 * dialog type, inflates the layout and, only when the config is present, fills the views and wires
 * both click listeners to the config's actions. Those actions receive this fragment, and onDestroy
 * hands the config's dialog id to DialogManager.
 */
package com.calmetra.wmc.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.FontButton;

public class CustomBannerDialog extends CustomDialogFragment {

    public CustomBannerDialog() {
        this.logTag = "CustomBannerDialog";
    }

    public CustomBannerDialog(DialogConfig params) {
        super(params);
        this.logTag = "CustomBannerDialog";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // DEBUG | Log that this dialog was to be displayed
        if (mDialogParams != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, logTag,
                    "Dialog | type=" + mDialogParams.getViewType());
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, logTag, "Dialog | mDialogParams=null");
        }

        // Get view
        final View dialogView = inflater.inflate(R.layout.custom_dialog_banner, container, false);

        // Without a config the inflated layout is returned unfilled and no listeners are set.
        if (mDialogParams != null) {
            final Dialog dialog = getDialog();
            if (dialog != null) {
                // The title bar is removed and the window background made fully transparent (color
                // 0) so only the layout's own drawing shows.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(0));
                }
            } else {
                // When there is no Dialog, the fragment is marked as not showing a dialog so it
                // can be shown as an ordinary view.
                super.setShowsDialog(false);
            }

            // A persistent config makes the dialog non-cancelable by back press or an outside
            // touch.
            setCancelable(!mDialogParams.isPersistent());

            // Set the title
            final TextView tvTitle = (TextView) dialogView
                    .findViewById(R.id.tv_custom_dialog_title);
            tvTitle.setText(mDialogParams.getTitle());

            // Set the message
            final TextView tvMessage = (TextView) dialogView
                    .findViewById(R.id.tv_custom_dialog_message);
            tvMessage.setText(mDialogParams.getMessage());
            // LinkMovementMethod makes links in the message tappable, and the transparent
            // highlight hides the tap highlight on them.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setHighlightColor(Color.TRANSPARENT);
            tvMessage.setVisibility(View.VISIBLE);

            // Display the dialog image
            final ImageView ivImage = (ImageView) dialogView
                    .findViewById(R.id.iv_custom_dialog_banner);
            // With no bitmap the ImageView keeps whatever the layout gives it.
            if (mDialogParams.getDialogImageBitmap() != null) {
                ivImage.setImageBitmap(mDialogParams.getDialogImageBitmap());
            }

            // Set the button and its listener
            final FontButton textButton = (FontButton) dialogView
                    .findViewById(R.id.b_custom_dialog_button);
            // Requires a non-empty button list whose first element is a button;
            // otherwise get(0) or the cast throws. Any further buttons are ignored.
            final DialogButton button = mDialogParams.getButtons().get(0);
            textButton.setVisibility(View.VISIBLE);
            textButton.setText(button.getText());
            textButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The click only forwards this fragment to the button's action; nothing here
                    // dismisses the dialog.
                    button.getAction().onSelection(CustomBannerDialog.this);
                }
            });

            // Set the close button listener
            final View vCloseButton = dialogView.findViewById(R.id.v_custom_dialog_close);
            vCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null close action leaves the close control doing nothing.
                    if (getDialogParams().getCloseAction() != null) {
                        getDialogParams().getCloseAction().onSelection(CustomBannerDialog.this);
                    }
                }
            });
        }

        return dialogView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialogParams != null) {
            // Runs after the parent's onDestroy and passes the dialog id to DialogManager only
            // when a config exists.
            DialogManager.dismissDialog(mDialogParams.getDialogId());
        }
    }
}
