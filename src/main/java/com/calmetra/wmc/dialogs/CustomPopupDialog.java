/*
 * Shows a list popup in a dialog window placed next to an anchor view. The constructor records the
 * anchor's on-screen bounds, shifted up by the decor view's top offset, in the static
 * mAnchorShape. onCreateView inflates the layout, applies titles, background and width, and binds
 * the caller's adapter and click listener to the list. Final placement waits for a Runnable posted
 * on the list, which runs after layout so the container's measured size is known. It centers the
 * popup horizontally on the anchor and puts it above or below, switching side and background when
 * the preferred side lacks room.
 */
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

import com.ixvoza.messaging.R;
import com.calmetra.wmc.utils.Utils;

/**
 * Custom Popup dialog.
 */
public class CustomPopupDialog extends CustomDialogFragment {

    /**
     * Anchor view's shape
     */
    private static Rect mAnchorShape;

    /**
     * Set by the parameterized constructor together with mClickListener and bound to the list in
     * onCreateView.
     */
    private BaseAdapter mAdapter;

    private AdapterView.OnItemClickListener mClickListener;

    /**
     * Constructor used when the framework re-creates the fragment. No params are set, so
     * onCreateView makes no view and the base class dismisses the dialog on resume.
     */
    public CustomPopupDialog() {
        TAG = "CustomPopupDialog";
    }

    /**
     * Constructor
     *
     * @param dialogParams Dialog parameters.
     * @param adapter      the dialog adapter
     * @param listener     the dialog click listener
     */
    public CustomPopupDialog(DialogParams dialogParams, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
        super(dialogParams);
        TAG = "CustomPopupDialog";

        // Index 0 holds the decor view's top offset in its window, which is subtracted from the
        // anchor's screen y below. Index 1 holds the gap between the decor view's bottom and the
        // screen bottom. Both stay 0 when the decor view is null.
        int[] statusBarHeight = new int[]{0, 0};
        if (mDialogParams.getExternalView() != null &&
                mDialogParams.getExternalView().getContext() instanceof Activity) {
            Activity currentActivity = (Activity) mDialogParams.getExternalView().getContext();
            View decorView = currentActivity.getWindow().getDecorView();
            if (decorView != null) {
                int[] decorLocation = new int[]{0, 0};
                decorView.getLocationInWindow(decorLocation);
                statusBarHeight[0] = decorLocation[1];

                int[] screenSize = Utils.getDisplayDimensions(currentActivity);
                // Example: screen height 1920, decor top 63 and decor height 1731 give 1920 - 63 -
                // 1731 = 126; a negative result is clamped to 0.
                statusBarHeight[1] = screenSize[1] - statusBarHeight[0] - decorView.getHeight();
                if (statusBarHeight[1] < 0) {
                    statusBarHeight[1] = 0;
                }
            }

            // Without an external view, mAnchorShape is null and the popup keeps its default
            // position.
            int[] location = new int[]{0, 0};
            // The anchor's screen coordinates; only the vertical edges are shifted by the decor
            // offset. Example: anchor at screen y 500, height 100, decor top 63 gives top 437 and
            // bottom 537.
            mDialogParams.getExternalView().getLocationOnScreen(location);

            int posLeft = location[0];
            int posTop = location[1] - statusBarHeight[0];
            int posRight = location[0] + mDialogParams.getExternalView().getWidth();
            int posBottom = location[1] + mDialogParams.getExternalView().getHeight() - statusBarHeight[0];

            // The field is static, so every instance reads the rectangle set by the most recent
            // constructor call.
            mAnchorShape = new Rect(posLeft, posTop, posRight, posBottom);
        } else {
            mAnchorShape = null;
        }

        mAdapter = adapter;
        mClickListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (mDialogParams == null) {
            // Re-created without params, so there is nothing to show.
            return null;
        }

        final View dialogView = inflater.inflate(R.layout.custom_popup_dialog, container);
        // A persistent dialog cannot be closed by tapping outside it.
        getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());
        // No title bar, a transparent background and no dim or blur, so only the inflated layout
        // shows over the screen.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // -1 marks an unset title resource. The title row is hidden only when both parts are
        // unset, and each part is filled only when its own id is set.
        boolean hasTitle = !(mDialogParams.getTitleFirst() == -1 && mDialogParams.getTitleSecond() == -1);
        if (!hasTitle) {
            dialogView.findViewById(R.id.ll_title_container).setVisibility(View.GONE);
        } else {
            TextView title1 = ((TextView) dialogView.findViewById(R.id.tv_title_part1));
            TextView title2 = ((TextView) dialogView.findViewById(R.id.tv_title_part2));

            if (mDialogParams.getTitleFirst() != -1) {
                title1.setText(mDialogParams.getTitleFirst());
            }
            if (mDialogParams.getTitleSecond() != -1) {
                title2.setText(mDialogParams.getTitleSecond());
            }
        }

