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

import com.calmetra.wmc.R;

import java.util.Iterator;

/**
 * Dialog that presents a menu of options, implemented using a list view.
 */
public class SubMenuDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener {

    // An adapter to fill the submenu items
    private DialogOptionAdapter adapter;

    /**
     * Constructor used when the fragment is recreated.
     */
    public SubMenuDialog() {
        // Used on recreation. The adapter stays null, so onActivityCreated dismisses the dialog.
        logTag = "CustomSubMenuDialog";
    }

    /**
     * Constructor that provides an instance of the custom submenu dialog fragment based on given
     * dialog parameters. The adapter is created based on the intern items inside it.
     *
     * @param params Dialog parameters. {@link com.calmetra.wmc.dialogs.SubMenuDialog} implementation requires the following parameters:
     *               {@link com.calmetra.wmc.dialogs.DialogConfig#getItems} with at least 1 item.
     */
    public SubMenuDialog(final DialogConfig params) {
        super(params);
        logTag = "CustomSubMenuDialog";

        // Initialize adapter
        adapter = new DialogOptionAdapter(dialogParams.getChoiceMode());
        // The adapter applies the choice mode and the max lines and ellipsize settings to all
        // items.
        adapter.setTextStyle(dialogParams.getMaxLines(), dialogParams.getEllipsize());

        // Add items
        if (dialogParams.getItems() != null && !dialogParams.getItems().isEmpty()) {
            // Items are added in list order. A null or empty list leaves the menu empty.
            Iterator<DialogItem> it = dialogParams.getItems().iterator();
            while (it.hasNext()) {
                DialogItem option = it.next();
                adapter.addOption(option);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v;

        // Without parameters, only the plain layout is inflated, with no adapter or placement.
        if(dialogParams == null){
            v = inflater.inflate(R.layout.custom_dialog_submenu, container);
        } else {
            // Check if dialog contains a button to display
            boolean isButtonValid =
                    dialogParams.getButtons() != null && !dialogParams.getButtons().isEmpty();

            // Set the content view layout
            if (isButtonValid) {
                // The button layout is chosen whenever at least one button exists, but only the
                // first button is shown.
                v = inflater.inflate(R.layout.custom_dialog_submenu_button, container);
            } else {
                v = inflater.inflate(R.layout.custom_dialog_submenu, container);
            }

            // Define whether the dialog is cancelable by touching outside
            getDialog().setCanceledOnTouchOutside(!dialogParams.isPersistent());

            // Requested before the dialog window content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Make background transparent
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Dim is cleared so the content behind the submenu stays undimmed.
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Get desired placement
            WindowManager.LayoutParams attrs = getDialog().getWindow().getAttributes();
            // Placement rules are checked in this order, and the first match wins: top+middle,
            // top+left, top, left, middle, then bottom-right.
            if (dialogParams.isOnTop() && dialogParams.isOnMiddle()) {
                attrs.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                attrs.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_absolute_height);
            } else if (dialogParams.isOnTop() && dialogParams.isOnLeft()) {
                attrs.gravity = Gravity.TOP | Gravity.LEFT;
                attrs.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_absolute_height);
                attrs.x = getResources().getDimensionPixelOffset(R.dimen.contact_list_filter_spinner_dialog_position_x) + dialogParams.getOffsetLeft();
            } else if (dialogParams.isOnTop()) {
                // Top-right margins come from the submenu dimensions, not from the action bar
                // height.
                attrs.gravity = Gravity.TOP | Gravity.RIGHT;
                attrs.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_submenu_margin_y);
                attrs.x = getResources().getDimensionPixelOffset(R.dimen.action_bar_submenu_margin_x);
            } else if (dialogParams.isOnLeft()) {
                // The negative x shifts the window left by the spinner position offset.
                attrs.gravity = Gravity.BOTTOM | Gravity.LEFT;
                attrs.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_height);
                attrs.x = -getResources().getDimensionPixelOffset(R.dimen.contact_list_filter_spinner_dialog_position_x);
            } else if (dialogParams.isOnMiddle()) {
                // Bottom-center keeps the current x and y.
                attrs.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            } else {
                attrs.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                attrs.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_height);
            }

            // Change positioning if valid
            if (dialogParams.getOffsetTop() != 0) {
                // Any non-zero top offset overrides the gravity and y chosen above.
                attrs.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                attrs.y = dialogParams.getOffsetTop();
            }

            // Item with button is on top
            if (isButtonValid) {
                // With a button, x and y are reset, but the gravity chosen above stays.
                attrs.x = 0;
                attrs.y = getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
            }

            getDialog().getWindow().setAttributes(attrs);

            // Get the good reference to the options list view and set the adapter
            ListView options = (ListView) v.findViewById(R.id.lv_custom_dialog_options);
            options.setVisibility(View.VISIBLE);
            // Item clicks are resolved against this adapter in onItemClick.
            options.setAdapter(adapter);
            options.setOnItemClickListener(this);

            // Get button layout to setup dialog button
            LinearLayout ll_Button = (LinearLayout) v.findViewById(R.id.ll_button);

            if (isButtonValid) {
                // Get button widgets
                TextView tv_ButtonText = (TextView) v.findViewById(R.id.tv_button_text);
                ImageView iv_ButonIcon = (ImageView) v.findViewById(R.id.iv_button_icon);

                // Get button
                final DialogButton button = dialogParams.getButtons().get(0);

                // Update text & icon
                tv_ButtonText.setText(button.getText());
                // The button icon is set as the view background, so it is scaled to the ImageView
                // bounds.
                iv_ButonIcon.setBackgroundResource(button.getResourceId());

                // Update click action if valid
                if (button.getAction() != null) {
                    // Without an action the button stays visible but does nothing on click.
                    ll_Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            button.getAction().onSelection(SubMenuDialog.this);
                        }
                    });
                }
            }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null adapter means the dialog was recreated without parameters.
        if (adapter == null) {
            // Nothing to view if there is no adapter
            dismiss();
        } else {
            // Give the adapter the current activity as context
            adapter.setContext(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Items are cleared only for dialogs that were built with parameters.
        if (dialogParams != null && adapter != null) {
            // Clear all items
            adapter.clear();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        DialogItem option = adapter.getItem(position);

        // Call the click action on the option if there is one
        if (option != null && option.getAction() != null) {
            // The action runs first and the dialog is dismissed afterwards. Items without an
            // action neither run anything nor close the menu.
            option.getAction().onSelection(this);
            super.dismiss();
        }
    }
}
