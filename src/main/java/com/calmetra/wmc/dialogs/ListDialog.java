/*
 * Shows a list of options as a dialog built on CustomDialogFragment. The constructor copies the
 * configured items into a DialogOptionAdapter. onCreateView takes the base view and fills it with
 * info rows, the list, an optional footer and buttons, then places the window either at the screen
 * bottom (pop-out) or at the top-right. onActivityCreated gives the adapter a context and widens
 * pop-out windows. onDestroy clears the adapter and reports the dialog id to DialogManager. Taps
 * on items run their actions, and the update methods change item icons and tags in place and then
 * refresh the list.
 */
package com.calmetra.wmc.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.AppUtils;

import java.util.Iterator;

/**
 * Dialog that presents a list of options, implemented using list view.
 */
public class ListDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Only the parameter constructor sets this; after the no-argument constructor it stays null,
     * and onActivityCreated then dismisses the dialog. The list view, onItemClick and the update
     * methods all read it.
     */
    protected DialogOptionAdapter adapter;

    /**
     * Constructor used when the fragment is recreated.
     */
    public ListDialog() {
        // Only the log tag is set here, so adapter stays null for a fragment created this way.
        logTag = "CustomListDialog";
    }

    /**
     * Constructor that provides an instance of the list dialog fragment based on given dialog
     * parameters. The adapter is created based on the intern items inside it.
     *
     * @param params Dialog parameters. {@link com.calmetra.wmc.dialogs.ListDialog} implementation requires the following parameters:
     *               {@link com.calmetra.wmc.dialogs.DialogConfig#getItems} with at least 1 item.
     */
    public ListDialog(final DialogConfig params) {
        super(params);
        logTag = "CustomListDialog";

        // setStyle only takes effect before the dialog is created, which is why it runs in the
        // constructor rather than in onCreateView.
        if (dialogParams.hasStyleFrame()) {
            setStyle(STYLE_NO_FRAME, AppUtils.getApplicationThemeId(WmcApplication.getContext()));
        }

        // Create the adapter
        adapter = new DialogOptionAdapter();

        // Add items
        if (dialogParams.getItems() != null && !dialogParams.getItems().isEmpty()) {
            // Items are added in list order, so adapter positions match the configured order; a
            // null or empty list leaves the adapter empty but not null.
            for (DialogItem option : dialogParams.getItems()) {
                adapter.addOption(option);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // The base class provides the shared dialog layout that every lookup below searches; when
        // dialogParams is null, that view is returned without further setup.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (dialogParams != null) {
            // Pop-out dialogs slide in from the bottom; the animation starts on the new view
            // before it is attached.
            if (dialogParams.isPopOutDialog()) {
                // Start animation when creating view
                v.startAnimation(
                        AnimationUtils.loadAnimation(WmcApplication.getContext(), R.anim.dialog_in_from_bottom));
            }

            // Information view
            if (dialogParams.getInfoRows() != null && !dialogParams.getInfoRows().isEmpty()) {
                // Each key/value pair becomes one inflated row appended to this container in list
                // order, so two pairs add two rows.
                LinearLayout infoContainer =
                        (LinearLayout) v.findViewById(R.id.ll_custom_dialog_info_container);

                for (Pair<String, String> row : dialogParams.getInfoRows()) {
                    // The row is inflated without a parent, so the layout parameters on its XML
                    // root are not applied; addView gives it default ones instead.
                    LinearLayout rowContainer =
                            (LinearLayout) inflater.inflate(R.layout.custom_dialog_info_row, null);
                    ((TextView) rowContainer.findViewById(R.id.ll_custom_dialog_info_key)).setText(
                            row.first);
                    ((TextView) rowContainer.findViewById(R.id.ll_custom_dialog_info_value))
                            .setText(row.second);
                    infoContainer.addView(rowContainer);
                }
            }

            // Setup list view adapter and all corresponding events
            ListView options = (ListView) v.findViewById(R.id.lv_custom_dialog_options);
            // The list is made visible here, and the two scroll views are hidden further down so
            // that only the list area shows.
            options.setVisibility(View.VISIBLE);

            // Remove dividers
            dialogParams.getItems();
            options.setDivider(null);

            // Add footer
            if (dialogParams.getExternalView() != null) {
                // On older platform versions a footer has to be added before setAdapter, so this
                // step stays above the adapter assignment.
                options.addFooterView(dialogParams.getExternalView());
            }

            options.setAdapter(adapter);
            // Taps go to this dialog's own onItemClick.
            options.setOnItemClickListener(this);

            v.findViewById(R.id.sv_view).setVisibility(View.GONE);
            v.findViewById(R.id.sv_info_container).setVisibility(View.GONE);

            WindowManager.LayoutParams attrs;

            // Set layout params according to pop out dialog value
            if (dialogParams.isPopOutDialog()) {
                // The attributes are read, changed and written back so that the window's other
                // settings are kept; onActivityCreated later sets the gravity again and also sets
                // the width and animations.
                attrs = getDialog().getWindow()
                                   .getAttributes();
                attrs.gravity = Gravity.BOTTOM;
                getDialog().getWindow()
                           .setAttributes(attrs);

                // Hide space between bottom of screen and dialog
                v.findViewById(R.id.rl_bottom_space)
                 .setVisibility(View.GONE);
                LinearLayout wrapper =
                        (LinearLayout) v.findViewById(R.id.ll_custom_dialog_wrapper);
                RelativeLayout.LayoutParams wrapperParams =
                        (RelativeLayout.LayoutParams) wrapper.getLayoutParams();
                // The margins are zeroed and the wrapper is aligned to its parent's bottom, so the
                // dialog sits flush with the lower edge.
                wrapperParams.bottomMargin = 0;
                wrapperParams.topMargin = 0;
                wrapperParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                wrapper.setLayoutParams(wrapperParams);

                // Dismiss dialog when dialog outside areas is clicked
                ViewGroup rootContainer = (ViewGroup) wrapper.getParent();
                // In pop-out mode a tap on the area around the wrapper cancels the dialog: the
                // cancel callback runs first, then the dialog is dismissed.
                rootContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel dialog and dismiss it
                        ListDialog.super.onCancel(getDialog());
                        ListDialog.super.dismiss();
                    }
                });

                options.setDivider(null);
                // For pop-outs with no background, the wrapper, the list and its press selector
                // are all made transparent.
                if (dialogParams.isNoBackgroundDialog()) {
                    AppUtils.setBackgroundDrawable(wrapper, new ColorDrawable(
                            ContextCompat.getColor(WmcApplication.getContext(), R.color.transparent)));
                    AppUtils.setBackgroundDrawable(options, new ColorDrawable(
                            ContextCompat.getColor(WmcApplication.getContext(), R.color.transparent)));
                    options.setSelector(new ColorDrawable(
                            ContextCompat.getColor(WmcApplication.getContext(), R.color.transparent)));
                }
            } else if (dialogParams.isOnRight()) {
                // Top-right placement uses the configured offset as the y distance from the top
                // edge; an offset of 120 puts the window 120 pixels down.
                attrs = getDialog().getWindow()
                                   .getAttributes();
                attrs.gravity = Gravity.TOP | Gravity.RIGHT;
                attrs.y = dialogParams.getOffsetRight();
                getDialog().getWindow()
                           .setAttributes(attrs);
            }

            // Add buttons
            if (dialogParams != null && dialogParams.getButtons() != null) {

                // A non-empty button list hides the bottom spacer.
                if (!dialogParams.getButtons()
                                 .isEmpty()) {
                    v.findViewById(R.id.rl_bottom_space)
                     .setVisibility(View.GONE);
                }

                Iterator<DialogButton> it = dialogParams.getButtons()
                                                        .iterator();

                // Each button fills the slot chosen by its type: 0 positive, 1 neutral, 2
                // negative. Two buttons of the same type share one slot, and the later one's text
                // and listener win.
                while (it.hasNext()) {
                    final DialogButton button = it.next();
                    RelativeLayout buttonContainer = null;
                    TextView buttonText = null;

                    switch (button.getButtonType()) {
                        case 0:
                            buttonContainer =
                                    (RelativeLayout) v.findViewById(R.id.rl_custom_dialog_button_positive);
                            buttonText =
                                    (TextView) v.findViewById(R.id.tv_custom_dialog_button_positive);
                            break;
                        case 1:
                            buttonContainer =
                                    (RelativeLayout) v.findViewById(R.id.rl_custom_dialog_button_neutral);
                            buttonText =
                                    (TextView) v.findViewById(R.id.tv_custom_dialog_button_neutral);
                            break;
                        case 2:
                            buttonContainer =
                                    (RelativeLayout) v.findViewById(R.id.rl_custom_dialog_button_negative);
                            buttonText =
                                    (TextView) v.findViewById(R.id.tv_custom_dialog_button_negative);
                            break;
                        default:
                            break;
                    }

                    // Show separator line
                    (v.findViewById(R.id.v_custom_dialog_line_below)).setVisibility(View.VISIBLE);
                    // The separator line below the list is shown as soon as any button is shown.
                    buttonText.setVisibility(View.VISIBLE);
                    buttonContainer.setVisibility(View.VISIBLE);
                    buttonText.setText(button.getText());

                    // Set button click listener
                    buttonContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The action receives the dialog and decides for itself whether to
                            // close it; this click does not dismiss anything.
                            button.getAction().onSelection(ListDialog.this);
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

        // The adapter is null only after the no-argument constructor, so there is nothing to list
        // and the dialog closes.
        if (adapter == null) {
            dismiss();
        } else {
            // Give the adapter the application context
            adapter.setContext(WmcApplication.getContext());

            // This runs after the base setup and sets pop-out windows again to bottom gravity, the
            // theme's dialog animation and full width.
            if (dialogParams != null && dialogParams.isPopOutDialog()) {
                WindowManager.LayoutParams attrs = getDialog().getWindow()
                                                              .getAttributes();
                attrs.gravity = Gravity.BOTTOM;
                attrs.windowAnimations =
                        WmcApplication.getAttributeId(R.attr.customDialogAnimation);
                // MATCH_PARENT makes the bottom sheet span the whole screen width.
                attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
                getDialog().getWindow()
                           .setAttributes(attrs);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is emptied first, and DialogManager is told about the dialog id only when
        // parameters exist to supply that id.
        if (dialogParams != null) {
            if (adapter != null) {
                adapter.clear();
            }

            // Update dialog manager
            DialogManager.dismissDialog(dialogParams.getDialogId());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // Dismiss the dialog
        if (dialogParams.getDismissOnItemClick()) {
            // The dismissal comes before the action runs, so when getDismissOnItemClick is true
            // the action receives a dialog that is already dismissed.
            super.dismiss();
        }

        // Handle clicks
        DialogItem option = adapter.getItem(position);
        // A null item or an item without an action does nothing beyond the optional dismissal.
        if (option != null && option.getAction() != null) {
            option.getAction()
                  .onSelection(this);
        }
    }

    /**
     * Update the given item value
     *
     * @param position Item position
     * @param newImage Item new resource
     * @param newId    Item new id
     */
    public void updateItem(int position, int newImage, String newId) {
        // Get dialog item
        DialogItem item = adapter.getItem(position);
        // A position with no item is skipped, but the list is refreshed anyway.
        if (item != null) {
            item.setIconId(newImage);
            item.setTag(newId);
        }

        // Update adapter
        adapter.notifyDataSetChanged();
    }

    /**
     * Update all dialog items resources
     *
     * @param newIcon New resource to be set to all items
     * @param newId   New id to be set to all items
     */
    public void updateAllItems(int newIcon, String newId) {
        // Every item gets the same icon and tag, and then a single refresh redraws them all; an
        // empty adapter only triggers the refresh.
        int count = adapter.getCount();

        for (int i = 0; i < count; ++i) {
            // Get dialog item
            DialogItem item = adapter.getItem(i);
            if (item != null) {
                item.setIconId(newIcon);
                item.setTag(newId);
            }
        }
        // Update adapter
        adapter.notifyDataSetChanged();
    }

    /**
     * Update last item inside the list
     *
     * @param newIcon New resource to be set to the last item
     * @param newId   New id to be set to the last item
     */
    public void updateLastItem(int newIcon, String newId) {
        int count = adapter.getCount();

        // The last item sits at count - 1, for example position 4 of five items; with zero items
        // nothing changes and no refresh is made.
        if (count > 0) {
            // Get dialog item
            DialogItem item = adapter.getItem(count - 1);
            if (item != null) {
                item.setIconId(newIcon);
                item.setTag(newId);
            }
            // Update adapter
            adapter.notifyDataSetChanged();
        }
    }
}
