package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.emoticons.BounceInterpolator2;
import com.calmetra.wmc.emoticons.EmoticonGridPagerAdapter;
import com.calmetra.wmc.emoticons.EmoticonsFragment;
import com.calmetra.wmc.emoticons.EmoticonsGridAdapter;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.emoticons.FixedDurationScroller;
import com.calmetra.wmc.emoticons.OnEmoticonGridPageChangeListener;
import com.calmetra.wmc.emoticons.StickerLibrariesDownloadListener;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.emoticons.StickersFragment;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.permissions.PermissionHelper.PermissionType;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmoticonGrid extends LinearLayout
        implements ViewPager.OnPageChangeListener, View.OnClickListener, StickerLibrariesDownloadListener {

    /**
     * Def of the Emoticon Type
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }

    //Tag for logging purposes
    private static final String TAG = "EmoticonGrid";

    //Page containing the emoticons
    public static final int EMOTICONS = 0;

    //Page containing the stickers
    public static final int STICKERS = 1;

    //Invalid page
    public static final int INVALID = -1;

    //Pager containing all the emoticons
    private CustomViewPagerEmoticons mViewPagerBase;

    //Initial height of the layout
    private int mInitialHeight = 0;

    //Max height if the keyboard is present
    private int mMaxHeight = 0;

    //Duration of the animation to show the emoticons
    private static final int ANIMATION_EXPAND_DURATION = 0;

    //Duration of the animation to hide the emoticons
    private static final int ANIMATION_COLLAPSE_DURATION = 0;

    //Duration of the animation to go right
    private static final int ANIMATION_RIGHT_DURATION = 300;

    //Hold the current state of the emoticons and stickers
    private boolean areStickersEnable = true;

    //Fragment containing the emoticons tabs
    private EmoticonsFragment mEmoticonsFragment;

    //Fragment containing the stickers tabs
    private StickersFragment mStickersFragment;

    //Matrix of all the emoticons
    private List<List<Emoticon>> mEmoticonsMatrix;

    //Matrix of the stickers
    private List<StickerLibrary> mStickersMatrix;

    //Cache holding the recents stickers and emoticons
    private LruCache<String, Emoticon> mRecentEmoticons;

    //List of the emoticons tab controllers
    private List<IconTabIndicator> mEmoticonsTabIcon;

    //List of the stickers tab controllers
    private List<IconTabIndicator> mStickersTabIcon;

    //variable that checks if the recent emoticons changed. Used to improve the update of the values
    private boolean hasRecentEmoticonsChanged;

    //Interface that defines a new selected emoticon
    private IEmoticonSelectedListener mEmoticonSelectedListener;

    private IInputMessageDeleteListener mInputMessageDeleteListener;

    /**
     * Becomes true when the preview preload thread finishes, and stops onAttachedToWindow from
     * starting another one.
     */
    private boolean mAddToCache;

    /**
     * Index of the sticker tab that was current when the stickers page was last selected.
     */
    private int animateStickersPage = 0;

    //listener to handle the change of the page
    private OnEmoticonGridPageChangeListener mEmoticonsPageChangedListener;

    //constant to handle the sticker page
    private final int STICKERS_PAGE = 0x00;

    //constant to handle the emoticon page
    private final int EMOTICONS_PAGE = 0x01;

    private Context mContext;

    private boolean hasDarkTheme;

    private int mDeleteButtonVisibility = GONE;

    private final Boolean refreshStickerLock = false;

    /**
     * @return number of pages in the grid (stickers and emoticons)
     */
    public static int getCount() {
        // One page for stickers and one for emoticons.
        return 2;
    }

    public EmoticonGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        //Initialize the sticker manager
        if (!isInEditMode()) {
            StickerManager.getInstance().checkMissingFiles();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Re-applies the current sticker enable state on every visibility change.
        super.setVisibility(visibility);
        if (areStickersEnable) {
            showStickers();
        } else {
            hideStickers();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            //Get the emoticon/tab icon matrix
            mEmoticonsMatrix = EmoticonsManager.getInstance().getEmoticonMatrix();
            mRecentEmoticons = EmoticonsManager.getInstance().getRecentEmoticons();
            mEmoticonsTabIcon = EmoticonsManager.getInstance().getEmoticonsTab();

            // Subscribed before the libraries are read, so a download or reload that finishes in
            // between still rebuilds the lists; the read takes the lock of that rebuild.
            StickerManager.getInstance().addOnLibrariesDownloadListener(this);

            //Initialize the sticker libraries
            synchronized (refreshStickerLock) {
                initializeStickerLibrariesLists();
            }

            setUIComponents();

            if (!mAddToCache) {
                // Warms the image cache with every sticker preview at grid cell size on a
                // low-priority thread, after a 2 s delay so attach and first layout are not
                // slowed.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //wait before preloading the sticker previews
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        List<StickerLibrary> snapshot = null;
                        synchronized (refreshStickerLock) {
                            if (mStickersMatrix != null && mStickersMatrix.size() > 0) {
                                snapshot = new ArrayList<StickerLibrary>(mStickersMatrix);
                            }
                        }
                        if (snapshot != null) {
                            // Works on a snapshot taken under the rebuild lock because mStickersMatrix
                            // can be rebuilt or cleared from other threads while this loop runs.
                            final List<StickerLibrary> itemsCopy = snapshot;
                            for (int i = itemsCopy.size() - 1; i >= 0; i--) {
                                // The field is set to null on detach, so the preload stops at the
                                // next library once the view has left the window.
                                if (mStickersMatrix == null) {
                                    return;
                                }
                                try {
                                    final StickerLibrary sl = itemsCopy.get(i);
                                    if (sl != null && sl.getStickers() != null && sl.getStickers().size() > 0) {
                                        for (int j = sl.getStickers().size() - 1; j >= 0; j--) {
                                            final Emoticon e = sl.getStickers().get(j);
                                            if (e != null && e instanceof Sticker) {
                                                FileStorePath sticker = new FileStorePath(((Sticker)e).getPreviewUrl(),
                                                                    FileStorePath.View.ORIGINAL);
                                                String localPath = FileStore.fullpath(sticker);
                                                Glide.with(WmcApplication.getContext())
                                                        .load(localPath)
                                                        .downloadOnly(WmcApplication.getContext().getResources().
                                                                getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size),
                                                                WmcApplication.getContext().getResources().
                                                                        getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size));
                                            }
                                        }
                                    }
                                } catch (Exception exception) {
                                    // A failure in one library is logged and the loop moves on to
                                    // the remaining libraries.
                                    Logger.warn(TAG, "Failed to add sticker to cache - message=" + exception.getMessage());
                                }
                            }
                        }
                        // Set even when there were no stickers to preload, so the preload runs at
                        // most once per view instance across re-attaches.
                        mAddToCache = true;
                    }
                });
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StickerManager.getInstance().removeOnLibrariesDownloadListener(this);
        // Cleared under the same lock as the rebuild in refreshStickersFragment, so a rebuild
        // triggered by a download callback cannot interleave with this reset.
        synchronized (refreshStickerLock) {
            mEmoticonsMatrix = null;
            mRecentEmoticons = null;
            mEmoticonsTabIcon = null;
            mStickersTabIcon = null;
            mStickersMatrix = null;
        }
    }

    /**
     * Set the base emoticons layout components
     */
    private void setUIComponents() {
        // Guards against inflating the layout a second time when the view is re-attached with its
        // children still present.
        if (mViewPagerBase == null || getChildCount() == 0) {
            Logger.debug(TAG, "Creating emoticons grid");
            //Merge the container layout to this component
            LayoutInflater.from(getContext()).inflate(R.layout.emoticons_grid_base, this, true);

            EmoticonGridPagerAdapter pagerBaseAdapter
                    = new EmoticonGridPagerAdapter(((FragmentActivity) mContext).getSupportFragmentManager(), this, hasDarkTheme);
            mViewPagerBase = (CustomViewPagerEmoticons) findViewById(R.id.emoticons_view_pager_base);
            mViewPagerBase.setAdapter(pagerBaseAdapter);
            mViewPagerBase.setCurrentItem(EMOTICONS_PAGE);
            mViewPagerBase.addOnPageChangeListener(this);
            mViewPagerBase.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    FragmentActivity activity = (FragmentActivity) mContext;
                    // The stickers page asks for storage permission. The emoticons page first
                    // hides any top snackbar, then asks for SMS permission.
                    if (position == STICKERS_PAGE) {
                        if (!PermissionHelper.hasPermission(activity, PermissionType.PERMISSION_STORAGE)) {
                            PermissionHelper.showConvenientSnackbarIfPermissionDenied(activity, PermissionType.PERMISSION_STORAGE);
                        }
                    }
                    else {
                        PermissionHelper.hideTopSnackbar(activity);
                        if (!PermissionHelper.hasPermission(activity, PermissionType.PERMISSION_SMS)) {
                            PermissionHelper.showConvenientSnackbarIfPermissionDenied(activity, PermissionType.PERMISSION_SMS);
                        }
                    }
                    if (mEmoticonsPageChangedListener != null) {
                        mEmoticonsPageChangedListener.onEmoticonGridPageChange(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            try {
                // Replaces ViewPager's private mScroller field so that page changes scroll in
                // ANIMATION_RIGHT_DURATION (300 ms). If reflection fails, the default scroller
                // stays and only a warning is logged.
                Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                FixedDurationScroller scroller = new FixedDurationScroller(mViewPagerBase.getContext(), ANIMATION_RIGHT_DURATION);
                mScroller.set(mViewPagerBase, scroller);
            } catch (Exception e) {
                Logger.warn(TAG, "Unable to set custom animation");
            }
        }
    }


    /**
     * Method addressed when an emoticon view is clicked
     *
     * @param view must contain the IAction interface with the action to be performed
     */
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof IAction) {
            IAction action = (IAction) tag;
            action.performAction(view);
        }
    }

    /**
     * Sets the listener that should be notified when an emoticon is selected in one of the
     * emoticon grid tabs
     *
     * @param listener listener to be selected
     */
    public void setOnEmoticonSelectedListener(IEmoticonSelectedListener listener) {
        mEmoticonSelectedListener = listener;
    }

    /**
     * Sets the listener that should be notified when an emoticon delete button is clicked
     *
     * @param listener listener to be selected
     */
    public void setOnEmoticonGridDeleteListener(IInputMessageDeleteListener listener) {
        mInputMessageDeleteListener = listener;
    }

    /**
     * Sets the listener that should be notified when the emoticon grid page is changed
     *
     * @param listener listener to be selected
     */
    public void setOnEmoticonGridPageChangedListener(OnEmoticonGridPageChangeListener listener) {
        mEmoticonsPageChangedListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Keeps the sticker grid hidden while the emoticons page is the current item.
        if (mViewPagerBase.getCurrentItem() == EMOTICONS_PAGE && mStickersFragment != null) {
            mStickersFragment.hideStickersGridView();
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (position == STICKERS_PAGE && mStickersFragment!=null){
            mStickersFragment.animateStickerStoreButton();
            mStickersFragment.notifyDataSetChanged(true);
            // Remembers the sticker tab that was showing, for getStickersPageToBeAnimated.
            animateStickersPage = mStickersFragment.getCurrentPage();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Updates the recent strip used by one of the controllers
     */
    public void updateRecents() {
        //Verify if there is need to update the recents
        if (hasRecentEmoticonsChanged()) {
            // The flag is cleared before posting, so repeated calls without a new change do not
            // queue extra refreshes.
            hasRecentEmoticonsChanged = false;

            if (mEmoticonsFragment != null) {
                // The adapter is refreshed from the view's message queue.
                post(new Runnable() {
                    @Override
                    public void run() {
                        EmoticonsGridAdapter adapter =
                                (EmoticonsGridAdapter) mEmoticonsFragment.getViewPager().getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Update the recent stickers in case it was an already used sticker
     *
     * @param stickerName name of the sticker that was used that should be updated in the recents
     */
    public void updateRecentSticker(String stickerName) {
        if (mEmoticonsFragment != null) {
            EmoticonsGridAdapter adapter =
                    (EmoticonsGridAdapter) mEmoticonsFragment.getViewPager().getAdapter();
            adapter.updateRecentSticker(stickerName);
        }
    }

    /**
     * Sets if the recent emoticons has changed and needs to update the recents strip in the emoticon grid view
     *
     * @param newState new state
     */
    public void setRecentEmoticonsChanged(boolean newState) {
        hasRecentEmoticonsChanged = newState;
    }

    /**
     * @return true if the recent emoticons have changed and its caches/view needs to be updated
     */
    private boolean hasRecentEmoticonsChanged() {
        return hasRecentEmoticonsChanged;
    }

    /**
     * @return the emoticons Fragment
     */
    public EmoticonsFragment getEmoticonsFragment() {
        return mEmoticonsFragment;
    }

    /**
     * @return the stickers Fragment
     */
    public StickersFragment getStickersFragment() {
        return mStickersFragment;
    }

    /**
     * Sets the emoticons fragment
     *
     * @param emoticonsFragment Emoticons Fragment to be set
     */
    public void setEmoticonsFragment(EmoticonsFragment emoticonsFragment) {
        mEmoticonsFragment = emoticonsFragment;
    }

    /**
     * Sets the stickers fragment
     *
     * @param stickersFragment Stickers Fragment that shall be set
     */
    public void setStickersFragment(StickersFragment stickersFragment) {
        mStickersFragment = stickersFragment;
    }

    /* Getters */

    public List<List<Emoticon>> getEmoticonsMatrix() {
        return mEmoticonsMatrix;
    }

    public List<StickerLibrary> getStickersMatrix() {
        return mStickersMatrix;
    }

    public LruCache<String, Emoticon> getRecentEmoticons() {
        return mRecentEmoticons;
    }

    public List<IconTabIndicator> getEmoticonsTabIcon() {
        return mEmoticonsTabIcon;
    }

    public List<IconTabIndicator> getStickersTabIcon() {
        return mStickersTabIcon;
    }

    public IEmoticonSelectedListener getEmoticonSelectedListener() {
        return mEmoticonSelectedListener;
    }

    public IInputMessageDeleteListener getInputMessageDeleteListener() {
        return mInputMessageDeleteListener;
    }

    /**
     * Updates the height layout values according to the given height
     *
     * @param height height used to update the layout
     */
    private void updateHeightValues(int height) {
        // Initial and max height are always set to the same value. Both the animated and the
        // direct paths therefore end at that height: with 700 on both, every frame computes 700.
        mInitialHeight = height;
        mMaxHeight = height;
    }

    /**
     * Sets the layout height to be the one desired by the user, according to the keyboard one.
     * Use this method if the keyboard was hidden before
     *
     * @param height keyboard height
     */
    public void setLayoutHeight(int height) {
        updateHeightValues(height);

        if (mViewPagerBase != null) {
            switch (mViewPagerBase.getCurrentItem()) {
                case EMOTICONS_PAGE:
                    showEmoticonsPage(false);
                    break;
                case STICKERS_PAGE:
                    showStickersPage(false);
                    break;
            }
        }
    }

    /**
     * Show stickers page
     *
     * @param animation to be performed
     */
    public void showStickersPage(Boolean animation) {
        // Height is resolved lazily. The saved keyboard height for the current orientation is used
        // when it is positive, otherwise the wrapper dimension. Example: a saved height of 0 falls
        // back to emoticon_keyboard_wrapper_dimen.
        if (mInitialHeight <= 0) {
            int height = (int) getResources().getDimension(R.dimen.emoticon_keyboard_wrapper_dimen);
            int orientation = getResources().getConfiguration().orientation;
            updateHeightValues((PreferencesHelper.getKeyboardHeight(orientation) > 0)
                    ? PreferencesHelper.getKeyboardHeight(orientation) : height);
        }

        if (mViewPagerBase != null) {
            // Posted so the page switch runs after any pending layout of the pager.
            mViewPagerBase.post(new Runnable() {
                @Override
                public void run() {
                    mViewPagerBase.setCurrentItem(STICKERS_PAGE);
                }
            });
        }
        expandContent(animation);
    }

    /**
     * Show emoticons page
     *
     * @param animation to be performed
     */
    public void showEmoticonsPage(boolean animation) {
        if (mInitialHeight <= 0) {
            int height = (int) getResources().getDimension(R.dimen.emoticon_keyboard_wrapper_dimen);
            int orientation = getResources().getConfiguration().orientation;
            updateHeightValues((PreferencesHelper.getKeyboardHeight(orientation) > 0)
                    ? PreferencesHelper.getKeyboardHeight(orientation) : height);
        }

        // mViewPagerBase is used without a null check from here on, so this method must only be
        // called after attach has built the pager.
        if (!animation) {
            mViewPagerBase.post(new Runnable() {
                @Override
                public void run() {
                    mViewPagerBase.setCurrentItem(EMOTICONS_PAGE);
                }
            });
        }

        collapseContent(animation);

        if (animation) {
            // With animation, the switch waits for ANIMATION_COLLAPSE_DURATION. At 0 ms that is
            // the next pass of the message queue.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mViewPagerBase.setCurrentItem(EMOTICONS_PAGE);
                }
            }, ANIMATION_COLLAPSE_DURATION);
        }
    }

    /**
     * Show stickers animation
     *
     * @param animation with or without animation
     */
    private void expandContent(boolean animation) {
        if (animation) {
            Animation showAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int incrementalHeight = (int) (mInitialHeight + ((mMaxHeight - mInitialHeight) * interpolatedTime));
                    //Only apply positive heights
                    if (incrementalHeight > 0) {
                        ViewGroup.LayoutParams params = getLayoutParams();
                        if (params != null) {
                            params.height = incrementalHeight;
                        }
                        requestLayout();
                    }
                }
            };

            showAnimation.setDuration(ANIMATION_EXPAND_DURATION);
            showAnimation.setInterpolator(new BounceInterpolator2());
            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //Notify the listener after the stickers page is shown
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEmoticonsPageChangedListener != null) {
                                mEmoticonsPageChangedListener.onEmoticonGridPageChange(STICKERS_PAGE);
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //Do nothing
                }
            });

            startAnimation(showAnimation);
        } else {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = mMaxHeight;
            }
            requestLayout();
            //Notify the listener after the stickers page is shown
            post(new Runnable() {
                @Override
                public void run() {
                    if (mEmoticonsPageChangedListener != null) {
                        mEmoticonsPageChangedListener.onEmoticonGridPageChange(STICKERS_PAGE);
                    }
                }
            });
        }
    }

    /**
     * Hide stickers animation
     *
     * @param animation with or without animation
     */
    private void collapseContent(Boolean animation) {
        if (animation) {
            Animation hideAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int incrementalHeight = (int) (mInitialHeight
                            + ((mMaxHeight - mInitialHeight) * (1 - interpolatedTime)));
                    //Only apply positive heights
                    if (incrementalHeight > 0) {
                        ViewGroup.LayoutParams params = getLayoutParams();
                        if (params != null) {
                            params.height = incrementalHeight;
                        }
                        requestLayout();
                    }
                }
            };

            hideAnimation.setDuration(ANIMATION_COLLAPSE_DURATION);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //Do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    //Notify the listener after the emoticons page is shown
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEmoticonsPageChangedListener != null) {
                                mEmoticonsPageChangedListener.onEmoticonGridPageChange(EMOTICONS_PAGE);
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //Do nothing
                }
            });

            startAnimation(hideAnimation);
        } else {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = mInitialHeight;
            }
            requestLayout();
            //Notify the listener after the emoticons page is shown
            post(new Runnable() {
                @Override
                public void run() {
                    if (mEmoticonsPageChangedListener != null) {
                        mEmoticonsPageChangedListener.onEmoticonGridPageChange(EMOTICONS_PAGE);
                    }
                }
            });
        }
    }

    /**
     * Prohibits the sticker to be shown
     */
    public void hideStickers() {
        // Turning stickers off also moves the pager back to the emoticons page, since the stickers
        // page is no longer allowed.
        areStickersEnable = false;

        if (mViewPagerBase != null) {
            mViewPagerBase.post(new Runnable() {
                @Override
                public void run() {
                    mViewPagerBase.setCurrentItem(EMOTICONS_PAGE);
                }
            });
        }

        if (mEmoticonsFragment != null) {
            mEmoticonsFragment.hideStickers();
        }

        if (mViewPagerBase != null) {
            mViewPagerBase.setStickersEnable(areStickersEnable);
        }
    }

    /**
     * Allows the stickers to be shown
     */
    public void showStickers() {
        areStickersEnable = true;

        if (mEmoticonsFragment != null) {
            mEmoticonsFragment.showStickers();
        }

        if (mViewPagerBase != null) {
            mViewPagerBase.setStickersEnable(areStickersEnable);
        }
    }

    /**
     * @return boolean that indicates if the stickers can or can't be shown
     */
    public Boolean areStickersEnable() {
        return areStickersEnable;
    }

    /**
     * @param deleteButtonVisibility see {@link View#setVisibility(int)} for possible values
     */
    public void setDeleteButtonVisibility(int deleteButtonVisibility) {
        // Stored even when no emoticons fragment is set yet, so the value can still be read back
        // from getDeleteButtonVisibility.
        mDeleteButtonVisibility = deleteButtonVisibility;
        if (getEmoticonsFragment() != null) {
            getEmoticonsFragment().setDeleteButtonVisibility(deleteButtonVisibility);
        }
    }

    /**
     * @return see {@link View#getVisibility()} for possible values
     */
    public int getDeleteButtonVisibility() {
        return mDeleteButtonVisibility;
    }

    /**
     * item indexes the reversed library list, where the last index is recents. The matrix must be
     * non-null and item must be within its bounds.
     */
    public void updateCache(int item) {
        StickerLibrary sl = getStickersMatrix().get(item);
        for (int j = sl.getStickers().size() - 1; j >= 0; j--) {
            final Emoticon e = sl.getStickers().get(j);
            if (e != null && e instanceof Sticker) {
                FileStorePath sticker = new FileStorePath(((Sticker)e).getPreviewUrl(),
                        FileStorePath.View.ORIGINAL);
                String localPath = FileStore.fullpath(sticker);
                Glide.with(WmcApplication.getContext()).load(localPath)
                        .downloadOnly(WmcApplication.getContext().getResources().
                                getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size),
                                WmcApplication.getContext().getResources().
                                        getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size));
            }
        }
    }

    /**
     * Refresh the sticker libraries lists and notify the stickers fragment
     */
    public void refreshStickersFragment() {
        // Only the rebuild is done under the lock. The fragment is notified after the lock is
        // released.
        synchronized (refreshStickerLock) {
            initializeStickerLibrariesLists();
        }
        if (mStickersFragment != null) {
            mStickersFragment.notifyDataSetChanged();
        }
    }

    /**
     * Initializes the sticker libraries and their tab icons
     */
    private void initializeStickerLibrariesLists() {
        // Sticker libraries and their tab icons are built as two lists that must stay
        // index-aligned: entry i of mStickersMatrix is shown under tab i of mStickersTabIcon. A
        // library with no tab icon is dropped from the matrix rather than given a placeholder tab.
        mStickersMatrix = StickerManager.getInstance().getOrderedDownloadedStickerLibraries();
        mStickersTabIcon = new ArrayList<>();
        // Iterate over a copy because libraries without a tab icon are removed from
        // mStickersMatrix inside the loop. Removing from the list being iterated would throw
        // ConcurrentModificationException.
        List<StickerLibrary> itemsCopy = new ArrayList<>(mStickersMatrix);
        //Initialize the tab icons with a clone list and remove the incorrect ones
        for (StickerLibrary stickerLibrary : itemsCopy) {
            IconTabIndicator icon =
                    StickerManager.getInstance().getStickersLibraryTab(stickerLibrary.getId());
            if (icon != null) {
                icon.setContentDescription(stickerLibrary.getTitle());
                mStickersTabIcon.add(icon);
            } else {
                mStickersMatrix.remove(stickerLibrary);
            }
        }
        // Add recents stickers as first package
        mStickersMatrix.add(0, getRecentsStickers());

        IconTabIndicator indicator = new IconTabIndicator(mContext);
        indicator.showRoundBackground(true);
        indicator.setImageStateInactive(WmcApplication.getAttributeId(R.attr.tabPageIndicator01));
        indicator.setImageStateActive(WmcApplication.getAttributeId(R.attr.tabPageIndicator01selected));
        indicator.setContentDescription("Recents");
        mStickersTabIcon.add(0, indicator);
        Collections.reverse(mStickersMatrix);
        Collections.reverse(mStickersTabIcon);
    }

    private StickerLibrary getRecentsStickers() {
        StickerLibrary recentStickers = new StickerLibrary();
        recentStickers.setId("recents");
        recentStickers.setVersion("1");
        List<Emoticon> recentStickersList = new ArrayList<Emoticon>();
        String recentUsedStickers = PreferencesHelper.getString(mContext, "recent_used_stickers", "");
        if (!TextUtils.isEmpty(recentUsedStickers)) {
            // Recents keep the order of the stored names. A sticker found under the same name in
            // several libraries, or listed twice, is added only once. Every entry in a library is
            // cast to Sticker, so libraries must hold only Sticker instances.
            String[] recentStickersSplit = recentUsedStickers.split(",");
            if (recentStickersSplit != null) {
                for(String s: recentStickersSplit) {
                    for (StickerLibrary sl: mStickersMatrix) {
                        List<Emoticon> stickerList = sl.getStickers();
                        for (Emoticon e: stickerList) {
                            if (!s.equals(((Sticker)e).getName().replace(",", ""))) {
                                continue;
                            }
                            if (!recentStickersList.contains(e)) {
                                recentStickersList.add(e);
                            }
                        }
                    }
                }
            }
        }
        recentStickers.setStickers(recentStickersList);
        return recentStickers;
    }

    public void saveStickerToRecents(Sticker sticker) {
        if (mStickersMatrix == null || mStickersMatrix.size() <= 0) {
            return;
        }
        // Recents is always the last library because initializeStickerLibrariesLists reverses the
        // lists after inserting it at index 0.
        StickerLibrary usedRecents = mStickersMatrix.get(mStickersMatrix.size() - 1);
        if (usedRecents.getStickers().contains(sticker)) {
            usedRecents.getStickers().remove(sticker);
        }
        // A sticker used again is moved to the front instead of being duplicated. The list is
        // capped at 50 entries and the oldest one is dropped from the end.
        usedRecents.getStickers().add(0,sticker); //insert on the beginning of the recents list
        int max = 50;
        if (usedRecents.getStickers().size() > max) {
            usedRecents.getStickers().remove(usedRecents.getStickers().size() - 1);
        }
        String recentUsedStickers = "";
        for (Emoticon e: usedRecents.getStickers()) {
            String name = ((Sticker)e).getName();
            // Commas separate names in the stored preference, so they are removed from each name.
            // Otherwise one name would split into several on reload and match no sticker.
            name = name.replace(",", "");
            recentUsedStickers+= name;
            recentUsedStickers+= ",";
        }
        // Removes the trailing separator only when at least one name was written. Example:
        // stickers x and y build "x,y," and this stores "x,y". An empty recents list stores "".
        recentUsedStickers = recentUsedStickers.contains(",")? recentUsedStickers.substring(0, recentUsedStickers.length() - 1) : recentUsedStickers;
        PreferencesHelper.putString(mContext, "recent_used_stickers", recentUsedStickers);
        // The preference must be written before this call, because the rebuild reads recents back
        // from "recent_used_stickers" and replaces the in-memory recents library.
        refreshStickersFragment();
    }

    @Override
    public void onStickerLibrariesDownloadComplete(boolean hasChanged) {
        // Rebuilds whether or not hasChanged is set.
        refreshStickersFragment();
    }

    @Override
    public void onDownloadStateChange(int state) {
        // Don't notify about status changes, stickers fragment will get notified when a sticker
        // library download is complete
    }

    /**
     * Uses the same fallback as showStickersPage and showEmoticonsPage, but does not store the
     * result.
     */
    public int getEmoticonGridHeight() {
        int orientation = getResources().getConfiguration().orientation;

        return (PreferencesHelper.getKeyboardHeight(orientation) > 0)
                ? PreferencesHelper.getKeyboardHeight(orientation)
                : (int) getResources().getDimension(R.dimen.emoticon_keyboard_wrapper_dimen);
    }

    public int getStickersPageToBeAnimated() {
        return animateStickersPage;
    }

    public void setStickersPageToBeAnimated(int page) {
        animateStickersPage = page;
    }

    public void showStickerStoreButton() {
        if(mStickersFragment!=null){
            mStickersFragment.showStickerStoreButton();
        }
    }

    public void hideStickerStoreButton() {
        if(mStickersFragment!=null){
            mStickersFragment.hideStickerStoreButton();
        }
    }

    public void setDarkThemeEnable(boolean useDarkTheme) {
        hasDarkTheme = useDarkTheme;
    }

    public boolean isDarkThemeEnable() {
        return hasDarkTheme;
    }
}
