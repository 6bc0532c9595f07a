/*
 * Drives a ViewPager of up to six shared-media tabs that all read from one SharedMediaController,
 * which the constructor creates, binds to the URI and call id, and subscribes this adapter to.
 * Each tab page is built lazily in instantiateItem and kept in the pages array until destroyItem
 * clears its slot. Controller change events are sent on the UI thread to whichever page is alive
 * for that tab. With no call id the call tab is left out, and adapter indexes shift by one against
 * the fixed display numbering 0 to 5 used in the switches and callbacks. Deletion, selection and
 * history calls are passed straight through to the controller.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.List;

/**
 * Pager adapter used for viewing the shared media (call, all, images, videos, audios and locations)
 */
public class SharedContentPagerAdapter extends PagerAdapter implements SharedMediaController.SharedMediaChangeListener {

    // Activity
    private Activity activity;
    // Media preloading manager
    private ImageDiskCache mediaCache;
    // Shared media contents
    private SharedMediaController sharedMediaModel;
    // Shared media callbacks
    private ShareContentListener shareListener;
    // URI
    private URI uri;
    // Shared media change listener
    private SharedMediaController.SharedMediaChangeListener listener;
    // One page per tab
    private SharedMediaPage[] pages = new SharedMediaPage[getNumberOfPages()];
    /**
     * Kept so that pages created later start with the current swipe setting, not only the pages
     * alive when the setter ran.
     */
    private boolean recyclerViewSwipeEnabled;
    /**
     * True only when a call id was given; it sets the tab count and the shift between adapter and
     * display positions.
     */
    private boolean includesCallTab;
    /**
     * Handed to the image, video, audio and location pages; the call and All pages do not receive
     * it.
     */
    private boolean callEnabled;
    // Conversation identifier
    private String conversationId;

    /**
     * Total tabs including the call tab; the pages array is sized from it, and getCount subtracts
     * one when there is no call tab.
     */
    public int getNumberOfPages() {
        return 6;
    }

    /**
     * Constructor.
     *
     * @param activity           Activity
     * @param mediaCache         Image disk cache preloading manager
     * @param shareListener      Media callbacks
     * @param uri                URI
     * @param listener           Shared media change listener
     * @param dragListener       Drag listener
     * @param editModeController Edit mode controller
     */
    public SharedContentPagerAdapter(Activity activity, ImageDiskCache mediaCache, ShareContentListener shareListener, URI uri, Integer callId, boolean isCallEnabled, EditModeController editModeController, SharedMediaController.SharedMediaChangeListener listener, DragListener dragListener, String conversationId) {
        super();
        this.activity = activity;
        this.mediaCache = mediaCache;
        this.shareListener = shareListener;
        this.uri = uri;
        this.listener = listener;
        // A null call id means no call tab, so getCount becomes 5 and every display position is
        // one more than its adapter index.
        includesCallTab = (callId != null);
        callEnabled = isCallEnabled;

        // The controller gets the drag and edit-mode collaborators and is bound to the same URI
        // and call id, then reports its changes back through this adapter's listener methods.
        this.sharedMediaModel = new SharedMediaController(dragListener, editModeController);
        this.sharedMediaModel.init(uri, callId);
        this.sharedMediaModel.setOnShareMediaChangeListener(this);
        this.conversationId = conversationId;
    }

    /**
     * Null slots are tabs not yet instantiated or already destroyed; they pick up the flag from
     * the field when created.
     */
    public void setRecyclerViewSwipeEnabled(boolean enabled) {
        recyclerViewSwipeEnabled = enabled;

        for (SharedMediaPage page : pages) {
            if (page != null) {
                page.setRecyclerViewSwipeEnabled(enabled);
            }
        }
    }

