/*
 * A menu dialog listing menu items, optionally with one action button. The parameterized
 * constructor fills a menu adapter from the dialog params. onCreateView picks the layout,
 * positions the window by the params' top, left and middle flags, and binds the list.
 * onActivityCreated then gives the adapter its activity context. Choosing an item that has an
 * action runs it and dismisses the dialog. When created through the no-argument constructor there
 * is no adapter, and the dialog dismisses itself in onActivityCreated.
 */
package com.calmetra.wmc.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.messaging.R;

/**
 * Custom sub-menu dialog
 */
public class CustomSubMenuDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener {

    private CustomDialogMenuAdapter mAdapter;

    /**
     * Constructor
     */
    public CustomSubMenuDialog() {
        TAG = "CustomSubMenuDialog";
    }

    /**
     * Constructor
     *
     * @param parmas Dialog parameters.
     */
    public CustomSubMenuDialog(DialogParams parmas) {
        super(parmas);
        TAG = "CustomSubMenuDialog";

        // Choice mode, max lines and ellipsize come from the params. Items are added in their
        // given order, and a null or empty list leaves the adapter empty.
        mAdapter = new CustomDialogMenuAdapter(mDialogParams.getChoiceMode());
        mAdapter.setTextStyle(mDialogParams.getMaxLines(), mDialogParams.getEllipsize());

        if (mDialogParams.getItems() != null && !mDialogParams.getItems().isEmpty()) {
            for (CustomDialogMenuItem recipient : mDialogParams.getItems()) {
                mAdapter.addOption(recipient);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (mDialogParams == null) {
            // With no params a plain layout is still inflated, so the dialog has a view until
            // onActivityCreated dismisses it.
            view = inflater.inflate(R.layout.custom_dialog_submenu, container);
        } else {

            boolean showButton = false;
            // A non-empty button list selects the layout that has the button row.
            if (mDialogParams.getButtons() != null && !mDialogParams.getButtons().isEmpty()) {
                view = inflater.inflate(R.layout.custom_dialog_submenu_button, container);
                showButton = true;
            } else {
                view = inflater.inflate(R.layout.custom_dialog_submenu, container);
            }

            // Persistent dialogs ignore touches outside them.
            getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());

            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Transparent and title-less with no dimming, so only the menu layout shows over the
            // screen.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Branch order decides ties: top combined with middle or left is checked before top
            // alone, and left wins over middle for bottom placement. Example: top and left give
            // top-left gravity, y at the action bar height, and x at the filter spinner offset
            // plus offsetLeft.
            if (mDialogParams.isOnTop() && mDialogParams.isOnMiddle()) {
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_absolute_height);
            } else if (mDialogParams.isOnTop() && mDialogParams.isOnLeft()) {
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_absolute_height);
                params.x = getResources().getDimensionPixelOffset(R.dimen.contact_list_filter_spinner_dialog_position_x) + mDialogParams.getOffsetLeft();
            } else if (mDialogParams.isOnTop()) {
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_absolute_height);
            } else if (mDialogParams.isOnLeft()) {
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_height);
                params.x = getResources().getDimensionPixelOffset(R.dimen.contact_list_filter_spinner_dialog_position_x);
            } else if (mDialogParams.isOnMiddle()) {
                // Bottom-centered placement sets no offset here.
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else {
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                params.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_height);
            }

            // With a button these values replace whatever the flags chose: x becomes 0 and y the
            // action bar height.
            if (showButton) {
                params.x = 0;
                params.y = getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
            }

            getDialog().getWindow().setAttributes(params);

            ListView listView = (ListView) view.findViewById(R.id.lv_custom_dialog_options);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(this);

            // button

            LinearLayout button = (LinearLayout) view.findViewById(R.id.ll_button);
            if (showButton) {
                final TextView text = (TextView) view.findViewById(R.id.tv_button_text);
                ImageView icon = (ImageView) view.findViewById(R.id.iv_button_icon);

                // Only the first button is shown, and it must be a CustomDialogMenuButton or the
                // cast throws.
                final CustomDialogMenuButton dialogButton = (CustomDialogMenuButton) mDialogParams.getButtons().get(0);
                text.setText(dialogButton.getText());
                icon.setBackgroundResource(dialogButton.getResourceId());

                // A button without an action gets no click listener.
                if (dialogButton.getAction() != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialogButton.getAction().onSelection(CustomSubMenuDialog.this);
                        }
                    });
                }
            }
        }

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No adapter means no params were given, so the dialog is dismissed.
        if (mAdapter == null) {
            dismiss();
        } else {
            // The adapter gets its context only here, once the activity exists.
            mAdapter.setContext(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is cleared only when it was built from params.
        if (mDialogParams != null && mAdapter != null) {
            mAdapter.clear();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CustomDialogMenuItem item = mAdapter.getItem(position);
        // Items without an action are ignored and leave the dialog open.
        if (item == null || item.getAction() == null) {
            return;
        }
        item.getAction().onSelection(this);
        // The action runs with this dialog before the dialog is dismissed.
        super.dismiss();
    }
}