        // The initial background follows the preferred side; the posted Runnable may swap it when
        // the popup has to switch sides.
        dialogView.findViewById(R.id.ll_container).setBackgroundResource(mDialogParams.isOnTop() ? mDialogParams.getBackgroundAbove() : mDialogParams.getBackgroundBelow());

        final ListView lvItems = (ListView) dialogView.findViewById(R.id.lv_popup_items);
        lvItems.setAdapter(mAdapter);
        lvItems.setOnItemClickListener(mClickListener);

        // -1.0F keeps the layout's width; otherwise the width in dp is converted to pixels. The
        // cast requires the list's parent to be a LinearLayout.
        if (mDialogParams.getDialogWidth() != -1.0F) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lvItems.getLayoutParams();
            params.width = (int) Utils.convertDpToPixel(getActivity(), mDialogParams.getDialogWidth());
            lvItems.setLayoutParams(params);
        }

        // Runs after the list has been laid out, when the container's width and height are
        // measured.
        lvItems.post(new Runnable() {
            @Override
            public void run() {
                View dialogView = getView();
                if (getActivity() == null || dialogView == null || dialogView.getHeight() == 0) {
                    // no activity or the view hasn't been laid out yet: dismiss the dialog
                    dismiss();
                    return;
                }
                View container = dialogView.findViewById(R.id.ll_container);
                // Without an anchor the window keeps its default placement and is only made
                // visible.
                if (mAnchorShape == null) {
                    container.setVisibility(View.VISIBLE);
                    return;
                }
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

                int dialogViewWidth = container.getWidth();
                int dialogViewHeight = container.getHeight();
                // Centers the popup on the anchor. Anchor left 100, right 300 and popup width 160
                // give x = 200 - 80 = 120.
                params.x = ((mAnchorShape.right + mAnchorShape.left) / 2) - (dialogViewWidth / 2);
                int screenHeight = Utils.getDisplayDimensions(getActivity())[1];

                if (mDialogParams.isOnTop()/*dialog will expand upwards*/) {
                    // The popup goes above only when the anchor's top leaves more than the popup's
                    // height; otherwise it goes below with the below background.
                    if (mAnchorShape.top > dialogViewHeight) {
                        params.y = mAnchorShape.top - dialogViewHeight;
                    } else {
                        params.y = mAnchorShape.bottom;
                        container.setBackgroundResource(mDialogParams.getBackgroundBelow());
                    }
                } else {/*dialog will expand downwards*/
                    // Room below is the screen height minus the anchor bottom and the bottom
                    // offset. For example, 1920 - 1500 - 100 = 320, so a 400-pixel popup moves
                    // above the anchor with the above background.
                    int remainingScreenHeightBelow = screenHeight - mAnchorShape.bottom - mDialogParams.getOffsetBottom();
                    if (remainingScreenHeightBelow > dialogViewHeight) {
                        params.y = mAnchorShape.bottom;
                    } else {
                        params.y = mAnchorShape.top - dialogViewHeight;
                        container.setBackgroundResource(mDialogParams.getBackgroundAbove());
                    }
                }

                getDialog().getWindow().setAttributes(params);
                // Top-left gravity makes x and y offsets from the window's top-left corner.
                getDialog().getWindow().setGravity(Gravity.LEFT | Gravity.TOP);
                // The container is shown only after its position has been applied.
                container.setVisibility(View.VISIBLE);
            }
        });

        return dialogView;
    }
}