    public void onOrientationChanged() {
        // Display position 4 is the audio tab, so the cast holds; without a call tab getPageAt
        // maps it to adapter index 3.
        final SharedMediaPage page = getPageAt(4);

        if (page != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((AudioMediaPage) page).onOrientationChanged();
                }
            });
        }
    }

    /**
     * Initialize the media history
     */
    public void initHistory() {
        if (sharedMediaModel != null) {
            sharedMediaModel.loadHistory();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page type is chosen by display position but stored by adapter position, so with no
        // call tab adapter position 0 becomes display 1 and gets the All page. Each page also
        // receives the current swipe flag and whether the controller's media is already ready.
        switch (toDisplayPosition(position)) {
            case 0: // Call
                // The call tab reuses the All page class with the call media list and a true flag,
                // where the All tab passes false.
                pages[position] = new SharedMediaAllPage(activity, mediaCache, shareListener, uri, sharedMediaModel.getCallMedia(), recyclerViewSwipeEnabled, true, sharedMediaModel.isSharedMediaReady());
                break;

            case 1: // All
                pages[position] = new SharedMediaAllPage(activity, mediaCache, shareListener, uri, sharedMediaModel.getAllMedia(), recyclerViewSwipeEnabled, false, sharedMediaModel.isSharedMediaReady());
                break;

            case 2: // Images
                pages[position] = new PhotoMediaPage(activity, mediaCache, shareListener, uri, sharedMediaModel.getPhotosMedia(), recyclerViewSwipeEnabled, conversationId, callEnabled, sharedMediaModel.isSharedMediaReady());
                break;

            case 3: // Videos
                pages[position] = new SharedMediaVideoPage(activity, mediaCache, shareListener, uri, sharedMediaModel.getVideosMedia(), recyclerViewSwipeEnabled, conversationId, callEnabled, sharedMediaModel.isSharedMediaReady());
                break;

            case 4: // Audios
                pages[position] = new AudioMediaPage(activity, mediaCache, shareListener, uri, sharedMediaModel.getAudiosMedia(), recyclerViewSwipeEnabled, conversationId, callEnabled, sharedMediaModel.isSharedMediaReady());
                break;

            case 5: // Location
                pages[position] = new LocationMediaPage(activity, mediaCache, shareListener, uri, sharedMediaModel.getLocationsMedia(), recyclerViewSwipeEnabled, conversationId, callEnabled, sharedMediaModel.isSharedMediaReady());
                break;
        }
        // The page's own result is the pager's item object; isViewFromObject compares it with the
        // view by identity and destroyItem casts it to View, so it must be the view the page
        // added.
        return pages[position].instantiateItem(container, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int tabTextId;
        // Uses the same adapter-to-display mapping as instantiateItem; the default only covers
        // positions outside 0 to 5.
        switch (toDisplayPosition(position)) {
            case 0: // Call
                tabTextId = R.string.shared_media_tab_call;
                break;

            case 1: // All
                tabTextId = R.string.shared_media_tab_all;
                break;

            case 2: // Images
                tabTextId = R.string.shared_media_tab_photos;
                break;

            case 3: // Videos
                tabTextId = R.string.shared_media_tab_videos;
                break;

            case 4: // Audios
                tabTextId = R.string.shared_media_tab_audios;
                break;

            case 5: // Location
                tabTextId = R.string.shared_media_tab_locations;
                break;

            default:
                tabTextId = R.string.shared_media_tab_all;
        }
        return activity.getString(tabTextId);
    }

    @Override
    public int getCount() {
        // Example: 6 tabs with a call id, 5 without one.
        int count = getNumberOfPages();
        if (!includesCallTab) {
            count--;
        }
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        // The pager is notified first, then every live page refreshes its own content.
        super.notifyDataSetChanged();
        for (SharedMediaPage page : pages) {
            if (page != null) {
                page.refresh();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page releases its resources before its view is removed, and the slot is nulled so
        // later callbacks and getPageAt skip it.
        SharedMediaPage page = pages[position];
        if (page != null) {
            page.destroyItem();
        }
        container.removeView((View) object);
        pages[position] = null;
    }

    @Override
    public void onShareMediaAllChangeListener(final List<SharedContentItem> items) {
        if (listener != null) {
            listener.onShareMediaAllChangeListener(items);
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page is looked up inside the runnable, so a tab destroyed before it runs
                    // is skipped.
                    SharedMediaPage page = getPageAt(1);
                    if (page != null) {
                        ((SharedMediaAllPage)page).onShareMediaAllChangeListener(items);
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaCallChangeListener(final List<SharedContentItem> items) {
        if (listener != null) {
            listener.onShareMediaCallChangeListener(items);
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Display position 0 maps to index -1 when there is no call tab; getPageAt
                    // then returns null and the update is a no-op.
                    SharedMediaPage page = getPageAt(0);
                    if (page != null) {
                        ((SharedMediaAllPage)page).onShareMediaAllChangeListener(items);
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaPhotosChangeListener(final List<SharedContentItem> items) {
        // A null activity, as after destroy(), drops the update.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedMediaPage page = getPageAt(2);
                    if (page != null) {
                        ((PhotoMediaPage)page).onShareMediaPhotoChangeListener(items);
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaVideosChangeListener(final List<SharedContentItem> items) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedMediaPage page = getPageAt(3);
                    if (page != null) {
                        ((SharedMediaVideoPage)page).onShareMediaVideoChangeListener(items);
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaAudiosChangeListener(final List<SharedContentItem> items) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedMediaPage page = getPageAt(4);
                    if (page != null) {
                        ((AudioMediaPage)page).onShareMediaAudioChangeListener(items);
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaLocationsChangeListener(final List<SharedContentItem> items) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedMediaPage page = getPageAt(5);
                    if (page != null) {
                        ((LocationMediaPage)page).onShareMediaLocationChangeListener(items);
                    }
                }
            });
        }
    }

    @Override
    public void onItemsDeleted() {
        // If the deletion left no media the screen is closed; otherwise history is reloaded. With
        // zero media and a null activity the code also reloads history.
        if (getTotalMedia() == 0 && activity != null) {
            activity.finish();
        } else {
            initHistory();
        }
    }

    @Override
    public void onSharedMediaReady() {
        // Only live pages are told here; pages built later read readiness from isSharedMediaReady
        // in instantiateItem.
        for (SharedMediaPage page : pages) {
            if (page != null) {
                page.onSharedMediaReady();
            }
        }
    }

    /**
     * Release the shared media controller and the references
     * held by this adapter
     */
    public void destroy() {
        // The controller reference itself is kept, so the pass-through methods below still reach
        // it after destroy.
        if (sharedMediaModel != null) {
            sharedMediaModel.destroy();
        }
        activity = null;
        mediaCache = null;
    }

    /**
     * Deselect all items
     */
    public void deselectAllItems() {
        if (sharedMediaModel != null) {
            // Only the All list is walked when clearing selection flags.
            for (SharedContentItem item : sharedMediaModel.getAllMedia()) {
                item.setIsSelected(false);
            }
        }
    }

    /**
     * @return The total amount of shared media
     */
    public int getTotalMedia() {
        if (sharedMediaModel != null) {
            return sharedMediaModel.getTotalMedia();
        }
        return 0;
    }

    /**
     * Start the item deletion action
     */
    public void startDeleteAction() {
        if (sharedMediaModel != null) {
            sharedMediaModel.startDeleteAction();
        }
    }

    /**
     * Undo the item deletion action
     */
    public void undoDeleteAction() {
        if (sharedMediaModel != null) {
            sharedMediaModel.undoDeleteAction();
        }
    }

    /**
     * Perform the item deletion action
     */
    public void performDeleteAction() {
        if (sharedMediaModel != null) {
            sharedMediaModel.performDeleteAction();
        }
    }

    public List<SharedContentItem> getSelectedItems() {
        if (sharedMediaModel != null) {
            return sharedMediaModel.getSelectedItems();
        }
        // The constructor always sets the controller and this class never clears it, so this null
        // is not reached from here.
        return null;
    }

    /**
     * @return Page shown at the given tab position, or <code>null</code> if not found
     */
    private SharedMediaPage getPageAt(int tabPosition) {
        // Position on shared media pages array
        int adapterPosition = toAdapterIndex(tabPosition);
        // The range check rejects the -1 produced for the call tab when it is absent, and any
        // index past the array.
        if (adapterPosition >= 0 && adapterPosition < pages.length) {
            return pages[adapterPosition];
        }
        return null;
    }

    /**
     * Translate a display position
     *
     * @param displayIndex The tab index in the ui
     * @return The index of the tab inside pages array
     */
    private int toAdapterIndex(int displayIndex) {
        // Example: no call tab, display position 2 (images) gives adapter index 1.
        if (!includesCallTab) {
            return displayIndex - 1;
        }

        return displayIndex;
    }

    /**
     * Translate an adapter index
     *
     * @param adapterIndex The index of tab inside pages array
     * @return The tab index in the ui
     */
    private int toDisplayPosition(int adapterIndex) {
        // Example: no call tab, adapter index 0 gives display position 1 (All).
        if (!includesCallTab) {
            return adapterIndex + 1;
        }
        return adapterIndex;
    }

    public SharedMediaPage getMediaPageByPosition (int position) {
        // Takes an adapter index, not a display position; returns null past the array end or for
        // an empty slot.
        if(position>=pages.length){
            return null;
        }else{
            return pages[position];
        }
    }
}
