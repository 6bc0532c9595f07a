package com.calmetra.wmc.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.AppUtils;

/**
 * Class that represents a custom popup dialog that is based on the anchor view used.
 */
public class PopupDialog extends CustomDialogFragment {

    /**
     * Held per instance, so a popup built later does not replace the values of this one.
     */
    private Rect popupBounds;

    private BaseAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Constructor used when the framework re-creates the fragment. No parameters are set, so
     * onCreateView makes no view and the base class dismisses the dialog on resume.
     */
    public PopupDialog() {
        logTag = "CustomPopupDialog";
    }

    /**
     * {@link com.calmetra.wmc.dialogs.PopupDialog} constructor.
     *
     * @param params          Dialog parameters. {@link com.calmetra.wmc.dialogs.PopupDialog} implementation requires the following parameters:
     *                        {@link com.calmetra.wmc.dialogs.DialogConfig#getExternalView} - Popup anchor view, {@link com.calmetra.wmc.dialogs.DialogConfig#getBackgroundBelow} -
     *                        Resource of the image used when the popup opens under the action bar, {@link com.calmetra.wmc.dialogs.DialogConfig#getBackgroundAbove} -
     *                        Resource of the image used when the popup opens on top of the action bar,
     *                        {@link com.calmetra.wmc.dialogs.DialogConfig#getTitleFirst} - Popup dialog first title part, {@link com.calmetra.wmc.dialogs.DialogConfig#getTitleSecond} -
     *                        Popup dialog second title part and {@link com.calmetra.wmc.dialogs.DialogConfig#getDialogWidth} - Popup dialog width,
     * @param customAdapter   Adapter to be populated inside list view.
     * @param itemClickAction Item click behavior.
     */
    public PopupDialog(DialogConfig params, BaseAdapter customAdapter,
            AdapterView.OnItemClickListener itemClickAction) {
        // Bounds are computed at construction from the anchor's current screen position. Later
        // anchor moves are not tracked.
        super(params);
        logTag = "CustomPopupDialog";

        // Calculate where to show the popup dialog
        final int[] locSystemBars = new int[] {0, 0};

        // Calc system bar heights
        if (dialogParams.getExternalView() != null && dialogParams.getExternalView()
                                                                  .getContext() instanceof Activity) {
            // Get window instance
            Activity mActivity = (Activity) dialogParams.getExternalView()
                                                        .getContext();

            // The decor view gives the top offset and height of the window content, which define
            // the system bar sizes.
            View view = mActivity.getWindow()
                                 .getDecorView();

            if (view != null) {
                // Calculate locations
                int[] locTop = new int[] {0, 0};
                view.getLocationInWindow(locTop);

                // Set system bars
                locSystemBars[0] = locTop[1];
                // Bottom bar height is the display height minus the top offset minus the decor
                // height. For example, 1920 − 0 − 1776 = 144.
                locSystemBars[1] = AppUtils.getDisplayDimensions(mActivity)[1]
                        - locSystemBars[0] - view.getHeight();

                // Clamped at zero when the decor reaches past the reported display height.
                if (locSystemBars[1] < 0) {
                    locSystemBars[1] = 0;
                }
            }

            int[] loc = new int[] {0, 0};
            dialogParams.getExternalView()
                        .getLocationOnScreen(loc);
            int left = loc[0];
            // Top and bottom are moved into window coordinates by subtracting the top bar. For
            // example, an anchor at (100, 300) sized 200×50 with a 75 px top bar gives Rect(100,
            // 225, 300, 275).
            int top = loc[1] - locSystemBars[0];
            int right = loc[0] + dialogParams.getExternalView()
                                             .getWidth();
            int bottom = loc[1] + dialogParams.getExternalView()
                                              .getHeight() - locSystemBars[0];

            // Only set when the anchor exists and its context is an Activity. Otherwise it
            // stays null.
            popupBounds = new Rect(left, top, right, bottom);
        }

        adapter = customAdapter;
        itemClickListener = itemClickAction;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (dialogParams == null) {
            // Recreated without parameters, so there is nothing to show.
            return null;
        }

        // Inflated into the container, so the dialog shows this layout directly.
        View mRoot = inflater.inflate(R.layout.custom_popup_dialog, container);

        // Define whether the dialog is cancelable by touching outside
        getDialog().setCanceledOnTouchOutside(!dialogParams.isPersistent());

        // Must be requested before the dialog window content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set background to transparent
        getDialog().getWindow()
                   .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Blur and dim are both cleared, so the screen behind the popup keeps its normal look.
        getDialog().getWindow()
                   .clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        getDialog().getWindow()
                   .clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // A title is shown if at least one part is not -1. A part left at -1 is not passed to
        // setText.
        boolean isTitleValid =
                dialogParams.getTitleFirst() != -1 || dialogParams.getTitleSecond() != -1;
        if (!isTitleValid) {
            mRoot.findViewById(R.id.ll_title_container)
                 .setVisibility(View.GONE);
        } else {
            if (dialogParams.getTitleFirst() != -1) {
                ((TextView) mRoot.findViewById(R.id.tv_title_part1)).setText(
                        dialogParams.getTitleFirst());
            }
            if (dialogParams.getTitleSecond() != -1) {
                ((TextView) mRoot.findViewById(R.id.tv_title_part2)).setText(
                        dialogParams.getTitleSecond());
            }
        }

        // Set background related to the intended position
        mRoot.findViewById(R.id.ll_container)
             .setBackgroundResource(dialogParams.isOnTop() ? dialogParams.getBackgroundAbove() :
                     dialogParams.getBackgroundBelow());

        // Setup list view adapter and all corresponding events
        ListView options = (ListView) mRoot.findViewById(R.id.lv_popup_items);
        options.setAdapter(adapter);
        options.setOnItemClickListener(itemClickListener);

        // Set dialog width
        if (dialogParams.getDialogWidth() != -1) {
            LinearLayout.LayoutParams optionsParams =
                    (LinearLayout.LayoutParams) options.getLayoutParams();
            // The width is given in dp and converted to pixels. -1 keeps the layout width.
            optionsParams.width = (int) AppUtils.convertDpToPixel(getActivity(),
                    dialogParams.getDialogWidth());
            options.setLayoutParams(optionsParams);
        }

        // Posted so it runs after layout, when the container width and height have been measured.
        options.post(new Runnable() {
            @Override
            public void run() {
                View mRoot = getView();
                // A detached view or a zero height means there is nothing to place, so the popup
                // is closed instead.
                if (getActivity() == null || mRoot == null || mRoot.getHeight() == 0) {
                    dismiss();
                    return;
                }

                // Get root container reference
                View mRootContainer = mRoot.findViewById(R.id.ll_container);

                // Without an anchor the popup is shown where the dialog window puts it
                if (popupBounds == null) {
                    mRootContainer.setVisibility(View.VISIBLE);
                    return;
                }

                // Get current attributes and setup height
                WindowManager.LayoutParams attrs = getDialog().getWindow()
                                                              .getAttributes();

                final int width = mRootContainer.getWidth();
                final int height = mRootContainer.getHeight();

                // Centers the popup horizontally on the anchor. For example, bounds 100..300 and
                // width 160 give x = 200 − 80 = 120.
                attrs.x = (popupBounds.right + popupBounds.left) / 2 - width / 2;

                // Get display dimension
                int[] displayDim = AppUtils.getDisplayDimensions(getActivity());

                // Should be above the text?
                if (dialogParams.isOnTop()) {
                    // Make sure there is available space
                    if (popupBounds.top > height) {
                        // Preferred above the anchor when the space above exceeds the popup
                        // height. Otherwise it flips below, and the background switches to the
                        // below variant.
                        attrs.y = popupBounds.top - height;
                    } else {
                        attrs.y = popupBounds.bottom;
                        mRootContainer.setBackgroundResource(dialogParams.getBackgroundBelow());
                    }
                } else {
                    // Make sure there is available space
                    if (displayDim[1] - popupBounds.bottom - dialogParams.getOffsetBottom()
                            > height) {
                        // Preferred below when the display height minus the anchor bottom minus
                        // the bottom offset exceeds the height. Otherwise it flips above with the
                        // above background.
                        attrs.y = popupBounds.bottom;
                    } else {
                        attrs.y = popupBounds.top - height;
                        mRootContainer.setBackgroundResource(dialogParams.getBackgroundAbove());
                    }
                }

                // Top-left gravity makes x and y absolute offsets from the window's top-left
                // corner.
                getDialog().getWindow()
                           .setAttributes(attrs);
                getDialog().getWindow()
                           .setGravity(Gravity.TOP | Gravity.LEFT);

                // Show popup
                mRootContainer.setVisibility(View.VISIBLE);
            }
        });

        return mRoot;
    }
}
