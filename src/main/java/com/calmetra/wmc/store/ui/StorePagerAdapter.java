/*
 * Builds the two pages of a sticker store ViewPager. The first page lists every sticker library,
 * split into a featured section and a more section. The second lists the downloaded libraries in
 * the order StickerManager returns them. instantiateItem inflates a page, fills it through
 * setUIComponents and tags it with its position, so refreshListContent can later rebuild that
 * page's items. Both paths read fresh items from getItemList and call updateNoContentLayout to
 * swap the list for a message when there is nothing to show. Clicking a sticker opens its details
 * fragment, and on the my-stickers page a drop listener moves items through the page's own list
 * adapter.
 */
package com.calmetra.wmc.store.ui;

import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.ixvoza.messaging.R;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.emoticons.StickersManager;
import com.calmetra.wmc.store.object.StoreItem;
import com.calmetra.wmc.store.object.StoreItemSeparator;
import com.calmetra.wmc.store.object.StoreItemSticker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class responsible for the store pager adapter.
 */
public class StorePagerAdapter extends PagerAdapter {

    /**
     * The ordinals double as page positions, so ALL is page 0 and MY_STICKERS is page 1. getCount
     * returns the number of constants, so a new constant adds a page, and getItemList returns an
     * empty list for it.
     */
    public enum STORE_PAGE_TYPE {
        ALL,
        MY_STICKERS
    }

    /**
     * Layout inflater used to inflate stickers' pages
     */
    private LayoutInflater mLayoutInflater;
    /**
     * Store activity instance
     */
    private StoreActivity mActivity;
    /**
     * Store pager fragment instance
     */
    private StorePagerFragment mFragment;

    public StorePagerAdapter(StoreActivity activity, StorePagerFragment fragment) {
        mLayoutInflater = LayoutInflater.from(activity);
        mActivity = activity;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        return STORE_PAGE_TYPE.values().length;
    }

    /**
     * Returning POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, so each
     * page is rebuilt through instantiateItem.
     */
    @Override
    public int getItemPosition(Object object) {
        // In order to always force a refresh of the list content
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough.
        return view == ((View)o);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflate the view
        View page = mLayoutInflater.inflate(R.layout.store_fragment, container, false);
        setUIComponents(page, position);
        container.addView(page);
        // The position is stored as an Integer tag so it can be read back from the page view when
        // refreshing it.
        page.setTag(Integer.valueOf(position));
        return page;
    }

