/*
 * Shows one sticker library: its header image over a colour fill that is revealed in a circle, a
 * four-column grid of sticker previews, and a floating button plus action bar actions that
 * download it, cancel the download or delete it. onCreate reads the library id from the intent and
 * looks it up in StickerManager, finishing at once when the id is empty or the library is unknown;
 * only a found library gets its screen built. updateDownloadButton is the one place that maps the
 * library's download state onto the button and the bar actions, and it runs on resume and from
 * each download callback, always on the UI thread. The download listener is registered only
 * between onResume and onPause, and PreviewLoadTask fills the grid one sticker at a time from a
 * pool thread.
 */
package com.calmetra.wmc.store.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.FloatingActionButton;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.RecyclerViewFadeAnimator;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.dialogs.share.animation.CircularReveal;
import com.calmetra.wmc.dialogs.share.animation.RevealAnimation;
import com.calmetra.wmc.emoticons.StickerLibraryDownloadListener;
import com.calmetra.wmc.emoticons.StickerManager;

import java.util.List;

/**
 * Activity responsible for presenting a sticker library contents, as well as the ability to download
 * if yet not downloaded
 */
public class StickerStoreDetailsActivity extends AbstractFragActivity implements StickerLibraryDownloadListener {

    /**
     * Tag passed to Logger for this screen's debug messages.
     */
    private static final String CLASS_TAG = "StickerStoreDetailsActivity";

    /**
     * Replaced by a fresh lookup in onResume and when a download completes, so isDownloaded()
     * reflects the manager's current state.
     */
    private StickerLibrary stickerLibrary;
    private ProgressBar loadingProgress;
    private RecyclerView gridView;
    private StickerDetailsAdapter adapter;
    /**
     * Created lazily and then cached, so each call returns the same instance and
     * actionBar.hasAction/removeAction can find the action that was added earlier.
     */
    private IAction downloadAction;
    private IAction loaderAction;
    private IAction deleteAction;
    private FloatingActionButton floatingButton;
    private ActionBar actionBar;

    /**
     * Stays null until the delayed runnable in showMultipleClientsDialogIfNeeded starts it, so
     * onDestroy inside that first 100 ms has nothing to cancel.
     */
    private PreviewLoadTask previewTask;

    // ----------------------------------------------------------------------------------------
    // [OVERRIDE] AbstractFragActivity
    // ----------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sticker_store_details_activity);

