/*
 * Pages a set of emoticon or sticker grids, where the tab type given at construction (0 emoticons,
 * 1 stickers) decides both the page count and how each page's item list is built. Emoticon pages
 * come from the grid's recent emoticons and emoticon matrix; sticker pages come from the grid's
 * sticker libraries, keeping only stickers whose preview file exists. Each page is an
 * EmoticonsPageFragment that shows its list in a five-column recycler and forwards taps to the
 * grid's selection listener. On the stickers tab the fragment also follows StickerManager download
 * states to fill its texts and spinner. The adapter, its fragments and the recents lookup task all
 * read the same grid, and clean() nulls the adapter's reference, which the lookup checks before
 * doing any work.
 */
package com.calmetra.wmc.emoticons;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.ICategoryIconPagerAdapter;
import com.calmetra.wmc.components.IconTabIndicator;
import com.calmetra.wmc.components.RecyclerViewEmoticons;
import com.calmetra.wmc.components.RecyclerViewFadeAnimator;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.permissions.PermissionHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sections pages viewer adapter
 */
public class EmoticonsGridAdapter extends FragmentStatePagerAdapter implements ICategoryIconPagerAdapter {

    private EmoticonGrid grid;

    /**
     * 0 selects emoticon pages and 1 sticker pages; any other value leaves count at 0.
     */
    private int tabType;

    /**
     * Set once in the constructor and changed only through setCount; getCount returns it as is.
     */
    private int count;

    private boolean darkTheme;

    /**
     * Constructor
     *
     * @param fm
     * @param grid
     * @param tabType type of the tab(emoticons or stickers)
     */
    public EmoticonsGridAdapter(FragmentManager fm, EmoticonGrid grid, int tabType, boolean darkTheme) {
        super(fm);
        this.tabType = tabType;
        this.grid = grid;
        this.darkTheme = darkTheme;

        // Emoticon pages match the emoticon tab icons one to one. The sticker tab keeps at least
        // one page so the no-stickers screen still has somewhere to appear, e.g. 0 sticker icons
        // gives count 1 and 3 icons gives 3.
        switch (this.tabType) {
            case 0:
                count = this.grid.getEmoticonsTabIcon().size();
                break;
            case 1:
                count = Math.max(1, this.grid.getStickersTabIcon().size());
                break;
        }
    }

    /**
     * The page list is rebuilt from the grid each time the pager asks, so the preview-file filter
     * runs again whenever a page is recreated. The fragment is handed this adapter so a tap can
     * refresh the whole pager.
     */
    @Override
    public Fragment getItem(int position) {

        List<Emoticon> list = null;

        switch (tabType) {
            case 0:
                list = loadEmoticonPage(position);
                break;
            case 1:
                list = loadStickerPage(position);
                break;
        }
        return EmoticonsPageFragment.newInstance(position, list, this, grid, tabType, darkTheme);
    }

