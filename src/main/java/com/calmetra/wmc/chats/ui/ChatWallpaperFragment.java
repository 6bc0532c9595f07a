/*
 * Shows the app's bundled wallpapers as swipeable pages, marks the one already saved as the chat
 * background, and lets the user apply it or clear it. loadSelectedWallpaper runs first and fills
 * the name list, the page count and the saved index. The pager adapter, the bullet row and the
 * use/clear buttons all read those fields. Each page scales its bitmap on a background task, and
 * that task then rebinds both buttons. Applying a wallpaper either saves it as the global
 * background from settings or hands the file name back to a picker activity.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controller.BackgroundImageListener;
import com.calmetra.wmc.chats.controller.ChatBackgroundController;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.storage.cache.CompatAsyncTask;
import com.calmetra.wmc.utils.AppUtils;

public class ChatWallpaperFragment extends BaseFragment implements ViewPager.OnPageChangeListener, BackgroundImageListener {

    /**
     * File names under the wallpapers asset folder, in display order; a pager position indexes
     * this array.
     */
    private String[] wallpaperNames;
    /**
     * Index into wallpaperNames of the saved background, or -1 when none is saved or none matches.
     * It decides which page shows the marker and the clear button.
     */
    private int selectedIndex = -1;
    /**
     * Last position handed to updatePageIndicator; the button handlers and applyBackgroundImage
     * read it to know which wallpaper is on screen.
     */
    private int currentPage;
    /**
     * Requested orientation captured in onResume and restored in onPause.
     */
    private int savedOrientation;
    /**
     * Key for the background being edited; it stays "default_background", the global key, unless
     * fragment arguments supply a contact.
     */
    private String contactId;
    private Context context;
    private ViewPager viewPager;
    private LinearLayout pageIndicator;
    private RaisedButton useButton;
    private RaisedButton clearButton;
    private ChatBackgroundController backgroundStore;
    /**
     * Page and bullet count; it stays 0 when no wallpaper list can be loaded, so the pager is
     * empty.
     */
    private int wallpaperCount;

    public ChatWallpaperFragment() {
        this.currentPage = 0;
        this.contactId = "default_background";
        this.context = WmcApplication.getContext();
        this.wallpaperCount = 0;
        // The controller gets this fragment as its BackgroundImageListener.
        this.backgroundStore = new ChatBackgroundController(this);
    }

    /**
     * Fills wallpaperNames and wallpaperCount, then looks for the saved file name of contactId in
     * the list. Any early return leaves selectedIndex at -1.
     */
    private void loadSelectedWallpaper() {
        // Load the ordered wallpaper list
        wallpaperNames = ChatUtils.getOrderedWallpaperList(context);
        if (wallpaperNames == null) {
            return;
        }

        // Store the wallpaper count
        wallpaperCount = wallpaperNames.length;

        if (getArguments() != null) {
            contactId = getArguments().getString("com.ixvoza.messaging.intent.extra.CONTACT_ID");
        }

        // If doesn't have a background, return here
        if (!ChatUtils.hasChatBackground(context, contactId)) {
            return;
        }

        // Get the file name
        String fileName = ChatUtils.getChatBackgroundFilename(contactId);

        // If there is no conversation background, try to load the global background
        if (TextUtils.isEmpty(fileName) || fileName.equals("default_background")) {
            // A missing or global-marked conversation file name falls back to the global
            // background's file name.
            fileName = ChatUtils.getChatBackgroundFilename("default_background");
        }

        // Return here if we couldn't get one background (conversation or global)
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        // Try to find the background in the ordered list
        for (int i = 0; i < wallpaperNames.length; i++) {
            if (wallpaperNames[i].equals(fileName)) {
                selectedIndex = i;
                break;
            }
        }
    }

    /*
     *************************************************** LIFE CYCLE *******************************************************
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_wallpaper_selection, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before the adapter is set, because getCount reads wallpaperCount. Both buttons
        // must be found before setupPageIndicator, because updatePageIndicator toggles them.
        loadSelectedWallpaper();
        viewPager = (ViewPager) getView().findViewById(R.id.vp_wallpapers);
        viewPager.setAdapter(new WallpaperPagerAdapter());
        viewPager.setOnPageChangeListener(this);
        useButton = (RaisedButton) getView().findViewById(R.id.b_use);
        clearButton = (RaisedButton) getView().findViewById(R.id.b_clear);

        // Setup the page indicator
        setupPageIndicator();

        // Jumping to the saved page fires onPageSelected, which moves the bullet highlight and
        // swaps the buttons.
        if (selectedIndex != -1) {
            viewPager.setCurrentItem(selectedIndex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /*
     * ************************************************** PAGE INDICATOR *****************************************************
     */

    private void setupPageIndicator() {
        pageIndicator = (LinearLayout) getView().findViewById(R.id.ll_page_indicator);
        // Clears old bullets so a repeated setup does not add to them; one bullet is inflated per
        // wallpaper.
        pageIndicator.removeAllViewsInLayout();
        for (int i = 0; i < wallpaperCount; i++) {
            LayoutInflater.from(context).inflate(R.layout.chat_wallpaper_page_indicator_bullet,
                    pageIndicator, true);
        }

        updatePageIndicator(0);
    }

    /**
     * Highlights the bullet at position. Tapping any other bullet moves just one page toward it,
     * not straight to it: from page 2, tapping bullet 5 goes to page 3. It also shows "clear" on
     * the saved page and "use" on any other page.
     */
    private void updatePageIndicator(final int position) {
        for (int i = 0; i < wallpaperCount; i++) {
            if (i == position) {
                View bullet = pageIndicator.getChildAt(i);
                bullet.setSelected(true);
                bullet.setOnClickListener(null);
            } else {
                View bullet = pageIndicator.getChildAt(i);
                bullet.setSelected(false);
                if (i > position) {
                    bullet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewPager.setCurrentItem(position + 1, true);
                        }
                    });
                } else {
                    bullet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewPager.setCurrentItem(position - 1, true);
                        }
                    });
                }
            }
        }
        // With selectedIndex -1 no page matches, so "use" is always shown.
        if (position == selectedIndex) {
            useButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);
        } else {
            useButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);
        }

        currentPage = position;
    }

    /**
     * Shows the check marker only on the page whose position equals selectedIndex.
     */
    private void updateSelectedMarker(View pageView, int position) {
        if (selectedIndex == position) {
            pageView.findViewById(R.id.iv_selected_wallpaper).setVisibility(View.VISIBLE);
        } else {
            pageView.findViewById(R.id.iv_selected_wallpaper).setVisibility(View.GONE);
        }
    }

    /*
     * *************************************************** PAGER ******************************************************
     */

    @Override
    public void onPageScrolled(final int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The only page callback that does work; the scroll callbacks are empty.
        updatePageIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /*
     * ************************************************* INNER CLASSES *****************************************************
     */

    class WallpaperPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return wallpaperCount;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = LayoutInflater.from(context).inflate(R.layout.chat_wallpaper_page, container, false);
            ImageView iv = (ImageView) pageView.findViewById(R.id.iv_wallpaper);
            // The marker is set when the page is built; later changes to selectedIndex reach only
            // pages refreshed by hand, as the clear handler does.
            updateSelectedMarker(pageView, position);
            new BitmapLoadTask().execute(iv, position);
            // The Integer tag lets findViewWithTag(currentPage) find the on-screen page later.
            pageView.setTag(position);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Loads one asset bitmap off the main thread and builds a center-crop matrix for the
         * window area below the status bar. onPostExecute then shows the bitmap and rebinds the
         * shared buttons.
         */
        class BitmapLoadTask extends CompatAsyncTask<Object, Void, Void> {

            Bitmap bitmap;
            ImageView imageView;
            int pageIndex;
            Matrix imageMatrix = new Matrix();

            @Override
            protected Void doInBackground(Object... params) {
                imageView = (ImageView) params[0];
                pageIndex = (int) params[1];
                bitmap = AppUtils.getBitmapFromAssets(context,
                        "wallpapers/" + wallpaperNames[pageIndex]);
                // If the activity is gone, the bitmap is still loaded but no matrix is built.
                if (bitmap != null && getActivity() != null) {
                    int[] dimensions = AppUtils.getDisplayDimensions(getActivity());

                    float screenWidth = dimensions[0];
                    float screenHeight = dimensions[1];
                    if (screenWidth <= 0 || screenHeight <= 0) {
                        return null;
                    }

                    Rect rect = new Rect();
                    Window window = getActivity().getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rect);
                    int statusBarHeight = rect.top;
                    // The visible frame's top is taken as the status bar height.
                    screenHeight -= statusBarHeight;

                    float imageWidth = bitmap.getWidth();
                    float imageHeight = bitmap.getHeight();
                    // The larger ratio fills both sides. Example: on a 1080x1920 screen with a
                    // 60px status bar and a 720x1280 image, the ratios are 1860/1280≈1.45 and
                    // 1080/720=1.5. Scale is 1.5, giving 1080x1920, so dx=0 and
                    // dy=(1860-1920)/2=-30.
                    float scale = Math.max(screenHeight / imageHeight, screenWidth / imageWidth);
                    float dx = (screenWidth - imageWidth * scale) / 2;
                    float dy = (screenHeight - imageHeight * scale) / 2;

                    if (getActivity() != null) {
                        View actionbarView = getActivity().findViewById(R.id.ab_actionbar);
                        if (actionbarView != null) {
                            // Shifts the image up by the action bar height so the preview lines up
                            // with the area a chat shows below its bar. A 168px bar turns -30 into
                            // -198.
                            dy -= actionbarView.getHeight();
                        }
                    }

                    imageMatrix.postScale(scale, scale);
                    imageMatrix.postTranslate(dx, dy);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // If the activity has gone by the time loading ends, the image is not set; the
                // buttons are still rebound.
                if (getActivity() != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (imageMatrix != null) {
                        imageView.setScaleType(ImageView.ScaleType.MATRIX);
                        imageView.setImageMatrix(imageMatrix);
                    }
                }

                // The buttons are rebound every time any page finishes loading. The bitmap is read
                // from the visible page, and the file name comes from currentPage.
                useButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bitmap shown = null;
                        // The page is found by its position tag. If it is missing or has no bitmap
                        // yet, null is passed on.
                        View page = viewPager.findViewWithTag(currentPage);
                        if (page != null && ((ImageView) page.findViewById(R.id.iv_wallpaper))
                                .getDrawable() instanceof BitmapDrawable) {
                            shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.iv_wallpaper))
                                    .getDrawable()).getBitmap();
                        }
                        applyBackgroundImage(shown);
                    }
                });

                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the stored background for contactId under its current file name.
                        backgroundStore.removeBackground(context,
                                ChatUtils.getChatBackgroundFilename(contactId), contactId);
                        if ("default_background".equals(contactId)) {
                            Toast.makeText(getActivity(), R.string.chat_wallpaper_removed_all_conversations,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.chat_wallpaper_removed_conversation,
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Clearing the index makes updatePageIndicator show "use" again, and hides
                        // the marker on the visible page. Off-screen pages keep theirs until they
                        // are rebuilt.
                        selectedIndex = -1;
                        updatePageIndicator(currentPage);
                        View selectedPage = viewPager.findViewWithTag(currentPage);
                        if (selectedPage != null) {
                            updateSelectedMarker(selectedPage, currentPage);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void applyBackgroundImage(Bitmap bitmap) {
        FragmentActivity fa = getActivity();
        if (fa != null) {
            // From settings, every stored background is removed before this wallpaper is saved
            // under the global key. From any other host, the activity is cast to the picker and
            // given the file name.
            if (fa instanceof NewSettingsActivity) {
                // Remove all
                backgroundStore.removeAllBackgrounds(context);

                // If we're not indicating a contact Id, set as general
                backgroundStore.saveBackground(context, bitmap, wallpaperNames[currentPage],
                        "default_background", false);
                Toast.makeText(getActivity(), R.string.chat_wallpaper_added_conversations, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            } else {
                ((ChatWallpaperPickerActivity) fa)
                        .finishWithResult(Activity.RESULT_OK, wallpaperNames[currentPage]);
            }
        }
    }

    /*
     **************************************************** ACTIVITY ******************************************************
     */

    @Override
    public void onResume() {
        super.onResume();
        // Rotation is unlocked while this screen is visible; the orientation the activity had is
        // put back in onPause.
        savedOrientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setRequestedOrientation(savedOrientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Update the images size
        if (viewPager != null && viewPager.getAdapter() != null) {
            // A new adapter rebuilds every page, so each bitmap is scaled again for the new screen
            // size; the last page is then restored.
            viewPager.setAdapter(new WallpaperPagerAdapter());
            viewPager.setCurrentItem(currentPage);
        }
    }

}