        // A missing extra gives null, which TextUtils.isEmpty treats the same as an empty id.
        String libraryId = getIntent().getStringExtra("StickerStoreDetailsActivity:id");
        if (TextUtils.isEmpty(libraryId)) {
            Logger.debug(CLASS_TAG, "Invalid sticker id | finish activity");
            finish();
        } else {
            stickerLibrary = StickerManager.getInstance().getStickerLibrary(libraryId);

            if (stickerLibrary == null) {
                Logger.debug(CLASS_TAG, "" +
                        "Sticker library not found, id = " + libraryId + " | finish activity");
                finish();
            } else {
                // Builds the whole screen; it is reached only with a non-null stickerLibrary.
                showMultipleClientsDialogIfNeeded();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a running task that is not yet cancelled is cancelled; cancel(true) may interrupt
        // the worker thread, and doInBackground also checks isCancelled() before each sticker.
        if (previewTask != null && previewTask.getStatus() == AsyncTask.Status.RUNNING
                && !previewTask.isCancelled()) {
            previewTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-fetching the library and refreshing the button without animation brings the UI in
        // line with anything that changed while the listener was not registered.
        StickerManager.getInstance().addOnLibraryDownloadListener(this);
        stickerLibrary = StickerManager.getInstance().getStickerLibrary(stickerLibrary.getId());
        updateDownloadButton(false, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        StickerManager.getInstance().removeOnLibraryDownloadListener(this);
    }

    private void showMultipleClientsDialogIfNeeded() {
        // Must come first, because it assigns actionBar, which updateDownloadButton and the
        // transition-name call below both use.
        initPermissionState();

        floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        // Both floatingButton and actionBar must already be set here, since updateDownloadButton
        // touches both.
        updateDownloadButton(false, 0);

        loadingProgress = (ProgressBar) findViewById(R.id.pb_loading);
        // Tints the indeterminate spinner with the app's red; a progress bar without an
        // indeterminate drawable is left as it is.
        if (loadingProgress.getIndeterminateDrawable() != null) {
            loadingProgress.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(this, R.color.vf_red_live), PorterDuff.Mode.SRC_ATOP);
        }

        ImageView image = (ImageView) findViewById(R.id.iv_sticker_image);
        ViewCompat.setTransitionName(image, "StickerStoreDetailsActivity:image");
        // Transition names let a shared-element transition match the header image and the action
        // bar with views of the same names on the calling screen.
        ViewCompat.setTransitionName(actionBar, "StickerStoreDetailsActivity:actionBar");

        // The image path comes from a second intent extra, separate from the library id, and Glide
        // loads the ORIGINAL view of it.
        FileStorePath path = new FileStorePath(getIntent().getStringExtra(
                "StickerStoreDetailsActivity:image"), FileStorePath.View.ORIGINAL);
        Glide.with(this).load(FileStore.fullpath(path)).into(image);
        image.setContentDescription(stickerLibrary.getTitle());

        final View background = findViewById(R.id.v_header_background);
        // Color.parseColor throws IllegalArgumentException when the library's colour string cannot
        // be parsed, which would stop onCreate here.
        background.setBackgroundColor(Color.parseColor(stickerLibrary.getBackgroundColour()));
        // The 250 ms delay lets the header be laid out first, so getWidth and getHeight are
        // non-zero when the reveal radius is computed.
        background.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The radius is the view's diagonal, which reaches from the reveal point at corner
                // (0, 0) to the opposite corner; for 1080 by 600 px it is sqrt(1166400 + 360000),
                // about 1235.
                int widthAlone = background.getWidth() * background.getWidth();
                int heightAlone = background.getHeight() * background.getHeight();

                int biggestSide = (int) Math.sqrt(widthAlone + heightAlone);
                background.setVisibility(View.VISIBLE);

                RevealAnimation animator = CircularReveal.createCircularReveal(background, 0, 0, 0, biggestSide);

                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(350);
                animator.start();
            }
        }, 250);

        final View container = findViewById(R.id.rl_sticker_container);

        final TextView author = (TextView) findViewById(R.id.tv_sticker_author);
        author.setText(getResources().getString(R.string.sticker_store_created_by, stickerLibrary.getDescription()));

        final AppBarLayout layout = (AppBarLayout) findViewById(R.id.abl_top_container);
        layout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            // The value -1 marks the translations as not yet computed; they are worked out once,
            // on the first offset callback, when the views have been measured.
            double translationX = -1;
            double translationY = -1;
            float scaleFactor = 0.5f;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (translationX == -1) {
                    int backActionWidth = actionBar.getBackView().getMeasuredWidth();

                    // Places the container's centre at the right edge of the back button; with a
                    // back width of 144, container x 400 and width 200 it is 144 - 400 - 100 =
                    // -356.
                    translationX = (int) (backActionWidth - container.getX() - (container.getWidth() / 2));
                }

                if (translationY == -1) {
                    // Moves the container's centre to half an action bar height above the app
                    // bar's bottom; with app bar y 0 and height 600, container y 200 and height
                    // 200, and a bar height of 112, it is 600 - (300 + 56) = 244.
                    translationY = (int) (appBarLayout.getY() + appBarLayout.getHeight()
                            - (container.getY() + (container.getHeight() / 2)
                            + (getResources().getDimension(R.dimen.action_bar_default_height) / 2.0f)));
                }

                // verticalOffset is 0 when expanded and grows negative as the bar collapses, so
                // this cancels the author text's scroll and keeps it in place.
                author.setTranslationY(-verticalOffset);

