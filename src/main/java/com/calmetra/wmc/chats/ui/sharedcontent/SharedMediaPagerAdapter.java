/*
 * Feeds a ViewPager with one shared-media tab per MEDIA_PAGE constant, where a constant's ordinal
 * is its page position and its index into the pages array. The constructor creates a
 * ShareMediaController for the chat URI and registers this adapter as its listener; initHistory
 * starts loading, and the controller then calls back with separate all, photo, video, audio and
 * location lists. Each callback moves to the UI thread and passes the list to the matching page
 * only if that page is currently instantiated. The "all" list and item deletions are also passed
 * to the outer listener. The swipe flag and group subject are cached so that pages created later
 * receive them. destroy releases the controller, activity and fetcher, after which UI callbacks
 * are dropped because mActivity is null.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.sharedcontent.object.GenericItem;
import com.calmetra.wmc.storage.cache.ImageFetcher;

import java.util.List;

/**
 * Class to upload the pages to the ViewPager
 */
public class SharedMediaPagerAdapter extends PagerAdapter implements ShareMediaController.OnShareMediaChangeListener
{
    /**
     * Pages where we insert all the content
     */
    private ShareMediaPage[] pages = new ShareMediaPage[MEDIA_PAGE.values().length];

    /**
     * Activity
     */
    private Activity mActivity;

    /**
     * Fetcher used to load the pictures of the content
     */
    private ImageFetcher mImageFetcher;

    /**
     * Interface shared between the fragment who instantiates the Adapter and this Adapter.
     */
    private IShareAction mShareAction;

    /**
     * Manages the shared content data
     */
    private ShareMediaController mShareMediaController;

    /**
     * Listener to deliver the messages of the content
     */
    private ShareMediaController.OnShareMediaChangeListener listener;

    /**
     * Identification of the chat
     */
    private URI mUri;

    /**
     * Boolean to signalize the need to active/deactive the click operations on the grid components
     * If true, the click operations are active, if false, the click operations are deactive
     */
    private boolean mSwipeEnabled;

    /**
     * This field is only used when the Uri refers to a GroupChat
     */
    private String mGroupChatSubject;

    /**
     * No history is loaded here; initHistory must be called for the controller to start delivering
     * lists.
     */
    public SharedMediaPagerAdapter(Activity activity, ImageFetcher imageFetcher,
        IShareAction shareAction, URI uri, ShareMediaController.OnShareMediaChangeListener listener,
        SharedContentFragment.OnDrag onDrag)
    {
        mActivity = activity;
        mImageFetcher = imageFetcher;
        mShareAction = shareAction;
        mUri = uri;
        this.listener = listener;

        mShareMediaController = new ShareMediaController(onDrag);
        mShareMediaController.init(mUri);
        // After this, every controller update reaches the pages only through this adapter's
        // On…ChangeListener methods.
        mShareMediaController.setOnShareMediaChangeListener(this);
    }

    /**
     * Sets the recyclerview swipe enabled or not
     */
    public void setRecyclerViewSwipeEnabled(boolean enable)
    {
        mSwipeEnabled = enable;
        // Null slots are pages not yet created or already destroyed; those read mSwipeEnabled when
        // instantiateItem builds them.
        for (ShareMediaPage page : pages)
        {
            if (page != null)
            {
                page.setRecyclerViewSwipeEnabled(enable);
            }
        }
    }

