/*
 * Shows the gallery items passed in the starting Intent as a full-screen swipeable pager with a
 * page counter, info text, previous/next arrows and auto-hiding controls, plus share, forward and
 * undoable delete actions. onActivityCreated reads the item list and start position from the
 * Intent, then either finishes the activity when there are no items or calls setupViews, which
 * wires the pager, adapter, buttons and a delayed hide message. GalleryPagerAdapter picks a photo,
 * video or unsupported page per item and records photo and video pages in fragmentsByPosition so
 * onPageSelected can reset zoom on the neighbours. Touching the pager shows the controls and
 * restarts the delay, and GalleryHandler hides them when it fires. Deletion removes the item at
 * once but deletes the history entry only when the undo bar ends without an undo.
 */
package com.calmetra.wmc.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.components.NoSwipeViewPager;
import com.calmetra.wmc.components.UndoBarController;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FullscreenGalleryFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Static Methods & Fields //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private static class GalleryHandler extends Handler {

        ////////////////////////////////////////////////////////////////////////
        // Variables //
        ////////////////////////////////////////////////////////////////////////

        private final WeakReference<FullscreenGalleryFragment> fragmentRef;

        ////////////////////////////////////////////////////////////////////////
        // Constructors //
        ////////////////////////////////////////////////////////////////////////

        public GalleryHandler(FullscreenGalleryFragment fragment) {
            // Holding the fragment weakly means a hide message still queued after the fragment is
            // gone does not keep it alive; handleMessage then does nothing.
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FullscreenGalleryFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The message's what value is not inspected, so any message hides the controls;
                // GALLERY is the only one this class sends.
                fragment.hideControls();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Classes //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Gallery pager adapter.
     */
    private class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        ////////////////////////////////////////////////////////////////////////
        // Constructors //
        ////////////////////////////////////////////////////////////////////////

        public GalleryPagerAdapter() {
            // Needs the activity's fragment manager, so the adapter can only be built after
            // onActivityCreated has set activity; setupViews is where it is created.
            super(activity.getSupportFragmentManager());
        }

        ////////////////////////////////////////////////////////////////////////
        // Overridden Methods //
        ////////////////////////////////////////////////////////////////////////

        @Override
        public int getCount() {
            // Reads the fragment's items field on each call, so removals and undo re-inserts
            // change the page count once notifyDataSetChanged runs.
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment page;
            // Positions past the end of items yield an unsupported-file page without a path
            // instead of an IndexOutOfBoundsException.
            if (position < items.size()) {
                GalleryItem item = items.get(position);
                String path = item.getPath();
                // A file missing from the file store goes straight to the unsupported page before
                // its type is checked.
                if (!FileStore.exists(new FileStorePath(path))) {
                    page = new NotSupportedFilePageFragment().getInstance(path);
                } else if (!MediaTypeUtils.isImageMediaType(path, new MediaType(item.getMimeType()))
                        && !item.isImageMediaType()) {
                    // A non-image counts as video only if MediaTypeUtils says so; anything else
                    // gets the unsupported page.
                    if (MediaTypeUtils.isVideoMediaType(path, new MediaType(item.getMimeType()))) {
                        page = new VideoPageFragment().getInstance(path);
                        // Only video and photo pages are recorded, so findFragmentByPosition
                        // returns null for unsupported pages.
                        fragmentsByPosition.put(position, page);
                    } else {
                        page = new NotSupportedFilePageFragment().getInstance(path);
                    }
                } else {
                    // Reached when either the path-and-MIME check or the item's own image flag
                    // says image.
                    page = new PhotoPageFragment().getInstance(path, item.getMimeType());
                    fragmentsByPosition.put(position, page);
                }
            } else {
                page = new NotSupportedFilePageFragment();
            }
            return page;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // which removeItem and the undo listener rely on so pages move to their new positions.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Forgetting the page before the superclass destroys it keeps fragmentsByPosition
            // limited to pages the pager still holds, so resetZoom is only called on live
            // fragments.
            fragmentsByPosition.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private final static int REQUEST_CODE_FORWARD_FILE = 27;

    /**
     * The what code of the delayed message that hides the controls; removeMessages uses it to
     * cancel a pending hide.
     */
    private final static int GALLERY = 0;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Variables //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private FragmentActivity activity;

    private NoSwipeViewPager viewPager;

    private ImageView previousButton;

    private ImageView nextButton;

    private UndoBarController undoBarController;

    private GalleryHandler handler;

    private TextView pageText;

    private TextView infoText;

    /**
     * Fade length in milliseconds for hiding and showing the controls.
     */
    private int animationDuration = 1000;

    /**
     * Guards hideControls and showControls so each animates only on a real state change.
     */
    private boolean controlsVisible = true;

    /**
     * Milliseconds without a touch before the controls hide; each touch restarts this wait.
     */
    private int slideshowDelay = 3000;

    /**
     * May be replaced by the Intent's list, which is why onActivityCreated tests for null before
     * use.
     */
    private ArrayList<GalleryItem> items = new ArrayList<>();

    /**
     * -1 means no start position was given; the pager then stays on page 0 and setupButtons shows
     * page 0's info.
     */
    private int startPosition = -1;

    /**
     * Maps pager position to a photo or video page fragment; filled in getItem and cleared in
     * destroyItem, with keys being positions at creation time.
     */
    private HashMap<Integer, Fragment> fragmentsByPosition = new HashMap<>();

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle Methods //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_fullscreen_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stored for the lifetime of the view; onDestroy clears it and many callbacks below test
        // it before use.
        activity = getActivity();

        if (activity != null) {
            Intent startIntent = activity.getIntent();

            if (startIntent != null) {
                if (startIntent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST")) {
                    items = startIntent.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST");
                }

                // Setup intent extras
                if (startIntent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_START_POSITION")) {
                    // -1 is also the fallback value, which matches the no-start-position sentinel.
                    startPosition = startIntent.getIntExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_START_POSITION", -1);
                }
            }

            // With nothing to show the activity is closed instead of building an empty pager,
            // since showPageInfo would index items at 0.
            if (items != null && !items.isEmpty()) {
                setupViews();
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Must run after items and startPosition are set, because the adapter, page info and
     * navigation arrows read them immediately.
     */
    private void setupViews() {
        viewPager = (NoSwipeViewPager) activity.findViewById(com.calmetra.wmc.R.id.vp_gallery);
        // NoSwipeViewPager can block swiping; here it is switched on for normal browsing.
        viewPager.setSwipeEnabled(true);

        pageText = (TextView) activity.findViewById(com.calmetra.wmc.R.id.tv_page);
        infoText = (TextView) activity.findViewById(com.calmetra.wmc.R.id.tv_image_info);

        previousButton = (ImageView) activity.findViewById(com.calmetra.wmc.R.id.iv_previous_btn);
        nextButton = (ImageView) activity.findViewById(com.calmetra.wmc.R.id.iv_next_btn);

        View layout = activity.findViewById(com.calmetra.wmc.R.id.ub_gallery);
        undoBarController = new UndoBarController(layout, null, null);

        // The listener is registered before the adapter and before setCurrentItem, so a jump to a
        // non-zero startPosition reaches onPageSelected, which updates info, arrows and actions
        // for that page.
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(new GalleryPagerAdapter());

        // setupButtons reads the pager's current item, still 0 at this point; the setCurrentItem
        // below then refreshes the arrows through onPageSelected.
        setupButtons();

        if (startPosition != -1) {
            viewPager.setCurrentItem(startPosition);
        }

        // Starts the auto-hide countdown: after slideshowDelay ms the handler hides the controls
        // unless a touch resets it.
        handler = new GalleryHandler(FullscreenGalleryFragment.this);
        handler.sendEmptyMessageDelayed(GALLERY, slideshowDelay);
        viewPager.setListener(new NoSwipeViewPager.IViewPagerEventListener() {

            @Override
            public void onTouchEvent(MotionEvent event) {
                showControls();
                // Removing the pending message before posting a new one keeps at most one hide
                // scheduled, so controls hide slideshowDelay ms after the last touch.
                handler.removeMessages(GALLERY);
                handler.sendEmptyMessageDelayed(GALLERY, slideshowDelay);
            }
        });
    }

    @Override
    public void onPause() {
        if (undoBarController != null && undoBarController.isVisible()) {
            undoBarController.hideUndoBar(true);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cleared first so later callbacks such as animation ends, the history deletion result or
        // undo find a null activity and skip their work.
        activity = null;

        if (handler != null) {
            // Cancelling the pending hide stops handleMessage from touching views after
            // destruction.
            handler.removeMessages(GALLERY);
            handler = null;
        }

        super.onDestroy();
    }

    private void setupButtons() {
        // Uses the same start page as setupViews so the counter and info match the page the pager
        // is about to open.
        int page = (startPosition == -1) ? 0 : startPosition;
        showPageInfo(page);

        // Setup previous button
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager != null) {
                    // ViewPager clamps the requested index, so asking for -1 on the first page
                    // stays at 0; the arrow is also hidden there.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                }
            }

        });

        // Setup next button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
            }
        });

        updateNavigationVisibility();
    }

    private void showPageInfo(int page) {
        // The counter is 1-based: for page 0 of 5 items the string gets 1 and 5.
        pageText.setText(activity.getString(com.calmetra.wmc.R.string.gallery_current_page_title, page + 1, items.size()));
        // Throws if page is outside items, so callers pass a current pager index only while items
        // is non-empty.
        infoText.setText(items.get(page).getInfo());
    }

    private void updateNavigationVisibility() {
        if (viewPager != null) {
            // Each arrow hides at its end: with 3 items page 0 hides previous and page 2 hides
            // next, and a single item hides both.
            if (viewPager.getCurrentItem() == 0) {
                previousButton.setVisibility(View.INVISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
            }

            if (viewPager.getCurrentItem() == items.size() - 1) {
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showPageAt(int page) {
        // Shared entry for page text refreshes from onPageSelected, removeItem and the undo
        // listener.
        showPageInfo(page);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do here...
    }

    @Override
    public void onPageSelected(int position) {
        // Update information about current page
        showPageAt(position);
        // Arrow visibility depends on the current item, which is already the selected position
        // when this callback runs.
        updateNavigationVisibility();

        // We need to reset the zoom level of the adjacent layouts, as they may have a previous zoom set
        Fragment previousFragment = findFragmentByPosition(position - 1);
        // Neighbours may hold a zoom from an earlier visit; a null result means no live photo or
        // video page at that position.
        Fragment nextFragment = findFragmentByPosition(position + 1);

        if (previousFragment != null && previousFragment instanceof PhotoPageFragment) {
            ((PhotoPageFragment) previousFragment).resetZoom();
        }

        if (nextFragment != null && nextFragment instanceof PhotoPageFragment) {
            ((PhotoPageFragment) nextFragment).resetZoom();
        }

        // The size check guards against a position left over from a list that has since shrunk;
        // the activity's action set depends on whether the selected item was shared during a call.
        if (activity != null && activity instanceof FullscreenViewActivity && items != null && items.size() > position) {
            GalleryItem item = items.get(position);
            ((FullscreenViewActivity)activity).setupActions(!item.sharedDuringACall(), items);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do here...
    }

    public Fragment findFragmentByPosition(int position) {
        // Returns null for positions without a live photo or video page, including unsupported
        // pages and pages the pager has destroyed.
        return fragmentsByPosition.containsKey(position) ? fragmentsByPosition.get(position) : null;
    }

    public void performShare() {
        // Check if the current item was not deleted from the device and available for sharing
        if (!items.isEmpty()) {
            // Uses the pager's current item as the index into items, so it relies on the two
            // staying in step after deletions.
            String filePath = items.get(viewPager.getCurrentItem()).getPath();
            // Checks the real file system, so a file deleted after the gallery opened leads to the
            // dialog below instead of a failed share.
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                // The file is exposed as a FileProvider content URI, and the read grant flag added
                // below lets the receiving app open it without storage permission.
                Uri UriToFile = FileProvider.getUriForFile(getActivity(), "com.ixvoza.messaging.fileprovider",
                        new File(filePath));

                // The MIME type is chosen from the path alone; anything that is neither image nor
                // video is shared as any type.
                if (MediaTypeUtils.isImageMediaType(filePath)) {
                    shareIntent.setType("image/*");
                } else if (MediaTypeUtils.isVideoMediaType(filePath)) {
                    shareIntent.setType("video/*");
                } else { // undefined
                    shareIntent.setType("*/*");
                }

                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temporary permission for receiving app to read this file
                shareIntent.putExtra(Intent.EXTRA_STREAM, UriToFile);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.gallery_share_title)));
            } else {
                // The OK button dismisses the dialog and also removes its fragment, allowing state
                // loss so the removal still runs after state has been saved.
                DialogConfig config = new DialogConfig.Builder(DialogFragment.STYLE_NORMAL, 2)
                        .dialogId("Deleted file")
                        .title(getString(R.string.dialog_file_deleted_title))
                        .message(getString(R.string.dialog_file_deleted_message))
                        .addButton(getString(R.string.dialog_ok), 0, new SelectionListener() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                dialog.dismiss();
                                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                            }
                        })
                        .build();
                // The dialog is shown on the activity's fragment manager under a fixed tag.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                CustomButtonDialog dialog = new CustomButtonDialog(config);
                dialog.show(fm, "no_file_found_dialog");
            }
        }
    }

    public void performForward() {
        // Check if the current item was not deleted from the device and available for forwarding
        if (!items.isEmpty()) {
            String filePath = items.get(viewPager.getCurrentItem()).getPath();
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                // The picker is told whether the file is an MMS type, and its result comes back
                // through onActivityResult under REQUEST_CODE_FORWARD_FILE.
                startActivityForResult(IntentUtils.pickConversation(getActivity(), false, MediaTypeUtils.isMmsType(filePath)),
                        REQUEST_CODE_FORWARD_FILE);
            } else {
                // Same deleted-file dialog as in performShare, built and shown the same way.
                DialogConfig config = new DialogConfig.Builder(DialogFragment.STYLE_NORMAL, 2)
                        .dialogId("Deleted file")
                        .title(getString(R.string.dialog_file_deleted_title))
                        .message(getString(R.string.dialog_file_deleted_message))
                        .addButton(getString(R.string.dialog_ok), 0, new SelectionListener() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                dialog.dismiss();
                                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                            }
                        })
                        .build();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                CustomButtonDialog dialog = new CustomButtonDialog(config);
                dialog.show(fm, "no_file_found_dialog");
            }
        }
    }

    /**
     * Deletes the item the pager currently shows; on an empty list it does nothing.
     */
    public void performDelete() {
        if (!items.isEmpty()) {
            int currentItem = viewPager.getCurrentItem();
            GalleryItem item = items.get(currentItem);

            // Delete item
            removeItem(item.getEntryType(), item.getEntryId(), currentItem, item);
        }
    }

    /**
     * Removes the item only from the in-memory list and pager; the history entry is deleted later
     * in the undo bar's end listener, so an undo before then just re-inserts the item at position.
     */
    private void removeItem(final int entryType, final int entryId, final int position, final GalleryItem item) {
        // Remove item from it's position
        items.remove(position);
        // Because the adapter answers POSITION_NONE this rebuilds every page, so the pages reflect
        // the shortened list before page info is read from the current item.
        viewPager.getAdapter().notifyDataSetChanged();

        // Update viewPager page
        if (!items.isEmpty()) {
            // Page text, arrows and actions are refreshed for whatever item now sits at the
            // pager's current index.
            showPageAt(viewPager.getCurrentItem());
            updateNavigationVisibility();
            if (activity != null && activity instanceof FullscreenViewActivity) {
                GalleryItem galleryItem = items.get(viewPager.getCurrentItem());
                ((FullscreenViewActivity) activity).setupActions(!galleryItem.sharedDuringACall(), items);
            }
        } else { //here we removed last item in the view pager so update view
            // With no items left the actions are switched off; the activity is finished only after
            // the deferred history deletion reports back.
            if (activity != null && activity instanceof FullscreenViewActivity) {
                ((FullscreenViewActivity) activity).setupActions(false, items);
            }
        }
        // Configure Undo bar with it's listeners
        if (undoBarController != null && activity != null) {
            // A new undo bar per deletion, with fresh listeners that capture this call's position
            // and item.
            undoBarController.showUndoBar(true, activity.getString(R.string.store_item_deleted), null);

            undoBarController.setUndoListener(new UndoBarController.UndoListener() {
                @Override
                public void onUndo(Parcelable parcelable) {
                    // Re-insert item
                    items.add(position, item);

                    // We need to reset the adapter to update all gallery items
                    viewPager.getAdapter().notifyDataSetChanged();

                    // Set the adapter current item
                    viewPager.setCurrentItem(position);

                    // Refreshes the text and arrows for the restored page, which setCurrentItem
                    // has just made current.
                    showPageAt(viewPager.getCurrentItem());
                    updateNavigationVisibility();

                    // The activity is re-checked because the undo may arrive after onDestroy
                    // cleared it; instanceof also rejects null.
                    if (activity instanceof FullscreenViewActivity && items != null && items.size() > position) {
                        GalleryItem galleryItem = items.get(position);
                        ((FullscreenViewActivity) activity).setupActions(!galleryItem.sharedDuringACall(), items);
                    }
                }
            });

            // Runs only when the undo bar ends without an undo, making the deletion permanent.
            undoBarController.setToastEndedListener(new UndoBarController.ToastEndedListener() {

                @Override
                public void onEnd(Parcelable parcelable) {
                    // For entries whose type equals 2, the file path is registered with the
                    // library's file manager before the history entry is deleted.
                    if (item.getEntryType() == 2) {
                        COMLibApp.comLibInstance().apis()
                                .fileManager()
                                .registerFile(new FileStorePath(item.getPath()));
                    }

                    // entryType and entryId captured at deletion time identify the history entry,
                    // so later list changes do not affect which entry is deleted.
                    COMLibApp.comLibCoreInstance().apis().history().deleteEntryId(new HistoryAPI.DeleteHistoryCallback() {

                        @Override
                        public void onDeleteHistory(boolean success) {
                            // Send event indicated that the chat message was deleted
                            WebAccessManager.getInstance().sendMessageDeletedEvent(item.getEntryType(),
                                    item.getEntryId(), item.getUri(), false);

                            // Close activity if no items are left
                            if (activity != null && items.isEmpty()) {
                                // Closes the gallery once the list is empty, meaning the deleted
                                // item was the last one and was not restored.
                                activity.finish();
                            }
                        }
                    }, new HistoryID(entryType, entryId));
                }
            });
        }
    }

    /**
     * Called from GalleryHandler after the inactivity delay; the view lookups rely on the activity
     * being a FullscreenViewActivity with these views present.
     */
    private void hideControls() {
        if (controlsVisible && activity != null) {
            final View divider = activity.findViewById(R.id.rl_buttons_wrapper);
            final View actionBarView = ((FullscreenViewActivity) activity).getActionBarView();


            // A fade from 1 to 0 over animationDuration with fillAfter keeps the views transparent
            // until onAnimationEnd sets them GONE and clears the animation.
            Animation alpha = new AlphaAnimation(1F, 0F);
            alpha.setDuration(animationDuration);
            alpha.setFillAfter(true);
            alpha.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (actionBarView != null) {
                        actionBarView.clearAnimation();
                        actionBarView.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.clearAnimation();
                        divider.setVisibility(View.GONE);
                    }

                    // Set only when the fade finishes, so a touch during the fade-out still sees
                    // the controls as visible and showControls does nothing.
                    controlsVisible = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // One Animation instance drives both views, and its single listener hides both when it
            // ends.
            divider.startAnimation(alpha);
            actionBarView.startAnimation(alpha);
        }
    }

    /**
     * Called on every pager touch; it only acts when the controls were hidden.
     */
    private void showControls() {
        if (!controlsVisible && activity != null) {
            AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
            alpha.setDuration(animationDuration);
            alpha.setFillAfter(true);

            final View divider = activity.findViewById(R.id.rl_buttons_wrapper);
            final View actionBarView = ((FullscreenViewActivity) activity).getActionBarView();

            // Made VISIBLE before the fade-in because hideControls left them GONE.
            divider.setVisibility(View.VISIBLE);
            actionBarView.setVisibility(View.VISIBLE);

            divider.startAnimation(alpha);
            actionBarView.startAnimation(alpha);

            // Marked visible at once, unlike hideControls, so the next hide message can start
            // fading without waiting for the fade-in.
            controlsVisible = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for the forward request goes on; the chosen number is read from
        // the returned data.
        if (requestCode == REQUEST_CODE_FORWARD_FILE && resultCode == Activity.RESULT_OK) {
            URI phoneNumber = (URI)data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
            ArrayList<Uri> selectedMedia = new ArrayList<>();
            // The current pager item is taken to be the one the forward started from, and its path
            // is parsed directly as a Uri.
            selectedMedia.add(Uri.parse(items.get(viewPager.getCurrentItem()).getPath()));

            // start File transfer activity with selected media
            startActivity(IntentUtils.startFileTransfer(getActivity(), phoneNumber, selectedMedia));
        }
    }
}
