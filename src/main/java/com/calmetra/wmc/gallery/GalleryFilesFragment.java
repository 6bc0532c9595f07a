/*
 * Shows the files of one gallery folder in a three-column grid that opens with a circular reveal
 * from a given point, and drives the shared action bar through a browse state and a select state.
 * newInstance writes the folder's plain values and the reveal point into the arguments, and
 * onCreate reads them back. onActivityCreated resolves the folder through the hosting
 * GalleryActivity and calls setupViews, which either opens the composer at once for a remote
 * folder or reveals the grid. Selection is kept both on each GalleryItem and in the activity's
 * selected-items lists, which this fragment reads to choose buttons and counters. The composer is
 * started for a result, and onActivityResult merges the returned list, message and preferred tech
 * back into the activity's intent, or finishes the activity.
 */
package com.calmetra.wmc.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.RecyclerViewFastScroller;
import com.calmetra.wmc.components.RecyclerViewSlideAnimator;
import com.calmetra.wmc.components.StaggeredGridLayoutSpaceItemDecoration;
import com.calmetra.wmc.dialogs.share.animation.CircularReveal;
import com.calmetra.wmc.dialogs.share.animation.RevealAnimation;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;

import java.util.ArrayList;

/**
 * Gallery files fragment that shows all files of a certain folder.
 */
public class GalleryFilesFragment extends Fragment {

    /**
     * Folder identity copied from the arguments in onCreate; the three values together are passed
     * to GalleryActivity.getFolder to look the folder up again, including after the system
     * recreates the fragment.
     */
    private String folderInfo, folderPath;
    private boolean imageFolder;

    /**
     * type is handed to GalleryAdapter; animationX and animationY are the center of the circular
     * reveal, used both to open and to close the view.
     */
    private int type, animationX, animationY;
    /**
     * Restored from saved state so a recreated fragment skips the opening reveal; when the key is
     * missing on restore it reads as true.
     */
    private boolean alreadyAnimated;
    private GalleryActivity activity;
    private ActionBar actionBar;
    private View rootView;
    private RecyclerView recyclerView;
    private GalleryAdapter filesAdapter;
    /**
     * Kept so animateClose can cancel an opening reveal that is still running before it starts the
     * closing one.
     */
    private RevealAnimation revealAnimator;
    /**
     * Null until onActivityCreated; if the lookup returns null, setupViews is not run and the view
     * fields stay null.
     */
    private GalleryFolder folder;

    /**
     * Set by enterSelectMode and not cleared anywhere in this class, so the select-mode setup runs
     * at most once per fragment instance.
     */
    private boolean selectMode;

