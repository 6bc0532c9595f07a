/*
 * Shows every image in the app's "wallpapers" assets folder as a swipeable pager, with one bullet
 * per image, and lets the user apply or clear a chat background. The constructor reads the asset
 * list and finds which entry matches the stored background, giving the preselected index.
 * onActivityCreated then wires the pager, buttons and bullets. Each page decodes and scales its
 * image on a background task, and that task's completion sets the Use and Clear handlers. Use
 * hands the chosen bitmap to applyBackgroundImage. mCurrentPosition, kept in step by
 * onPageSelected, tells the handlers which page is meant.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.utils.Utils;

import java.io.IOException;

public class ChatWallpaperPickerFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ChatBackgroundControllerCallback {

    private static final String TAG = "ChatWallpaperPickerFragment";

    private ViewPager mViewPager;

    private Button mUseButton;

    private Button mClearButton;

    private LinearLayout mPageIndicators;

    private String[] mWallpapersList;

    private int mNumberOfWallpapers;

    /**
     * Index into mWallpapersList of the stored background, or -1 when none matched; the Clear
     * button and the check-mark overlay are shown only for this index.
     */
    private int mSelectedWallpaperIndex = -1;

    /**
     * Page currently shown; read by the Use and Clear handlers and restored after a configuration
     * change.
     */
    private int mCurrentPosition = 0;

    private Context mContext;

    /**
     * Stays "default_background" unless the launching intent carries extras; with extras but no
     * contact-id key, getStringExtra yields null.
     */
    private String mChatId = "default_background";

    /**
     * Orientation the host activity requested before onResume, put back in onPause.
     */
    private int mOldRequestedOrientation;

    private ChatBackgroundController mChatBackgroundController;

    public ChatWallpaperPickerFragment() {
        super();
    }

    /**
     * Needs the activity so the list, chat id and preselected index are all known before
     * onActivityCreated builds the pager.
     */
    public ChatWallpaperPickerFragment(FragmentActivity activity) {
        super();
        mContext = activity.getApplicationContext();
        mNumberOfWallpapers = 0;
        mChatBackgroundController = new ChatBackgroundController(this);
        loadWallpaperList(activity);
    }

    private void loadWallpaperList(Activity activity) {

        try {
            // On IOException the list stays null, so mNumberOfWallpapers stays 0 and the pager and
            // indicator row stay empty.
            mWallpapersList = mContext.getAssets().list("wallpapers");
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Unable to load the wallpapers list");
        }

        if (mWallpapersList != null) {

            mNumberOfWallpapers = mWallpapersList.length;

            if (activity.getIntent().getExtras() != null) {
                mChatId = activity.getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.CONTACT_ID");
            }

            // search for the current wallpaper
            if (ChatUtils.hasChatBackground(mContext, mChatId)) {
                String wallpaperFileName = ChatUtils.getChatBackgroundFilename(activity, mChatId);
                // A chat with no filename of its own, or one whose stored name is
                // "default_background", falls back to the filename stored under the
                // "default_background" id.
                if (TextUtils.isEmpty(wallpaperFileName) || wallpaperFileName.equals("default_background")) {
                    wallpaperFileName = ChatUtils.getChatBackgroundFilename(activity, "default_background");
                }
                if (!TextUtils.isEmpty(wallpaperFileName)) {
                    // First asset whose name equals the stored filename wins; if none does, the
                    // index stays -1.
                    for (int i = 0; i < mWallpapersList.length; i++) {
                        String wallpaper = mWallpapersList[i];
                        if (wallpaper.equals(wallpaperFileName)) {
                            mSelectedWallpaperIndex = i;
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_wallpaper_selection, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /** Configure the view pager */
        mViewPager = (ViewPager) getView().findViewById(R.id.vp_wallpapers);
        mViewPager.setAdapter(new WallpaperPagerAdapter());
        mViewPager.setOnPageChangeListener(this);
        mUseButton = (Button) getView().findViewById(R.id.b_use);
        mClearButton = (Button) getView().findViewById(R.id.b_clear);
        createPageIndicators();
        // Moving to a nonzero index fires onPageSelected, which refreshes the bullets and buttons
        // for that page.
        if (mSelectedWallpaperIndex != -1) mViewPager.setCurrentItem(mSelectedWallpaperIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void createPageIndicators() {
        mPageIndicators = (LinearLayout) getView().findViewById(R.id.ll_page_indicator);
        // Drops earlier bullets so the child count equals mNumberOfWallpapers and child i maps to
        // page i.
        mPageIndicators.removeAllViewsInLayout();
        for (int i = 0; i < mNumberOfWallpapers; ++i) {
            LayoutInflater.from(mContext).inflate(R.layout.chat_wallpaper_page_indicator_bullet, mPageIndicators, true);
        }
        // Page 0 is where a fresh pager starts, so bullet 0 is selected until a page change says
        // otherwise.
        updatePageIndicator(0);
    }

    /**
     * The selected bullet gets no click handler; any bullet after it steps forward one page and
     * any before it steps back one, so with page 2 selected, tapping bullet 5 goes to page 3.
     */
    private void updatePageIndicator(int selectedPage) {
        for (int i = 0; i < mNumberOfWallpapers; ++i) {
            if (i == selectedPage) {
                View bullet = mPageIndicators.getChildAt(i);
                bullet.setSelected(true);
                bullet.setOnClickListener(null);
            } else {
                View bullet = mPageIndicators.getChildAt(i);
                bullet.setSelected(false);
                if (i > selectedPage)
                    bullet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(selectedPage + 1, true);
                        }
                    });
                else
                    bullet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mViewPager.setCurrentItem(selectedPage - 1, true);
                        }
                    });
            }
        }

        // Use is offered on every page except the one already applied, which offers Clear instead.
        if (selectedPage == mSelectedWallpaperIndex) {
            mUseButton.setVisibility(View.GONE);
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mUseButton.setVisibility(View.VISIBLE);
            mClearButton.setVisibility(View.GONE);
        }

        mCurrentPosition = selectedPage;
    }

    private void updateSelectedWallpaper(View view, int position) {
        // Shows the check-mark overlay only on the page matching mSelectedWallpaperIndex.
        if (mSelectedWallpaperIndex == position) {
            view.findViewById(R.id.iv_selected_wallpaper).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.iv_selected_wallpaper).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updatePageIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Called with the bitmap of the current page. In NewSettingsActivity, every saved background
     * is removed and this one is saved under "default_background" with the current asset name,
     * followed by a toast and a back press. Any other host is cast to ChatWallpaperPickerActivity
     * and receives RESULT_OK with the asset filename.
     */
    @Override
    public void applyBackgroundImage(Bitmap backgroundBitmap) {
        Activity activity = getActivity();
        if (activity != null) {
            if (activity instanceof NewSettingsActivity) {
                String observableId = "default_background";
                mChatBackgroundController.removeAllBackgrounds(mContext);
                mChatBackgroundController.saveBackground(mContext, backgroundBitmap, mWallpapersList[mCurrentPosition], observableId, false);

                Toast.makeText(getActivity(), R.string.chat_wallpaper_added_conversations, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            } else {
                ChatWallpaperPickerActivity parent = (ChatWallpaperPickerActivity) activity;
                parent.finishWithResult(Activity.RESULT_OK, mWallpapersList[mCurrentPosition]);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets the picker rotate freely while it is visible; onPause restores the saved request.
        mOldRequestedOrientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setRequestedOrientation(mOldRequestedOrientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recreating the adapter re-inflates every page and recomputes its scaling for the new
        // screen size; the null checks skip calls made before onActivityCreated.
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            mViewPager.setAdapter(new WallpaperPagerAdapter());
            mViewPager.setCurrentItem(mCurrentPosition);
        }
    }

    class WallpaperPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A failed asset listing gives zero pages.
            return mWallpapersList == null ? 0 : mWallpapersList.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Create a new page
            View pageView = LayoutInflater.from(mContext).inflate(R.layout.chat_wallpaper_page, container, false);
            ImageView wallpaperView = (ImageView) pageView.findViewById(R.id.iv_wallpaper);

            // Shows the check mark if this position is the applied wallpaper.
            updateSelectedWallpaper(pageView, position);

            // Load the background image
            new LoadImageAsync().execute(wallpaperView, position);

            // Add page to the view pager
            pageView.setTag(position);
            // The position tag is what findViewWithTag(mCurrentPosition) matches in the button
            // handlers.
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Expects params as (ImageView, Integer position); decodes off the main thread and fills
         * the matrix for onPostExecute.
         */
        class LoadImageAsync extends AsyncTask<Object, Void, Void> {
            Bitmap bitmap;
            ImageView imageView;
            int position;
            Matrix matrix = new Matrix();

            @Override
            protected Void doInBackground(Object... params) {
                imageView = (ImageView) params[0];
                position = (int) params[1];
                bitmap = Utils.getBitmapFromAssets(mContext, "wallpapers/" + mWallpapersList[position]);
                // scale the image
                if (bitmap != null && getActivity() != null) {
                    int[] displayDimensions = Utils.getDisplayDimensions(getActivity());
                    float width = displayDimensions[0];
                    float height = displayDimensions[1];
                    // If something went wrong and we have a wrong size then abort
                    if (width <= 0 || height <= 0) {
                        return null;
                    }

                    // subtract status bar
                    Rect r = new Rect();
                    Window w = getActivity().getWindow();
                    w.getDecorView().getWindowVisibleDisplayFrame(r);
                    // r.top is the height of the status bar area, so only the space below it is
                    // covered.
                    height -= r.top;

                    float bitmapWidth = bitmap.getWidth();
                    float bitmapHeight = bitmap.getHeight();
                    // Takes the larger ratio so the image covers both dimensions. Example: a
                    // 1080x1860 area and a 720x1280 image give max(1.453, 1.5) = 1.5, so it is
                    // scaled to 1080x1920 with dx = 0 and dy = -30, cropping 30px top and bottom.
                    float scale = Math.max(height / bitmapHeight,
                            width / bitmapWidth);
                    float dx = (width - bitmapWidth * scale) / 2;
                    float dy = (height - bitmapHeight * scale) / 2;

                    // subtract action bar
                    if (getActivity() != null) {
                        View actionBar = getActivity().findViewById(R.id.ab_actionbar);
                        if (actionBar != null) {
                            // Shifts the image up by the action bar height, so with a 168px bar,
                            // dy goes from -30 to -198.
                            dy -= actionBar.getHeight();
                        }
                    }

                    // Scale is applied before the translation, so dx and dy are in screen pixels.
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(dx, dy);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Set the bitmap in the image view
                if (getActivity() != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    // The bitmap is stored on the view so the Use handler can fetch it without
                    // decoding again.
                    imageView.setTag(bitmap);
                    if (matrix != null) {
                        imageView.setScaleType(ImageView.ScaleType.MATRIX);
                        imageView.setImageMatrix(matrix);
                    }
                }

                // Every finished page load replaces both handlers; neither button responds before
                // the first load completes.
                mUseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View currentPage = mViewPager.findViewWithTag(mCurrentPosition);
                        if (currentPage != null) {
                            applyBackgroundImage((Bitmap) currentPage.findViewById(R.id.iv_wallpaper).getTag());
                        }
                    }
                });

                mClearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes the stored background under the filename recorded for this chat
                        // id; the toast wording depends on whether the default entry was cleared.
                        mChatBackgroundController.removeBackground(mContext, ChatUtils.getChatBackgroundFilename(mContext, mChatId), mChatId);
                        if ("default_background".equals(mChatId)) {
                            Toast.makeText(getActivity(), R.string.chat_wallpaper_removed_all_conversations, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.chat_wallpaper_removed_conversation, Toast.LENGTH_SHORT).show();
                        }
                        // With no applied wallpaper, the refresh below shows Use instead of Clear
                        // and hides the check mark on the current page.
                        mSelectedWallpaperIndex = -1;
                        updatePageIndicator(mCurrentPosition);
                        View currentPage = mViewPager.findViewWithTag(mCurrentPosition);
                        if (currentPage != null) {
                            updateSelectedWallpaper(currentPage, mCurrentPosition);
                        }
                    }
                });

            }
        }

    }


}
