package com.calmetra.wmc.dialogs.share;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmetra.wmc.R;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.incall.CallStateListener;
import com.calmetra.wmc.utils.AppUtils;

import java.util.ArrayList;

/**
 * Fragment to display the share options for the given view pager position and number of items
 */
public class ShareOptionsFragment extends Fragment implements CallStateListener {

    /**
     * listener for retrieving options information and listen for click events
     */
    public interface OptionsProvider {

        /**
         * Retrieve the item icon resource id
         *
         * @param category     category
         * @param optionsIndex options index
         * @return icon resource id
         */
        int getItemIconResId(int category, int optionsIndex);

        /**
         * Retrieve the item icon drawable
         *
         * @param category     category
         * @param optionsIndex options index
         * @return icon drawable
         */
        Drawable getItemIconDrawable(int category, int optionsIndex);

        /**
         * Retrieve the item title
         *
         * @param category     category
         * @param optionsIndex options index
         * @return icon title
         */
        String getItemTitle(int category, int optionsIndex);

        /**
         * Item pressed event
         *
         * @param category     category
         * @param optionsIndex options index
         */
        void itemPressed(int category, int optionsIndex);

        /**
         * Check if it is a plugin item
         *
         * @param category     category
         * @param optionsIndex options index
         * @return true if item is a plugin, false otherwise
         */
        boolean isPlugin(int category, int optionsIndex);

        /**
         * Check if the feature is allowed during a call
         *
         * @param category     category
         * @param optionsIndex options index
         * @return true if allowed, false otherwise
         */
        boolean allowedDuringCall(int category, int optionsIndex);

        /**
         * Get the colour for the item
         *
         * @param category     category
         * @param optionsIndex options index
         * @return Colour
         */
        String getColour(int category, int optionsIndex);

        /**
         * Check if the plugin is featured/new
         *
         * @param category     category
         * @param optionsIndex options index
         * @return True if yes, False otherwise
         */
        boolean isFeatured(int category, int optionsIndex);
    }

    public interface OptionsLoadedListener {

        void onOptionsLoaded(View view);
    }

    // Keys of the arguments
    private static final String KEY_PAGER_POSITION = "PAGER_POSITION";
    private static final String KEY_NUM_ITEMS      = "NUM_ITEMS";
    private static final String KEY_ANIMATE        = "ANIMATE";

    // options provider
    public static OptionsProvider optionsProvider;

    // number of options to display
    private int numItems;

    // view pager position
    private int pagerPosition;

    // flag to animate options when they are build
    private boolean animate;

    private ArrayList<OptionsLoadedListener> optionsLoadedListeners = new ArrayList<>();

    /**
     * Create a new instance of the fragment
     *
     * @param pagerPosition Pager position
     * @param numItems      Number of items to be displayed on the tab
     * @param animate       True to animate the tab
     * @return Fragment
     */
    public static ShareOptionsFragment newInstance(int pagerPosition, int numItems, boolean animate) {

        ShareOptionsFragment f = new ShareOptionsFragment();

        // Values go through the argument bundle so a recreated fragment reads the same position,
        // count and animation flag back in onCreate.
        Bundle args = new Bundle();
        args.putInt(KEY_PAGER_POSITION, pagerPosition);
        args.putInt(KEY_NUM_ITEMS, numItems);
        args.putBoolean(KEY_ANIMATE, animate);
        f.setArguments(args);

        return f;
    }

    /***********************************************************
     * Static methods
     **********************************************************/

    /**
     * Sets the options provider
     *
     * @param listener listener
     */
    public static void setListener(OptionsProvider listener) {

        // The provider is static, so one call replaces it for every page. Each page passes its
        // pagerPosition to it as the category argument.
        optionsProvider = listener;
    }

    /**
     * Add items loaded listener
     *
     * @param listener listener
     */
    public void addOptionsLoadedListener(OptionsLoadedListener listener) {

        this.optionsLoadedListeners.add(listener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Missing arguments fall back to -1. With numItems at -1 the check i < numItems never
        // passes, and every slot is shown empty.
        pagerPosition = getArguments() != null ? getArguments().getInt(KEY_PAGER_POSITION, -1) : -1;
        numItems = getArguments() != null ? getArguments().getInt(KEY_NUM_ITEMS, -1) : -1;
        animate = getArguments() != null && getArguments().getBoolean(KEY_ANIMATE, false);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.share_options_page, container, false);

        // Tag the root view with the pager position
        v.setTag(pagerPosition);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because populateOptions reads the views through
        // getView(), which is only set after onCreateView returns.
        populateOptions(animate);

        // listen for state changes
        CallManager.getInstance().addCallStateChangedCallback(this);
    }

    @Override
    public void onDestroy() {

        // stop listening for state changes
        CallManager.getInstance().removeCallStateChangedCallback(this);

        super.onDestroy();
    }

