/*
 * Runs the sticker store screen: a view pager of store pages kept in step with a two-tab TabHost,
 * an action bar whose buttons depend on the selected page and on edit mode, a "no internet"
 * rollout banner that hides itself on a timer, and an in-memory cache of preview bitmaps for the
 * pages. All wiring happens once in setUIComponents from onActivityCreated. Tab clicks, pager
 * settles, resume and back-stack changes all funnel into updateActionBarActions, which rebuilds
 * the bar from mInEditMode, isRefreshingLibraries and the current page. StickerManager download
 * callbacks arrive through the listener interface and post their UI changes with runOnUiThread.
 */
package com.calmetra.wmc.store.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.TabFactory;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.NoSwipeViewPager;
import com.calmetra.wmc.components.UndoBarController;
import com.calmetra.wmc.dialogs.CustomPopupMenu;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.emoticons.StickerLibrariesDownloadListener;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages are built by StorePagerAdapter from the activity cast to StoreActivity, so this
 * fragment must be hosted by that activity.
 */
public class StorePagerFragment extends BaseFragment implements StickerLibrariesDownloadListener {

    private FragmentActivity mActivity;

    /**
     * Preview bitmaps shared by the pages, sized in bytes; created in setUIComponents and evicted
     * and nulled in onDestroy, which is why the cache accessors read it into a local first.
     */
    private LruCache<String, Bitmap> mImageCache;

    /**
     * Built in setUIComponents with null callbacks and handed to the pages through
     * getUndoBarController; null before the activity is created.
     */
    @Nullable
    private UndoBarController mUndoBarController;

    private NoSwipeViewPager mViewPager;

    private ActionBar mActionBar;

    /**
     * True while the my-stickers list is in drag-to-reorder mode; changing page or tab always
     * leaves this mode.
     */
    private boolean mInEditMode;

    /**
     * Created lazily and kept, so the same instances can later be found and removed from the
     * action bar.
     */
    private IAction mRefreshAction, mEditAction, mContextMenuAction;

    private ITextAction mDoneAction;

    /**
     * Tracks whether the "Chat list action bar actions" submenu is open, so the menu key and
     * options button can toggle it; reset in onPause and by the dialog's own cancel and item
     * callbacks.
     */
    private boolean mDialogShown;

    private CustomPopupMenu mCustomPopupMenu;

    /**
     * Posts message 0 to hide the rollout after mDelayRolloutAnimation; a pending message is
     * cleared before a new one is queued and again in onDestroy.
     */
    private RolloutTimerHandler mHandler;

    /**
     * Kept so onDestroyView can unregister exactly the listener added in setUIComponents.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener;

    // Delay to hide rollout when shown
    private int mDelayRolloutAnimation = 6 * 1000;

    // Flag indicating if the library download from store is in progress
    private boolean isRefreshingLibraries;

    /**
     * Only inflates the layout; views are looked up later through the activity, once this view is
     * part of its hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_pager_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mActivity is set before setUIComponents runs, because every view lookup there goes
        // through it.
        mActivity = getActivity();
        setUIComponents();
    }

    /**
     * Releases the bitmaps, cancels any pending auto-hide of the rollout and stops listening for
     * sticker downloads, pairing with the registration at the end of setUIComponents.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mImageCache != null) {
            mImageCache.evictAll();
            mImageCache = null;
        }

        mHandler.removeMessages(0);
        mHandler = null;

        StickerManager.getInstance().removeOnLibrariesDownloadListener(this);
    }

    /**
     * The back-stack listener is removed with the view, since its callback touches views that no
     * longer exist afterwards.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBackStackListener != null) {
            getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
            mBackStackListener = null;
        }
    }

    /**
     * While paused the tab and pager can drift apart, so the tab is forced back to the pager
     * position and the action bar is rebuilt before the user sees it.
     */
    public void onResume() {
        super.onResume();
        if (mTabHost != null && mViewPager != null) {
            // The tab widget may not have the same tab as view pager
            mTabHost.setCurrentTab(mViewPager.getCurrentItem());
            updateActionBarActions();
        }
    }

    /**
     * Any open submenu or popup is discarded on pause, so the toggle flag is reset to match.
     */
    @Override
    public void onPause() {
        super.onPause();
        mDialogShown = false;
        if (mCustomPopupMenu != null && mCustomPopupMenu.isShowing()) {
            mCustomPopupMenu.dismiss();
        }
    }