    /**
     * Method responsible for setting the components for each inflated page
     */
    private void setUIComponents(View view, int position) {
        DragSortListView list = (DragSortListView)view.findViewById(R.id.lv_store);

        // Each page gets its own adapter instance, which the click and drop listeners below
        // capture.
        StoreListAdapter adapter = new StoreListAdapter(mActivity);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StoreItem item = adapter.getItem(position);
                if (item instanceof StoreItemSticker) {
                    StoreItemSticker storeItemSticker = (StoreItemSticker)adapter.getItem(position);
                    // The undo bar is hidden before the details fragment replaces this one.
                    mFragment.getUndoBarController().hideUndoBar(true);
                    mActivity.replaceFragment(StoreDetailsStickerFragment.newInstance(storeItemSticker.getStickerLibrary().getId()), true);
                }
            }
        });

        List<StoreItem> list_items = getItemList(position);
        if (list_items.isEmpty()) {
            // Both enum pages pass this check, so the outer else is reached only for a position
            // outside the enum.
            if (position == STORE_PAGE_TYPE.ALL.ordinal() || position == STORE_PAGE_TYPE.MY_STICKERS.ordinal()) {
                // The download state is an int compared with enum ordinals and turned back into a
                // constant with values()[state], so it must be a valid ordinal. For example, while
                // DOWNLOADING the method returns here before setAdapter, leaving the list with no
                // adapter.
                if (StickerManager.getInstance().getDownloadState() != StickersManager.DOWNLOAD_STATE.COMPLETE.ordinal()) {
                    // Stickers are not fully available yet, so the list is left without an adapter
                    updateNoContentLayout(view, StickersManager.DOWNLOAD_STATE.values()[StickerManager.getInstance().getDownloadState()]);
                    return;
                }
                else
                    updateNoContentLayout(view, StickersManager.DOWNLOAD_STATE.INCOMPLETE);
            }
            else
                updateNoContentLayout(view, StickersManager.DOWNLOAD_STATE.INCOMPLETE);
        }

        // Apply the adapter to the list
        adapter.setItems(list_items);
        // When the download is complete but the list is empty, the INCOMPLETE message is shown and
        // an empty adapter is still attached. Only the early return above leaves the list without
        // one.
        list.setAdapter(adapter);
        // Drag starts disabled, so the edit hint below is shown whenever the my-stickers list has
        // items at creation.
        list.setDragEnabled(false);
        list.setFooterDividersEnabled(false);

        // Set the drop listener if the current list corresponds to "My stickers"
        if (position == STORE_PAGE_TYPE.MY_STICKERS.ordinal()) {
            list.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Drop positions are passed straight to the adapter, which moves the item.
                    adapter.changeItemPosition(from, to);
                }
            });

            // If the drag is disable and the list is not empty, show the edit hint layout
            if (!list.isDragEnabled() && !list_items.isEmpty()) {
                TextView hintText = (TextView)view.findViewById(R.id.tv_store_edit_hint);
                hintText.setText(Html.fromHtml(mActivity.getString(R.string.store_rearrange_stickers_tip)));
                View rlEditHint = view.findViewById(R.id.ll_store_edit_hint_wrapper);
                rlEditHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Method responsible for updating the no content layout
     */
    private void updateNoContentLayout(View view, StickersManager.DOWNLOAD_STATE state) {
        // A null view makes this a no-op.
        if (view != null) {
            View llContentWarning = view.findViewById(R.id.ll_store_no_content);
            llContentWarning.setVisibility(View.VISIBLE);
            view.findViewById(R.id.lv_store).setVisibility(View.GONE);
            TextView title = (TextView)view.findViewById(R.id.tv_no_content_title);
            TextView subtitle = (TextView)view.findViewById(R.id.tv_no_content_subtitle);
            View pb = view.findViewById(R.id.pb_no_content);

            // DOWNLOADING shows the progress bar and hides the subtitle, and INCOMPLETE hides
            // both. SD_CARD_NOT_MOUNTED and COMPLETE/default set the subtitle text without
            // changing its visibility.
            switch (state) {
                case DOWNLOADING:
                    title.setText(mActivity.getString(R.string.downloading_stickers));
                    subtitle.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                    break;
                case INCOMPLETE:
                    title.setText(mActivity.getString(R.string.no_stickers));
                    subtitle.setVisibility(View.GONE);
                    pb.setVisibility(View.GONE);
                    break;
                case SD_CARD_NOT_MOUNTED:
                    title.setText(mActivity.getString(R.string.no_stickers));
                    subtitle.setText(mActivity.getString(R.string.chat_share_unmount_error));
                    pb.setVisibility(View.GONE);
                    break;
                case COMPLETE:
                default:
                    title.setText(mActivity.getString(R.string.no_stickers));
                    subtitle.setText(mActivity.getString(R.string.no_stickers_detailed_text));
                    pb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method responsible for refreshing the content of a given page, depending on the view that is
     * associated to it
     *
     * @param view     View associated with the given page
     * @param position Position of the page
     */
    public void refreshListContent(View view, int position) {
        // A null view makes the whole refresh, including the action bar update, a no-op.
        if (view != null) {
            DragSortListView list = (DragSortListView)view.findViewById(R.id.lv_store);
            // This is null when setUIComponents returned early because stickers were not yet
            // downloaded.
            StoreListAdapter adapter = (StoreListAdapter)list.getInputAdapter();
            List<StoreItem> list_items = getItemList(position);

            // The hint is recomputed on each refresh. It is shown only when drag is off and items
            // exist, and hidden otherwise.
            if (position == STORE_PAGE_TYPE.MY_STICKERS.ordinal()) {
                TextView hintText = (TextView)view.findViewById(R.id.tv_store_edit_hint);
                // If the drag is disable and the list is not empty, show the edit hint layout
                if (!list.isDragEnabled() && !list_items.isEmpty()) {
                    hintText.setText(Html.fromHtml(mActivity.getString(R.string.store_rearrange_stickers_tip)));
                    View rlEditHint = view.findViewById(R.id.ll_store_edit_hint_wrapper);
                    rlEditHint.setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.ll_store_edit_hint_wrapper).setVisibility(View.GONE);
                }
            }
            // A missing adapter or an empty list always shows the INCOMPLETE message, whatever the
            // real download state is.
            if (adapter == null || list_items.isEmpty()) {
                updateNoContentLayout(view, StickersManager.DOWNLOAD_STATE.INCOMPLETE);
            } else {
                view.findViewById(R.id.ll_store_no_content).setVisibility(View.GONE);
                view.findViewById(R.id.lv_store).setVisibility(View.VISIBLE);
            }

            // Without an adapter the fresh items are not applied, and the page keeps its message
            // until it is re-created through instantiateItem.
            if (adapter != null) {
                adapter.setItems(list_items);
                adapter.notifyDataSetChanged();
            }

           // The fragment's action bar actions are updated after every refresh of a non-null view.
           mFragment.updateActionBarActions();
        }
    }

    /**
     * Method responsible for returning the correct list items for a given page position
     */
    private List<StoreItem> getItemList(int position) {
        // Each call builds a new list from the current StickerManager data.
        List<StoreItem> list = new CopyOnWriteArrayList<>();

        if (position == STORE_PAGE_TYPE.ALL.ordinal()) {
            List<StickerLibrary> featuredStickerLibraries = new ArrayList<>();
            List<StickerLibrary> moreStickerLibraries = new ArrayList<>();

            // A single pass splits the libraries and keeps their matrix order within each group.
            // For example, a matrix of A (featured), B, C (featured) yields Featured separator, A,
            // C, More separator, B.
            for (StickerLibrary stickerLibrary : StickerManager.getInstance().getStickersMatrix()) {
                // Check if the sticker is featured or not
                if (stickerLibrary.isFeatured())
                    featuredStickerLibraries.add(stickerLibrary);
                else
                    moreStickerLibraries.add(stickerLibrary);
            }

            // Add the separators and items
            if (!featuredStickerLibraries.isEmpty()) {
                // A separator is added only when its group has members, so with no featured
                // libraries the list starts with the more separator.
                list.add(new StoreItemSeparator(mActivity.getString(R.string.store_featured)));
                for (StickerLibrary stickerLibrary : featuredStickerLibraries)
                    list.add(new StoreItemSticker(stickerLibrary, mFragment, STORE_PAGE_TYPE.ALL));
            }
            if (!moreStickerLibraries.isEmpty()) {
                list.add(new StoreItemSeparator(mActivity.getString(R.string.store_more)));
                for (StickerLibrary stickerLibrary : moreStickerLibraries) {
                    list.add(new StoreItemSticker(stickerLibrary, mFragment, STORE_PAGE_TYPE.ALL));
                }
            }
        } else if (position == STORE_PAGE_TYPE.MY_STICKERS.ordinal()) {
            // This page has no separators, so every row is a sticker item.
            List<StickerLibrary> downloadedStickerLibraries = StickerManager.getInstance().getOrderedDownloadedStickerLibraries();
            for (StickerLibrary stickerLibrary : downloadedStickerLibraries)
                list.add(new StoreItemSticker(stickerLibrary, mFragment, STORE_PAGE_TYPE.MY_STICKERS));
        }

        // Any position other than the two enum pages gets an empty list.
        return list;
    }
}
