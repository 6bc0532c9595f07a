/*
 * Shows a menu dialog on top of the base dialog view, with one row per item from the dialog
 * params, optional key/value info rows, an optional footer view and up to three buttons. The
 * params constructor copies the items into the adapter. onCreateView fills and positions the
 * window: bottom-anchored for a pop-out dialog, or top-right with an offset. onActivityCreated
 * then gives the adapter its context. A tapped row runs that item's action. The update methods
 * change items in place and refresh the list. The no-argument constructor leaves the adapter null,
 * so onActivityCreated dismisses such a dialog at once.
 */
package com.calmetra.wmc.dialogs;

import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Utils;

public class CustomListDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Stays null when the no-argument constructor is used; onActivityCreated and onDestroy check
     * for that.
     */
    protected CustomDialogMenuAdapter mAdapter;

    public CustomListDialog() {

        // Log tag
        TAG = "CustomListDialog";
    }


    public CustomListDialog(DialogParams params) {

        super(params);

        // Log tag
        TAG = "CustomListDialog";

        if (mDialogParams.hasStyleFrame()) {
            setStyle(STYLE_NO_FRAME, Utils.getApplicationThemeId(WmcApplication.getContext()));
        }
        mAdapter = new CustomDialogMenuAdapter();

        if (mDialogParams.getItems() != null && !mDialogParams.getItems().isEmpty()) {
            for (CustomDialogMenuItem item : mDialogParams.getItems()) {

                // Add item to list
                mAdapter.addOption(item);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view looked up below comes from the view the base class returns.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Without params the base view is returned as it is, with no list, rows or buttons set up.
        if (mDialogParams != null) {
            // Do a slide in from bottom animation for the dialog
            if (mDialogParams.isPopOutDialog()) {
                Animation dialogAnimation = AnimationUtils.loadAnimation(WmcApplication.getContext(), R.anim.dialog_in_from_bottom);
                view.startAnimation(dialogAnimation);
            }

            // Add information rows, if any
            if (mDialogParams.getInfoRows() != null && !mDialogParams.getInfoRows().isEmpty()) {
                LinearLayout infoContainer = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_info_container);
                for (Pair<String, String> infoRow : mDialogParams.getInfoRows()) {
                    // With a null parent the row's root layout attributes are not applied, so
                    // infoContainer gives it default layout params.
                    LinearLayout llInfoRow = (LinearLayout) inflater.inflate(R.layout.custom_dialog_info_row, null);
                    // Set key
                    TextView tvKey = (TextView) llInfoRow.findViewById(R.id.ll_custom_dialog_info_key);
                    tvKey.setText(infoRow.first);
                    // Set value
                    TextView tvValue = (TextView) llInfoRow.findViewById(R.id.ll_custom_dialog_info_value);
                    tvValue.setText(infoRow.second);

                    // Add row to container
                    infoContainer.addView(llInfoRow);
                }
            }

            // Get list view
            ListView listView = (ListView) view.findViewById(R.id.lv_custom_dialog_options);
            listView.setVisibility(View.VISIBLE);
            if (mDialogParams.getExternalView() != null) {
                listView.addFooterView(mDialogParams.getExternalView());
            }
            // The footer is added before setAdapter, which older platform versions require for
            // ListView footers.
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(this);

            // Hide unused views
            view.findViewById(R.id.sv_view).setVisibility(View.GONE);
            view.findViewById(R.id.sv_info_container).setVisibility(View.GONE);

            // Check if the dialog is a popout dialog
            if (mDialogParams.isPopOutDialog()) {
                // Set position of Dialog
                WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
                // A pop-out dialog sits at the bottom of the screen; onActivityCreated sets the
                // same gravity again, together with width and animation.
                wlp.gravity = Gravity.BOTTOM;
                getDialog().getWindow().setAttributes(wlp);

                // Remove the bottom space cause we don't need in this kind of dialog
                view.findViewById(R.id.rl_bottom_space).setVisibility(View.GONE);

                // Remove the bottom margin and dividers for PopOut dialog
                LinearLayout layoutWrapper = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_wrapper);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutWrapper.getLayoutParams();
                layoutParams.bottomMargin = 0;
                layoutWrapper.setLayoutParams(layoutParams);
                listView.setDivider(null);
            } else if (mDialogParams.isOnRight()) {
                // Set position of Dialog
                WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
                // Anchored to the top right, so wlp.y is the distance in pixels down from the top
                // edge.
                wlp.gravity = Gravity.TOP | Gravity.RIGHT;
                wlp.y = mDialogParams.getOffsetRight();

                getDialog().getWindow().setAttributes(wlp);
            }

            if (mDialogParams != null && mDialogParams.getButtons() != null) {
                if (!mDialogParams.getButtons().isEmpty()) {
                    // When there's buttons, the bottom space can be removed
                    view.findViewById(R.id.rl_bottom_space).setVisibility(View.GONE);
                }
                // Add buttons to the bottom of the dialog, if there are any
                for (final CustomDialogMenuButton button : mDialogParams.getButtons()) {
                    int count = 0;
                    TextView textButton = null;
                    RelativeLayout buttonLayout = null;
                    ImageView divider = null;
                    // Each button type has one fixed slot in the layout. Two buttons of the same
                    // type share that slot, and the later one replaces the text and click listener
                    // of the earlier one.
                    switch (button.getButtonType()) {
                        case BUTTON_POSITIVE:
                            buttonLayout = (RelativeLayout) view.findViewById(R.id.rl_custom_dialog_button_positive);
                            textButton = (TextView) view.findViewById(R.id.tv_custom_dialog_button_positive);
                            break;
                        case BUTTON_NEUTRAL:
                            buttonLayout = (RelativeLayout) view.findViewById(R.id.rl_custom_dialog_button_neutral);
                            textButton = (TextView) view.findViewById(R.id.tv_custom_dialog_button_neutral);
                            break;
                        case BUTTON_NEGATIVE:
                            buttonLayout = (RelativeLayout) view.findViewById(R.id.rl_custom_dialog_button_negative);
                            textButton = (TextView) view.findViewById(R.id.tv_custom_dialog_button_negative);
                            break;
                        default:
                            break;
                    }
                    textButton.setVisibility(View.VISIBLE);
                    buttonLayout.setVisibility(View.VISIBLE);
                    textButton.setText(button.getText());
                    buttonLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The action receives this dialog. Clicking a button does not dismiss
                            // the dialog by itself; the action must do that if it is wanted.
                            button.getAction().onSelection(CustomListDialog.this);
                        }
                    });
                    // We only show a divider if we dont have only one button
                    if (mDialogParams.getButtons().size() > 1 && count != 0) {
                        divider.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // True only for a dialog built with the no-argument constructor.
        if (mAdapter == null) {
            // Dismiss dialog to prevent a crash
            dismiss();
        } else {
            // Set adapter context
            mAdapter.setContext(WmcApplication.getContext());

            // Set position of Dialog
            if (mDialogParams != null && mDialogParams.isPopOutDialog()) {
                // Besides bottom gravity, this sets the enter and exit animation from the theme
                // attribute and stretches the window to full screen width.
                WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
                wlp.gravity = Gravity.BOTTOM;
                wlp.windowAnimations = WmcApplication.getAttributeId(R.attr.customDialogAnimation);
                wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                getDialog().getWindow().setAttributes(wlp);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dialogs built without params are never registered with DialogManager, so only those with
        // params clear the adapter and report the dismissal.
        if (mDialogParams != null) {
            if (mAdapter != null)
                mAdapter.clear();

            DialogManager.dismissDialog(mDialogParams.getDialogId());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When dismiss-on-click is set, dismissal is requested before the item's action runs, and
        // the action still receives this dialog.
        if (mDialogParams.getDismissOnItemClick()) {
            super.dismiss();
        }

        // Get selected item
        CustomDialogMenuItem menuItem = mAdapter.getItem(position);

        // Apply action
        if (menuItem != null && menuItem.getAction() != null) {
            menuItem.getAction().onSelection(this);
        }
    }

    public void updateItem(int position, int iconId, String tag) {
        // position is an adapter row index. notifyDataSetChanged runs even when no item is found.
        CustomDialogMenuItem item = mAdapter.getItem(position);
        if (item != null) {
            item.setIconId(iconId);
            item.setTag(tag);
        }

        mAdapter.notifyDataSetChanged();
    }

    public void updateAllItems(int iconId, String tag) {
        // Every row gets the same icon and tag, for example to mark all rows with the same status.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            CustomDialogMenuItem item = mAdapter.getItem(i);
            if (item != null) {
                item.setIconId(iconId);
                item.setTag(tag);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    public void updateLastItem(int iconId, String tag) {
        // An empty list is left alone and nothing is refreshed. With three items, only index 2 is
        // changed.
        if (mAdapter.getCount() > 0) {
            CustomDialogMenuItem item = mAdapter.getItem(mAdapter.getCount() - 1);
            if (item != null) {
                item.setIconId(iconId);
                item.setTag(tag);
            }

            mAdapter.notifyDataSetChanged();
        }
    }
}
