/*
 * Builds one page of a shared-content view that shows a chat's audio items in a three-column
 * staggered grid, with a row of shortcut buttons and an empty-state panel. The constructor only
 * stores state. instantiateItem inflates the layout, wires the grid, adapter and scroll listener,
 * and adds the view to the container; the other methods act on the views it creates. New item
 * lists arrive through onShareMediaAudioChangeListener. refresh, setRecyclerViewSwipeEnabled and
 * onSharedMediaReady update the built views in place.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.components.NoSwipeRecyclerView;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.List;

/**
 * This class manages the page where the audios are shown in the list.
 * An audio page has:
 *    -> A recycler view with a grid that shows audios;
 *    -> A linear layout with shortcut buttons (audio);
 *    -> A relative layout with empty state.
 */
public class AudioMediaPage extends SharedMediaPage {

  /**
   * Assigned only in instantiateItem, so it is null before then; refresh and
   * setRecyclerViewSwipeEnabled check for that.
   */
  private SharedMediaSeparatorAdapter audioAdapter;
  private NoSwipeRecyclerView recyclerView;
  private RelativeLayout emptyWrapper;
  private LinearLayout buttonsWrapper;
  private TextView emptyMessageView;
  private List<SharedContentItem> items;
  /**
   * Holds the last flag given to setRecyclerViewSwipeEnabled, so a view built later starts with
   * it; the same flag also sets the adapter's click enablement.
   */
  private boolean swipeEnabled;

  public AudioMediaPage(Activity activity, ImageDiskCache mediaStorage, ShareContentListener listener, URI chatUri,
                        List<SharedContentItem> items,
                        boolean swipeEnabled, String emptyMessageArg, boolean hideButtons, boolean sharedMediaReady) {
    super(activity, mediaStorage, listener, chatUri, hideButtons, sharedMediaReady);
    this.items = items;
    this.swipeEnabled = swipeEnabled;
    this.emptyMessageArg = emptyMessageArg;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Inflated with attachToRoot false, so the page is added to the container only at the end,
    // after everything is wired.
    View audioView = layoutInflater.inflate(R.layout.shared_media_audio_page, container, false);
    buttonsWrapper = (LinearLayout) audioView.findViewById(R.id.rl_buttons_wrapper);
    if (hideButtons) {
      buttonsWrapper.setVisibility(View.GONE);
    } else {
      buttonsWrapper.setVisibility(View.VISIBLE);
    }
    recyclerView = (NoSwipeRecyclerView) audioView.findViewById(R.id.rv_grid);
    emptyWrapper = (RelativeLayout) audioView.findViewById(R.id.rl_empty_wrapper);
    ImageView audioIconView = (ImageView) audioView.findViewById(R.id.iv_audio);
    emptyMessageView = (TextView) audioView.findViewById(R.id.tv_empty_message);
    audioIconView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareListener.starShare(10);
      }
    });
    // Must come after the findViewById calls above, because updateEmptyMessage writes to
    // buttonsWrapper and emptyMessageView.
    updateEmptyMessage();
    recyclerView.setHasFixedSize(false);
    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setSwipeEnabled(swipeEnabled);
    audioAdapter = new SharedMediaSeparatorAdapter(activity, items);
    audioAdapter.setClickEnabled(swipeEnabled);
    recyclerView.setAdapter(audioAdapter);
    // Passes true to mediaStorage.setPauseWork while the grid is dragging or settling, and false
    // once it is idle. A null mediaStorage skips both calls.
    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          if (AudioMediaPage.this.mediaStorage != null) {
            AudioMediaPage.this.mediaStorage.setPauseWork(false);
          }
        } else {
          if (AudioMediaPage.this.mediaStorage != null) {
            AudioMediaPage.this.mediaStorage.setPauseWork(true);
          }
        }
      }
    });
    // Runs after the adapter is attached, so the grid's first visibility matches the initial items
    // list.
    updateEmptyState();
    audioView.setTag(position);
    container.addView(audioView);
    return audioView;
  }

  @Override
  public void destroyItem() {
    activity = null;
  }

  @Override
  public void refresh() {
    if (audioAdapter != null) {
      audioAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void setRecyclerViewSwipeEnabled(boolean enabled) {
    swipeEnabled = enabled;
    if (recyclerView != null) {
      recyclerView.setSwipeEnabled(enabled);
    }
    if (audioAdapter != null) {
      audioAdapter.setClickEnabled(enabled);
    }
  }

  /**
   * Schedules a full rebind 200 ms later on the grid's message queue. Nothing is scheduled before
   * instantiateItem, and the runnable checks the adapter again when it fires.
   */
  public void onOrientationChanged() {
    if (recyclerView != null) {
      recyclerView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (audioAdapter != null) {
            audioAdapter.notifyDataSetChanged();
          }
        }
      }, 200);
    }
  }

  /**
   * Requires instantiateItem to have run, since audioAdapter and the views are assigned there. The
   * new list replaces both the page's reference and the adapter's, then the empty state is
   * recomputed.
   */
  public void onShareMediaAudioChangeListener(List<SharedContentItem> items) {
    this.items = items;
    audioAdapter.setItems(items);
    updateEmptyState();
  }

  /**
   * Switches the two views in opposite directions: zero items shows emptyWrapper and sets the grid
   * to GONE; any item reverses this.
   */
  private void updateEmptyState() {
    if (items.size() == 0) {
      emptyWrapper.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    } else {
      emptyWrapper.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * First sets the buttons from hideButtons, then a missing storage permission overrides that with
   * INVISIBLE, which hides them but keeps their space. Otherwise the text is the loading text
   * until shared media is ready. Once ready, it is the general empty text if buttons are hidden,
   * or else the audio text formatted with emptyMessageArg. Example: permission granted,
   * hideButtons false, not ready gives visible buttons over the loading text.
   */
  private void updateEmptyMessage() {
    if (hideButtons) {
      buttonsWrapper.setVisibility(View.GONE);
    } else {
      buttonsWrapper.setVisibility(View.VISIBLE);
    }
    if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
      emptyMessageView.setText(activity.getString(R.string.permission_denied_shared_media));
      buttonsWrapper.setVisibility(View.INVISIBLE);
    } else {
      if (sharedMediaReady) {
        if (hideButtons) {
          emptyMessageView.setText(activity.getString(R.string.shared_media_all_empty_message));
        } else {
          emptyMessageView.setText(activity.getString(R.string.shared_media_audio_empty_message, new Object[]{emptyMessageArg}));
        }
      } else {
        emptyMessageView.setText(R.string.loading);
      }
    }
  }

  @Override
  public void onSharedMediaReady() {
    sharedMediaReady = true;
    if (buttonsWrapper != null && emptyMessageView != null && activity != null) {
      updateEmptyMessage();
    }
  }

  @Override
  public boolean canScrollUp() {
    return recyclerView != null && recyclerView.getVisibility() == View.VISIBLE && recyclerView.canScrollVertically(-1);
  }
}
