/*
 * Shows a three-column grid of the sticker libraries that StickerManager lists and whose
 * thumbnails exist in FileStore, with featured libraries first. On creation the activity registers
 * as the manager's download listener and builds the list on a background task. It then inserts the
 * list and asks the manager for a forced store reload. When the manager reports completion, the
 * grid is rebuilt on the UI thread. The action bar slides with scrolling and snaps when scrolling
 * stops, and a "my stickers" action is shown only while downloaded libraries exist.
 */
package com.calmetra.wmc.store.ui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.RecyclerViewSlideAnimator;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.emoticons.StickerLibrariesDownloadListener;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity that shows one list with all available Stickers to be downloaded
 */
public class StickerStoreActivity extends AbstractFragActivity implements StickerLibrariesDownloadListener
{
    /**
     * Its item list is changed in two ways: addLibraries appends to it, and setItems replaces it
     * in the completion callback and in onActivityResult.
     */
    private com.calmetra.wmc.store.ui.StickerStoreAdapter      adapter;
    private SwipeRefreshLayout                               refreshLayout;
    private RecyclerView                                     recyclerView;
    private ActionBar                                        actionBar;
    /**
     * Created once by getMyStickersAction, so every add, remove and hasAction call on the action
     * bar receives this same object.
     */
    private IAction myStickersAction;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Pairs with the reverse transition in finish().
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_store_activity);
        // Stays registered until onDestroy, so until then the manager can call back into this
        // activity.
        StickerManager.getInstance().addOnLibrariesDownloadListener(this);
        initViews();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes the registration from onCreate so the manager stops calling back into a destroyed
        // activity.
        StickerManager.getInstance().removeOnLibrariesDownloadListener(this);
        if (recyclerView != null)
        {
            recyclerView.clearOnScrollListeners();
        }
        if (adapter != null)
        {
            adapter.destroy();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (actionBar != null)
        {
            // Syncs the action with downloads that may have changed while another screen was on
            // top. The add happens only when the bar holds no actions, so the action is not added
            // twice.
            if (StickerManager.getInstance().getDownloadedStickerLibraries().size() == 0)
            {
                actionBar.removeAction(getMyStickersAction());
            }
            else if (actionBar.getActionsNumber() == 0)
            {
                actionBar.addAction(getMyStickersAction());
            }
        }
        if (adapter != null)
        {
            // Rebinds every card so each one shows the current download state.
            adapter.notifyDataSetChanged();
        }

        // onPause turned the spinner off, so it is turned back on here if the manager is still in
        // download state 1.
        if (StickerManager.getInstance().getDownloadState() == 1)
        {
            setRefreshing(true);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // onResume restores the spinner when state 1 still holds.
        setRefreshing(false);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Applied after super.finish so the closing animation mirrors the opening one.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * Initialize all user interface views.
     */
    private void initViews()
    {

        initActionBar();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sfl_refresh);
        // Disables the pull gesture, so the spinner is driven only by setRefreshing.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.vf_red_live);
        // The spinner's end position is the action bar height plus the main dimension, which keeps
        // it below the action bar laid over the grid.
        refreshLayout.setProgressViewOffset(false, 0, (int) (getResources().getDimension(R.dimen.action_bar_default_height) + getResources().getDimension(R.dimen.vf_dim_main)));
        recyclerView = (RecyclerView) findViewById(R.id.rv_grid);
        // Three columns, scrolling vertically, not reversed.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new com.calmetra.wmc.store.ui.StickerStoreAdapter(this);
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator animator = new RecyclerViewSlideAnimator();
        // 400 ms slide for the notifyItemInserted calls made in addLibraries.
        animator.setAddDuration(400);
        recyclerView.setItemAnimator(animator);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    snapActionBar();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                float oldY = actionBar.getTranslationY();
                // Moves the bar opposite to the scroll delta, clamped to the range from minus its
                // height to 0. Example with height 100 and translation -30: dy 50 gives -80, dy
                // 200 gives -230 which is clamped to -100, and dy -50 gives 20 which is clamped to
                // 0.
                float newY = actionBar.getTranslationY() + dy * -1;
                newY = newY > 0 ? 0 : newY;
                newY = newY < actionBar.getHeight() * -1 ? actionBar.getHeight() * -1 : newY;
                ObjectAnimator hideAnim = ObjectAnimator.ofFloat(actionBar, "translationY", oldY, newY);
                // A zero duration applies the new position at once on each scroll event.
                hideAnim.setDuration(0);
                hideAnim.start();
            }
        });

        // Builds the list off the UI thread on the pool executor; the task then inserts the items
        // and starts the server refresh.
        new LoadStickersTask().executeOnExecutor(CompatAsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void snapActionBar()
    {
        // Snap the action bar to fully shown or fully hidden
        final float snap = actionBar.getTranslationY() * -1 < actionBar.getHeight() / 2 ? 0 : actionBar.getHeight() * -1;
        // The bar is shown fully when less than half of its height is hidden, and hidden fully
        // otherwise. With height 100, a translation of -40 gives 40 < 50 and snaps to 0, while -60
        // snaps to -100. getHeight() / 2 is integer division, so a height of 101 compares against
        // 50.
        ObjectAnimator hideAnim = ObjectAnimator.ofFloat(actionBar, "translationY", actionBar.getTranslationY(), snap);
        // Unlike onScrolled, this move is animated over 350 ms.
        hideAnim.setDuration(350);
        hideAnim.start();
    }

    /**
     * Initializes the action bar
     */
    private void initActionBar()
    {
        actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setTitle(getString(R.string.stickers_store_title));
        actionBar.hideStatusRollout(false, null, null);
        actionBar.showLineBelow(true);
        actionBar.setBackIcon(AppContextHolder.getAttributeId(R.attr.actionBarBackIcon));

        actionBar.setBackAction(new IAction()
        {
            @Override
            public int getDrawable()
            {
                return 0;
            }

            @Override
            public void performAction(View view)
            {
                setIgnorePauseApplication(true);
                StickerStoreActivity.this.finish();
            }
        });

        // The "my stickers" action starts hidden when nothing has been downloaded yet; onResume
        // and the completion callback keep it in sync later.
        if (StickerManager.getInstance().getDownloadedStickerLibraries().size() > 0)
        {
            actionBar.addAction(getMyStickersAction());
        }
    }

    private List<StickerLibrary> buildLibraryList()
    {
        // The result is featured libraries first, then the rest, each group keeping the manager's
        // matrix order.
        List<StickerLibrary> tempList = new CopyOnWriteArrayList<StickerLibrary>();
        List<StickerLibrary> featuredList = new ArrayList<StickerLibrary>();
        List<StickerLibrary> normalList = new ArrayList<StickerLibrary>();
        for (final StickerLibrary library : StickerManager.getInstance().getStickersMatrix())
        {
            // Libraries whose thumbnail file is missing from the file store are left out. Example:
            // matrix [A featured, B, C featured], all with thumbnails, gives [A, C, B]; if B's
            // thumbnail is missing, it gives [A, C].
            if (FileStore.exists(new FileStorePath(library.getThumbnailStore())))
            {
                if (library.isFeatured())
                    featuredList.add(library);
                else
                    normalList.add(library);
            }
        }

        tempList.addAll(featuredList);
        tempList.addAll(normalList);
        return tempList;
    }

    private void addLibraries(List<StickerLibrary> library, boolean fromServer)
    {

        // Stop refreshing after 750ms if coming from server
        if (fromServer && refreshLayout != null)
        {
            // When the list came from the server, the spinner stays visible for 750 ms more before
            // it is stopped.
            refreshLayout.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setRefreshing(false);
                }
            }, 750);
        }

        // Push all libraries to the adapter
        for (int i = 0; i < library.size(); i++)
        {
            // Position i equals the adapter position only if the adapter list was empty
            // beforehand. Both callers ensure this: the completion callback clears it first, and
            // the task adds only when it is empty.
            adapter.getItems().add(library.get(i));
            adapter.notifyItemInserted(i);
        }

        View emptyView = findViewById(R.id.tv_no_stickers);
        if (emptyView != null)
        {
            // The empty-state text is shown exactly when the list passed in has no libraries.
            emptyView.setVisibility(library.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStickerLibrariesDownloadComplete(boolean downloaded)
    {
        // The rebuild is posted to the UI thread, the only thread that may touch the adapter and
        // views.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Starts from an empty list, so no stale entries remain and addLibraries' insert
                // positions begin at 0.
                adapter.setItems(new ArrayList<StickerLibrary>());
                addLibraries(buildLibraryList(), true);
                // Removing the action and then re-adding it only when downloads exist leaves at
                // most one copy on the bar.
                actionBar.removeAction(getMyStickersAction());
                if (StickerManager.getInstance().getDownloadedStickerLibraries().size() > 0)
                {
                    actionBar.addAction(getMyStickersAction());
                }
            }
        });
    }

    @Override
    public void onDownloadStateChange(int state)
    {
        // States 0, 2 and 4 stop the spinner; any other state leaves it as it is.
        switch (state)
        {
            case 0:
            case 2:
            case 4:
            {
                setRefreshing(false);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result carrying a library id shows a snackbar naming that library. Its undo marks the
        // library as downloaded again and restores the "my stickers" action if it is missing.
        if (data != null && data.hasExtra("com.ixvoza.messaging.intent.extra.STICKER_LIBRARY"))
        {
            String id = data.getStringExtra("com.ixvoza.messaging.intent.extra.STICKER_LIBRARY");
            final StickerLibrary library = StickerManager.getInstance().getStickerLibrary(id);
            if (library != null)
            {
                Snackbar.make(findViewById(R.id.cl_wrapper), getString(R.string.sticker_store_item_deleted, library.getTitle()), Snackbar.LENGTH_LONG).setAction(R.string.undo, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Clears the click listener of the clicked view, so repeated taps do not
                        // run the undo again.
                        view.setOnClickListener(null);
                        StickerManager.getInstance().setLibraryDownloaded(library, true);
                        if (actionBar != null && !actionBar.hasAction(getMyStickersAction()))
                        {
                            actionBar.addAction(getMyStickersAction());
                        }
                        adapter.notifyDataSetChanged();
                    }
                }).show();
            }
        }
        // The list is rebuilt from the manager after every result, whether or not the extra was
        // present.
        adapter.setItems(buildLibraryList());
        adapter.notifyDataSetChanged();
    }

    /**
     * Refresh the library list, making a request to the server
     */
    private void refreshStickers()
    {
        // The store is asked only when there is IP connectivity. Otherwise a snackbar offers a
        // retry that calls this method again.
        if (PlatformService.getInstance().network().isIPNetworkConnected())
        {
            setRefreshing(true);

            // force update
            StickerManager.getInstance().setForceLibrariesUpdate(true);
            StickerManager.getInstance().loadStickersFromStore();
        }
        else
        {
            Snackbar.make(findViewById(R.id.cl_wrapper), getString(R.string.store_rollout_no_connection), Snackbar.LENGTH_LONG).setAction(R.string.store_rollout_try_again, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    refreshStickers();
                }
            }).show();
            // No request was started, so the spinner that the task's onPreExecute turned on is
            // stopped.
            setRefreshing(false);
        }
    }

    /**
     * Sets the refreshing status
     *
     * @param refresh {@code true} if the main layout must be in refreshing mode, {@code false}
     *                otherwise
     */
    private void setRefreshing(final boolean refresh)
    {
        if (refreshLayout != null)
        {
            // View.post runs the runnable on the UI thread, so callers on any thread, including
            // the listener callbacks, may use this method.
            refreshLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (refreshLayout != null)
                    {
                        refreshLayout.setRefreshing(refresh);
                    }
                }
            });
        }
    }

    /**
     * Returns the action bar action that opens the list with the downloaded sticker packs
     */
    private IAction getMyStickersAction()
    {
        // Built lazily on first use and then reused.
        if (myStickersAction == null)
        {
            myStickersAction = new IAction()
            {
                @Override
                public int getDrawable()
                {
                    return R.drawable.vf_ic_menu_my_sticker;
                }

                @Override
                public void performAction(View view)
                {
                    Intent intent = new Intent(StickerStoreActivity.this, StickerStoreListActivity.class);
                    startActivity(intent);
                    // Same opening transition that this activity uses for itself in onCreate.
                    StickerStoreActivity.this.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                }
            };
        }
        return myStickersAction;
    }

    /**
     * Builds the library list in the background, inserts it into the grid no earlier than 250 ms
     * after the build started, then starts a forced server refresh.
     */
    private class LoadStickersTask extends CompatAsyncTask<Void, Void, List<StickerLibrary>>
    {
        /**
         * Set at the start of doInBackground and read in onPostExecute to measure how long the
         * build took.
         */
        long startTime;

        @Override
        protected void onPreExecute()
        {
            // Show the refresh indicator
            setRefreshing(true);
        }

        @Override
        protected List<StickerLibrary> doInBackground(Void... params)
        {
            startTime = System.currentTimeMillis();
            return buildLibraryList();
        }

        @Override
        protected void onPostExecute(final List<StickerLibrary> library)
        {
            // The server refresh below is started whenever the views exist, even when the local
            // list was not inserted.
            if (recyclerView != null && adapter != null)
            {
                // Add the libraries unless a download is running and the list is empty
                if (StickerManager.getInstance().getDownloadState() != 1 || !library.isEmpty())
                {
                    // Delay the insertion when the task finished within 250 ms
                    long elapsedTimeInMs = System.currentTimeMillis() - startTime;
                    // Example: a build that took 100 ms is inserted after a further 150 ms, about
                    // 250 ms after the start; one that took 300 ms is inserted immediately.
                    if (elapsedTimeInMs > 250)
                    {
                        // The refresh may already have listed the server's libraries
                        if (adapter.getItems().isEmpty())
                        {
                            addLibraries(library, false);
                        }
                    }
                    else
                    {
                        // The delay is 250 minus the elapsed time, so it is always between 0 and
                        // 250 ms.
                        recyclerView.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The refresh started below may have listed the server's libraries first
                                if (adapter != null && adapter.getItems().isEmpty())
                                {
                                    addLibraries(library, false);
                                }
                            }
                        }, 250 - elapsedTimeInMs);

                    }
                }
                // Download
                refreshStickers();
            }
        }
    }
}