    /**
     * This method is called when the orientation of the device changes
     */
    public void onOrientationChanged()
    {
        // Only the audio page reacts to orientation changes; its slot is only ever filled with a
        // ShareMediaAudioPage, which the cast below relies on.
        if (mActivity != null && pages[MEDIA_PAGE.AUDIO.ordinal()] != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((ShareMediaAudioPage)pages[MEDIA_PAGE.AUDIO.ordinal()]).onOrientationChanged();
                }
            });

        }
    }

    /**
     * Initializes the shared media history
     */
    public void initHistory()
    {
        if (mShareMediaController != null)
        {
            // Results come back asynchronously through the change callbacks below, not as a return
            // value.
            mShareMediaController.loadHistory();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Position maps to a constant by ordinal: position 2 gives VIDEO, which builds a
        // ShareMediaVideoPage over the controller's video list. A position beyond the constants
        // throws ArrayIndexOutOfBoundsException.
        switch (MEDIA_PAGE.values()[position])
        {
            case ALL:
                // Unlike the other pages, the ALL page is not given the group subject.
                pages[position] = new ShareMediaAllPage(mActivity, mImageFetcher, mShareAction, mUri,
                        mShareMediaController.getAllMedia(), mSwipeEnabled);
                break;
            case PHOTO:
                pages[position] = new ShareMediaPhotoPage(mActivity, mImageFetcher, mShareAction, mUri,
                        mShareMediaController.getPhotosMedia(), mSwipeEnabled, mGroupChatSubject);
                break;
            case VIDEO:
                pages[position] = new ShareMediaVideoPage(mActivity, mImageFetcher, mShareAction, mUri,
                        mShareMediaController.getVideosMedia(), mSwipeEnabled, mGroupChatSubject);
                break;
            case AUDIO:
                pages[position] = new ShareMediaAudioPage(mActivity, mImageFetcher, mShareAction, mUri,
                        mShareMediaController.getAudiosMedia(), mSwipeEnabled, mGroupChatSubject);
                break;
            case LOCATION:
                pages[position] = new ShareMediaLocationPage(mActivity, mImageFetcher, mShareAction, mUri,
                        mShareMediaController.getLocationsMedia(), mSwipeEnabled, mGroupChatSubject);
                break;
            default:
                break;

        }
        // The new page builds its own view and returns it, and that view becomes the key passed
        // back to isViewFromObject and destroyItem.
        return pages[position].instantiateItem(container, position);

    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Uses mActivity as the Context, so this needs the adapter not to have been destroyed.
        return MEDIA_PAGE.values()[position].getString(mActivity);
    }

    @Override
    public int getCount()
    {
        return MEDIA_PAGE.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        // Works because each page returns its root view from instantiateItem.
        return view == o;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The base class refreshes the pager first, then each live page refreshes its own list
        // adapter.
        super.notifyDataSetChanged();
        for (ShareMediaPage page : pages)
        {
            if (page != null)
            {
                page.refresh();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // The page is told to release its activity reference before its view is removed.
        ShareMediaPage page = pages[position];
        if (page != null)
        {
            page.destroyItem();
        }
        container.removeView((View) object);
        // Clearing the slot makes later change callbacks and sweeps skip this position until it is
        // instantiated again.
        pages[position] = null;
    }

    /**
     * This method is called when the shared media content is completely visible
     */
    public void sharedMediaContentCompletelyVisible()
    {
        // After destroy, mActivity is null and the request is dropped.
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The page is read when the runnable executes, so a page destroyed in the
                    // meantime is skipped.
                    ShareMediaPage page = pages[MEDIA_PAGE.ALL.ordinal()];
                    if (page != null)
                    {
                        ((ShareMediaAllPage) page).sharedMediaContentCompletelyVisible();
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaAllChangeListener(final List<GenericItem> items)
    {
        if (listener != null)
        {
            // The outer listener gets the list on the calling thread, before and regardless of the
            // UI-thread hop below.
            listener.onShareMediaAllChangeListener(items);
        }
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ShareMediaPage page = pages[MEDIA_PAGE.ALL.ordinal()];
                    if (page != null)
                    {
                        ((ShareMediaAllPage) page).onShareMediaAllChangeListener(items);
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaPhotosChangeListener(final List<GenericItem> photos)
    {
        // The same pattern is used for every type: hop to the UI thread, then forward only if that
        // page slot is filled.
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ShareMediaPage page = pages[MEDIA_PAGE.PHOTO.ordinal()];
                    if (page != null)
                    {
                        ((ShareMediaPhotoPage) page).onShareMediaPhotoChangeListener(photos);
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaVideosChangeListener(final List<GenericItem> videos)
    {
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ShareMediaPage page = pages[MEDIA_PAGE.VIDEO.ordinal()];
                    if (page != null)
                    {
                        ((ShareMediaVideoPage) page).onShareMediaVideoChangeListener(videos);
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaAudiosChangeListener(final List<GenericItem> audios)
    {
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ShareMediaPage page = pages[MEDIA_PAGE.AUDIO.ordinal()];
                    if (page != null)
                    {
                        ((ShareMediaAudioPage) page).onShareMediaAudioChangeListener(audios);
                    }
                }
            });
        }
    }

    @Override
    public void onShareMediaLocationsChangeListener(final List<GenericItem> locations)
    {
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ShareMediaPage page = pages[MEDIA_PAGE.LOCATION.ordinal()];
                    if (page != null)
                    {
                        ((ShareMediaLocationPage) page).onShareMediaLocationChangeListener(locations);
                    }
                }
            });
        }
    }

    @Override
    public void onItemsDeleted()
    {
        // Deletion events only go to the outer listener; the pages are updated through the list
        // callbacks instead.
        if (listener != null)
        {
            listener.onItemsDeleted();
        }
    }

    /**
     * Deallocates the resources of the adapter
     */
    public void destroy()
    {
        if (mShareMediaController != null)
        {
            mShareMediaController.destroy();
        }

        // With mActivity null, pending and later change callbacks and UI requests do nothing.
        mActivity = null;
        mImageFetcher = null;
    }

    /**
     * Sets all media items to no selected
     */
    public void deselectAllItems()
    {
        if (mShareMediaController != null)
        {
            // Clears selection across the combined list; pages are not redrawn here, so
            // notifyDataSetChanged is needed to show the change.
            List<GenericItem> items = mShareMediaController.getAllMedia();
            for (GenericItem item : items)
            {
                item.setIsSelected(false);
            }
        }
    }

    /**
     * Returns the total media
     */
    public int getTotalMedia()
    {
        // Returns 0 when there is no controller.
        return mShareMediaController != null ? mShareMediaController.getTotalMedia() : 0;
    }

    public void startDeleteAction()
    {
        if (mShareMediaController != null)
        {
            mShareMediaController.startDeleteAction();
        }
    }

    public void undoDeleteAction()
    {
        if (mShareMediaController != null)
        {
            mShareMediaController.undoDeleteAction();
        }
    }

    public void performDeleteAction()
    {
        if (mShareMediaController != null)
        {
            mShareMediaController.performDeleteAction();
        }
    }

    public List<GenericItem> getSelectedItems()
    {
        // Returns null, not an empty list, when there is no controller.
        return mShareMediaController != null ? mShareMediaController.getSelectedItems() : null;
    }

    public List<GenericItem> getImageItems()
    {
        return mShareMediaController != null ? mShareMediaController.getPhotosMedia() : null;
    }

    public void setGroupChatSubject(String subject)
    {
        // Cached for pages created later, and pushed to live pages so their empty-state text
        // updates now.
        mGroupChatSubject = subject;
        for (ShareMediaPage page : pages)
        {
            if (page != null)
            {
                page.setGroupChatSubject(subject);
            }
        }
    }

    /**
     * Enumerator which establishes the order of the pages of the SharedContent
     */
    public enum MEDIA_PAGE
    {
        /*
         * The page with the string resource id of the content of the page
         */
        ALL(R.string.shared_media_tab_all),
        PHOTO(R.string.shared_media_tab_photos),
        VIDEO(R.string.shared_media_tab_videos),
        AUDIO(R.string.shared_media_tab_audios),
        LOCATION(R.string.shared_media_tab_locations);

        /**
         * String resource id of the tab title. The order of declaration sets both the tab order
         * and the pages array indices, and values().length sets the page count, so adding or
         * reordering constants changes both.
         */
        private final int mStringId;

        /**
         * Constructor of the enumerator
         *
         * @param stringId String resource id of the name of the page
         */
        private MEDIA_PAGE(int stringId)
        {
            mStringId = stringId;
        }

        /**
         * Gets the string of the title of the page
         *
         * @return String
         */
        public String getString(Context context)
        {
            // The adapter passes its activity as the context.
            return context.getString(mStringId);
        }

    }
}
