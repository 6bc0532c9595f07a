/*
 * Inflates the custom_dialog frame, strips the window title and background, and applies
 * cancelability and the title from its DialogConfig. Cancel, dismiss and menu key events go to the
 * config's actions or to DialogManager. When no Dialog exists, the fragment switches to showing as
 * a plain fragment. toDismiss and shown are flags set from outside: toDismiss takes effect at the
 * next attach, and shown is cleared on detach.
 */
package com.calmetra.wmc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;

/**
 * Base dialog fragment showing a custom layout with an optional title and
 * title icon.
 */
public class CustomDialogFragment extends DialogFragment {

    protected String logTag =  CustomDialogFragment.class.getSimpleName();
    protected DialogConfig mDialogParams = null;
    // The same configuration under the name the newer dialogs read
    protected DialogConfig dialogParams = null;
    /**
     * Set through setToDismiss. onAttach checks it, so a dialog marked before attaching is removed
     * from DialogManager and dismissed as soon as it attaches.
     */
    protected boolean toDismiss = false;
    /**
     * Set by setToShow, cleared in onDetach, and read through isShown.
     */
    protected boolean shown;

    public CustomDialogFragment(){

    }

    public CustomDialogFragment(DialogConfig dialogParams) {
        mDialogParams = dialogParams;
        this.dialogParams = dialogParams;
        toDismiss = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Without a Dialog the fragment switches to plain-fragment mode, so DialogFragment does
        // not try to place the view in a missing window.
        if (dialog == null) {
            super.setShowsDialog(false);
        }

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Checked again before the base call, which uses the dialog while showsDialog is true. Any
        // exception from that call is logged and not rethrown.
        if (getDialog() == null)
            setShowsDialog(false);

        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception ex) {
            Logger.debug(logTag, "Error showing dialog");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (toDismiss) {
            DialogManager.dismissDialog(mDialogParams.getDialogId());
            this.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        shown = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mDialogParams != null) {
            Logger.debug(logTag, "Dialog | type=" + mDialogParams.getViewType());
        } else {
            Logger.debug(logTag, "Dialog | mDialogParams=" + mDialogParams);
        }

        View theView = null;
        theView = inflater.inflate(R.layout.custom_dialog, container);

        if (mDialogParams != null) {
            // Remove title bar
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                final Window window = dialog.getWindow();
                if (window != null) {
                    // ColorDrawable(0) is fully transparent, so only the custom layout's own
                    // background shows.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                }
            } else {
                super.setShowsDialog(false);
            }

            // Set dialog is cancelable or not
            setCancelable(mDialogParams.isPersistent() ? false : true);

            setDialogTitle(theView);
        }

        return theView;
    }

    protected void setDialogTitle(View rootView) {

        // Dialog title
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_custom_dialog_title);

        // The title view is hidden only when there is no title text, no icon resource (id 0 or
        // below) and no icon bitmap; an icon alone keeps it visible.
        if (TextUtils.isEmpty(mDialogParams.getTitle())
            && mDialogParams.getIcon() <= 0
            && mDialogParams.getIconBitmap() == null) {
            // Remove title bar
            tvTitle.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mDialogParams.getTitle())) {
                tvTitle.setText(mDialogParams.getTitle());
            }

            // -1 marks the size and the colour as unset, leaving the layout's values in place.
            if (mDialogParams.getTitleTextSize() != -1) {
                tvTitle.setTextSize(mDialogParams.getTitleTextSize());
            }

            if (mDialogParams.getTitleColor() != -1) {
                tvTitle.setTextColor(mDialogParams.getTitleColor());
            }

            if (mDialogParams.getIcon() > 0) {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(mDialogParams.getIcon()), null,
                    null, null);
            }

            // The bitmap is bounded to a square of custom_dialog_title_icon_size, and
            // setCompoundDrawables uses those bounds. It is applied after the resource icon, so
            // when both exist the bitmap replaces it.
            if (mDialogParams.getIconBitmap() != null) {
                BitmapDrawable bmp =
                    new BitmapDrawable(getResources(), mDialogParams.getIconBitmap());
                int size = (int) getResources().getDimension(R.dimen.custom_dialog_title_icon_size);
                bmp.setBounds(0, 0, size, size);

                // Add the icon to the Title
                tvTitle.setCompoundDrawables(bmp, null, null, null);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel action takes over completely. Without one, only a non-persistent dialog is
        // removed from DialogManager.
        if (mDialogParams != null) {
            if (mDialogParams.getCancelAction() != null) {
                mDialogParams.getCancelAction().onSelection(CustomDialogFragment.this);
            } else if (!mDialogParams.isPersistent()) {
                DialogManager.dismissDialog(mDialogParams.getDialogId());
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mDialogParams != null) {
            // With a dismiss action, that action handles all cleanup. Without one, a dialog that
            // is persistent or persistent on resume skips both the base onDismiss and
            // DialogManager. Otherwise the icon bitmap is recycled, so the same config's bitmap
            // cannot be drawn again.
            if (mDialogParams.getDismissAction() != null) {
                super.onDismiss(dialog);
                mDialogParams.getDismissAction().onSelection(CustomDialogFragment.this);
            } else if (!mDialogParams.isPersistent()
                && !mDialogParams.isPersistentOnResume()) {
                super.onDismiss(dialog);
                DialogManager.dismissDialog(mDialogParams.getDialogId());

                if (mDialogParams.getIconBitmap() != null
                    && !mDialogParams.getIconBitmap().isRecycled()) {
                    mDialogParams.getIconBitmap().recycle();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment resumed without a configuration has nothing to show, so it dismisses itself.
        // The key listener is installed again on every resume.
        if (mDialogParams == null) {
            this.dismissAllowingStateLoss();
        }
        if (getDialog() != null) {
            getDialog().setOnKeyListener(getKeyEvent());
        }
    }

    public DialogInterface.OnKeyListener getKeyEvent() {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the search and menu keys; the menu key runs the key action if set
                boolean consumed = false;
                // Only events with repeat count 0 are handled: search is consumed outright, and
                // menu runs the key action when one is set. Every other key returns false and
                // keeps its default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    consumed = true;
                } else if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
                    if (mDialogParams.getKeyAction() != null) {
                        mDialogParams.getKeyAction().onSelection(CustomDialogFragment.this);
                    }
                    consumed = true;
                }
                return consumed;
            }
        };
    }

    public DialogConfig getDialogParams() {
        return mDialogParams;
    }

    public void setToDismiss() {
        this.toDismiss = true;
    }

    public void setToShow() {
        this.shown = true;
    }

    public boolean isShown() {
        return shown;
    }
}