    /**
     * The menu key is handled only on the ALL page and toggles the actions submenu; returning true
     * consumes the key, false lets other handlers see it.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU
                && mViewPager.getCurrentItem() == StorePagerAdapter.STORE_PAGE_TYPE.ALL.ordinal()) {
            // Visibility is checked before dismissing, because the dialog may already have been
            // closed without the flag being cleared.
            if (mDialogShown) {
                if (DialogManager.isDialogVisible("Chat list action bar actions")) {
                    DialogManager.dismissDialog("Chat list action bar actions");
                }
                mDialogShown = false;
            } else {
                createContextMenuAction().performAction(null);
            }
            return true;
        }

        return false;
    }

    /**
     * Sets up, in order, the preview cache, rollout handler, pager, action bar, tabs, back-stack
     * listener, undo bar and "try again" link, then registers for sticker download events. The
     * tabs need the pager already present, since setTabWidget reads its current item.
     */
    private void setUIComponents() {
        // Initialize cache
        final int memClass = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = 10 * 1024 * 1024;
        // The cache limit is the smaller of 10 MB and the VM's maximum heap; with a 64 MB heap the
        // limit is 10 485 760 bytes, and sizeOf makes each entry count by its bitmap byte size.
        mImageCache = new LruCache<String, Bitmap>(Math.min(cacheSize, memClass)) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number of items.
                return Utils.getBitmapSize(bitmap);
            }
        };

        // Configure handler for rollout animation
        mHandler = new RolloutTimerHandler();

        // Configure view pager
        mViewPager = (NoSwipeViewPager) mActivity.findViewById(R.id.vp_store);
        // Swiping starts enabled; exitEditMode enables it again each time edit mode ends.
        mViewPager.setAdapter(new StorePagerAdapter((StoreActivity) mActivity, this));
        mViewPager.setSwipeEnabled(true);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            // Any settle exits edit mode, even when the pager lands back on the same page, and
            // then rebuilds the action bar for the page now shown.
            @Override
            public void onPageScrollStateChanged(int state) {
                // Only change the tab selected when the viewpager stopped scrolling
                if (mTabHost != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    mTabHost.setCurrentTab(mViewPager.getCurrentItem());
                    if (mInEditMode) {
                        exitEditMode();
                    }
                    updateActionBarActions();
                }
            }
        });

        // Configure action bar
        mActionBar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);

        setTabWidget();

        // Listen for fragment changed, to update the action bar right on time
        mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    updateActionBarActions();
                }
            }
        };
        getFragmentManager().addOnBackStackChangedListener(mBackStackListener);

        // Configure undo bar
        View undobarView = mActivity.findViewById(R.id.ub_store);
        mUndoBarController = new UndoBarController(undobarView, null, null);

        // Configure "try again" button when download store fails
        TextView tvTryAgain = (TextView) mActivity.findViewById(R.id.rollout_store_try);
        String tryAgainText = mActivity.getString(R.string.store_rollout_try_again);

        SpannableStringBuilder messageTryAgain = new SpannableStringBuilder(tryAgainText);
        // Does the same as the refresh item of the submenu: retry only when connected, otherwise
        // show the rollout again, which also restarts its hide timer.
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                if (PlatformService.isConnected()) {
                    refreshStickers();
                    hideRolloutNoInternet();
                } else {
                    showRolloutNoInternet();
                }
            }

        };

        // The whole text is clickable and drawn white; the span covers from 0 to the full length.
        messageTryAgain.setSpan(clickableSpan, 0, messageTryAgain.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageTryAgain.setSpan(new ForegroundColorSpan(mActivity.getResources()
                                                                 .getColor(R.color.white)),
                                0,
                                messageTryAgain.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpan receive taps, and the transparent
        // highlight hides the default tint shown while the span is pressed.
        tvTryAgain.setMovementMethod(LinkMovementMethod.getInstance());
        tvTryAgain.setHighlightColor(Color.TRANSPARENT);
        tvTryAgain.setBackgroundResource(R.drawable.vf_text_selector);
        tvTryAgain.setText(messageTryAgain);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "downloadstate= " + StickerManager.getInstance()
                                                                                                         .getDownloadState());

        // Add listener to download libraries
        StickerManager.getInstance().addOnLibrariesDownloadListener(this);
    }

    /**
     * Null until setTabWidget runs, so onResume and the pager listener check it first.
     */
    private TabHost mTabHost;

    /**
     * Builds one tab per title, with tab tags "0" and "1" equal to the pager positions; the tab
     * listener parses the tag back to an int to move the pager, so tab order must match page
     * order.
     */
    private void setTabWidget() {
        if (mActivity != null) {
            mTabHost = (TabHost) mActivity.findViewById(android.R.id.tabhost);
            mTabHost.setup();
            TabWidget tWidget = (TabWidget) mActivity.findViewById(android.R.id.tabs);

            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            List<String> tabTitles = new ArrayList<>();
            tabTitles.add(getString(R.string.store_all_tab_title));
            tabTitles.add(getString(R.string.stickers_store_my_stickers_title));

            int tabsSize = tabTitles.size();

            for (int i = 0; i < tabsSize; i++) {
                String title = tabTitles.get(i);

                TabHost.TabSpec tab = mTabHost.newTabSpec(String.valueOf(i));

                View viewTab = inflater.inflate(R.layout.tab_content, tWidget, false);
                // Each tab gets weight 0.5, so the two tabs share the widget width equally.
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                      LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
                viewTab.setLayoutParams(params);

                TextView tv_name = ((TextView) viewTab.findViewById(R.id.tv_tab_name));
                tv_name.setText(title);

                // Only the last tab loses its splitter, so separators appear only between tabs.
                if (i == tabsSize - 1) {
                    View v_splitter = viewTab.findViewById(R.id.tv_tab_splitter);
                    v_splitter.setVisibility(View.GONE);
                }

                tab.setIndicator(viewTab);
                tab.setContent(new TabFactory(mActivity));
                mTabHost.addTab(tab);
            }

            // The initial tab is chosen before the change listener is attached, so this first sync
            // does not move the pager or touch the action bar.
            mTabHost.setCurrentTab(mViewPager.getCurrentItem());
            updateTabTextColor();

            // Tab clicks set the tab colours, move the pager, leave edit mode and rebuild the
            // action bar, mirroring what the pager listener does when a swipe settles.
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tag) {
                    updateTabTextColor();
                    mViewPager.setCurrentItem(Integer.parseInt(tag));

                    // If in edit mode and switching to the other pager, change to normal
                    if (mInEditMode) {
                        exitEditMode();
                    }
                    updateActionBarActions();
                }
            });
        }
    }

    /**
     * Gets the edit action to enter edit mode.
     *
     * @return Edit action.
     */
    private IAction getEditAction() {
        // Returns the same instance on every call, which is what lets hasAction and removeAction
        // find the button added earlier.
        if (mEditAction != null) {
            return mEditAction;
        } else {
            mEditAction = new IAction() {
                @Override
                public void performAction(View v) {
                    enterEditMode();
                }

                @Override
                public int getDrawable() {
                    return WmcApplication.getAttributeId(R.attr.actionBarStoreEdit);
                }
            };

            return mEditAction;
        }
    }

    /**
     * Gets the done action to exit the edit mode.
     *
     * @return Done action.
     */
    private IAction getDoneAction() {
        if (mDoneAction != null) {
            return mDoneAction;
        } else {
            mDoneAction = new ITextAction() {
                @Override
                public void performAction(View v) {
                    // Saves the new order on the list of the current page, found by its position
                    // tag, before leaving edit mode; if the page or list is not found, edit mode
                    // is still left without saving.
                    View content = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
                    if (content != null) {
                        DragSortListView mListView = (DragSortListView) content.findViewById(R.id.lv_store);
                        if (mListView != null) {
                            ((StoreListAdapter) mListView.getInputAdapter()).applyOrderChages();
                        }
                    }
                    exitEditMode();
                }

                @Override
                public int getDrawable() {
                    return R.drawable.vf_ic_menu_check_white;
                }

                @Override
                public Drawable getBackgroundDrawable() {
                    return mActivity.getResources()
                                    .getDrawable(R.drawable.ab_text_item_selector);
                }

                @Override
                public int getTextColor() {
                    return Color.WHITE;
                }

                @Override
                public String getText() {
                    return mActivity.getString(R.string.dialog_ok);
                }

            };

            return mDoneAction;
        }
    }

    /**
     * Creates the context menu action to be added to action bar.
     *
     * @return Context action.
     */
    private IAction createContextMenuAction() {
        // Cached like the other actions; taps do nothing while mDialogShown is set, so a second
        // submenu cannot be opened over the first.
        if (mContextMenuAction != null) {
            return mContextMenuAction;
        } else {
            mContextMenuAction = new IAction() {
                @Override
                public void performAction(View v) {
                    if (!mDialogShown) {
                        createAndShowDialog();
                    }
                }

                @Override
                public int getDrawable() {
                    return WmcApplication.getAttributeId(R.attr.actionBarMoreIcon);
                }
            };
            return mContextMenuAction;
        }
    }

    /**
     * Gets the refresh action to add to the action bar.
     *
     * @return Refresh action.
     */
    private IAction getRefreshAction() {
        // Its performAction is empty, so this button only acts as a spinning progress indicator
        // added by refreshStickers and removed when the download completes.
        if (mRefreshAction != null) {
            return mRefreshAction;
        } else {
            mRefreshAction = new IAction() {
                @Override
                public void performAction(View v) {
                }

                @Override
                public int getDrawable() {
                    return WmcApplication.getAttributeId(R.attr.actionBarRefreshIcon);
                }
            };
            return mRefreshAction;
        }
    }

    /**
     * Creates the dialog
     */
    private void createAndShowDialog() {
        // Skipped when detached or before the activity is known. On devices with a hardware menu
        // key the submenu is centred, otherwise placed at the top.
        if (!isDetached() && mActivity != null) {
            DialogParams.Builder builder =
                    new DialogParams.Builder(
                            DialogParams.CustomDialogType.DIALOG_SUBMENU,
                            DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Chat list action bar actions")
                            .setEventSubscription(true)
                            .setChoiceMode(3)
                            .setDialogOnTop(!Utils.hasPermanentMenuKey(mActivity))
                            .setDialogOnMiddle(Utils.hasPermanentMenuKey(mActivity));

            // The single item closes the submenu and then retries the download when connected, or
            // shows the no-internet rollout.
            builder.addItem(mActivity.getString(R.string.store_refresh_view), new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    mDialogShown = false;
                    dialog.dismiss();

                    if (PlatformService.isConnected()) {
                        refreshStickers();
                        hideRolloutNoInternet();
                    } else {
                        showRolloutNoInternet();
                    }
                }
            });

            builder.setKeyAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // Force to close dialog
                    DialogManager.dismissDialog(dialog);
                }
            });

            builder.setCancelAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    mDialogShown = false;
                }
            });

            // Set before the dialog is created, so a repeated menu key press in between is treated
            // as a dismiss rather than opening a second submenu.
            mDialogShown = true;

            // Create the dialog
            DialogManager.createDialog(builder.build());
        }
    }

    /**
     * Refreshes the stickers
     */
    private void refreshStickers() {
        // Add the refresh button to the action bar
        isRefreshingLibraries = true;
        // The flag is set first so a later updateActionBarActions on the ALL page re-adds the
        // spinner; the action is added at index 0 only when absent, so repeated refreshes never
        // stack duplicates. The forced update flag is set before the load call.
        if (!mActionBar.hasAction(getRefreshAction())) {
            mActionBar.addAction(getRefreshAction(), 0);
            mActionBar.startActionRotation(getRefreshAction());
        }

        StickerManager.getInstance().setForceLibrariesUpdate(true);
        StickerManager.getInstance().loadStickersFromStore();
    }

    /**
     * Same toggle as the menu key in onKeyUp, but without checking the page or whether the dialog
     * is still visible.
     */
    @Override
    public void onOptionsPressed() {
        // Toggle dialog if key is pressed
        if (mDialogShown) {
            DialogManager.dismissDialog("Chat list action bar actions");
            mDialogShown = false;
        } else {
            createContextMenuAction().performAction(null);
        }
    }

    /**
     * Enters the mode to rearrange my stickers list.
     */
    public void enterEditMode() {
        // Change the action bar to show the done action
        mActionBar.removeAction(getEditAction());
        mActionBar.addAction(getDoneAction());

        // Enable dragging on the my stickers list and hide the edit hint
        View content = mViewPager.findViewWithTag(StorePagerAdapter.STORE_PAGE_TYPE.MY_STICKERS.ordinal());
        if (content != null) {
            DragSortListView mListView = (DragSortListView) content.findViewById(R.id.lv_store);
            if (mListView != null) {
                mListView.setDragEnabled(true);
                ((StoreListAdapter) mListView.getInputAdapter()).notifyDataSetChanged();
                content.findViewById(R.id.ll_store_edit_hint_wrapper).setVisibility(View.GONE);
            }
        }

        mInEditMode = true;
    }

    /**
     * Exits the mode to rearrange my stickers list.
     */
    public void exitEditMode() {
        // Change the action bar to show the edit action
        mActionBar.removeAction(getDoneAction());
        mActionBar.addAction(getEditAction());

        // Allow scroll between pages
        mViewPager.setSwipeEnabled(true);

        // Disable dragging on the my stickers list and show the edit hint if the list has items
        View content = mViewPager.findViewWithTag(StorePagerAdapter.STORE_PAGE_TYPE.MY_STICKERS.ordinal());
        if (content != null) {
            DragSortListView mListView = (DragSortListView) content.findViewById(R.id.lv_store);

            if (mListView != null) {
                mListView.setDragEnabled(false);

                if (mListView.getInputAdapter().getCount() > 0) {
                    TextView mTxtHint = (TextView) content.findViewById(R.id.tv_store_edit_hint);
                    if (mTxtHint != null) {
                        // The tip string is parsed with Html.fromHtml, so its HTML markup is shown
                        // as formatting.
                        mTxtHint.setText(Html.fromHtml(mActivity.getString(R.string.store_rearrange_stickers_tip)));
                        content.findViewById(R.id.ll_store_edit_hint_wrapper).setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        mInEditMode = false;
        refreshLists();
    }

    /**
     * Configures the action bar accordingly to the current pager item selected.
     */
    protected void updateActionBarActions() {
        if (mActivity != null) {
            // Only update the action bar when this fragment is the visible one
            Fragment currentFragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_root);
            if (currentFragment instanceof StorePagerFragment) {
                mActionBar.removeAllActions();

                // On my stickers, edit or done appears only for a non-empty list, chosen by
                // whether dragging is on; an empty list while in edit mode forces edit mode off
                // instead.
                if (mViewPager.getCurrentItem() == StorePagerAdapter.STORE_PAGE_TYPE.MY_STICKERS.ordinal()) {
                    View content = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
                    if (content != null) {
                        DragSortListView mListView = (DragSortListView) content.findViewById(R.id.lv_store);
                        if (mListView != null && mListView.getInputAdapter() != null &&
                                mListView.getInputAdapter().getCount() > 0) {
                            if (mListView.isDragEnabled()) {
                                mActionBar.addAction(getDoneAction());
                            } else {
                                mActionBar.addAction(getEditAction());
                            }
                        } else if (mInEditMode) {
                            exitEditMode();
                        }
                    }
                } else if (mViewPager.getCurrentItem() == StorePagerAdapter.STORE_PAGE_TYPE.ALL.ordinal()) {
                    // The overflow button is needed only without a hardware menu key, since with
                    // one the key opens the same submenu.
                    if (!Utils.hasPermanentMenuKey(mActivity)) {
                        mActionBar.addAction(createContextMenuAction());
                    }

                    // A refresh still running when the user returns to this page gets its spinner
                    // back at index 0.
                    if (isRefreshingLibraries && !mActionBar.hasAction(getRefreshAction())) {
                        mActionBar.addAction(getRefreshAction(), 0);
                        mActionBar.startActionRotation(getRefreshAction());
                    }
                }
            }
        }
    }

    /**
     * The selected tab's title is dark and all others grey; called on setup and on every tab
     * change.
     */
    private void updateTabTextColor() {
        for (int i = 0; i < mTabHost.getChildCount(); i++) {
            View viewTab = mTabHost.getTabWidget().getChildTabViewAt(i);

            if (i == mTabHost.getCurrentTab()) {
                ((TextView) viewTab.findViewById(R.id.tv_tab_name)).setTextColor(mActivity.getResources()
                                                                                           .getColor(R.color.vf_dark_black));
            } else {
                ((TextView) viewTab.findViewById(R.id.tv_tab_name)).setTextColor(mActivity.getResources()
                                                                                           .getColor(R.color.vf_clean_grey));
            }
        }
    }

    public UndoBarController getUndoBarController() {
        return mUndoBarController;
    }

    public void setCustomPopupMenu(CustomPopupMenu customPopupMenu) {
        mCustomPopupMenu = customPopupMenu;
    }

    /**
     * Controls the back pressed action for the main stickers fragment
     * @return True to go back, False otherwise
     */
    public boolean onBackPressed() {
        if (mInEditMode && mViewPager != null && mViewPager.getCurrentItem() == StorePagerAdapter.STORE_PAGE_TYPE.MY_STICKERS.ordinal()) {
            exitEditMode();
            return false;
        }

        return true;
    }

    /**
     * Refreshes the current list and its neighbouring lists.
     */
    public void refreshLists() {
        View content;

        // Update the left list
        if (mViewPager.getCurrentItem() > 0) {
            content = mViewPager.findViewWithTag(mViewPager.getCurrentItem() - 1);
            ((StorePagerAdapter) mViewPager.getAdapter()).refreshListContent(content, mViewPager.getCurrentItem() - 1);
        }

        if (mViewPager.getCurrentItem() < mViewPager.getAdapter()
                                                    .getCount() - 1) {// Update the right list
            content = mViewPager.findViewWithTag(mViewPager.getCurrentItem() + 1);
            ((StorePagerAdapter) mViewPager.getAdapter()).refreshListContent(content, mViewPager.getCurrentItem() + 1);
        }

        // Update the current list
        content = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
        ((StorePagerAdapter) mViewPager.getAdapter()).refreshListContent(content, mViewPager.getCurrentItem());
    }

    /**
     * The success value is not used: the flag is cleared at once and the spinner is stopped and
     * removed on the UI thread only if it is still shown.
     */
    @Override
    public void onStickerLibrariesDownloadComplete(boolean success) {
        isRefreshingLibraries = false;

        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActionBar.hasAction(getRefreshAction())) {
                        mActionBar.stopActionRotation(getRefreshAction());
                        mActionBar.removeAction(getRefreshAction());
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadStateChange(final int downloadState) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is notified for every state, so pages reflect the new download
                    // state. Only a failed download also shows the no-internet rollout.
                    mViewPager.getAdapter().notifyDataSetChanged();
                    switch (downloadState) {
                        case StickerManager.STATE_DOWNLOAD_FAILED:
                            showRolloutNoInternet();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Gets a preview bitmap from cache
     *
     * @param previewPath The preview path to look for in cache
     * @return Bitmap The preview bitmap associated to the preview path
     */
    public Bitmap getPreviewFromCache(String previewPath) {
        // The field is read once into a local, so an onDestroy that nulls it cannot cause a null
        // access between the check and the use; returns null when the cache is gone or the path is
        // not cached.
        final LruCache<String, Bitmap> cache = mImageCache;
        if (cache == null) {
            return null;
        }
        synchronized (cache) {
            return cache.get(previewPath);
        }
    }

    /**
     * Put a preview bitmap on cache
     *
     * @param previewPath The preview path to be used as key in cache
     * @param preview     The bitmap to be used as value in cache
     */
    public void putPreviewOnCache(String previewPath, Bitmap preview) {
        // Null bitmaps are skipped, since LruCache.put rejects null values with an exception;
        // nothing is stored once the cache has been released.
        final LruCache<String, Bitmap> cache = mImageCache;
        if (cache == null) {
            return;
        }
        synchronized (cache) {
            if (preview != null) {
                cache.put(previewPath, preview);
            }
        }
    }

    /**
     * The rollout TimerHandler
     */
    private class RolloutTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            hideRolloutNoInternet();
        }
    }

    /**
     * Shows the rollout
     */
    private void showRolloutNoInternet() {
        // If the banner is already visible only the auto-hide timer restarts, so repeated failures
        // extend its time on screen without replaying the slide-in. Otherwise it slides down from
        // one banner height above over 1000 ms, then hides after 6000 ms.
        if (mActivity != null) {
            final View rollout = mActivity.findViewById(R.id.rollout_store);
            if (rollout.getVisibility() == View.VISIBLE) {
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0, mDelayRolloutAnimation);
            } else {
                int rolloutHeight = (int) mActivity.getResources().getDimension(R.dimen.store_rollout_height);

                rollout.setVisibility(View.VISIBLE);

                TranslateAnimation anim = new TranslateAnimation(0, 0, -rolloutHeight, 0);
                anim.setDuration(1000);
                anim.setFillAfter(true);

                rollout.setAnimation(anim);

                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0, mDelayRolloutAnimation);
            }
        }
    }

    /**
     * Hides the rollout
     */
    private void hideRolloutNoInternet() {
        if (mActivity != null) {
            final View rollout = mActivity.findViewById(R.id.rollout_store);
            if (rollout.getVisibility() != View.GONE) {
                int rolloutHeight = (int) mActivity.getResources().getDimension(R.dimen.store_rollout_height);

                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -rolloutHeight);
                anim.setDuration(1000);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rollout.setVisibility(View.GONE);
                    }
                });

                rollout.startAnimation(anim);
            }
        }
    }

}