    /**
     * Browse-state button that switches to select mode; revealGallery adds it and enterSelectMode
     * removes it with a shrink animation.
     */
    private ITextAction selectMultipleAction = new ITextAction() {

        @Override
        public String getText() {
            // Reads through activity, so this text can only be built after onActivityCreated has
            // set that field.
            return activity.getResources().getString(R.string.gallery_select_multiple);
        }

        @Override
        public int getTextColor() {
            return ContextCompat.getColor(activity, R.color.vf_dark_black);
        }

        @Override
        public Drawable getBackgroundDrawable() {
            return null;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public void performAction(View view) {
            enterSelectMode();
        }
    };

    /**
     * Confirm button in the stronger color; showConfirmAction puts it in place of the placeholder
     * once items are selected, and pressing it always opens the composer.
     */
    private ITextAction confirmAction = new ITextAction() {

        @Override
        public String getText() {
            return activity.getResources().getString(R.string.gallery_confirm_selected);
        }

        @Override
        public int getTextColor() {
            return ContextCompat.getColor(activity, R.color.vf_red_live);
        }

        @Override
        public Drawable getBackgroundDrawable() {
            return null;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public void performAction(View view) {
            openComposer();
        }
    };

    /**
     * Placeholder confirm button with the same label in a plainer color, used in select mode while
     * nothing is selected.
     */
    private ITextAction confirmIfSelectedAction = new ITextAction() {

        @Override
        public String getText() {
            return activity.getResources().getString(R.string.gallery_confirm_selected);
        }

        @Override
        public int getTextColor() {
            return ContextCompat.getColor(activity, R.color.vf_clean_black);
        }

        @Override
        public Drawable getBackgroundDrawable() {
            return null;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public void performAction(View view) {
            // The selection is checked at press time because items can be selected after this
            // button was added; with zero items the press does nothing.
            if (activity.getAllSelectedItems().size() > 0) {
                openComposer();
            }
        }
    };

    /**
     * Cannot have a non-default constructor for the fragment, as we rely on the
     * default constructor when a fragment is recreated by the Android system.
     * Instead, use this static method to get an instance of this fragment
     *
     * @return a new instance of the fragment
     */
    public static GalleryFilesFragment newInstance(int type, GalleryFolder folder, int animationX, int animationY) {
        // Only plain values of the folder go into the arguments, not the folder object, and
        // onActivityCreated resolves the folder again from them.
        GalleryFilesFragment fragment = new GalleryFilesFragment();

        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("gallery_folder", folder.getInfo());
        args.putString("gallery_folder_path", folder.getPath());
        args.putBoolean("gallery_folder_image", folder.isImageFolder());
        args.putInt("animation_x", animationX);
        args.putInt("animation_y", animationY);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments survive recreation by the system, so reading them here restores the same
        // folder and reveal point every time.
        if (getArguments() != null) {
            folderInfo = getArguments().getString("gallery_folder");
            folderPath = getArguments().getString("gallery_folder_path");
            imageFolder = getArguments().getBoolean("gallery_folder_image");
            type = getArguments().getInt("type");
            animationX = getArguments().getInt("animation_x");
            animationY = getArguments().getInt("animation_y");
        }

        if (savedInstanceState != null) {
            // Only a restored fragment reads this; a new fragment keeps false and so plays the
            // reveal once.
            alreadyAnimated = savedInstanceState.getBoolean("already_animated", true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persisting the flag keeps a restored fragment from replaying the opening reveal.
        outState.putBoolean("already_animated", alreadyAnimated);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_files_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null
                && getActivity() instanceof GalleryActivity) {

            activity = (GalleryActivity) getActivity();

            final Intent intent = getActivity().getIntent();
            // A list of preselected items may arrive on the launching intent; it is merged into
            // the activity's selection.
            if (intent != null
                    && intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST")) {
                ArrayList<GalleryItem> selectedItems = intent.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST");
                if (selectedItems != null) {
                    activity.updateSelectedItems(selectedItems);
                }

                // Removing the extra and storing the intent back means a later recreation does not
                // apply the same list again over changes made since.
                intent.removeExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST");
                getActivity().setIntent(intent);
            }
        }

        // Looks up the folder by the three stored values; when none is found no views are set up
        // and the fragment stays empty.
        folder = ((GalleryActivity) getActivity()).getFolder(folderInfo, folderPath, imageFolder);
        if (folder != null) {
            setupViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set the activity's toolbar to the folders's title
        if (actionBar != null) {
            // The action bar belongs to the activity and outlives this fragment, so its title is
            // put back to the general gallery title.
            actionBar.setTitle(R.string.gallery_title);
        }
        // Clearing these makes the reveal's end listener and its posted runnable skip their work
        // if they fire after destruction.
        filesAdapter = null;
        recyclerView = null;
    }

    /**
     * Needs the folder to be resolved and the view to exist; it takes the shared action bar from
     * the activity and clears any actions left on it before adding this fragment's buttons.
     */
    private void setupViews() {
        if (getView() != null) {
            rootView = getView().findViewById(R.id.rl_root);

            recyclerView = (RecyclerView) getView().findViewById(R.id.rv_files);
            actionBar = (ActionBar) activity.findViewById(R.id.ab_actionbar);
            actionBar.removeAllActions();

            // Set the adapter to the recyclerview
            filesAdapter = new GalleryAdapter(this, type);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLongClickable(true);
            int margins = (int) activity.getResources().getDimension(R.dimen.gallery_files_margins);
            recyclerView.addItemDecoration(new StaggeredGridLayoutSpaceItemDecoration(margins));
            // Three columns; the lookup gives view type 1 a span of 3 so such rows fill the width,
            // and every other cell takes one column.
            GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type 1 spans the whole row
                    return filesAdapter.getItemViewType(position) == 1 ? 3 : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(filesAdapter);

            RecyclerViewSlideAnimator itemAnimator = new RecyclerViewSlideAnimator();
            // Added items slide in over 400 ms, the same length as the reveal and the action bar
            // animations.
            itemAnimator.setAddDuration(400);
            recyclerView.setItemAnimator(itemAnimator);

            // Add bottom padding to the recycler view on top of the virtual keyboard / navigation bar
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                // Insets are only requested from API 20 up; the listener adds the bottom inset to
                // the existing padding once and then removes itself, so later inset passes do not
                // add it again. For example a bottom padding of 16 with an inset of 48 becomes 64
                // and stays there.
                recyclerView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                        view.setPadding(
                                view.getPaddingLeft(),
                                view.getPaddingTop(),
                                view.getPaddingRight(),
                                view.getPaddingBottom() + insets.getSystemWindowInsetBottom());
                        view.setOnApplyWindowInsetsListener(null);
                        return insets;
                    }
                });
                // Asks for insets now so the padding is applied without waiting for another layout
                // change.
                recyclerView.requestApplyInsets();
            }

            // A remote folder is not browsed here: the composer opens at once with the current
            // selection.
            if (folder.isRemoteFolder()) {
                openComposer();
            } else {
                revealGallery();

                // If we are adding more items to the selection list, then we are already entering into select mode
                if (activity.getAddMoreOnBack() || activity.getAllSelectedItems().size() > 0) {
                    // Runs after revealGallery, which may have just added the select button, so
                    // enterSelectMode finds it and removes it with its shrink animation.
                    enterSelectMode();
                }
            }
        }
    }

    /**
     * Plays the circular reveal only when it has not run yet; items are handed to the adapter when
     * that reveal ends. In every case the root is made visible and, when shown and not adding
     * more, the select button and folder title are set.
     */
    private void revealGallery() {
        if (rootView != null) {
            if (!alreadyAnimated) {
                int[] displayDimensions = AppUtils.getDisplayDimensions(activity);
                // The longer display side is the end radius; for a 1080 by 1920 display the circle
                // grows from 0 to 1920 px.
                int radius = Math.max(displayDimensions[0], displayDimensions[1]);

                // Create the circular reveal animation
                revealAnimator =
                        CircularReveal.createCircularReveal(
                                rootView,
                                animationX,
                                animationY,
                                0, radius);
                revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                revealAnimator.setDuration(400);
                revealAnimator.addListener(new RevealAnimation.RevealAnimationAdapter() {

                    @Override
                    public void onAnimationEnd() {
                        // recyclerView is null once onDestroy has run, so a late end callback does
                        // nothing.
                        if (recyclerView != null) {
                            filesAdapter.setItems(folder.getItems());
                            // Posting defers attaching the fast scroller to a later pass on the UI
                            // thread, after the adapter change; the view and the list are checked
                            // again because the fragment may be gone by then.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getView() != null && recyclerView != null) {
                                        ((RecyclerViewFastScroller) getView().findViewById(R.id.rvfs_files)).setRecyclerView(recyclerView, 1);
                                    }
                                }
                            });
                        }
                    }
                });
                revealAnimator.start();

