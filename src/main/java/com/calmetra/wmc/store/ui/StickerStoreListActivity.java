/*
 * Lists the user's downloaded sticker libraries in their saved order and lets the user reorder
 * them by dragging, then saves the new order on a background thread when the drag ends. The
 * adapter's item list holds the current order: drags rearrange it in place and libraries that
 * finish downloading are appended to it. The download listener stays registered from onCreate to
 * onDestroy, so downloads that complete while this screen is open, even in the background, reach
 * the list. finish is overridden so every exit, including the back action, uses the same
 * transition.
 */
package com.calmetra.wmc.store.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.database.adapters.StickerLibraryAdapter;
import com.calmetra.wmc.emoticons.StickerLibraryDownloadListener;
import com.calmetra.wmc.emoticons.StickerManager;

/**
 * Activity responsible to display the user's downloaded libraries
 */
public class StickerStoreListActivity extends AbstractFragActivity implements StickerLibraryDownloadListener {

    /**
     * Its getItems() list is changed directly by onMove and by download callbacks, and its
     * positions are the order that gets saved.
     */
    private StickerLibraryEditAdapter adapter;

    // ==================================
    // Override AbstractFragActivity
    // ==================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sticker_store_list_activity);

        showMultipleClientsDialogIfNeeded();

        // Registered after the adapter exists, because the completion callback reads it.
        StickerManager.getInstance().addOnLibraryDownloadListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        StickerManager.getInstance().removeOnLibraryDownloadListener(this);
    }


    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, so the back action and any other exit use the same animation pair.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    private void showMultipleClientsDialogIfNeeded() {
        initPermissionState();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_library_list);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(manager);

        // Only vertical dragging is allowed and swipe flags are 0; long-press dragging is off, so
        // a drag starts only through an explicit startDrag on the helper that is passed to the
        // adapter.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder dest) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = dest.getAdapterPosition();
                boolean moved = false;

                if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION) {
                    // Remove then insert moves one item; from 0 to 2 in [A, B, C, D] it gives [B,
                    // C, D] and then [B, C, A, D]. NO_POSITION appears while an adapter update is
                    // pending, and then the move is refused.
                    StickerLibrary library = adapter.getItems().remove(fromPosition);
                    adapter.getItems().add(toPosition, library);
                    adapter.notifyItemMoved(fromPosition, toPosition);

                    moved = true;
                }

                return moved;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // nothing to do here
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);

                // Idle means the drag has ended, including one that moved nothing. The snapshot
                // keeps the background loop off the live list, which the UI thread may still
                // change. Each library's order becomes its index, and a failure on one entry is
                // logged and does not stop the others.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    final List<StickerLibrary> snapshot = new ArrayList<StickerLibrary>(adapter.getItems());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < snapshot.size(); i++) {
                                StickerLibrary entry = snapshot.get(i);

                                try {
                                    entry.setOrder(i);

                                    StickerLibraryAdapter.getInstance().update(entry);

                                    StickerManager.getInstance().updateStickerLibrariesOrder();
                                } catch (IllegalStateException e) {
                                    Logger.debug("StickerStoreListActivity", "Unable to updateItemOrder for library=" +
                                            entry.getId());
                                }
                            }
                        }
                    }).start();
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The starting rows come from the manager already sorted, so index i matches the order
        // saved for each entry.
        adapter = new StickerLibraryEditAdapter(this, StickerManager.getInstance().getOrderedDownloadedStickerLibraries(), itemTouchHelper);
        recyclerView.setAdapter(adapter);

        TextView hintText = (TextView) findViewById(R.id.tv_store_edit_hint);
        // The tip string is HTML and is rendered through Html.fromHtml.
        hintText.setText(Html.fromHtml(getString(R.string.store_rearrange_stickers_tip)));
    }

    /**
     * Configures the bar with the "my stickers" title, a divider line, and a back action that
     * finishes this activity.
     */
    private void initPermissionState() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setTitle(getString(R.string.stickers_store_my_stickers_title));
        actionBar.hideStatusRollout(false, null, null);
        actionBar.showLineBelow(true);
        actionBar.setBackIcon(AppContextHolder.getAttributeId(R.attr.actionBarBackIcon));
        actionBar.setBackAction(new IAction() {
            @Override
            public int getDrawable() {
                return 0;
            }

            @Override
            public void performAction(View v) {
                StickerStoreListActivity.this.finish();
            }
        });
    }

    // ----------------------------------------------------------------------------------------
    // [INTERFACE] StickerLibraryDownloadListener
    // ----------------------------------------------------------------------------------------

    @Override
    public void onSickerLibraryDownloadComplete(final String downloadedLibraryId, boolean completeState) {
        // Fires for any library id and ignores completeState; the library is appended at the end
        // only if its id is not already listed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (StickerLibrary library : adapter.getItems()) {
                    if (library.getId().equals(downloadedLibraryId)) {
                        return;
                    }
                }
                adapter.getItems().add(StickerManager.getInstance().getStickerLibrary(downloadedLibraryId));
                adapter.notifyItemInserted(adapter.getItemCount() - 1);
            }
        });
    }

    /**
     * State changes and progress do not affect this list, so these two callbacks are empty.
     */
    @Override
    public void onDownloadStateChange(final String downloadedLibraryId, final int state) {
    }

    @Override
    public void onDownloadProgress(String downloadedLibraryId, final float progress) {
    }
}