                double scrollRange = appBarLayout.getHeight() -
                        getResources().getDimension(R.dimen.action_bar_default_height);

                // The linear collapse fraction runs from 0 to 1 over scrollRange; raising it to
                // 0.7 makes motion faster early, so at half collapse it is 0.5^0.7, about 0.62.
                double scrollFraction = Math.pow(-verticalOffset / scrollRange, 0.7);
                container.setTranslationX((float) (translationX * scrollFraction));
                container.setTranslationY((float) (translationY * scrollFraction));

                // Scale shrinks linearly to 1 - scaleFactor, so the container reaches half size
                // when the bar is fully collapsed.
                float scale = (float) ((scaleFactor * -verticalOffset) / scrollRange);
                container.setScaleX(1.0f - scale);
                container.setScaleY(1.0f - scale);

                // The title is pushed right by up to a third of the container's width, growing
                // linearly with the collapse.
                int padding = (int) ((-verticalOffset / scrollRange) * (container.getWidth() / 3));
                actionBar.getTitleView().setPadding(padding, 0, 0, 0);

                // Keeps the button's centre on the grid's top edge, so it sits half over the
                // header as the grid moves.
                floatingButton.getFloatingButton().setY(gridView.getY() -
                        (floatingButton.getFloatingButton().getHeight() / 2));
                // The button fades with the curved fraction and is fully transparent when the bar
                // is collapsed.
                floatingButton.getFloatingButton().setAlpha(1.0f - (float) scrollFraction * 1.0f);

                // A nearly faded button (alpha below 0.4) cannot be pressed, and neither can one
                // for a library that is already downloaded.
                if (floatingButton.getFloatingButton().getAlpha() < 0.4f || stickerLibrary.isDownloaded()) {
                    floatingButton.setButtonEnabled(false);
                } else {
                    floatingButton.setButtonEnabled(true);
                }