                // Set when the animation starts, not when it ends, so a recreation during the
                // reveal does not play it again.
                alreadyAnimated = true;
            }

            rootView.setVisibility(View.VISIBLE);

            // Entry animation for the added button: it rises from half the action bar height to 0
            // while fading from 0 to 1, both over 400 ms; the animators are created with no
            // target.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(null, "translationY", actionBar.getMeasuredHeight() / 2, 0)
                            .setDuration(400L),
                    ObjectAnimator.ofFloat(null, "alpha", 0, 1)
                            .setDuration(400L));

            // Only show the select button when not adding more items
            if (isVisible() && !activity.getAddMoreOnBack()) {
                // isVisible is false while the fragment is not shown, and then neither the button
                // nor the folder title is set.
                actionBar.addAction(selectMultipleAction, animatorSet);
                actionBar.setTitleAnimated(folder.getInfo(), 0);
            }
        }
    }

    /**
     * Reverses the opening: the select button sinks and fades out, the title returns to the
     * general gallery title, and the root shrinks back into the reveal point and is hidden at the
     * end. Relies on setupViews having set actionBar and rootView.
     */
    public void animateClose() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(null, "translationY", 0, actionBar.getMeasuredHeight() / 2)
                        .setDuration(400L),
                ObjectAnimator.ofFloat(null, "alpha", 1, 0)
                        .setDuration(400L));

        actionBar.removeAction(selectMultipleAction, animatorSet);
        actionBar.setTitleAnimated(activity.getString(R.string.gallery_title), 2);

        // Cancels an opening reveal that may still be running so two reveals do not animate the
        // same view.
        if (revealAnimator != null) {
            revealAnimator.cancel();
        }

        int[] displayDimensions = AppUtils.getDisplayDimensions(activity);
        // Same radius as the opening reveal, so the circle shrinks from the longer display side
        // down to 0.
        int radius = Math.max(displayDimensions[0], displayDimensions[1]);

        // Create the circular reveal animation
        revealAnimator =
                CircularReveal.createCircularReveal(
                        rootView,
                        animationX,
                        animationY,
                        radius, 0);
        revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        revealAnimator.setDuration(400);
        revealAnimator.addListener(new RevealAnimation.RevealAnimationAdapter() {

            @Override
            public void onAnimationEnd() {
                // The root is hidden only when the circle has finished shrinking, so the closing
                // animation stays visible while it runs.
                rootView.setVisibility(View.INVISIBLE);
            }
        });
        revealAnimator.start();
    }

    /**
     * Enter in the select mode in the gallery.
     */
    public void enterSelectMode() {
        if (!selectMode) {
            selectMode = true;

            // When the select button is present, the confirm or placeholder button is added only
            // when the shrink animation ends; otherwise it is added right away.
            if (actionBar.hasAction(selectMultipleAction)) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(null, "scaleX", 0).setDuration(200),
                        ObjectAnimator.ofFloat(null, "scaleY", 0).setDuration(200));

                actionBar.removeAction(selectMultipleAction, animatorSet);

                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Chooses the confirm button when something is already selected, else the
                        // placeholder, and adds the placeholder only if it is absent.
                        if (!activity.getAllSelectedItems().isEmpty()) {
                            showConfirmAction();
                        } else {
                            if (!actionBar.hasAction(confirmIfSelectedAction)) {
                                actionBar.addAction(confirmIfSelectedAction);
                            }
                        }
                    }
                });
            } else {
                if (!activity.getAllSelectedItems().isEmpty()) {
                    showConfirmAction();
                } else {
                    if (!actionBar.hasAction(confirmIfSelectedAction)) {
                        actionBar.addAction(confirmIfSelectedAction);
                    }
                }
            }

            // The title and counter switch to the selection view; the counter starts at the number
            // of items selected across all folders.
            actionBar.setTitleAnimated(activity.getString(R.string.gallery_selected), 1);
            actionBar.setCounterAnimated(getAllItemsSelectedCount(), 1);

            // When adding more items, the back icon becomes the gallery icon instead of the
            // theme's back icon.
            if (activity.getAddMoreOnBack()) {
                actionBar.setBackIcon(R.drawable.vf_ic_menu_gallery);
            } else {
                actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
            }
        }
    }

    /**
     * Swaps the placeholder for the confirm button, scaling it in from 0 to 1 with an overshoot
     * over 200 ms; while the confirm button is present, a call does nothing.
     */
    private void showConfirmAction() {
        if (!actionBar.hasAction(confirmAction)) {
            // Scale the button up
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(null, "scaleX", 0, 1),
                    ObjectAnimator.ofFloat(null, "scaleY", 0, 1));
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new OvershootInterpolator());

            actionBar.removeAction(confirmIfSelectedAction);
            if (!actionBar.hasAction(confirmAction)) {
                actionBar.addAction(confirmAction, animatorSet);
            }
        }
    }

    public boolean isInSelectMode() {
        return selectMode;
    }

    public int getAllItemsSelectedCount() {
        // Counts selected items across all folders, not just this one.
        return activity.getAllSelectedItems().size();
    }

    public int getPhotosSelectedCount() {
        return activity.getItemsCount(0);
    }

    public int getVideosSelectedCount() {
        return activity.getItemsCount(1);
    }

    /**
     * Toggles the selection state of an item.
     *
     * @param item         item whose selection state is toggled
     * @param isMultiSelect if the multi selection mode is enabled
     * @return if the item has been added to the selected items list
     */
    public boolean addSelectedItem(GalleryItem item, boolean isMultiSelect) {
        // In multi-select mode, unchecking can close the folder and checking enters select mode on
        // the first check; outside multi-select mode only the item's flag flips.
        boolean addedToSelectedList = false;

        if (isMultiSelect) {
            // If the item is selected (being unchecked)
            if (item.isSelected()) {
                item.setSelected(false);
                // Checked after the flag is cleared; when the activity then reports no selected
                // items in this folder, the folder closes with the closing animation.
                if (activity.getSelectedItems(folder).isEmpty()) {
                    activity.closeFolder();
                    animateClose();
                }
                // Set the counter
                actionBar.setCounterAnimated(getAllItemsSelectedCount(), 3);

            // If the item is not selected (being checked)
            } else {
                item.setSelected(true);
                // The first check enters select mode, which itself shows the confirm button and
                // sets the counter, so neither is repeated here.
                if (!isInSelectMode()) {
                    enterSelectMode();
                } else {
                    // Display the send button
                    showConfirmAction();
                    // Increase the counter
                    actionBar.setCounterAnimated(getAllItemsSelectedCount(), 1);
                }

                // Item has been added to the selected list
                addedToSelectedList = true;
            }
            // If it's not on multi select mode
        } else {
            // If the item was already selected
            if (item.isSelected()) {
                item.setSelected(false);
                // Not added to the selected items list
            // If the item was not selected
            } else {
                item.setSelected(true);
                // Added to the selected items list
                addedToSelectedList = true;
            }
        }

        // True only when the item went from unselected to selected; checking an unselected item
        // gives true, unchecking a selected one gives false.
        return addedToSelectedList;
    }

    /**
     * Checks if the item is selected.
     *
     * @param item         GalleryItem to be checked
     * @return if the item is selected
     */
    public boolean isItemSelected(GalleryItem item) {
        return item.isSelected();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result reaching this fragment goes through the same steps, whatever its request
        // code; a preferred tech in the result is copied onto the activity's intent first.
        super.onActivityResult(requestCode, resultCode, data);

        // Check if the result has a preferred tech
        if (activity != null
                && data != null
                && data.hasExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH")
                && data.getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH") != null) {
            // Add the result to the intent to be returned in case the user confirms the sending of the items
            activity.getIntent().putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", data.getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH"));
        }

        // Check if the result of the composer is the list of items
        if (data != null
                && data.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST")) {
            // Add-more mode is set before the list replaces the selection, so the back icon check
            // and enterSelectMode below see it.
            activity.setAddMoreOnBack(true);
            ArrayList<GalleryItem> selectedItems = data.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST");

            // Update the selected items list
            activity.updateSelectedItems(selectedItems);
            // Add the result to the intent to be returned in case the user confirms the sending of the items
            activity.getIntent().putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", data.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"));

            // If items are selected in several folders or none are selected
            if (activity.hasItemsInSeveralFolders()
                    || activity.getAllSelectedItems().isEmpty()) {
                // Close the files fragment
                activity.closeFolder(false);
            // If the files fragment stays open
            } else {
                // Check if the folder was a remote album
                if (folder.isRemoteFolder()) {
                    // Open the gallery picker
                    activity.closeFolderAndOpenPicker();
                    // Returns early so the adapter refresh and action bar updates are skipped for
                    // a folder that is closed here.
                    return;
                }

                // Notify the item list that the states of the items might have changed
                if (filesAdapter != null) {
                    // Item flags may have changed with the returned list, so every cell is
                    // rebound.
                    filesAdapter.notifyDataSetChanged();
                }

                // Already in select mode: only the counter, buttons and back icon are brought up
                // to date; otherwise select mode is entered, which sets them itself.
                if (isInSelectMode()) {
                    // Set the counter
                    actionBar.setCounter(getAllItemsSelectedCount());

                    if (activity.getAllSelectedItems().isEmpty()) {
                        actionBar.removeAction(confirmAction);
                        actionBar.addAction(confirmIfSelectedAction);
                    }

                    if (activity.getAddMoreOnBack()) {
                        actionBar.setBackIcon(R.drawable.vf_ic_menu_gallery);
                    }
                } else {
                    enterSelectMode();
                }
            }
        // Otherwise finish the activity with the composer's result
        } else if (activity != null) {
            // When the data is null or carries no item list, the activity closes at once with the
            // composer's result code and no transition animation.
            activity.overridePendingTransition(0, 0);
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    /**
     * Open the Gallery composer to send the selected/customized items.
     */
    public void openComposer() {
        // Starts the composer with the whole cross-folder selection plus the recipient, subject,
        // participants, message and preferred tech carried on the activity's intent;
        // onActivityResult receives its answer.
        URI fromMessageComposer = null;

        // The source URI is read only when the extra is present, otherwise null is passed on.
        if (activity.getIntent().hasExtra("com.ixvoza.messaging.intent.extra.FROM_MESSAGE_COMPOSER")) {
            fromMessageComposer = (URI) activity.getIntent().getSerializableExtra("com.ixvoza.messaging.intent.extra.FROM_MESSAGE_COMPOSER");
        }
        // The resize extra falls back to -1 when absent, and the request code is 46.
        startActivityForResult(
                IntentUtils.openGalleryComposer(
                        activity,
                        activity.getAllSelectedItems(),
                        (URI) activity.getIntent().getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER"),
                        activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH"),
                        activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.SUBJECT"),
                        (ArrayList) activity.getIntent().getSerializableExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS"),
                        activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"),
                        false,
                        fromMessageComposer,
                        activity.getIntent().getIntExtra("com.ixvoza.messaging.intent.extra.IMAGE_RESIZE", -1),
                        -1),
                46);
    }
}