    /**
     * For stickers an out-of-range position yields null, e.g. the single page kept when there are
     * no sticker icons has no icon.
     */
    @Override
    public IconTabIndicator getIcon(int position) {
        IconTabIndicator indicator = null;

        switch (tabType) {
            case 0:
                indicator = grid.getEmoticonsTabIcon().get(position);
                break;
            case 1:
                if (position >= 0 && position < grid.getStickersTabIcon().size())
                    indicator = grid.getStickersTabIcon().get(position);
                break;
        }
        return indicator;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * The new value is only used once notifyDataSetChanged is called afterwards, as
     * StickersFragment.notifyDataSetChanged does right after setting it.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged destroy and recreate all pages, so
     * changed lists and counts replace existing fragments instead of being kept.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Clean the grid instance
     */
    public void clean() {
        // After this, updateRecentSticker does nothing, and a lookup task already started skips
        // both its search and its save.
        grid = null;
    }

    /**
     * Looks up the sticker with the given url and saves it to the recents
     */
    public void updateRecentSticker(final String stickerUrl) {

        // The task is created and executed inside a post to the grid's view queue, so
        // AsyncTask.execute is called on the UI thread; with no grid the url is dropped.
        if (grid != null) {
            grid.post(new Runnable() {
                @Override
                public void run() {
                    StickerLookupTask stickerTask = new StickerLookupTask();
                    stickerTask.execute(stickerUrl);
                }
            });
        }
    }

    /**
     * the class fragment displays a grid with the page emoticons
     */
    public static class EmoticonsPageFragment extends Fragment {

        /**
         * Working copy of the page's items made in onCreate from the arguments; tap positions
         * index into it and onResume re-adds its entries one by one.
         */
        private List<Emoticon> emoticons;

        /**
         * The owning pager adapter, kept only in this field and refreshed after an emoticon is
         * chosen.
         */
        private EmoticonsGridAdapter adapter;

        /**
         * Created only when the page has items, so onResume skips the sticker entry animation for
         * empty pages.
         */
        private EmoticonAdapter gridAdapter;

        private EmoticonGrid grid;

        private int position;

        /**
         * -1 means the fragment was not filled by newInstance, for example after being recreated
         * from its arguments; onCreateView then uses the activity's grid and the emoticons tab.
         */
        private int type = -1;

        private boolean darkTheme;

        /**
         * Created and registered with StickerManager at most once per fragment by
         * bindDownloadState, and removed again in onDestroy.
         */
        private StickerLibrariesDownloadListener downloadListener;

        /**
         * Title and message are fields so the runnables posted by updateStickersLayout read the
         * values from the latest state when they finally run.
         */
        private String title;

        private String message;


        /**
         * Factory method used to create a new fragment
         *
         * @param position
         * @param emoticons
         * @param adapter
         * @param grid
         * @param type
         * @return fragment instance
         */
        public static EmoticonsPageFragment newInstance(int position, List<Emoticon> emoticons, EmoticonsGridAdapter adapter, EmoticonGrid grid, int type, boolean darkTheme) {
            // The list is stored as Serializable, so its implementation must be serializable or
            // the cast fails. Adapter, grid, type and theme are kept only in fields, not in the
            // arguments, so a fragment recreated from its arguments has a null grid and type -1.
            EmoticonsPageFragment fragment = new EmoticonsPageFragment();
            Bundle args = new Bundle();
            args.putInt("POSITION", position);
            args.putSerializable("EMOTICONS", (Serializable) emoticons);
            args.putInt("ADAPTER_COUNT", adapter.getCount());
            fragment.setArguments(args);
            fragment.adapter = adapter;
            fragment.type = type;
            fragment.grid = grid;
            fragment.darkTheme = darkTheme;
            return fragment;
        }

        /**
         * Copying the argument list into a new ArrayList gives the page its own list; with no
         * arguments the page starts empty and position stays 0.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getArguments() != null) {
                emoticons = new ArrayList<>((List<Emoticon>) getArguments().getSerializable("EMOTICONS"));
                position = getArguments().getInt("POSITION");
            } else {
                emoticons = new ArrayList<>();
            }
        }

        /**
         * Picks the layout from type and theme, sets up the recycler, then shows either an
         * empty-page text or the filled adapter with tap handling. The sticker no-stickers screen
         * returns early; null is returned when there is no activity to fall back on, or when no
         * recycler or grid is available.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            RecyclerViewEmoticons emoticonsRecyclerView = null;

            // no type was set: fall back to the activity's grid and the emoticons tab
            if (type == -1) {
                // Without an activity there is no grid to look up, so no view is created.
                if (getActivity() == null)
                    return null;
                grid = ((EmoticonGrid) getActivity().findViewById(R.id.eg_emoticons_grid));
                type = 0;
            }

            View result = null;
            switch (type) {
                case 0:
                    if (darkTheme) {
                        result = inflater.inflate(R.layout.emoticons_table_dark, container, false);
                    } else {
                        result = inflater.inflate(R.layout.emoticons_table, container, false);
                    }
                    emoticonsRecyclerView = (RecyclerViewEmoticons) result.findViewById(R.id.emoticons_grid);
                    break;
                case 1: // stickers tab
                    // With at most one sticker tab icon and at most one library the tab shows the
                    // no-stickers screen instead of a grid, so no recycler adapter or tap handling
                    // is set up for it.
                    if (grid.getStickersTabIcon().size() <= 1 && grid.getStickersMatrix().size() <= 1) {
                        result = inflater.inflate(R.layout.stickers_no_stickers_screen, container, false);
                        ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.progress_horizontal);
                        if (progressBar != null) {
                            // The indeterminate drawable is tinted with the app's black colour
                            // using SRC_IN, replacing its own colour.
                            progressBar.getIndeterminateDrawable().setColorFilter(
                                    ContextCompat.getColor(AppContextHolder.getContext(), R.color.vf_clean_black),
                                    PorterDuff.Mode.SRC_IN);
                        }
                        bindDownloadState(result);
                        return result;
                    } else {
                        result = inflater.inflate(R.layout.stickers_table, container, false);
                        // The stickers table is also bound to the download state, so its texts
                        // follow StickerManager just like the empty screen.
                        bindDownloadState(result);
                        emoticonsRecyclerView = (RecyclerViewEmoticons) result.findViewById(R.id.stickers_grid);
                    }
                    break;
            }

            // Shared setup for both tabs: fixed size, five columns, the tab type passed to the
            // view, and a fade animator whose 400 ms add animation is what the sticker entry
            // animation in onResume relies on.
            if (emoticonsRecyclerView != null) {
                emoticonsRecyclerView.setHasFixedSize(true);
                int gridColumns = 5;
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(AppContextHolder.getContext(), gridColumns);
                emoticonsRecyclerView.setLayoutManager(layoutManager);
                emoticonsRecyclerView.setType(type);
                RecyclerViewFadeAnimator recyclerViewFadeAnimator = new RecyclerViewFadeAnimator();
                recyclerViewFadeAnimator.setAddDuration(400);
                emoticonsRecyclerView.setItemAnimator(recyclerViewFadeAnimator);
            }

            // The grid supplies the theme flag, the empty-text choice and the selection listener;
            // without it the view is dropped and null returned.
            if (emoticonsRecyclerView != null && grid != null) {
                TextView textEmpty = (TextView) result.findViewById(R.id.tv_empty_page);
                if (emoticons.isEmpty()) {
                    textEmpty.setVisibility(View.VISIBLE);
                    emoticonsRecyclerView.setVisibility(View.GONE);
                    switch (type) {
                        case 0:
                            break;
                        case 1:
                            // The last library is treated as recents only when there is more than
                            // one, e.g. with 4 libraries an empty page 3 shows the
                            // no-recent-stickers text, while an empty page 0 always gets the
                            // generic text.
                            if (position + 1 == grid.getStickersMatrix().size() && position > 0) {
                                // recents stickers library is empty
                                textEmpty.setText(AppContextHolder.getContext().getString(R.string.no_recent_stickers));
                            } else {
                                textEmpty.setText(AppContextHolder.getContext().getString(R.string.no_stickers));
                            }
                            break;
                    }
                } else {
                    gridAdapter = new EmoticonAdapter(type, grid.isDarkThemeEnable());

                    emoticonsRecyclerView.setAdapter(gridAdapter);
                    // In case of a sticker tab, the items should only be added after the animations are done.
                    // In case of emoticons tab OR sticker tab where the page is NOT to be animated,
                    // the items should be displayed directly
                    if (!(type == 1 && grid.getStickersPageToBeAnimated() == position)) {
                        gridAdapter.setItems(emoticons);
                    }

                    gridAdapter.setOnItemClickListener(new EmoticonAdapter.OnItemClickListener2() {
                        @Override
                        public void onClick(int position) {
                            // This position is the tapped item, not the page; taps past the end of
                            // the list or while the fragment is not attached are ignored.
                            if (position < emoticons.size() && !isDetached() && isAdded()) {
                                Emoticon emoticon = emoticons.get(position);
                                if (emoticon != null) {
                                    // Stickers need storage permission before being selected;
                                    // without it the helper is asked to show its denied-permission
                                    // snackbar and nothing is sent.
                                    if (emoticon instanceof Sticker) {
                                        // If storage permission was granted allow selecting the sticker
                                        if (PermissionHelper.hasPermission(getActivity(), PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                                            selectEmoticon(emoticon);
                                        } else {
                                            PermissionHelper.showConvenientSnackbarIfPermissionDenied(getActivity(), PermissionHelper.PermissionType.PERMISSION_STORAGE);
                                        }
                                    } else {
                                        if (grid.getEmoticonSelectedListener() != null && adapter != null) {
                                            grid.getEmoticonSelectedListener().onSelectEmo(emoticon);
                                            // Because getItemPosition returns POSITION_NONE, this
                                            // recreates every page, so page 0 reloads its list
                                            // from the grid's recent emoticons.
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    });

                    textEmpty.setVisibility(View.GONE);
                    emoticonsRecyclerView.setVisibility(View.VISIBLE);
                }
                // Tagging the root with the page position lets
                // StickersFragment.hideStickersGridView find the current page with
                // findViewWithTag.
                result.setTag(position);
            } else {
                result = null;
            }
            return result;
        }

        @Override
        public void onResume() {
            // If: sticker page; fragment has stickers to be animated; sticker page is the same that is to be animated
            // If answered yes to all: show screen with no stickers and animate in the stickers when fragment resumes
            if (gridAdapter != null && emoticons != null &&
                    type == 1 && grid.getStickersPageToBeAnimated() == position) {
                // Clears sticker item list in order to be animate the stickers in
                gridAdapter.clearItems();
                // Adding the stickers one at a time after 50 ms, once the cleared list has been
                // laid out, gives each one its own fade-in from the animator set in onCreateView.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (emoticons != null) {
                            for (int i = 0; i < emoticons.size(); i++) {
                                gridAdapter.addItem(emoticons.get(i));
                            }
                        }
                    }
                }, 50);
                // Resetting to -1 makes the animation run only once; later resumes and newly
                // created views show the items directly.
                grid.setStickersPageToBeAnimated(-1);
            }
            super.onResume();
        }

        /**
         * Only the superclass state is saved; adapter, grid and type are not, so after recreation
         * onCreateView takes its type -1 path.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        /**
         * Drops the shared grid and adapter and unregisters the download listener, so
         * StickerManager no longer calls back into this fragment.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            grid = null;
            adapter = null;
            emoticons = null;

            if (downloadListener != null) {
                StickerManager.getInstance().removeOnLibrariesDownloadListener(downloadListener);
                downloadListener = null;
            }
        }

        /**
         * Perform the action of select a sticker
         *
         * @param emoticon selected item
         */
        private void selectEmoticon(Emoticon emoticon) {
            // Reports the sticker to the grid's listener and then asks StickerManager to download
            // the stickers of this page's library, passing this page's items, for every library
            // except the one with id recents.
            if (grid.getEmoticonSelectedListener() != null && adapter != null) {
                if (emoticon != null) {
                    if (emoticon instanceof Sticker) {
                        // give feedback
                        vibrate2();

                        grid.getEmoticonSelectedListener().onSelectSticker((Sticker) emoticon);
                        // The page position indexes the libraries directly, matching how
                        // loadStickerPage built this page.
                        StickerLibrary library = grid.getStickersMatrix().get(position);
                        // Don't download recents stickers
                        if (!"recents".equals(library.getId())) {
                            StickerManager.getInstance().downloadStickersForLibrary(library, emoticons, null);
                        }
                    }
                }
            }
        }

        /**
         * Short vibrate
         */
        private void vibrate2() {
            Vibrator vibrator = (Vibrator) AppContextHolder.getContext().getSystemService(AppContextHolder.getContext().VIBRATOR_SERVICE);
            vibrator.vibrate(30);
        }

        /**
         * Bind the download state info
         */
        private void bindDownloadState(final View view) {
            // Registers a listener that re-renders the given view on each download state change,
            // then renders the current state at once so the view is right before any change
            // arrives.
            if (downloadListener == null) {
                downloadListener = new StickerLibrariesDownloadListener() {
                    @Override
                    public void onStickerLibrariesDownloadComplete(boolean result) {
                        // Do nothing
                    }

                    @Override
                    public void onDownloadStateChange(int state) {
                        Logger.debug("EmoticonsGridAdapter", "onDownloadStateChange | state: " + state);
                        updateStickersLayout(view, state);
                    }
                };

                StickerManager.getInstance().addOnLibrariesDownloadListener(downloadListener);
            }
            int state = StickerManager.getInstance().getDownloadState();
            updateStickersLayout(view, state);
        }

        /**
         * Updates the no stickers texts and progress spinner for the given download state
         *
         * @param view view
         * @param state download state
         */
        private void updateStickersLayout(final View view, int state) {
            // Maps the download state to a title and message and applies them, and the spinner
            // visibility, through posts on the views, so the changes run on the UI thread whatever
            // thread reports the state.
            if (view != null) {
                final TextView titleView = (TextView) view.findViewById(R.id.noStickersBigText);
                final TextView messageView = (TextView) view.findViewById(R.id.noStickersSecondaryText);
                final View progressSpinner = view.findViewById(R.id.noStickersProgressSpinner);
                // Views without the title text are left as they are, and nothing changes once the
                // fragment is no longer added.
                if (titleView != null && isAdded() && !isDetached()) {
                    if (grid != null && grid.getStickersTabIcon() != null) {
                        Logger.debug("EmoticonsGridAdapter", "updateStickersLayout | state: " + state + "; number libraries: " + (grid.getStickersTabIcon().size() - 1));
                    }
                    // The spinner is hidden first and the downloading state posts a later show;
                    // posts run in order, so for state 1 the spinner ends up visible.
                    progressSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded() && !isDetached()) {
                                progressSpinner.setVisibility(View.GONE);
                            }
                        }
                    });
                    // States 0, 1, 2 and 4 get their own texts; any other state, including 3, gets
                    // the plain no-stickers title with no message.
                    switch (state) {
                        case 0:
                            title = getString(R.string.no_stickers);
                            message = getString(R.string.no_stickers_detailed_text);
                            break;
                        case 1:
                            title = getString(R.string.downloading_stickers);
                            message = "";
                            progressSpinner.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded() && !isDetached()) {
                                        progressSpinner.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            break;
                        case 2:
                            title = getString(R.string.no_stickers);
                            message = "";
                            break;
                        case 4:
                            title = getString(R.string.no_stickers);
                            // If storage permission is not granted, simply show empty state
                            if (PermissionHelper.hasPermission(AppContextHolder.getContext(), PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                                message = getString(R.string.chat_share_unmount_error);
                            } else {
                                message = "";
                            }
                            break;
                        default:
                            title = getString(R.string.no_stickers);
                            message = "";
                            break;
                    }
                    // An empty title or message hides its line, which is how states with an empty
                    // message collapse the secondary text.
                    titleView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded() && !isDetached()) {
                                if (!TextUtils.isEmpty(title)) {
                                    titleView.setText(title);
                                    titleView.setVisibility(View.VISIBLE);
                                } else {
                                    titleView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    messageView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded() && !isDetached()) {
                                if (!TextUtils.isEmpty(message)) {
                                    messageView.setText(message);
                                    messageView.setVisibility(View.VISIBLE);
                                } else {
                                    messageView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Task to lookup for sticker information (async)
     */
    private class StickerLookupTask extends AsyncTask<String, Void, Sticker> {

        /**
         * Taken from the grid on the UI thread in onPreExecute, before the background search
         * starts; null when the adapter has been cleaned.
         */
        private List<StickerLibrary> libraries;

        @Override
        protected void onPreExecute() {
            if (grid != null) {
                libraries = grid.getStickersMatrix();
            } else {
                libraries = null;
            }
        }

        /**
         * Linear search over every library and every sticker for the first url match; the outer
         * loop breaks as soon as one is found, and no match or no grid yields null.
         */
        @Override
        protected Sticker doInBackground(String... params) {
            Sticker result = null;
            String stickerUrl = params[0];
            if (grid != null && libraries != null) {

                for (StickerLibrary lib : libraries) {
                    List<Emoticon> stickers = lib.getStickers();
                    for (Emoticon emoticon : stickers) {
                        if (emoticon instanceof Sticker) {
                            Sticker s = (Sticker) emoticon;
                            if (s.getUrl().equals(stickerUrl)) {
                                result = s;
                                break;
                            }
                        }
                    }
                    if (result != null) {
                        break;
                    }
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread and saves to recents only when a sticker matched and the grid is
         * still set.
         */
        @Override
        protected void onPostExecute(Sticker result) {

            if (grid != null && result != null) {
                grid.saveStickerToRecents(result);
            }
        }
    }


    /**
     * Method used to load stickers for pagination
     *
     * @param position sticker libraries list position
     * @return emoticon list
     */
    private List<Emoticon> loadStickerPage(int position) {
        // Takes the library list at the given position and removes each sticker whose preview file
        // is not in the file store at original size; every entry is cast to Sticker. Positions
        // outside the matrix give an empty list.
        List<Emoticon> result;
        if (position < grid.getStickersMatrix().size() && position >= 0) {
            result = grid.getStickersMatrix().get(position).getStickers();
            for (int i = 0; i < result.size(); i++) {
                Sticker sticker = (Sticker) result.get(i);
                if (!FileStore.exists(new FileStorePath(sticker.getPreviewUrl(), FileStorePath.View.ORIGINAL))) {
                    result.remove(i);
                    // Stepping back keeps the element that shifted into the removed slot from
                    // being skipped, e.g. after removing index 2 of 5 the next check is the new
                    // index 2.
                    i--;
                }
            }
        } else {
            result = new ArrayList<Emoticon>();
        }

        return result;
    }

    /**
     * Method used to load emoticons for pagination
     *
     * @param position emotions list position
     * @return emoticon list
     */
    private List<Emoticon> loadEmoticonPage(int position) {
        // Page 0 holds the recent emoticons and page n shows matrix entry n-1, e.g. page 3 gets
        // entry 2.
        List<Emoticon> result = new ArrayList<Emoticon>();

        // A position beyond the matrix size falls back to the first matrix entry.
        if (position > grid.getEmoticonsMatrix().size()) {
            result = grid.getEmoticonsMatrix().get(0);
        } else if (position == 0) {
            //for optimization issues, load only recent emoticons and leave the others for later
            if (grid.getRecentEmoticons().size() > 0) {
                // Values are copied out of a snapshot and then reversed, so the entry that comes
                // last in the snapshot is shown first.
                result.addAll(grid.getRecentEmoticons().snapshot().values());
                Collections.reverse(result);    //use this for preserve the insertion order.
            }
        } else {
            result = grid.getEmoticonsMatrix().get(position - 1);
        }

        return result;

    }

}