    /**
     * Listens for call state changes
     *
     * @param inCall If true, user is in call
     */
    @Override
    public void onCallStateChanged(final boolean inCall) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The callback may arrive off the UI thread, so views are touched only on the UI
            // thread, and the refresh skips the entry animation.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    populateOptions(false);
                }
            });
        }
    }

    /**
     * Populates the options of the tab
     *
     * @param animate Flag to animate the view
     */
    private void populateOptions(boolean animate) {

        View v = getView();
        // Call-state callbacks stay registered until onDestroy, so this can run after the view is
        // gone; in that case nothing is done.
        if (v != null) {

            // containers
            RelativeLayout[] rlItems = new RelativeLayout[]{
                    (RelativeLayout) v.findViewById(R.id.rl_row1_container1),
                    (RelativeLayout) v.findViewById(R.id.rl_row1_container2),
                    (RelativeLayout) v.findViewById(R.id.rl_row1_container3),
                    (RelativeLayout) v.findViewById(R.id.rl_row2_container1),
                    (RelativeLayout) v.findViewById(R.id.rl_row2_container2),
                    (RelativeLayout) v.findViewById(R.id.rl_row2_container3)
            };

            // views
            final ImageView[] ivItems = new ImageView[]{
                    (ImageView) rlItems[0].findViewById(R.id.iv_row1_img1),
                    (ImageView) rlItems[1].findViewById(R.id.iv_row1_img2),
                    (ImageView) rlItems[2].findViewById(R.id.iv_row1_img3),
                    (ImageView) rlItems[3].findViewById(R.id.iv_row2_img1),
                    (ImageView) rlItems[4].findViewById(R.id.iv_row2_img2),
                    (ImageView) rlItems[5].findViewById(R.id.iv_row2_img3)
            };

            TextView[] tvItems = new TextView[]{
                    (TextView) rlItems[0].findViewById(R.id.tv_row1_title1),
                    (TextView) rlItems[1].findViewById(R.id.tv_row1_title2),
                    (TextView) rlItems[2].findViewById(R.id.tv_row1_title3),
                    (TextView) rlItems[3].findViewById(R.id.tv_row2_title1),
                    (TextView) rlItems[4].findViewById(R.id.tv_row2_title2),
                    (TextView) rlItems[5].findViewById(R.id.tv_row2_title3)
            };

            // New/featured
            final ImageView[] ivItemsFeatured = new ImageView[]{
                    (ImageView) rlItems[0].findViewById(R.id.iv_row1_img1_featured),
                    (ImageView) rlItems[1].findViewById(R.id.iv_row1_img2_featured),
                    (ImageView) rlItems[2].findViewById(R.id.iv_row1_img3_featured),
                    (ImageView) rlItems[3].findViewById(R.id.iv_row2_img1_featured),
                    (ImageView) rlItems[4].findViewById(R.id.iv_row2_img2_featured),
                    (ImageView) rlItems[5].findViewById(R.id.iv_row2_img3_featured)
            };

            final View[] vItemsFeaturedBackground = new View[]{
                    rlItems[0].findViewById(R.id.v_row1_img1_featured_background),
                    rlItems[1].findViewById(R.id.v_row1_img2_featured_background),
                    rlItems[2].findViewById(R.id.v_row1_img3_featured_background),
                    rlItems[3].findViewById(R.id.v_row2_img1_featured_background),
                    rlItems[4].findViewById(R.id.v_row2_img2_featured_background),
                    rlItems[5].findViewById(R.id.v_row2_img3_featured_background)
            };

            // Start delay of the animation
            int animationDelay = 0;

            // Animate from left to right
            int layoutCount = 0;
            // Slot indices in launch order, column by column, bottom row first. With the 150 ms
            // start and 75 ms added on every second entry, the delays are: slot 3 at 150 ms, slots
            // 0 and 4 at 225 ms, slots 1 and 5 at 300 ms, and slot 2 at 375 ms.
            int[] animationOrder = new int[]{
                    3, 0,
                    4, 1,
                    5, 2
            };

            // If animating, reset the position
            if (animate) {

                // Wait a bit before starting the animation
                animationDelay += 150;

                for (int pos : animationOrder) {

                    RelativeLayout v2 = rlItems[pos];
                    // Scale is zeroed before the start delay runs, so the item stays hidden until
                    // its own animation begins.
                    v2.setScaleX(0f);
                    v2.setScaleY(0f);

                    // Make each 2 animations happen at same time
                    if ((layoutCount + 1) % 2 == 0) {
                        animationDelay += 75;
                    }

                    layoutCount++;

                    // animate the view
                    ObjectAnimator animX = ObjectAnimator.ofFloat(v2, "scaleX", 0f, 1f);
                    ObjectAnimator animY = ObjectAnimator.ofFloat(v2, "scaleY", 0f, 1f);
                    animX.setDuration(350);
                    animY.setDuration(350);
                    animX.setInterpolator(new OvershootInterpolator());
                    animY.setInterpolator(new OvershootInterpolator());
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setStartDelay(animationDelay);
                    animatorSet.play(animX).with(animY);
                    animatorSet.start();
                }
            }


            // The page has exactly six slots: row 1 is indices 0 to 2 and row 2 is 3 to 5. A
            // numItems above six shows only the first six.
            for (int i = 0; i < rlItems.length; i++) {

                final RelativeLayout rlItem = rlItems[i];
                final ImageView ivItem = ivItems[i];
                TextView tvItem = tvItems[i];

                // Hide NEW flag
                final ImageView ivFeaturedItem = ivItemsFeatured[i];
                // Views are reused across repopulation, so the featured flag and its background
                // are reset on every pass, and only a plugin can turn them back on.
                ivFeaturedItem.setVisibility(View.GONE);

                final View vFeaturedBackground = vItemsFeaturedBackground[i];
                vFeaturedBackground.setVisibility(View.GONE);

                // show the in use item
                if (i < numItems && optionsProvider != null) {
                    // set the click action
                    final int itemIndex = i;
                    final boolean plugin = optionsProvider.isPlugin(pagerPosition, itemIndex);
                    // Computed once per populate and captured by the click listener, so it only
                    // changes when onCallStateChanged repopulates the page.
                    final boolean disabled =
                            CallManager.getInstance().isInCall() && !optionsProvider.allowedDuringCall(pagerPosition, itemIndex);
                    rlItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Only plugins are blocked with a toast; a non-plugin item that is
                            // faded during a call still forwards the press to the provider.
                            if (plugin && disabled && optionsProvider != null) {
                                Context context = v.getContext();
                                Toast.makeText(context,
                                               context.getString(R.string.in_call_plugin_diabled,
                                                                 optionsProvider.getItemTitle(pagerPosition, itemIndex)),
                                               Toast.LENGTH_SHORT)
                                     .show();
                            } else if (optionsProvider != null) {
                                // The static provider is read again at click time because
                                // setListener may have replaced or cleared it since the page was
                                // built.
                                optionsProvider.itemPressed(pagerPosition, itemIndex);
                            }
                        }
                    });

                    // Plugins use their own icon drawable and colour
                    if (plugin) {
                        // set the item icon
                        ivItem.setImageDrawable(optionsProvider.getItemIconDrawable(pagerPosition, i));

                        // If a colour is defined, set the proper background drawable
                        String colour = optionsProvider.getColour(pagerPosition, itemIndex);
                        ivFeaturedItem.setVisibility(optionsProvider.isFeatured(pagerPosition, itemIndex) ? View.VISIBLE
                                                                                                         : View.GONE);
                        vFeaturedBackground.setVisibility(optionsProvider.isFeatured(pagerPosition, itemIndex) ? View.VISIBLE
                                                                                                               : View.GONE);
                        if (TextUtils.isEmpty(colour)) {
                            ivItem.setBackgroundResource(R.drawable.share_item_plugin_bg);
                        } else {
                            // Provider colours may come without a leading '#', e.g. "FF8800"
                            // becomes "#FF8800". Color.parseColor throws IllegalArgumentException
                            // for any value it cannot parse.
                            if (!colour.startsWith("#")) {
                                colour = "#" + colour;
                            }

                            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                            drawable.getPaint().setColor(Color.parseColor(colour));
                            drawable.getPaint().setAntiAlias(true);

                            // View.setBackground exists only from API 16; older releases use
                            // setBackgroundDrawable.
                            if (AppUtils.hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN)) {
                                ivItem.setBackground(drawable);
                            } else {
                                ivItem.setBackgroundDrawable(drawable);
                            }
                        }
                    } else {
                        // set the item icon
                        ivItem.setImageResource(optionsProvider.getItemIconResId(pagerPosition, i));
                        ivItem.setBackgroundResource(R.drawable.share_item_bg);
                    }

                    // set the item title
                    String title = optionsProvider.getItemTitle(pagerPosition, i);
                    tvItem.setText(title);

                    // fade the item if it is disabled
                    float alpha = disabled ? 0.5f : 1.0f;
                    // Alpha is written on every pass, so the refresh after a call ends restores
                    // 1.0 on items that were faded to 0.5.
                    ViewCompat.setAlpha(ivItem, alpha);
                    ViewCompat.setAlpha(tvItem, alpha);
                } else {
                    // clear the icon and disable the position
                    rlItem.setOnClickListener(null);
                    // Slots beyond numItems, or every slot when no provider is set, are cleared so
                    // a reused view keeps no old icon, title or click action.
                    ivItem.setImageBitmap(null);
                    ivItem.setBackgroundResource(0);
                    tvItem.setText("");
                }
            }

            if (optionsLoadedListeners != null && !optionsLoadedListeners.isEmpty()) {
                for (OptionsLoadedListener listener : optionsLoadedListeners) {
                    // Fired after every populate, including refreshes on call state changes, with
                    // the root view whose tag holds the pager position.
                    listener.onOptionsLoaded(v);
                }
            }
        }
    }
}
