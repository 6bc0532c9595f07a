/*
 * Hosts the stickers tab: once the activity is created it builds a sticker-type
 * EmoticonsGridAdapter over the shared EmoticonGrid, binds it to a view pager with a category
 * indicator, and wires the emoticon switch and sticker store buttons. newInstance registers the
 * fragment with the grid and onDestroy unregisters it and clears every reference.
 * notifyDataSetChanged resyncs the page count from the grid's sticker tab icons and refreshes
 * pager and indicator on the UI thread. Each page selection triggers a delayed cache update in the
 * grid on a background thread.
 */
package com.calmetra.wmc.emoticons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.components.CategoryTabPageIndicator;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentUtils;

public class StickersFragment extends Fragment {

    private EmoticonGrid emoticonGrid;

    private CategoryTabPageIndicator indicator;

    private EmoticonsGridAdapter pagerAdapter;

    private ImageView emoticonButton;

    private View storeButton;

    private ViewPager viewPager;

    private boolean darkTheme;

    /**
     * The grid must be non-null because it is registered right away; grid and theme live only in
     * fields, so a fragment recreated by the system has no grid and onActivityCreated builds
     * nothing.
     */
    public static StickersFragment newInstance(EmoticonGrid grid, boolean darkTheme) {
        StickersFragment fragment = new StickersFragment();
        fragment.emoticonGrid = grid;
        fragment.emoticonGrid.setStickersFragment(fragment);
        fragment.darkTheme = darkTheme;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stickers_grid, container, false);
    }

    /**
     * Setup reads the layout through getView(), which is only set once onCreateView has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (emoticonGrid != null) {
            // Tab type 1 makes the adapter page the sticker libraries, with at least one page.
            pagerAdapter = new EmoticonsGridAdapter(getFragmentManager(), emoticonGrid, 1, darkTheme);

            viewPager = (ViewPager) getView().findViewById(R.id.stickers_view_pager);
            viewPager.setAdapter(pagerAdapter);

            indicator = (CategoryTabPageIndicator) getView().findViewById(R.id.stickers_indicator);
            indicator.setViewPager(viewPager);
            indicator.setOnPageChangeListener(createPageChangeListener());

            emoticonButton = (ImageView) getView().findViewById(R.id.iv_emoticon_button);
            emoticonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emoticonGrid.showEmoticonsPage(false);
                }
            });

            storeButton = getView().findViewById(R.id.iv_stickers_store_button);
            storeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // If storage permission was granted open native sticker store, otherwise ask for storage permission
                        if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                            // Both branches tell a BaseChatActivity not to hide keyboards on pause
                            // before opening the store or requesting permission.
                            if (activity instanceof BaseChatActivity) {
                                ((BaseChatActivity) activity).setDontHideKeyboardsOnPause(true);
                            }
                            startActivity(IntentUtils.openStickersStore(activity));
                        } else {
                            if (activity instanceof BaseChatActivity) {
                                ((BaseChatActivity) activity).setDontHideKeyboardsOnPause(true);
                            }
                            // Request code 43 ties the answer to onRequestPermissionsResult, which
                            // opens the store once the permission is granted.
                            PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE,
                                    43);
                        }
                    }
                }
            });

            // Selects the last non-empty library page as soon as the pager is ready.
            updateIndicatorPosition();
        }
    }

    /**
     * Updates indicator items position
     */
    public void updateIndicatorPosition() {
        // Selects the last library, or the one before it when the last has no stickers, e.g. 5
        // libraries with an empty last one gives page 3; with a single empty library Math.max
        // keeps the result at 0.
        if (indicator != null && emoticonGrid.getStickersMatrix().size() > 0) {
            int size = emoticonGrid.getStickersMatrix().size();
            if (emoticonGrid.getStickersMatrix().get(size - 1).getStickers().isEmpty()) {
                indicator.setCurrentItem(Math.max(0, size - 2));
            } else {
                indicator.setCurrentItem(size - 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 43: {
                // If storage permission is granted and "+" button is being pressed, open native sticker store
                if (PermissionHelper.areAllPermissionsGranted(permissions, grantResults)) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseChatActivity) {
                        ((BaseChatActivity) activity).setDontHideKeyboardsOnPause(true);
                    }
                    startActivity(IntentUtils.openStickersStore(activity));
                }
            }
            break;
        }

        // Try to initialize the storage manager whenever a permission request answer is received
        if (PermissionHelper.hasPermission(getContext(), PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
            StorageManager.getInstance().initializeStorageIfNeeded();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering from the grid and cleaning the adapter means a recents lookup started
        // later finds no grid and does nothing; the indicator is destroyed before its reference is
        // dropped.
        if (emoticonGrid != null) {
            emoticonGrid.setStickersFragment(null);
        }
        if (pagerAdapter != null) {
            pagerAdapter.clean();
        }
        emoticonGrid = null;
        emoticonButton = null;
        viewPager = null;
        if (indicator != null) {
            indicator.destroy();
            indicator = null;
        }
        pagerAdapter = null;
    }

    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    /**
     * Forces the indicator and the adapter to update
     */
    public void notifyDataSetChanged(final boolean animated) {
        // Does nothing while there is no pager: before onActivityCreated, when there was no grid,
        // or after onDestroy.
        if (viewPager != null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    if (pagerAdapter != null) {
                        if (emoticonGrid != null && emoticonGrid.getStickersTabIcon() != null) {
                            // Uses the same rule as the adapter constructor, at least one page,
                            // e.g. 0 icons gives 1; it is set before notifyDataSetChanged so the
                            // pager sees the new size.
                            pagerAdapter.setCount(Math.max(1, emoticonGrid.getStickersTabIcon().size()));
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                    if (indicator != null) {
                        // The indicator refresh is posted again so it runs after this runnable,
                        // once the pager already has its new count.
                        indicator.post(new Runnable() {
                            @Override
                            public void run() {
                                // Rechecked because onDestroy may have cleared the indicator
                                // before the posted action runs.
                                if (indicator != null) {
                                    indicator.notifyDataSetChanged(animated);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Listener for indicator events
     *
     * @return listener instance
     */
    private ViewPager.OnPageChangeListener createPageChangeListener() {
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Each selection starts a thread that waits 500 ms and then, if the page is not the
            // last library, asks the grid to update its cache for that page; e.g. with 4 libraries
            // pages 0 to 2 qualify and page 3 does not.
            @Override
            public void onPageSelected(final int position) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The field is read once into a local so the null check and the calls use
                        // the same reference even if onDestroy clears the field meanwhile.
                        EmoticonGrid grid = emoticonGrid;
                        if (grid != null && grid.getStickersMatrix().size() - 1 > position) {
                            grid.updateCache(position);
                        }

                    }
                }).start();

            }
        };

        return pageChangeListener;
    }

    /**
     * Show the sticker store button
     */
    public void animateStickerStoreButton() {
        // This method and showStickerStoreButton need onActivityCreated to have set the button
        // first.
        storeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Show the sticker store button
     */
    public void showStickerStoreButton() {
        storeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the sticker store button
     */
    public void hideStickerStoreButton() {
        storeButton.setVisibility(View.GONE);
    }

    public int getCurrentPage() {
        // Returns 0 when there is no pager.
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    /**
     * Hides gridview, invisible pager and store button due to permissions
     */
    public void hideStickersGridView() {
        // The indicator and current page become INVISIBLE and keep their space, while the store
        // button becomes GONE; the page is found through the position tag set in
        // EmoticonsPageFragment.onCreateView.
        if (indicator != null) {
            indicator.setVisibility(View.INVISIBLE);
        }
        if (viewPager != null) {
            View currentView = viewPager.findViewWithTag(viewPager.getCurrentItem());
            if (currentView != null) {
                currentView.setVisibility(View.INVISIBLE);
            }
        }
        if (storeButton != null) {
            storeButton.setVisibility(View.GONE);
        }
    }
}