                // The bar's actions show once the button is almost invisible, or at any time while
                // the delete action is present.
                if (floatingButton.getFloatingButton().getAlpha() > 0.05f && !actionBar.hasAction(checkPermissionChanges())) {
                    actionBar.hideActions();
                } else {
                    actionBar.showActions();
                }
            }
        });

        gridView = (RecyclerView) findViewById(R.id.rv_grid);

        RecyclerView.LayoutManager manager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        gridView.setLayoutManager(manager);

        adapter = new StickerDetailsAdapter();
        gridView.setAdapter(adapter);

        // Each preview that PreviewLoadTask inserts fades in over 400 ms.
        RecyclerView.ItemAnimator animator = new RecyclerViewFadeAnimator();
        animator.setAddDuration(400);
        gridView.setItemAnimator(animator);

        gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                previewTask = new PreviewLoadTask(stickerLibrary.getStickers());
                // Runs on the thread pool executor rather than the default serial one, so it is
                // not queued behind other AsyncTasks.
                previewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);
    }

    /**
     * Picks one of three states: downloaded (tick, button disabled, delete action), in progress
     * when state equals 1 or the manager reports progress above 0 (cancel icon, rotating loader
     * action), or not started (download icon and action). The state argument is only ever compared
     * with 1, so the values 0, 3 and 5 behave alike. When animate is true, icon changes animate
     * and a newly added action scales in from 0 to 1 over 200 ms with an overshoot.
     */
    private void updateDownloadButton(boolean animate, int state) {
        floatingButton.setSingleButton(true);

        if (stickerLibrary.isDownloaded()) {
            if (animate) {
                floatingButton.animateDrawableChange(R.drawable.vf_ic_floater_tick,
                        R.drawable.vf_dark_green_floating_action_button, 1);
            } else {
                floatingButton.setIconResource(R.drawable.vf_ic_floater_tick);
                floatingButton.setIconBgResource(R.drawable.vf_dark_green_floating_action_button);
            }

            floatingButton.setPressListener(null);
            floatingButton.setButtonEnabled(false);
            floatingButton.getFloatingButton().setContentDescription("Downloaded");

            // remove buttons if exist
            actionBar.removeAction(startComLibService());
            actionBar.stopActionRotation(getLoaderAction());
            actionBar.removeAction(getLoaderAction());

            // if there is no other button added then add the delete button
            if (!actionBar.hasAction(checkPermissionChanges())) {
                AnimatorSet set = null;
                if (animate) {
                    set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(null, View.SCALE_X, 0f, 1f),
                            ObjectAnimator.ofFloat(null, View.SCALE_Y, 0f, 1f)
                    );
                    set.setDuration(200L);
                    set.setInterpolator(new OvershootInterpolator());
                }

                actionBar.addAction(checkPermissionChanges(), set);
            }

            // When downloaded, the actions always show, since the delete option lives only in the
            // bar.
            actionBar.showActions();
        } else {
            // A library that is not downloaded keeps no delete action.
            actionBar.removeAction(checkPermissionChanges());

            floatingButton.setButtonEnabled(true);

            // check if the library is in download progress
            if (state == 1 ||
                    StickerManager.getInstance().getLibraryDownloadProgress(stickerLibrary.getId()) > 0) {

                if (animate) {
                    floatingButton.animateDrawableChange(R.drawable.vf_ic_floater_cancel, R.drawable.vf_red_floating_action_button,
                            1);
                } else {
                    floatingButton.setIconResource(R.drawable.vf_ic_floater_cancel);
                    floatingButton.setIconBgResource(R.drawable.vf_red_floating_action_button);
                }

                // After cancelling, the refresh passes 5, which is not 1, so the cancel branch is
                // left only once the manager's progress reads 0.
                floatingButton.setPressListener(new FloatingActionButton.PressListener() {
                    @Override
                    public void onPressed() {
                        StickerManager.getInstance().cancelDownloadLibrary(stickerLibrary);
                        updateDownloadButton(true, 5);
                    }
                });

                floatingButton.getFloatingButton().setContentDescription("Downloading");

                // The loader is added and set rotating only once; later calls during the same
                // download skip this block.
                if (!actionBar.hasAction(getLoaderAction())) {
                    actionBar.removeAction(startComLibService());

                    AnimatorSet set = null;
                    if (animate) {
                        set = new AnimatorSet();
                        set.playTogether(
                                ObjectAnimator.ofFloat(null, View.SCALE_X, 0f, 1f),
                                ObjectAnimator.ofFloat(null, View.SCALE_Y, 0f, 1f)
                        );
                        set.setDuration(200L);
                        set.setInterpolator(new OvershootInterpolator());
                    }

                    actionBar.addAction(getLoaderAction(), set);
                    actionBar.startActionRotation(getLoaderAction());
                }
            } else {
                if (animate) {
                    floatingButton.animateDrawableChange(R.drawable.vf_ic_floater_download, R.drawable.vf_red_floating_action_button,
                            1);
                } else {
                    floatingButton.setIconResource(R.drawable.vf_ic_floater_download);
                    floatingButton.setIconBgResource(R.drawable.vf_red_floating_action_button);
                }

                // Pressing starts the download and swaps to the cancel icon straight away, without
                // waiting for a state callback; the listener then replaces itself with the cancel
                // listener.
                floatingButton.setPressListener(new FloatingActionButton.PressListener() {
                    @Override
                    public void onPressed() {
                        StickerManager.getInstance().downloadLibrary(stickerLibrary);
                        floatingButton.animateDrawableChange(R.drawable.vf_ic_floater_cancel, R.drawable.vf_red_floating_action_button,
                                0);

                        floatingButton.setPressListener(new FloatingActionButton.PressListener() {
                            @Override
                            public void onPressed() {
                                StickerManager.getInstance().cancelDownloadLibrary(stickerLibrary);
                                updateDownloadButton(true, 5);
                            }
                        });
                    }
                });

                // Hides any progress that onDownloadProgress left on the button from an earlier
                // download.
                floatingButton.hideProgress(true);

                floatingButton.getFloatingButton().setContentDescription("Download");

                if (!actionBar.hasAction(startComLibService())) {
                    actionBar.stopActionRotation(getLoaderAction());
                    actionBar.removeAction(getLoaderAction());

                    AnimatorSet set = null;
                    if (animate) {
                        set = new AnimatorSet();
                        set.playTogether(
                                ObjectAnimator.ofFloat(null, View.SCALE_X, 0f, 1f),
                                ObjectAnimator.ofFloat(null, View.SCALE_Y, 0f, 1f)
                        );
                        set.setDuration(200L);
                        set.setInterpolator(new OvershootInterpolator());
                    }

                    actionBar.addAction(startComLibService(), set);
                }
            }

            // Uses the same 0.05 alpha threshold as the offset listener, so the download or loader
            // action is shown in the bar only while the floating button is almost invisible.
            if (floatingButton.getFloatingButton().getAlpha() > 0.05f) {
                actionBar.hideActions();
            } else {
                actionBar.showActions();
            }
        }
    }

    /**
     * Sets up the transparent action bar with the library title in white and a back button that
     * calls onBackPressed; this is also where the actionBar field is assigned.
     */
    private void initPermissionState() {
        actionBar = (ActionBar) findViewById(R.id.ab_actionbar);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(stickerLibrary.getTitle());
        actionBar.setTitleColor(
                ContextCompat.getColor(StickerStoreDetailsActivity.this, R.color.white));
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setBackIcon(AppContextHolder.getAttributeId(R.attr.actionBarGalleryBackIconWhite));
        actionBar.setBackgroundResource(R.color.transparent);
        actionBar.hideStatusRollout(false, null, null);
        actionBar.showLineBelow(false);

        actionBar.setBackAction(new IAction() {
            @Override
            public int getDrawable() {
                // 0 means no drawable here; the back icon is supplied separately through
                // setBackIcon.
                return 0;
            }

            @Override
            public void performAction(View v) {
                onBackPressed();
            }
        });
    }

    // ----------------------------------------------------------------------------------------
    // [INTERFACE] StickerLibraryDownloadListener
    // ----------------------------------------------------------------------------------------

    @Override
    public void onSickerLibraryDownloadComplete(final String downloadedLibraryId, boolean completeState) {
        // Only this screen's library is handled, and completeState is not read; the library is
        // fetched again so updateDownloadButton sees the new download flag.
        if (downloadedLibraryId.equals(stickerLibrary.getId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stickerLibrary = StickerManager.getInstance().getStickerLibrary(downloadedLibraryId);
                    updateDownloadButton(true, 3);
                }
            });
        }
    }

    @Override
    public void onDownloadStateChange(final String downloadedLibraryId, final int state) {
        if (!downloadedLibraryId.equals(stickerLibrary.getId())) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // States 2 and 4 refresh the button and show an error toast, 0 refreshes it and
                // shows an unable-to-download toast, 1 refreshes into the in-progress branch, and
                // any other value does nothing.
                switch (state) {
                    case 2:
                    case 4:
                        updateDownloadButton(true, state);
                        Toast.makeText(
                                StickerStoreDetailsActivity.this,
                                getString(R.string.store_error_occured),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 0:
                        updateDownloadButton(true, state);
                        Toast.makeText(
                                StickerStoreDetailsActivity.this,
                                getString(R.string.store_unable_to_download),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        updateDownloadButton(true, state);
                        break;
                }
            }
        });
    }

    @Override
    public void onDownloadProgress(String id, final float progress) {
        if (id.equals(stickerLibrary.getId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The cast truncates, so a progress of 42.9 shows as 42.
                    floatingButton.setProgress((int) progress);

                    // while the download is in progress, offer the cancel option
                    if (progress > 0 && progress < 100) {
                        floatingButton.setIconResource(R.drawable.vf_ic_floater_cancel);
                        floatingButton.setIconBgResource(R.drawable.vf_red_floating_action_button);

                        floatingButton.setPressListener(new FloatingActionButton.PressListener() {
                            @Override
                            public void onPressed() {
                                StickerManager.getInstance().cancelDownloadLibrary(stickerLibrary);
                                updateDownloadButton(true, 5);
                            }
                        });
                    }
                }
            });
        }
    }

    // ====================================================================================================================
    // Actions Handlers
    // ====================================================================================================================

    private IAction checkPermissionChanges() {
        // The delete action marks the library as not downloaded, returns its id to the caller with
        // RESULT_OK, and leaves the screen.
        if (deleteAction == null) {
            deleteAction = new IAction() {
                @Override
                public int getDrawable() {
                    return R.drawable.vf_ic_delete_white;
                }

                @Override
                public void performAction(View v) {
                    StickerManager.getInstance().setLibraryDownloaded(stickerLibrary, false);

                    Intent intent = new Intent();
                    intent.putExtra("com.ixvoza.messaging.intent.extra.STICKER_LIBRARY",
                            stickerLibrary.getId());
                    setResult(RESULT_OK, intent);

                    onBackPressed();
                }
            };
        }

        return deleteAction;
    }

    /**
     * An action to start the library download
     *
     * @return the action to download the library
     */
    private IAction startComLibService() {
        // The same download step as the floating button, offered in the action bar while the
        // button is faded out.
        if (downloadAction == null) {
            downloadAction = new IAction() {
                @Override
                public int getDrawable() {
                    return R.drawable.vf_ic_floater_download;
                }

                @Override
                public void performAction(View v) {
                    StickerManager.getInstance().downloadLibrary(stickerLibrary);
                }
            };
        }

        return downloadAction;
    }

    /**
     * An action shown while the library is downloading
     *
     * @return the loader action
     */
    private IAction getLoaderAction() {
        // Placeholder that the bar rotates while a download runs; pressing it does nothing.
        if (loaderAction == null) {
            loaderAction = new IAction() {
                @Override
                public int getDrawable() {
                    return R.drawable.loader_btn;
                }

                @Override
                public void performAction(View v) {
                    /* no-op */
                }
            };
        }

        return loaderAction;
    }

    /**
     * Each Emoticon in the list is cast to Sticker, so the list must hold only Sticker instances
     * or the cast throws. A preview is fetched when its file is missing or the manager reports
     * that the library's previews need an update. Each sticker is then posted to the UI thread and
     * appended to the grid.
     */
    private class PreviewLoadTask extends AsyncTask<Void, Void, Void> {

        private List<Emoticon> emoticons;

        public PreviewLoadTask(List<Emoticon> emoticons) {
            this.emoticons = emoticons;
        }

        @Override
        protected Void doInBackground(Void... emoticonsArray) {
            for (final Emoticon emoticon : emoticons) {
                if (isCancelled()) {
                    return null;
                }

                // FileStore.exists is checked against the sticker's preview URL in its ORIGINAL
                // view, the same form the header image uses.
                if (!FileStore.exists(new FileStorePath(((Sticker) emoticon).getPreviewUrl(),
                        FileStorePath.View.ORIGINAL))
                        || StickerManager.getInstance().previewsRequireUpdate(stickerLibrary)) {
                    StickerManager.getInstance().storeStickerPreview(
                            (Sticker) emoticon, true, true);
                }

                // Each sticker is posted as soon as its preview is handled, so the grid fills one
                // cell at a time; hiding the spinner again on later posts changes nothing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgress.setVisibility(View.GONE);

                        adapter.getItems().add(emoticon);

                        adapter.notifyItemInserted(adapter.getItems().size() - 1);
                    }
                });
            }

            // Reached only when the loop was not cancelled; a cancelled run returns earlier and
            // leaves the preview version as it was.
            StickerManager.getInstance().updatePreviewsVersion(stickerLibrary);

            return null;
        }
    }
}
